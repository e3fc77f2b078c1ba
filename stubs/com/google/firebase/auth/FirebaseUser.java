// Stand-in for Firebase Auth's FirebaseUser: one account of FirebaseAuth's in-memory sign-in
// service; see stubs/README.md.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    /** Unique id of this account, the same for every sign-in to it. */
    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}

// Stand-in for Firebase Auth's AuthResult: the outcome of a sign-up or sign-in with the in-memory
// accounts of FirebaseAuth; see stubs/README.md.
package com.google.firebase.auth;

public interface AuthResult {

    /** The account that is now signed in. */
    FirebaseUser getUser();
}

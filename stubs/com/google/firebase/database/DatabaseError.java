// Stand-in for Firebase Realtime Database's DatabaseError: the reason handed to
// ValueEventListener.onCancelled, which the in-process tree never needs; see stubs/README.md.
package com.google.firebase.database;

public class DatabaseError {

    DatabaseError() {
    }
}

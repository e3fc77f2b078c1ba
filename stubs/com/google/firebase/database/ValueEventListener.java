// Stand-in for Firebase Realtime Database's ValueEventListener: told about the data at a location
// or query of the in-process JSON tree; see stubs/README.md.
package com.google.firebase.database;

public interface ValueEventListener {

    /** Called on the main thread with the data as it now stands. */
    void onDataChange(DataSnapshot snapshot);

    /** Called when the listener can no longer be served (this in-process stand-in never does). */
    void onCancelled(DatabaseError error);
}

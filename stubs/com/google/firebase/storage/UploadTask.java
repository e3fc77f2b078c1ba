// Stand-in for Firebase Storage's UploadTask: the result of StorageReference.putBytes, which
// writes the object's file; see stubs/README.md.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    /** What success listeners receive once the object is stored. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}

// Stand-in for Firebase Storage's StreamDownloadTask: the result of StorageReference.getStream,
// an open stream on the object's file; see stubs/README.md.
package com.google.firebase.storage;

import java.io.InputStream;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {

    StreamDownloadTask() {
    }

    /** Holds the stream; whoever reads it closes it. */
    public static class TaskSnapshot {
        private final InputStream stream;

        TaskSnapshot(InputStream stream) {
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }
    }
}

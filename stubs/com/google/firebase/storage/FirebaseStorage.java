// Stand-in for Firebase Storage's FirebaseStorage: objects are files under one folder, the system
// property "firebase.storage.dir" (default java.io.tmpdir/firebase-storage); see stubs/README.md.
package com.google.firebase.storage;

import java.io.File;
import java.util.Collections;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** The bucket's root. */
    public StorageReference getReference() {
        return new StorageReference(Collections.<String>emptyList());
    }

    /** The folder that holds the objects, read each time so a test can point it elsewhere. */
    static File directory() {
        String dir = System.getProperty("firebase.storage.dir");
        if (dir == null || dir.isEmpty()) {
            dir = System.getProperty("java.io.tmpdir") + File.separator + "firebase-storage";
        }
        return new File(dir);
    }
}

// Stand-in for Firebase Storage's StorageReference: names one object, kept as a file under
// FirebaseStorage's folder; see stubs/README.md.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageReference {

    /** Object name as parts; empty for the root. */
    private final List<String> path;

    StorageReference(List<String> path) {
        this.path = path;
    }

    /** The reference at pathString ("a" or "a/b.jpg") below this one. */
    public StorageReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new StorageReference(Collections.unmodifiableList(childPath));
    }

    /** The object's full path, e.g. "/avatars/uid.jpg"; "/" for the root. */
    public String getPath() {
        StringBuilder result = new StringBuilder();
        for (String segment : path) {
            result.append('/').append(segment);
        }
        return result.length() == 0 ? "/" : result.toString();
    }

    /** Stores bytes as this object, replacing any earlier one. */
    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            task.succeed(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    /** A file: URI of the stored object; fails where no object is stored. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = file();
        if (file.isFile()) {
            source.setResult(Uri.fromFile(file));
        } else {
            source.setException(notFound());
        }
        return source.getTask();
    }

    /** Opens the stored object for reading; fails where no object is stored. */
    public StreamDownloadTask getStream() {
        StreamDownloadTask task = new StreamDownloadTask();
        File file = file();
        if (file.isFile()) {
            try {
                task.succeed(new StreamDownloadTask.TaskSnapshot(new FileInputStream(file)));
            } catch (FileNotFoundException e) {
                task.fail(e);
            }
        } else {
            task.fail(notFound());
        }
        return task;
    }

    private File file() {
        File file = FirebaseStorage.directory();
        for (String segment : path) {
            file = new File(file, segment);
        }
        return file;
    }

    private FileNotFoundException notFound() {
        return new FileNotFoundException("Object does not exist at location " + getPath());
    }
}

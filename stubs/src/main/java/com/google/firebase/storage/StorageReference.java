// Stand-in for Firebase Storage: one object path; its data is the file of the same path in the
// local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {

    final FirebaseStorage storage;
    /** "a/b/c" without leading or trailing '/'; "" is the root. */
    final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** pathString may hold several '/'-separated segments; empty segments are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.length() > 0) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(part);
            }
        }
        return new StorageReference(storage, sb.toString());
    }

    /** Copies the file the Uri names into the storage folder. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(new File(uri.getPath()), file());
    }

    /** Copies the stored object into destinationFile. */
    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(file(), destinationFile);
    }

    File file() {
        return new File(storage.root, path);
    }
}

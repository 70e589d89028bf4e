// Stand-in for Firebase Storage: objects are files in a local folder,
// java.io.tmpdir/firebase-storage/<object path> (no server here).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    final File root = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /**
     * Takes "gs://bucket/path" (the bucket is not kept apart) or a download URL this stand-in gave
     * out (a file: URL inside the storage folder); anything else is not a storage URL.
     */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        String path = uri.getPath() == null ? "" : uri.getPath();
        if ("gs".equals(uri.getScheme())) {
            return new StorageReference(this, "").child(path);
        }
        String rootPath = root.getAbsolutePath();
        if ("file".equals(uri.getScheme()) && (path.equals(rootPath) || path.startsWith(rootPath + "/"))) {
            return new StorageReference(this, "").child(path.substring(rootPath.length()));
        }
        throw new IllegalArgumentException("The storage Uri is not a Firebase Storage location: " + fullUrl);
    }
}

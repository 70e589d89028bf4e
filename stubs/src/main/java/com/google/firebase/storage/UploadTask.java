// Stand-in for Firebase Storage: an upload, done as a file copy into the local storage folder when
// the task is made; its listeners run on the main looper.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    UploadTask(File source, File stored) {
        try {
            stored.getParentFile().mkdirs();
            Files.copy(source.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            setResult(new TaskSnapshot(Uri.fromFile(stored)));
        } catch (IOException e) {
            setException(e);
        }
    }

    public class TaskSnapshot {

        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        /** A file: Uri of the stored copy; FirebaseStorage.getReferenceFromUrl takes it back. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}

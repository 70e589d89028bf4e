// Stand-in for Firebase Storage: a download, done as a file copy out of the local storage folder
// when the task is made; its listeners run on the main looper.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(File stored, File destination) {
        try {
            Files.copy(stored.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            setResult(new TaskSnapshot());
        } catch (IOException e) {
            setException(e);
        }
    }

    public class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}

// Stand-in for MaterialCamera: start() asks the device's camera (MediaStore.ACTION_IMAGE_CAPTURE, or
// ACTION_VIDEO_CAPTURE without stillShot()) to write a new file (EXTRA_OUTPUT) in the save folder, for
// the caller's request code. As with the library's own screen, the answer (RESULT_OK) carries that
// file's Uri as its data. The retry/confirm options belong to the camera's own confirm step.
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MaterialCamera {

    public static final String ERROR_EXTRA = "mcam_error";

    private final Activity activity;
    private File saveDir;
    private boolean frontFacing;
    private boolean stillShot;

    public MaterialCamera(Activity activity) {
        this.activity = activity;
    }

    public MaterialCamera saveDir(String dir) {
        return saveDir(dir == null ? null : new File(dir));
    }

    public MaterialCamera saveDir(File dir) {
        this.saveDir = dir;
        return this;
    }

    public MaterialCamera defaultToFrontFacing(boolean frontFacing) {
        this.frontFacing = frontFacing;
        return this;
    }

    public MaterialCamera allowRetry(boolean allowRetry) {
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    public MaterialCamera stillShot() {
        this.stillShot = true;
        return this;
    }

    public MaterialCamera labelConfirm(int labelResId) {
        return this;
    }

    public void start(int requestCode) {
        File dir = saveDir != null ? saveDir : activity.getExternalFilesDir(null);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File output = new File(dir, (stillShot ? "IMG_" + stamp + ".jpg" : "VID_" + stamp + ".mp4"));
        Intent intent = new Intent(stillShot ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        Uri outputUri = Uri.fromFile(output);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.setClipData(ClipData.newRawUri("", outputUri));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (frontFacing) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}

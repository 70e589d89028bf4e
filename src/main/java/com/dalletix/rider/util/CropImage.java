/*
 * Loads the image Uri from the launching intent into the shared bitmap field, which the crop click
 * later reads. A load failure logs the error, cancels and finishes before the button is wired, and
 * a crop or save failure likewise logs and cancels.
 */
package com.dalletix.rider.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dalletix.rider.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crop screen for ride images. It shows the image given in the "uri" extra; the crop button cuts
 * the centre square out of it, saves that as a new JPEG file and returns RESULT_OK with the new
 * file's Uri in the "uri" extra. Back returns RESULT_CANCELED.
 */
public class CropImage extends AppCompatActivity {
    ImageView ImgCrop;
    Button BtnCrop;
    Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        ImgCrop = (ImageView) findViewById(R.id.ImgCrop);
        BtnCrop = (Button) findViewById(R.id.BtnCrop);

        try {
            Uri uri = getIntent().getParcelableExtra("uri");
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            ImgCrop.setImageBitmap(bitmap);
        } catch (Exception ex) {
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/CropImage", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
            setResult(RESULT_CANCELED);
            finish();
            // Returning here keeps the click listener from being attached to an activity that is
            // already finishing without a bitmap.
            return;
        }

        BtnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropAndReturn();
            }
        });
    }

    private void CropAndReturn() {
        try {
            // For a 1200x800 image, side is 800, so the square starts at x (1200-800)/2 = 200 and
            // y 0; odd differences round down.
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            // The millisecond timestamp gives each crop its own file name in the app cache.
            File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                square.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }

            Intent data = new Intent();
            data.putExtra("uri", Uri.fromFile(file));
            setResult(RESULT_OK, data);
        } catch (Exception ex) {
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/CropImage", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
            setResult(RESULT_CANCELED);
        }
        // Reached on both success and failure, so the caller always gets the result set just
        // above.
        finish();
    }
}

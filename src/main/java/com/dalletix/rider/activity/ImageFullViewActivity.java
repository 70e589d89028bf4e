/*
 * Shows a single image full screen, loading it with Picasso from the URL passed in the intent
 * extras, with an up arrow that goes back.
 */
package com.dalletix.rider.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import com.dalletix.rider.R;
import com.squareup.picasso.Picasso;

public class ImageFullViewActivity extends AppCompatActivity {

    ImageView img_View_Image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_fullview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        img_View_Image = (ImageView) findViewById(R.id.img_View_Image);
        Bundle bundle = getIntent().getExtras();
        // Without a "URL" extra the ImageView is left empty and nothing is loaded.
        if (bundle != null && bundle.containsKey("URL")) {
            Picasso.with(this).load(bundle.getString("URL")).into(img_View_Image);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's home arrow behaves like the back button; other items fall through to
        // the default handling.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

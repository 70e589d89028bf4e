/*
 * Runs the tutorial screen. It prepares the local label database, fetches the demo pages from the
 * server, sorts them by Sequence, and shows them in a ViewPager with a cube transition and a
 * circle indicator. An empty page list marks the tutorial as done in preferences and closes the
 * screen. DontShow sets the same preference and then fetches the rider, sets its flag and sends it
 * back, closing only when that update succeeds. Back presses are ignored, so the screen closes
 * through Skip, DontShow, an empty or failed fetch, or a finish call.
 */
package com.dalletix.rider.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.eftimoff.viewpagertransformers.CubeOutTransformer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.adapter.ViewPagerAdapter;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Demo;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowDemoActivity extends AppCompatActivity{
    ViewPagerAdapter mAdapter;
    ViewPager mPager;
    CirclePageIndicator mIndicator;
    Rider rider;
    Handler handler;
    DBAdapter db;
    Runnable runnable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_demo);
        try {
            // The database lives in the app's files directory and supplies the timeout label text.
            // A failure here is logged and setup continues.
            db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/ShowDemoActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        // Must run before any showProgressDialog call, because pDialog is null until CreateLoader
        // assigns it.
        CreateLoader();
        // Offline, onCreate returns before the fetch, so PagerView never runs and mPager stays
        // null.
        if (Support.IsNetworkNotConnected(this))
            return;
        showProgressDialog();
        WebServices.FetchDemo(this, new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray output) {
                Gson gson = new Gson();
                // The TypeToken keeps the generic list type so Gson can build Demo objects from
                // the JSON array.
                Type Demo = new TypeToken<ArrayList<Demo>>() {
                }.getType();
                ArrayList<Demo> demo = gson.fromJson(output.toString(), Demo);
                // sorting demo items by Sequence
                Collections.sort(demo, new Comparator<Demo>() {
                    @Override
                    public int compare(Demo s1, Demo s2) {
                        // Pages are ordered ascending by Sequence's own compareTo.
                        return (s1.Sequence.compareTo(s2.Sequence));
                    }
                });
                // An empty list marks the tutorial as done and closes the screen without showing
                // any pages.
                if (!demo.isEmpty()) {
                    PagerView(demo);
                } else {
                    Support.SetPref(getApplicationContext(), "StopShowingTutorial", "true");
                    hideProgressDialog();
                    finish();
                }
            }

            @Override
            public void onError(VolleyError e) {
                //show alert of error
                if (e instanceof TimeoutError) {
                    Support.ShowAlert(ShowDemoActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                }
                finish();
            }
        });
    }

    /**
     * Builds the pager once the pages have arrived. The indicator is attached only after the
     * adapter is set on the pager.
     */
    void PagerView(ArrayList<Demo> gulDemo) {
        mAdapter = new com.dalletix.rider.adapter.ViewPagerAdapter(this, gulDemo);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setPageTransformer(true, new CubeOutTransformer());
        mPager.setAdapter(mAdapter);
        hideProgressDialog();
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        handler = new Handler();
    }


    public void DontShow() {
        // The local preference is set first, so the tutorial is marked done on the device even
        // when offline or if the server update fails.
        Support.SetPref(getApplicationContext(), "StopShowingTutorial", "true");
        if (Support.IsNetworkNotConnected(this))
            return;
        showProgressDialog();
        WebServices.AccessRider(this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject output) {
                try {
                    Gson gson = new Gson();
                    Type rideType = new TypeToken<Rider>() {
                    }.getType();
                    // The rider is parsed, its StopShowingTutorial is set, and the whole object is
                    // sent back through UpdateRider.
                    rider = gson.fromJson(output.toString(), rideType);
                    rider.StopShowingTutorial = "true";
                    WebServices.UpdateRider(ShowDemoActivity.this, rider, new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject output) {
                            // The screen finishes only after the server accepts the update.
                            hideProgressDialog();
                            finish();
                        }

                        @Override
                        public void onError(VolleyError e) {
                            //show alert of error
                            if (e instanceof TimeoutError) {
                                Support.ShowAlert(ShowDemoActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                            }
                            // On an update error the loader is hidden and the screen stays open,
                            // so the rider can try again.
                            hideProgressDialog();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(ShowDemoActivity.this, "android/rider/ShowDemoActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }

            }

            @Override
            public void onError(VolleyError e) {
                //show alert of error
                if (e instanceof TimeoutError) {
                    Support.ShowAlert(ShowDemoActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                }
                hideProgressDialog();
            }
        });
    }

    Dialog pDialog;

    public void CreateLoader() {
        // Builds a transparent, untitled, non-cancelable dialog from the pop_progress layout.
        pDialog = new Dialog(this, R.style.Transparentprogress);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.pop_progress);
    }

    private void showProgressDialog() {
        // Exceptions from showing, including a null pDialog, are logged instead of thrown.
        try {
            if (!pDialog.isShowing())
                pDialog.show();
        } catch (Exception e) {
            Support.SendErrorLogToServer(this, "android/rider/ShowDemoActivity/FetchDemo", e.getMessage(), Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    private void hideProgressDialog() {
        try {
            if (pDialog.isShowing())
                pDialog.dismiss();
        } catch (Exception e) {
            Support.SendErrorLogToServer(this, "android/rider/ShowDemoActivity/FetchDemo", e.getMessage(), Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    /**
     * Closes the screen without setting StopShowingTutorial.
     */
    public void Skip() {
        finish();
    }

    public void BtnNxt() {
        // Requires mPager from PagerView. ViewPager clamps the index, so on the last of 5 pages
        // (index 4) a request for 5 stays on 4.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
    }

    public void BtnPrev() {
        // As with BtnNxt, a request for -1 on the first page stays on index 0.
        mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
    }

    @Override
    public void onBackPressed() {
    }

}

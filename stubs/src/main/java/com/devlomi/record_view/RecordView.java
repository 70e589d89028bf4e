// Stand-in for the record-view recording bar (usable from layout XML): while a recording runs it shows
// a small microphone, the elapsed time and the slide-to-cancel text, plays the start/finish sounds, and
// tells its OnRecordListener when the recording starts, is cancelled (slid left past the cancel
// bounds), finishes (with its length in ms) or is too short.
package com.devlomi.record_view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordView extends LinearLayout {

    private ImageView smallMic;
    private Chronometer counter;
    private TextView slideToCancel;

    private OnRecordListener onRecordListener;
    private float cancelBoundsDp = 8f;
    private boolean lessThanSecondAllowed = false;
    private int startSound;
    /**
     * Both default to 0, so this stub plays nothing until setCustomSounds is called, unlike the
     * library, which plays its own sounds by default.
     */
    private int finishedSound;
    private int errorSound;

    private boolean recording;
    private long startTime;
    private float startX;

    public RecordView(Context context) {
        super(context);
        init(context);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        smallMic = new ImageView(context);
        smallMic.setImageResource(android.R.drawable.ic_btn_speak_now);
        counter = new Chronometer(context);
        slideToCancel = new TextView(context);
        // Plain views stand in for the library's layout: there is no slide arrow, and no basket
        // animation when a recording is cancelled.
        slideToCancel.setText("Slide To Cancel");
        int padding = (int) dp(8);
        slideToCancel.setPadding(padding, 0, padding, 0);
        addView(smallMic);
        addView(counter);
        addView(slideToCancel);
        showRecordingViews(false);
    }

    public void setCancelBounds(float cancelBounds) {
        this.cancelBoundsDp = cancelBounds;
    }

    public void setSmallMicColor(int color) {
        smallMic.setColorFilter(color);
    }

    public void setLessThanSecondAllowed(boolean lessThanSecondAllowed) {
        this.lessThanSecondAllowed = lessThanSecondAllowed;
    }

    public void setSlideToCancelText(String text) {
        slideToCancel.setText(text);
    }

    /** Raw resource ids of the start, finished and error sounds; 0 plays none. */
    public void setCustomSounds(int startSound, int finishedSound, int errorSound) {
        this.startSound = startSound;
        this.finishedSound = finishedSound;
        this.errorSound = errorSound;
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.onRecordListener = onRecordListener;
    }

    void onActionDown(float rawX) {
        recording = true;
        startX = rawX;
        startTime = SystemClock.elapsedRealtime();
        playSound(startSound);
        counter.setBase(startTime);
        counter.start();
        showRecordingViews(true);
        if (onRecordListener != null) {
            onRecordListener.onStart();
        }
    }

    void onActionMove(float rawX) {
        if (!recording) {
            return;
        }
        slideToCancel.setTranslationX(Math.min(0f, rawX - startX));
        if (startX - rawX > dp(cancelBoundsDp)) {
            stop();
            if (onRecordListener != null) {
                onRecordListener.onCancel();
            }
        }
    }

    void onActionUp() {
        if (!recording) {
            return;
        }
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        stop();
        if (recordTime < 1000 && !lessThanSecondAllowed) {
            playSound(errorSound);
            if (onRecordListener != null) {
                onRecordListener.onLessThanSecond();
            }
        } else {
            playSound(finishedSound);
            if (onRecordListener != null) {
                onRecordListener.onFinish(recordTime);
            }
        }
    }

    private void stop() {
        recording = false;
        counter.stop();
        slideToCancel.setTranslationX(0f);
        showRecordingViews(false);
    }

    private void showRecordingViews(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        smallMic.setVisibility(visibility);
        counter.setVisibility(visibility);
        slideToCancel.setVisibility(visibility);
    }

    private void playSound(int soundResId) {
        if (soundResId == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(getContext(), soundResId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}

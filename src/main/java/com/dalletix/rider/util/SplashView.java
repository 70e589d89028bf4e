/*
 * Splash overlay whose constructor adds the app logo centred in the frame. splashAndDisappear runs
 * a single 600 ms ValueAnimator from 0 to 1. Each frame scales up the logo and fades the whole
 * view. The animation's end hides the view and detaches it from its parent. Optional listener
 * callbacks mark the start, each step and the end.
 */
package com.dalletix.rider.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalletix.rider.R;

/**
 * Splash overlay: the app logo centred on the view's background. splashAndDisappear grows the
 * logo while the whole view fades out, then removes the view from its parent.
 */
public class SplashView extends FrameLayout {

    /**
     * Length of the grow-and-fade animation in milliseconds.
     */
    private static final long DURATION_MS = 600;

    private final ImageView logo;

    public SplashView(Context context) {
        this(context, null);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logo = new ImageView(context);
        logo.setImageResource(R.drawable.app_logo);
        // WRAP_CONTENT with Gravity.CENTER keeps the logo at its drawable's size in the middle of
        // the frame.
        addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The listener hears onStart, then onUpdate with the progress from 0 to 1, then onEnd once the
     * view is gone.
     */
    public void splashAndDisappear(final ISplashListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (Float) animation.getAnimatedValue();
                // Scale runs from 1 to 2 while alpha runs from 1 to 0. At percent 0.25 the logo is
                // drawn at 1.25x and the view is 75% opaque. Alpha is set on the whole frame, so
                // logo and background fade together.
                logo.setScaleX(1f + percent);
                logo.setScaleY(1f + percent);
                setAlpha(1f - percent);
                if (listener != null) {
                    listener.onUpdate(percent);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE hides the overlay even when the parent is no ViewGroup and the view cannot
                // be removed.
                setVisibility(GONE);
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(SplashView.this);
                }
                if (listener != null) {
                    listener.onEnd();
                }
            }
        });
        // onStart fires before start(), so the listener hears it ahead of the first onUpdate.
        if (listener != null) {
            listener.onStart();
        }
        animator.start();
    }

    /**
     * The listener passed to splashAndDisappear may be null; its callbacks are then skipped.
     */
    public interface ISplashListener {
        void onStart();

        void onUpdate(float percent);

        void onEnd();
    }
}

// Stand-in for the easyandroidanimations bounce: the view jumps up by the bounce distance (in pixels)
// and lands, twice, over the duration.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class BounceAnimation {

    private final View view;
    private float bounceDistance = 20f;
    private long duration = 500;

    public BounceAnimation(View view) {
        this.view = view;
    }

    public BounceAnimation setBounceDistance(float bounceDistance) {
        this.bounceDistance = bounceDistance;
        return this;
    }

    public BounceAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void animate() {
        ObjectAnimator bounce = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                0f, -bounceDistance, 0f, -bounceDistance / 2f, 0f);
        bounce.setDuration(duration);
        bounce.start();
    }
}

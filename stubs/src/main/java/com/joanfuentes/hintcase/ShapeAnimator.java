// Stand-in for a HintCase highlight animation; NO_ANIMATOR shows or hides the highlight at once.
package com.joanfuentes.hintcase;

import android.animation.Animator;
import android.view.View;

public abstract class ShapeAnimator {

    public static final ShapeAnimator NO_ANIMATOR = new ShapeAnimator() {
        @Override
        public Animator getAnimator(View overlay, Shape shape) {
            return null;
        }
    };

    /** The animation of the shape on the overlay, or null for none. */
    public abstract Animator getAnimator(View overlay, Shape shape);
}

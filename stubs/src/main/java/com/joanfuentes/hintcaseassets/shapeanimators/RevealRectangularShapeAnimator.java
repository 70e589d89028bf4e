// Stand-in for the HintCase reveal of a rectangular highlight: the hole closes in from the whole
// overlay onto the target.
package com.joanfuentes.hintcaseassets.shapeanimators;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import com.joanfuentes.hintcase.Shape;
import com.joanfuentes.hintcase.ShapeAnimator;

public class RevealRectangularShapeAnimator extends ShapeAnimator {

    @Override
    public Animator getAnimator(final View overlay, final Shape shape) {
        shape.setProgress(0f);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shape.setProgress((Float) animation.getAnimatedValue());
                overlay.invalidate();
            }
        });
        return animator;
    }
}

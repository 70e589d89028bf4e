// Stand-in for a HintCase highlight shape: the hole cut in the dimmed overlay around the target. The
// progress goes from 0 (the hole is the whole overlay) to 1 (the hole is the target).
package com.joanfuentes.hintcase;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class Shape {

    protected final RectF targetBounds = new RectF();
    protected final RectF overlayBounds = new RectF();
    private float progress = 1f;

    void setBounds(RectF target, float overlayWidth, float overlayHeight) {
        targetBounds.set(target);
        overlayBounds.set(0, 0, overlayWidth, overlayHeight);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /** Clips the hole out of the canvas, so that the overlay colour is not drawn there. */
    public abstract void clipOut(Canvas canvas);
}

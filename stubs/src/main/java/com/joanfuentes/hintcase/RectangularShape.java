// Stand-in for the HintCase rectangular highlight.
package com.joanfuentes.hintcase;

import android.graphics.Canvas;
import android.graphics.RectF;

public class RectangularShape extends Shape {

    @Override
    public void clipOut(Canvas canvas) {
        if (targetBounds.isEmpty()) {
            return;
        }
        float p = getProgress();
        RectF hole = new RectF(
                overlayBounds.left + (targetBounds.left - overlayBounds.left) * p,
                overlayBounds.top + (targetBounds.top - overlayBounds.top) * p,
                overlayBounds.right + (targetBounds.right - overlayBounds.right) * p,
                overlayBounds.bottom + (targetBounds.bottom - overlayBounds.bottom) * p);
        canvas.clipOutRect(hole);
    }
}

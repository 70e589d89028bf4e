// Stand-in for the HintCase hint overlay: show() adds a dimmed overlay to the window of the given view,
// with a hole around the target, the hint block next to the target and an optional extra block (for
// example a button). A tap or hide() closes it and calls the OnClosedListener.
package com.joanfuentes.hintcase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class HintCase {

    public interface OnClosedListener {
        void onClosed();
    }

    private static final int DEFAULT_BACKGROUND_COLOR = 0xCC000000;

    private final ViewGroup root;
    private final Context context;
    private View target;
    private Shape shape = new RectangularShape();
    private boolean targetClickable;
    private boolean closeOnTouchView = true;
    private ShapeAnimator showShapeAnimator = ShapeAnimator.NO_ANIMATOR;
    private ShapeAnimator hideShapeAnimator = ShapeAnimator.NO_ANIMATOR;
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private ContentHolder hintBlock;
    private ContentHolderAnimator showHintAnimator;
    private ContentHolderAnimator hideHintAnimator;
    private ContentHolder extraBlock;
    private OnClosedListener onClosedListener;

    private Overlay overlay;
    private View hintView;
    private boolean closing;

    public HintCase(View view) {
        this.context = view.getContext();
        this.root = (ViewGroup) (view instanceof ViewGroup ? view : view.getRootView());
    }

    public HintCase setCloseOnTouchView(boolean closeOnTouchView) {
        this.closeOnTouchView = closeOnTouchView;
        return this;
    }

    public HintCase setExtraBlock(ContentHolder extraBlock) {
        this.extraBlock = extraBlock;
        return this;
    }

    public HintCase setTarget(View target, Shape shape, boolean isTargetClickable) {
        this.target = target;
        this.shape = shape;
        this.targetClickable = isTargetClickable;
        return this;
    }

    public HintCase setShapeAnimators(ShapeAnimator showAnimator, ShapeAnimator hideAnimator) {
        this.showShapeAnimator = showAnimator;
        this.hideShapeAnimator = hideAnimator;
        return this;
    }

    public HintCase setBackgroundColorByResourceId(int colorResId) {
        this.backgroundColor = context.getColor(colorResId);
        return this;
    }

    public HintCase setHintBlock(ContentHolder hintBlock, ContentHolderAnimator showAnimator, ContentHolderAnimator hideAnimator) {
        this.hintBlock = hintBlock;
        this.showHintAnimator = showAnimator;
        this.hideHintAnimator = hideAnimator;
        return this;
    }

    public HintCase setOnClosedListener(OnClosedListener onClosedListener) {
        this.onClosedListener = onClosedListener;
        return this;
    }

    public void show() {
        if (overlay != null) {
            return;
        }
        overlay = new Overlay(context);
        RectF targetRect = targetRect();
        int margin = dp(16);
        if (hintBlock != null) {
            hintView = hintBlock.getView(context, this, overlay);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = margin;
            params.rightMargin = margin;
            if (targetRect.isEmpty()) {
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else if (targetRect.centerY() > root.getHeight() / 2f) {
                // The target is in the lower half: the hint goes above it.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.bottomMargin = (int) (root.getHeight() - targetRect.top) + margin;
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.topMargin = (int) targetRect.bottom + margin;
            }
            overlay.addView(hintView, params);
        }
        if (extraBlock != null) {
            View extraView = extraBlock.getView(context, this, overlay);
            if (extraView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                overlay.addView(extraView);
            } else {
                overlay.addView(extraView, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        root.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        List<Animator> animators = new ArrayList<>();
        Animator shapeAnimator = showShapeAnimator.getAnimator(overlay, shape);
        if (shapeAnimator != null) {
            animators.add(shapeAnimator);
        } else {
            shape.setProgress(1f);
        }
        if (hintView != null && showHintAnimator != null) {
            animators.add(showHintAnimator.getAnimator(hintView));
        }
        if (!animators.isEmpty()) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.start();
        }
    }

    public void hide() {
        if (overlay == null || closing) {
            return;
        }
        closing = true;
        List<Animator> animators = new ArrayList<>();
        Animator shapeAnimator = hideShapeAnimator.getAnimator(overlay, shape);
        if (shapeAnimator != null) {
            animators.add(shapeAnimator);
        }
        if (hintView != null && hideHintAnimator != null) {
            animators.add(hideHintAnimator.getAnimator(hintView));
        }
        if (animators.isEmpty()) {
            close();
            return;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                close();
            }
        });
        set.start();
    }

    private void close() {
        root.removeView(overlay);
        overlay = null;
        hintView = null;
        closing = false;
        if (onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }

    /** The target's bounds in the root's coordinates (empty when there is no laid-out target). */
    private RectF targetRect() {
        if (target == null || target.getWidth() == 0 || target.getHeight() == 0) {
            return new RectF();
        }
        int[] targetLocation = new int[2];
        int[] rootLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        root.getLocationInWindow(rootLocation);
        float left = targetLocation[0] - rootLocation[0];
        float top = targetLocation[1] - rootLocation[1];
        return new RectF(left, top, left + target.getWidth(), top + target.getHeight());
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** The overlay: the background colour everywhere but the shape's hole; it takes every touch. */
    private class Overlay extends RelativeLayout {

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            shape.setBounds(targetRect(), getWidth(), getHeight());
            canvas.save();
            shape.clipOut(canvas);
            canvas.drawColor(backgroundColor);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (targetRect().contains(event.getX(), event.getY())) {
                    if (targetClickable) {
                        target.performClick();
                    }
                    if (closeOnTouchView) {
                        hide();
                    }
                } else {
                    hide();
                }
            }
            return true;
        }
    }
}

// Stand-in for a HintCase content block animation (shown or hidden).
package com.joanfuentes.hintcase;

import android.animation.Animator;
import android.view.View;

public abstract class ContentHolderAnimator {

    public abstract Animator getAnimator(View view);
}

// Stand-in for a HintCase content block: makes the view shown on the hint overlay.
package com.joanfuentes.hintcase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class ContentHolder {

    public abstract View getView(Context context, HintCase hintCase, ViewGroup parent);
}

// Stand-in for the HintCase button block: a styled button placed on the overlay by RelativeLayout rules;
// a click can close the hint.
package com.joanfuentes.hintcaseassets.extracontentholders;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.joanfuentes.hintcase.ContentHolder;
import com.joanfuentes.hintcase.HintCase;

public class SimpleButtonContentHolder extends ContentHolder {

    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int[] rules = new int[0];
    private CharSequence buttonText;
    private boolean closeHintCaseOnClick;
    private int buttonStyle;

    @Override
    public View getView(Context context, final HintCase hintCase, ViewGroup parent) {
        Button button = buttonStyle != 0 ? new Button(context, null, 0, buttonStyle) : new Button(context);
        button.setText(buttonText);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        for (int rule : rules) {
            params.addRule(rule);
        }
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeHintCaseOnClick) {
                    hintCase.hide();
                }
            }
        });
        return button;
    }

    public static class Builder {

        private final SimpleButtonContentHolder holder = new SimpleButtonContentHolder();

        public Builder(Context context) {
        }

        public Builder setWidth(int width) {
            holder.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            holder.height = height;
            return this;
        }

        public Builder setRules(int... rules) {
            holder.rules = rules.clone();
            return this;
        }

        public Builder setButtonText(CharSequence buttonText) {
            holder.buttonText = buttonText;
            return this;
        }

        public Builder setCloseHintCaseOnClick(boolean closeHintCaseOnClick) {
            holder.closeHintCaseOnClick = closeHintCaseOnClick;
            return this;
        }

        public Builder setButtonStyle(int styleResId) {
            holder.buttonStyle = styleResId;
            return this;
        }

        public SimpleButtonContentHolder build() {
            return holder;
        }
    }
}

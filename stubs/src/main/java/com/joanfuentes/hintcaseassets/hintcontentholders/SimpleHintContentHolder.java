// Stand-in for the HintCase text block: a title and a text, each with an optional text appearance.
package com.joanfuentes.hintcaseassets.hintcontentholders;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanfuentes.hintcase.ContentHolder;
import com.joanfuentes.hintcase.HintCase;

public class SimpleHintContentHolder extends ContentHolder {

    private CharSequence title;
    private CharSequence text;
    private int titleStyle;
    private int contentStyle;

    @Override
    public View getView(Context context, HintCase hintCase, ViewGroup parent) {
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.addView(textView(context, title, 20, titleStyle));
        block.addView(textView(context, text, 16, contentStyle));
        return block;
    }

    private static TextView textView(Context context, CharSequence value, int sizeSp, int style) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (style != 0) {
            view.setTextAppearance(style);
        }
        view.setText(value);
        view.setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
        return view;
    }

    public static class Builder {

        private final SimpleHintContentHolder holder = new SimpleHintContentHolder();

        public Builder(Context context) {
        }

        public Builder setContentTitle(CharSequence title) {
            holder.title = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            holder.text = text;
            return this;
        }

        public Builder setTitleStyle(int styleResId) {
            holder.titleStyle = styleResId;
            return this;
        }

        public Builder setContentStyle(int styleResId) {
            holder.contentStyle = styleResId;
            return this;
        }

        public SimpleHintContentHolder build() {
            return holder;
        }
    }
}

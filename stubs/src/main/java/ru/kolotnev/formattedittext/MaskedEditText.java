// Stand-in for the kolotnev MaskedEditText (usable from layout XML): the layout's app:mask attribute
// (for example "(###) ###-####") places the typed digits into the mask's '#' places, and getText(true)
// returns the digits alone. Without a mask it is a plain EditText.
package ru.kolotnev.formattedittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {

    private String mask = "";
    private boolean formatting;

    public MaskedEditText(Context context) {
        super(context);
        init(null);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        mask = readMask(attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting || mask.isEmpty()) {
                    return;
                }
                String formatted = format(raw(s.toString()));
                if (!formatted.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    formatting = false;
                }
            }
        });
        if (!mask.isEmpty() && length() > 0) {
            setText(getText().toString());
        }
    }

    /** The text, without the mask's characters when removeMask is true. */
    public CharSequence getText(boolean removeMask) {
        String text = getText().toString();
        return removeMask && !mask.isEmpty() ? raw(text) : text;
    }

    /** The app:mask attribute of the layout, read by name; "" when there is none. */
    private String readMask(AttributeSet attrs) {
        if (attrs == null) {
            return "";
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("mask".equals(attrs.getAttributeName(i))) {
                int resId = attrs.getAttributeResourceValue(i, 0);
                String value = resId != 0 ? getContext().getString(resId) : attrs.getAttributeValue(i);
                return value == null ? "" : value;
            }
        }
        return "";
    }

    /**
     * The digits of a text. A text that follows the mask gives the digits in its '#' places (so digits
     * written in the mask itself are left out); any other text gives all its digits after the mask's
     * leading characters.
     */
    private String raw(String text) {
        boolean followsMask = text.length() <= mask.length();
        for (int i = 0; followsMask && i < text.length(); i++) {
            if (mask.charAt(i) != '#' && mask.charAt(i) != text.charAt(i)) {
                followsMask = false;
            }
        }
        int firstPlace = mask.indexOf('#');
        String prefix = firstPlace < 0 ? mask : mask.substring(0, firstPlace);
        int start = !followsMask && text.startsWith(prefix) ? prefix.length() : 0;
        StringBuilder digits = new StringBuilder();
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c) && (!followsMask || mask.charAt(i) == '#')) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /** The digits placed into the mask, up to the last digit (the mask's other characters between). */
    private String format(String digits) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char m = mask.charAt(i);
            out.append(m == '#' ? digits.charAt(next++) : m);
        }
        return out.toString();
    }
}

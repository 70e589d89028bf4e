// Stand-in for the kolotnev MaskedEditText (usable from layout XML): the same masking as the sapereaude
// stand-in (the layout's app:mask attribute, '#' for each digit); getText(true) returns the digits alone.
package ru.kolotnev.formattedittext;

import android.content.Context;
import android.util.AttributeSet;

public class MaskedEditText extends br.com.sapereaude.maskedEditText.MaskedEditText {

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The text, without the mask's characters when removeMask is true. */
    public CharSequence getText(boolean removeMask) {
        return removeMask ? getRawText() : getText();
    }
}

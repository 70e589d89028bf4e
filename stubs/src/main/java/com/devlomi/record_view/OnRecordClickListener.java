// Stand-in for the record-view click listener (a tap while the button does not record).
package com.devlomi.record_view;

import android.view.View;

public interface OnRecordClickListener {

    void onClick(View v);
}

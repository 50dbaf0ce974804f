// Stand-in for the Eros widget library (not served): a text view of the toolbar.
package com.eros.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BMReceiverTextView extends TextView {
    public BMReceiverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

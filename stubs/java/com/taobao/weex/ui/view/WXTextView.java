// Stand-in for the Weex runtime (not served): the host view of a text component, which draws the
// text layout that the runtime made for it.
package com.taobao.weex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.view.View;

public class WXTextView extends View {
    private Layout mTextLayout;
    /** When true, setTextLayout keeps the content description; nothing in this class sets it. */
    private boolean mIsLabelSet;

    public WXTextView(Context context) {
        super(context);
    }

    public void setTextLayout(Layout layout) {
        mTextLayout = layout;
        if (layout != null && !mIsLabelSet) {
            setContentDescription(layout.getText());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTextLayout != null) {
            mTextLayout.draw(canvas);
        }
    }
}

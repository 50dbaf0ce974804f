// Stand-in for the Eros widget library (not served): a page's toolbar, filled from its layout.
package com.eros.widget.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.eros.widget.R;

public class BaseToolBar extends FrameLayout {
    private View mChildView;

    public BaseToolBar(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        mChildView = LayoutInflater.from(getContext()).inflate(R.layout.base_toolbar, this, false);
        addView(mChildView);
    }
}

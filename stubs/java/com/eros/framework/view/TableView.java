// Stand-in for the Eros framework (not served): the tab page view, whose pages sit in a view pager.
package com.eros.framework.view;

import android.content.Context;
import android.widget.FrameLayout;

public class TableView extends FrameLayout {
    private NoScrollViewPager viewpager;

    public TableView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        viewpager = new NoScrollViewPager(getContext());
        addView(viewpager);
    }
}

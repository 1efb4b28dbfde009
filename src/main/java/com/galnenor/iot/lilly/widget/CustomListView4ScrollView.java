/*
 * Expands a ListView to the full height of its rows by replacing only the height MeasureSpec; the
 * width spec from the parent passes through unchanged.
 */
package com.galnenor.iot.lilly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView for use inside a ScrollView: it takes the height of all its rows, so the ScrollView
 * does the scrolling and no row is cut off.
 */
public class CustomListView4ScrollView extends ListView {

    public CustomListView4ScrollView(Context context) {
        super(context);
    }

    public CustomListView4ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView4ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a MeasureSpec holds makes ListView measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Shifting right by two keeps the size clear of the top two bits, where MeasureSpec stores
        // the mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}

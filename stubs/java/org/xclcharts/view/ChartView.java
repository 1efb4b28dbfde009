// Stand-in for XCL-Charts (org.xclcharts), which no registry serves: a View that draws its chart by
// calling render(Canvas) from onDraw, and keeps the chart bound to it.
package org.xclcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.xclcharts.chart.SplineChart;

public abstract class ChartView extends View {
    private View touchView;
    private SplineChart touchChart;

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Keeps chart as the chart that view shows. */
    public void bindTouch(View view, SplineChart chart) {
        // This stub only stores the pair; XCL-Charts' ChartView also pans and zooms the bound
        // chart on touch.
        touchView = view;
        touchChart = chart;
    }

    /** Draws the chart; called on every onDraw. */
    public abstract void render(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        render(canvas);
    }
}

// Stand-in for XCL-Charts (org.xclcharts), which no registry serves: the settings of one chart axis
// (label paint, tick marks, gap between the axis and its labels). The chart draws it.
package org.xclcharts.renderer.axis;

import android.graphics.Color;
import android.graphics.Paint;

public class Axis {
    private final Paint tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean tickMarksVisible = true;
    private int tickLabelMargin = 10;

    public Axis() {
        tickLabelPaint.setColor(Color.BLACK);
        tickLabelPaint.setTextSize(18);
    }

    public Paint getTickLabelPaint() {
        return tickLabelPaint;
    }

    public void hideTickMarks() {
        tickMarksVisible = false;
    }

    public boolean isTickMarksVisible() {
        return tickMarksVisible;
    }

    /** Gap in pixels between the axis line and its labels. */
    public void setTickLabelMargin(int margin) {
        tickLabelMargin = margin;
    }

    public int getTickLabelMargin() {
        return tickLabelMargin;
    }
}

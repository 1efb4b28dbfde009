// Stand-in for XCL-Charts (org.xclcharts, a modified fork), which no registry serves: one series of
// the spline chart, the app's time-stamped temperature points with the paint and styles they are
// drawn with.
package org.xclcharts.chart;

import android.graphics.Paint;

import chart.data.point.DataPoint;

import org.xclcharts.renderer.XEnum;

import java.util.List;

public class SplineData {
    private final String label;
    private final List<DataPoint> linePoint;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private XEnum.LineStyle lineStyle = XEnum.LineStyle.SOLID;
    private XEnum.DotStyle dotStyle = XEnum.DotStyle.DOT;
    private boolean labelVisible = true;

    /** The list is kept, not copied. */
    public SplineData(String label, List<DataPoint> linePoint, int color) {
        this.label = label;
        this.linePoint = linePoint;
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
    }

    public String getLabel() {
        return label;
    }

    public List<DataPoint> getLinePoint() {
        return linePoint;
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public void setLineStyle(XEnum.LineStyle style) {
        lineStyle = style;
    }

    public XEnum.LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setDotStyle(XEnum.DotStyle style) {
        dotStyle = style;
    }

    public XEnum.DotStyle getDotStyle() {
        return dotStyle;
    }

    /** Whether each point's temperature is written beside it. */
    public void setLabelVisible(boolean visible) {
        labelVisible = visible;
    }

    public boolean isLabelVisible() {
        return labelVisible;
    }
}

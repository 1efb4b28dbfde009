// Stand-in for XCL-Charts (org.xclcharts), which no registry serves: a mark line drawn across the
// plot area at one value of the data axis, with a text label at one end.
package org.xclcharts.chart;

import android.graphics.Paint;

import org.xclcharts.renderer.XEnum;

public class CustomLineData {
    private final double value;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lineLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private XEnum.LineStyle lineStyle = XEnum.LineStyle.SOLID;
    private String label = "";
    private Paint.Align labelAlign = Paint.Align.LEFT;

    public CustomLineData(Double value, int color) {
        this.value = value;
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        lineLabelPaint.setColor(color);
        lineLabelPaint.setTextSize(18);
    }

    public double getValue() {
        return value;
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

    public void setLineStroke(int width) {
        linePaint.setStrokeWidth(width);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** LEFT, CENTER or RIGHT: where along the line the label sits. */
    public void setLabelHorizontalPostion(Paint.Align align) {
        labelAlign = align;
    }

    public Paint.Align getLabelHorizontalPostion() {
        return labelAlign;
    }

    public Paint getLineLabelPaint() {
        return lineLabelPaint;
    }
}

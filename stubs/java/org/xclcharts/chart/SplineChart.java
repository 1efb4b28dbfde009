// Stand-in for XCL-Charts (org.xclcharts, a modified fork), which no registry serves: a line chart
// of time-stamped temperature points. The x position of a point comes from its time between the
// start and end time, the y position from its temperature on the data axis. render(Canvas) draws
// the border, the axes with their labels, the mark lines, each series, the focus point and the
// tooltip.
package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;

import chart.data.point.DataPoint;

import org.xclcharts.renderer.XEnum;
import org.xclcharts.renderer.axis.Axis;
import org.xclcharts.renderer.axis.DataAxis;
import org.xclcharts.renderer.info.ToolTip;
import org.xclcharts.renderer.plot.Border;
import org.xclcharts.renderer.plot.PlotArea;

import java.util.ArrayList;
import java.util.List;

public class SplineChart {
    private static final float TICK_LENGTH = 6;
    private static final float DOT_RADIUS = 4;

    private final PlotArea plotArea = new PlotArea();
    private final Border border = new Border();
    private final Axis categoryAxis = new Axis();
    private final DataAxis dataAxis = new DataAxis();
    private final ToolTip toolTip = new ToolTip();
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<PointF> plotPoints = new ArrayList<>();

    private float width;
    private float height;
    private float paddingLeft;
    private float paddingTop;
    private float paddingRight;
    private float paddingBottom;
    private XEnum.HorizontalAlign titleAlign = XEnum.HorizontalAlign.CENTER;
    private boolean borderVisible;
    private boolean topAxisVisible = true;
    private boolean rightAxisVisible = true;
    private boolean legendVisible = true;
    private boolean listenItemClick;

    private List<String> categories = new ArrayList<>();
    private List<SplineData> dataSet = new ArrayList<>();
    private List<CustomLineData> customLines = new ArrayList<>();
    private long startTime;
    private long endTime;

    private PointF focusPoint;
    private float focusRadius;

    public SplineChart() {
        axisPaint.setColor(Color.BLACK);
        axisPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setColor(Color.BLACK);
    }

    /** The chart draws no title (none is set), so the alignment is only kept. */
    public void setTitleAlign(XEnum.HorizontalAlign align) {
        titleAlign = align;
    }

    /** Size of the whole chart in pixels. */
    public void setChartRange(float width, float height) {
        this.width = width;
        this.height = height;
        layoutPlotArea();
    }

    /** Space in pixels between the chart's edges and its plot area. */
    public void setPadding(float left, float top, float right, float bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        layoutPlotArea();
    }

    private void layoutPlotArea() {
        plotArea.setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
    }

    public PlotArea getPlotArea() {
        return plotArea;
    }

    public Border getBorder() {
        return border;
    }

    public void showBorder() {
        borderVisible = true;
    }

    /** No line along the top of the plot area. */
    public void hideTopAxis() {
        topAxisVisible = false;
    }

    /** No line along the right of the plot area. */
    public void hideRightAxis() {
        rightAxisVisible = false;
    }

    /** No legend (colour and label of each series) above the plot area. */
    public void hideLegend() {
        legendVisible = false;
    }

    /** Lets touches show the tooltip; see getListenItemClickStatus. */
    public void ActiveListenItemClick() {
        listenItemClick = true;
    }

    public boolean getListenItemClickStatus() {
        return listenItemClick;
    }

    public Axis getCategoryAxis() {
        return categoryAxis;
    }

    public DataAxis getDataAxis() {
        return dataAxis;
    }

    /** Labels spread evenly along the category (x) axis. The list is kept, not copied. */
    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    /** The series to draw. The list is kept, not copied. */
    public void setDataSource(List<SplineData> dataSet) {
        this.dataSet = dataSet;
    }

    /** The mark lines to draw. The list is kept, not copied. */
    public void setCustomLines(List<CustomLineData> customLines) {
        this.customLines = customLines;
    }

    /** Time (ms) at the left edge of the plot area. */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** Time (ms) at the right edge of the plot area. */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Where the last render drew the series, in order. Each series starts with the point where its
     * line begins on the left edge of the plot area, so for the first series entry i + 1 is its
     * point i. The same list is refilled on each render.
     */
    public List<PointF> getPlotPoints() {
        return plotPoints;
    }

    public Paint getFocusPaint() {
        return focusPaint;
    }

    /** Draws a dot of radius at point on the next render only. */
    public void showFocusPointF(PointF point, float radius) {
        focusPoint = point;
        focusRadius = radius;
    }

    public ToolTip getToolTip() {
        return toolTip;
    }

    public void render(Canvas canvas) {
        if (borderVisible) {
            float inset = border.getLinePaint().getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, width - inset, height - inset, border.getLinePaint());
        }
        renderAxes(canvas);
        renderCustomLines(canvas);
        renderSeries(canvas);
        if (legendVisible) {
            renderLegend(canvas);
        }
        if (focusPoint != null) {
            canvas.drawCircle(focusPoint.x, focusPoint.y, focusRadius, focusPaint);
            focusPoint = null;
        }
        toolTip.renderInfo(canvas);
    }

    private float xOfTime(long time) {
        if (endTime <= startTime) {
            return plotArea.getLeft();
        }
        float share = (float) (time - startTime) / (endTime - startTime);
        return plotArea.getLeft() + share * (plotArea.getRight() - plotArea.getLeft());
    }

    private float yOfValue(double value) {
        double min = dataAxis.getAxisMin();
        double max = dataAxis.getAxisMax();
        if (max <= min) {
            return plotArea.getBottom();
        }
        double share = (value - min) / (max - min);
        return (float) (plotArea.getBottom() - share * (plotArea.getBottom() - plotArea.getTop()));
    }

    private static PathEffect pathEffectOf(XEnum.LineStyle style) {
        if (style == XEnum.LineStyle.DASH) {
            return new DashPathEffect(new float[]{12, 6}, 0);
        } else if (style == XEnum.LineStyle.DOT) {
            return new DashPathEffect(new float[]{2, 6}, 0);
        }
        return null;
    }

    private void renderAxes(Canvas canvas) {
        float left = plotArea.getLeft();
        float top = plotArea.getTop();
        float right = plotArea.getRight();
        float bottom = plotArea.getBottom();
        canvas.drawLine(left, top, left, bottom, axisPaint);
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        if (topAxisVisible) {
            canvas.drawLine(left, top, right, top, axisPaint);
        }
        if (rightAxisVisible) {
            canvas.drawLine(right, top, right, bottom, axisPaint);
        }

        // Category labels are spread evenly from the left to the right edge.
        Paint categoryPaint = categoryAxis.getTickLabelPaint();
        categoryPaint.setTextAlign(Paint.Align.CENTER);
        float labelY = bottom + categoryAxis.getTickLabelMargin() + categoryPaint.getTextSize();
        for (int i = 0; i < categories.size(); i++) {
            float x = categories.size() == 1 ? left
                    : left + i * (right - left) / (categories.size() - 1);
            if (categoryAxis.isTickMarksVisible()) {
                canvas.drawLine(x, bottom, x, bottom + TICK_LENGTH, axisPaint);
            }
            canvas.drawText(categories.get(i), x, labelY, categoryPaint);
        }

        // Data labels every step from min to max, small tick marks every detail step.
        double min = dataAxis.getAxisMin();
        double max = dataAxis.getAxisMax();
        double detail = dataAxis.getDetailModeSteps();
        if (dataAxis.isTickMarksVisible() && detail > 0) {
            for (double value = min; value <= max; value += detail) {
                float y = yOfValue(value);
                canvas.drawLine(left - TICK_LENGTH / 2, y, left, y, axisPaint);
            }
        }
        Paint dataPaint = dataAxis.getTickLabelPaint();
        dataPaint.setTextAlign(Paint.Align.RIGHT);
        double step = dataAxis.getAxisSteps();
        int count = step > 0 ? (int) Math.round((max - min) / step) : 1;
        for (int i = 0; i <= count; i++) {
            double value = step > 0 ? min + i * step : (i == 0 ? min : max);
            float y = yOfValue(value);
            if (dataAxis.isTickMarksVisible()) {
                canvas.drawLine(left - TICK_LENGTH, y, left, y, axisPaint);
            }
            canvas.drawText(dataAxis.formatLabel(value), left - dataAxis.getTickLabelMargin(),
                    y + dataPaint.getTextSize() / 3, dataPaint);
        }
    }

    private void renderCustomLines(Canvas canvas) {
        float left = plotArea.getLeft();
        float right = plotArea.getRight();
        for (CustomLineData line : customLines) {
            float y = yOfValue(line.getValue());
            Paint linePaint = line.getLinePaint();
            linePaint.setPathEffect(pathEffectOf(line.getLineStyle()));
            Path path = new Path();
            path.moveTo(left, y);
            path.lineTo(right, y);
            canvas.drawPath(path, linePaint);

            Paint.Align align = line.getLabelHorizontalPostion();
            float x = align == Paint.Align.LEFT ? left
                    : align == Paint.Align.RIGHT ? right : (left + right) / 2;
            Paint labelPaint = line.getLineLabelPaint();
            labelPaint.setTextAlign(align);
            canvas.drawText(line.getLabel(), x, y - labelPaint.descent() - 2, labelPaint);
        }
    }

    private void renderSeries(Canvas canvas) {
        plotPoints.clear();
        for (SplineData data : dataSet) {
            List<DataPoint> points = data.getLinePoint();
            if (points.isEmpty()) {
                continue;
            }
            Path path = new Path();
            float startY = yOfValue(points.get(0).getTemperature());
            path.moveTo(plotArea.getLeft(), startY);
            plotPoints.add(new PointF(plotArea.getLeft(), startY));
            int first = plotPoints.size();
            for (DataPoint point : points) {
                float x = xOfTime(point.getTime());
                float y = yOfValue(point.getTemperature());
                path.lineTo(x, y);
                plotPoints.add(new PointF(x, y));
            }
            Paint linePaint = data.getLinePaint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setPathEffect(pathEffectOf(data.getLineStyle()));
            canvas.drawPath(path, linePaint);

            Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            markPaint.setColor(linePaint.getColor());
            markPaint.setTextSize(categoryAxis.getTickLabelPaint().getTextSize());
            markPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < points.size(); i++) {
                PointF at = plotPoints.get(first + i);
                if (data.getDotStyle() != XEnum.DotStyle.HIDE) {
                    canvas.drawCircle(at.x, at.y, DOT_RADIUS, markPaint);
                }
                if (data.isLabelVisible()) {
                    canvas.drawText(String.valueOf(points.get(i).getTemperature()), at.x,
                            at.y - DOT_RADIUS - 4, markPaint);
                }
            }
        }
    }

    private void renderLegend(Canvas canvas) {
        float x = plotArea.getLeft();
        float y = plotArea.getTop() - 8;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(categoryAxis.getTickLabelPaint().getTextSize());
        for (SplineData data : dataSet) {
            if (data.getLabel() == null || data.getLabel().isEmpty()) {
                continue;
            }
            Paint swatch = new Paint(Paint.ANTI_ALIAS_FLAG);
            swatch.setColor(data.getLinePaint().getColor());
            swatch.setStrokeWidth(3);
            canvas.drawLine(x, y - 6, x + 20, y - 6, swatch);
            textPaint.setColor(swatch.getColor());
            canvas.drawText(data.getLabel(), x + 26, y, textPaint);
            x += 26 + textPaint.measureText(data.getLabel()) + 16;
        }
    }
}

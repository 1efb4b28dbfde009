/*
 * Plots temperature readings over time as a spline on a SplineChart, with dashed lines at the
 * threshold temperatures and a tooltip for the reading under a tap. Callers set the thresholds and
 * unit with setThresholds, the value range with setAxisRange and the readings with setData.
 * setData samples, sorts and pads the readings, then refills the label and series lists that
 * buildChart hands to the chart. A finger lift queues a TouchTask on a DelayedThreadPool, and the
 * task posts showTooltip back to the UI thread, which maps the tap to a reading, colours the
 * highlight by its level and asks for a redraw. The drawing flag, set only while onDraw runs,
 * makes nested draws, tap handling and tooltip redraws stand down.
 */
package org.xclcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galnenor.iot.lilly.util.ConditionalLog;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.Level;
import com.galnenor.iot.pro2.R;

import chart.data.point.DataPoint;
import org.xclcharts.chart.CustomLineData;
import org.xclcharts.chart.SplineChart;
import org.xclcharts.chart.SplineData;
import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.renderer.info.ToolTip;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TempSplineChartView extends ChartView {
    /**
     * When this is 1, values go through AppUtils.formatFahrenheit and the unit_f_num string is
     * used; any other value uses them as given with unit_c_num. Only setThresholds sets it.
     */
    private int unit;
    /**
     * True only while onDraw runs super.onDraw; a nested onDraw returns at once, and taps and
     * tooltip redraws are skipped while it is set.
     */
    private boolean drawing;
    private SplineChart chart;
    private LinkedList<String> labels;
    private LinkedList<SplineData> series;
    private List<CustomLineData> markLines;
    /**
     * How many evenly spaced time labels fillLabels takes before it adds the last reading's time.
     */
    private int labelCount = 4;
    /**
     * Threshold values in the display unit, given by setData to the transition points it inserts.
     */
    private float lowTemp;
    private float highTemp;
    /**
     * Plot positions fetched from the chart on the first tooltip and reused for later taps;
     * setData does not reset them.
     */
    private List<PointF> points;
    /**
     * Both are created on the first finger lift, and this one TouchTask is reused for every tap.
     */
    private DelayedThreadPool touchExecutor;
    private TouchTask touchTask;

    /**
     * Carries the latest tap position from the UI thread to touchExecutor; setPoint runs before
     * each submit, and run reads the values later.
     */
    private class TouchTask implements Runnable {
        private float touchX;
        private float touchY;

        public void setPoint(float x, float y) {
            touchX = x;
            touchY = y;
        }

        @Override
        public void run() {
            // The tooltip changes the chart that onDraw renders, so it is shown on the UI thread.
            post(() -> showTooltip(touchX, touchY));
        }
    }

    /**
     * With at least labelCount readings, takes every step-th time from the start plus the last
     * reading's time, so 10 readings give step 2 and labels at indices 0, 2, 4, 6 and 9; with
     * fewer, every reading gets a label. An empty list leaves labels empty.
     */
    private void fillLabels(ArrayList<DataPoint> data) {
        labels.clear();

        if (data.size() >= labelCount) {
            int step = data.size() / labelCount;

            for (int i = 0; i < labelCount; i++) {
                DataPoint point = data.get(i * step);
                labels.add(formatTime(point.getTime()));
            }
            labels.add(
                    formatTime(data.get(data.size() - 1).getTime()));
        } else {
            for (int i = 0; i < data.size(); i++) {
                DataPoint point = data.get(i);
                labels.add(formatTime(point.getTime()));
            }
        }
    }

    /**
     * Formats epoch milliseconds as month/day hour:minute in the default time zone, building a new
     * formatter on each call so none is shared between threads.
     */
    private String formatTime(long timeMillis) {
        return new SimpleDateFormat("MM/dd HH:mm").format(timeMillis);
    }

    /**
     * Must run before any other method, which is why the constructor calls it: it creates the
     * empty lists that buildChart and setData use, then the chart with centred title, dp-based
     * padding and a black border, and passes this view and the chart to bindTouch.
     */
    private void initChart() {
        labels = new LinkedList<>();
        series = new LinkedList<>();
        markLines = new LinkedList<>();
        chart = new SplineChart();
        chart.setTitleAlign(XEnum.HorizontalAlign.CENTER);
        int[] barLnDefaultSpadding = getBarLnDefaultSpadding();
        chart.setPadding(barLnDefaultSpadding[0], barLnDefaultSpadding[1], barLnDefaultSpadding[2], barLnDefaultSpadding[3]);
        chart.getBorder().getLinePaint().setColor(Color.BLACK);
        bindTouch(this, chart);
    }

    /**
     * Returns without change unless buildChart has enabled item-click listening, a series exists
     * and the tap lies inside the plot area.
     */
    private void showTooltip(float x, float y) {
        if (!chart.getListenItemClickStatus()) {
            return;
        }
        if (series.size() == 0) {
            return;
        }
        float plotLeft = chart.getPlotArea().getLeft();
        float plotRight = chart.getPlotArea().getRight();
        float plotTop = chart.getPlotArea().getTop();
        float plotBottom = chart.getPlotArea().getBottom();
        if (x < plotLeft || x > plotRight || y < plotTop || y > plotBottom) {
            return;
        }
        int totalPoints = series.get(0).getLinePoint().size();
        float plotWidth = plotRight - plotLeft;
        // Maps the tap's share of the plot width onto the point count: a plot from 60 to 660 with
        // a tap at 360 and 50 points gives (300 / 600) * 50 = 25. A tap on the right edge gives 50
        // and is rejected below.
        int pointIndex = (int) ((x - plotLeft) / plotWidth * totalPoints);
        List<DataPoint> points = series.get(0).getLinePoint();
        if (pointIndex >= points.size()) {
            return;
        }
        if (this.points == null) {
            this.points = chart.getPlotPoints();
        }
        if (pointIndex >= this.points.size()) {
            return;
        }
        float highlightY;
        float highlightX;
        if (this.points.size() == 0) {
            highlightY = (plotBottom - plotTop) / 2;
            highlightX = plotWidth / 2;
        } else if (this.points.size() < 5) {
            highlightX = plotWidth * (pointIndex + 1) / totalPoints;
            highlightY = this.points.get(pointIndex + 1).y;
        } else {
            highlightX = x;
            highlightY = this.points.get(pointIndex + 1).y;
        }
        DataPoint logInfo = points.get(pointIndex);

        long time = logInfo.getTime();
        float temp = logInfo.getTemperature();
        String tempText;
        Paint timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint tempTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Paint dot = chart.getFocusPaint();
        ToolTip toolTip = chart.getToolTip();

        chart.showFocusPointF(new PointF(highlightX, highlightY), 10);

        dot.setStyle(Paint.Style.FILL_AND_STROKE);
        dot.setStrokeWidth(5);
        timeTextPaint.setColor(Color.WHITE);
        tempTextPaint.setColor(Color.WHITE);

        // Level H, level L and any other level each get one colour, shared by the focus dot and
        // the tooltip background and border.
        if (logInfo.getLevel() == Level.H) {
            dot.setColor(getResources().getColor(R.color.out_high));
            toolTip.getBackgroundPaint().setColor(getResources().getColor(R.color.out_high));
            toolTip.getBorderPaint().setColor(getResources().getColor(R.color.out_high));
        } else if (logInfo.getLevel() == Level.L) {
            dot.setColor(getResources().getColor(R.color.out_low));
            toolTip.getBackgroundPaint().setColor(getResources().getColor(R.color.out_low));
            toolTip.getBorderPaint().setColor(getResources().getColor(R.color.out_low));
        } else {
            dot.setColor(getResources().getColor(R.color.colorPrimaryDark));
            toolTip.getBackgroundPaint().setColor(getResources().getColor(R.color.colorPrimaryDark));
            toolTip.getBorderPaint().setColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // The tooltip has two lines: the reading's time at 24 px and its temperature at 36 px. The
        // temperature is shown as stored in the reading, with the unit's string resource and no
        // conversion.
        toolTip.setCurrentXY(highlightX, highlightY, plotTop);
        toolTip.setAlign(Paint.Align.CENTER);
        timeTextPaint.setTextSize(24);
        toolTip.addToolTip(formatTime(time), timeTextPaint);
        tempTextPaint.setTextSize(36);
        if (unit == 1) {
            tempText = getResources().getString(R.string.unit_f_num, temp);
            toolTip.addToolTip(tempText, tempTextPaint);
        } else {
            tempText = getResources().getString(R.string.unit_c_num, temp);
            toolTip.addToolTip(tempText, tempTextPaint);
        }
        // Redraws now and again 10 000 ms later, except while onDraw is running.
        if (!drawing) {
            postInvalidate();
            postInvalidateDelayed(10500 - 500);
        }
    }

    /**
     * Exceptions from the chart's own drawing are printed and swallowed, so a failed frame stays
     * partly drawn instead of the exception leaving the draw call.
     */
    @Override
    public void render(Canvas canvas) {
        try {
            chart.render(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Padding of 30, 30, 35 and 20 dp converted to pixels for the screen density, in the order
     * initChart passes them to setPadding.
     */
    protected int[] getBarLnDefaultSpadding() {
        return new int[]{DensityUtil.dip2px(getContext(), 30), DensityUtil.dip2px(getContext(), 30), DensityUtil.dip2px(getContext(), 35), DensityUtil.dip2px(getContext(), 20)};
    }

    /**
     * Hands the label, series and mark-line lists to the chart and sets up the axes. Enabling
     * item-click listening here is what lets showTooltip run. Later, setData clears and refills
     * the same label and series list objects. Any exception is printed and setup stops at the
     * failing step.
     */
    public void buildChart() {
        try {
            chart.ActiveListenItemClick();

            chart.showBorder();
            chart.setCategories(labels);
            chart.setDataSource(series);

            chart.setCustomLines(markLines);

            chart.getCategoryAxis().setTickLabelMargin(20);
            chart.getCategoryAxis().hideTickMarks();
            chart.getDataAxis().hideTickMarks();
            // Axis values arrive as text and are shown with one decimal, e.g. "23.456" becomes
            // "23.5"; text that is not a number throws NumberFormatException.
            chart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack() {
                @Override
                public String textFormatter(String value) {
                    Double data = Double.parseDouble(value);
                    DecimalFormat df = new DecimalFormat("#0.0");
                    return df.format(data);
                }
            });
            chart.hideTopAxis();
            chart.hideRightAxis();
            chart.hideLegend();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The unit comes from the last setThresholds call, so thresholds must be set first for the
     * Fahrenheit conversion to apply. The step splits the range into nine parts, e.g. 0 to 45
     * gives steps of 5 and ten tick values.
     */
    public void setAxisRange(float min, float max) {
        if (unit == 1) {
            min = Float.parseFloat(AppUtils.formatFahrenheit(min));
            max = Float.parseFloat(AppUtils.formatFahrenheit(max));
        }
        chart.getDataAxis().setAxisMin(min);
        chart.getDataAxis().setAxisMax(max);
        chart.getDataAxis().setAxisSteps((max - min) / 9);
    }

    /**
     * settings must hold at least two values, the first becoming lowTemp and the second highTemp.
     * Every value, including any beyond the second, gets a dashed black line with a right-aligned
     * label. The line is placed at the converted value, while formatTemperature gets the raw value
     * and the unit flag. markLines is not cleared here, so each call adds another set.
     */
    public void setThresholds(int unit, ArrayList<Float> settings) {
        this.unit = unit;
        if (unit == 1) {
            lowTemp = Float.parseFloat(AppUtils.formatFahrenheit(settings.get(0)));
            highTemp = Float.parseFloat(AppUtils.formatFahrenheit(settings.get(1)));
            for (int i = 0; i < settings.size(); i++) {
                CustomLineData markLine = new CustomLineData(Double.valueOf(AppUtils.formatFahrenheit(settings.get(i))), Color.BLACK);
                markLine.setLineStyle(XEnum.LineStyle.DASH);
                markLine.setLabel(AppUtils.formatTemperature(getContext(), 1, settings.get(i)));
                markLine.setLabelHorizontalPostion(Paint.Align.RIGHT);
                markLine.getLineLabelPaint().setTextSize(22);
                markLine.setLineStroke(2);
                markLines.add(markLine);
            }
        } else {
            lowTemp = settings.get(0);
            highTemp = settings.get(1);
            for (int i = 0; i < settings.size(); i++) {
                CustomLineData markLine = new CustomLineData(Double.valueOf(settings.get(i)), Color.BLACK);
                markLine.setLineStyle(XEnum.LineStyle.DASH);
                markLine.setLabel(AppUtils.formatTemperature(getContext(), 0, settings.get(i)));
                markLine.setLabelHorizontalPostion(Paint.Align.RIGHT);
                markLine.getLineLabelPaint().setTextSize(22);
                markLine.setLineStroke(2);
                markLines.add(markLine);
            }
        }
    }

    public TempSplineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the chart and its lists right after the base view, so later calls find them non-null.
     */
    public TempSplineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart();
    }


    @Override
    protected void onDetachedFromWindow() {
        // Asks touchExecutor to drop any queued touchTask; both stay null until the first finger
        // lift.
        if (touchExecutor != null && touchTask != null) {
            touchExecutor.remove(touchTask);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (drawing) {
            return;
        }
        drawing = true;
        super.onDraw(canvas);
        drawing = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Gives the chart the new view size in pixels as its drawing range.
        chart.setChartRange(w, h);
    }

    /**
     * Only a finger lift queues a tooltip, and none is queued while drawing is set. Returning true
     * for every event, ACTION_DOWN included, is what makes Android deliver the later ACTION_UP to
     * this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!drawing) {
                if (touchExecutor == null) {
                    touchExecutor = new DelayedThreadPool();
                }
                if (touchTask == null) {
                    touchTask = new TouchTask();
                }
                touchTask.setPoint(event.getX(), event.getY());
                touchExecutor.remove(touchTask);
                touchExecutor.execute(touchTask);
            }
        }
        return true;
    }

    /**
     * Replaces the plotted series with a sampled, sorted copy of data padded with level-change
     * points, sets the axis text sizes and rebuilds the time labels. Ends with invalidate, so it
     * must run on the UI thread.
     */
    public void setData(ArrayList<DataPoint> data) {
        // sampling step for large data sets
        int step;
        // Keeps every step-th record, so 5000 records give a step of 10 and 500 points. Lists
        // of 1000 or fewer records keep every record.
        if (data.size() > 1000 && data.size() < 10000) {
            step = 10;
        } else if (data.size() > 10000 && data.size() < 100000) {
            step = 100;
        } else if (data.size() > 100000 && data.size() < 1000000) {
            step = 1000;
        } else if (data.size() > 1000000 && data.size() < 10000000) {
            step = 10000;
        } else {
            // Each range excludes both of its ends, so exactly 10 000, 100 000 or 1 000 000
            // records, or 10 000 000 and more, also keep every record.
            step = 1;
        }

        ArrayList<DataPoint> shaped_data = new ArrayList<>();


        // Sampling follows input order, keeping indices 0, step, 2 * step and so on before any
        // sorting.
        for (int i = 0; i < data.size(); i++) {
            if (i % step == 0) {
                shaped_data.add(data.get(i));
            }
        }


        // Sorted by DataPoint's natural ordering; the first and last elements later give the
        // chart's start and end times.
        Collections.sort(shaped_data);

        for (int i = 0; i < shaped_data.size(); i++) {
            ConditionalLog.log(" --  positon  --  " + i + " temp_time-- " + " " + shaped_data.get(i).getTime());
        }

        // axis text font size
        chart.getDataAxis().setDetailModeSteps(1.0);
        chart.getDataAxis().getTickLabelPaint().setTextSize(22);
        chart.getCategoryAxis().getTickLabelPaint().setTextSize(22);


        // With no readings the method stops here, after the axis text sizes are set but before
        // labels and series change, so the previous curve stays.
        if (shaped_data.size() == 0)
            return;

        // insert transition points where the level changes between neighbours
        for (int i = 0; i < shaped_data.size() - 1; i++) {

            // The loop bound reads the size on every pass, so it sees the points inserted below.
            DataPoint shaped_temp = shaped_data.get(i);
            Level current_temp_state = shaped_temp.getLevel();

            DataPoint shaped_temp_next = shaped_data.get(i + 1);
            Level next_temp_state = shaped_temp_next.getLevel();

            if (current_temp_state != next_temp_state) {

                DataPoint fakeLog;
                // Going from level M to another level adds one level-M point at the midpoint time,
                // carrying the threshold being crossed: M at 1000 ms and H at 2000 ms give a point
                // at 1500 ms with highTemp. Any next level other than H gets lowTemp.
                if (current_temp_state == Level.M) {
                    fakeLog = new DataPoint(Level.M, 0,
                            ((shaped_data.get(i).getTime() + shaped_data.get(i + 1).getTime()) / 2),
                            next_temp_state == Level.H ? highTemp : lowTemp);
                    shaped_data.add(i + 1, fakeLog);

                    // Skips the inserted point, so together with the loop's own increment i lands
                    // on the original next reading.
                    i += 1;

                } else if (next_temp_state == Level.M) {

                    // Going into level M, the midpoint carries the threshold of the level being
                    // left: highTemp when leaving H, lowTemp otherwise.
                    fakeLog = new DataPoint(Level.M, 0,
                            ((shaped_data.get(i).getTime() + shaped_data.get(i + 1).getTime()) / 2),
                            current_temp_state == Level.H ? highTemp : lowTemp);
                    shaped_data.add(i + 1, fakeLog);

                    i += 1;

                } else {
                    // When neither side is M, two points split the gap into thirds: H at 1000 ms
                    // and L at 1900 ms give highTemp at 1300 ms and lowTemp at 1600 ms. Integer
                    // division drops any remainder of the gap.
                    long time_gap = shaped_data.get(i + 1).getTime() - shaped_data.get(i).getTime();

                    fakeLog = new DataPoint(Level.M, 0,
                            (shaped_data.get(i).getTime() + (time_gap / 3)),
                            current_temp_state == Level.H ? highTemp : lowTemp);
                    shaped_data.add(i + 1, fakeLog);

                    fakeLog = new DataPoint(Level.M, 0,
                            (shaped_data.get(i).getTime() + (2 * time_gap / 3)),
                            current_temp_state == Level.H ? lowTemp : highTemp);
                    shaped_data.add(i + 2, fakeLog);

                    // Two points were inserted, so skipping two plus the loop increment returns i
                    // to the original next reading.
                    i += 2;
                }


            }

        }


        // One light-blue series drawn as a dotted 3.5 px line, with value labels and dot markers
        // hidden.
        SplineData lineData = new SplineData(
                "",
                shaped_data,
                Color.rgb(128, 181, 213));

        lineData.getLinePaint().setStrokeWidth(3.5f);
        lineData.getLinePaint().setAntiAlias(true);
        lineData.getLinePaint().setFlags(Paint.FILTER_BITMAP_FLAG);
        lineData.setLineStyle(XEnum.LineStyle.DOT);
        lineData.setLabelVisible(false);
        lineData.setDotStyle(XEnum.DotStyle.HIDE);

        long start_time = shaped_data.get(0).getTime();
        long end_time = shaped_data.get(shaped_data.size() - 1).getTime();

        chart.setStartTime(start_time);
        chart.setEndTime(end_time);

        // Labels are picked from the padded list, so inserted points count toward the label step.
        fillLabels(shaped_data);
        // series is cleared and refilled in place, keeping the list object that buildChart passed
        // to the chart.
        series.clear();
        series.add(lineData);
        invalidate();

    }

}

/*
 * Shows the temperature log of one order as an on-screen report and can print it on a receipt
 * printer. onCreate reads the order, the processed readings and the unit type from the fragment
 * arguments and connects the printer. onCreateView then draws the chart, fills the header and
 * summary texts with bindReportInfo, and after that fills the alarm-zone table with
 * bindSectionViews, which relies on the record interval that bindReportInfo computes. Printing
 * reads its text back from the views that are already filled. The print button queues the text
 * part on a worker executor, then captures, scales and rotates the chart on that executor and
 * hands the image to a Handler that prints it. onDestroy disconnects the printer that onCreate
 * connected.
 */
package com.galnenor.iot.lilly.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.BundleResultListener;
import com.galnenor.iot.lilly.activity.SendEmailActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.lilly.sunmi.PrintRow;
import com.galnenor.iot.lilly.sunmi.SunmiPrinterManager;
import com.galnenor.iot.lilly.widget.HVScrollView;
import com.galnenor.iot.pro2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import org.xclcharts.view.TempSplineChartView;

/**
 * Both text fields and the chart are filled once, in onCreateView; the print path copies their
 * displayed strings rather than rebuilding them from the order.
 */
public class ReportFragment extends BaseFragment implements BundleResultListener, View.OnClickListener {

    private TempSplineChartView chartView;

    /**
     * Set from the "order" argument in onCreate; it supplies the limits, the device info, the
     * times and the commit state for the email button.
     */
    private ModuleOrder order;
    /**
     * Set from the "processor" argument; it supplies the organized triggers, all readings, the
     * extremes, the average, the mean kinetic temperature, the alarm time and the section sizes.
     */
    private TemperatureProcessor processor;

    /**
     * A value of 1 selects Fahrenheit in every unit choice here; any other value selects Celsius.
     */
    private int unitType;
    /**
     * Filled only in bindReportInfo. bindSectionViews multiplies record counts by it, so it must
     * be set before the section table is bound.
     */
    private long recordIntervalMs;                  // record interval

    private ImageView alarmStatusIcon;
    private TextView createdTimeText;               // report created time

    private TextView serialNumText;                 // SN
    private TextView logIntervalText;               // Record Interval
    private TextView temperatureTypeText;           // Temperature Unit
    private TextView modelNumText;                  // pro2 ---- Model No.
    private TextView startModeText;                 // delayed or immediately ---- Start Mode
    private TextView versionText;                   // firmware version
    private TextView startDelayText;                // versions below 2.0.0 show no start delay

    private TextView courierNumText;                // ----delivery number
    private TextView containerIdText;               // ----shipping number
    private TextView tripDescriptionText;           // ----Description

    private TextView highestText;                   // highest temperature
    private TextView lowestText;                    // lowest temperature
    private TextView startTimeText;                 // Start Time
    private TextView stopTimeText;                  // log end time
    private TextView stopModeText;                  // log end mode ...
    private TextView averageText;                   // log average temperature
    private TextView dataSizeText;                  // log record numbers
    private TextView dataDurationText;              // the span of time for log records

    private TextView alarmTimeText;                 // alarm time

    private TextView mktText;                       // Mean Kinetic Temperature

    private TextView idealZoneText;
    private TextView idealDurationText;
    private TextView idealStatusText;

    /**
     * Each of these three arrays holds six rows. The fragment keeps them, instead of using locals,
     * because printSectionTable reads their text back when printing.
     */
    private TextView[] sectionZoneViews;
    private TextView[] sectionDurationViews;
    private TextView[] sectionStatusViews;

    /**
     * The activity captured in onCreate. It is used for temperature formatting, the print-failure
     * toast and the printer disconnect in onDestroy.
     */
    private Context context;

    /**
     * Shared formatter for trigger times in the section table; formatTime builds its own formatter
     * instead.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Index 0 holds the strict comparison sign and index 1 the inclusive one. A trigger's symbol
     * value picks the index.
     */
    private String[] lowerSymbols, upperSymbols;

    private SunmiPrinterManager printer;

    /**
     * Both are created lazily on the first print press and are reused on later presses.
     */
    private Handler handler;
    private DelayedThreadPool executor;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching to the container; the fragment manager attaches
        // it.
        View contentView = inflater.inflate(R.layout.app_fragment_data_report, container, false);

        chartView = contentView.findViewById(R.id.chart_view);
        // Uses order and processor from onCreate, so the arguments must have been supplied.
        updateChart(chartView, order, processor, unitType);

        TextView titleLeft = contentView.findViewById(R.id.tv_title_bar_left);
        TextView titleCenter = contentView.findViewById(R.id.tv_title_bar_center);
        TextView titleRight = contentView.findViewById(R.id.tv_title_bar_right);

        // Only the left (back) and right (email) title items react to clicks; the center title is
        // just a label.
        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);

        ((HVScrollView)contentView.findViewById(R.id.pdf_area)).setFlexible(false);

        alarmStatusIcon = contentView.findViewById(R.id.iv_report_alarm_status);
        createdTimeText = contentView.findViewById(R.id.tv_report_created_time);

        serialNumText = contentView.findViewById(R.id.tv_serial_num);
        logIntervalText = contentView.findViewById(R.id.tv_log_interval);
        temperatureTypeText = contentView.findViewById(R.id.tv_temperature_type);
        modelNumText = contentView.findViewById(R.id.tv_model_num);
        startModeText = contentView.findViewById(R.id.tv_start_mode);
        versionText = contentView.findViewById(R.id.tv_version);
        startDelayText = contentView.findViewById(R.id.tv_start_delay);

        courierNumText = contentView.findViewById(R.id.tv_courier_num);
        containerIdText = contentView.findViewById(R.id.tv_container_id);
        tripDescriptionText = contentView.findViewById(R.id.tv_trip_description);

        highestText = contentView.findViewById(R.id.tv_highest);
        lowestText = contentView.findViewById(R.id.tv_lowest);
        startTimeText = contentView.findViewById(R.id.tv_start_time);
        stopTimeText = contentView.findViewById(R.id.tv_stop_time);
        stopModeText = contentView.findViewById(R.id.tv_stop_mode);
        averageText = contentView.findViewById(R.id.tv_average);
        dataSizeText = contentView.findViewById(R.id.tv_data_size);
        dataDurationText = contentView.findViewById(R.id.tv_data_duration);

        mktText = contentView.findViewById(R.id.tv_mkt);

        alarmTimeText = contentView.findViewById(R.id.tv_alarm_at);

        // The unit label follows unitType: 1 gives the Fahrenheit string, anything else gives
        // Celsius.
        temperatureTypeText.setText(getResources().getString(R.string.report_item_temperature_type, getResources().getString(
                unitType == 1 ? R.string.unit_ascii_f : R.string.unit_ascii_c)));

        titleLeft.setText(R.string.str_back);
        titleCenter.setText(R.string.title_report);
        titleRight.setText(R.string.str_send_email);

        // The email item is made visible only for commit state 1. onClick checks the same state
        // again before opening the email screen.
        if (order.getCommit_state() == 1) {
            titleRight.setVisibility(View.VISIBLE);
        }

        Button printButton = contentView.findViewById(R.id.btn_print);
        printButton.setOnClickListener(this);

        // This order matters: bindReportInfo sets recordIntervalMs, which the section durations in
        // bindSectionViews multiply.
        bindReportInfo();
        bindSectionViews(contentView);

        return contentView;
    }

    /**
     * Draws an order's chart; ChartFragment draws the same one.
     */
    static void updateChart(TempSplineChartView chartView, ModuleOrder order, TemperatureProcessor processor, int unitType) {
        // The thresholds start with the order's low and high limits. Each distinct trigger
        // temperature is then added, and the axis bounds widen to include them. For example,
        // limits 2 and 8 plus a trigger at 15 give thresholds [2, 8, 15] and an upper bound of 15.
        ArrayList<Float> thresholds = new ArrayList<>();
        // The limit is formatted as Celsius text and parsed back, so the threshold keeps the
        // precision of that format.
        float highTemp = Float.valueOf(AppUtils.formatCelsius(order.getHigh_temp()));
        float lowTemp = Float.valueOf(AppUtils.formatCelsius(order.getLow_temp()));

        thresholds.add(lowTemp);
        thresholds.add(highTemp);

        for (int i = 0; i < processor.getOrganizedTriggers().length; i++) {
            float temp = processor.getOrganizedTriggers()[i].getTemp();
            // Because of the else-if, one temperature widens at most one bound. A value below the
            // low limit can never also raise the high bound.
            if (temp < lowTemp) {
                lowTemp = temp;
            } else if (temp > highTemp) {
                highTemp = temp;
            }
            if (!thresholds.contains(Float.valueOf(temp))) {
                thresholds.add(Float.valueOf(temp));
            }
            // A type 3 trigger describes a band with a second temperature. That second value can
            // only raise the upper bound and is added as a threshold if it is not already there.
            if (processor.getOrganizedTriggers()[i].getType() == 3) {
                temp = processor.getOrganizedTriggers()[i].getTemp_second();
                if (temp > highTemp) {
                    highTemp = temp;
                }
                if (!thresholds.contains(temp)) {
                    thresholds.add(Float.valueOf(temp));
                }
            }
        }

        chartView.setThresholds(unitType, thresholds);
        chartView.setData(processor.getAll_data());
        chartView.buildChart();

        // When both processor extremes are -10000.0f, the axis spans only the thresholds.
        // Otherwise it spans whichever is wider of the measured extremes and the thresholds.
        if (processor.getTemp_lowest() == -10000.0f && processor.getTemp_highest() == -10000.0f)
            chartView.setAxisRange(lowTemp, highTemp);
        else
            chartView.setAxisRange(Math.min(processor.getTemp_lowest(), lowTemp), Math.max(processor.getTemp_highest(), highTemp));
    }

    private String getFormattedString(int resId, String arg) {
        return getResources().getString(resId, arg);
    }

    /**
     * Looks up the table cells and fills them. The delay, count and triggered arrays are local
     * because printing never reads them back.
     */
    private void bindSectionViews(View rootView) {
        int fixedRowCount = 6;
        sectionZoneViews = new TextView[fixedRowCount];
        TextView[] sectionDelayViews = new TextView[fixedRowCount];
        sectionDurationViews = new TextView[fixedRowCount];
        TextView[] sectionCountViews = new TextView[fixedRowCount];
        TextView[] sectionTriggeredViews = new TextView[fixedRowCount];
        sectionStatusViews = new TextView[fixedRowCount];

        idealZoneText = rootView.findViewById(R.id.tv_section_zone_ideal);
        TextView idealDelayText = rootView.findViewById(R.id.tv_section_delay_ideal);
        idealDurationText = rootView.findViewById(R.id.tv_section_duration_ideal);
        TextView idealCountText = rootView.findViewById(R.id.tv_section_count_ideal);
        TextView idealTriggeredText = rootView.findViewById(R.id.tv_section_triggered_ideal);
        idealStatusText = rootView.findViewById(R.id.tv_section_status_ideal);

        sectionZoneViews[0] = rootView.findViewById(R.id.tv_section_zone0);
        sectionZoneViews[1] = rootView.findViewById(R.id.tv_section_zone1);
        sectionZoneViews[2] = rootView.findViewById(R.id.tv_section_zone2);
        sectionZoneViews[3] = rootView.findViewById(R.id.tv_section_zone3);
        sectionZoneViews[4] = rootView.findViewById(R.id.tv_section_zone4);
        sectionZoneViews[5] = rootView.findViewById(R.id.tv_section_zone5);

        sectionDelayViews[0] = rootView.findViewById(R.id.tv_section_delay0);
        sectionDelayViews[1] = rootView.findViewById(R.id.tv_section_delay1);
        sectionDelayViews[2] = rootView.findViewById(R.id.tv_section_delay2);
        sectionDelayViews[3] = rootView.findViewById(R.id.tv_section_delay3);
        sectionDelayViews[4] = rootView.findViewById(R.id.tv_section_delay4);
        sectionDelayViews[5] = rootView.findViewById(R.id.tv_section_delay5);

        sectionDurationViews[0] = rootView.findViewById(R.id.tv_section_duration0);
        sectionDurationViews[1] = rootView.findViewById(R.id.tv_section_duration1);
        sectionDurationViews[2] = rootView.findViewById(R.id.tv_section_duration2);
        sectionDurationViews[3] = rootView.findViewById(R.id.tv_section_duration3);
        sectionDurationViews[4] = rootView.findViewById(R.id.tv_section_duration4);
        sectionDurationViews[5] = rootView.findViewById(R.id.tv_section_duration5);

        sectionCountViews[0] = rootView.findViewById(R.id.tv_section_count0);
        sectionCountViews[1] = rootView.findViewById(R.id.tv_section_count1);
        sectionCountViews[2] = rootView.findViewById(R.id.tv_section_count2);
        sectionCountViews[3] = rootView.findViewById(R.id.tv_section_count3);
        sectionCountViews[4] = rootView.findViewById(R.id.tv_section_count4);
        sectionCountViews[5] = rootView.findViewById(R.id.tv_section_count5);

        sectionTriggeredViews[0] = rootView.findViewById(R.id.tv_section_triggered0);
        sectionTriggeredViews[1] = rootView.findViewById(R.id.tv_section_triggered1);
        sectionTriggeredViews[2] = rootView.findViewById(R.id.tv_section_triggered2);
        sectionTriggeredViews[3] = rootView.findViewById(R.id.tv_section_triggered3);
        sectionTriggeredViews[4] = rootView.findViewById(R.id.tv_section_triggered4);
        sectionTriggeredViews[5] = rootView.findViewById(R.id.tv_section_triggered5);

        sectionStatusViews[0] = rootView.findViewById(R.id.tv_section_status0);
        sectionStatusViews[1] = rootView.findViewById(R.id.tv_section_status1);
        sectionStatusViews[2] = rootView.findViewById(R.id.tv_section_status2);
        sectionStatusViews[3] = rootView.findViewById(R.id.tv_section_status3);
        sectionStatusViews[4] = rootView.findViewById(R.id.tv_section_status4);
        sectionStatusViews[5] = rootView.findViewById(R.id.tv_section_status5);

        // With triggers present, trigger 0 fills the ideal row and trigger i fills table row i -
        // 1. With no triggers, the branch below builds three rows from the order's limits.
        if (processor.getOrganizedTriggers().length > 0) {
            ModuleProfileTrigger normal = processor.getOrganizedTriggers()[0];
            String highText = AppUtils.formatCelsius(normal.getTemp());
            String lowText = AppUtils.formatCelsius(normal.getTemp_second());
            int resId = R.string.unit_c;
            if (unitType == 1) {
                resId = R.string.unit_f;
                highText = AppUtils.formatFahrenheit(normal.getTemp());
                lowText = AppUtils.formatFahrenheit(normal.getTemp_second());
            }

            // The zone text puts the upper sign before the first temperature and the lower sign
            // before the second. For example, symbols 1 and 1 with temperatures 2.0 and 8.0 give
            // "≥2.0 ≤8.0" inside the unit string.
            String description = getResources().getString(resId, upperSymbols[normal.getSymbol()] + highText + " " + lowerSymbols[normal.getSymbol_second()] + lowText);
            idealZoneText.setText(description);
            // The trigger duration is in minutes and is converted to milliseconds; for example 30
            // becomes 1,800,000 ms, shown as 30 minutes.
            idealDelayText.setText(AppUtils.formatDuration((long)(normal.getDuration() * 60.0f * 1000.0f), true));
            // The total time in a zone is the number of records times the record interval; for
            // example 12 records at 5 minutes give one hour.
            idealDurationText.setText(AppUtils.formatDuration(recordIntervalMs * normal.getCount(), true));
            idealCountText.setText(String.valueOf(normal.getSectionEvents()));
            idealStatusText.setText(R.string.report_section_status_normal);

            for (int i = 1; i < processor.getOrganizedTriggers().length; i++) {
                ModuleProfileTrigger abnormal = processor.getOrganizedTriggers()[i];
                highText = AppUtils.formatCelsius(abnormal.getTemp());
                lowText = AppUtils.formatCelsius(abnormal.getTemp_second());
                if (unitType == 1) {
                    highText = AppUtils.formatFahrenheit(abnormal.getTemp());
                    lowText = AppUtils.formatFahrenheit(abnormal.getTemp_second());
                }
                sectionDelayViews[i - 1].setText(AppUtils.formatDuration((long)(abnormal.getDuration() * 60.0f * 1000.0f), true));
                sectionDurationViews[i - 1].setText(AppUtils.formatDuration(recordIntervalMs * abnormal.getCount(), true));
                sectionCountViews[i - 1].setText(String.valueOf(abnormal.getSectionEvents()));
                // A triggered zone shows when it fired and a red abnormal status. Otherwise the
                // trigger time is left empty and the status reads normal.
                if (abnormal.isTriggerAbnormal()) {
                    sectionTriggeredViews[i - 1].setText(dateFormat.format(abnormal.getTriggerPoint().getTime()));
                    sectionStatusViews[i - 1].setText(R.string.report_section_status_abnormal);
                    sectionStatusViews[i - 1].setTextColor(getResources().getColor(R.color.out_high));
                } else {
                    sectionStatusViews[i - 1].setText(R.string.report_section_status_normal);
                }

                // Type 1 shows the upper sign, type 2 the lower sign, and type 3 both
                // temperatures. Any other type leaves the zone cell as it is in the layout.
                switch (abnormal.getType()) {
                    case 1:
                        sectionZoneViews[i - 1].setText(getResources().getString(resId, upperSymbols[abnormal.getSymbol()] + highText));
                        break;
                    case 2:
                        sectionZoneViews[i - 1].setText(getResources().getString(resId, lowerSymbols[abnormal.getSymbol()] + highText));
                        break;
                    case 3:
                        sectionZoneViews[i - 1].setText(getResources().getString(resId, upperSymbols[abnormal.getSymbol()] + highText + " " + lowerSymbols[abnormal.getSymbol_second()] + lowText));
                        break;
                }
            }
        } else {
            // The Celsius path uses the raw numeric text of the limit, while the Fahrenheit path
            // converts and formats it. Rows 3 to 5 keep their layout text in this branch.
            String highText = unitType == 1 ? AppUtils.formatFahrenheit(order.getHigh_temp()) : order.getHigh_temp() + "";
            String lowText = unitType == 1 ? AppUtils.formatFahrenheit(order.getLow_temp()) : order.getLow_temp() + "";
            sectionZoneViews[0].setText(getResources().getString(R.string.report_section_higher, highText));
            sectionZoneViews[1].setText(getResources().getString(R.string.report_section_normal, lowText, highText));
            sectionZoneViews[2].setText(getResources().getString(R.string.report_section_lower, lowText));

            // processor.sectionSize holds record counts for the higher, normal and lower zones in
            // that order. Each count is shown both as a duration and as a plain number.
            sectionDurationViews[0].setText(AppUtils.formatDuration(processor.sectionSize[0] * recordIntervalMs, true));
            sectionDurationViews[1].setText(AppUtils.formatDuration(processor.sectionSize[1] * recordIntervalMs, true));
            sectionDurationViews[2].setText(AppUtils.formatDuration(processor.sectionSize[2] * recordIntervalMs, true));

            sectionCountViews[0].setText(String.valueOf(processor.sectionSize[0]));
            sectionCountViews[1].setText(String.valueOf(processor.sectionSize[1]));
            sectionCountViews[2].setText(String.valueOf(processor.sectionSize[2]));
        }
    }

    private void bindReportInfo() {
        // The alarm icon on screen and the one printed later both follow order.is_abnormal().
        alarmStatusIcon.setImageResource(order.is_abnormal() ? R.mipmap.alarm : R.mipmap.ok);

        createdTimeText.setText(getFormattedString(R.string.report_created_time, formatTime(true, 0)));
        serialNumText.setText(getFormattedString(R.string.report_item_serial_num, order.getMac()));

        versionText.setText(getFormattedString(R.string.report_item_version, order.getSoftware_ver()));
        String deviceVersion = order.getSoftware_ver();
        // The record interval is stored in minutes; for example 5 minutes becomes 300,000 ms.
        recordIntervalMs = (long) (order.getRecord_interval() * 60.0f * 1000.0f);

        // The version is compared by removing its dots: "2.0.0" becomes 200 and takes this branch,
        // while "1.9.3" becomes 193 and takes the older-firmware branch.
        if (!TextUtils.isEmpty(deviceVersion) && Integer.parseInt(deviceVersion.replaceAll("\\.", "")) >= 200) {
            // A zero interval falls back to 5 minutes. The start delay counts steps of 300,000 ms,
            // so a delay value of 3 shows as 15 minutes.
            if (recordIntervalMs == 0) recordIntervalMs = 5 * 60 * 1000;
            startDelayText.setText(getFormattedString(R.string.report_item_start_delay, AppUtils.formatDuration(order.getDelayed() * 300000, true)));
        } else {
            // Older firmware always uses the fixed 5-minute interval and shows a start delay of
            // zero.
            recordIntervalMs = 5 * 60 * 1000;
            startDelayText.setText(getFormattedString(R.string.report_item_start_delay, AppUtils.formatDuration(0, true)));
        }

        logIntervalText.setText(getFormattedString(R.string.report_item_log_interval, AppUtils.formatDuration(recordIntervalMs, true)));

        modelNumText.setText(getFormattedString(R.string.report_item_model_num, order.getModel_num()));
        tripDescriptionText.setText(getFormattedString(R.string.report_item_trip_description, order.getModel_num()));

        courierNumText.setText(getFormattedString(R.string.report_item_courier_num, order.getNumber()));

        // The container row is hidden when the tray number is empty. printReport makes the same
        // check, so hidden text is not printed.
        if (TextUtils.isEmpty(order.getTraynumber())) {
            containerIdText.setVisibility(View.GONE);
        } else {
            containerIdText.setText(getFormattedString(R.string.report_item_container_id, order.getTraynumber()));
        }

        mktText.setText(getFormattedString(R.string.report_item_mkt, AppUtils.formatTemperature(context, unitType, processor.getMkt())));
        startTimeText.setText(getFormattedString(R.string.report_item_start_time, formatTime(false, order.getStart_time().getTime())));
        stopTimeText.setText(getFormattedString(R.string.report_item_stop_time, formatTime(false, order.getEnd_time().getTime())));
        // The log span is end time minus start time in milliseconds.
        dataDurationText.setText(getFormattedString(R.string.report_item_data_duration, AppUtils.formatDuration(order.getEnd_time().getTime() - order.getStart_time().getTime(), true)));
        highestText.setText(getFormattedString(R.string.report_item_highest, AppUtils.formatTemperature(context, unitType, processor.getTemp_highest())));
        lowestText.setText(getFormattedString(R.string.report_item_lowest, AppUtils.formatTemperature(context, unitType, processor.getTemp_lowest())));
        averageText.setText(getFormattedString(R.string.report_item_average, AppUtils.formatTemperature(context, unitType, processor.getAverage())));
        dataSizeText.setText(getFormattedString(R.string.report_item_data_size, order.getDataSize() + ""));

        // values below this bound are in seconds, otherwise already in milliseconds
        if (processor.getAlarm_time() < 9999999999L) {
            // The value -1 means no alarm and prints an empty time. For example, an alarm value of
            // 1,700,000,000 is below the bound and is multiplied by 1000 before formatting.
            alarmTimeText.setText(getFormattedString(R.string.report_item_alarm_time, processor.getAlarm_time() != -1L ? formatTime(false, processor.getAlarm_time() * 1000L) : ""));
        } else {
            alarmTimeText.setText(getFormattedString(R.string.report_item_alarm_time, processor.getAlarm_time() != -1L ? formatTime(false, processor.getAlarm_time()) : ""));
        }
    }

    /**
     * Renders the chart into a bitmap on the calling thread. It then scales and rotates that
     * bitmap on the executor and posts the result to handler, whose callback prints it.
     */
    private void captureChartBitmap() {
        chartView.setBackgroundColor(Color.WHITE);    // set to WHITE before render into bitmap
        chartView.setDrawingCacheEnabled(true);
        chartView.buildDrawingCache();
        // The drawing cache is copied so the worker thread works on its own bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(chartView.getDrawingCache());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The scale makes the bitmap's height 384 pixels, for example 0.5 for a height of
                // 768. The 90 degree rotation then turns that height into the printed width.
                float scale = (float) (384.0 / bitmap.getHeight());
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postRotate(90);

                Message msg = new Message();
                msg.obj = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The handler was created on the thread that handled the click, so printing the
                // bitmap happens in that thread's message loop.
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * When current is true, the time argument is ignored and the present moment is formatted
     * instead.
     */
    private String formatTime(boolean current, long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (current) return dateFormat.format(System.currentTimeMillis());
        return dateFormat.format(time);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, onCreate returns early and order, processor and printer stay unset.
        final Bundle bundle = getArguments();
        if (bundle == null) return;

        processor = bundle.getParcelable("processor");
        order = bundle.getParcelable("order");
        unitType = bundle.getInt("unit_type", 0);
        context = getActivity();

        // Connects to the printer when the fragment is created; onDestroy disconnects it with the
        // same context.
        printer = SunmiPrinterManager.getInstance();
        printer.connect(getActivity());
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        lowerSymbols = new String[]{"<", "\u2264"};
        upperSymbols = new String[]{">", "\u2265"};
    }

    @Override
    public void onDataLoaded(int action, Bundle bundle) {
        super.onDataLoaded(action, bundle);
    }

    @Override
    public void onDataFailed(int action, Bundle bundle) {
        super.onDataFailed(action, bundle);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view: back, send email, or print.
        switch (view.getId()) {
            case R.id.tv_title_bar_left:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;

            case R.id.tv_title_bar_right:
                // The commit state is checked again here, so the email screen only opens for state
                // 1. Otherwise a toast explains that no email is available.
                if (order.getCommit_state() == 1) {
                    Intent intent = new Intent(getContext(), SendEmailActivity.class);
                    intent.putExtra("orderId", order.getOrder_id());
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext().getApplicationContext(), R.string.tips_no_email, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btn_print:
                // When the printer is not connected, the click shows a toast and nothing is
                // queued.
                if (!printer.isConnected()) {
                    Toast.makeText(context.getApplicationContext(), R.string.toast_print_failed, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Resets the printer before each print job.
                printer.resetPrinter();

                // The handler and executor are built once, on the first print press, and reused
                // afterwards.
                if (handler == null) {
                    executor = new DelayedThreadPool();
                    handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            final Bitmap bitmap = (Bitmap)msg.obj;
                            // The chart image prints at density 1, while printReport sets density
                            // 6 for the text part.
                            printer.setDensity(1);
                            printer.printBitmap(bitmap);
                            printer.feedPaper(3);

                            return true;
                        }
                    });
                }

                // The text part is queued before the chart task. Whether the chart comes out after
                // the text depends on how the executor orders its tasks and when the handler runs.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        printReport(getResources());
                    }
                });

                captureChartBitmap();    // captured bitmap is sent to handler in captureChartBitmap method.
                break;
        }
    }

    /**
     * Prints the sections in a fixed order: title and created time, status icon, device table,
     * trip details, logging summary, then the zone table. All texts are read from the views bound
     * in onCreateView.
     */
    private void printReport(Resources resources){
        printer.setDensity(6);
        printer.printTitle(resources.getString(R.string.title_report), order.is_abnormal());
        printer.printText(createdTimeText.getText().toString());
        printer.feedPaper(1);

        // Each section begins with printQrCode called on that section's title string.
        printer.printQrCode(resources.getString(R.string.report_item_title_status));
        printer.printBitmap(BitmapFactory.decodeResource(resources, order.is_abnormal() ? R.mipmap.alarm : R.mipmap.ok_dark));
        printer.feedPaper(1);

        printer.printQrCode(resources.getString(R.string.report_item_title_device));
        printer.printTable(new String[]{
                serialNumText.getText().toString(),
                versionText.getText().toString(),
                modelNumText.getText().toString(),
                temperatureTypeText.getText().toString(),
                startModeText.getText().toString(),
                logIntervalText.getText().toString()});

        printer.printQrCode(resources.getString(R.string.report_item_title_trip));
        printer.printSplitText(courierNumText.getText().toString());
        // Skipped under the same empty-tray-number rule that hid the row on screen.
        if (!TextUtils.isEmpty(order.getTraynumber())) {
            printer.printSplitText(containerIdText.getText().toString());
        }
        printer.printSplitText(tripDescriptionText.getText().toString());
        printer.feedPaper(1);

        printer.printQrCode(resources.getString(R.string.report_item_title_logging_summary));
        // Only the data size, the average and the zone durations pass through
        // AppUtils.toPrintableText before printing.
        printer.printSplitText(AppUtils.toPrintableText(dataSizeText.getText().toString()));
        printer.printSplitText(AppUtils.toPrintableText(averageText.getText().toString()));
        printer.printSplitText(highestText.getText().toString());
        printer.printSplitText(lowestText.getText().toString());
        printer.printSplitText(startTimeText.getText().toString());
        printer.printSplitText(stopTimeText.getText().toString());
        printer.printSplitText(dataDurationText.getText().toString());
        printer.feedPaper(1);

        printSectionTable(resources);
    }

    /**
     * Builds a table of a title row, the ideal row and always six zone rows, including rows whose
     * cells still hold layout text. Each row has three columns: zone, total time and status.
     */
    private void printSectionTable(Resources resources) {
        String[] titles = {resources.getString(R.string.report_section_zone_title), resources.getString(R.string.report_section_total_time),
                resources.getString(R.string.report_section_status_title)};
        printer.printQrCode(getString(R.string.report_item_title_alarm));

        LinkedList<PrintRow> tableRows = new LinkedList<PrintRow>();
        PrintRow tableTitle = new PrintRow();
        PrintRow idealRow = new PrintRow();

        tableTitle.setTexts(titles);
        idealRow.setTexts(new String[]{idealZoneText.getText().toString(), AppUtils.toPrintableText(idealDurationText.getText().toString()), idealStatusText.getText().toString()});
        tableRows.add(tableTitle);
        tableRows.add(idealRow);

        // The count of 6 matches the size of the arrays filled in bindSectionViews.
        for (int i = 0; i < 6; i++) {
            PrintRow row = new PrintRow();
            row.setTexts(new String[]{
                    sectionZoneViews[i].getText().toString(),
                    AppUtils.toPrintableText(sectionDurationViews[i].getText().toString()),
                    sectionStatusViews[i].getText().toString()});
            tableRows.add(row);
        }

        printer.printRows(tableRows);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onCreate and uses the activity context captured there.
        printer.disconnect(context);
    }
}

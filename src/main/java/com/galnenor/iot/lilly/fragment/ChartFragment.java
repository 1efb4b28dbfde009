package com.galnenor.iot.lilly.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.pro2.R;

import org.xclcharts.view.TempSplineChartView;

import java.util.ArrayList;

/**
 * Temperature chart of one received order, drawn from the TemperatureProcessor in the arguments
 * ("processor", with "order" and "unit_type"). The title bar's left text goes back
 * (host onBackPressed), the right one opens the report (host onDataFailed(14, {processor, order})).
 */
public class ChartFragment extends BaseFragment implements View.OnClickListener {

    private ModuleOrder order;
    private TemperatureProcessor processor;

    /**
     * 1 selects Fahrenheit; any other value selects Celsius.
     */
    private int unitType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null) return;

        processor = bundle.getParcelable("processor");
        order = bundle.getParcelable("order");
        unitType = bundle.getInt("unit_type", 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.app_fragment_chart, container, false);

        TextView titleLeft = contentView.findViewById(R.id.tv_title_bar_left);
        TextView titleCenter = contentView.findViewById(R.id.tv_title_bar_center);
        TextView titleRight = contentView.findViewById(R.id.tv_title_bar_right);
        titleLeft.setText(R.string.widget_chart_back);
        titleCenter.setText(R.string.widget_chart_title);
        titleRight.setText(R.string.widget_chart_report);
        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);

        drawChart((TempSplineChartView) contentView.findViewById(R.id.chart_view));
        return contentView;
    }

    /**
     * Same chart as the report's: the order's low and high limits plus each distinct trigger
     * temperature as thresholds, the processor's readings as data, and a range that covers both.
     */
    private void drawChart(TempSplineChartView chartView) {
        ArrayList<Float> thresholds = new ArrayList<>();
        float highTemp = Float.valueOf(AppUtils.formatCelsius(order.getHigh_temp()));
        float lowTemp = Float.valueOf(AppUtils.formatCelsius(order.getLow_temp()));

        thresholds.add(lowTemp);
        thresholds.add(highTemp);

        for (int i = 0; i < processor.getOrganizedTriggers().length; i++) {
            float temp = processor.getOrganizedTriggers()[i].getTemp();
            if (temp < lowTemp) {
                lowTemp = temp;
            } else if (temp > highTemp) {
                highTemp = temp;
            }
            if (!thresholds.contains(temp)) {
                thresholds.add(temp);
            }
            // Type 3 has a second, upper temperature.
            if (processor.getOrganizedTriggers()[i].getType() == 3) {
                temp = processor.getOrganizedTriggers()[i].getTemp_second();
                if (temp > highTemp) {
                    highTemp = temp;
                }
                if (!thresholds.contains(temp)) {
                    thresholds.add(temp);
                }
            }
        }

        chartView.setThresholds(unitType, thresholds);
        chartView.setData(processor.getAll_data());
        chartView.buildChart();

        // -10000 in both extremes means no readings, so the range comes from the thresholds alone.
        if (processor.getTemp_lowest() == -10000.0f && processor.getTemp_highest() == -10000.0f)
            chartView.setAxisRange(lowTemp, highTemp);
        else
            chartView.setAxisRange(Math.min(processor.getTemp_lowest(), lowTemp), Math.max(processor.getTemp_highest(), highTemp));
    }

    @Override
    public void onClick(View view) {
        if (getActivity() == null) return;
        if (view.getId() == R.id.tv_title_bar_left) {
            getActivity().onBackPressed();
        } else if (view.getId() == R.id.tv_title_bar_right) {
            // Both hosts add "unit_type" before handing the bundle to the ReportFragment.
            Bundle bundle = new Bundle();
            bundle.putParcelable("processor", processor);
            bundle.putParcelable("order", order);
            getListener().onDataFailed(14, bundle);
        }
    }
}

/*
 * Shows one order's temperature chart and hands off to the report screen. onCreate reads the
 * processor, order and unit type from the arguments. onCreateView passes them unchanged to
 * ReportFragment.updateChart. Both title-bar taps go through the host activity rather than the
 * fragment manager, so the host decides how each screen change happens.
 */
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
import com.galnenor.iot.pro2.R;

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
        // Without arguments the fields keep their defaults: processor and order stay null and
        // unitType stays 0, and they reach updateChart that way.
        if (bundle == null) return;

        processor = bundle.getParcelable("processor");
        order = bundle.getParcelable("order");
        // A missing unit_type falls back to 0, which selects Celsius.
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

        // The chart drawing is shared with ReportFragment, so both screens render the same order
        // identically.
        ReportFragment.updateChart(contentView.findViewById(R.id.chart_view), order,
                processor, unitType);
        return contentView;
    }

    @Override
    public void onClick(View view) {
        // A tap that arrives after the fragment is detached is ignored, since both actions need
        // the host.
        if (getActivity() == null) return;
        if (view.getId() == R.id.tv_title_bar_left) {
            getActivity().onBackPressed();
        } else if (view.getId() == R.id.tv_title_bar_right) {
            // Both hosts add "unit_type" before handing the bundle to the ReportFragment.
            Bundle bundle = new Bundle();
            bundle.putParcelable("processor", processor);
            bundle.putParcelable("order", order);
            // The host tells this request apart only by tag 14, so the number must match the
            // host's handling of onDataFailed.
            getListener().onDataFailed(14, bundle);
        }
    }
}

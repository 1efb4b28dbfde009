/*
 * Shows the receiver-side details of one stored order and computes temperature statistics for it
 * in the background. onCreate takes the order from the arguments, the record store from the
 * hosting LocalRecordActivity and the user from IoTApplication. onCreateView then builds a
 * main-thread Handler, starts setupProcessor and fills the views from the order. setupProcessor
 * reads the order's temperature records for its MAC and time window and runs a
 * TemperatureProcessor on a DelayedThreadPool, handing it that Handler. On message 41 the Handler
 * shows the MKT and average and enables the chart button, whose click passes the order and
 * processor to the host.
 */
package com.galnenor.iot.lilly.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.DelayedThreadPool;
import com.galnenor.iot.pro2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

public class RecordDetailFragmentReceiver extends BaseFragment implements View.OnClickListener {

	/**
	 * Read from the "order" argument in onCreate; onCreateView, setupProcessor and bindOrderInfo
	 * all dereference it, so that argument must be present.
	 */
	private ModuleOrder order;
	private DatabaseManager recordRepository;
    private SimpleDateFormat dateFormat;
    private TemperatureProcessor processor;

    /**
     * Its temperature unit sets the processor's unit and decides whether values are shown in
     * Fahrenheit (unit 1) or Celsius.
     */
    private ModuleUser user;

	private TextView goodsTypeView, nowTempView, receiverNameView, receiverPhoneView, mmcIdView, receiverCompanyView, 
				receiverContactView, tempRangeView, abnormalStatusView, uploadStatusView, startTimeView, endTimeView,
					courierIdView;

	/**
	 * Inflated by showStatistics; a ViewStub can be inflated only once, so message 41 must reach
	 * it only once per created view.
	 */
	private ViewStub processValueStub;
	private Button chartButton;

	/**
	 * Created in onCreateView without an explicit Looper, so its callback runs on the main thread
	 * that created it. That lets showStatistics update views after the processor has run on a pool
	 * thread.
	 */
	private Handler uiHandler;

	@Override public void onDataFailed(int code, Bundle bundle) {
	}

	@Override public void onDataLoaded(int code, Bundle bundle) {

	}

	@Override public void onResume() {
		super.onResume();
	}

	// 根据用户单位进行计算
	// 并设置数值
	private void setupProcessor() {

	    ThreadPoolExecutor threadPoolExecutor = new DelayedThreadPool();

		// 构建数据处理
	    processor = new TemperatureProcessor(user.getTemperature_unit(), uiHandler);

	    // 根据 order 的集合处理
		if (order.getOrderNumbers() != null && order.getOrderNumbers().length != 0) {
			// When there are several order numbers, only the first one selects the temperature
			// records; otherwise the order's own number is used. Both branches give the processor
			// the same limits, profile and log interval.
			String first = order.getOrderNumbers()[0];
			// Records are bounded by the order's start and end times in epoch milliseconds, so
			// both dates must be non-null here.
			ArrayList<ModuleTemperature> temperatures = recordRepository.getTemperatures(order.getMac(), first, order.getStart_time().getTime(), order.getEnd_time().getTime());
			processor.setTemperatures(temperatures);
			processor.setSafe_temp_low(order.getLow_temp());
			processor.setSafe_temp_high(order.getHigh_temp());
			processor.setProfile_content(order.getContent());
			processor.setLog_interval(order.getRecord_interval());

		} else {

			ArrayList<ModuleTemperature> temperatures = recordRepository.getTemperatures(order.getMac(), order.getNumber(), order.getStart_time().getTime(), order.getEnd_time().getTime());
			processor.setTemperatures(temperatures);
			processor.setSafe_temp_low(order.getLow_temp());
			processor.setSafe_temp_high(order.getHigh_temp());
			processor.setProfile_content(order.getContent());
			processor.setLog_interval(order.getRecord_interval());
		}

        // The processor runs as a Runnable on a pool thread; the UI changes afterwards only
        // through uiHandler.
        threadPoolExecutor.execute(processor);
	}

	/**
	 * Reads computed values from the processor and touches views, so it is reached only through
	 * message 41 on the main-thread uiHandler.
	 */
	private void showStatistics() {
        //显示结果
        View layout = processValueStub.inflate();
        TextView mktView = layout.findViewById(R.id.tv_mkt);
        TextView averageView = layout.findViewById(R.id.tv_average);

        mktView.setText(AppUtils.formatTemperature(getContext(), user.getTemperature_unit(), processor.getMkt())); // 显示 mkt
        averageView.setText(AppUtils.formatTemperature(getContext(), user.getTemperature_unit(), processor.getAverage())); // 显示平均

        // The chart listener is attached only here, so chart clicks do nothing until the
        // statistics are shown.
        chartButton.setEnabled(true);
        chartButton.setOnClickListener(this);
    }

	private void bindOrderInfo() {
		goodsTypeView.setText(order.getGood_type());
		float minTemp = order.getLow_temp();
		float maxTemp = order.getHigh_temp();

		// Unit 1 formats the range in Fahrenheit and any other value in Celsius; both formatters
		// get the same stored low and high values.
		if (user.getTemperature_unit() == 1) {
			tempRangeView.setText(getResources().getString(R.string.unit_f, AppUtils.formatFahrenheit(minTemp) + " ~ " + AppUtils.formatFahrenheit(maxTemp)));
		} else {
			tempRangeView.setText(getResources().getString(R.string.unit_c, AppUtils.formatCelsius(minTemp) + " ~ " + AppUtils.formatCelsius(maxTemp)));
		}

        nowTempView.setText(AppUtils.formatTemperature(getContext(), user.getTemperature_unit(), order.getConn_temp()));

		mmcIdView.setText(order.getMac());
		courierIdView.setText(order.getNumber());

		receiverNameView.setText(order.getClient_id());
		receiverCompanyView.setText(order.getCompany_address());
		receiverContactView.setText(order.getContact_id());
		receiverPhoneView.setText(order.getContact_number());

		// Commit state 1 counts as uploaded and any other value shows the failed text. Both texts
		// include getDataSize, and setTextSize without a unit is in sp, giving 12 sp or 9 sp.
		if (order.getCommit_state() == 1) {
		    uploadStatusView.setTextSize(12);
			uploadStatusView.setText(getResources().getString(R.string.upload_ok_sum, order.getDataSize()));
		} else {
            uploadStatusView.setTextSize(9);
			uploadStatusView.setText(getResources().getString(R.string.upload_failed_sum, order.getDataSize()));
		}

	    abnormalStatusView.setText(order.is_abnormal() ? R.string.out_of_temp : R.string.no_out_of_temp);
		// Unlike the upload status, this size is set in raw pixels taken from the txt_m dimension.
		abnormalStatusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.txt_m));
		abnormalStatusView.setTextColor(order.is_abnormal() ? getResources().getColor(android.R.color.holo_red_dark) : getResources().getColor(R.color.txt_green));


		startTimeView.setText(dateFormat.format(order.getStart_time()));
		endTimeView.setText(dateFormat.format(order.getEnd_time()));
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
		    // 获取指定订单的数据
		    recordRepository.findOrder(order.getOperate(), order.getMac(), order.getNumber());
		}
	}

	@Override public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_title_bar_left :
				// Back reports code 11 with no bundle through onDataLoaded, and the host decides
				// what follows.
				getListener().onDataLoaded(11, null);
				break;
            case R.id.btn_chart :
                Bundle bundle = new Bundle();
                // Chart data goes to the host through onDataFailed with code 13, carrying the
                // order and the processor as parcelables.
                bundle.putParcelable("order", order);
                bundle.putParcelable("processor", processor);
                getListener().onDataFailed(13, bundle);
                break;
		}
	}

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be LocalRecordActivity. With no activity or no arguments,
		// every field here stays null.
		LocalRecordActivity activity = (LocalRecordActivity)getActivity();
		if (activity != null && getArguments() != null) {
			recordRepository = activity.getRecordStore();
			order = getArguments().getParcelable("order");
			// Dates are shown with spaced dashes, formatted in the device's default locale.
			dateFormat = new SimpleDateFormat("yyyy - MM - dd HH:mm:ss");
            user = IoTApplication.getUser(activity);
		}
	}

	@Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.app_fragment_record_detail_receiver, container, false);

        TextView tvBack = layout.findViewById(R.id.tv_title_bar_left);
        TextView tvTitle = layout.findViewById(R.id.tv_title_bar_center);

        goodsTypeView = layout.findViewById(R.id.tv_goods_type);
		tempRangeView = layout.findViewById(R.id.tv_temp_range);
		mmcIdView = layout.findViewById(R.id.tv_mmc_id);
		nowTempView = layout.findViewById(R.id.tv_now_temp);
		courierIdView = layout.findViewById(R.id.tv_courier_id);
		View divider = layout.findViewById(R.id.diver_container);
		LinearLayout parentContainer = layout.findViewById(R.id.parent_container);
		TextView containerId = layout.findViewById(R.id.tv_container_id);
		// Without a tray number, the container row and its divider are hidden.
		if(!TextUtils.isEmpty(order.getTraynumber())){
			containerId.setText(order.getTraynumber());
		}else{
			divider.setVisibility(View.GONE);
			parentContainer.setVisibility(View.GONE);
		}

        receiverNameView = layout.findViewById(R.id.tv_receiver_small);
		receiverCompanyView = layout.findViewById(R.id.tv_receiver_company_small);
		receiverContactView = layout.findViewById(R.id.tv_receiver_contacts_small);
		receiverPhoneView = layout.findViewById(R.id.tv_receiver_phone_small);

        processValueStub = layout.findViewById(R.id.vs_process_value);
        startTimeView = layout.findViewById(R.id.tv_start_time);
        endTimeView = layout.findViewById(R.id.tv_end_time);

		abnormalStatusView = layout.findViewById(R.id.tv_abnormal_status);
		uploadStatusView = layout.findViewById(R.id.tv_upload_status);

        chartButton = layout.findViewById(R.id.btn_chart);

		tvTitle.setText(R.string.title_receiver_info);
        tvBack.setText(R.string.str_back);
        tvBack.setOnClickListener(this);

        // Created before setupProcessor because the processor receives this handler. The callback
        // returns true for every message, so codes other than 41 are consumed with no effect.
        uiHandler = new Handler(new Handler.Callback() {
		    public boolean handleMessage(Message msg) {
		        switch (msg.what) {
		            case 41 :
		                showStatistics();
		                break;
		        }
		        return true;
		    }
		});
		// Statistics are started before the order fields are bound; bindOrderInfo reads only the
		// order and user, not the processor.
		setupProcessor();

		bindOrderInfo();

		return layout;
	}

}

/*
 * Shows the sender-side details of one stored order and lets the user reopen it for editing.
 * onCreate reads the order, the record store from LocalRecordActivity and the user. onCreateView
 * then finds the views, hiding the container row when there is no tray number, and fills them from
 * the order. The right title action starts SenderActivity in reset mode with the order's MAC and
 * courier number under request code 0. An OK result reloads the order from the store and binds it
 * again.
 */
package com.galnenor.iot.lilly.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.activity.SenderActivity;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.pro2.R;

import java.text.SimpleDateFormat;

public class RecordDetailFragmentSender extends BaseFragment implements View.OnClickListener {

	private ModuleOrder order;
	private DatabaseManager recordRepository;

	private TextView goodsTypeView, nowTempView, receiverNameView,receiverPhoneView,
					receiverContactView, receiverCompanyView, tempRangeView, startTimeView,
					endTimeView,
					mmcIdView, courierIdView;

	/**
	 * Made visible by bindOrderInfo when the order has an end time; no code here hides it again.
	 */
	private LinearLayout endTimeContainer;

    private SimpleDateFormat dateFormat;

	@Override public void onDataFailed(int code, Bundle bundle) {
	}

	private ModuleUser user;

	@Override public void onDataLoaded(int code, Bundle bundle) {

	}

	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * Must run before bindOrderInfo, which writes into every field found here.
	 */
	private void bindViews(View layout) {
        TextView tvBack = layout.findViewById(R.id.tv_title_bar_left);
        TextView tvTitle = layout.findViewById(R.id.tv_title_bar_center);
        TextView tvReset = layout.findViewById(R.id.tv_title_bar_right);

        goodsTypeView = layout.findViewById(R.id.tv_goods_type);
		tempRangeView = layout.findViewById(R.id.tv_temp_range);
		mmcIdView = layout.findViewById(R.id.tv_mmc_id);
		nowTempView = layout.findViewById(R.id.tv_now_temp);
		courierIdView = layout.findViewById(R.id.tv_courier_id);
		TextView containerId = layout.findViewById(R.id.tv_container);

        receiverNameView = layout.findViewById(R.id.tv_receiver_small);
		receiverCompanyView = layout.findViewById(R.id.tv_receiver_company_small);
		receiverContactView = layout.findViewById(R.id.tv_receiver_contacts_small);
		receiverPhoneView = layout.findViewById(R.id.tv_receiver_phone_small);

        startTimeView = layout.findViewById(R.id.tv_start_time);
		endTimeContainer = layout.findViewById(R.id.parent_end_time);
		endTimeView = layout.findViewById(R.id.tv_end_time);

		LinearLayout parentContainer = layout.findViewById(R.id.parent_container);
		View divider = layout.findViewById(R.id.diver_container);

		if(TextUtils.isEmpty(order.getTraynumber())){
			parentContainer.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}else{
			containerId.setText(order.getTraynumber());
		}

		tvBack.setOnClickListener(this);
		tvReset.setOnClickListener(this);

		tvBack.setText(R.string.str_back);
		tvTitle.setText(R.string.sender_info);
		// The right action's label combines the modify prefix with the receiver-info title.
		tvReset.setText(getString(R.string.str_modify_pre, getString(R.string.title_receiver_info)));
	}

	private void bindOrderInfo() {
		goodsTypeView.setText(order.getGood_type());

		float minTemp = order.getLow_temp();
        float maxTemp = order.getHigh_temp();

        // Temperature unit 1 shows the range in Fahrenheit; any other value shows it in Celsius.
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

		startTimeView.setText(dateFormat.format(order.getStart_time()));
		// An end time that is null, zero or negative leaves the end-time row as the layout or an
		// earlier bind left it.
		if(order.getEnd_time() != null && order.getEnd_time().getTime() > 0){
			endTimeView.setText(dateFormat.format(order.getEnd_time()));
			endTimeContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful reset (request code 0), the order is looked up again by operate, MAC
		// and courier number and shown anew.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			order = recordRepository.findOrder(order.getOperate(), order.getMac(), order.getNumber());
			// Rebinding reuses the views found in bindViews; the tray-number rows are not checked
			// again for the reloaded order.
			bindOrderInfo();
		}
	}

	@Override public void onClick(View view) {
		switch (view.getId()) {

		case R.id.tv_title_bar_left://返回到local
			if (getActivity() != null) {
				// Back goes through the activity's back handling instead of the host listener.
				getActivity().onBackPressed();
			}
			break;
		case R.id.tv_title_bar_right:

			Intent intent = new Intent(getActivity(), SenderActivity.class);
			intent.putExtra("resetMode", true);
			// The reset screen gets the MAC and courier number, the same pair used with operate to
			// reload the order afterwards.
			intent.putExtra("mac", order.getMac());
			intent.putExtra("courier_id", order.getNumber());
			startActivityForResult(intent, 0);
			break;
		}
	}

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be LocalRecordActivity. Without an activity or arguments, the fields stay
		// null and onCreateView fails when it reads the order.
		LocalRecordActivity activity = (LocalRecordActivity)getActivity();
		if (activity != null && getArguments() != null) {
			recordRepository = activity.getRecordStore();
			order = getArguments().getParcelable("order");
			// Dates are shown with spaced dashes, in the device's default locale.
			dateFormat = new SimpleDateFormat("yyyy - MM - dd HH:mm:ss");
            user = IoTApplication.getUser(activity);
		}
	}

	@Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.app_fragment_record_detail_sender, container, false);

        bindViews(layout);

		bindOrderInfo();

		return layout;
	}

}

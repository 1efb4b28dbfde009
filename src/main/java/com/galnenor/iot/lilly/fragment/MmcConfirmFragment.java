/*
 * Shows a device, named by the "mmc_id" argument, for confirmation, and fills in its data when the
 * host delivers code 21. That data gives the temperature check, battery level, battery life and a
 * device record whose creation time sets the age in days and the expiry tip. The confirm button
 * sends the battery level, and the temperature when set, back under code 11. Two taps on the time
 * text within two seconds swap it to show battery life.
 */
package com.galnenor.iot.lilly.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.data_module.ModuleDevice;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MmcConfirmFragment extends BaseFragment implements View.OnClickListener {
	private String mmcId;
	/**
	 * Stays 0 unless a correct temperature arrives.
	 */
	private float temperature;
	/**
	 * Stays -1 until code 21 data arrives, and -1 is what confirm sends before that.
	 */
	private int batteryLevel = -1;

	private TextView timeText, timeTitle, tempText, expiredTips;
	private Button confirmButton;

	/**
	 * 0 means no pending first tap; read with the two-second window in `onClick`.
	 */
	private long lastClickTime;
	private int batteryLife;
	private int tempType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mmcId = args.getString("mmc_id");
			tempType = args.getInt("unit_type", 0);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_activity_mmc_confirm, container, false);
		TextView tvTitleLeft = view.findViewById(R.id.tv_title_bar_left);
		TextView tvTitleCenter = view.findViewById(R.id.tv_title_bar_center);
		TextView tvMmcName = view.findViewById(R.id.tv_mmc_id);
		timeTitle = view.findViewById(R.id.tv_mmc_time_title);
		timeText = view.findViewById(R.id.tv_mmc_time);
		tempText = view.findViewById(R.id.tv_now_temp);
		expiredTips = view.findViewById(R.id.tv_expired_tips);
		confirmButton = view.findViewById(R.id.bt_confirm);

		tvMmcName.setText(AppUtils.formatInGroups(mmcId, 4));
		tvTitleCenter.setText(R.string.confirm_mmc_title);
		tvTitleLeft.setText(R.string.str_cancel);

		tvTitleLeft.setOnClickListener(this);
		timeText.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_title_bar_left:
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
				break;
			case R.id.tv_mmc_time:
				long time = System.currentTimeMillis();
				// The first tap records its time. A second tap within 2000 ms, such as taps at
				// 1000 and 2500 ms (gap 1500), shows battery life and resets to 0, so a third tap
				// starts over.
				if (time - lastClickTime > 2000) {
					lastClickTime = time;
				} else {
					timeTitle.setText(R.string.battery_time);
					timeText.setText(getResources().getString(R.string.battery_time_data, batteryLife));
					lastClickTime = 0;
				}
				break;
			case R.id.bt_confirm:
				Bundle data = new Bundle();
				data.putInt("SEND_BATTERY_LEVEL", batteryLevel);
				// The temperature goes into the bundle unless it lies within 1 of -10000.0.
				if (Math.abs(temperature - -10000.0F) > 1) {
					data.putFloat("EXTRA_MMC_TEMP", temperature);
				}
				getListener().onDataLoaded(11, data);
				break;
		}
	}

	/**
	 * Only a correct reading sends code -20, stores the temperature and enables confirm. A wrong
	 * one shows a toast and leaves the button as it was.
	 */
	private void handleTempResult(Bundle data) {
		boolean isCorrect = data.getBoolean("isTempCorrect");
		if (isCorrect) {
			getListener().onDataUpdated(-20, null);
			temperature = data.getFloat("temp_now");
			tempText.setText(AppUtils.formatTemperature(getContext(), tempType, temperature));
			confirmButton.setEnabled(true);
		} else {
			Toast.makeText(getContext(), R.string.temp_scan_wrong, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDataLoaded(int type, Bundle data) {
		super.onDataLoaded(type, data);
		if (type == 21) {
			// Runs before the battery fields are read, so a wrong temperature still lets the rest
			// of the screen update.
			handleTempResult(data);
			batteryLevel = data.getInt("battery_level");
			batteryLife = data.getInt("battery_life");
			ModuleDevice device = data.getParcelable("device");
			if (device != null) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
				try {
					// Turns a trailing "Z" into " UTC" so the pattern's zone field can read it.
					// Text that does not parse goes to the catch and shows "--".
					Date createTime = df.parse(device.getCreate_time().replace("Z", " UTC"));
					// Elapsed milliseconds plus the default zone's offset, divided by 86,400,000
					// with integer division. For example, 26,006,400,000 ms gives 301 days, which
					// shows the almost-expired tip; 365 or more shows the expired tip, and 300 or
					// fewer sets no tip.
					long days = (System.currentTimeMillis() - createTime.getTime() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / (1000 * 60 * 60 * 24);
					timeText.setText(getResources().getString(R.string.battery_time_data, days));
					if (300 < days && days < 365) {
						expiredTips.setText(R.string.str_expired_almost_tips);
						expiredTips.setVisibility(View.VISIBLE);
					} else if (days >= 365) {
						expiredTips.setText(R.string.str_expired_tips);
						expiredTips.setVisibility(View.VISIBLE);
					}
					// The warning only shows for levels 1 to 10, so 0 and -1 skip it. It also
					// needs a device and a parsed creation time, since it sits inside this branch.
					if (batteryLevel > 0 && batteryLevel <= 10) {
						final CustomDialog dialog = new CustomDialog();
						dialog.setSingleButton(true);
						dialog.setConfirmListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.setTitle(getResources().getString(R.string.battery_level_warning_title));
						dialog.setContent(getResources().getString(R.string.battery_level_warning));
						if (getFragmentManager() != null) {
							dialog.show(getFragmentManager(), "low_power");
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
					timeText.setText(getResources().getString(R.string.battery_time_data_str, "--"));
				}
			} else {
				timeText.setText(getResources().getString(R.string.battery_time_data_str, "--"));
			}
		}
	}
}

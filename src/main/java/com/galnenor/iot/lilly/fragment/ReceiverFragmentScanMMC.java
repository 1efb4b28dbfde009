/*
 * Accepts an MMC device ID typed into one input field or read from a QR scanner activity. A text
 * watcher rewrites the typed text and enables the confirm button only while the separator-stripped
 * text passes AppUtils.isValidDeviceId. Tapping the scan icon first requires location to be
 * switched on. It then runs a permission chain for coarse location and camera before the scanner
 * starts, and onRequestPermissionsResult resumes that chain after each grant. The confirm button
 * and a valid scan result send the normalized ID to the host listener with the same keys.
 */
package com.galnenor.iot.lilly.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.DataUtils;
import com.galnenor.iot.lilly.util.LocationUtils;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

/**
 * Lets a receiver enter an MMC ID by typing it or scanning a QR code. Either way, it hands the ID
 * on through the host's onDataUpdated(33) with scan_type 2.
 */
public class ReceiverFragmentScanMMC extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onCreateView; getMmcId returns null while it is still unset.
	 */
	private EditText mmcIdInput;
	private Button confirmButton;

	/**
	 * Successive edits alternate between two passes, tracked by pendingSelection. When
	 * pendingSelection is zero or less, the whole text is replaced by
	 * AppUtils.formatInGroups(text, 4) in upper case, the cursor goes after the trimmed result,
	 * and that length is kept. The next change only trims the text and sets the count back to 0.
	 */
	private TextWatcher idTextWatcher = new TextWatcher() {
		// 防止 replace 引起的递归回调
		private boolean inProgress = false;
		private int pendingSelection = 0;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// s.replace below calls afterTextChanged again before it returns; inProgress is then
			// true, so that nested call skips the body and each edit is rewritten once.
			if (!inProgress) {
				inProgress = true;
				if(pendingSelection <= 0){
					String text = s.toString();
					String formatted = AppUtils.formatInGroups(text,4);
					s.replace(0,s.length(),formatted.toUpperCase());
					// For example, a trimmed result of 9 characters puts the cursor at 9 and sets
					// pendingSelection to 9, so the following change takes the trim-only branch.
					pendingSelection = formatted.trim().length();
					mmcIdInput.setSelection(pendingSelection);
				}else{
					s.replace(0,s.length(),s.toString().trim());//去除空格
					pendingSelection = 0;
				}
				// Validity is judged on the field text after DataUtils.stripSeparators, not on the
				// text as displayed.
				refreshConfirmButton(DataUtils.stripSeparators(s.toString()));
			}
			inProgress = false;
		}
	};

	@Override public void onDataUpdated(int code, Bundle bundle) {
		super.onDataUpdated(code, bundle);
	}

	private void refreshConfirmButton(String deviceId) {
		if(AppUtils.isValidDeviceId(deviceId)){
			confirmButton.setEnabled(true);
		}else{
			confirmButton.setEnabled(false);
		}
	}

	private void startQrScanner() {
		if (getContext() != null) {
			Intent i = new Intent();
			i.setClass(getContext(), QRScannerActivity.class);
			startActivityForResult(i, 2);
		}
	}

	public String getMmcId() {
		if (mmcIdInput != null)
			return AppUtils.normalizeDeviceId(mmcIdInput.getText().toString());
		else return null;
	}

	/**
	 * Only resultCode is checked, and the extra_scan_result string is trimmed before validation.
	 * setText also runs the text watcher, which rewrites the field and refreshes the confirm
	 * button.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			String extra = data.getStringExtra("extra_scan_result").trim();
			if(AppUtils.isValidDeviceId(extra)){
				mmcIdInput.setText(extra);
				Bundle bundle = new Bundle();
				bundle.putInt("scan_type", 2);
				bundle.putString("mmc_id", AppUtils.normalizeDeviceId(extra));
				// A valid scan is passed on at once, without waiting for the confirm button.
				getListener().onDataUpdated(33, bundle);
			}else{
				Toast.makeText(getActivity(), R.string.wrong_device_id, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_scan:
				//check that location is enabled
				if (!LocationUtils.isLocationEnabled(getActivity())) {
					// With location off, a single-button dialog offers the system location
					// settings under request code 0, and this tap goes no further toward the
					// scanner.
					final CustomDialog dialog = new CustomDialog();
					dialog.setSingleButton(true);
					dialog.setTitle(getResources().getString(R.string.location_request_title));
					dialog.setContent(getResources().getString(R.string.location_request_content));
					dialog.setConfirmListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
							startActivityForResult(intent, 0);
							dialog.dismiss();
						}
					});
					if(getFragmentManager() != null) dialog.show(getFragmentManager(), "enable_location");
				} else {
					// Codes 0 and 2 match the cases in onRequestPermissionsResult; the scanner
					// starts here only when both calls return true.
					if (requestPermissionIfNeeded(0, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA)) {
							startQrScanner();
						}
					}
				}
				break;
			case R.id.btn_confirm:
				Bundle bundle = new Bundle();
				bundle.putInt("scan_type", 2);
				// Sends the current field text through normalizeDeviceId, using the same keys and
				// code 33 as a scan result.
				bundle.putString("mmc_id", AppUtils.normalizeDeviceId(mmcIdInput.getText().toString()));
				getListener().onDataUpdated(33, bundle);
				break;
		}
	}

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.app_fragment_receiver_tab, container, false);
		TextView subtitle = rootView.findViewById(R.id.sub_title);
		mmcIdInput = rootView.findViewById(R.id.et_id);
		ImageView scan = rootView.findViewById(R.id.iv_scan);
		TextView title = rootView.findViewById(R.id.tv_title_tab);
		confirmButton = rootView.findViewById(R.id.btn_confirm);
		subtitle.setText(R.string.subtitle_tab_mmc);
		title.setText(R.string.mmc_id);
		mmcIdInput.setHint(R.string.subtitle_tab_mmc);
		scan.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		// The watcher is attached only after both views are found, because its callback uses
		// mmcIdInput and confirmButton.
		mmcIdInput.addTextChangedListener(idTextWatcher);
		return rootView;
	}

	@Override public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden && getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(mmcIdInput.getWindowToken(), 0);
			}
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is looked at. A location grant continues the chain by
		// checking the camera permission, and a camera grant (code 2) starts the scanner.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == 0) {
				if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA)) {
					startQrScanner();
				}
			} else if (requestCode == 2) {
				startQrScanner();
			}
		}
	}
}

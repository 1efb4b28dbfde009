/*
 * Lets the user type or scan a courier id and hands it to the listener under code 33, in a bundle
 * holding "scan_type" 3 and the id as formatted by AppUtils.formatCourierId. The confirm button is
 * enabled only while the formatted input is non-empty. A successful scan fills the input and sends
 * the same bundle right away, without waiting for confirm. The camera permission is asked for with
 * code 3, and a grant under that code starts the scan.
 */
package com.galnenor.iot.lilly.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.pro2.R;

/**
 *
 * The fragment which enables users to input or scan the courier id
 *
 */
public class ReceiverFragmentScanCourier extends BaseFragment implements View.OnClickListener {

    private EditText courierIdInput;
    private Button confirmButton;

    // judge the confirm button enable state
    private TextWatcher courierIdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // The text is formatted here before it is passed on, and updateConfirmState formats it
            // again. The button state therefore follows the same formatting that is applied to the
            // sent id.
            updateConfirmState(AppUtils.formatCourierId(s.toString()));
        }
    };

    /**
     * Change the confirm button enable when the contents changed.
     * @param id the courier id currently inputted by the user
     */
    private void updateConfirmState(String id) {
        // Confirm is enabled only when the id is non-empty after formatCourierId.
        if(TextUtils.isEmpty(AppUtils.formatCourierId(id)))
            confirmButton.setEnabled(false);
        else
            confirmButton.setEnabled(true);
    }

    /**
     * Call the QR scanner.
     */
    private void startCourierScan() {
        // Asks the scanner for a courier id (scan_type 1) under request code 3. This is the only
        // code onActivityResult expects. Nothing is started while the fragment has no context.
        Intent intent = new Intent();
        intent.putExtra("scan_type", 1);
        if(getContext() != null) {
            intent.setClass(getContext(), QRScannerActivity.class);
            startActivityForResult(intent, 3);
        }
    }

    @Override
    public void onDataLoaded(int requestCode, Bundle data) {
        super.onDataLoaded(requestCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != Activity.RESULT_OK)
            return;

        // there is only 1 requestCode
        String courierId = data.getStringExtra("extra_scan_result").trim();
        // setText runs the watcher, so the confirm button state follows the scanned value even
        // when it is not sent.
        courierIdInput.setText(courierId);
        // Only a non-empty trimmed scan is sent. The sent id is re-read from the input and
        // formatted, so it matches what a confirm tap would send.
        if(!TextUtils.isEmpty(courierId)) {
            Bundle bundle = new Bundle();
            bundle.putInt("scan_type", 3);
            bundle.putString("courier_id", AppUtils.formatCourierId(courierIdInput.getText().toString()));
            getListener().onDataUpdated(33, bundle);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirm sends the formatted input under code 33. It can be tapped only while the
            // watcher has found the formatted id non-empty.
            case R.id.btn_confirm:
                Bundle bundle = new Bundle();
                bundle.putInt("scan_type", 3);
                bundle.putString("courier_id", AppUtils.formatCourierId(courierIdInput.getText().toString()));
                getListener().onDataUpdated(33, bundle);
                break;
            case R.id.iv_scan:
                if(requestPermissionIfNeeded(3, Manifest.permission.CAMERA))
                    startCourierScan();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The shared tab layout is reused, so the titles and hint are set here for the courier id.
        View root = inflater.inflate(R.layout.app_fragment_receiver_tab, container, false);
        TextView subTitle = root.findViewById(R.id.sub_title);
        courierIdInput = root.findViewById(R.id.et_id);
        ImageView scanButton = root.findViewById(R.id.iv_scan);
        TextView title = root.findViewById(R.id.tv_title_tab);
        confirmButton = root.findViewById(R.id.btn_confirm);

        subTitle.setText(R.string.subtitle_tab_courier);
        title.setText(R.string.courier_id);
        courierIdInput.setHint(R.string.subtitle_tab_courier);

        scanButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        courierIdInput.addTextChangedListener(courierIdWatcher);
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hides the keyboard for the courier input when the fragment is hidden.
        if(hidden && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(courierIdInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // After a grant, the courier scan starts only for request code 3, the code the scan
            // icon asks with. Other codes do nothing here.
            if(requestCode == 3) {
                startCourierScan();
            }
        }
    }
}

/*
 * Edits one text value for the caller and returns it under the key content. The caller's
 * modify_type picks the title and whether a QR scan button shows, and the caller's content fills
 * the box. The confirm button is enabled only while the box holds text. Scanning requires location
 * services (type 50 only), then location permission, then camera permission, in that order, before
 * QRScannerActivity starts; its trimmed result replaces the text.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.util.LocationUtils;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

public class ModifyInfoActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView subtitleView;
    private EditText contentEdit;
    private ImageView scanButton;
    private Button confirmButton;

    /**
     * Read from the intent: values 50 to 55 pick the title, and 50 and 51 also show the subtitle
     * and scan button. When the extra is missing, -1 matches no case and the layout defaults stay.
     */
    private int modifyType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modifyType = getIntent().getIntExtra("modify_type", -1);

        setContentView(R.layout.app_activity_modify_info);
        TextView close = findViewById(R.id.tv_title_bar_left);
        titleView = findViewById(R.id.tv_title_bar_center);
        subtitleView = findViewById(R.id.tv_subtitle);
        contentEdit = findViewById(R.id.et_content);
        scanButton = findViewById(R.id.iv_scan);
        confirmButton = findViewById(R.id.btn_confirm);

        close.setText(R.string.str_back);
        updateTitle();

        contentEdit.addTextChangedListener(textWatcher);

        close.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        String content = getIntent().getStringExtra("content");
        // setText runs after the watcher is attached, so initial content enables confirm, while
        // empty or null content leaves it disabled.
        contentEdit.setText(content);
    }

    private void updateTitle() {
        Resources res = getResources();
        switch (modifyType) {
            // Type 50 keeps the layout's subtitle text, whereas 51 replaces it with the courier id
            // label.
            case 50:
                titleView.setText(res.getString(R.string.str_modify_pre, res.getString(R.string.mmc_id)));
                subtitleView.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.VISIBLE);
                break;

            case 51:
                titleView.setText(res.getString(R.string.str_modify_pre, res.getString(R.string.courier_id)));
                subtitleView.setText(R.string.courier_id);
                subtitleView.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.VISIBLE);
                break;

            case 52:
                titleView.setText(res.getString(R.string.str_modify_pre, res.getString(R.string.title_receiver_name)));
                subtitleView.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                break;

            case 53:
                titleView.setText(res.getString(R.string.str_modify_pre, res.getString(R.string.title_receiver_contacts)));
                subtitleView.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                break;

            case 54:
                titleView.setText(res.getString(R.string.str_modify_pre, res.getString(R.string.title_receiver_address)));
                subtitleView.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                break;

            case 55:
                titleView.setText(res.getString(R.string.str_modify_pre, res.getString(R.string.title_receiver_phone)));
                subtitleView.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                break;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Confirm follows emptiness only, and onClick returns the text untrimmed.
            if (TextUtils.isEmpty(editable)) {
                confirmButton.setEnabled(false);
            } else {
                confirmButton.setEnabled(true);
            }
        }
    };

    /**
     * Request code 3, used for every type except 50, also passes scan_type 1 to the scanner; code
     * 2 starts it with no extra.
     */
    private void startScanner(int requestCode) {
        Intent scanner = new Intent(this, QRScannerActivity.class);
        if (requestCode == 3) {
            scanner.putExtra("scan_type", 1);
        }
        startActivityForResult(scanner, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The location settings screen, started with code 0, also returns here and is ignored;
        // only scanner codes 2 and 3 replace the text.
        if (resultCode == RESULT_OK && (requestCode == 2 || requestCode == 3)) {
            String result = data.getStringExtra("extra_scan_result");
            contentEdit.setText(result.trim());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                Intent result = new Intent();
                result.putExtra("content", contentEdit.getText().toString());
                setResult(RESULT_OK, result);
                finish();
                break;

            case R.id.tv_title_bar_left:
                onBackPressed();
                break;

            case R.id.iv_scan:
                // Type 50 scans under code 2 and needs location services switched on. When they
                // are off, a dialog opens location settings and no scan starts, so the user must
                // tap scan again.
                int requestCode = (modifyType == 50) ? 2 : 3;
                if (requestCode == 2) {
                    if (!LocationUtils.isLocationEnabled(this)) {
                        final CustomDialog dialog = new CustomDialog();
                        dialog.setSingleButton(true);
                        dialog.setTitle(getResources().getString(R.string.location_request_title));
                        dialog.setContent(getResources().getString(R.string.location_request_content));
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent locationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(locationIntent, 0);
                                dialog.dismiss();
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "enable_location");
                        return;
                    }
                }
                // Location permission is requested under code 0 first. Camera is requested under
                // the scan code only if that call returned true, and the scanner starts only if
                // the camera call did too; a grant reported later continues in
                // onRequestPermissionsResult.
                if (requestPermissionIfNeeded(0, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (requestPermissionIfNeeded(requestCode, Manifest.permission.CAMERA)) {
                        startScanner(requestCode);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because each request here asks for a single permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A location grant continues with the camera request under the scan code of the type.
            if (requestCode == 0) {
                if (requestPermissionIfNeeded(modifyType == 50 ? 2 : 3, Manifest.permission.CAMERA)) {
                    startScanner(modifyType == 50 ? 2 : 3);
                }
            } else {
                startScanner(requestCode);
            }
        }
    }
}

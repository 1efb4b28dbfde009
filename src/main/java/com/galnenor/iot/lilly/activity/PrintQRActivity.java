/*
 * Prints an MMC id as a barcode on a Sunmi printer: the id is typed or scanned into the reused
 * modify-info layout, and the print button sends it with an "ID:" label. The printer manager is
 * connected in onCreate and disconnected in onDestroy. A scan stores both the trimmed id shown in
 * the box and the scanner's raw result, and the raw result is printed in place of the typed text
 * until the box is edited.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.sunmi.SunmiPrinterManager;
import com.galnenor.iot.pro2.R;

public class PrintQRActivity extends BaseActivity implements View.OnClickListener {
    private EditText contentEdit;
    private Button printButton;
    private SunmiPrinterManager printer;
    /**
     * Raw scanner output for the current id. Any edit that leaves text clears it, so a typed id is
     * printed as typed.
     */
    private String rawResult;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_modify_info);
        TextView cancel = findViewById(R.id.tv_title_bar_left);
        TextView title = findViewById(R.id.tv_title_bar_center);
        TextView subtitle = findViewById(R.id.tv_subtitle);
        contentEdit = findViewById(R.id.et_content);
        ImageView scanButton = findViewById(R.id.iv_scan);
        printButton = findViewById(R.id.btn_confirm);

        subtitle.setText(R.string.mmc_id);
        cancel.setText(R.string.str_back);
        title.setText(R.string.str_print_qr);

        scanButton.setVisibility(View.VISIBLE);

        contentEdit.addTextChangedListener(textWatcher);
        cancel.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        printButton.setOnClickListener(this);

        printer = SunmiPrinterManager.getInstance();
        printer.connect(this);
    }

    @Override
    protected void onDestroy() {
        // Disconnects before super.onDestroy, matching the connect call in onCreate.
        printer.disconnect(this);
        super.onDestroy();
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
            if (TextUtils.isEmpty(editable)) {
                printButton.setEnabled(false);
            } else {
                rawResult = null;
                printButton.setEnabled(true);
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                // When the printer is not connected, only a toast is shown. A scanned raw result
                // becomes the barcode data while the label still shows the trimmed text from the
                // box.
                if (printer.isConnected()) {
                    printer.resetPrinter();
                    String content = contentEdit.getText().toString();
                    if (!TextUtils.isEmpty(rawResult)) {
                        printer.printBarcode(rawResult, "ID:" + content, 7, 3);
                    } else if (!TextUtils.isEmpty(contentEdit.getText())) {
                        printer.printBarcode(content, "ID:" + content, 7, 3);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.toast_print_failed, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_title_bar_left:
                onBackPressed();
                break;

            case R.id.iv_scan:
                if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA)) {
                    startScan(2);
                }
                break;
        }
    }

    private void startScan(int requestCode) {
        Intent scanner = new Intent(this, QRScannerActivity.class);
        startActivityForResult(scanner, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == 2)) {
            String result = data.getStringExtra("extra_scan_result");
            // rawResult must be set after setText, because setText fires afterTextChanged, which
            // clears it.
            contentEdit.setText(result.trim());
            rawResult = data.getStringExtra("raw_result");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Camera is the only permission requested here, under code 2, so a grant starts the scan
        // with that code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan(requestCode);
        }
    }
}

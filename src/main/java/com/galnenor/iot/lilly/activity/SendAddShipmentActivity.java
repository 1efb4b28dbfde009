/*
 * Collects the details for a new shipment order and returns them to the caller as a ModuleOrder
 * under "order". The courier number can be typed, scanned (request 3), or edited in
 * ModifyInfoActivity (request 51). Receiver name, contact, company and phone are each edited there
 * with request codes 52 to 55, which are also sent as modify_type. A TextWatcher keeps the order
 * button enabled only while the courier number is non-empty.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.pro2.R;

public class SendAddShipmentActivity extends BaseActivity implements View.OnClickListener {

    private EditText courierIdEdit;
    private TextView receiverNameView;
    private TextView receiverCompanyView;
    private TextView receiverContactView;
    private TextView receiverPhoneView;
    private Button orderButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_fragment_send_add_ship);

        TextView titleBack = findViewById(R.id.tv_title_bar_left);
        TextView titleContent = findViewById(R.id.tv_title_bar_center);
        courierIdEdit = findViewById(R.id.et_courier_id);
        ImageView courierScan = findViewById(R.id.iv_scan_courier);
        ImageView courierArrow = findViewById(R.id.iv_courier_arrow);
        receiverNameView = findViewById(R.id.tv_receiver);
        receiverCompanyView = findViewById(R.id.tv_receiver_company);
        receiverContactView = findViewById(R.id.tv_receiver_contacts);
        receiverPhoneView = findViewById(R.id.tv_receiver_phone);
        orderButton = findViewById(R.id.bt_order);// 下单


        titleBack.setText(R.string.str_back);
        titleContent.setText(R.string.consignor);
        // Every change to the courier field, including the setText calls in onActivityResult,
        // passes through this watcher and so updates the order button.
        courierIdEdit.addTextChangedListener(courierIdWatcher);// 编辑事件监听

        titleBack.setOnClickListener(this);
        courierArrow.setOnClickListener(this);
        courierScan.setOnClickListener(this);
        receiverNameView.setOnClickListener(this);
        receiverCompanyView.setOnClickListener(this);
        receiverContactView.setOnClickListener(this);
        receiverPhoneView.setOnClickListener(this);
        orderButton.setOnClickListener(this);
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are empty.
     */
    private TextWatcher courierIdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String number = editable.toString();
            updateOrderButton(number);
        }
    };


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_title_bar_left:
                finish();
                break;
            case R.id.bt_order:// 提交
                String number = courierIdEdit.getText().toString();
                submitOrder(number);
                break;
            case R.id.iv_container_scan:
                if (requestPermissionIfNeeded(4, Manifest.permission.CAMERA)) {
                    startScan(4);
                }
                break;
            case R.id.iv_scan_courier:// 快递单号扫描
                // The camera permission uses the same code 3 that the scanner result comes back
                // under.
                if (requestPermissionIfNeeded(3, Manifest.permission.CAMERA)) {
                    startScan(3);
                }
                break;
            case R.id.iv_courier_arrow:// 快递单号扩展修改
                // The current text is passed as "content" and modify_type equals the request code,
                // so the edited value returns to the matching case in onActivityResult.
                Intent courierIntent = new Intent(this, ModifyInfoActivity.class);
                courierIntent.putExtra("content",courierIdEdit.getText().toString());
                courierIntent.putExtra("modify_type",51);
                startActivityForResult(courierIntent,51);
                break;
            case R.id.tv_receiver:// 收货人
                Intent clientIntent = new Intent(this, ModifyInfoActivity.class);
                clientIntent.putExtra("content",receiverNameView.getText().toString());
                clientIntent.putExtra("modify_type",52);
                startActivityForResult(clientIntent,52);
                break;
            case R.id.tv_receiver_contacts:// 联系人
                Intent contactIntent = new Intent(this, ModifyInfoActivity.class);
                contactIntent.putExtra("content",receiverContactView.getText().toString());
                contactIntent.putExtra("modify_type",53);
                startActivityForResult(contactIntent,53);
                break;
            case R.id.tv_receiver_company:// 公司
                Intent companyIntent = new Intent(this, ModifyInfoActivity.class);
                companyIntent.putExtra("content",receiverCompanyView.getText().toString());
                companyIntent.putExtra("modify_type",54);
                startActivityForResult(companyIntent,54);
                break;
            case R.id.tv_receiver_phone:// 电话
                Intent phoneIntent = new Intent(this, ModifyInfoActivity.class);
                phoneIntent.putExtra("content",receiverPhoneView.getText().toString());
                phoneIntent.putExtra("modify_type",55);
                startActivityForResult(phoneIntent,55);
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are applied, and each returned string is trimmed before it is
        // displayed.
        if (resultCode == RESULT_OK) {
            String content;
            switch (requestCode) {
                case 3:
                    String courier = data.getStringExtra("extra_scan_result");

                    // setText fires the watcher, which enables the order button for a non-empty
                    // number. The IME_ACTION_DONE call then sends the keyboard's Done action to
                    // the field.
                    courierIdEdit.setText(courier.trim());
                    courierIdEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                case 51:
                    content = data.getStringExtra("content");
                    courierIdEdit.setText(content.trim());
                    courierIdEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                case 52://收货人
                    content = data.getStringExtra("content");
                    receiverNameView.setText(content.trim());
                    break;
                case 53:
                    String contact = data.getStringExtra("content");
                    receiverContactView.setText(contact.trim());
                    break;
                case 54:
                    String company = data.getStringExtra("content");
                    receiverCompanyView.setText(company.trim());
                    break;
                case 55:
                    String phone = data.getStringExtra("content");
                    receiverPhoneView.setText(phone.trim());
                    break;

            }
        }
    }

    private void updateOrderButton(String number) {
        // For example, an empty number from clearing the field disables the button, and any
        // character enables it.
        if (!TextUtils.isEmpty(number)) {
            orderButton.setEnabled(true);
        } else {
            orderButton.setEnabled(false);
        }
    }

    private void submitOrder(String number) {
        // Numbers longer than 99 characters keep only their first 99: a 120-character number is
        // stored as 99 characters.
        if (number.length() > 99) {
            number = number.substring(0, 99);
            Toast.makeText(SendAddShipmentActivity.this.getApplicationContext(), getResources().getString(
                    R.string.toast_num_too_long, 99), Toast.LENGTH_SHORT).show();
        }

        ModuleOrder order = new ModuleOrder();
        // The order is marked with operate 1 and commit_state 0. The receiver fields are copied
        // from the views as they are shown, so fields the user never edited are copied with
        // whatever text they currently hold.
        order.setOperate(1);
        order.setCommit_state(0);
        order.setNumber(number);
        order.setClient_id(receiverNameView.getText().toString());
        order.setCompany_address(receiverCompanyView.getText().toString());
        order.setContact_id(receiverContactView.getText().toString());
        order.setContact_number(receiverPhoneView.getText().toString());

        Intent data = new Intent();
        data.putExtra("order", order);
        // The caller receives the order in its onActivityResult under the "order" extra.
        setResult(RESULT_OK, data);
        finish();
    }

    private void startScan(int requestCode) {
        Intent i;
        // Only request 3 launches the scanner, with scan_type 1 for courier codes; other codes
        // start nothing.
        if (requestCode == 3) {
            i = new Intent(this, QRScannerActivity.class);
            i.putExtra("scan_type", 1);
            startActivityForResult(i, requestCode);
        }
    }

}

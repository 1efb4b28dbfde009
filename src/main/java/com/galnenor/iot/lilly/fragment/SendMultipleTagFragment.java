/*
 * Collects one outgoing order made of several containers. The user types or scans a courier
 * number, edits four receiver fields in a separate edit screen, and adds containers one at a time
 * through another screen. Each screen reports back through onActivityResult under its request
 * code, which writes the value into the matching view or into the shared containerIds and
 * orderItems lists. updateOrderButton enables the order button only once a courier number and at
 * least one container exist. Pressing the button packs the header fields and both lists into a
 * Bundle for the listener, and resetForm clears everything for the next order.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SendAddContainerActivity;
import com.galnenor.iot.lilly.adapter.ShipmentAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.widget.CustomListView4ScrollView;
import com.galnenor.iot.pro2.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SendMultipleTagFragment extends BaseFragment implements View.OnClickListener {

    private ImageView scanCourierIcon;
    private EditText courierIdInput;
    private TextView receiverText;
    private TextView receiverCompanyText;
    private TextView receiverContactsText;
    private TextView receiverPhoneText;
    /**
     * Null until the first container result arrives; the adapter is created at the same moment, so
     * a non-null containerAdapter means this list exists.
     */
    private ArrayList<String> containerIds;
    private ImageView courierArrow;
    private boolean isSubmitting;
    private CustomListView4ScrollView containerListView;
    private ShipmentAdapter containerAdapter;
    /**
     * Seeded before the add-container screen opens and then replaced by the list that screen
     * returns, so it holds the items of every added container.
     */
    private ArrayList<ModuleOrder> orderItems;
    private Button orderButton;
    private String lastContent;
    /**
     * Every change to the courier field passes through here, including setText from scan or edit
     * results and from resetForm, so courierContent and the button state stay in step with the
     * field.
     */
    private TextWatcher inputWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            courierContent =s.toString();
            updateOrderButton();
        }
    };
    private ScrollView scrollContainer;
    /**
     * Mirrors the courier field text; it gates the order button and is what the courier edit
     * screen is given to start from.
     */
    private String courierContent;
    /**
     * Counts added containers whose id began with "auto_container_id_" and is sent to the
     * add-container screen as "auto_index"; it is set only here and in onActivityResult.
     */
    private int autoIndex;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoIndex = 0;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_fragment_send_multiple_tag, container, false);
        //findView
        scrollContainer = view.findViewById(R.id.scroll_container);
        courierIdInput = view.findViewById(R.id.et_courier_id);
        scanCourierIcon = view.findViewById(R.id.iv_scan_courier);
        courierArrow = view.findViewById(R.id.iv_courier_arrow);
        receiverText = view.findViewById(R.id.tv_receiver);
        receiverCompanyText = view.findViewById(R.id.tv_receiver_company);
        receiverContactsText = view.findViewById(R.id.tv_receiver_contacts);
        receiverPhoneText = view.findViewById(R.id.tv_receiver_phone);
        orderButton = view.findViewById(R.id.bt_order);
        courierIdInput.addTextChangedListener(inputWatcher);
        containerListView = view.findViewById(R.id.lv_containers);
        //setListener
        courierArrow.setOnClickListener(this);
        scanCourierIcon.setOnClickListener(this);
        receiverText.setOnClickListener(this);
        receiverCompanyText.setOnClickListener(this);
        receiverContactsText.setOnClickListener(this);
        receiverPhoneText.setOnClickListener(this);
        // The add-container row is used only for its click, so it is not kept in a field.
        view.findViewById(R.id.parent_add_container).setOnClickListener(this);
        orderButton.setOnClickListener(this);
        return view;

    }

    public void resetForm() {
        scrollContainer.scrollTo(0, 0);
        // Clearing the field fires inputWatcher, which turns the order button off before
        // courierContent is nulled below.
        courierIdInput.setText(null);
        scanCourierIcon.setVisibility(View.VISIBLE);
        courierArrow.setVisibility(View.GONE);
        receiverText.setText(null);
        receiverCompanyText.setText(null);
        receiverContactsText.setText(null);
        receiverPhoneText.setText(null);
        courierIdInput.setEnabled(true);
        courierContent = null;
        isSubmitting = false;
        lastContent = "";
        // The containers and their order items go too, so none of them is sent with the next order.
        if (containerAdapter != null) {
            containerIds.clear();
            orderItems.clear();
            containerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens change nothing; each case below reads its extra from data without a
        // null check, so a RESULT_OK reply must carry it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                    String extraScanResult = data.getStringExtra("extra_scan_result").trim();
                    courierIdInput.setText(extraScanResult);
                    // Sends the same editor action as the keyboard's done key after filling the
                    // field from the scanner.
                    courierIdInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                case 51:
                    String content = data.getStringExtra("content").trim();
                    courierIdInput.setText(content);
                    courierIdInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                case 52:
                    receiverText.setText(data.getStringExtra("content").trim());
                    break;
                case 53:
                    receiverContactsText.setText(data.getStringExtra("content").trim());
                    break;
                case 54:
                    receiverCompanyText.setText(data.getStringExtra("content").trim());
                    break;
                case 55:
                    receiverPhoneText.setText(data.getStringExtra("content").trim());
                    break;
                case 1003://AddContainer
                    // The list, adapter and long-press handler are built on the first added
                    // container only, so later results reuse them.
                    if (containerIds == null) {
                        containerIds = new ArrayList<>();
                        containerAdapter = new ShipmentAdapter(null,containerIds,1);
                        containerListView.setAdapter(containerAdapter);
                        containerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                // A long press drops the container and, through the iterator so
                                // removal during traversal is allowed, every order item whose tray
                                // number equals its id. Example: containers [A, B] with items on
                                // trays A, A, B; pressing position 0 leaves [B] and one item.
                                String removeId = containerIds.remove(position);
                                Iterator<ModuleOrder> iterator = orderItems.iterator();
                                while (iterator.hasNext()) {
                                    ModuleOrder order = iterator.next();
                                    if(order.getTraynumber().equals(removeId)){
                                        iterator.remove();
                                    }
                                }
                                containerAdapter.notifyDataSetChanged();
                                // Removing the last container disables the order button again.
                                updateOrderButton();
                                return true;
                            }
                        });
                    }
                    String containerId = data.getStringExtra("container_id");
                    // Replaces the list outright, since the add-container screen was started with
                    // the current items and returns the whole set.
                    orderItems = data.getParcelableArrayListExtra("orderItems");
                    // Example: with autoIndex 0, a returned id with this prefix makes it 1, and
                    // the next add-container launch sends auto_index 1; ids without the prefix
                    // leave it unchanged.
                    if(containerId.startsWith("auto_container_id_")){
                        autoIndex++;
                    }
                    containerIds.add(containerId);
                    containerAdapter.notifyDataSetChanged();
                    updateOrderButton();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hides the soft keyboard when the fragment is hidden, using the courier field's window
        // token.
        if (hidden && getActivity() != null) {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                im.hideSoftInputFromWindow(courierIdInput.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onDataUpdated(int code, Bundle paramBundle) {
        super.onDataUpdated(code, paramBundle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scan_courier:
                // The scanner opens at once only if the camera permission is already held;
                // otherwise onRequestPermissionsResult opens it with the same request code 3.
                if (requestPermissionIfNeeded(3, Manifest.permission.CAMERA)) {
                    startScanner(3);
                }
                break;
            case R.id.iv_courier_arrow:
                Intent modifyCourierIntent = new Intent(getContext(), ModifyInfoActivity.class);
                // modify_type equals the request code, so the edited text comes back to the
                // matching case in onActivityResult.
                modifyCourierIntent.putExtra("content", courierContent);
                modifyCourierIntent.putExtra("modify_type", 51);
                startActivityForResult(modifyCourierIntent, 51);
                break;
            case R.id.tv_receiver:
                Intent modifyReceiverIntent = new Intent(getContext(), ModifyInfoActivity.class);
                modifyReceiverIntent.putExtra("content", receiverText.getText().toString());
                modifyReceiverIntent.putExtra("modify_type", 52);
                startActivityForResult(modifyReceiverIntent, 52);
                break;
            case R.id.tv_receiver_contacts:
                Intent modifyContactsIntent = new Intent(getContext(), ModifyInfoActivity.class);
                modifyContactsIntent.putExtra("content", receiverContactsText.getText().toString());
                modifyContactsIntent.putExtra("modify_type", 53);
                startActivityForResult(modifyContactsIntent, 53);
                break;
            case R.id.tv_receiver_company:
                Intent modifyCompanyIntent = new Intent(getContext(), ModifyInfoActivity.class);
                modifyCompanyIntent.putExtra("content", receiverCompanyText.getText().toString());
                modifyCompanyIntent.putExtra("modify_type", 54);
                startActivityForResult(modifyCompanyIntent, 54);
                break;
            case R.id.tv_receiver_phone:
                Intent modifyPhoneIntent = new Intent(getContext(), ModifyInfoActivity.class);
                modifyPhoneIntent.putExtra("content", receiverPhoneText.getText().toString());
                modifyPhoneIntent.putExtra("modify_type", 55);
                startActivityForResult(modifyPhoneIntent, 55);
                break;
            case R.id.parent_add_container:
                // Ensures a non-null list is put into the intent on the first add.
                if (orderItems == null) {
                    orderItems = new ArrayList<>();
                }
                Intent intent = new Intent(getContext(), SendAddContainerActivity.class);
                intent.putExtra("auto_index", autoIndex);
                intent.putParcelableArrayListExtra("orderItems", orderItems);
                startActivityForResult(intent, 1003);
                break;
            case R.id.bt_order:
                // Builds the order header from the current text of the five fields; empty fields
                // give empty strings.
                ModuleOrder baseOrder = new ModuleOrder();
                baseOrder.setNumber(courierIdInput.getText().toString());
                baseOrder.setClient_id(receiverText.getText().toString());
                baseOrder.setCompany_address(receiverCompanyText.getText().toString());
                baseOrder.setContact_id(receiverContactsText.getText().toString());
                baseOrder.setContact_number(receiverPhoneText.getText().toString());
                Bundle bundle = new Bundle();
                bundle.putParcelable("baseOrder", baseOrder);
                bundle.putParcelableArrayList("orderItems", orderItems);
                bundle.putStringArrayList("containerIds",containerIds);
                // Both lists are passed as they are; the button is only enabled while containerIds
                // has at least one entry.
                getListener().onDataUpdated(319, bundle);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since each request here asks for the camera
        // alone.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Request 0 leads to a second check under request 2, which opens the scanner with scan
            // type 0; any other granted code opens the scanner with that same code.
            if (requestCode == 0) {
                if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA)) {
                    startScanner(2);
                }
            } else {
                startScanner(requestCode);
            }
        }
    }

    /**
     * The request code selects the scan type and also routes the result back. Example: code 3 puts
     * scan_type 1, and the reply lands in case 3 of onActivityResult, which fills the courier
     * field.
     */
    private void startScanner(int requestCode) {
        // Without an attached context no intent can be built, so nothing starts.
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), QRScannerActivity.class);
        switch (requestCode) {
            case 2:
                intent.putExtra("scan_type", 0);
                break;
            case 3://courier
                intent.putExtra("scan_type", 1);
                break;
            case 4:
                intent.putExtra("scan_type", 2);
                break;
            // Codes other than 2, 3 and 4 start the scanner with no scan_type extra.
            default:
                break;
        }
        startActivityForResult(intent, requestCode);
    }

    private void updateOrderButton() {
        // Requires non-empty courier text and at least one container. Example: courier "123" with
        // an empty containerIds leaves the button disabled until a container is added.
        if (!TextUtils.isEmpty(courierContent) && containerIds != null && containerIds.size() > 0) {
            orderButton.setEnabled(true);
        } else {
            orderButton.setEnabled(false);
        }
    }

}

/*
 * Shows one order's receipt screen and drives it from the host's numeric event codes and from the
 * user's taps. onCreate reads the order, the reset and not-send flags and the user from the
 * arguments, and registers with EventBus. onCreateView binds the views, fills them through
 * showOrderInfo and locks editing when either flag is set. The host then pushes codes into
 * onDataLoaded, which inflates the record, buttons and calculated-value stubs when needed; codes
 * -27, 28 and 41 use views that code 20 creates, and 41 also uses the chart button that 28
 * creates. Time and receiver edits go out to other activities and come back by request code into
 * onActivityResult, and the confirm button writes the edited fields into the shared order before
 * it tells the host.
 */
package com.galnenor.iot.lilly.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.SetTimeActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.event.UploadStatusEvent;
import com.galnenor.iot.pro2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReceiverFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleLeftView;
    private ScrollView scrollView;
    /**
     * One-shot request set by showCalculateValues; the layout listener in onCreateView scrolls to
     * the bottom once and then clears it.
     */
    private boolean scrollToBottom;

    private LinearLayout goodsTypeContainer;
    private TextView goodsTypeView;
    private TextView tempRangeView;
    private TextView mmcIdView;
    private TextView nowTempView;
    private TextView courierIdView;
    private LinearLayout orderNumbersLayout;
    private TextView startTimeView;
    private TextView endTimeView;
    private ImageView setStartTimeIcon;
    private ImageView setEndTimeIcon;
    private TextView subtitleExpressView;
    private TextView receiverView;
    private TextView receiverCompanyView;
    private TextView receiverContactsView;
    private TextView receiverPhoneView;
    private Button connectButton;

    /**
     * Stubs are inflated on demand from onDataLoaded; each can inflate only once, because a second
     * inflate throws IllegalStateException, which the callers catch.
     */
    private ViewStub calculateStub;
    private ViewStub recordStub;
    /**
     * These three are bound only when showAbnormalStatus inflates the record section, so they stay
     * null until code 20 arrives with connection state 2.
     */
    private TextView abnormalStatusView;
    private TextView uploadStatusView;
    private ProgressBar progressBar;
    private ViewStub buttonsStub;
    /**
     * Set only when showUploadFinished inflates the buttons stub, and enabled only by
     * showCalculateValues.
     */
    private Button chartButton;

    /**
     * Taken from the "order" argument and edited in place through its setters; it is also passed
     * to the host for the goods-type pick.
     */
    private ModuleOrder order;
    private ModuleUser user;
    private String[] orderNumbers;
    /**
     * Both flags come from the arguments; either one makes the screen read-only at creation, and
     * resetMode also changes what confirm does and what a receiver edit does.
     */
    private boolean resetMode;
    private boolean notSend;
    /**
     * The pattern gives year, month and day separated by spaced dashes, then 24-hour hours and
     * minutes; it formats both time views and both picked times.
     */
    private SimpleDateFormat dateFormat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without a context or arguments, order, user, dateFormat and orderNumbers all stay null,
        // and onCreateView then skips the whole order section because it checks order first.
        if (getContext() != null && bundle != null) {
            order = bundle.getParcelable("order");
            resetMode = bundle.getBoolean("resetMode");
            notSend = bundle.getBoolean("not_send");
            dateFormat = new SimpleDateFormat("yyyy - MM - dd HH:mm");
            user = IoTApplication.getUser(getContext());
            orderNumbers = order.getOrderNumbers();
        }
        // Registered here and unregistered in onDestroy, so onHandleEvent can receive upload
        // events for the fragment's full lifetime, not only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.app_fragment_receiver, container, false);
        titleLeftView = contentView.findViewById(R.id.tv_title_bar_left);
        TextView titleCenterView = contentView.findViewById(R.id.tv_title_bar_center);
        scrollView = contentView.findViewById(R.id.container_scrollview);

        goodsTypeContainer = contentView.findViewById(R.id.parent_goods_type);
        goodsTypeView = contentView.findViewById(R.id.tv_goods_type);
        tempRangeView = contentView.findViewById(R.id.tv_temp_range);
        mmcIdView = contentView.findViewById(R.id.tv_mmc_id);
        nowTempView = contentView.findViewById(R.id.tv_now_temp);
        courierIdView = contentView.findViewById(R.id.tv_courier_id);
        orderNumbersLayout = contentView.findViewById(R.id.ll_parent_orders_info);

        View dividerContainer = contentView.findViewById(R.id.diver_container);
        LinearLayout containerLayout = contentView.findViewById(R.id.parent_container);
        TextView containerIdView = contentView.findViewById(R.id.tv_container_id);
        startTimeView = contentView.findViewById(R.id.tv_start_time);
        endTimeView = contentView.findViewById(R.id.tv_end_time);
        setStartTimeIcon = contentView.findViewById(R.id.iv_set_start_time);
        setEndTimeIcon = contentView.findViewById(R.id.iv_set_end_time);

        ViewStub expressStub = contentView.findViewById(R.id.vs_express_info);
        calculateStub = contentView.findViewById(R.id.vs_calculate_value);
        recordStub = contentView.findViewById(R.id.vs_record_section);
        buttonsStub = contentView.findViewById(R.id.vs_buttons);

        connectButton = contentView.findViewById(R.id.btn_connect);

        titleCenterView.setText(R.string.consignee);
        titleLeftView.setText(R.string.str_cancel);

        // The listener runs on every layout pass; posting waits until that pass finishes so
        // fullScroll sees the new content height, and the flag makes it scroll only once per
        // request.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollToBottom) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            scrollToBottom = false;
                        }
                    }
                });
            }
        });

        titleLeftView.setOnClickListener(this);
        // With no order, only the title bar is wired and every order view keeps its layout
        // defaults.
        if (order != null) {
            // An empty or null tray number hides both the container row and its divider.
            if (TextUtils.isEmpty(order.getTraynumber())) {
                dividerContainer.setVisibility(View.GONE);
                containerLayout.setVisibility(View.GONE);
            } else {
                containerIdView.setText(order.getTraynumber());
            }

            // The express stub must be inflated before its four receiver views can be found, and
            // showOrderInfo writes to them, so this order of steps is needed.
            expressStub.inflate();
            subtitleExpressView = contentView.findViewById(R.id.tv_subtitle_express);
            receiverView = contentView.findViewById(R.id.tv_receiver);
            receiverCompanyView = contentView.findViewById(R.id.tv_receiver_company);
            receiverContactsView = contentView.findViewById(R.id.tv_receiver_contacts);
            receiverPhoneView = contentView.findViewById(R.id.tv_receiver_phone);

            showOrderInfo();
            // showOrderInfo has just enabled the connect button and set its listeners; in
            // read-only mode these lines override that by showing the stored connection
            // temperature, removing the goods-type arrow and disabling confirm and the receiver
            // fields.
            boolean readOnly = resetMode || notSend;
            if (readOnly) {
                nowTempView.setText(AppUtils.formatTemperature(getActivity(), user.getTemperature_unit(), order.getConn_temp()));
                setTypeArrowEnabled(false);
                connectButton.setEnabled(false);
                disableReceiverEditing();
            }
        }
        return contentView;
    }

    @Override
    public void onDataLoaded(int eventCode, Bundle data) {
        super.onDataLoaded(eventCode, data);
        switch (eventCode) {
            // Upload progress in percent; this uses the progress bar that code 20 created.
            case -27:
                int percent = data.getInt("percent");
                progressBar.setProgress(percent);
                break;
            // 28 ends the transfer and adds the buttons row; 41 then shows the computed values and
            // enables the chart button created by 28.
            case 28:
                showUploadFinished(data);
                break;
            case 41:
                showCalculateValues(data);
                break;
            case 20:
                // The state defaults to -1 when the key is missing, so only an explicit state of 2
                // shows the record section.
                int status = data.getInt("connection_state", -1);
                if (status == 2) {
                    showAbnormalStatus();
                }
                break;
            case 21:
                handleTempResult(data);
                break;
            case 43:
                // uploadStatusView is null until the record section is inflated, so a success
                // reported before code 20 is dropped and the order is not marked.
                if (uploadStatusView != null) {
                    uploadStatusView.setTextSize(12);
                    // For an order holding 120 data points the success string is filled with 120,
                    // and commit state 1 is then stored on the order.
                    int pointNum = order.getDataSize();
                    String uploadInfo = getResources().getString(R.string.upload_ok_sum, pointNum);
                    uploadStatusView.setText(uploadInfo);
                    order.setCommit_state(1);
                }
                break;
            case 44:
                // Same guard as for success; failure uses text size 9 instead of 12 and leaves the
                // order's commit state unchanged.
                if (uploadStatusView != null) {
                    uploadStatusView.setTextSize(9);
                    String uploadInfo = getResources().getString(R.string.upload_failed_sum,
                            order.getDataSize());
                    uploadStatusView.setText(uploadInfo);
                }
                break;
        }
    }

    /**
     * Public hook for the host to re-enable the button after read-only mode or a confirm tap has
     * disabled it.
     */
    public void enableConfirm() {
        connectButton.setEnabled(true);
    }

    /**
     * Copies the profile under "currProfile" into the order and refreshes the goods type and range
     * views; a null bundle or a null profile changes nothing.
     */
    public void applyProfile(Bundle bundle) {
        if (bundle != null) {
            ModuleProfile profile = bundle.getParcelable("currProfile");
            if (profile != null) {
                order.setProfile_id(profile.getProfile_id());
                order.setGood_type(profile.getDelivery_of_goods());
                order.setLow_temp(profile.getLow_temperature());
                order.setHigh_temp(profile.getHigh_temperature());
                order.setVersion(profile.getVersion());

                goodsTypeView.setText(profile.getDelivery_of_goods());
                // Unit 1 is Fahrenheit and any other value Celsius, as in showOrderInfo; the
                // bounds are joined as "low~high" before they go into the unit string.
                if (user.getTemperature_unit() == 1) {
                    String tempRange = AppUtils.formatFahrenheit(profile.getLow_temperature()) + "~" + AppUtils.formatFahrenheit(profile.getHigh_temperature());
                    tempRangeView.setText(getResources().getString(R.string.unit_f, tempRange));
                } else {
                    String tempRange = AppUtils.formatCelsius(profile.getLow_temperature()) + "~" + AppUtils.formatCelsius(profile.getHigh_temperature());
                    tempRangeView.setText(getResources().getString(R.string.unit_c, tempRange));
                }
                // Only version-1 profiles copy their content into the order; for other versions
                // the order keeps the content it already had.
                if (profile.getVersion() == 1) {
                    order.setContent(profile.getContent());
                }
            }
        }
    }

    /**
     * Disables the four receiver fields and passes 0 for every drawable slot, which removes their
     * edit indicators; their click listeners stay, but disabled views do not pass taps to onClick.
     */
    private void disableReceiverEditing() {
        receiverView.setEnabled(false);
        receiverCompanyView.setEnabled(false);
        receiverContactsView.setEnabled(false);
        receiverPhoneView.setEnabled(false);
        receiverView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        receiverCompanyView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        receiverContactsView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        receiverPhoneView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Fills every order view and wires the click listeners; it needs the express stub already
     * inflated and dateFormat, order and user already set.
     */
    private void showOrderInfo() {
        goodsTypeView.setText(order.getGood_type());
        float low = order.getLow_temp();
        float high = order.getHigh_temp();

        if (user.getTemperature_unit() == 1) {
            // ℉
            String range = AppUtils.formatFahrenheit(low) + "~" + AppUtils.formatFahrenheit(high);
            tempRangeView.setText(getResources().getString(R.string.unit_f, range));
        } else {
            // ℃
            String range = AppUtils.formatCelsius(low) + "~" + AppUtils.formatCelsius(high);
            tempRangeView.setText(getResources().getString(R.string.unit_c, range));
        }

        mmcIdView.setText(AppUtils.formatInGroups(order.getMac(), 4));
        courierIdView.setText(order.getNumber());
        // Index 0 gets no row here; with three numbers the loop adds two rows, for indices 1 and
        // 2.
        if (orderNumbers != null && orderNumbers.length != 0) {
            for (int i = 1; i < orderNumbers.length; i++) {
                // Each row is inflated without a parent and then appended, so the rows appear in
                // array order.
                LinearLayout orderNumberRow = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_view_order_number, null);
                TextView orderNumberView = orderNumberRow.findViewById(R.id.tv_courier_id);
                orderNumberView.setText(orderNumbers[i]);
                orderNumbersLayout.addView(orderNumberRow);
            }
        }
        // start_time is formatted directly, so it must be set; a null end time shows the "current"
        // string instead.
        startTimeView.setText(dateFormat.format(order.getStart_time()));
        if (order.getEnd_time() == null) {
            endTimeView.setText(R.string.time_cur);
        } else {
            endTimeView.setText(dateFormat.format(order.getEnd_time()));
        }
        subtitleExpressView.setVisibility(View.GONE);
        receiverView.setText(order.getClient_id());
        receiverCompanyView.setText(order.getCompany_address());
        receiverContactsView.setText(order.getContact_id());
        receiverPhoneView.setText(order.getContact_number());
        // Enabled in every case here; onCreateView disables it again for read-only mode.
        connectButton.setEnabled(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Reads "not_send" from the arguments again instead of using the field; both read the
            // same key.
            boolean readOnly = resetMode || bundle.getBoolean("not_send", false);
            if (readOnly) {
                startTimeView.setClickable(false);
                endTimeView.setClickable(false);
                setStartTimeIcon.setVisibility(View.GONE);
                setEndTimeIcon.setVisibility(View.GONE);
                boolean notSend = bundle.getBoolean("not_send", false);
                if (notSend) {
                    setTypeArrowEnabled(true);
                }
            } else {
                // Only editable orders get time click listeners; setting a listener also makes
                // these views clickable.
                startTimeView.setOnClickListener(this);
                endTimeView.setOnClickListener(this);
            }
        }
        // These listeners are attached even in read-only mode, where the disabled views ignore
        // taps.
        connectButton.setOnClickListener(this);
        receiverView.setOnClickListener(this);
        receiverCompanyView.setOnClickListener(this);
        receiverContactsView.setOnClickListener(this);
        receiverPhoneView.setOnClickListener(this);
    }

    /**
     * Enabling puts a right arrow at the end of the range view and sends container taps to
     * onClick; disabling clears all four drawables, and the disabled container stops delivering
     * clicks even though its listener stays.
     */
    private void setTypeArrowEnabled(boolean enabled) {
        goodsTypeContainer.setEnabled(enabled);
        if (enabled) {
            Drawable arrow = getResources().getDrawable(R.mipmap.ic_arrow_right);
            tempRangeView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
            goodsTypeContainer.setOnClickListener(this);
        } else {
            tempRangeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private void showCalculateValues(Bundle data) {
        try {
            TemperatureProcessor processor = data.getParcelable("processor");

            // Set before inflating, so the layout pass that the new section triggers scrolls it
            // into view.
            scrollToBottom = true;
            // A second call throws IllegalStateException here, which is caught below, so the
            // values are filled only once.
            View calculateView = calculateStub.inflate();
            TextView mktView = calculateView.findViewById(R.id.tv_mkt);
            TextView averageTempView = calculateView.findViewById(R.id.tv_average);

            // A null processor still inflates the empty section but leaves the chart button
            // disabled.
            if (processor != null) {
                mktView.setText(AppUtils.formatTemperature(getContext(), user.getTemperature_unit(), processor.getMkt()));
                // The abnormal text follows the order's own flag, not the processor: red for out
                // of range, green otherwise. It writes to abnormalStatusView from code 20 and
                // enables chartButton from code 28.
                if (order.is_abnormal()) {
                    abnormalStatusView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    abnormalStatusView.setText(R.string.out_of_temp);
                } else {
                    abnormalStatusView.setText(R.string.no_out_of_temp);
                    abnormalStatusView.setTextColor(getResources().getColor(R.color.txt_green));
                }
                averageTempView.setText(AppUtils.formatTemperature(getContext(), user.getTemperature_unit(), processor.getAverage()));
                chartButton.setEnabled(true);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * A false or missing "isTempCorrect" only shows a toast; otherwise "temp_now" is stored on the
     * order and then shown from the order in the user's unit.
     */
    private void handleTempResult(Bundle data) {
        boolean isTempCorrect = data.getBoolean("isTempCorrect");
        if (isTempCorrect) {
            float nowTemp = data.getFloat("temp_now");
            if (order != null) {
                order.setConn_temp(nowTemp);
            }
            nowTempView.setText(AppUtils.formatTemperature(getActivity(), user.getTemperature_unit(), order.getConn_temp()));
        } else {
            Toast.makeText(getContext(), R.string.temp_scan_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    private void showAbnormalStatus() {
        try {
            // Hidden before the inflate, so a repeated call still hides the button, and when
            // inflate throws, the views bound earlier stay in place.
            connectButton.setVisibility(View.GONE);
            View recordView = recordStub.inflate();
            abnormalStatusView = recordView.findViewById(R.id.tv_abnormal_status);
            uploadStatusView = recordView.findViewById(R.id.tv_upload_status);
            progressBar = recordView.findViewById(R.id.pb_data_percent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void showUploadFinished(Bundle bundle) {
        try {
            // The left title becomes back, and the bar is set to the final percent and then
            // hidden.
            boolean success = bundle.getBoolean("endFlag");
            titleLeftView.setText(R.string.str_back);
            progressBar.setProgress(bundle.getInt("percent"));
            progressBar.setVisibility(View.GONE);
            // A false or missing "endFlag" sets the status views to say the work is still in
            // progress.
            if (!success) {
                abnormalStatusView.setText(R.string.str_doing);
                uploadStatusView.setText(R.string.uploading);
            }
            // Both new buttons send taps to onClick; chart keeps its layout state until
            // showCalculateValues enables it. On a repeated call the title and progress changes
            // run again, then inflate throws and the buttons are not rebuilt.
            View view = buttonsStub.inflate();
            Button uploadContinue = view.findViewById(R.id.btn_continue);
            chartButton = view.findViewById(R.id.btn_chart);
            uploadContinue.setText(R.string.continue_receive);
            chartButton.setText(R.string.looking_chart);
            uploadContinue.setOnClickListener(this);
            chartButton.setOnClickListener(this);
            uploadContinue.setEnabled(true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, which leaves the order and the views unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 时间
                case 422:
                case 43:
                    // 422 and 43 match the extra_type each picker was started with in onClick; the
                    // Calendar returned under "extra_value" becomes a Date that is stored on the
                    // order and shown.
                    Calendar calendar = (Calendar) data.getSerializableExtra("extra_value");
                    Date date = calendar.getTime();
                    if (requestCode == 422) {
                        order.setStart_time(date);
                        startTimeView.setText(dateFormat.format(date));
                    } else {
                        order.setEnd_time(date);
                        endTimeView.setText(dateFormat.format(date));
                    }
                    break;
                case 52:
                    // 52 to 55 match the modify_type codes for receiver, contacts, company and
                    // phone; in reset mode any such edit re-enables the confirm button.
                    if (resetMode) {
                        connectButton.setEnabled(true);
                    }
                    // Only the view changes here; the order takes the text when confirm is tapped.
                    String receiver = data.getStringExtra("content");
                    receiver = receiver.trim();// 去掉字符串前后空格
                    receiverView.setText(receiver);
                    break;
                case 53:
                    if (resetMode) {
                        connectButton.setEnabled(true);
                    }
                    String contacts = data.getStringExtra("content");
                    contacts = contacts.trim();// 去掉字符串前后空格
                    receiverContactsView.setText(contacts);
                    break;
                case 54:
                    if (resetMode) {
                        connectButton.setEnabled(true);
                    }
                    String company = data.getStringExtra("content");
                    company = company.trim();// 去掉字符串前后空格
                    receiverCompanyView.setText(company);
                    break;
                case 55:
                    if (resetMode) {
                        connectButton.setEnabled(true);
                    }
                    String phone = data.getStringExtra("content");
                    phone = phone.trim();// 去掉字符串前后空格
                    receiverPhoneView.setText(phone);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Bundle data;
        // Confirm and back share btn_connect and are told apart by the button's current label.
        switch (v.getId()) {
            case R.id.tv_title_bar_left:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.btn_connect:
                // A label equal to the confirm string runs the confirm path, a label equal to back
                // leaves the screen, and any other label does nothing.
                if (connectButton.getText().toString().equals(getString(R.string.confirm))) {
                    // An empty goods type means no profile has been chosen, so confirm stops with
                    // a toast.
                    if (TextUtils.isEmpty(order.getGood_type())) {
                        Toast.makeText(getContext(), R.string.toast_null_profile, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only a set end time is checked; equal start and end times pass because after
                    // is strict.
                    if (order.getEnd_time() != null && order.getStart_time().after(order.getEnd_time())) {
                        Toast.makeText(getContext(), R.string.toast_wrong_start_end_time, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The receiver values are read from the views at this point, so edits from
                    // onActivityResult reach the order only on confirm.
                    order.setClient_id(receiverView.getText().toString());
                    order.setCompany_address(receiverCompanyView.getText().toString());
                    order.setContact_id(receiverContactsView.getText().toString());
                    order.setContact_number(receiverPhoneView.getText().toString());
                    // The receive coordinate is always set; the send coordinate is also set, from
                    // the same location call, when the order was not sent.
                    order.setReceive_coordinate(IoTApplication.getLocation());
                    if (notSend) {
                        order.setSend_coordinate(IoTApplication.getLocation());
                    }
                    disableReceiverEditing();

                    // In reset mode the label becomes back so that the next tap leaves the screen,
                    // the host gets code 45 and the button stays enabled.
                    if (resetMode) {
                        connectButton.setText(R.string.str_back);
                        getListener().onDataUpdated(45, null);
                        return;
                    }
                    // Otherwise the button, times and goods-type arrow all lock, and the host gets
                    // code 22.
                    connectButton.setEnabled(false);
                    setStartTimeIcon.setVisibility(View.GONE);
                    setEndTimeIcon.setVisibility(View.GONE);
                    startTimeView.setClickable(false);
                    endTimeView.setClickable(false);
                    setTypeArrowEnabled(false);
                    getListener().onDataUpdated(22, null);
                } else if (connectButton.getText().toString().equals(getString(R.string.str_back))) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
                break;
            case R.id.btn_continue:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.btn_chart:
                // The host's onDataFailed and onDataUpdated take numeric codes. They are
                // passed as they are.
                getListener().onDataFailed(13, null);
                break;
            case R.id.tv_end_time:
            case R.id.iv_set_end_time:
                // The end-time picker opens at the stored end time, or at now when none is set; 43
                // is both its type and its request code.
                Intent intent = new Intent(getContext(), SetTimeActivity.class);
                intent.putExtra("extra_type", 43);
                Calendar calendar = Calendar.getInstance();
                if (order != null && order.getEnd_time() != null) {
                    calendar.setTime(order.getEnd_time());
                } else {
                    calendar.setTime(new Date());
                }
                intent.putExtra("extra_value", calendar);
                startActivityForResult(intent, 43);
                break;
            case R.id.tv_start_time:
            case R.id.iv_set_start_time:
                // Type and request code 422 map to the start time in onActivityResult.
                intent = new Intent(getContext(), SetTimeActivity.class);
                intent.putExtra("extra_type", 422);
                calendar = Calendar.getInstance();
                // The start-time picker uses the order's start time directly, with no fallback to
                // now.
                calendar.setTime(order.getStart_time());
                intent.putExtra("extra_value", calendar);
                startActivityForResult(intent, 422);
                break;
            case R.id.parent_goods_type:
                // 设置产品类型
                data = new Bundle();
                data.putParcelable("order", order);
                getListener().onDataFailed(312, data);
                break;
            case R.id.tv_receiver:
                // Each field opens the editor with its current text and with one code that is both
                // modify_type and request code, so onActivityResult knows which view to update.
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", receiverView.getText().toString());
                intent.putExtra("modify_type", 52);
                startActivityForResult(intent, 52);
                break;
            case R.id.tv_receiver_contacts:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", receiverContactsView.getText().toString());
                intent.putExtra("modify_type", 53);
                startActivityForResult(intent, 53);
                break;
            case R.id.tv_receiver_company:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", receiverCompanyView.getText().toString());
                intent.putExtra("modify_type", 54);
                startActivityForResult(intent, 54);
                break;
            case R.id.tv_receiver_phone:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", receiverPhoneView.getText().toString());
                intent.putExtra("modify_type", 55);
                startActivityForResult(intent, 55);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so EventBus stops holding and calling this
        // fragment.
        EventBus.getDefault().unregister(this);
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEvent(UploadStatusEvent event) {
        // Acts only on "upload_status" events for the same device MAC as this order; all other
        // events are ignored.
        if (TextUtils.equals(event.getType(), "upload_status")
                && TextUtils.equals(event.getMac(), order.getMac())) {
            // lastIndex is zero-based, so lastIndex 99 with 40 uploaded shows 40/100. This needs
            // the record section from code 20, because only showAbnormalStatus sets
            // uploadStatusView.
            int pointNum = event.getLastIndex() + 1;
            int uploaded = event.getUploadedCount();
            uploadStatusView.setText("上传进度:" + uploaded + "/" + pointNum + " ... ");
        }
    }
}

/*
 * Builds the screen shown after one order has been committed. onCreate copies the order, the unit,
 * the reset flag and the success flag out of the arguments. onCreateView then binds the views,
 * hides the tray row when there is no tray number, and calls showResult to fill the texts from
 * those fields. The back title and the continue button either finish the host activity in reset
 * mode or send event 11 to the listener. Retry either sends event 45 with the order or starts
 * CommitService. onCreate must run before onCreateView, because the view code reads order without
 * a null check.
 */
package com.galnenor.iot.lilly.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.service.CommitService;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.pro2.R;

import java.text.SimpleDateFormat;

/**
 * Shows the result of committing one order, read from the "order" argument, as "isSucceed" tells
 * it, with temperatures in the unit chosen by "unit_type".
 */
public class SenderResultFragment extends BaseFragment implements View.OnClickListener {
    /**
     * A value of 1 selects Fahrenheit in showResult and any other value selects Celsius. The same
     * value is also handed to AppUtils.formatTemperature for the current temperature.
     */
    private int unitType;
    /**
     * When set, continue and back finish the activity instead of notifying the listener, and retry
     * resends the order through event 45.
     */
    private boolean resetMode;
    private boolean isSucceed;

    private ImageView resultIcon;
    private TextView resultTitle;
    private TextView resultInfo;
    private TextView commitTime;

    private TextView mmcText;
    private TextView expressText;
    private TextView nowTemp;
    private TextView goodsType;
    private TextView goodsTempRange;

    private TextView receiverName;
    private TextView receiverCompany;
    private TextView receiverContacts;
    private TextView receiverPhone;

    private Button continueButton;
    private Button retryButton;

    /**
     * Read only from the arguments, so it stays null when no "order" argument was given.
     * onCreateView dereferences it at once.
     */
    private ModuleOrder order;

    /**
     * 显示结果
     */
    private void showResult() {
        // Needs every view field bound first, so it is only called at the end of onCreateView.
        mmcText.setText(order.getMac());
        expressText.setText(order.getNumber());
        goodsType.setText(order.getGood_type());
        int unitRes;
        // Celsius strings are computed first and replaced only when unitType is 1, so any unknown
        // unit value falls back to Celsius.
        String lowTemp = AppUtils.formatCelsius(order.getLow_temp());
        String highTemp = AppUtils.formatCelsius(order.getHigh_temp());

        if (unitType == 1) {
            unitRes = R.string.unit_f;
            lowTemp = AppUtils.formatFahrenheit(order.getLow_temp());
            highTemp = AppUtils.formatFahrenheit(order.getHigh_temp());
        } else {
            unitRes = R.string.unit_c;
        }
        // The low and high strings are joined with "~" and passed as the single format argument of
        // the chosen unit string.
        goodsTempRange.setText(getResources().getString(unitRes, lowTemp + "~" + highTemp));

        // On success the retry button is hidden, and the time shown is when this screen is built,
        // not a stored commit time.
        if (isSucceed) {
            retryButton.setVisibility(View.GONE);
            resultIcon.setImageResource(R.mipmap.icon_success);
            resultTitle.setText(R.string.commit_ok);
            resultInfo.setText(R.string.commit_ok_info);
            commitTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
        } else {
            resultIcon.setImageResource(R.mipmap.icon_failed);
            resultTitle.setText(R.string.commit_error);
            resultInfo.setText(R.string.commit_failed_info);
            commitTime.setVisibility(View.GONE);
        }

        receiverName.setText(order.getClient_id());
        receiverCompany.setText(order.getCompany_address());
        receiverContacts.setText(order.getContact_id());
        receiverPhone.setText(order.getContact_number());

        // This uses the order's connection temperature, not the stored range, and formats it with
        // the same unitType.
        nowTemp.setText(AppUtils.formatTemperature(getContext(), unitType, order.getConn_temp()));

        // Only the label changes here. What the button does in reset mode is decided in onClick.
        if (resetMode) {
            continueButton.setText(R.string.str_back);
        }
    }

    /**
     * 点击回调
     */
    @Override
    public void onClick(View v) {
        // The title bar's back text and the continue button share one path, so both behave the
        // same in every mode.
        switch (v.getId()) {
            case R.id.tv_title_bar_left:
            case R.id.bt_continue:
                if (resetMode && getActivity() != null) {
                    // A successful reset tells the record detail that opened this screen to
                    // reload the order.
                    if (isSucceed) getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    // Outside reset mode, or when no activity is attached, the host gets event
                    // 11, which it handles like the back key.
                    getListener().onDataUpdated(11, null);
                }
                break;
            case R.id.bt_retry:
                // Reset mode sends its update again. A new order stays uncommitted in the store,
                // where CommitService registers it, as the record list's retry does.
                if (resetMode) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("order", order);
                    // The order is sent back under the same "order" key that onCreate reads.
                    getListener().onDataUpdated(45, bundle);
                } else if (getActivity() != null) {
                    getActivity().startService(new Intent(getActivity(), CommitService.class));
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        // Without arguments the fields keep their defaults: Celsius, no reset mode, no success
        // and a null order.
        if (bundle != null) {
            // A missing "unit_type" gives 0, which showResult treats as Celsius. The missing
            // booleans read as false.
            unitType = bundle.getInt("unit_type", 0);
            resetMode = bundle.getBoolean("resetMode");
            isSucceed = bundle.getBoolean("isSucceed");
            order = bundle.getParcelable("order");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false, so the fragment system adds it to the
        // container itself.
        View rootView = inflater.inflate(R.layout.app_fragment_send_result, container, false);
        TextView titleLeft = rootView.findViewById(R.id.tv_title_bar_left);
        TextView titleCenter = rootView.findViewById(R.id.tv_title_bar_center);
        resultIcon = rootView.findViewById(R.id.iv_result);
        resultTitle = rootView.findViewById(R.id.tv_result_title);
        resultInfo = rootView.findViewById(R.id.tv_result_info);
        commitTime = rootView.findViewById(R.id.tv_commit_time);

        mmcText = rootView.findViewById(R.id.tv_mmc);
        expressText = rootView.findViewById(R.id.tv_express);
        nowTemp = rootView.findViewById(R.id.tv_now_temp);
        goodsType = rootView.findViewById(R.id.tv_goods_type);
        goodsTempRange = rootView.findViewById(R.id.tv_goods_temp_range);
        TextView containerText = rootView.findViewById(R.id.tv_container);
        LinearLayout containerLayout = rootView.findViewById(R.id.parent_container);

        receiverName = rootView.findViewById(R.id.tv_receiver_small);
        receiverCompany = rootView.findViewById(R.id.tv_receiver_company_small);
        receiverContacts = rootView.findViewById(R.id.tv_receiver_contacts_small);
        receiverPhone = rootView.findViewById(R.id.tv_receiver_phone_small);

        continueButton = rootView.findViewById(R.id.bt_continue);
        retryButton = rootView.findViewById(R.id.bt_retry);

        titleLeft.setText(R.string.str_back);
        titleCenter.setText(R.string.sender_info);
        titleLeft.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        // TextUtils.isEmpty treats both null and "" as having no tray, and in either case the
        // whole container row is hidden.
        if (TextUtils.isEmpty(order.getTraynumber())) {
            containerLayout.setVisibility(View.GONE);
        } else {
            containerText.setText(order.getTraynumber());
        }
        // This comes last so that every field it writes to is already bound.
        showResult();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

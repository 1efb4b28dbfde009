/*
 * Shows the result of a shipment submission using only the extras of the Intent that opened it.
 * onCreate reads the extras "isSucceed", "unit_type", "type" and "baseOrder", then inflates the
 * layout. Type 0 looks up the device, MAC and temperature views and lists the order items. Any
 * other type looks up the express and receiver views and lists container ids. showResult then sets
 * the success or failure look, and bindOrderInfo fills only the TextViews that the same type
 * branch looked up. A layout listener keeps scrolling the page back to the top.
 */
package com.galnenor.iot.lilly.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnenor.iot.lilly.adapter.ShipmentAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.widget.CustomListView4ScrollView;
import com.galnenor.iot.pro2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Description: 发货结果页
 */

public class SenderResultActivity extends BaseActivity implements OnClickListener {
    /**
     * 结果图标
     */
    private ImageView resultIcon;
    /**
     * 结果页的界面布局
     */
    private ScrollView scrollView;
    /**
     * 结果标题
     */
    private TextView resultTitle;
    /**
     * 结果内容
     */
    private TextView resultInfo;
    /**
     * 绑定提交时间
     */
    private TextView commitTimeText;
    /**
     * 绑定MAC
     */
    private TextView macText;
    /**
     * 绑定运单号
     */
    private TextView numberText;
    /**
     * 绑定当前温度
     */
    private TextView nowTempText;
    /**
     * 绑定物品类型
     */
    private TextView goodsTypeText;
    /**
     * 绑定物品适宜温度区间
     */
    private TextView goodsTempRangeText;
    /**
     * 绑定客户单位
     */
    private TextView clientIdText;
    /**
     * 绑定公司地址
     */
    private TextView companyAddressText;
    /**
     * 绑定联系人
     */
    private TextView contactIdText;
    /**
     * 绑定联系电话
     */
    private TextView contactNumberText;
    /**
     * 重试按钮
     */
    private Button retryButton;
    /**
     * 列表
     */
    private CustomListView4ScrollView itemsListView;

    /**
     * 初始化结果页的界面结果
     * @param isSucceed
     * 发货是否成功
     */
    private void showResult(boolean isSucceed){
        // On success the retry button is hidden and the commit time row shows this device's clock
        // at the moment the page is built. On failure the retry button keeps its layout visibility
        // and the time row is removed.
        if (isSucceed){
            retryButton.setVisibility(View.GONE);
            resultIcon.setImageResource(R.mipmap.icon_success);
            resultTitle.setText(R.string.commit_ok);
            resultInfo.setText(R.string.commit_ok_info);
            // The pattern gives a 24-hour stamp such as year-month-day hour:minute:second, using
            // the default locale and time zone.
            commitTimeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
        }else {
            resultIcon.setImageResource(R.mipmap.icon_failed);
            resultTitle.setText(R.string.commit_error);
            resultInfo.setText(R.string.commit_failed_info);
            commitTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * 设置箱码列表
     */
    private void setupContainerList(){
        // Used only when type is not 0. If the "containerIds" extra is missing, no adapter is set
        // and the list stays empty.
        ArrayList<String> containers = getIntent().getStringArrayListExtra("containerIds");
        if (containers != null){
            // The orders argument is null here and the strings go in the second slot with mode 1;
            // setupOrderItems uses the reverse.
            ShipmentAdapter adapter = new ShipmentAdapter(null, containers, 1);
            itemsListView.setAdapter(adapter);
        }
    }

    /**
     * 绑定运单数据
     * @param deviceType
     * 设备类型，MAC或运单
     * @param tempUnitType
     * 温度单位，摄氏度或华氏度
     * @param orderInfo
     * 订单信息
     */
    private void bindOrderInfo(int deviceType, int tempUnitType, ModuleOrder orderInfo){
        // Must receive the same deviceType that onCreate used to pick views. The TextViews of the
        // other branch were never looked up and are still null.
        if (deviceType == 0){
            macText.setText(orderInfo.getMac());
            goodsTypeText.setText(orderInfo.getGood_type());
            int tempUnitRes = R.string.unit_c;
            // Both bounds start as Celsius text and are replaced only on the Fahrenheit path
            // below.
            String tempMin = AppUtils.formatCelsius(orderInfo.getLow_temp());
            String tempMax = AppUtils.formatCelsius(orderInfo.getHigh_temp());
            // Only 1 selects Fahrenheit. Any other value keeps Celsius for the range, while
            // formatTemperature still receives the raw value.
            if (tempUnitType == 1){
                tempUnitRes = R.string.unit_f;
                tempMin = AppUtils.formatFahrenheit(orderInfo.getLow_temp());
                tempMax = AppUtils.formatFahrenheit(orderInfo.getHigh_temp());
            }
            // The unit string takes one format argument, the joined range: tempMin "2" and tempMax
            // "8" become "2~8" inside that unit's text.
            goodsTempRangeText.setText(getResources().getString(tempUnitRes, tempMin + "~" + tempMax));
            nowTempText.setText(AppUtils.formatTemperature(this, tempUnitType, orderInfo.getConn_temp()));
        }else {
            // orderInfo is dereferenced on both paths, so a missing "baseOrder" extra (null from
            // getParcelableExtra) stops here or earlier at the tray number check.
            numberText.setText(orderInfo.getNumber());
            clientIdText.setText(orderInfo.getClient_id());
            companyAddressText.setText(orderInfo.getCompany_address());
            contactIdText.setText(orderInfo.getContact_id());
            contactNumberText.setText(orderInfo.getContact_number());
        }
    }

    /**
     * 设置运单参数
     */
    private void setupOrderItems(){
        // There is no null check here, unlike setupContainerList: a missing "orderItems" extra
        // passes null orders to the adapter in mode 0.
        ArrayList<ModuleOrder> orders = getIntent().getParcelableArrayListExtra("orderItems");
        ShipmentAdapter adapter = new ShipmentAdapter(orders, null, 0);
        itemsListView.setAdapter(adapter);
    }

    /**
     * 绑定结果页点击事件，结果页的点击事件只有“继续”和“返回”
     * @param view
     * 点击的view
     */
    @Override
    public void onClick(View view) {
        // Continue and the title-bar back view both just close the page; any other view id is
        // ignored.
        int btnId = view.getId();
        if (btnId == R.id.bt_continue || btnId == R.id.tv_title_bar_left){
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取传入的数据
        boolean isSucceed = getIntent().getBooleanExtra("isSucceed", false);
        int tempUnitType = getIntent().getIntExtra("unit_type", 0);
        int deviceType = getIntent().getIntExtra("type", 0);
        // With no extras the defaults are failure, unit 0 and type 0, so the device branch runs.
        ModuleOrder baseOrder = getIntent().getParcelableExtra("baseOrder");

        setContentView(R.layout.app_activity_send_result);
        // 初始化界面相关标题
        TextView goBackBtn = findViewById(R.id.tv_title_bar_left);
        TextView titleBtn = findViewById(R.id.tv_title_bar_center);
        resultIcon = findViewById(R.id.iv_result);
        scrollView = findViewById(R.id.scroll_view);
        resultTitle = findViewById(R.id.tv_result_title);
        resultInfo = findViewById(R.id.tv_result_info);
        commitTimeText = findViewById(R.id.tv_commit_time);
        itemsListView = findViewById(R.id.lv_items);

        // 根据设备绑定类型绑定运单信息
        if (deviceType == 0){
            findViewById(R.id.parent_multi_device).setVisibility(View.GONE);
            macText = findViewById(R.id.tv_mmc);
            nowTempText = findViewById(R.id.tv_now_temp);
            goodsTypeText = findViewById(R.id.tv_goods_type);
            goodsTempRangeText = findViewById(R.id.tv_goods_temp_range);
            TextView containerText = findViewById(R.id.tv_container);
            LinearLayout parentContainer = findViewById(R.id.parent_container);
            // An empty or null tray number hides the whole container row instead of showing a
            // blank value.
            if (TextUtils.isEmpty(baseOrder.getTraynumber())){
                parentContainer.setVisibility(View.GONE);
            }else {
                containerText.setText(baseOrder.getTraynumber());
            }
            findViewById(R.id.parent_express_info).setVisibility(View.GONE);
            setupOrderItems();
        }else {
            // 设置多个箱码的布局
            LinearLayout multiOrderLayout = findViewById(R.id.parent_multi_order);
            multiOrderLayout.setVisibility(View.GONE);
            numberText = findViewById(R.id.tv_express);
            clientIdText = findViewById(R.id.tv_receiver_small);
            companyAddressText = findViewById(R.id.tv_receiver_company_small);
            contactIdText = findViewById(R.id.tv_receiver_contacts_small);
            contactNumberText = findViewById(R.id.tv_receiver_phone_small);

            setupContainerList();
        }

        Button continueBtn = findViewById(R.id.bt_continue);
        retryButton = findViewById(R.id.bt_retry);

        // 为按钮绑定标题
        goBackBtn.setText(R.string.str_back);
        titleBtn.setText(R.string.sender_info);

        // 设置监听器
        goBackBtn.setOnClickListener(this);
        continueBtn.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        // 绑定发货结果
        showResult(isSucceed);
        // 绑定订单信息
        bindOrderInfo(deviceType, tempUnitType, baseOrder);

        // 页面定位到顶部
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only delegates to the base class; nothing extra is released.
        super.onDestroy();
    }

}

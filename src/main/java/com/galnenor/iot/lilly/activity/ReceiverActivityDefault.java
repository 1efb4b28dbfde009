/*
 * Lets a receiver scan either an MMC device or a courier label on two tabbed pages, fetches the
 * matching orders from the server and opens ReceiverActivity with the chosen order. When
 * onDataUpdated gets cmd 33, it shows a loading dialog and posts to "iot/order/get/" with tag
 * "33". onResponse then opens ReceiverActivity directly for one order, or
 * ReceiverMultipleSelectorActivity for several; that activity's choice comes back through
 * onActivityResult. When no order is found, the same dialog becomes a "not sent" prompt; for an
 * MMC scan, its confirm button opens ReceiverActivity in not-send mode for the last seven days.
 * The company logo is cached on external storage and loaded only once write permission is held.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.adapter.FragmentAdapter;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.fragment.BaseFragment;
import com.galnenor.iot.lilly.fragment.ReceiverFragmentScanCourier;
import com.galnenor.iot.lilly.fragment.ReceiverFragmentScanMMC;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.lilly.widget.ViewPagerNotSlide;
import com.galnenor.iot.pro2.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverActivityDefault extends BaseActivity implements Response.Listener<JSONObject>, ErrorCallback, View.OnClickListener {

    /**
     * One dialog object is reused for the loading spinner and for both not-found prompts. Its
     * dialog tag tells onClick which prompt is on screen.
     */
    private CustomDialog dialog;
    private MessageHandler messageHandler;
    private FragmentManager fragmentManager;
    /**
     * Set from the scan bundle in onDataUpdated. The value 3 is a courier scan and any other value
     * sends the MMC id; onClick's confirm path acts only for 2.
     */
    private int scanType;
    /**
     * Loaded in onCreate before anything else reads it. It supplies the saved tab position, logo
     * URL, company name and the cookie sent with every request.
     */
    private ModuleUser user;

    private TextView mmcTab;
    private TextView courierTab;
    private ViewPagerNotSlide pager;
    private ReceiverFragmentScanMMC mmcFragment;


    /**
     * updateTabs reads the position back from user, so it must be stored first. Saving the user
     * afterwards lets setupPager restore this tab on the next launch.
     */
    private void selectTab(int position) {
        user.setScan_tab_position(position);
        updateTabs();

        IoTApplication.saveUser(getApplicationContext(), user);
    }


    /**
     * The downloaded file is named after the last path segment of the URL, so a logo already on
     * disk is decoded from there and no request is made.
     */
    private void loadLogo() {
        String logoPath = user.getUrl();
        if (TextUtils.isEmpty(logoPath)) return;

        // For example, a URL ending in "/img/logo.png" gives logoName "logo.png" and logoSuffix
        // ".png". A file name without a dot has an empty suffix.
        String logoName = logoPath.substring(logoPath.lastIndexOf("/") + 1, logoPath.length());
        String logoSuffix = logoName.contains(".") ? logoName.substring(logoName.lastIndexOf(".")) : "";


        File logoDir = new File(Environment.getExternalStorageDirectory().getPath() + "/mmc_iot_app/.logo/.nomedia");
        // The directory must exist before the download callback opens a FileOutputStream inside
        // it.
        if (!logoDir.exists()) logoDir.mkdirs();

        final File logoFile = new File(logoDir, logoName);
        if (logoFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(logoFile);

                // decodeStream returns null for a file it can't decode, and showLogo then does
                // nothing.
                Bitmap logo = BitmapFactory.decodeStream(fis);
                fis.close();
                showLogo(logo);

            } catch (IOException e) {
                e.printStackTrace();
            }


        } else {
            // The bitmap is shown before it is written, so a failed write only loses the cache. A
            // ".png" suffix, in any case, is saved as PNG; every other suffix, including none, is
            // saved as JPEG at quality 100.
            IoTApplication.getDataCenter().loadLogo(user.getUrl(), user.getUser_cookie(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    try {
                        showLogo(response);

                        FileOutputStream fos = new FileOutputStream(logoFile);
                        response.compress(".png".equalsIgnoreCase(logoSuffix) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Empty ids are left out of the request body, and status 1 is always sent. The tag "33" comes
     * back in the reply handled by onResponse() and in reportError.
     */
    private void requestOrder(String mmc_id, String courier_id) {

        try {
            JSONObject data = new JSONObject();
            if (!TextUtils.isEmpty(courier_id)) data.put("number", courier_id);
            if (!TextUtils.isEmpty(mmc_id)) data.put("mac", mmc_id);

            data.put("status", 1);

            // This activity is both the success listener and the error callback, so replies arrive
            // in onResponse and failures in reportError.
            IoTApplication.getDataCenter().sendPost(this, "iot/order/get/", "33", user.getUser_cookie(), data, this, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Page 0 is the MMC scan and page 1 the courier scan, the same values selectTab stores.
     * mmcFragment is kept in a field because onClick reads the scanned MMC id from it.
     */
    private void setupPager() {


        mmcFragment = new ReceiverFragmentScanMMC();
        ReceiverFragmentScanCourier courierFragment = new ReceiverFragmentScanCourier();


        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(mmcFragment);
        fragments.add(courierFragment);

        FragmentAdapter pagerAdapter = new FragmentAdapter(fragmentManager, fragments);
        pager.setAdapter(pagerAdapter);
        // Swiping is off, so the tabs are the only way to change page.
        pager.setSlide(false);


        updateTabs();

    }


    private void showLogo(final Bitmap logo) {
        // Both the disk path and the download can yield null, which leaves the title bar
        // unchanged.
        if (logo == null) return;
        ImageView logoView = findViewById(R.id.iv_title_bar_start);
        TextView companyText = findViewById(R.id.tv_title_bar_left);

        logoView.setImageBitmap(logo);
        logoView.setVisibility(View.VISIBLE);

        // place the company name after the logo
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) companyText.getLayoutParams();
        // The company text is moved from the parent's start edge to just after the now visible
        // logo.
        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
        params.addRule(RelativeLayout.END_OF, R.id.iv_title_bar_start);

        companyText.setLayoutParams(params);
    }





    @Override
    public void onDataUpdated(int cmd, Bundle data) {
        super.onDataUpdated(cmd, data);

        // The dialog is created on first use and otherwise reused, so a prompt left from an
        // earlier scan is replaced rather than stacked.
        if (dialog == null) dialog = new CustomDialog();
        dialog.setLoading(true);
        dialog.setSingleButton(false);
        dialog.setContent(getResources().getString(R.string.str_doing));
        // A dialog still shown (e.g. "not_send") turns into the loading one in place.
        if (!dialog.isAdded()) dialog.show(fragmentManager, "doing");


        if (cmd == 33) {

            // A courier scan sends only the courier number and any other type sends only the MMC
            // id, so requestOrder leaves the other key out of the body.
            scanType = data.getInt("scan_type");

            if (scanType == 3) {

                String courierID = data.getString("courier_id");
                requestOrder(null, courierID);
            } else {

                String mmcID = data.getString("mmc_id");
                // request the orders of the scanned MMC from the server.
                requestOrder(mmcID, null);
            }
        }
    }

    @Override
    public void reportError(String tag, String message) {
        // tag must be a numeric string. The message is posted to the handler, which shows a toast
        // only for 33.
        Message msg = new Message();
        // Integer.parseInt throws NumberFormatException for a tag that isn't numeric.
        msg.what = Integer.parseInt(tag);
        msg.obj = message;
        messageHandler.sendMessage(msg);

        // Closes the loading dialog only if it is currently attached.
        if (dialog == null || !dialog.isAdded()) return;
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);



        // RESULT_OK means one row was tapped. RESULT_CODE_CONFIRMED means several orders were
        // chosen and came back as one order carrying all their numbers and IDs. Both paths shift
        // start_time the same way onResponse() does.
        if (requestCode == ReceiverMultipleSelectorActivity.REQUEST_SELECT_DAYS && resultCode == Activity.RESULT_OK) {
            // Both results carry the same extra, and so take the same steps.
            ModuleOrder order = data.getParcelableExtra(ReceiverMultipleSelectorActivity.EXTRA_SELECT_VALUE);
            Date originDate = order.getStart_time();
            order.setStart_time(new Date(originDate.getTime() + IoTApplication.getTimezoneOffset()));
            openReceiver(false, order);
        } else if (requestCode == ReceiverMultipleSelectorActivity.REQUEST_SELECT_DAYS && resultCode == ReceiverMultipleSelectorActivity.RESULT_CODE_CONFIRMED) {
            // several orders selected.
            ModuleOrder order = data.getParcelableExtra(ReceiverMultipleSelectorActivity.EXTRA_SELECT_VALUE);
            Date originDate = order.getStart_time();
            order.setStart_time(new Date(originDate.getTime() + IoTApplication.getTimezoneOffset()));
            openReceiver(false, order);
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_title_bar_end:
                startActivity(new Intent(this, SettingsActivity.class));
                break;


            case R.id.tv_tab_courier: {
                selectTab(1);
                return;
            }

            case R.id.tv_tab_mmc: {
                selectTab(0);
                return;
            }

            case R.id.btn_confirm_dialog:
                // Only the MMC not-send prompt acts here. The courier prompt, tagged
                // "not_send_courier", and any other case just fall through to dismiss.
                if (scanType == 2 && "not_send".equals(dialog.getDialogTag())) {
                    String mmcID = mmcFragment.getMmcId();

                    // With no MMC id in the fragment there is nothing to look up, so the prompt
                    // simply closes.
                    if (TextUtils.isEmpty(mmcID)) {
                        dialog.dismiss();
                        return;
                    }

                    ModuleOrder order = new ModuleOrder();
                    order.setEnd_time(new Date(System.currentTimeMillis()));
                    // 3600 * 24 * 7 * 1000 = 604,800,000 ms, so the window starts seven days
                    // before now.
                    order.setStart_time(new Date(order.getEnd_time().getTime() - 3600 * 24 * 7 * 1000L));
                    order.setMac(mmcID);

                    openReceiver(true, order);
                }
                // falls through to dismiss the dialog

            case R.id.btn_cancel_dialog:
                if (dialog != null) dialog.dismiss();
                break;
        }
    }


    /**
     * The order and the not-send flag travel inside a nested bundle under "data", with resetMode
     * false. finish() removes this screen, so pressing back in ReceiverActivity does not return
     * here.
     */
    private void openReceiver(boolean isNotSend, ModuleOrder order) {
        Intent intent = new Intent(this, ReceiverActivity.class);
        intent.putExtra("resetMode", false);
        Bundle extra = new Bundle();
        extra.putParcelable("order", order);
        extra.putBoolean("not_send", isNotSend);
        intent.putExtra("data", extra);
        startActivity(intent);
        finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_activity_receiver_default);

        TextView companyText = findViewById(R.id.tv_title_bar_left);
        TextView titleText = findViewById(R.id.tv_title_bar_center);
        ImageView settingsIcon = findViewById(R.id.iv_title_bar_end);

        mmcTab = findViewById(R.id.tv_tab_mmc);
        courierTab = findViewById(R.id.tv_tab_courier);
        pager = findViewById(R.id.fragment_container_vp);

        // user must be set before setupPager, since updateTabs reads its tab position.
        user = IoTApplication.getUser(this);

        companyText.setText(user.getCompany());
        titleText.setText(R.string.consignee);

        // The handler and fragment manager must exist before any scan result or error can arrive.
        messageHandler = new MessageHandler(this);
        fragmentManager = getSupportFragmentManager();

        settingsIcon.setOnClickListener(this);

        mmcTab.setOnClickListener(this);
        courierTab.setOnClickListener(this);

        // When this returns true the logo loads now; otherwise onRequestPermissionsResult loads it
        // after request 1 is granted.
        if (requestPermissionIfNeeded(1, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loadLogo();
        }
        setupPager();

    }

    /**
     * Position 1 selects the courier page and any other value the MMC page. The selected tab gets
     * the highlight color and the underline drawable, and the other tab is greyed with no
     * drawable.
     */
    private void updateTabs() {
        if (user.getScan_tab_position() == 1) {
            // show courier.
            pager.setCurrentItem(1);

            courierTab.setTextColor(getResources().getColor(R.color.bg_reset_start_item_time));
            mmcTab.setTextColor(getResources().getColor(R.color.txt_color_hint));

            courierTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.drawable_selected_tab);
            mmcTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            pager.setCurrentItem(0);

            mmcTab.setTextColor(getResources().getColor(R.color.bg_reset_start_item_time));
            courierTab.setTextColor(getResources().getColor(R.color.txt_color_hint));

            mmcTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.drawable_selected_tab);
            courierTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the one used for the storage permission in onCreate.
        if (requestCode == 1 &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadLogo();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onResponse(JSONObject response) {
        // A missing tag, result or message makes getString throw JSONException, which is caught
        // below, and the dialog stays as it is.
        if (response == null) return;
        try {
            String tag = response.getString("tag");

            if (TextUtils.isEmpty(tag)) return;
            int cmd = Integer.parseInt(tag);
            int result = Integer.parseInt(response.getString("result"));
            String desc = response.getString("message");

            if (cmd == 33) {
                // Success needs both result 0 and the message "success". An empty "orders" array
                // matches neither branch below, so the loading dialog just closes.
                if (result == 0 && "success".equals(desc)) {
                    if (dialog != null) dialog.dismiss();

                    JSONArray array = response.getJSONArray("orders");
                    if (array != null && array.length() == 1) {
                        JSONObject data = array.getJSONObject(0);
                        // start_time is moved by the app's timezone offset; for example, an offset
                        // of 3,600,000 ms makes 09:00 read as 10:00.
                        ModuleOrder order = JSON.toJavaObject((JSON) JSON.parse(data.toString()), ModuleOrder.class);
                        Date originDate = order.getStart_time();
                        order.setStart_time(new Date(originDate.getTime() + IoTApplication.getTimezoneOffset()));
                        openReceiver(false, order);


                    } else if (array != null && array.length() > 1) {
                        Intent intent = new Intent(this, ReceiverMultipleSelectorActivity.class);


                        Bundle data = new Bundle();

                        ArrayList<ModuleOrder> orders = new ArrayList<>();

                        // allMmc becomes true as soon as two neighbouring orders share a non-empty
                        // MAC. MACs A, B, B give true; A, B, A give false, because only adjacent
                        // orders are compared.
                        String previousMac = "";
                        boolean allMmc = false;

                        for (int i = 0; i < array.length(); i++) {
                            ModuleOrder order = JSON.toJavaObject((JSON) JSON.parse(array.getJSONObject(i).toString()), ModuleOrder.class);

                            // consecutive orders with the same MAC mean the orders were found by MMC id
                            if (!TextUtils.isEmpty(previousMac) && previousMac.equals(order.getMac())) {
                                allMmc = true;
                            }
                            previousMac = order.getMac();
                            orders.add(order);
                        }

                        data.putBoolean(ReceiverMultipleSelectorActivity.EXTRA_SCAN_MMC, allMmc);
                        data.putParcelableArrayList(ReceiverMultipleSelectorActivity.EXTRA_ORDER_DATA, orders);
                        intent.putExtras(data);

                        // The selector's answer arrives in onActivityResult under this request
                        // code.
                        startActivityForResult(intent, ReceiverMultipleSelectorActivity.REQUEST_SELECT_DAYS);
                    }
                } else {
                    // A courier miss gets a one-button prompt; its confirm goes to onClick, which
                    // only dismisses it because scanType is 3.
                    if (scanType == 3) {
                        // A dialog still attached, normally the loading one, is changed in place;
                        // a new one is built only when none is showing.
                        if (dialog == null || !dialog.isAdded()) {
                            dialog = new CustomDialog();
                            dialog.setLoading(false);
                            dialog.setSingleButton(true);
                            dialog.setContent(getResources().getString(R.string.title_sender_not_set));
                            dialog.setConfirmListener(this);
                            dialog.setDialogTag("not_send_courier");
                            dialog.show(fragmentManager, "not_send_courier");
                        } else {
                            dialog.showSingleButton(getResources().getString(R.string.title_sender_not_set), this);
                            dialog.setDialogTag("not_send_courier");
                        }
                        return;
                    }
                    // An MMC miss asks whether to open the order as not sent; onClick's confirm
                    // branch depends on the "not_send" tag set here.
                    if (dialog == null || !dialog.isAdded()) {
                        dialog = new CustomDialog();
                        dialog.setLoading(false);
                        dialog.setSingleButton(false);
                        dialog.setTitle(getResources().getString(R.string.title_sender_not_set));
                        dialog.setContent(getResources().getString(R.string.msg_sender_not_set));
                        dialog.setCancelListener(this);
                        dialog.setConfirmListener(this);
                        dialog.setDialogTag("not_send");
                        dialog.show(fragmentManager, "not_send");
                    } else {
                        dialog.showDialog(getResources().getString(R.string.title_sender_not_set), getResources().getString(R.string.msg_sender_not_set));
                        dialog.setCancelListener(this);
                        dialog.setConfirmListener(this);
                        dialog.setDialogTag("not_send");
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity weakly, so a queued message does not keep a destroyed activity alive. It
     * is created on the main thread in onCreate, so messages are handled on that thread.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<ReceiverActivityDefault> activityRef;

        MessageHandler(ReceiverActivityDefault activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what) {
                case 33: {
                    // Only message 33 is shown, as a short toast; other codes are dropped.
                    Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                }

            }
        }
    }


}

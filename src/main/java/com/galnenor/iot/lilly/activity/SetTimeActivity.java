/*
 * Lets the user pick a date and time and returns it to the caller as a Calendar under
 * "extra_value" with RESULT_OK. The "extra_type" request code sets the title: 422 for start, 43
 * for end and 44 for resetting the start time. Type 44 must also be confirmed in a CustomDialog
 * before it returns. Every other type instead rejects times later than now with a toast. Back
 * navigation returns RESULT_CANCELED with no data.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.velviria.miaomiaoce.iot.numberpicker.DateTimePicker;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import java.util.Calendar;
import java.util.Date;

public class SetTimeActivity extends BaseActivity implements OnClickListener {

    /**
     * 请求类型
     */
    private int requestType;
    /**
     * 设置时间的选择器
     */
    private DateTimePicker picker;
    /**
     * 启程时间确认的Dialog
     */
    private CustomDialog confirmDialog;

    @Override
    public void onBackPressed(){
        // The caller gets no Intent, so no "extra_value" is present on cancel.
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.tv_title_bar_left: {
                onBackPressed();
                break;
            }
            case R.id.bt_date_time: {
                // Read once per tap. The confirm listener below captures this Calendar and Intent,
                // so the returned time is the one shown at tap time even if the picker moves while
                // the dialog is open.
                final Calendar calendar = picker.getValue();
                final Intent data = new Intent();

                /**
                 * 确认启程时间后，再把选中的时间存放在intent中
                 */
                if (requestType == 44){
                    // The dialog is created once and reused. Its listeners are set again on each
                    // tap, so they always capture the newest Calendar.
                    if (confirmDialog == null){
                        confirmDialog = new CustomDialog();
                    }
                    // A second quick tap finds the dialog already added and leaves it as it is.
                    if (confirmDialog.isAdded()) break;
                    confirmDialog.setLoading(false);
                    confirmDialog.setSingleButton(false);
                    confirmDialog.setTitle(getResources().getString(R.string.title_confirm_depart));
                    confirmDialog.setContent(getResources().getString(R.string.message_confirm_depart));
                    confirmDialog.setConfirmListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            data.putExtra("extra_value", calendar);
                            setResult(RESULT_OK, data);
                            SetTimeActivity.this.finish();
                        }
                    });
                    confirmDialog.setCancelListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                        }
                    });
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(confirmDialog, "dialog");
                    transaction.commit();
                    // Runs the add at once, so the isAdded check on a quick second tap already
                    // sees the dialog.
                    getSupportFragmentManager().executePendingTransactions();
                }else {
                    // 不能选择在当前时间以后的时间
                    if (calendar.getTime().after(new Date())){
                        Toast.makeText(getApplicationContext(), R.string.date_out_of_range, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    data.putExtra("extra_value", calendar);
                    setResult(RESULT_OK, data);
                    SetTimeActivity.this.finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_activity_set_time);
        // The default is 1 when the extra is absent. It matches none of the titles below, so the
        // layout title stays and the future-time check applies.
        requestType = getIntent().getIntExtra("extra_type", 1);

        TextView backBtn = findViewById(R.id.tv_title_bar_left);
        TextView textView = findViewById(R.id.tv_title_bar_center);
        backBtn.setText(R.string.str_back);
        if (requestType == 422){
            textView.setText(R.string.time_start);
        }else if (requestType == 43){
            textView.setText(R.string.time_end);
        }else if (requestType == 44){
            textView.setText(R.string.reset_start_time);
        }
        picker = findViewById(R.id.date_time_picker);
        Button confirmBtn = findViewById(R.id.bt_date_time);
        // The picker starts at the current time. Confirming without changing it returns a time
        // that is not after the check's new Date, so it passes.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        picker.setDate(c);

        backBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

}

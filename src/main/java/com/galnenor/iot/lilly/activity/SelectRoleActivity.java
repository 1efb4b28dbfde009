/*
 * Lets the user pick the sender or receiver role, stores it on the current user and opens the
 * matching main screen. onCreate loads the user, preselects the radio button for the stored role,
 * and sets the button text depending on an Intent flag. Pressing the role button calls
 * navigateNext only when the user's right is 2; otherwise a toast is shown. navigateNext picks one
 * of four screens from the role and the pro setting, saves the user, then starts the screen and
 * closes this one.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSenderActivity;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppPreferences;
import com.galnenor.iot.pro2.R;

public class SelectRoleActivity extends BaseActivity implements View.OnClickListener {
    private RadioButton             senderRadio;
    private ModuleUser              user;

    private void navigateNext() {
        Intent                      intent;
        boolean                     isPro;

        // Chooses between the pro screens and the cold-chain screens for either role.
        isPro = AppPreferences.isProChanged(getApplicationContext());

        if (senderRadio.isChecked()) {
            // Role 1 is sender and role 2 is receiver, matching the preselection done in onCreate.
            user.setUser_role(1);
            intent = isPro ? new Intent(this, SendMultipleActivity.class)
                    : new Intent(this, ColdChainSenderActivity.class);
        } else {
            user.setUser_role(2);
            intent = isPro ? new Intent(this, ReceiverActivityDefault.class)
                    : new Intent(this, ColdChainReceiverActivity.class);

        }

        // The user is saved before other activities are finished and the next screen is started.
        IoTApplication.saveUser(this, user);
        finishOtherActivities();
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_left:
                finish();
                break;

            case R.id.bt_role:
                // Only a user right of exactly 2 may change the role; any other value leaves the
                // role untouched and shows an error toast.
                if (user.getUser_right() == 2) {
                    navigateNext();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.toast_err_right, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TextView                    title_l     = null;
        TextView                    title_c     = null;
        RadioButton                 receiverRadio;
        Button                      bt_role;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_select_role);

        senderRadio     = findViewById(R.id.rbt_sender);
        receiverRadio   = findViewById(R.id.rbt_receiver);
        title_l         = findViewById(R.id.tv_title_bar_left);
        title_c         = findViewById(R.id.tv_title_bar_center);
        bt_role         = findViewById(R.id.bt_role);
        user            = IoTApplication.getUser(this);

        title_l.setText(R.string.str_cancel);
        title_c.setText(R.string.str_select_role);
        title_l.setOnClickListener(this);
        bt_role.setOnClickListener(this);

        // A stored role of 2 preselects receiver; every other value, including an unset role,
        // falls back to sender.
        if (user.getUser_role() == 2) receiverRadio.setChecked(true);
        else                          senderRadio.setChecked(true);

        // The flag only changes the button label; the click path is the same either way.
        if (getIntent()!=null && getIntent().getBooleanExtra("com.galnenor.iot.pro.EXTRA_SET_USER_ROLE", false)) {
            bt_role.setText(R.string.confirm);
        } else {
            bt_role.setText(R.string.next);
        }
    }
}

/*
 * Confirmation screen opened after the server reports the email was sent; the back text and the
 * confirm button both just close it.
 */
package com.galnenor.iot.lilly.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galnenor.iot.pro2.R;

public class SendEmailSuccessActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Both ids fall through to finish; since the sending screen finished itself, this returns
        // to the screen before it.
        switch (v.getId()) {
            case R.id.tv_title_bar_left:
            case R.id.btn_confirm:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_send_emai_success);

        TextView tvLeft = findViewById(R.id.tv_title_bar_left);
        TextView title = findViewById(R.id.tv_title_bar_center);
        Button confirm = findViewById(R.id.btn_confirm);

        tvLeft.setText(R.string.str_back);
        // Same title as the sending screen; this screen has no right-hand title action.
        title.setText(R.string.str_send_email);

        tvLeft.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }
}

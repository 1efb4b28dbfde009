/*
 * Lets the user choose the temperature unit and saves it when it changes. onCreate loads the user
 * and seeds selectedUnit from the stored unit before initUnitGroup, which checks the matching
 * radio button and keeps selectedUnit in step with the group. On confirm, a changed unit is
 * written to the user, saved, and the settings screen is reopened with "hasChangeConfig" set; the
 * screen then finishes in either case.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.pro2.R;

public class SelectUnitActivity extends BaseActivity implements View.OnClickListener {
    private ModuleUser      user;
    /**
     * 0 or 1; set only by the radio group listener and compared with the stored unit on confirm.
     */
    private int             selectedUnit;

    private void initUnitGroup() {
        RadioGroup          group;

        group   = findViewById(R.id.group_temp_unit);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the second radio button maps to 1; any other checked id maps to 0.
                if (checkedId == R.id.radio_unit_second) {
                    selectedUnit = 1;
                } else {
                    selectedUnit = 0;
                }
            }
        });
        // The stored unit is used as a child index, so unit 0 checks the first child and 1 the
        // second; an index with no child leaves nothing checked and selectedUnit keeps its seeded
        // value.
        View check = group.getChildAt(user.getTemperature_unit());

        if (check != null) {
            // Checking here fires the listener registered above, so selectedUnit is recomputed
            // from the checked button.
            group.check(check.getId());
        }
    }

    private void openSettings() {
        Intent                      intent;

        finishOtherActivities();

        intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("hasChangeConfig", true);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_left:
                finish();
                break;

            case R.id.btn_confirm:
                // For example a stored unit of 0 with the second button checked gives selectedUnit
                // 1, so the unit is saved and settings reopened; an unchanged unit just closes the
                // screen.
                if (user.getTemperature_unit() != selectedUnit) {
                    user.setTemperature_unit(selectedUnit);
                    IoTApplication.saveUser(this, user);

                    openSettings();
                }

                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        TextView                title_l;
        TextView                title_c;
        Button                  btn_confirm;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_select_unit);

        title_l     = findViewById(R.id.tv_title_bar_left);
        title_c     = findViewById(R.id.tv_title_bar_center);
        btn_confirm = findViewById(R.id.btn_confirm);

        title_l.setText(R.string.str_back);
        title_c.setText(R.string.title_select_temp_unit);

        user        = IoTApplication.getUser(this);
        // Seeded before initUnitGroup, which reads the user and may overwrite this through the
        // listener.
        selectedUnit= user.getTemperature_unit();

        initUnitGroup();

        title_l.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }
}

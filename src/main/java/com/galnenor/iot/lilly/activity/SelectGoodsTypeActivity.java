/*
 * Shows a picker of goods profiles and returns the one the user picks to the calling screen.
 * onCreate reads the profile list and a unit flag from the launching Intent, then fillTypePicker
 * builds one label per profile with its temperature range in Fahrenheit or Celsius. onClick on the
 * OK button returns the profile at the picker's current index under "currProfile" with RESULT_OK.
 * Profiles must be loaded before the picker is filled, since the picker indices map straight onto
 * the list.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.widget.GoodsTypePicker;
import com.galnenor.iot.pro2.R;

import java.util.ArrayList;

public class SelectGoodsTypeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the "profiles" Intent extra; picker index i corresponds to element i, so the list
     * order must not change after fillTypePicker runs.
     */
    private ArrayList<ModuleProfile>    profiles;
    /**
     * 1 selects Fahrenheit formatting and label; any other value, including the default 0, selects
     * Celsius.
     */
    private int                         unitType;
    private GoodsTypePicker             picker;
    private Button                      okButton;

    private void fillTypePicker() {
        String[]                        data;

        // With no profiles the OK button is disabled and the picker is left unconfigured, so
        // onClick can never index into an empty list.
        if (profiles==null || profiles.size()<=0) {
            okButton.setEnabled(false);
            return;
        }
        data = new String[profiles.size()];

        for (int i=0; i<profiles.size(); i++) {
            ModuleProfile profile = profiles.get(i);

            // version 1 profiles keep their temperature range in the trigger list
            if (profile.getVersion() == 1) {
                // The range is written back into the profile object itself, so the parcel returned
                // on OK carries it too; if several type-0 triggers exist, the last one wins.
                for (ModuleProfileTrigger rule : AppUtils.parseTriggers(profile.getContent())) {
                    if (rule.getType() == 0) {
                        profile.setLow_temperature(rule.getTemp());
                        profile.setHigh_temperature(rule.getTemp_second());
                    }
                }
            }

            if (unitType == 1) {
                // For example a profile named "A" with range 2 and 8 gives "A \t " followed by the
                // two formatted values joined by "~".
                data[i] = profile.getDelivery_of_goods() + " \t " + AppUtils.formatFahrenheit(profile.getLow_temperature()) + "~" + AppUtils.formatFahrenheit(profile.getHigh_temperature());
            } else {
                data[i] = profile.getDelivery_of_goods() + " \t " + AppUtils.formatCelsius(profile.getLow_temperature()) + "~" + AppUtils.formatCelsius(profile.getHigh_temperature());
            }
        }

        picker.setDisplayedValues(data);
        picker.setMinValue(0);
        // Max is length minus one because the picker's value is used directly as a list index in
        // onClick.
        picker.setMaxValue(data.length - 1);
        picker.setLabel(getResources().getString(unitType==1?R.string.unit_ascii_f:R.string.unit_ascii_c));
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // Back closes the screen without setting a result.
                case R.id.tv_title_bar_left:
                    break;

                // Returns the profile under the selected index, including any range copied from
                // its triggers in fillTypePicker.
                case R.id.bt_ok:
                    Bundle              bundle;
                    Intent              intent;

                    bundle = new Bundle();
                    intent = new Intent();
                    ModuleProfile profile = profiles.get(picker.getValue());
                    bundle.putParcelable("currProfile", profile);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    break;

                default:
                    // Clicks from other views return before finish, so the screen stays open.
                    return;
            }

            this.finish();
        } catch (Exception e) {
            // A failure while building the result skips finish, leaving the screen open.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        TextView                title_l;
        TextView                title_c;

        super.onCreate(savedInstanceState);

        profiles = getIntent().getParcelableArrayListExtra("profiles");
        unitType = getIntent().getIntExtra("unit_type", 0);
        setContentView(R.layout.app_fragment_goods_type_selector);
        title_l = findViewById(R.id.tv_title_bar_left);
        title_c = findViewById(R.id.tv_title_bar_center);
        picker = findViewById(R.id.type_selector);
        okButton= findViewById(R.id.bt_ok);

        title_l.setText(R.string.str_back);
        title_c.setText(R.string.goods_type);
        title_l.setOnClickListener(this);
        okButton.setOnClickListener(this);

        fillTypePicker();
    }
}

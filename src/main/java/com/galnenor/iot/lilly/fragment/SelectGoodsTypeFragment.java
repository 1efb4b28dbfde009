/*
 * Shows a wheel picker of the goods profiles passed in the "profiles" argument and reports the
 * chosen one to the listener. onCreate reads the arguments, and onCreateView binds the views
 * before calling initPicker, so the picker and button exist when it fills them. Each entry reads
 * as the goods name, a tab and a low~high temperature range, in Fahrenheit when "unit_type" is 1
 * and Celsius otherwise. Back and confirm both report code 14: back with no bundle, confirm with
 * the selected profile under "currProfile".
 */
package com.galnenor.iot.lilly.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.widget.GoodsTypePicker;
import com.galnenor.iot.pro2.R;

import java.util.ArrayList;

/**
 * 选择物品类型
 */
public class SelectGoodsTypeFragment extends BaseFragment implements View.OnClickListener {

    private Button confirmButton;
    private GoodsTypePicker goodsTypePicker;

    private ArrayList<ModuleProfile> profiles;
    private int unitType;

    /**
     * With a null or empty list, the picker is left unfilled and confirm is disabled, so the
     * confirm handler never has to index an empty list.
     */
    private void initPicker() {
        if (profiles != null && profiles.size() > 0) {
            String[] summary = new String[profiles.size()];
            for (int i = 0; i < profiles.size(); i++) {
                ModuleProfile profile = profiles.get(i);
                // 如果是版本1，需要从触发器中获取温度范围
                if (profile.getVersion() == 1) {
                    // The range is written onto the shared profile object itself, so the profile
                    // returned on confirm carries it too; if several type-0 triggers exist, the
                    // last one wins.
                    for (ModuleProfileTrigger trigger : AppUtils.parseTriggers(profile.getContent())) {
                        if (trigger.getType() == 0) {
                            // 根据类型为0的触发器，设置最低温和最高温
                            profile.setLow_temperature(trigger.getTemp());
                            profile.setHigh_temperature(trigger.getTemp_second());
                        }
                    }
                }
                // A missing "unit_type" argument defaults to 0, so Celsius is used unless 1 was
                // passed.
                if (unitType == 1) {
                    summary[i] = profile.getDelivery_of_goods() + " \t "
                            + AppUtils.formatFahrenheit(profile.getLow_temperature()) + "~" + AppUtils.formatFahrenheit(profile.getHigh_temperature());
                } else {
                    summary[i] = profile.getDelivery_of_goods() + " \t "
                            + AppUtils.formatCelsius(profile.getLow_temperature()) + "~" + AppUtils.formatCelsius(profile.getHigh_temperature());
                }
            }
            goodsTypePicker.setDisplayedValues(summary);
            goodsTypePicker.setMinValue(0);
            // The range 0..n-1 lines up with the order of summary and profiles, so getValue() can
            // index profiles directly; for 3 profiles the picker runs 0 to 2.
            goodsTypePicker.setMaxValue(summary.length - 1);
            goodsTypePicker.setLabel(unitType == 1 ?
                    getResources().getString(R.string.unit_ascii_f) : getResources().getString(R.string.unit_ascii_c));
        } else {
            confirmButton.setEnabled(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            profiles = bundle.getParcelableArrayList("profiles");
            unitType = bundle.getInt("unit_type", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_fragment_goods_type_selector, container, false);
        TextView tv_back = view.findViewById(R.id.tv_title_bar_left);
        TextView tv_title = view.findViewById(R.id.tv_title_bar_center);
        goodsTypePicker = view.findViewById(R.id.type_selector);
        confirmButton = view.findViewById(R.id.bt_ok);

        tv_back.setText(R.string.str_back);
        tv_title.setText(R.string.goods_type);

        tv_back.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        initPicker();
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any exception raised while reporting, for example when no listener is attached, is
        // printed and the click is dropped.
        try {
            switch (v.getId()) {
                case R.id.tv_title_bar_left:
                    getListener().onDataLoaded(14, null);
                    break;
                case R.id.bt_ok:
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("currProfile", profiles.get(goodsTypePicker.getValue()));
                    getListener().onDataLoaded(14, bundle);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

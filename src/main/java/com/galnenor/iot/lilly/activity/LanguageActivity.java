/*
 * Lets the user pick the app language from a radio group, stores the choice on the shared user
 * record and applies the new resource locale at once. onCreate checks the radio button that
 * matches the stored language code. The change listener then turns the checked button back into a
 * code, saves the user and calls changeLanguage. changeLanguage sets the configuration locale and
 * hands off to returnToSettings, which restarts the settings screen with a flag marking the
 * configuration change.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.ConditionalLog;
import com.galnenor.iot.pro2.R;

import java.util.Locale;

public class LanguageActivity extends BaseActivity {
    /**
     * Loaded from IoTApplication in onCreate and changed by the change listener, then saved back
     * as the same instance, so its language field drives both the checked button and
     * changeLanguage.
     */
    private ModuleUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_language);
        TextView title_bar_center_title = findViewById(R.id.tv_title_bar_center);
        title_bar_center_title.setText(R.string.language);
        TextView title_bar_back = findViewById(R.id.tv_title_bar_left);
        title_bar_back.setText(R.string.str_back);
        title_bar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        RadioButton tv_system = findViewById(R.id.tv_system);
        RadioButton tv_cn = findViewById(R.id.tv_cn);
        RadioButton tv_en = findViewById(R.id.tv_en);
        RadioButton tv_tw = findViewById(R.id.tv_tw);
        RadioButton tv_jp = findViewById(R.id.tv_jp);
        RadioGroup rg_language = findViewById(R.id.rg_language);
        user = IoTApplication.getUser(this);
        // Language codes: 4 system, 1 simplified Chinese, 2 English, 3 traditional Chinese, 5 Japanese
        if (4 == user.getLanguage()) {
            tv_system.setChecked(true);
        } else if (1 == user.getLanguage()) {
            tv_cn.setChecked(true);
        } else if (2 == user.getLanguage()) {
            tv_en.setChecked(true);
        } else if (3 == user.getLanguage()) {
            tv_tw.setChecked(true);
        } else if (5 == user.getLanguage()) {
            tv_jp.setChecked(true);
        }
        // The listener is attached only after the initial setChecked call, so restoring the saved
        // choice does not save the user or restart settings.
        rg_language.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.tv_system) {
                    user.setLanguage(4);
                } else if (checkedId == R.id.tv_cn) {
                    user.setLanguage(1);
                } else if (checkedId == R.id.tv_en) {
                    user.setLanguage(2);
                } else if (checkedId == R.id.tv_tw) {
                    user.setLanguage(3);
                } else if (checkedId == R.id.tv_jp) {
                    user.setLanguage(5);
                }
                Log.i("LogUtils", "user.getLanguage(): " + user.getLanguage());
                // Saving comes before changeLanguage because changeLanguage ends this activity and
                // starts SettingsActivity, so the new code must already be stored.
                IoTApplication.saveUser(getApplicationContext(), user);
                changeLanguage(user.getLanguage());
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void changeLanguage(int languageType) {
        Configuration configuration = getResources().getConfiguration();
        // Code 4 restores IoTApplication.currentLocale instead of a fixed locale; an unknown code
        // leaves the locale as it was, so code 6 would only log and restart settings.
        if (4 == languageType) {
            configuration.locale = IoTApplication.currentLocale;
        } else if (1 == languageType) {
            configuration.locale = Locale.CHINA;
        } else if (2 == languageType) {
            configuration.locale = Locale.ENGLISH;
        } else if (3 == languageType) {
            configuration.locale = Locale.TAIWAN;
        } else if (5 == languageType) {
            configuration.locale = Locale.JAPAN;
        }
        Log.i("LogUtils", "changeLanguage: " + configuration.locale.getDisplayLanguage());
        ConditionalLog.log("updateLanguage languageType : -- " + languageType);
        // The locale is written into the Configuration object returned by getResources, and
        // setConfiguration is then given this activity to apply it.
        setConfiguration(this);
        returnToSettings();
    }

    /**
     * finishOtherActivities runs first, then SettingsActivity starts with hasChangeConfig set to
     * true and this activity finishes, so settings is the screen shown after any language change.
     */
    private void returnToSettings() {
        finishOtherActivities();
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("hasChangeConfig", true);
        startActivity(intent);
        finish();
    }
}

/*
 * Tests three small screens on their own, each started through Robolectric with the extras a
 * caller would pass and read back through its result intent. The safe-limit screen and the
 * goods-type picker must return the value picked; the goods-type picker must also label each
 * profile's band in the signed-in user's unit. The time and date pickers must keep a date that
 * lies a year back, and must reject an impossible day. The tag-confirm screen must show its title
 * and close from the title bar.
 */
package com.galnenor.iot.lilly.coldchain;

import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.click;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.setUpPhone;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.signIn;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galnenor.iot.lilly.activity.SetTimeActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainMmcConfirmActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSelectGoodsTypeActivity;
import com.galnenor.iot.lilly.coldchain.activity.SetSafeTempActivity;
import com.galnenor.iot.lilly.coldchain.bean.ColdChainProfileBean;
import com.galnenor.iot.lilly.coldchain.bean.Content;
import com.galnenor.iot.lilly.widget.GoodsTypePicker;
import com.galnenor.iot.pro2.R;
import com.velviria.miaomiaoce.iot.numberpicker.AlertTempPicker;
import com.velviria.miaomiaoce.iot.numberpicker.DatePicker;
import com.velviria.miaomiaoce.iot.numberpicker.DateTimePicker;
import com.velviria.miaomiaoce.iot.numberpicker.IdRes;
import com.velviria.miaomiaoce.iot.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

// The small screens: a safe limit and a goods type picked and returned; the tag-confirm title bar.
@RunWith(RobolectricTestRunner.class)
public class ColdChainPickerJobsTest {

    @Before
    public void setUp() {
        // Gives each test a fresh database and Bluetooth switched on.
        setUpPhone();
    }

    /**
     * A goods profile with no triggers and only the fields the picker reads set: id, name and the
     * low and high limits in °C.
     */
    private static ColdChainProfileBean profile(int id, String goods, float low, float high) {
        return new ColdChainProfileBean(new Content(new ArrayList<>()), "2024-01-01 00:00:00", 0, goods, "", high, low,
                goods, id, 5f, 0);
    }

    @Test
    public void returnsThePickedSafeLimitAndGoodsType() {
        // The lower limit as the trial asks for it, picked at 3.5 °C.
        SetSafeTempActivity limit = Robolectric.buildActivity(SetSafeTempActivity.class,
                new Intent().putExtra("set_high", false).putExtra("value", 2f)).setup().get();
        ((AlertTempPicker) limit.findViewById(R.id.alertpicker)).setValue(3.5f);
        // The screen returns the value picked on the wheel, 3.5, and not the 2 it was started
        // with.
        click(limit, R.id.bt_temp);
        assertEquals(Activity.RESULT_OK, shadowOf(limit).getResultCode());
        assertEquals(3.5f, shadowOf(limit).getResultIntent().getFloatExtra("value", 0f), 0.001f);
        // "set_high" is echoed back as false, so the caller can tell which limit the result
        // belongs to.
        assertFalse(shadowOf(limit).getResultIntent().getBooleanExtra("set_high", true));

        // The second of two goods types, listed in the user's unit.
        signIn("none", "sender", 1);
        ArrayList<ColdChainProfileBean> profiles = new ArrayList<>();
        profiles.add(profile(1, "Vaccines", 2f, 8f));
        profiles.add(profile(2, "Frozen goods", -25f, -15f));
        ColdChainSelectGoodsTypeActivity goods = Robolectric.buildActivity(ColdChainSelectGoodsTypeActivity.class,
                new Intent().putParcelableArrayListExtra("profiles", profiles)).setup().get();
        GoodsTypePicker picker = goods.findViewById(R.id.type_selector);
        // -25 °C × 1.8 + 32 = -13.0 °F and -15 °C gives 5.0 °F, so the second entry reads
        // -13.0~5.0 after a tab.
        assertEquals("Frozen goods \t -13.0~5.0", picker.getDisplayedValues()[1]);
        // The picker index is zero-based, so 1 selects "Frozen goods".
        picker.setValue(1);
        click(goods, R.id.bt_ok);
        ColdChainProfileBean picked = shadowOf(goods).getResultIntent().getParcelableExtra("currProfile");
        // The whole profile is returned, and its id 2 shows that the second entry came back.
        assertEquals(2, picked.getProfile_id());
    }

    @Test
    public void keepsTheLimitAndDatesItIsGiven() {
        // A user in °F confirms the upper limit of 8 °C unchanged.
        signIn("none", "sender", 1);
        SetSafeTempActivity limit = Robolectric.buildActivity(SetSafeTempActivity.class,
                new Intent().putExtra("set_high", true).putExtra("value", 8f)).setup().get();
        click(limit, R.id.bt_temp);
        // For a °F user, 8 °C goes out as 46.4 °F and must come back as 8 °C, within 0.01, when
        // the user confirms it unchanged.
        assertEquals(8f, shadowOf(limit).getResultIntent().getFloatExtra("value", 0f), 0.01f);

        // A time in the previous year set on the time picker comes back in that year.
        Calendar lastYear = Calendar.getInstance();
        // One year back, to check that the picker does not clamp the year to the current one.
        lastYear.add(Calendar.YEAR, -1);
        SetTimeActivity time = Robolectric.buildActivity(SetTimeActivity.class,
                new Intent().putExtra("extra_type", 422)).setup().get();
        ((DateTimePicker) time.findViewById(R.id.date_time_picker)).setDate(lastYear);
        click(time, R.id.bt_date_time);
        Calendar picked = (Calendar) shadowOf(time).getResultIntent().getSerializableExtra("extra_value");
        // The result is a Calendar sent as a Serializable extra under "extra_value", and it keeps
        // the year that was set.
        assertEquals(lastYear.get(Calendar.YEAR), picked.get(Calendar.YEAR));

        // 30 February is no date.
        DatePicker date = new DatePicker(limit, null);
        ((NumberPicker) date.findViewById(IdRes.first)).setValue(lastYear.get(Calendar.YEAR));
        ((NumberPicker) date.findViewById(IdRes.second)).setValue(2);
        ((NumberPicker) date.findViewById(IdRes.third)).setValue(30);
        // The three wheels accept the day 30 on their own, so only getValue catches the impossible
        // date, and it answers null.
        assertNull(date.getValue());
    }

    @Test
    public void tagConfirmScreenShowsItsTitleAndCloses() {
        ColdChainMmcConfirmActivity confirm = Robolectric.buildActivity(ColdChainMmcConfirmActivity.class,
                new Intent()).setup().get();
        assertEquals(confirm.getString(R.string.confirm_mmc_title), text(confirm, R.id.tv_title_bar_center));
        click(confirm, R.id.tv_title_bar_left);
        // The left title-bar item only finishes the screen; no result is checked.
        assertTrue(confirm.isFinishing());
    }
}

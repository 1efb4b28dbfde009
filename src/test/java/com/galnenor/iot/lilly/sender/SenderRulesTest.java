/*
 * Checks one rule of the add-shipment screen, using SenderStage's helpers to fill in and submit
 * the form: a shipment number longer than 99 characters is cut to 99, and a toast reports the
 * limit.
 */
package com.galnenor.iot.lilly.sender;

import static com.galnenor.iot.lilly.sender.SenderStage.click;
import static com.galnenor.iot.lilly.sender.SenderStage.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.activity.SendAddShipmentActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.pro2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Rules the sender jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SenderRulesTest {
    @Rule
    public CloudServerRule cloud = new CloudServerRule();
    private SenderStage stage;

    @Before
    public void setUp() throws Exception {
        // A new stage is built for each test, because its constructor clears the database
        // singleton and signs the sender in again with this test's cloud rule server.
        stage = new SenderStage(cloud);
    }

    @Test
    public void aShipmentNumberLongerThan99IsCutTo99() {
        // 120 digits is 21 past the limit, so a cut shows in the result length.
        char[] digits = new char[120];
        Arrays.fill(digits, '7');
        SendAddShipmentActivity add = Robolectric.buildActivity(SendAddShipmentActivity.class).setup().get();
        View form = add.getWindow().getDecorView();
        // The shipment number is typed into the et_courier_id field, and bt_order submits it.
        type(form, R.id.et_courier_id, new String(digits));
        click(form, R.id.bt_order);

        // The screen sets its order as the parcelable extra order on its result intent, and the
        // shadow reads it back from there.
        ModuleOrder order = shadowOf(add).getResultIntent().getParcelableExtra("order");
        assertEquals(99, order.getNumber().length());
        // The toast must be the string resource formatted with the same limit of 99.
        assertEquals(stage.app.getString(R.string.toast_num_too_long, 99), ShadowToast.getTextOfLatestToast());
    }
}

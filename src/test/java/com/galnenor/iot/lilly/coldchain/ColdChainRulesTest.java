/*
 * Checks the refusals, automatic choices and report arithmetic behind the cold-chain screens,
 * against a server seeded with two accounts, one goods-type profile and a device put in service
 * 400 days ago. Three tests drive the sender and receiver activities under Robolectric through the
 * ColdChainJobSupport helpers and assert on fields, dialogs, toasts and which screens were
 * requested. The last test calls ColdChainReportBuilder directly with synthetic readings and
 * checks levels, counts, averages and zone results. Because JUnit builds a new test instance per
 * method, every test gets its own freshly seeded server.
 */
package com.galnenor.iot.lilly.coldchain;

import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.allow;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.click;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.pressDialogButton;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.sentShipment;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.setUpPhone;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.signIn;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.startedForResult;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.text;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSendConfigActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSenderActivity;
import com.galnenor.iot.lilly.coldchain.bean.ColdChainReportBean;
import com.galnenor.iot.lilly.coldchain.bean.Trigger;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.report.ColdChainReportBuilder;
import com.galnenor.iot.lilly.util.Level;
import com.galnenor.iot.pro2.R;

import coldchain.server.CloudServer;
import coldchain.tag.TemperatureTag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

// The rules the cold-chain jobs rest on: refusals, branches and the report's statistics and zones.
@RunWith(RobolectricTestRunner.class)
public class ColdChainRulesTest {
    /**
     * Milliseconds in a day, used to backdate the old device by 400 days and the in-transit
     * shipment by one.
     */
    private static final long DAY = 86_400_000L;

    /**
     * The initialiser runs once per test instance, so each test starts from the seeding below and
     * sees no earlier test's shipments.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule(serverWithAnOldTag());

    /** One goods-type profile only, and a tag in service for 400 days: past the 370-day limit. */
    private static CloudServer serverWithAnOldTag() {
        CloudServer server = new CloudServer();
        // The sender account gets 1 in the fourth argument and the receiver 0; the sign-ins below
        // pick between them by name.
        server.addAccount("sender", "sender@example.com", "sender123", 1, "Example Logistics");
        server.addAccount("receiver", "receiver@example.com", "receiver123", 0, "Example Pharmacy");
        // The single profile "Vaccines" has the bounds 2 and 8, which the goods-type test expects
        // as 35.6~46.4 °F (2 × 1.8 + 32 and 8 × 1.8 + 32).
        server.addProfile(1, "Vaccines", 2f, 8f, 5f, 0, 0, null);
        // Device 51's service start lies 400 days back, which is why its config screen shows the
        // expired tip and refuses confirmation.
        server.addDevice("AABBCCDDEE51", System.currentTimeMillis() - 400 * DAY);
        return server;
    }

    /**
     * Signs in as sender, opens the sender screen and types the id, which starts the screen's
     * lookup; what the lookup leads to (a dialog or a config request) is up to each caller to
     * assert.
     */
    private ColdChainSenderActivity senderWithDevice(String id) {
        setUpPhone();
        signIn(cloud.server().signIn("sender"), "sender", 0);
        ColdChainSenderActivity sender = Robolectric.buildActivity(ColdChainSenderActivity.class).setup().get();
        allow(sender);
        ((EditText) sender.findViewById(R.id.et_mmc_id)).setText(id);
        return sender;
    }

    @Test
    public void aTagInTransitIsRefusedAndATooOldTagCannotBeConfirmed() {
        setUpPhone();
        // A shipment sent a day ago leaves device 50 in transit when its id is typed in the next
        // step.
        sentShipment(cloud.server(), "AABBCCDDEE50", "SF5000", System.currentTimeMillis() - DAY);
        ColdChainSenderActivity sender = senderWithDevice("AABBCCDDEE50");
        // In transit: the tip, and OK frees the device field again.
        pressDialogButton(sender, sender.getString(R.string.str_btn_sure));
        assertEquals("", text(sender, R.id.et_mmc_id));
        assertTrue(sender.findViewById(R.id.et_mmc_id).isEnabled());
        // No config screen is requested for a device that already carries a shipment.
        assertNull(shadowOf(sender).getNextStartedActivityForResult());

        // Device 51 advertises so that the config screen can read it; the finally block switches
        // it off even when an assertion fails, so it cannot keep advertising into later tests.
        TemperatureTag tag = new TemperatureTag("AA:BB:CC:DD:EE:51").type(0xC1C4).temperature(5f).settings(0, 4).switchOn();
        try {
            ((EditText) sender.findViewById(R.id.et_mmc_id)).setText("AABBCCDDEE51");
            // The new id has no open order, so the sender asks for the config screen; its intent
            // carries the id into the config activity built next.
            ShadowActivity.IntentForResult asked = startedForResult(sender, ColdChainSendConfigActivity.class);
            ColdChainSendConfigActivity config = Robolectric.buildActivity(ColdChainSendConfigActivity.class,
                    asked.intent).setup().get();
            // Confirm becomes enabled only after the tag has been read, so the checks below wait
            // for it.
            waitFor(() -> config.findViewById(R.id.bt_confirm).isEnabled());
            assertEquals(View.VISIBLE, config.findViewById(R.id.tv_expired_tips).getVisibility());
            click(config, R.id.bt_confirm);
            // The refusal keeps the config screen open rather than finishing it with a result.
            assertFalse(config.isFinishing());
            assertEquals(config.getString(R.string.device_too_long), ShadowToast.getTextOfLatestToast());
        } finally {
            tag.switchOff();
        }
    }

    @Test
    public void theOnlyGoodsTypeIsAppliedWithoutAsking() {
        setUpPhone();
        // This sign-in passes 1 rather than 0 as its third argument.
        signIn(cloud.server().signIn("sender"), "sender", 1);
        ColdChainSenderActivity sender = Robolectric.buildActivity(ColdChainSenderActivity.class).setup().get();
        allow(sender);
        click(sender, R.id.tv_goods_type);
        // The goods type is filled in asynchronously, so the test waits for non-empty text before
        // comparing it.
        waitFor(() -> !text(sender, R.id.tv_goods_type).isEmpty());
        assertEquals("Vaccines", text(sender, R.id.tv_goods_type));
        assertEquals("35.6~46.4 °F", text(sender, R.id.tv_goods_temp_range));
        // With one profile no picker screen is started, unlike the two-profile case in the sender
        // job test.
        assertNull(shadowOf(sender).getNextStartedActivityForResult());
    }

    @Test
    public void aShipmentLookedUpByNumberThatNobodySentOpensNothing() {
        setUpPhone();
        signIn(cloud.server().signIn("receiver"), "receiver", 0);
        ColdChainReceiverActivity receiver = Robolectric.buildActivity(ColdChainReceiverActivity.class).setup().get();
        allow(receiver);
        EditText number = receiver.findViewById(R.id.et_courier_id);
        number.setText("SF5999");
        // Pressing Done on the keyboard triggers the lookup by courier number; SF5999 was never
        // sent, so the lookup finds nothing.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pressDialogButton(receiver, receiver.getString(R.string.str_btn_sure));
        // Without a device id there is no tag to register the shipment on.
        assertNull(shadowOf(receiver).getNextStartedActivity());
        // After the dialog is dismissed the number field is cleared, ready for another entry.
        assertEquals("", text(receiver, R.id.et_courier_id));
    }

    /**
     * Builds readings with sequence numbers from 0 and times 300 s apart, a 5-minute spacing that
     * matches the 5f interval passed to buildReport.
     */
    private static ArrayList<ModuleTemperature> readings(float... celsius) {
        ArrayList<ModuleTemperature> temps = new ArrayList<>();
        for (int i = 0; i < celsius.length; i++) {
            ModuleTemperature t = new ModuleTemperature();
            t.setSeq_no(i);
            t.setTemperature(celsius[i]);
            // Reading i gets time 1_700_000_000 + 300·i, so the second reading (index 1) is at
            // 1_700_000_300, which is the expected first alarm.
            t.setTime(1_700_000_000L + i * 300L);
            temps.add(t);
        }
        return temps;
    }

    @Test
    public void reportStatisticsLevelsAndZones() {
        // The builder is a shared singleton, so each build's bean is read right after that build,
        // before the next call.
        ColdChainReportBuilder builder = ColdChainReportBuilder.INSTANCE;
        // Without a profile: thresholds 2~8 with the 0.05 margin, MKT of a constant 25 °C is 25.
        builder.buildReport(readings(25f, 25f), 0, "", 30f, 2f, 5f, "M", 1, "N", "", "", 5f, 0, 0L, 1L, null);
        assertEquals(25f, builder.getColdChainReportBean().getMkt(), 0.01f);
        // 8.04 lies within the 0.05 margin above 8 and counts as M, 8.1 is H and 1.9 is L, giving
        // one high, one low and two abnormal readings.
        builder.buildReport(readings(8.04f, 8.1f, 1.9f, 5f), 0, "", 8f, 2f, 5f, "M", 1, "N", "", "", 5f, 0, 0L, 1L, null);
        ColdChainReportBean plain = builder.getColdChainReportBean();
        assertEquals(Level.M, plain.getAllData().get(0).getLevel());
        assertEquals(Level.H, plain.getAllData().get(1).getLevel());
        assertEquals(Level.L, plain.getAllData().get(2).getLevel());
        assertEquals(1, plain.getHighTimes());
        assertEquals(1, plain.getLowTimes());
        assertEquals(2, plain.getAbnormalTimes());
        assertEquals(1_700_000_300L, plain.getFirstAlarm());
        assertEquals(8.1f, plain.getHighestTemp(), 0.001f);
        assertEquals(1.9f, plain.getLowestTemp(), 0.001f);
        // (8.04 + 8.1 + 1.9 + 5) / 4 = 23.04 / 4 = 5.76.
        assertEquals(5.76f, plain.getAverage(), 0.001f);

        // A profile: the ideal band, and 10 minutes out of 0..4 °C at a 5-minute interval.
        String profile = "{\"triggers\":[{\"type\":0,\"symbol1\":1,\"temp1\":2,\"symbol2\":1,\"temp2\":8},"
                + "{\"type\":3,\"symbol1\":0,\"temp1\":0,\"symbol2\":0,\"temp2\":4,\"duration\":10}]}";
        builder.buildReport(readings(5f, 3f, 3f, 3f, 6f, 3f), 1, profile, 8f, 2f, 5f, "M", 1, "N", "", "", 5f, 0, 0L, 1L, null);
        ColdChainReportBean zoned = builder.getColdChainReportBean();
        Trigger ideal = zoned.getProfile().getTriggers().get(0);
        Trigger band = zoned.getProfile().getTriggers().get(1);
        // All six readings lie within 2~8 as one unbroken run, so the ideal band has six counts
        // and one event.
        assertEquals(6, ideal.getCount());
        assertEquals(1, ideal.getEvents());
        // Readings 3, 3, 3 (indices 1–3) and 3 (index 5) fall in 0..4, split by the 6 at index 4:
        // four counts in two events.
        assertEquals(4, band.getCount());
        assertEquals(2, band.getEvents());
        // The third reading in the band passes 10 minutes (3 × 5 > 10).
        assertEquals(1_700_000_900L, band.getTime());
        assertTrue(zoned.isAbnormal());
    }
}

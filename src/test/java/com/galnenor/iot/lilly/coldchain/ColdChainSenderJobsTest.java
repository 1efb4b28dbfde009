/*
 * Runs the sender's registration against a fresh server, signed in as sender, with a
 * TemperatureTag advertising on MAC. One test feeds the config screen corrupted advertisements
 * before a readable one, to show that confirmation waits for a readable tag. The other walks the
 * whole job: tag confirmed on the config screen, goods type picked, number generated, receiver
 * chosen, order placed. It then checks the tag's new logging interval, the server's stored order,
 * the SQLite row and the success screen. Each answering screen is built from the intent the sender
 * requested, and its result is handed back through answer.
 */
package com.galnenor.iot.lilly.coldchain;

import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.allow;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.click;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.setUpPhone;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.signIn;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.startedScreen;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.startedForResult;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.text;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.widget.EditText;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.api.ApiClient;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSelectGoodsTypeActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSendConfigActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSendResultSuccessActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSenderActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.widget.GoodsTypePicker;
import com.galnenor.iot.pro2.R;

import coldchain.server.StoredOrder;
import coldchain.tag.TemperatureTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// The sender's job: a tag and a shipment registered from ColdChainSenderActivity.
@RunWith(RobolectricTestRunner.class)
public class ColdChainSenderJobsTest {
    /**
     * The colon form of the device id AABBCCDDEE10 that the tests type and pass as mmcID.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:10";

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * Reassigned by the first test, so tearDown always switches off whichever tag is current.
     */
    private TemperatureTag tag;

    @Before
    public void setUp() {
        setUpPhone();
        signIn(cloud.server().signIn("sender"), "sender", 0);
        ApiClient.INSTANCE.setApiRegion(0);
        // settings(0, 4) starts the tag logging every 4 half-minute units (2 minutes); placing the
        // order rewrites this to 10.
        tag = new TemperatureTag(MAC).type(0xC1C4).battery(87).temperature(5.5f)
                .model("MOT-U201").softwareVersion("V3.1.0").settings(0, 4).switchOn();
    }

    @After
    public void tearDown() {
        // Without this the tag would keep advertising on the same MAC into the next test.
        tag.switchOff();
    }

    /** Hands the started screen's result back to the screen that asked for it. */
    private static void answer(Activity asker, ShadowActivity.IntentForResult asked, Activity answering) {
        shadowOf(asker).receiveResult(asked.intent, shadowOf(answering).getResultCode(),
                shadowOf(answering).getResultIntent());
    }

    @Test
    public void confirmsTheTagAfterAnAdvertisementItCannotRead() {
        // The default tag goes off first, so only the overriding tag below advertises on MAC.
        tag.switchOff();
        AtomicBoolean unreadable = new AtomicBoolean(true);
        // Counts corrupted advertisements, so the test can prove that some reached the scan before
        // readable ones were allowed.
        AtomicInteger sent = new AtomicInteger();
        tag = new TemperatureTag(MAC) {
            @Override
            public synchronized byte[] advertisement() {
                byte[] bytes = super.advertisement();
                if (unreadable.get()) {
                    // Another MAC in the manufacturer data than the one the tag sends from.
                    bytes[11] = 0;
                    sent.incrementAndGet();
                }
                return bytes;
            }
        }.type(0xC1C4).battery(87).temperature(5.5f).settings(0, 4).switchOn();

        // Location permissions are granted up front, since the config screen is opened directly
        // here rather than through the sender's prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ColdChainSendConfigActivity config = Robolectric.buildActivity(ColdChainSendConfigActivity.class,
                new Intent().putExtra("mmcID", "AABBCCDDEE10")).setup().get();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The advertisement count only matters once the screen's scan is running.
        waitFor(() -> !shadowOf(scanner).getActiveScans().isEmpty());
        int before = sent.get();
        // More than one corrupted advertisement after the scan began shows that the screen
        // received and passed over unreadable data before the flag is cleared.
        waitFor(() -> sent.get() > before + 1);
        unreadable.set(false);
        waitFor(() -> config.findViewById(R.id.bt_confirm).isEnabled());
        // The shown temperature comes from the first readable advertisement, the tag's 5.5.
        assertEquals("5.5℃", text(config, R.id.tv_now_temp));
    }

    @Test
    public void registersAShipmentOnTheTag() {
        ColdChainSenderActivity sender = Robolectric.buildActivity(ColdChainSenderActivity.class).setup().get();
        allow(sender);

        // The device id typed: no open order, so the tag is confirmed on the config screen.
        ((EditText) sender.findViewById(R.id.et_mmc_id)).setText("AABBCCDDEE10");
        // Typing the id requests the config screen for result; the returned intent carries the id
        // the config activity needs.
        ShadowActivity.IntentForResult asked = startedForResult(sender, ColdChainSendConfigActivity.class);
        ColdChainSendConfigActivity config = Robolectric.buildActivity(ColdChainSendConfigActivity.class,
                asked.intent).setup().get();
        waitFor(() -> config.findViewById(R.id.bt_confirm).isEnabled());
        click(config, R.id.bt_confirm);
        // The sender only shows the tag's temperature once the confirm result is handed back.
        answer(sender, asked, config);
        assertEquals("5.5℃", text(sender, R.id.tv_now_temp));

        // Two profiles on the server: the goods type is picked on its own screen.
        click(sender, R.id.tv_goods_type);
        asked = startedForResult(sender, ColdChainSelectGoodsTypeActivity.class);
        ColdChainSelectGoodsTypeActivity goods = Robolectric.buildActivity(ColdChainSelectGoodsTypeActivity.class,
                asked.intent).setup().get();
        ((GoodsTypePicker) goods.findViewById(R.id.type_selector)).setValue(0);
        click(goods, R.id.bt_ok);
        answer(sender, asked, goods);
        assertEquals("Vaccines", text(sender, R.id.tv_goods_type));

        click(sender, R.id.btn_create_number);
        // The generated number is read back here to compare with the stored order and the success
        // screen.
        String number = text(sender, R.id.et_courier_id);
        click(sender, R.id.tv_receiver);
        // The receiver picker is never built; its result is supplied directly with the "content"
        // extra the sender reads.
        shadowOf(sender).receiveResult(shadowOf(sender).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("content", "City Clinic"));

        click(sender, R.id.bt_order);
        // Placing the order starts the success screen; its intent is kept to build that screen at
        // the end.
        Intent done = startedScreen(sender, ColdChainSendResultSuccessActivity.class);

        // The tag logs every 5 minutes (10 half-minutes), the server and SQLite hold the order.
        assertEquals(10, tag.intervalUnits());
        List<StoredOrder> orders = cloud.server().getOrders();
        assertEquals(1, orders.size());
        StoredOrder stored = orders.get(0);
        assertEquals("AABBCCDDEE10", stored.getMac());
        assertEquals(number, stored.getNumber());
        assertEquals("sender", stored.getSendUser());
        // The local row is looked up by device id and courier number and must carry the server's
        // order id as a string.
        ModuleOrder saved = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).findOrder(1, "AABBCCDDEE10", number);
        assertEquals(String.valueOf(stored.getOrderId()), saved.getOrder_id());
        assertEquals("City Clinic", saved.getClient_id());
        assertEquals("MOT-U201", saved.getModel_num());

        ColdChainSendResultSuccessActivity result = Robolectric.buildActivity(ColdChainSendResultSuccessActivity.class,
                done).setup().get();
        assertEquals(number, text(result, R.id.tv_express));
        assertEquals("Vaccines", text(result, R.id.tv_goods_type));
        assertEquals("City Clinic", text(result, R.id.tv_receiver_small));
    }
}

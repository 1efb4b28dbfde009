/*
 * Robolectric tests that drive the receiver's record screens against the fake cloud server that
 * CloudServerRule provides. Each test first seeds the signed-in user and stored records through
 * ReceiverKit and then builds LocalRecordActivity or SendEmailActivity. It clicks through the
 * screens and checks the views, the rows in the DatabaseManager singleton, the commands taken by
 * the recording printer service, or the report requests the server received. Work finishes off the
 * test thread, so every step that loads, deletes or uploads is followed by loopUntil or a
 * main-looper idle before anything is read.
 */
package com.galnenor.iot.lilly.receiver;

import static com.galnenor.iot.lilly.receiver.ReceiverKit.INTERVAL_MS;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.MAC;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.app;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.loopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.activity.SendEmailActivity;
import com.galnenor.iot.lilly.activity.SendEmailSuccessActivity;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.fragment.ChartFragment;
import com.galnenor.iot.lilly.fragment.ReportFragment;
import com.galnenor.iot.lilly.service.CommitService;
import com.galnenor.iot.pro2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import coldchain.server.ReportRequest;
import handheld.printer.PrinterServiceLocator;
import handheld.printer.RecordingPrinterService;

/** Local records, the record details, chart, report, printing and e-mail of a received shipment. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverRecordsTest {
    /**
     * Each test gets its own server from this rule. Tests read the orders and report requests it
     * recorded, and one stops it so that a request fails.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /** J6: the list with its uncommitted count, a search, then deleting the row selected in the search result. */
    @Test
    public void listsSearchesAndDeletesLocalRecords() throws Exception {
        // Starts from two stored records: SF100 is committed and SF200 is not.
        FragmentActivity screen = listOfTwoRecords();
        ListView list = screen.findViewById(R.id.lv_receive_record);
        // Only SF200 of the two records is uncommitted, so the text is formatted with 1 and "50%"
        // (1 of 2).
        assertEquals(screen.getString(R.string.uncommit_left, 1, "50%"),
                ((TextView) screen.findViewById(R.id.tv_uncommit_left)).getText().toString());

        ((EditText) screen.findViewById(R.id.et_search)).setText("SF200");
        // populateItems lays out the list's child views, so getChildAt and the item listeners see
        // the filtered rows; the SF200 search leaves one row.
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        // long press selects the row, the right button deletes the selection after confirming
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        screen.findViewById(R.id.tv_title_bar_right).performClick();
        // The delete dialog is added asynchronously. The test waits for the fragment, then idles
        // the main looper so its view exists before the confirm button is clicked.
        loopUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("delete") != null);
        shadowOf(screen.getMainLooper()).idle();
        screen.getSupportFragmentManager().findFragmentByTag("delete").getView()
                .findViewById(R.id.btn_confirm_dialog).performClick();
        // Waiting on the adapter count lets the delete finish before the database is read below.
        loopUntil(() -> list.getAdapter().getCount() == 1);

        DatabaseManager db = DatabaseManager.getInstance(app());
        // SF200's order row is gone and so are its readings across the whole time range
        // 0..Long.MAX_VALUE. SF100 is still stored.
        assertNull(db.findOrder(2, MAC, "SF200"));
        assertTrue(db.getTemperatures(MAC, "SF200", 0, Long.MAX_VALUE).isEmpty());
        assertNotNull(db.findOrder(2, MAC, "SF100"));
    }

    /** J6: the record opened from a search result is the one read again on return, as stored meanwhile. */
    @Test
    public void recordOpenedFromASearchIsReadAgainOnReturn() throws Exception {
        FragmentActivity screen = listOfTwoRecords();
        ListView list = screen.findViewById(R.id.lv_receive_record);
        ((EditText) screen.findViewById(R.id.et_search)).setText("SF200");
        shadowOf(list).populateItems();
        // Opens the searched row's details; btn_chart only exists once that detail view is shown.
        shadowOf(list).performItemClick(0);
        loopUntil(() -> screen.findViewById(R.id.btn_chart) != null);
        // the upload that the network's return starts commits the record meanwhile
        app().startService(new Intent(app(), CommitService.class));
        assertTrue(ReceiverKit.runStartedCommitService());
        // Waits until the upload has committed every record, so the list must read the new state
        // when it is shown again.
        loopUntil(() -> DatabaseManager.getInstance(app()).countUncommitted() == 0);
        // Back to the list, which is laid out again so its first row can be read.
        screen.onBackPressed();
        shadowOf(list).populateItems();

        // The first row is still SF200 and no longer shows the recommit error in tv_end_time,
        // which shows the row came from a fresh read.
        assertEquals("SF200", ((TextView) list.getChildAt(0).findViewById(R.id.tv_courier_id)).getText().toString());
        assertNotEquals(screen.getString(R.string.commit_error_recommit),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_end_time)).getText().toString());
    }

    /**
     * J4 + J5: a received record's detail, its chart and report in the user's unit (°F), printed
     * on the printer, then e-mailed through the server.
     */
    @Test
    public void showsChartAndReportPrintsAndMailsIt() throws Exception {
        // The last argument 1 matches the unit 1 later sent in the report request and the °F shown
        // in the report.
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 1);
        // start is one day (86 400 000 ms) before now.
        long start = System.currentTimeMillis() - 86_400_000;
        int orderId = ReceiverKit.registerSentOrder(cloud.server(), "SF100", start);
        // Stores four readings, 4, 5, 9 and 6 °C, under the order id the server just assigned.
        ReceiverKit.storeReceived("SF100", start, String.valueOf(orderId), 1, 4f, 5f, 9f, 6f);

        FragmentActivity screen = Robolectric.buildActivity(LocalRecordActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_receive_record);
        // The list adapter is filled asynchronously, so the test waits for the single row.
        loopUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        loopUntil(() -> screen.findViewById(R.id.tv_mkt) != null);
        screen.findViewById(R.id.btn_chart).performClick();
        // Idling commits the chart fragment transaction before findFragmentById reads the
        // container; the same is done for the report below.
        shadowOf(screen.getMainLooper()).idle();
        ChartFragment chart = (ChartFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        chart.getView().findViewById(R.id.tv_title_bar_right).performClick();
        shadowOf(screen.getMainLooper()).idle();
        ReportFragment report = (ReportFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // 48.2 ℉ is the highest reading, 9 °C, converted (9 × 1.8 + 32). The data size is the four
        // readings.
        assertEquals(screen.getString(R.string.report_item_highest, "48.2\u2109"), text(report, R.id.tv_highest));
        assertEquals(screen.getString(R.string.report_item_data_size, "4"), text(report, R.id.tv_data_size));
        assertEquals(screen.getString(R.string.report_item_serial_num, MAC), text(report, R.id.tv_serial_num));
        // without triggers: above the high limit, the band, below the low limit
        assertEquals(screen.getString(R.string.report_section_higher, "46.4"), text(report, R.id.tv_section_zone0));
        // Of 4, 5, 9 and 6 °C, only 9 lies above 46.4 ℉ (8 × 1.8 + 32 = 46.4), so the first zone
        // counts 1.
        assertEquals("1", text(report, R.id.tv_section_count0));

        RecordingPrinterService printer = PrinterServiceLocator.getRecordingService();
        // The recording printer service keeps commands from earlier work, so only the commands
        // after this count are checked.
        int before = printer.getCommands().size();
        report.getView().findViewById(R.id.btn_print).performClick();
        // The text and the chart print on two threads: wait for the highest reading and the chart's closing feed.
        loopUntil(() -> {
            String sofar = printedSince(printer, before);
            return sofar.contains("48.2") && sofar.contains("feed[3]");
        });
        String printed = printedSince(printer, before);
        assertTrue(printed, printed.contains(screen.getString(R.string.title_report)));
        assertTrue(printed, printed.contains("48.2"));

        report.getView().findViewById(R.id.tv_title_bar_right).performClick();
        // getNextStartedActivity takes the intent the report screen started. Its extras go
        // unchanged into the SendEmailActivity built next.
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(SendEmailActivity.class.getName(), mail.getComponent().getClassName());
        FragmentActivity email = Robolectric.buildActivity(SendEmailActivity.class, mail).setup().get();
        ((EditText) email.findViewById(R.id.et_email)).setText("qa@example.com");
        email.findViewById(R.id.tv_title_bar_right).performClick();
        // The success screen starts only after the server has answered the mail request, so the
        // test waits for it.
        loopUntil(() -> shadowOf(email).peekNextStartedActivity() != null);
        assertEquals(SendEmailSuccessActivity.class.getName(),
                shadowOf(email).getNextStartedActivity().getComponent().getClassName());
        List<ReportRequest> requests = cloud.server().getReportRequests();
        // Exactly one request, carrying the server's order id, unit 1 and the single typed
        // address.
        assertEquals(1, requests.size());
        assertEquals(orderId, requests.get(0).getOrderId());
        assertEquals(1, requests.get(0).getUnit());
        assertEquals("[qa@example.com]", requests.get(0).getEmails().toString());
    }

    /** A report request that fails while the screen is away leaves no wait dialog when it comes back. */
    @Test
    public void aReportRequestFailingWhileAwayLeavesNoWaitDialog() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        ActivityController<SendEmailActivity> controller = Robolectric.buildActivity(SendEmailActivity.class,
                new Intent(app(), SendEmailActivity.class).putExtra("orderId", "7")).setup();
        SendEmailActivity email = controller.get();
        ((EditText) email.findViewById(R.id.et_email)).setText("qa@example.com");
        // The server is stopped before the send, so the report request fails.
        cloud.server().stop();
        email.findViewById(R.id.tv_title_bar_right).performClick();
        // The screen is paused and stopped before the failure arrives; the toast shows the failure
        // was handled while the screen was away.
        controller.pause().stop();
        loopUntil(() -> ShadowToast.getLatestToast() != null);
        // The screen comes back and pending main-looper work runs. No fragments left means no wait
        // dialog remains.
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(email.getSupportFragmentManager().getFragments().isEmpty());
    }

    /** Signs in a receiver with two stored records, SF100 committed and SF200 not, and opens their list. */
    private FragmentActivity listOfTwoRecords() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        long start = System.currentTimeMillis() - 86_400_000;
        // SF100 has order id "7" and commit flag 1, so it counts as committed.
        ReceiverKit.storeReceived("SF100", start, "7", 1, 4f, 5f);
        // SF200 is one day older than SF100, with no order id and flag 0, so it is the uncommitted
        // record.
        ReceiverKit.storeReceived("SF200", start - 86_400_000, null, 0, 4f, 5f);
        FragmentActivity screen = Robolectric.buildActivity(LocalRecordActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_receive_record);
        // Waits until both rows are loaded before handing the screen to the test.
        loopUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return screen;
    }

    /** What was printed after the first `before` commands, read from one copy while the print threads still add. */
    private static String printedSince(RecordingPrinterService printer, int before) {
        // One getCommands call, so the size and the subList come from the same list.
        List<RecordingPrinterService.Command> all = printer.getCommands();
        return all.subList(before, all.size()).toString();
    }

    /**
     * Reads the text of a view inside the report fragment's layout.
     */
    private static String text(ReportFragment report, int id) {
        return ((TextView) report.getView().findViewById(id)).getText().toString();
    }
}

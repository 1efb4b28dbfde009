/*
 * Tests the chart and report screens for a trip whose readings are handed straight to
 * ColdChainReportBuilder, the way the receiver's detail screen does. The chart screen and the
 * report screen both read the report the builder keeps, so tripDownloaded must run before either
 * screen is built. The report screen's right title-bar action first writes the PDF and then shares
 * it. Printing goes to the recording printer service, which is reset before each test.
 */
package com.galnenor.iot.lilly.coldchain;

import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.click;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.setUpPhone;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.startedScreen;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.text;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverChartActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverReportActivity;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.report.ColdChainReportBuilder;
import com.galnenor.iot.pro2.R;

import handheld.printer.PrinterServiceLocator;
import handheld.printer.RecordingPrinterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.xclcharts.chart.SplineChart;
import org.xclcharts.view.TempSplineChartView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// The chart and the report of a downloaded trip: limits drawn, the user's unit, the PDF shared, printed.
@RunWith(RobolectricTestRunner.class)
public class ColdChainReportJobsTest {
    /** Ideal band 2 (inclusive) to 8 (exclusive), and above 8 °C for 10 minutes. */
    static final String PROFILE = "{\"triggers\":[{\"type\":0,\"symbol1\":1,\"temp1\":2,\"symbol2\":0,\"temp2\":8},"
            + "{\"type\":1,\"symbol\":0,\"temp\":8,\"duration\":10}]}";

    @Before
    public void setUp() {
        setUpPhone();
        // Clears the commands of the previous test, so that the checks below only see this test's
        // printout.
        PrinterServiceLocator.getRecordingService().reset();
        forgetSharedFolders();
    }

    @After
    public void tearDown() {
        forgetSharedFolders();
    }

    /** FileProvider keeps the folders it resolved statically; each test's storage lies elsewhere. */
    private static void forgetSharedFolders() {
        // Without this, a cached folder from an earlier test would point at storage that no longer
        // exists, and the share URI could not be resolved.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** Readings every 2 minutes from the start, °C; the report as the receiver's detail screen builds it. */
    static void tripDownloaded(long startSeconds, int unit, float... celsius) {
        // Each reading's time is start + 120 s × index; for six readings the trip ends 720 s after
        // the start.
        ArrayList<ModuleTemperature> temps = new ArrayList<>();
        for (int i = 0; i < celsius.length; i++) {
            ModuleTemperature t = new ModuleTemperature();
            t.setMac("AABBCCDDEE30");
            t.setCourier_id("SF3001");
            t.setSeq_no(i);
            t.setTemperature(celsius[i]);
            t.setTime(startSeconds + i * 120L);
            temps.add(t);
        }
        // The unit is passed through to the report, so unit 1 makes the chart and report show °F.
        ColdChainReportBuilder.INSTANCE.buildReport(temps, 1, PROFILE, 8f, 2f, 5f, "AABBCCDDEE30", 7, "SF3001",
                "MOT-U201", "V3.1.0", 2f, unit, startSeconds, startSeconds + celsius.length * 120L, null);
    }

    @Test
    public void showsTheChartAndReportThenSharesAndPrintsThePdf() throws Exception {
        // Times are in seconds, and the trip began an hour ago.
        long start = System.currentTimeMillis() / 1000 - 3600;
        // In °C: 4 and 5 are in the band, 9 and 10 are above 8, and 6 and 3 are back in the band.
        tripDownloaded(start, 1, 4f, 5f, 9f, 10f, 6f, 3f);

        ColdChainReceiverChartActivity chart = Robolectric.buildActivity(ColdChainReceiverChartActivity.class).setup().get();
        // Reads the view's private "chart" field to check the axis the view computed.
        SplineChart drawn = ReflectionHelpers.getField(chart.findViewById(R.id.chart_view), "chart");
        // In °F, from the lower limit 2 °C to the highest reading 10 °C.
        assertEquals(35.6, drawn.getDataAxis().getAxisMin(), 0.01);
        assertEquals(50.0, drawn.getDataAxis().getAxisMax(), 0.01);
        // Shown again, the readings are still one line.
        TempSplineChartView view = chart.findViewById(R.id.chart_view);
        view.setData(ColdChainReportBuilder.INSTANCE.getColdChainReportBean().getAllData());
        // Setting the same data a second time still leaves one series, so the view replaces its
        // series instead of adding another.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(view, "series")).size());
        // The export action sits at the title bar's right edge, clear of "Back".
        View export = chart.findViewById(R.id.tv_title_bar_right);
        // The right edge of the export action equals its parent's width, which places it flush
        // with the title bar's edge.
        assertEquals(((View) export.getParent()).getWidth(), export.getRight());
        assertTrue(export.getLeft() > chart.findViewById(R.id.tv_title_bar_left).getRight());
        click(chart, R.id.tv_title_bar_right);
        Intent opened = startedScreen(chart, ColdChainReceiverReportActivity.class);

        ColdChainReceiverReportActivity report = Robolectric.buildActivity(ColdChainReceiverReportActivity.class,
                opened).setup().get();
        // The highest reading, 10 °C, is shown as 50.0 with the ℉ sign.
        assertEquals("Highest: 50.0\u2109", text(report, R.id.tv_highest));
        assertEquals("Courier number: SF3001", text(report, R.id.tv_courier_num));
        assertEquals("Data points: 6", text(report, R.id.tv_data_size));
        // The ideal band is ≥2 and <8 °C, which is ≥35.6 and <46.4 °F.
        assertEquals("\u226535.6 <46.4 °F", text(report, R.id.tv_section_zone_ideal));
        assertEquals(">46.4 °F", text(report, R.id.tv_section_zone0));
        // 9 and 10 °C are consecutive, so they count as a single excursion above 46.4 °F.
        assertEquals("1", text(report, R.id.tv_section_count0));

        // The first press writes the PDF to the report folder under the MAC and courier number.
        click(report, R.id.tv_title_bar_right);
        File pdf = new File(android.os.Environment.getExternalStorageDirectory(), "mmc_iot_example/report/AABBCCDDEE30_SF3001.pdf");
        assertTrue(pdf.length() > 0);
        byte[] head = new byte[5];
        try (InputStream in = new FileInputStream(pdf)) {
            assertEquals(5, in.read(head));
        }
        // The file must begin with the five ASCII bytes "%PDF-", so an empty file or a file of
        // another format fails here.
        assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));
        // Once the PDF exists, the same action turns into "share".
        assertEquals(report.getString(R.string.share_pdf), text(report, R.id.tv_title_bar_right));
        click(report, R.id.tv_title_bar_right);
        Intent share = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share goes through the FileProvider authority with the report folder's path, not a
        // file URI.
        assertEquals("content://com.galnenor.iot.pro.fileProvider/report/AABBCCDDEE30_SF3001.pdf", stream.toString());

        click(report, R.id.btn_print);
        RecordingPrinterService printer = PrinterServiceLocator.getRecordingService();
        // The chart prints last, and only it ends with a three-line feed; the click's reset came before.
        waitFor(() -> printer.getCommands().toString().endsWith("feed[3]]"));
        List<RecordingPrinterService.Command> printed = printer.getCommands();
        // The printer's command list is matched as a single string, so each check below looks for
        // one printed line.
        String paper = printed.toString();
        assertTrue(paper, paper.contains("printText[! " + report.getString(R.string.title_report) + " !"));
        assertTrue(paper, paper.contains("[Courier number:, SF3001]"));
        // Readings 4, 5, 6 and 3 °C lie in the band, and 4 readings × 2 min gives 8min.
        assertTrue(paper, paper.contains("[\u226535.6 <46.4 °F, 8min, OK]"));
    }
}

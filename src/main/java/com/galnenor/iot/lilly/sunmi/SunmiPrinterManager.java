/*
 * Gives the report screens one shared printer object through getInstance. Every print method
 * copies the volatile service field into a local variable before using it. A disconnect on another
 * thread between the null check and the call therefore cannot cause a NullPointerException; the
 * call goes to the service captured at that moment. The expected order is getInstance, connect
 * with a Context, wait for isConnected, print, then disconnect, which passes the same callback
 * object that connect bound.
 */
package com.galnenor.iot.lilly.sunmi;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.LinkedList;

import handheld.printer.PrinterService;
import handheld.printer.PrinterServiceLocator;

/**
 * The app's wrapper around the handheld's built-in 58 mm printer (384 dots a line). connect binds the
 * printer service; until it is connected, and after disconnect, every print call does nothing.
 */
public class SunmiPrinterManager {
    private static final int SIZE_TEXT = 24;        // font size in dots, 32 characters a line
    private static final int SIZE_TITLE = 32;
    private static final int QR_MODULE_SIZE = 4;

    private static SunmiPrinterManager instance;

    /**
     * Written by the binder callback and cleared by disconnect, possibly on different threads;
     * volatile makes each write visible to the print methods at once.
     */
    private volatile PrinterService service;

    /**
     * One callback instance lives as long as the manager, so bind and unbind always receive the
     * same object.
     */
    private final PrinterServiceLocator.Callback callback = new PrinterServiceLocator.Callback() {
        @Override
        public void onServiceConnected(PrinterService printerService) {
            service = printerService;
        }
    };

    private SunmiPrinterManager() {
    }

    /**
     * synchronized keeps two threads from each creating an instance on the first call.
     */
    public static synchronized SunmiPrinterManager getInstance() {
        if (instance == null) {
            instance = new SunmiPrinterManager();
        }
        return instance;
    }

    /**
     * Binds the printer service; isConnected turns true once the service is connected.
     */
    public void connect(Context context) {
        PrinterServiceLocator.bind(context, callback);
    }

    public void disconnect(Context context) {
        PrinterServiceLocator.unbind(context, callback);
        // Cleared here instead of waiting for a callback, so isConnected is false right after
        // disconnect and later print calls do nothing.
        service = null;
    }

    public boolean isConnected() {
        return service != null;
    }

    public void resetPrinter() {
        PrinterService printer = service;
        if (printer == null) return;
        printer.reset();
    }

    /**
     * Print darkness for what follows; the reports use 6 for text and 1 for the chart bitmap.
     */
    public void setDensity(int level) {
        PrinterService printer = service;
        if (printer == null) return;
        printer.setDensity(level);
    }

    /**
     * Prints a large, bold, centred title. An abnormal report's title is marked with "!" on both
     * sides.
     */
    public void printTitle(String title, boolean abnormal) {
        PrinterService printer = service;
        if (printer == null) return;
        // For example, title "Report" with abnormal set prints "! Report !" at size 32, bold.
        printer.printText(abnormal ? "! " + title + " !" : title, SIZE_TITLE, true, PrinterService.ALIGN_CENTER);
    }

    public void printText(String text) {
        PrinterService printer = service;
        if (printer == null) return;
        printer.printText(text, SIZE_TEXT, false, PrinterService.ALIGN_LEFT);
    }

    /**
     * Prints a "label: value" line as two columns, the label on the left and the value on the
     * right. A line without a colon prints as plain text.
     */
    public void printSplitText(String text) {
        PrinterService printer = service;
        if (printer == null) return;
        // The ASCII colon is looked for first; the full-width colon is tried only when there is
        // none. The first colon found splits the text, so "Time: 10:30" prints "Time:" and
        // "10:30".
        int colon = text.indexOf(':');
        if (colon < 0) colon = text.indexOf('\uFF1A');    // full-width colon
        if (colon < 0) {
            printer.printText(text, SIZE_TEXT, false, PrinterService.ALIGN_LEFT);
            return;
        }
        // The colon stays with the label and the value is trimmed; weights 1 and 1 give each side
        // half the line.
        printer.printColumns(new String[]{text.substring(0, colon + 1), text.substring(colon + 1).trim()},
                new int[]{1, 1}, new int[]{PrinterService.ALIGN_LEFT, PrinterService.ALIGN_RIGHT});
    }

    /**
     * Prints the texts two to a row, in two equal left-aligned columns; an odd last text gets a row
     * of its own.
     */
    public void printTable(String[] texts) {
        PrinterService printer = service;
        if (printer == null) return;
        // Five texts print as rows {a,b}, {c,d} and {e}; the last row has one column with the full
        // width. An empty array prints nothing.
        for (int i = 0; i < texts.length; i += 2) {
            String[] row = Arrays.copyOfRange(texts, i, Math.min(i + 2, texts.length));
            int[] weights = new int[row.length];
            int[] aligns = new int[row.length];
            Arrays.fill(weights, 1);
            Arrays.fill(aligns, PrinterService.ALIGN_LEFT);
            printer.printColumns(row, weights, aligns);
        }
    }

    /**
     * Prints each row's texts in equal columns: the first left, the last right, any between centred.
     */
    public void printRows(LinkedList<PrintRow> rows) {
        PrinterService printer = service;
        if (printer == null) return;
        for (PrintRow row : rows) {
            String[] texts = row.getTexts();
            int[] weights = new int[texts.length];
            int[] aligns = new int[texts.length];
            Arrays.fill(weights, 1);
            Arrays.fill(aligns, PrinterService.ALIGN_CENTER);
            // A one-text row is left-aligned. With two texts the first is left and the second
            // right, and nothing is centred. Centring only applies from three texts up.
            aligns[0] = PrinterService.ALIGN_LEFT;
            if (texts.length > 1) aligns[texts.length - 1] = PrinterService.ALIGN_RIGHT;
            printer.printColumns(texts, weights, aligns);
        }
    }

    /**
     * Prints content as a centred barcode with caption centred below it, then feeds the label out.
     * height is in millimetres, moduleWidth in dots.
     */
    public void printBarcode(String content, String caption, int height, int moduleWidth) {
        PrinterService printer = service;
        if (printer == null) return;
        printer.printBarcode(content, height, moduleWidth);
        printer.printText(caption, SIZE_TEXT, false, PrinterService.ALIGN_CENTER);
        // Three blank lines follow every barcode; other print calls feed nothing themselves, so
        // callers use feedPaper.
        printer.feed(3);
    }

    /**
     * Prints content as a centred QR code.
     */
    public void printQrCode(String content) {
        PrinterService printer = service;
        if (printer == null) return;
        printer.printQrCode(content, QR_MODULE_SIZE);
    }

    /**
     * Prints a centred bitmap; it should be at most 384 pixels wide.
     */
    public void printBitmap(Bitmap bitmap) {
        PrinterService printer = service;
        if (printer == null) return;
        printer.printBitmap(bitmap);
    }

    public void feedPaper(int lines) {
        PrinterService printer = service;
        if (printer == null) return;
        printer.feed(lines);
    }
}

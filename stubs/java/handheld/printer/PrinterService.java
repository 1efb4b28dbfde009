/*
 * Stand-in for the handheld's built-in printer service, a device service bound on the handheld that
 * no registry serves and that can't be had here. This interface is the set of print commands the
 * app's printer wrapper sends; RecordingPrinterService records, in order, what it is asked to print.
 */
package handheld.printer;

import android.graphics.Bitmap;

/**
 * Print commands of the handheld's 58 mm thermal printer (384 dots a line).
 */
public interface PrinterService {
    int ALIGN_LEFT = 0;
    int ALIGN_CENTER = 1;
    int ALIGN_RIGHT = 2;

    /** Clears the printer's styles and buffer, as before a new job. */
    void reset();

    /** Sets the print darkness level for what follows. */
    void setDensity(int level);

    /** Prints one line of text (wrapped if too long) with a font size in dots, bold or not, aligned. */
    void printText(String text, int size, boolean bold, int align);

    /** Prints one table row: each text in a column whose share of the line is its weight. */
    void printColumns(String[] texts, int[] weights, int[] aligns);

    /** Prints data as a Code 128 barcode, centred; height in millimetres, moduleWidth in dots. */
    void printBarcode(String data, int height, int moduleWidth);

    /** Prints data as a QR code, centred; moduleSize is the dots per QR module. */
    void printQrCode(String data, int moduleSize);

    /** Prints a bitmap, centred; it should be at most 384 pixels wide. */
    void printBitmap(Bitmap bitmap);

    /** Feeds the paper by the given number of blank lines. */
    void feed(int lines);
}

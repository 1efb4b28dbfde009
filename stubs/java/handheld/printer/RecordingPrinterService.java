/*
 * Stand-in for the handheld's built-in printer service, a device service bound on the handheld that
 * no registry serves and that can't be had here. It prints nothing: it records, in order, every
 * command it is asked to print, so a test can read back what was printed.
 */
package handheld.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * In-memory printer service that keeps every command it receives, in order.
 */
public class RecordingPrinterService implements PrinterService {

    /**
     * One recorded command: its name (the PrinterService method) and its arguments in call order.
     */
    public static final class Command {
        public final String name;
        public final List<Object> args;

        Command(String name, Object... args) {
            this.name = name;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args.toArray());
        }
    }

    private final List<Command> commands = new ArrayList<Command>();

    /** A copy of every command received so far, oldest first. */
    public synchronized List<Command> getCommands() {
        return new ArrayList<Command>(commands);
    }

    private synchronized void record(String name, Object... args) {
        commands.add(new Command(name, args));
    }

    @Override
    public void reset() {
        record("reset");
    }

    @Override
    public void setDensity(int level) {
        record("setDensity", level);
    }

    @Override
    public void printText(String text, int size, boolean bold, int align) {
        record("printText", text, size, bold, align);
    }

    @Override
    public void printColumns(String[] texts, int[] weights, int[] aligns) {
        // The arrays are cloned, so the record keeps the values of this call even if the caller
        // reuses its arrays; printBitmap keeps the same Bitmap object instead.
        record("printColumns", texts.clone(), weights.clone(), aligns.clone());
    }

    @Override
    public void printBarcode(String data, int height, int moduleWidth) {
        record("printBarcode", data, height, moduleWidth);
    }

    @Override
    public void printQrCode(String data, int moduleSize) {
        record("printQrCode", data, moduleSize);
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        record("printBitmap", bitmap);
    }

    @Override
    public void feed(int lines) {
        record("feed", lines);
    }
}

/*
 * Stand-in for binding the handheld's built-in printer service, a device service bound on the
 * handheld that no registry serves and that can't be had here. Binding hands out one shared
 * RecordingPrinterService, which records, in order, what it is asked to print.
 */
package handheld.printer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds clients to the printer service and reports the connection through a callback.
 */
public final class PrinterServiceLocator {

    /** Told when the service is connected to a client. */
    public interface Callback {
        void onServiceConnected(PrinterService service);
    }

    private static final RecordingPrinterService SERVICE = new RecordingPrinterService();
    private static final List<Callback> clients = new ArrayList<Callback>();

    private PrinterServiceLocator() {
    }

    /** Binds a client; the service is handed to its callback once connected. */
    public static void bind(Context context, Callback callback) {
        synchronized (clients) {
            if (!clients.contains(callback)) {
                clients.add(callback);
            }
        }
        // Connects at once, on the caller's thread, before bind returns; a bound Android service
        // connects later, on the main thread.
        callback.onServiceConnected(SERVICE);
    }

    /** Unbinds a client bound with bind. */
    public static void unbind(Context context, Callback callback) {
        synchronized (clients) {
            clients.remove(callback);
        }
    }

    /** The shared service every client is bound to, so a test can read back what was printed. */
    public static RecordingPrinterService getRecordingService() {
        return SERVICE;
    }
}

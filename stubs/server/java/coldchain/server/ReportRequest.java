/*
 * Part of the stand-in for the app's cloud server, which can't be had here (see CloudServer).
 * A request to mail an order's report: the order, the unit (0 °C, 1 °F), the time zone in hours,
 * the addresses and the language. The stand-in records it; no mail is sent.
 */
package coldchain.server;

import java.util.Collections;
import java.util.List;

public final class ReportRequest {
    private final int orderId;
    private final int unit;
    private final int zone;
    private final List<String> emails;
    private final int language;
    private final String user;

    ReportRequest(int orderId, int unit, int zone, List<String> emails, int language, String user) {
        this.orderId = orderId;
        this.unit = unit;
        this.zone = zone;
        this.emails = Collections.unmodifiableList(emails);
        this.language = language;
        this.user = user;
    }

    public int getOrderId() {
        return orderId;
    }

    public int getUnit() {
        return unit;
    }

    public int getZone() {
        return zone;
    }

    public List<String> getEmails() {
        return emails;
    }

    public int getLanguage() {
        return language;
    }

    /** The signed-in user who asked, or null. */
    public String getUser() {
        return user;
    }
}

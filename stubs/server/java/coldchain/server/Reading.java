/*
 * Part of the stand-in for the app's cloud server, which can't be had here (see CloudServer).
 * One temperature reading as uploaded for an order: the upload part it came in, its sequence
 * number, the temperature (°C) and its time string ("yyyy-MM-dd HH:mm:ss", UTC) as sent.
 */
package coldchain.server;

public final class Reading {
    private final int orderId;
    private final String mac;
    private final int part;
    private final int seqNo;
    private final float temperature;
    private final String time;

    Reading(int orderId, String mac, int part, int seqNo, float temperature, String time) {
        this.orderId = orderId;
        this.mac = mac;
        this.part = part;
        this.seqNo = seqNo;
        this.temperature = temperature;
        this.time = time;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getMac() {
        return mac;
    }

    public int getPart() {
        return part;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public float getTemperature() {
        return temperature;
    }

    public String getTime() {
        return time;
    }
}

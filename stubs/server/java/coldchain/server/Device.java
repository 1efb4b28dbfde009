/*
 * Part of the stand-in for the app's cloud server, which can't be had here (see CloudServer).
 * A tag the stand-in knows: its MAC and when it was first put to use, from which the tag's age
 * in days is answered. Tags it is started with, and tags it first sees in a check or an order.
 */
package coldchain.server;

public final class Device {
    private final int deviceId;
    private final String mac;
    private final long createTime;
    private final String user;

    Device(int deviceId, String mac, long createTime, String user) {
        this.deviceId = deviceId;
        this.mac = mac;
        this.createTime = createTime;
        this.user = user;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getMac() {
        return mac;
    }

    /** Milliseconds since the epoch. */
    public long getCreateTime() {
        return createTime;
    }

    public String getUser() {
        return user;
    }

    public int getAgeDays(long now) {
        return (int) ((now - createTime) / 86400000L);
    }
}

/*
 * An immutable value object: the constructor fills every field once and the getters only return
 * them, so a subscriber may keep an event without it changing.
 */
package com.galnenor.iot.lilly.util.event;

/**
 * EventBus event that CommitService posts after each temperature part it has uploaded, with the
 * type "upload_status" and the order's MAC. ReceiverFragment shows it as upload progress.
 */
public class UploadStatusEvent {

    /**
     * Lets subscribers tell this event apart by its type string before reading the rest.
     */
    private final String type;
    private final String mac;
    private final int uploadedCount;
    /**
     * Read by the subscriber as a zero-based last index, so it shows lastIndex + 1 as the total.
     * CommitService passes its part count here.
     */
    private final int lastIndex;
    /**
     * Whether the part was uploaded. CommitService posts only successful parts, with true.
     */
    private final boolean success;

    /**
     * The two int arguments sit side by side, uploadedCount then lastIndex, so swapping them still
     * compiles but shows the wrong progress.
     */
    public UploadStatusEvent(String type, String mac, int uploadedCount, int lastIndex, boolean success) {
        this.type = type;
        this.mac = mac;
        this.uploadedCount = uploadedCount;
        this.lastIndex = lastIndex;
        this.success = success;
    }

    public String getType() {
        return type;
    }

    public String getMac() {
        return mac;
    }

    public int getUploadedCount() {
        return uploadedCount;
    }

    public int getLastIndex() {
        return lastIndex;
    }
}

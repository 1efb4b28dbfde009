/*
 * Wraps one chart reading whose level, seq, time and temperature are fixed at construction; only
 * sectionIndex can change, through its setter, and it reads 0 until set, so a point never placed
 * in a section looks like one in section 0.
 */
package chart.data.point;

import com.galnenor.iot.lilly.util.Level;

/**
 * One reading on the temperature chart: its level against the safe range, sequence number, time
 * (ms) and temperature; points sort by time.
 */
public class DataPoint implements Comparable<DataPoint> {

    private final Level level;
    private final int seq;
    private final long time;
    private final float temperature;
    private int sectionIndex;
    private boolean triggered;

    public DataPoint(Level level, int seq, long time, float temperature) {
        this.level = level;
        this.seq = seq;
        this.time = time;
        this.temperature = temperature;
    }

    public Level getLevel() {
        return level;
    }

    public long getTime() {
        return time;
    }

    public float getTemperature() {
        return temperature;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public boolean isTriggered() {
        return triggered;
    }

    /**
     * Orders by time alone, so points with equal times compare as 0 even when seq or temperature
     * differ.
     */
    @Override
    public int compareTo(DataPoint other) {
        return Long.compare(time, other.time);
    }
}

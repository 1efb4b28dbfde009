/*
 * Holds one profile trigger and passes it through Android Parcels. It has an int type, a
 * temperature with an int symbol, a duration, a second temperature with its own symbol, a count, a
 * section index and event count, an abnormal flag, and an optional chart DataPoint. writeToParcel
 * and the Parcel constructor share one fixed order of ten values. triggerPoint is not among them,
 * so an instance rebuilt from a Parcel always has a null triggerPoint.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

import chart.data.point.DataPoint;

public class ModuleProfileTrigger implements Parcelable {

    /**
     * type, symbol and symbol_second are set to 0 explicitly, which matches Java's default. All
     * int values are stored and parceled as given, with no range check in this class.
     */
    private int type=0;
    private float temp;
    private int symbol=0;
    private float duration;
    private float temp_second;
    private int symbol_second=0;
    private int count;
    /**
     * Held only in memory. writeToParcel skips it and the Parcel constructor never sets it, so it
     * stays null after unparceling, and toString leaves it out too.
     */
    private DataPoint triggerPoint=null;

    private int sectionIndex;
    private int sectionEvents=0;
    private boolean triggerAbnormal=false;

    public ModuleProfileTrigger() {
    }

    /**
     * Reads the ten values in writeToParcel's order: type, temp, symbol, duration, temp_second,
     * symbol_second, count, sectionIndex, sectionEvents, and then the flag byte, where any nonzero
     * byte means true.
     */
    protected ModuleProfileTrigger(Parcel in) {
        type = in.readInt();
        temp = in.readFloat();
        symbol = in.readInt();
        duration = in.readFloat();
        temp_second = in.readFloat();
        symbol_second = in.readInt();
        count = in.readInt();
        sectionIndex=in.readInt();
        sectionEvents=in.readInt();
        triggerAbnormal=in.readByte()!=0;
    }

    public static final Creator<ModuleProfileTrigger> CREATOR = new Creator<ModuleProfileTrigger>() {
        @Override
        public ModuleProfileTrigger createFromParcel(Parcel in) {
            return new ModuleProfileTrigger(in);
        }

        @Override
        public ModuleProfileTrigger[] newArray(int size) {
            return new ModuleProfileTrigger[size];
        }
    };

    public int getCount() {
        return count;
    }

    public float getDuration() {
        return duration;
    }

    public int getSectionEvents() {
        return sectionEvents;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public int getSymbol() {
        return symbol;
    }

    public int getSymbol_second() {
        return symbol_second;
    }

    public float getTemp() {
        return temp;
    }

    public float getTemp_second() {
        return temp_second;
    }

    public DataPoint getTriggerPoint() {
        return triggerPoint;
    }

    public int getType() {
        return type;
    }

    public boolean isTriggerAbnormal() {
        return triggerAbnormal;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setSectionEvents(int sectionEvents) {
        this.sectionEvents = sectionEvents;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public void setSymbol(int symbol) {
        this.symbol = symbol;
    }

    public void setSymbol_second(int symbol_second) {
        this.symbol_second = symbol_second;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public void setTemp_second(float temp_second) {
        this.temp_second = temp_second;
    }

    public void setTriggerAbnormal(boolean triggerAbnormal) {
        this.triggerAbnormal = triggerAbnormal;
    }

    public void setTriggerPoint(DataPoint triggerPoint) {
        this.triggerPoint = triggerPoint;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Unlike the other data classes here, the text starts with a bare brace and no class name.
        return "{" +
                "type=" + type +
                ", temp=" + temp +
                ", symbol=" + symbol +
                ", duration=" + duration +
                ", temp_second=" + temp_second +
                ", symbol_second=" + symbol_second +
                ", count=" + count +
                ", sectionIndex=" + sectionIndex +
                ", sectionEvents=" + sectionEvents +
                ", triggerAbnormal=" + triggerAbnormal +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeFloat(temp);
        dest.writeInt(symbol);
        dest.writeFloat(duration);
        dest.writeFloat(temp_second);
        dest.writeInt(symbol_second);
        dest.writeInt(count);
        dest.writeInt(sectionIndex);
        dest.writeInt(sectionEvents);
        // Writes the flag as 1 or 0, which the Parcel constructor turns back into a boolean.
        dest.writeByte((byte) (triggerAbnormal?1:0));
    }
}

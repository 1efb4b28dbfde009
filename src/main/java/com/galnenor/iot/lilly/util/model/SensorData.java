/*
 * Holds the fields parsed from one advertisement as final values set by the constructor. Of these,
 * only temperature, interval and battery have getters.
 */
package com.galnenor.iot.lilly.util.model;

/**
 * A tag's advertisement as DataUtils.parseSensorData reads it.
 */
public class SensorData {

    /**
     * Kept exactly as given; nothing here checks its format.
     */
    private final String deviceAddress;
    private final float highTemp;
    private final float lowTemp;
    private final int count;
    private final float temperature; // 当前温度
    private final int delay;
    private final int interval; // 记录间隔，30秒为单位
    private final int battery;

    /**
     * Argument order matters: highTemp comes before lowTemp and delay before interval, and because
     * the neighbours share a type, a swap would compile silently.
     */
    public SensorData(String deviceAddress, float highTemp, float lowTemp, int count, float temperature,
                      int delay, int interval, int battery) {
        this.deviceAddress = deviceAddress;
        this.highTemp = highTemp;
        this.lowTemp = lowTemp;
        this.count = count;
        this.temperature = temperature;
        this.delay = delay;
        this.interval = interval;
        this.battery = battery;
    }

    public float getTemperature() {
        return temperature;
    }

    public int getInterval() {
        return interval;
    }

    public int getBattery() {
        return battery;
    }
}

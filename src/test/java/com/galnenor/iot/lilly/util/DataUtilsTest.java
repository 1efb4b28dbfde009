/*
 * Feeds DataUtils a synthetic advertisement and checks what it parses, when it refuses one, and
 * the byte layout of the range request and reply. The helper builds the whole advertisement so
 * each test varies only the type, the battery byte or the temperature.
 */
package com.galnenor.iot.lilly.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.galnenor.iot.lilly.util.model.SensorData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Pure parsing: a plain Application, not the app's start.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUtilsTest {

    /** Type 0xC1C3, MAC AA:BB:CC:DD:EE:01, limits 8.00/2.00, count 100, battery 170, 23.25 °C, interval 10. */
    static byte[] advertisement(int type, int battery, int temperatureHundredths) {
        // Type and temperature go in low byte first; the manufacturer block's length 0x17 (23)
        // counts the 0xFF byte and the 22 bytes after it.
        byte[] b = {0x02, 0x01, 0x06, 0x03, 0x03, 0x09, 0x18, 0x17, (byte) 0xFF,
                (byte) type, (byte) (type >> 8), (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 0x01,
                0x20, 0x03, (byte) 0xC8, 0x00, 0x64, 0x00, 0x00, 0x00, 0x13, (byte) battery,
                (byte) temperatureHundredths, (byte) (temperatureHundredths >> 8), 0x00, 0x0A};
        return b;
    }

    @Test
    public void parsesTheTagsAdvertisement() {
        SensorData data = DataUtils.parseSensorData("AA:BB:CC:DD:EE:01", advertisement(0xC1C3, 170, 2325));
        assertEquals(23.25f, data.getTemperature(), 0.001f);
        assertEquals(10, data.getInterval());
        // For type 0xC1C3 the raw battery byte 170 is expected to read as 99.
        assertEquals(99, data.getBattery());

        // below zero, and a type that reports the raw battery byte
        data = DataUtils.parseSensorData("AA:BB:CC:DD:EE:01", advertisement(0xC1C4, 55, -1050));
        // -1050 is written in two's complement, so the temperature must be read as a signed 16-bit
        // value.
        assertEquals(-10.5f, data.getTemperature(), 0.001f);
        assertEquals(55, data.getBattery());
    }

    @Test
    public void rejectsAnotherTagOrAnEmptyBattery() {
        assertNull(DataUtils.parseSensorData("AA:BB:CC:DD:EE:02", advertisement(0xC1C3, 170, 2325)));
        // The MAC is compared case-sensitively: the lower-case spelling of the same address gives
        // null.
        assertNull(DataUtils.parseSensorData("aa:bb:cc:dd:ee:01", advertisement(0xC1C3, 170, 2325)));
        // Battery byte 138 with type 0xC1C3 makes the whole advertisement null.
        assertNull(DataUtils.parseSensorData("AA:BB:CC:DD:EE:01", advertisement(0xC1C3, 138, 2325)));
    }

    @Test
    public void encodesAndDecodesTheRequestedRange() {
        // Each int goes out as four little-endian bytes (10 is 0x0A, 99 is 0x63); for the reply, a
        // first int 99 and a second int 0 are expected to decode to count 100, newest 99 and 0.
        byte[] request = DataUtils.encodeTwoInts(10, 99);
        assertArrayEquals(new byte[]{0x0A, 0, 0, 0, 0x63, 0, 0, 0}, request);
        // FFF1: newest 99, count 100
        assertArrayEquals(new int[]{100, 99, 0}, DataUtils.decodeRange(new byte[]{0x63, 0, 0, 0, 0, 0, 0, 0}));
    }

    @Test
    public void formatsATagIdAsAMac() {
        assertEquals("AA:BB:CC:DD:EE:01", DataUtils.formatMac("AABBCCDDEE01"));
        // Existing spaces and colons are dropped and the case is kept, unlike normalizeMac, which
        // upper-cases.
        assertEquals("aa:bb:cc:dd:ee:01", DataUtils.formatMac("aa bb:cc dd:ee 01"));
    }
}

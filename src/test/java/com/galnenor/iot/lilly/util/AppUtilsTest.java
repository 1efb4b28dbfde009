/*
 * Checks AppUtils' tag id validation and formatting, temperature text in Celsius and Fahrenheit,
 * parsing of a profile's trigger JSON, and its comparison of a value with a limit.
 */
package com.galnenor.iot.lilly.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * Robolectric supplies the Android classes on the JVM, and the plain Application keeps the app's
 * own start-up out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {

    @Test
    public void acceptsAndNormalisesATagId() {
        assertTrue(AppUtils.isValidDeviceId("aabb ccdd ee01"));
        assertTrue(AppUtils.isValidDeviceId("AA:BB:CC:DD:EE:01"));
        // Only 12 hex digits pass once spaces and colons are ignored: 11 digits, or a G among
        // them, fail.
        assertFalse(AppUtils.isValidDeviceId("AABBCCDDEE0"));
        assertFalse(AppUtils.isValidDeviceId("AABBCCDDEE0G"));
        assertEquals("AABBCCDDEE01", AppUtils.normalizeDeviceId("aabb ccdd ee01"));
        assertEquals("AA:BB:CC:DD:EE:01", AppUtils.normalizeMac("aabbccddee01"));
        // Every group of 4 is followed by a space, the last one included.
        assertEquals("AABB CCDD EE01 ", AppUtils.formatInGroups("AABBCCDDEE01", 4));
    }

    @Test
    public void writesTemperaturesInTheUsersUnit() {
        // One decimal: 2.25 rounds up to 2.3 rather than to the even 2.2, and -0.01 gives 0.0
        // without a minus sign.
        assertEquals("2.3", AppUtils.formatCelsius(2.25f));
        // 2 °C is 2 × 9 / 5 + 32 = 35.6 °F.
        assertEquals("35.6", AppUtils.formatFahrenheit(2f));
        assertEquals("0.0", AppUtils.formatCelsius(-0.01f));
        // Unit 1 converts to Fahrenheit and appends ℉, unit 0 keeps Celsius and appends ℃; the
        // first argument may be null.
        assertEquals("46.4\u2109", AppUtils.formatTemperature(null, 1, 8f));
        assertEquals("8.0\u2103", AppUtils.formatTemperature(null, 0, 8f));
    }

    @Test
    public void readsAProfilesTriggersAndComparesWithTheirLimits() {
        ArrayList<ModuleProfileTrigger> triggers = AppUtils.parseTriggers("{\"triggers\":["
                + "{\"type\":0,\"symbol1\":1,\"temp1\":2,\"symbol2\":0,\"temp2\":8},"
                + "{\"type\":1,\"symbol\":0,\"temp\":8,\"duration\":30}]}");
        assertEquals(2, triggers.size());
        ModuleProfileTrigger range = triggers.get(0);
        assertEquals(2f, range.getTemp(), 0f);
        assertEquals(8f, range.getTemp_second(), 0f);
        assertEquals(1, range.getSectionIndex());
        assertEquals(30f, triggers.get(1).getDuration(), 0f);
        // Text that is not JSON yields an empty list instead of throwing.
        assertTrue(AppUtils.parseTriggers("not json").isEmpty());

        // symbol 1 includes the limit, 0 does not
        assertTrue(AppUtils.exceeds(1, 1, 8f, 8f));
        assertFalse(AppUtils.exceeds(1, 0, 8f, 8f));
        // With 0 as the first argument the check is below the limit: 1.9 under 2 counts, while 2.1
        // with the limit included does not.
        assertTrue(AppUtils.exceeds(0, 0, 1.9f, 2f));
        assertFalse(AppUtils.exceeds(0, 1, 2.1f, 2f));
    }
}

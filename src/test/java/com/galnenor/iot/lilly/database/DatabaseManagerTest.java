/*
 * Checks the SQLite store on its own, with no screens involved. A sent order is written and then
 * found again by operate, address and number. Readings are then written for it and read back over
 * an unbounded time window, with the duplicate reading dropped and the rest returned by sequence.
 */
package com.galnenor.iot.lilly.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnenor.iot.lilly.account.Screens;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Builds one reading whose time is seq intervals of 300000 ms after a fixed epoch, so seq 1
     * gives 1700000300000; the long literal keeps seq * 300_000L from overflowing int.
     */
    private static ModuleTemperature reading(int seq, float temperature) {
        ModuleTemperature t = new ModuleTemperature();
        t.setSeq_no(seq);
        t.setTime(1_700_000_000_000L + seq * 300_000L);
        t.setTemperature(temperature);
        return t;
    }

    @Test
    public void storesASentOrderAndItsReadings() throws Exception {
        DatabaseManager db = Screens.freshDatabase();
        ModuleOrder order = new ModuleOrder();
        order.setOperate(1);
        order.setMac("AA:BB:CC:DD:EE:01");
        order.setNumber("SF100");
        order.setStart_time(new Date(1_700_000_000_000L));
        order.setHigh_temp(8f);
        order.setLow_temp(2f);
        order.setOrderIDs(new String[]{"7", "8"});
        assertTrue(db.insertOrder(order) > 0);

        ModuleOrder found = db.findOrder(1, "AA:BB:CC:DD:EE:01", "SF100");
        assertEquals(new Date(1_700_000_000_000L), found.getStart_time());
        assertEquals(8f, found.getHigh_temp(), 0f);
        assertEquals(Arrays.asList("7", "8"), Arrays.asList(found.getOrderIDs()));
        // The same address and number under operate 2 is not found, so operate is part of what
        // findOrder matches.
        assertNull(db.findOrder(2, "AA:BB:CC:DD:EE:01", "SF100"));

        // the number is stored without blanks; a reading sent twice is kept once
        db.insertTemperatures(Arrays.asList(reading(1, 4.5f), reading(0, 3.25f), reading(1, 4.5f)),
                "AA:BB:CC:DD:EE:01", "SF 100");
        // The window 0 to Long.MAX_VALUE covers every time, and the seq 0 reading comes back first
        // although it was inserted second.
        List<ModuleTemperature> readings = db.getTemperatures("AA:BB:CC:DD:EE:01", "SF100", 0, Long.MAX_VALUE);
        assertEquals(2, readings.size());
        assertEquals(3.25f, readings.get(0).getTemperature(), 0f);
        assertEquals(1, readings.get(1).getSeq_no());
    }
}

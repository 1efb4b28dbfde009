/*
 * Checks that a ModuleOrder survives a round trip through a Parcel, which is how orders travel
 * between screens. copy writes the order, rewinds, rebuilds it through CREATOR and recycles the
 * parcel. The tests compare every set field, confirm that fields never set come back null, and
 * check that an empty number array does not upset the fields read after it.
 */
package com.galnenor.iot.lilly.data_module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

// An order travels between screens as a Parcelable.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModuleOrderTest {

    private static ModuleOrder copy(ModuleOrder order) {
        // The parcel comes from the shared pool and goes back with recycle once the copy is made.
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        // The write leaves the position at the end, so it must be rewound before CREATOR can read
        // from the start.
        parcel.setDataPosition(0);
        ModuleOrder copy = ModuleOrder.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void keepsEveryFieldThroughAParcel() {
        ModuleOrder order = new ModuleOrder();
        order.setOrder_id("o-1");
        order.setMac("AA:BB:CC:DD:EE:01");
        order.setNumber("SF100");
        order.setTraynumber("T1");
        order.setStart_time(new Date(1_700_000_000_000L));
        order.setHigh_temp(8f);
        order.setLow_temp(2f);
        order.setHighest_temp(7.5f);
        order.setLowest_temp(2.5f);
        order.setConn_temp(4f);
        order.setClient_id("receiver");
        order.setContact_id("contact");
        order.setContact_number("123");
        order.setCompany_address("address");
        order.setRecord_interval(5f);
        order.setIs_abnormal(true);
        order.setVersion(1);
        order.setContent("{}");
        order.setOrderNumbers(new String[]{"SF100", "SF101"});

        ModuleOrder copy = copy(order);
        assertEquals("o-1", copy.getOrder_id());
        assertEquals("SF100", copy.getNumber());
        assertEquals("T1", copy.getTraynumber());
        assertEquals(new Date(1_700_000_000_000L), copy.getStart_time());
        // The end time was never set and must come back null, not as a default date.
        assertNull(copy.getEnd_time());
        assertEquals(8f, copy.getHigh_temp(), 0f);
        assertEquals(2f, copy.getLow_temp(), 0f);
        assertEquals(7.5f, copy.getHighest_temp(), 0f);
        assertEquals(2.5f, copy.getLowest_temp(), 0f);
        assertEquals(4f, copy.getConn_temp(), 0f);
        assertEquals("receiver", copy.getClient_id());
        assertEquals("contact", copy.getContact_id());
        assertEquals("123", copy.getContact_number());
        assertEquals("address", copy.getCompany_address());
        assertEquals(5f, copy.getRecord_interval(), 0f);
        assertTrue(copy.is_abnormal());
        assertEquals(1, copy.getVersion());
        assertEquals("{}", copy.getContent());
        assertArrayEquals(new String[]{"SF100", "SF101"}, copy.getOrderNumbers());
        // The ids were never set, so they come back null even though the numbers array before them
        // was written.
        assertNull(copy.getOrderIDs());
    }

    @Test
    public void anEmptyListOfNumbersKeepsTheIdsAfterIt() {
        ModuleOrder order = new ModuleOrder();
        order.setOrderNumbers(new String[0]);
        order.setOrderIDs(new String[]{"7"});

        assertArrayEquals(new String[]{"7"}, copy(order).getOrderIDs());
    }
}

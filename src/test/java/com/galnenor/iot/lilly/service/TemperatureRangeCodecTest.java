/*
 * Pins down with fixed numbers how TemperatureRangeCodec chooses the record sequence numbers to
 * fetch and how it turns a record packet into timed readings. The computeRange cases share a 300 s
 * interval and a log whose newest record is 99 of 100, and they differ only in the order start.
 */
package com.galnenor.iot.lilly.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.util.record.DecodedTemperatures;

import org.junit.Test;

public class TemperatureRangeCodecTest {

    /**
     * Base time in seconds; all times are offsets from it, so no expected value depends on the
     * clock.
     */
    private static final long S = 1_700_000_000L;

    @Test
    public void countsForwardWhenTheLogMatchesTheOrderStart() {
        // interval 300 s, newest record 99, count 100, order started 100 intervals ago
        TemperatureRangeCodec.SeqRange range = TemperatureRangeCodec.computeRange("AA", "C1", S + 30_010, false,
                S, S + 30_010, S + 30_010, 0, 99, 100, 300);
        // 30_010 s hold 100 whole intervals, exactly the 100 records 0 to 99, so the range is
        // expected to run forward.
        assertFalse(range.descending);
        assertEquals(0, range.startSeq);
        assertEquals(99, range.endSeq);
    }

    @Test
    public void countsBackFromTheNewestRecordOtherwise() {
        TemperatureRangeCodec.SeqRange range = TemperatureRangeCodec.computeRange("AA", "C1", S + 30_010, false,
                S + 3_000, S + 30_010, S + 30_010, 0, 99, 100, 300);
        // From S + 3_000 to S + 30_010 fit 90 whole intervals, so the 90 newest records, 10 to 99,
        // are expected, counted back from the newest.
        assertTrue(range.descending);
        assertEquals(10, range.startSeq);
        assertEquals(99, range.endSeq);
    }

    @Test
    public void refusesAStartAfterTheEnd() {
        assertNull(TemperatureRangeCodec.computeRange("AA", "C1", S, false, S + 10, S, S, 0, 99, 100, 300));
    }

    @Test
    public void decodesARecordPacket() {
        TemperatureRangeCodec.SeqRange range = new TemperatureRangeCodec.SeqRange();
        range.descending = true;
        range.endSeq = 11;
        range.endTime = S;
        // first sequence 10, then 23.25, -10.00 and one reading past endSeq
        byte[] packet = {0x0A, 0, 0, 0, 0x15, 0x09, 0x18, (byte) 0xFC, 0x00, 0x00};
        DecodedTemperatures decoded = TemperatureRangeCodec.decodeTemperatures("AA:BB:CC:DD:EE:01", "C1", packet, range, 300);
        assertEquals(10, decoded.getIndexStart());
        assertEquals(11, decoded.getIndexEnd());
        assertEquals(2, decoded.getTemperatures().size());
        ModuleTemperature first = decoded.getTemperatures().get(0);
        assertEquals(23.25f, first.getTemperature(), 0.001f);
        // Sequence n is expected at endTime minus (endSeq - n + 1) intervals: 11 lands at S - 300
        // and 10 at S - 600.
        assertEquals(S - 600, first.getTime());
        assertEquals("C1", first.getCourier_id());
        assertEquals(-10f, decoded.getTemperatures().get(1).getTemperature(), 0.001f);
        assertEquals(S - 300, decoded.getTemperatures().get(1).getTime());
    }
}

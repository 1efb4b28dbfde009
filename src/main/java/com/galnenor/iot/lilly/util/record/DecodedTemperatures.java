/*
 * Pairs a packet's decoded readings with their sequence range. The constructor checks nothing, so
 * the range and the list size agree only if the decoder makes them agree.
 */
package com.galnenor.iot.lilly.util.record;

import com.galnenor.iot.lilly.data_module.ModuleTemperature;

import java.util.ArrayList;

/**
 * The readings of one record packet, with the first and last sequence numbers they hold.
 */
public class DecodedTemperatures {

    private final int indexStart;
    private final int indexEnd;
    private final ArrayList<ModuleTemperature> temperatures;

    public DecodedTemperatures(int indexStart, int indexEnd, ArrayList<ModuleTemperature> temperatures) {
        this.indexStart = indexStart;
        this.indexEnd = indexEnd;
        this.temperatures = temperatures;
    }

    public int getIndexStart() {
        return indexStart;
    }

    public int getIndexEnd() {
        return indexEnd;
    }

    /**
     * Returns the same list the constructor received, so the caller and the decoder share one
     * mutable list.
     */
    public ArrayList<ModuleTemperature> getTemperatures() {
        return temperatures;
    }
}

package com.galnenor.iot.lilly;

import android.os.Bundle;

/**
 * Callbacks that pass tagged data in a Bundle to the implementer.
 */
public interface BundleResultListener {

    /**
     * tag identifies which request the bundle belongs to.
     */
    void onDataLoaded(int tag, Bundle bundle);
    void onDataUpdated(int tag, Bundle bundle);
    void onDataFailed(int tag, Bundle bundle);

}

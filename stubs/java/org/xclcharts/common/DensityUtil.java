// Stand-in for XCL-Charts (org.xclcharts), which no registry serves: turns dp into pixels with the
// screen density.
package org.xclcharts.common;

import android.content.Context;

public class DensityUtil {

    /** Rounds to the nearest pixel, so 30 dp at density 1.5 gives 45 px. */
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}

// Stand-in for XCL-Charts (org.xclcharts), which no registry serves: the frame drawn around the
// whole chart when the chart shows its border.
package org.xclcharts.renderer.plot;

import android.graphics.Color;
import android.graphics.Paint;

public class Border {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Border() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setColor(Color.GRAY);
    }

    public Paint getLinePaint() {
        return linePaint;
    }
}

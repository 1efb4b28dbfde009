// Stand-in for XCL-Charts (org.xclcharts), which no registry serves: the rectangle, in view pixels,
// that the chart plots its data in (the chart size less its padding).
package org.xclcharts.renderer.plot;

public class PlotArea {
    private float left;
    private float top;
    private float right;
    private float bottom;

    /** Called by the chart whenever its size or padding changes. */
    public void setBounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }
}

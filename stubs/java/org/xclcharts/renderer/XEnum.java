// Stand-in for XCL-Charts (org.xclcharts), which no registry serves: the option constants the chart
// classes take.
package org.xclcharts.renderer;

/**
 * Holds only a few constants; XCL-Charts' XEnum has far more, such as HorizontalAlign.LEFT.
 */
public class XEnum {

    /** Horizontal alignment of the chart title. */
    public enum HorizontalAlign {
        CENTER
    }

    /** How a line is stroked: solid, dotted or dashed. */
    public enum LineStyle {
        SOLID, DOT, DASH
    }

    /** Whether a series marks its points with a dot. */
    public enum DotStyle {
        DOT, HIDE
    }
}

// Stand-in for XCL-Charts (org.xclcharts), which no registry serves: the value (y) axis, labelled
// every step from its minimum to its maximum, with finer tick marks every detail step.
package org.xclcharts.renderer.axis;

import org.xclcharts.common.IFormatterTextCallBack;

public class DataAxis extends Axis {
    private double axisMin = 0;
    private double axisMax = 100;
    private double axisSteps = 10;
    private double detailModeSteps = 0;
    private IFormatterTextCallBack labelFormatter;

    public void setAxisMin(double min) {
        axisMin = min;
    }

    public double getAxisMin() {
        return axisMin;
    }

    public void setAxisMax(double max) {
        axisMax = max;
    }

    public double getAxisMax() {
        return axisMax;
    }

    /** Value between two labels. */
    public void setAxisSteps(double steps) {
        axisSteps = steps;
    }

    public double getAxisSteps() {
        return axisSteps;
    }

    /** Value between two small tick marks; 0 draws none. */
    public void setDetailModeSteps(double steps) {
        detailModeSteps = steps;
    }

    public double getDetailModeSteps() {
        return detailModeSteps;
    }

    public void setLabelFormatter(IFormatterTextCallBack formatter) {
        labelFormatter = formatter;
    }

    /** The text drawn for value: the formatter's answer, or the plain number without one. */
    public String formatLabel(double value) {
        String text = Double.toString(value);
        return labelFormatter == null ? text : labelFormatter.textFormatter(text);
    }
}

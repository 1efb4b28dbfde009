// Stand-in for XCL-Charts (org.xclcharts), which no registry serves: the callback an axis calls to
// turn a label value into the text it draws.
package org.xclcharts.common;

public interface IFormatterTextCallBack {

    /** value is the label value as text, for example "23.456". */
    String textFormatter(String value);
}

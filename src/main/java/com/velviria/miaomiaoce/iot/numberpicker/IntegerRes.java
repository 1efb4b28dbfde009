/*
 * Holds one integer resource id as a compile-time constant.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

public final class IntegerRes {
	public static final int numberpicker_value_change = 2131689473;
}

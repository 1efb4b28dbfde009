/*
 * Re-exports the styleable array and two of its indexes. The indexes are positions within
 * AlertTemp_Picker, so they only make sense on a TypedArray obtained with that array.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

import com.galnenor.iot.pro2.R;

/**
 * The AlertTemp_Picker styleable (attrs AlertHigh and isUnitF) that AlertTempPicker reads, taken
 * from the app's R.styleable.
 */
public final class StyleableRes {
	public static final int[] AlertTemp_Picker = R.styleable.AlertTemp_Picker;
	public static final int AlertTemp_Picker_AlertHigh = R.styleable.AlertTemp_Picker_AlertHigh;
	public static final int AlertTemp_Picker_isUnitF = R.styleable.AlertTemp_Picker_isUnitF;
}

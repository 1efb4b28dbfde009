package com.velviria.miaomiaoce.iot.numberpicker;

import com.galnenor.iot.pro2.R;

/**
 * Dimension resources the pickers read, taken from the app's R.dimen.
 */
public final class DimenRes {
	/**
	 * Gap between a wheel and its label, and between the alert title and its arrow.
	 */
	public static final int picker_time_lable_left_margin = R.dimen.picker_time_lable_left_margin;
}

/*
 * Collects the ids of the three picker layouts so the picker package inflates them through one
 * class; each constant holds the same id as the R.layout field of the same name.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

import com.galnenor.iot.pro2.R;

/**
 * Layout resources the pickers inflate. Unlike IdRes, nothing in the code fixes their numbers, so
 * they point at the app's R.layout.
 */
public final class LayoutRes {
	public static final int numberpicker_view_alertpicker = R.layout.numberpicker_view_alertpicker;
	public static final int numberpicker_view_date_time_picker = R.layout.numberpicker_view_date_time_picker;
	public static final int numberpicker_view_datepicker = R.layout.numberpicker_view_datepicker;
}

/*
 * Gives the picker package one place to look up its string ids. Each constant copies the R.string
 * field of the same name, so removing or renaming one of those strings in the app's resources
 * breaks this class at compile time rather than at run time.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

import com.galnenor.iot.pro2.R;

/**
 * String resources the pickers read: wheel labels, the alert titles, the decimal point and the
 * temperature units. They point at the app's R.string.
 */
public final class StringRes {
	public static final int date_picker_day = R.string.date_picker_day;
	public static final int date_picker_month = R.string.date_picker_month;
	public static final int date_picker_year = R.string.date_picker_year;
	public static final int owl_alert_setting_point = R.string.owl_alert_setting_point;
	public static final int time_picker_hour = R.string.time_picker_hour;
	public static final int time_picker_minute = R.string.time_picker_minute;
	public static final int title_h = R.string.title_h;
	public static final int title_l = R.string.title_l;
	public static final int unit_ascii_c = R.string.unit_ascii_c;
	public static final int unit_ascii_f = R.string.unit_ascii_f;
}

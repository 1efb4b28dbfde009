/*
 * Drawable ids; AlertTempPicker uses both arrows on its title and bg_picker_high or bg_picker_low
 * as its picker area background.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

public final class DrawableRes {

	public static final int arrow_hightemp = 2131558401;
	public static final int arrow_lowtemp = 2131558402;

	public static final int bg_picker_date = 2131558404;
	public static final int bg_picker_high = 2131558405;
	public static final int bg_picker_high_night = 2131558406;
	public static final int bg_picker_low = 2131558407;
	public static final int bg_picker_low_night = 2131558408;

	public static final int icon_oc = 2131558435;
	public static final int ic_launcher = 2131558418;

	public static final int warn_temp_set_c = 2131558449;
}

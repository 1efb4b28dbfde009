/*
 * Id of the weekday-name array TimePicker indexes by DAY_OF_WEEK - 1.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

public final class ArrayRes {
	public static final int time_picker_weekday = 2130903041;
}

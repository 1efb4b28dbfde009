/*
 * Picks a day within a week either side of the construction day, plus an hour and minute. It
 * inflates the date picker layout and reuses its first, second and third wheels. The first shows
 * fifteen month/day-plus-weekday labels built by setFirstValue, and the others are 24-hour and
 * minute wheels starting at the construction time. getValue copies the stored construction
 * Calendar, shifts it by the first wheel's distance from its centre index 7, and sets hour and
 * minute.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePicker extends LinearLayout {

	private NumberPicker dayOffsetPicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;

	private Calendar calendar;

	/**
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the array needs seven names
	 * starting with Sunday.
	 */
	private String[] weekdayNames;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutRes.numberpicker_view_datepicker, this, true);

		calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		// Loaded before setFirstValue, which reads it to build the day labels.
		weekdayNames = getResources().getStringArray(ArrayRes.time_picker_weekday);

		dayOffsetPicker = findViewById(IdRes.first);
		setFirstValue(calendar);
		dayOffsetPicker.setColor(Color.BLACK);

		hourPicker = findViewById(IdRes.second);
		hourPicker.setMaxValue(calendar.getMaximum(Calendar.HOUR_OF_DAY));
		hourPicker.setMinValue(calendar.getMinimum(Calendar.HOUR_OF_DAY));
		hourPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		hourPicker.setLabel(getResources().getString(StringRes.time_picker_hour));
		hourPicker.setColor(Color.BLACK);

		minutePicker = findViewById(IdRes.third);
		minutePicker.setMaxValue(calendar.getMaximum(Calendar.MINUTE));
		minutePicker.setMinValue(calendar.getMinimum(Calendar.MINUTE));
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
		minutePicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		minutePicker.setLabel(getResources().getString(StringRes.time_picker_minute));
		minutePicker.setColor(Color.BLACK);
	}

	// Shows the 15 days from a week before to a week after the given date; index 7 is the date itself.
	private void setFirstValue(Calendar newCalendar) {
		// A clone keeps the stored calendar at the construction moment, which getValue starts
		// from.
		Calendar day = (Calendar) newCalendar.clone();
		day.add(Calendar.DAY_OF_YEAR, -7);

		// With offset 7 the wheel spans 0..14, one index per entry in the 15-label array below.
		int offset = 7;
		dayOffsetPicker.setMaxValue(7 + offset);
		dayOffsetPicker.setMinValue(7 - offset);
		dayOffsetPicker.setValue(7);

		String[] displayed = new String[15];

		// Formats with the default locale, giving labels like 03/05 followed by a space and the
		// weekday name.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd");
		for (int i = 0; i < 15; i++) {
			StringBuffer sb = new StringBuffer(format.format(day.getTime()));
			displayed[i] = sb.append(" ").append(weekdayNames[day.get(Calendar.DAY_OF_WEEK) - 1]).toString();
			// Adding to DAY_OF_YEAR carries into month and year, so from January 3 the first label
			// is December 27 of the year before.
			day.add(Calendar.DAY_OF_YEAR, 1);
		}

		dayOffsetPicker.setDisplayedValues(displayed);
	}

	/**
	 * Wheel value 5 adds -2 days. Only hour and minute are overwritten, so seconds and
	 * milliseconds stay those of the construction moment.
	 */
	public Calendar getValue() {
		Calendar value = (Calendar) calendar.clone();
		if (dayOffsetPicker.getValue() != 7) {
			value.add(Calendar.DAY_OF_YEAR, dayOffsetPicker.getValue() - 7);
		}

		value.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
		value.set(Calendar.MINUTE, minutePicker.getValue());
		return value;
	}
}

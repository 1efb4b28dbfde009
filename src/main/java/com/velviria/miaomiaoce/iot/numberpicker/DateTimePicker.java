/*
 * Five wheels pick a date and time within last year and this year, starting on the moment the
 * picker was built. The constructor records that moment in calendar, limits the year wheel to the
 * previous and current year, and gives the other wheels their Calendar minimum and maximum, with
 * months shown 1-based. setDate moves all five wheels to a given Calendar unless it is null or
 * later than that moment. getValue reads the wheels back into a new Calendar with no range or
 * validity check.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public class DateTimePicker extends LinearLayout {
	private NumberPicker yearPicker;
	private NumberPicker monthPicker;
	private NumberPicker dayPicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;

	/**
	 * Construction moment; setDate refuses any Calendar after it.
	 */
	private Calendar calendar;

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutRes.numberpicker_view_date_time_picker, this, true);

		calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		yearPicker = findViewById(IdRes.zero);
		yearPicker.setMaxValue(calendar.get(Calendar.YEAR));
		// Only two years are offered, the current one and the one before.
		yearPicker.setMinValue(calendar.get(Calendar.YEAR) - 1);
		yearPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		yearPicker.setValue(calendar.get(Calendar.YEAR));
		yearPicker.setLabel(getResources().getString(StringRes.date_picker_year));
		yearPicker.setColor(Color.BLACK);
		
		monthPicker = findViewById(IdRes.first);
		monthPicker.setMaxValue(calendar.getMaximum(Calendar.MONTH) + 1);
		// Calendar months are 0-based, so the wheel shows them shifted by one.
		monthPicker.setMinValue(calendar.getMinimum(Calendar.MONTH) + 1);
		monthPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
		monthPicker.setLabel(getResources().getString(StringRes.date_picker_month));
		monthPicker.setColor(Color.BLACK);

		dayPicker = findViewById(IdRes.second);
		// Days run to 31 for every month, so getValue can be handed a day the chosen month lacks.
		dayPicker.setMaxValue(calendar.getMaximum(Calendar.DATE));
		dayPicker.setMinValue(calendar.getMinimum(Calendar.DATE));
		dayPicker.setValue(calendar.get(Calendar.DATE));
		dayPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		dayPicker.setLabel(getResources().getString(StringRes.date_picker_day));
		dayPicker.setColor(Color.BLACK);
		
		hourPicker = findViewById(IdRes.third);
		// HOUR_OF_DAY makes this a 24-hour wheel, 0 to 23.
		hourPicker.setMaxValue(calendar.getMaximum(Calendar.HOUR_OF_DAY));
		hourPicker.setMinValue(calendar.getMinimum(Calendar.HOUR_OF_DAY));
		hourPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		hourPicker.setLabel(getResources().getString(StringRes.time_picker_hour));
		hourPicker.setColor(Color.BLACK);
		
		minutePicker = findViewById(IdRes.four);
		minutePicker.setMaxValue(calendar.getMaximum(Calendar.MINUTE));
		minutePicker.setMinValue(calendar.getMinimum(Calendar.MINUTE));
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
		minutePicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		minutePicker.setLabel(getResources().getString(StringRes.time_picker_minute));
		minutePicker.setColor(Color.BLACK);
	}

	/**
	 * Returns false without touching any wheel for null or for a date after construction time.
	 */
	public boolean setDate(Calendar newCalendar) {
		if (newCalendar == null || calendar.before(newCalendar)) {
			return false;
		}

		// Only year, month, day, hour and minute are copied; seconds and milliseconds of
		// newCalendar are dropped.
		yearPicker.setValue(newCalendar.get(Calendar.YEAR));
		monthPicker.setValue(newCalendar.get(Calendar.MONTH) + 1);
		dayPicker.setValue(newCalendar.get(Calendar.DATE));
		hourPicker.setValue(newCalendar.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(newCalendar.get(Calendar.MINUTE));

		return true;
	}

	/**
	 * Starts from the current moment, so seconds and milliseconds come from the time of the call.
	 * The lenient default Calendar rolls an impossible day forward, turning April 31 into May 1.
	 */
	public Calendar getValue() {
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.set(Calendar.YEAR, yearPicker.getValue());
		newCalendar.set(Calendar.MONTH, monthPicker.getValue() - 1);
		newCalendar.set(Calendar.DATE, dayPicker.getValue());
		newCalendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
		newCalendar.set(Calendar.MINUTE, minutePicker.getValue());
		return newCalendar;
	}
}

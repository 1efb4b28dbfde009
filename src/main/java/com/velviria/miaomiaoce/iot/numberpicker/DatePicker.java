/*
 * Three wheels pick a calendar date no later than the day the picker was built. Years run from 100
 * years back to the current year without wrapping; months are shown 1-based; days run to the
 * calendar's longest month for every month. The constructor stores the current moment in calendar
 * and starts each wheel on today. getValue rebuilds a Calendar from the wheels and passes it
 * through isValidDate, returning null for a day the month lacks or a date after today.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public class DatePicker extends LinearLayout {

	private NumberPicker yearPicker;
	private NumberPicker monthPicker;
	private NumberPicker dayPicker;

	/**
	 * Construction moment; its day is the latest date isValidDate accepts.
	 */
	private Calendar calendar;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutRes.numberpicker_view_datepicker, this, true);

		calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		yearPicker = findViewById(IdRes.first);
		int curYear = calendar.get(Calendar.YEAR);
		yearPicker.setMaxValue(curYear);
		yearPicker.setMinValue(curYear - 100);
		yearPicker.setValue(curYear);
		yearPicker.setLabel(getResources().getString(StringRes.date_picker_year));
		yearPicker.setColor(Color.BLACK);
		yearPicker.setWrapSelectorWheel(false);

		monthPicker = findViewById(IdRes.second);
		// Calendar months are 0-based, so one is added here and subtracted again in getValue.
		monthPicker.setMaxValue(calendar.getMaximum(Calendar.MONTH) + 1);
		monthPicker.setMinValue(calendar.getMinimum(Calendar.MONTH) + 1);
		monthPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
		monthPicker.setLabel(getResources().getString(StringRes.date_picker_month));
		monthPicker.setColor(Color.BLACK);
		
		dayPicker = findViewById(IdRes.third);
		// getMaximum gives 31 whatever month is chosen, so the wheel offers days some months lack,
		// which isValidDate rejects.
		dayPicker.setMaxValue(calendar.getMaximum(Calendar.DATE));
		dayPicker.setMinValue(calendar.getMinimum(Calendar.DATE));
		dayPicker.setValue(calendar.get(Calendar.DATE));
		dayPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		dayPicker.setLabel(getResources().getString(StringRes.date_picker_day));
		dayPicker.setColor(Color.BLACK);
	}

	/**
	 * The same-day check comes before the after() test because getValue's Calendar carries the
	 * current time of day, which is later than the stored one. Without it, today would fail the
	 * after() test.
	 */
	private boolean isValidDate(Calendar newCalendar) {
		// A day past the month's end has already rolled the lenient calendar into the next month.
		if (newCalendar.get(Calendar.DATE) != dayPicker.getValue()) {
			return false;
		}
		if (newCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && newCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
				&& newCalendar.get(Calendar.DATE) == calendar.get(Calendar.DATE)) {
			return true;
		}

		// A later date, such as tomorrow, fails here; any earlier day falls through to true.
		if (newCalendar == null || newCalendar.after(calendar)) {
			return false;
		}

		return true;
	}
	
	/**
	 * The default Calendar is lenient, so an impossible day does not throw: 2023-02-30 becomes
	 * 2023-03-02, its DATE of 2 differs from the wheel's 30, and null is returned.
	 */
	public Calendar getValue() {
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.set(Calendar.YEAR, yearPicker.getValue());
		newCalendar.set(Calendar.MONTH, monthPicker.getValue() - 1);
		newCalendar.set(Calendar.DATE, dayPicker.getValue());
		return isValidDate(newCalendar) ?  newCalendar : null;
	}
}

/*
 * Wraps the platform NumberPicker and a label TextView in one horizontal row and turns this view's
 * values into the platform's offsets and back. Every conversion goes through minValue: setValue
 * subtracts it, getValue adds it, and OffsetFormatter adds it before formatting, so all three
 * always use the same bound. Changing a bound first reads the current value under the old bounds,
 * then rebuilds the platform range and restores that value clamped to the new one.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A wheel picker with a unit label after it. The wheel is the platform NumberPicker, which only
 * accepts values from 0 up, so this view keeps its own minimum and maximum (negative ones such as
 * -30..60 included) and gives the platform wheel the offsets 0..(max - min). Values are chosen by
 * scrolling only; the wheel is not typed into.
 */
public class NumberPicker extends LinearLayout {

	/**
	 * Shows values with at least two digits: 5 as "05", 12 as "12".
	 */
	public static final android.widget.NumberPicker.Formatter TWO_DIGIT_FORMATTER = new android.widget.NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			// Locale.US keeps ASCII digits whatever the device's locale; the sign counts toward
			// the width, so -5 stays "-5" and is not padded.
			return String.format(Locale.US, "%02d", value);
		}
	};

	/**
	 * Holds offsets from 0 to max - min, never values.
	 */
	private final android.widget.NumberPicker wheel;
	// The platform wheel's own text box, which shows the middle (selected) value.
	private EditText inputText;
	private final TextView labelView;

	/**
	 * Both bounds start at 0, so until one is set the wheel offers only the value 0.
	 */
	private int minValue = 0;
	private int maxValue = 0;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		wheel = new android.widget.NumberPicker(context);
		// Typed text would be read as an offset, not a value, so the text box never takes focus.
		wheel.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		// The text box is found by scanning the platform wheel's children; if none is an EditText,
		// inputText stays null and setColor and setFont change only the label.
		for (int i = 0; i < wheel.getChildCount(); i++) {
			View child = wheel.getChildAt(i);
			if (child instanceof EditText) {
				inputText = (EditText) child;
				// The platform filter drops formatted text longer than the largest offset
				// ("-30" for offset 0 of -30..60), which would leave the selected value blank.
				inputText.setFilters(new InputFilter[0]);
			}
		}
		// Installed even without a caller's formatter so that the wheel shows values rather than
		// offsets.
		wheel.setFormatter(new OffsetFormatter(null));
		addView(wheel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		labelView = new TextView(context);
		LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.leftMargin = getResources().getDimensionPixelSize(DimenRes.picker_time_lable_left_margin);
		addView(labelView, labelParams);
	}

	public void setMinValue(int minValue) {
		// Read before the bound changes because getValue adds the old minimum: with 0..10 at 5,
		// setMinValue(-5) keeps 5, the wheel becomes 0..15 and offset 10 shows 5.
		int value = getValue();
		this.minValue = minValue;
		applyRange(value);
	}

	public int getMinValue() {
		return minValue;
	}

	public void setMaxValue(int maxValue) {
		int value = getValue();
		this.maxValue = maxValue;
		applyRange(value);
	}

	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * Gives the platform wheel 0..(max - min) and puts the previous value back, clamped to the new
	 * range.
	 */
	private void applyRange(int value) {
		wheel.setMinValue(0);
		// Math.max(0, ...) keeps the platform maximum from going negative while max is below min;
		// setting min 10 while max is still 0 gives the range 0..0 showing 10, and a later
		// setMaxValue(20) then gives 0..10.
		wheel.setMaxValue(Math.max(0, maxValue - minValue));
		setValue(value);
	}

	/**
	 * A value outside min..max is clamped to the nearer end.
	 */
	public void setValue(int value) {
		// With -30..60, setValue(75) becomes 60 and offset 90; setValue(-40) becomes -30 and
		// offset 0.
		int clamped = Math.max(minValue, Math.min(maxValue, value));
		wheel.setValue(clamped - minValue);
	}

	public int getValue() {
		// Offset 0 of -30..60 gives -30, offset 90 gives 60.
		return wheel.getValue() + minValue;
	}

	/**
	 * Entry i is shown for the value min + i, as on the platform wheel.
	 */
	public void setDisplayedValues(String[] displayedValues) {
		wheel.setDisplayedValues(displayedValues);
	}

	public String[] getDisplayedValues() {
		return wheel.getDisplayedValues();
	}

	/**
	 * Used for the shown text while no displayed values are set; null shows plain numbers.
	 */
	public void setFormatter(android.widget.NumberPicker.Formatter formatter) {
		// A new wrapper each time, because the platform wheel ignores a formatter it already has.
		wheel.setFormatter(new OffsetFormatter(formatter));
	}

	public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
		wheel.setWrapSelectorWheel(wrapSelectorWheel);
	}

	/**
	 * Text after the wheel, such as a unit.
	 */
	public void setLabel(String label) {
		labelView.setText(label);
	}

	public String getLabel() {
		return labelView.getText().toString();
	}

	/**
	 * Colours the label and the selected value. Before Android 10 the platform has no way to colour
	 * the other rows of the wheel, so they keep the theme's colour there.
	 */
	public void setColor(int color) {
		labelView.setTextColor(color);
		if (inputText != null) {
			inputText.setTextColor(color);
		}
		// Platform NumberPicker.setTextColor exists only from API 29, so the guard keeps older
		// devices from calling a missing method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			wheel.setTextColor(color);
		}
	}

	/**
	 * Sets the typeface of the label and the selected value; the platform draws the other rows with
	 * the font it started with.
	 */
	public void setFont(Typeface typeface) {
		labelView.setTypeface(typeface);
		if (inputText != null) {
			inputText.setTypeface(typeface);
		}
	}

	/**
	 * Turns a platform offset back into this picker's value before formatting it.
	 */
	private class OffsetFormatter implements android.widget.NumberPicker.Formatter {
		/**
		 * May be null, in which case format falls back to the plain number.
		 */
		private final android.widget.NumberPicker.Formatter formatter;

		OffsetFormatter(android.widget.NumberPicker.Formatter formatter) {
			this.formatter = formatter;
		}

		@Override
		public String format(int offset) {
			// minValue is read at format time, so after a bound changes the same wrapper formats
			// with the new minimum and needs no replacing.
			int value = offset + minValue;
			return formatter != null ? formatter.format(value) : String.valueOf(value);
		}
	}
}

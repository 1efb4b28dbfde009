/*
 * Lets the user choose an alert temperature to one decimal place from a signed whole-number wheel
 * and a tenths wheel, with a one-entry column between them showing the point string. The
 * constructor inflates the layout, finds the wheels and title, applies the font, and sets the
 * tenths wheel to 0..9 starting at 5. The whole wheel's range is set in code only by setUnitF.
 * setType and setTitleType restyle for a high or low alert, and getValue and setValue convert
 * between a float and the two wheel values, keeping the sign on the whole part.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertTempPicker extends LinearLayout {

    private NumberPicker wholePicker;
    private NumberPicker pointPicker;
    private NumberPicker tenthsPicker;

    TextView titleView;

    /**
     * Seeded from the isUnitF attribute and replaced by setUnitF, which uses it to choose the
     * range and unit label.
     */
    private boolean fahrenheit = false;

    private Context context;

	public AlertTempPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.AlertTemp_Picker);
		a.getBoolean(StyleableRes.AlertTemp_Picker_AlertHigh, true);
		fahrenheit = a.getBoolean(StyleableRes.AlertTemp_Picker_isUnitF, false);
		// The TypedArray is pooled and must not be read after recycling, so both attributes are
		// read first.
		a.recycle();
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this LinearLayout makes the inflated views its children, so the
		// findViewById calls below can find them.
		inflater.inflate(LayoutRes.numberpicker_view_alertpicker, this, true);
   
        wholePicker = findViewById(IdRes.valuehigh);
		pointPicker = findViewById(IdRes.point);
		tenthsPicker = findViewById(IdRes.valuelow);

		titleView = findViewById(IdRes.tv_temp_info);
        
        // applyFont uses the three wheels, so it has to run after they are found.
        applyFont();

		// Given a single displayed string, this column only shows the separator and plays no part
		// in getValue.
		String[] point = new String[]{getResources().getString(StringRes.owl_alert_setting_point)};
		pointPicker.setDisplayedValues(point);
		tenthsPicker.setMaxValue(9);
		tenthsPicker.setMinValue(0);
		tenthsPicker.setValue(5);
	}

    /**
     * Any failure while loading the asset, such as a missing file, is swallowed and the wheels
     * keep their current typeface.
     */
    private void applyFont() {
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AriaRoundedBold.ttf");
        } catch (Exception e) { //couldn't find font
        }

        if (typeface != null) {
            wholePicker.setFont(typeface);
            pointPicker.setFont(typeface);
            tenthsPicker.setFont(typeface);
        }
    }

	/**
	 * Works in tenths: whole * 10 plus the tenths digit, negated when whole is negative. Whole -3
	 * with digit 5 gives -30 - 5 = -35, returned as -3.5; whole 21 with digit 4 gives 214,
	 * returned as 21.4.
	 */
	public float getValue() {
		int whole = wholePicker.getValue();
		int valueInTenths;
		int tenths = tenthsPicker.getValue();
		if (whole < 0){
			tenths = -tenths;
		}
		valueInTenths = whole * 10 + tenths;

		return ((float) valueInTenths) / 10;
	}

	public void setTitleType(boolean isHigh) {
		if (isHigh) {
			titleView.setText(StringRes.title_h);
			Drawable img = getResources().getDrawable(DrawableRes.arrow_hightemp);
			// setCompoundDrawables draws nothing without bounds, so they are taken from the
			// drawable's minimum size.
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			titleView.setCompoundDrawables(null, null, img, null);
			titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(DimenRes.picker_time_lable_left_margin));
		} else {
			titleView.setText(StringRes.title_l);
			Drawable img = getResources().getDrawable(DrawableRes.arrow_lowtemp);
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			titleView.setCompoundDrawables(null, null, img, null);
			titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(DimenRes.picker_time_lable_left_margin));
		}
	}

    public void setType(boolean isHigh) {
        int drawable, color;

        if (isHigh) {
            drawable = DrawableRes.bg_picker_high;
            color = Color.RED;
        } else {
            drawable = DrawableRes.bg_picker_low;
            color = Color.BLUE;
        }

        LinearLayout layout = findViewById(IdRes.picker_area);
        layout.setBackgroundResource(drawable);
        wholePicker.setColor(color);
        pointPicker.setColor(color);
        tenthsPicker.setColor(color);
    }

	/**
	 * Both ranges cover the same span: -30 * 9/5 + 32 = -22 and 60 * 9/5 + 32 = 140.
	 */
	public void setUnitF(boolean isF){
		this.fahrenheit = isF;
		if(fahrenheit) {
			wholePicker.setMaxValue(140);
			wholePicker.setMinValue(-22);
		}else{
			wholePicker.setMaxValue(60);
			wholePicker.setMinValue(-30);
		}

		String unit;
		if (fahrenheit) {
			unit = getResources().getString(StringRes.unit_ascii_f);
		} else {
			unit = getResources().getString(StringRes.unit_ascii_c);
		}
		tenthsPicker.setLabel(unit);
	}

	/**
	 * The cast truncates toward zero, so -3.5 gives whole -3 and a digit of round((3.5 - 3) * 10)
	 * = 5. Rounding absorbs float error, as 36.7 - 36 is not exactly 0.7.
	 */
	public void setValue(float temperature) {
        int whole = (int) temperature;
        wholePicker.setValue(whole);

        int tenths = Math.round((Math.abs(temperature) - Math.abs(whole)) * 10);
        tenthsPicker.setValue(tenths);
	}
}

/*
 * Adds no behaviour of its own: both constructors only call the library NumberPicker's matching
 * ones, so every setting of the wheel comes from the superclass and its callers.
 */
package com.galnenor.iot.lilly.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.velviria.miaomiaoce.iot.numberpicker.NumberPicker;

/**
 * The goods-type wheel: one displayed value per profile (index min..max), with the temperature
 * unit as its label. It is the numberpicker wheel with the label after it.
 */
public class GoodsTypePicker extends NumberPicker {

    public GoodsTypePicker(Context context) {
        super(context);
    }

    public GoodsTypePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

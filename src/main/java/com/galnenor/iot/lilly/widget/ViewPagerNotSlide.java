/*
 * Lets a ViewPager stop paging under the finger: while slide is false both touch hooks return
 * false without calling super, because && short-circuits, so the pager never sees the gesture and
 * its pages keep every touch, while setCurrentItem still moves pages.
 */
package com.galnenor.iot.lilly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages can be switched by swiping only while slide is on (the default).
 * setCurrentItem works either way.
 */
public class ViewPagerNotSlide extends ViewPager {

    private boolean slide = true;

    public ViewPagerNotSlide(Context context) {
        super(context);
    }

    public ViewPagerNotSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlide(boolean slide) {
        this.slide = slide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves every touch to the page's own views.
        return slide && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also covers touches that reach the pager itself, for example on a gap
        // between page views, so no drag can start there either.
        return slide && super.onTouchEvent(ev);
    }
}

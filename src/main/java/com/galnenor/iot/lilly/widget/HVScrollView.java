/*
 * Handles the whole gesture itself. onInterceptTouchEvent takes the touch from children once the
 * finger moves past the touch slop on either axis, onTouchEvent then moves the content with
 * dragBy, and on release it either starts a fling or springs back. The OverScroller animates
 * flings and spring-backs, and computeScroll applies each step. Scroll limits come from the
 * children's far edges minus the view's size. The dragging flag and the last touch position are
 * shared between the two touch methods.
 */
package com.galnenor.iot.lilly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A scroll view that scrolls both horizontally and vertically, for content wider and taller than
 * the screen, such as a report. Its children are measured at their full size. When flexible (the
 * default), a drag may pull the content a little past its edges and it springs back on release;
 * otherwise scrolling stops at the edges.
 */
public class HVScrollView extends FrameLayout {

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Obtained on the first touch event and recycled in endDrag, so each gesture starts with a
     * fresh tracker.
     */
    private VelocityTracker velocityTracker;

    /**
     * Updated only when the content moves, so small moves under the slop add up until one of them
     * crosses it.
     */
    private float lastX;
    private float lastY;
    private boolean dragging;
    private boolean flexible = true;

    public HVScrollView(Context context) {
        this(context, null);
    }

    public HVScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setFlexible(boolean flexible) {
        this.flexible = flexible;
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // Unbounded in both directions, so the child takes the size its content needs.
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // UNSPECIFIED makes the size only a hint. For example, a 1080-pixel-wide view with no
        // padding or margins passes 1080, yet a child may measure 2000 wide. Math.max keeps the
        // hint from going negative when padding and margins exceed the parent size.
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(parentWidthMeasureSpec)
                - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin - widthUsed), MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(parentHeightMeasureSpec)
                - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin - heightUsed), MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    private int getScrollRangeX() {
        int contentRight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            contentRight = Math.max(contentRight, child.getRight() + ((MarginLayoutParams) child.getLayoutParams()).rightMargin);
        }
        // For example, children ending at 2000 with no right padding in a 1080-wide view give a
        // range of 920. Narrower content gives 0, so the view does not scroll that way.
        return Math.max(0, contentRight + getPaddingRight() - getWidth());
    }

    private int getScrollRangeY() {
        int contentBottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            contentBottom = Math.max(contentBottom, child.getBottom() + ((MarginLayoutParams) child.getLayoutParams()).bottomMargin);
        }
        return Math.max(0, contentBottom + getPaddingBottom() - getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                // A touch during a fling catches the content.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                    // Resetting the start point here keeps the first drag step from jumping by the
                    // slop distance.
                    lastX = ev.getX();
                    lastY = ev.getY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastX = ev.getX();
                lastY = ev.getY();
                // Claiming the DOWN makes this view receive the rest of the gesture even when no
                // child handles it.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left or up, which raises the scroll offset; for
                // example, lastX 500 and x 470 give dx 30.
                float dx = lastX - ev.getX();
                float dy = lastY - ev.getY();
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    dragBy((int) dx, (int) dy);
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity is in pixels per second, capped at the system maximum. It is
                    // negated below because the content moves against the finger.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int vx = (int) velocityTracker.getXVelocity();
                    int vy = (int) velocityTracker.getYVelocity();
                    if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
                        // When flexible, a fling may overshoot by an eighth of the view's size
                        // before the scroller pulls it back.
                        scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getScrollRangeX(), 0, getScrollRangeY(),
                                flexible ? getWidth() / 8 : 0, flexible ? getHeight() / 8 : 0);
                        postInvalidateOnAnimation();
                    } else {
                        springBack();
                    }
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture springs back even if it never became a drag, so content left
                // past an edge is restored.
                springBack();
                endDrag();
                return true;
        }
        return true;
    }

    /**
     * Past an edge a flexible view moves at half speed and at most a quarter of its size; a rigid
     * one stops at the edge.
     */
    private void dragBy(int dx, int dy) {
        // For example, with a flexible view 1080 wide and rangeX 920: at x -100, a dx of -40 is
        // halved to -20, giving -120, which lies within the limits -270 and 1190.
        int rangeX = getScrollRangeX();
        int rangeY = getScrollRangeY();
        int x = getScrollX();
        int y = getScrollY();
        if (flexible) {
            if (x < 0 || x > rangeX) {
                dx /= 2;
            }
            if (y < 0 || y > rangeY) {
                dy /= 2;
            }
            int overX = getWidth() / 4;
            int overY = getHeight() / 4;
            scrollTo(clamp(x + dx, -overX, rangeX + overX), clamp(y + dy, -overY, rangeY + overY));
        } else {
            scrollTo(clamp(x + dx, 0, rangeX), clamp(y + dy, 0, rangeY));
        }
    }

    private void springBack() {
        // OverScroller.springBack returns true only when the position is outside the range and an
        // animation has started.
        if (scroller.springBack(getScrollX(), getScrollY(), 0, getScrollRangeX(), 0, getScrollRangeY())) {
            postInvalidateOnAnimation();
        }
    }

    private void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void computeScroll() {
        // Called while drawing. Each frame applies the scroller's position and requests another
        // frame until the animation ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}

/*
 * With swiping off, both touch hooks return false without reaching ViewPager, so the pager neither
 * takes drags from its pages nor scrolls itself. Page changes made in code are not affected.
 */
package org.sil.app.android.common.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose page swiping can be switched off; its pages then keep their own drags.
 */
public class CustomViewPager extends ViewPager {
    private boolean swipeable = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so ViewPager's own logic never sees the event while swiping is
        // off.
        return swipeable && super.onInterceptTouchEvent(event);
    }
}

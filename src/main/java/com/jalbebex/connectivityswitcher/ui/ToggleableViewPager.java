/*
 * While swiping is disabled, both touch hooks return false without reaching ViewPager, so drags
 * never move pages.
 */
package com.jalbebex.connectivityswitcher.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A view pager that allows the ability to turn on/off swiping.
 */
public class ToggleableViewPager extends ViewPager {

	/**
	 * Defaults to true, so the pager behaves like a plain ViewPager until disabled.
	 */
	private boolean mSwipingEnabled = true;

	public ToggleableViewPager(Context context) {
		super(context);
	}

	public ToggleableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here also leaves child views free to receive the touch.
		return mSwipingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mSwipingEnabled && super.onTouchEvent(event);
	}

	public void setSwipingEnabled(boolean enabled) {
		mSwipingEnabled = enabled;
	}

	public boolean isSwipingEnabled() {
		return mSwipingEnabled;
	}
}

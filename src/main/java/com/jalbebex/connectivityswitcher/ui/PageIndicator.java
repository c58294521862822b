/*
 * Row of page dots in which one dot is drawn active. It starts with three visible dots, with the
 * third of four views hidden, and addIndicator reveals that view to make four. Indicator numbers
 * count visible dots, so with three dots number 3 lights the fourth view. Each setter stores its
 * change and repaints the visible dots.
 */
package com.jalbebex.connectivityswitcher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalbebex.connectivityswitcher.R;

public class PageIndicator extends LinearLayout {
	private View mIndicator1;
	private View mIndicator2;
	private View mIndicator3;
	private View mIndicator4;

	/**
	 * 1-based number of the active dot among the visible ones.
	 */
	private int mActiveIndicator = 1;

	public PageIndicator(Context context) {
		this(context, null);
	}

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		this(context, null);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.page_indicator, this, true);

		mIndicator1 = v.findViewById(R.id.indicator1);
		mIndicator2 = v.findViewById(R.id.indicator2);
		mIndicator3 = v.findViewById(R.id.indicator3);
		mIndicator4 = v.findViewById(R.id.indicator4);

		//default to 3 indicators
		mIndicator3.setVisibility(GONE);

		updateIndicators();
	}

	private void updateIndicators() {
		mIndicator1.setBackgroundResource(mActiveIndicator == 1 ? R.drawable.page_indicator_active : R.drawable.page_indicator);
		mIndicator2.setBackgroundResource(mActiveIndicator == 2 ? R.drawable.page_indicator_active : R.drawable.page_indicator);

		if (mIndicator3.getVisibility() == VISIBLE) {
			mIndicator3.setBackgroundResource(mActiveIndicator == 3 ? R.drawable.page_indicator_active : R.drawable.page_indicator);
			mIndicator4.setBackgroundResource(mActiveIndicator == 4 ? R.drawable.page_indicator_active : R.drawable.page_indicator);
		} else {
			// With the third view hidden, the fourth view is the third visible dot, so
			// setActiveIndicator(3) lights it.
			mIndicator4.setBackgroundResource(mActiveIndicator == 3 ? R.drawable.page_indicator_active : R.drawable.page_indicator);
		}
	}

	/**
	 * A value outside the visible range, such as 5, leaves every dot inactive.
	 */
	public void setActiveIndicator(int indicator) {
		mActiveIndicator = indicator;
		updateIndicators();
	}

	public void addIndicator() {
		mIndicator3.setVisibility(VISIBLE);
		updateIndicators();
	}
}

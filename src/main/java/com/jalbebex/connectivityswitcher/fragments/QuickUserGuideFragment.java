/*
 * Shows the quick user guide as a list of items whose content panels open one at a time, plus a
 * more button that collapses them all and fades from the start container to the extended one. Each
 * time the fragment starts it counts a QuickUserGuideConsulted statistic. On creation it swaps in
 * a US-specific range text when the default locale's country is US.
 */
package com.jalbebex.connectivityswitcher.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.helpers.StatisticsHelper;

import java.util.Locale;

public class QuickUserGuideFragment extends Fragment {
    public static final String TAG = QuickUserGuideFragment.class.getSimpleName();

    /**
     * Fade length in milliseconds, the unit ObjectAnimator.setDuration takes.
     */
    public static final int ANIMATION_DURATION = 300;

    @Bind(R.id.start)
    View mStartContainer;
    @Bind(R.id.extended)
    View mExtendedContainer;
    @Bind(R.id.quick_user_guide_stay_connected_content)
    View mStayConnectedContent;
    @Bind(R.id.quick_user_guide_deep_sleep_content)
    View mDeepSleepContent;
    @Bind(R.id.quick_user_guide_check_battery_content)
    View mCheckBatteryContent;
    @Bind(R.id.quick_user_guide_take_control_content)
    View mTakeControlContent;
    @Bind(R.id.quick_user_guide_fit_content)
    View mFitContent;
    @Bind(R.id.quick_user_guide_charge_content)
    View mChargeContent;

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so the count grows per visit, not per
        // creation.
        StatisticsHelper statistics = StatisticsHelper.getInstance(getActivity());
        statistics.incrementStatistic("QuickUserGuideConsulted");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_guide, container, false);

        ButterKnife.bind(this, view);

        // US locale shows a customized wireless range text
        String countryCode = Locale.getDefault().getCountry();
        // getCountry gives the region code, which is empty for a locale without one, so only an
        // exact US region switches the text.
        if(countryCode.equals("US"))
        {
            TextView rangeText = (TextView)view.findViewById(R.id.user_guide_range);
            rangeText.setText(R.string.quick_user_guide_stay_connected_content_1_us);

        }

        return view;
    }

    @OnClick(R.id.quick_user_guide_take_control)
    public void onTakeControlButtonClicked() {
        // Each item handler passes its own content view to explodeItem; the handlers are wired by
        // the view binder's click listeners.
        explodeItem(mTakeControlContent);
    }

    @OnClick(R.id.quick_user_guide_fit)
    public void onFitButtonClicked() {
        explodeItem(mFitContent);
    }

    @OnClick(R.id.quick_user_guide_charge)
    public void onChargeButtonClicked() {
        explodeItem(mChargeContent);
    }

    @OnClick(R.id.quick_user_guide_check_battery)
    public void onCheckBatteryButtonClicked() {
        explodeItem(mCheckBatteryContent);
    }

    @OnClick(R.id.quick_user_guide_deep_sleep)
    public void onDeepSleepButtonClicked() {
        explodeItem(mDeepSleepContent);
    }

    @OnClick(R.id.quick_user_guide_stay_connected)
    public void onStayConnectedButtonClicked() {
        explodeItem(mStayConnectedContent);
    }

    @OnClick(R.id.more)
    public void onMoreButtonClicked() {
        // hide contextual information
        implodeAllItems();

        // fade in extended container
        showExtendedContainer();
    }

    private void showExtendedContainer() {
        final View viewStart = mStartContainer;
        final View viewExtended = mExtendedContainer;

        // The extended view is made visible as the fade starts from fully transparent, and the
        // start container is hidden only once the fade ends, so for 300 ms both are on screen.
        ObjectAnimator anim = ObjectAnimator.ofFloat(viewExtended, View.ALPHA, 0, 1);
        anim.setDuration(ANIMATION_DURATION);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                viewExtended.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                viewStart.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    private void explodeItem(View view) {
        // Visibility is read before implodeAllItems hides everything: a hidden item ends up as the
        // only one open, while an already open item stays closed, so a second tap collapses it.
        boolean isVisible = view.getVisibility() == View.VISIBLE;

        implodeAllItems();

        if (!isVisible) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides all six content panels; the start and extended containers are left untouched.
     */
    private void implodeAllItems() {
        mTakeControlContent.setVisibility(View.GONE);
        mFitContent.setVisibility(View.GONE);
        mChargeContent.setVisibility(View.GONE);
        mCheckBatteryContent.setVisibility(View.GONE);
        mDeepSleepContent.setVisibility(View.GONE);
        mStayConnectedContent.setVisibility(View.GONE);
    }
}

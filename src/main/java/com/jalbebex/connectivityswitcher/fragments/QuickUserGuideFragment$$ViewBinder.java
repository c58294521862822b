/*
 * Connects the quick user guide fragment to its layout. bind stores eight content and container
 * views in the fragment's fields and sets click listeners on seven other views, each calling one
 * of the fragment's click handlers. unbind clears only the eight fields; the listeners stay on the
 * views.
 */
package com.jalbebex.connectivityswitcher.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.jalbebex.connectivityswitcher.R;

public class QuickUserGuideFragment$$ViewBinder<T extends QuickUserGuideFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup uses findRequiredView, so any id absent from the layout stops binding with an
    // error that names the field or method from the description string.
    view = finder.findRequiredView(source, R.id.start, "field 'mStartContainer'");
    target.mStartContainer = view;
    view = finder.findRequiredView(source, R.id.extended, "field 'mExtendedContainer'");
    target.mExtendedContainer = view;
    view = finder.findRequiredView(source, R.id.quick_user_guide_stay_connected_content, "field 'mStayConnectedContent'");
    target.mStayConnectedContent = view;
    view = finder.findRequiredView(source, R.id.quick_user_guide_deep_sleep_content, "field 'mDeepSleepContent'");
    target.mDeepSleepContent = view;
    view = finder.findRequiredView(source, R.id.quick_user_guide_check_battery_content, "field 'mCheckBatteryContent'");
    target.mCheckBatteryContent = view;
    view = finder.findRequiredView(source, R.id.quick_user_guide_take_control_content, "field 'mTakeControlContent'");
    target.mTakeControlContent = view;
    view = finder.findRequiredView(source, R.id.quick_user_guide_fit_content, "field 'mFitContent'");
    target.mFitContent = view;
    view = finder.findRequiredView(source, R.id.quick_user_guide_charge_content, "field 'mChargeContent'");
    target.mChargeContent = view;
    // The click targets are the item headers; their handlers toggle the matching content views
    // bound above.
    view = finder.findRequiredView(source, R.id.quick_user_guide_take_control, "method 'onTakeControlButtonClicked'");
    // ButterKnife's DebouncingOnClickListener drops clicks that arrive in quick succession, so a
    // double tap toggles an item once rather than opening and then closing it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0, the clicked view, is not passed on; each handler takes no arguments.
        target.onTakeControlButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.quick_user_guide_fit, "method 'onFitButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFitButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.quick_user_guide_charge, "method 'onChargeButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChargeButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.quick_user_guide_check_battery, "method 'onCheckBatteryButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCheckBatteryButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.quick_user_guide_deep_sleep, "method 'onDeepSleepButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeepSleepButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.quick_user_guide_stay_connected, "method 'onStayConnectedButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStayConnectedButtonClicked();
      }
    });
    // The more button's handler collapses all items and fades in the extended container.
    view = finder.findRequiredView(source, R.id.more, "method 'onMoreButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreButtonClicked();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the view fields are nulled; the listeners, which hold the target, remain attached to
    // their views.
    target.mStartContainer = null;
    target.mExtendedContainer = null;
    target.mStayConnectedContent = null;
    target.mDeepSleepContent = null;
    target.mCheckBatteryContent = null;
    target.mTakeControlContent = null;
    target.mFitContent = null;
    target.mChargeContent = null;
  }
}

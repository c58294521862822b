/*
 * Binds a NavDrawerActivity's drawer_layout view into its mDrawer field, failing through
 * findRequiredView when the layout lacks that view, and clears the field again on unbind.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

public class NavDrawerActivity$$ViewBinder<T extends NavDrawerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawer'");
    target.mDrawer = finder.castView(view, R.id.drawer_layout, "field 'mDrawer'");
  }

  @Override public void unbind(T target) {
    target.mDrawer = null;
  }
}

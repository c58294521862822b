/*
 * Wires the about screen's text view and release-notes web view into the fragment's fields by
 * resource id through ButterKnife. Binding fails with the quoted field name if either view is
 * missing, and unbind clears both fields.
 */
package com.jalbebex.connectivityswitcher.fragments;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

public class AboutFragment$$ViewBinder<T extends AboutFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.about_app, "field 'mAboutApp'");
    target.mAboutApp = finder.castView(view, R.id.about_app, "field 'mAboutApp'");
    view = finder.findRequiredView(source, R.id.new_in_this_version, "field 'mNewInThisVersion'");
    target.mNewInThisVersion = finder.castView(view, R.id.new_in_this_version, "field 'mNewInThisVersion'");
  }

  @Override
  public void unbind(T target) {
    target.mAboutApp = null;
    target.mNewInThisVersion = null;
  }
}

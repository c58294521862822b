/*
 * Looks up the version TextView and the features WebView of the first preparation page in its
 * inflated layout and assigns them to the page's fields; unbind clears both fields again.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

public class UpdateActivity$PrepareForUpdatePage1$$ViewBinder<T extends UpdateActivity.PrepareForUpdatePage1> implements ButterKnife.ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// A missing id or a view of another type fails here, with the quoted field text in the
		// error.
		view = finder.findRequiredView(source, R.id.text_firmware_version, "field 'versionText'");
		target.versionText = finder.<TextView>castView(view, R.id.text_firmware_version, "field 'versionText'");
		view = finder.findRequiredView(source, R.id.text_firmware_features, "field 'featuresText'");
		target.featuresText = finder.<WebView>castView(view, R.id.text_firmware_features, "field 'featuresText'");
	}

	@Override public void unbind(T target) {
		target.versionText = null;
		target.featuresText = null;
	}
}

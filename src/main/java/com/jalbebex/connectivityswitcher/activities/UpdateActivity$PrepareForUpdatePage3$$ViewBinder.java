/*
 * Assigns the TextView with id text in the third preparation page's layout to mText on bind and
 * nulls it on unbind; a missing or mistyped view fails with the quoted field text.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

public class UpdateActivity$PrepareForUpdatePage3$$ViewBinder<T extends UpdateActivity.PrepareForUpdatePage3> implements ButterKnife.ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.text, "field 'mText'");
		target.mText = finder.<TextView>castView(view, R.id.text, "field 'mText'");
	}

	@Override public void unbind(T target) {
		target.mText = null;
	}
}

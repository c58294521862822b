/*
 * Assigns the ListView with id list_languages in the language page's layout to its mLanguagesList
 * field, and sets that field back to null on unbind.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

public class UpdateActivity$PrepareForUpdatePage2$$ViewBinder<T extends UpdateActivity.PrepareForUpdatePage2> implements ButterKnife.ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// Fails with the quoted field text if the layout lacks this id.
		view = finder.findRequiredView(source, R.id.list_languages, "field 'mLanguagesList'");
		target.mLanguagesList = finder.<ListView>castView(view, R.id.list_languages, "field 'mLanguagesList'");
	}

	@Override public void unbind(T target) {
		target.mLanguagesList = null;
	}
}

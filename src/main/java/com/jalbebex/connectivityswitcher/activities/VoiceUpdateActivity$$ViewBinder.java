/*
 * Binds the activity's nullable view fields to views in the current layout and clears them again
 * on unbind.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

/**
 * Each view is looked up as optional, so an id missing from the current layout leaves its field
 * null instead of failing the bind.
 */
public class VoiceUpdateActivity$$ViewBinder<T extends VoiceUpdateActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The activity calls ButterKnife.bind again after every setContentView, so this rebinds all six
   * fields to the newly inflated layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.list_languages, null);
    target.mLanguagesList = finder.castView(view, R.id.list_languages, "field 'mLanguagesList'");
    view = finder.findOptionalView(source, R.id.button, null);
    target.mUpdateLanguageButton = finder.castView(view, R.id.button, "field 'mUpdateLanguageButton'");
    view = finder.findOptionalView(source, R.id.title, null);
    target.mTitleText = finder.castView(view, R.id.title, "field 'mTitleText'");
    view = finder.findOptionalView(source, R.id.subtitle, null);
    target.mSubtitleText = finder.castView(view, R.id.subtitle, "field 'mSubtitleText'");
    view = finder.findOptionalView(source, R.id.progress, null);
    target.mProgress = finder.castView(view, R.id.progress, "field 'mProgress'");
    view = finder.findOptionalView(source, R.id.button_finish, null);
    target.mFinishButton = finder.castView(view, R.id.button_finish, "field 'mFinishButton'");
  }

  /**
   * Nulls the same six fields that bind assigns, so no references to old views are kept.
   */
  @Override public void unbind(T target) {
    target.mLanguagesList = null;
    target.mUpdateLanguageButton = null;
    target.mTitleText = null;
    target.mSubtitleText = null;
    target.mProgress = null;
    target.mFinishButton = null;
  }
}

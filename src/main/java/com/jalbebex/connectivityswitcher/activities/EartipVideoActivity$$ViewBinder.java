/*
 * Butter Knife generated this code: it binds the eartip_video view to the activity's mVideo field
 * after the parent binder binds its own views.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.view.View;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

// Generated code from Butter Knife. Do not modify!
public class EartipVideoActivity$$ViewBinder<T extends EartipVideoActivity> extends NavDrawerActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.eartip_video, "field 'mVideo'");
    target.mVideo = finder.castView(view, R.id.eartip_video, "field 'mVideo'");
  }

  /**
   * The parent binder clears its fields first, and then mVideo is cleared.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.mVideo = null;
  }
}

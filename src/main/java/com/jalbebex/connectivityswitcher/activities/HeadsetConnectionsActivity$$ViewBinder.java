/*
 * Binds the activity's progress bar and paired-device list to its fields by resource id, and
 * clears both fields on unbind.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

public class HeadsetConnectionsActivity$$ViewBinder<T extends com.jalbebex.connectivityswitcher.activities.HeadsetConnectionsActivity> implements butterknife.ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each lookup must find the view; the quoted field text only labels the error raised when
        // an id is missing or has the wrong widget type.
        view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
        target.mProgress = (ProgressBar) finder.castView(view, R.id.progress, "field 'mProgress'");
        view = finder.findRequiredView(source, R.id.list_connections, "field 'mRecyclerView'");
        target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.list_connections, "field 'mRecyclerView'");
    }

    @Override
    public void unbind(T target) {
        // After this, both fields are null until bind runs again.
        target.mProgress = null;
        target.mRecyclerView = null;
    }
}

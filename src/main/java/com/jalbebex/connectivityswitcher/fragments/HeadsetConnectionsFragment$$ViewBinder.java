/*
 * Looks up nine views in a layout and stores them in the matching fields of a
 * HeadsetConnectionsFragment, and clears those fields again on unbind. ButterKnife.bind in the
 * fragment's onCreateView fills the fields, so bind has to run before the fragment reads any of
 * them.
 */
package com.jalbebex.connectivityswitcher.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

public class HeadsetConnectionsFragment$$ViewBinder<T extends com.jalbebex.connectivityswitcher.fragments.HeadsetConnectionsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view comes from findRequiredView on source, and the quoted field name is the label passed
   * along with the id. castView then turns the found View into the field's declared type, such as
   * ImageView or ListView.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.product_image, "field 'mProductImage'");
    target.mProductImage = finder.castView(view, R.id.product_image, "field 'mProductImage'");
    view = finder.findRequiredView(source, R.id.connections_container, "field 'mConnectionsContainer'");
    target.mConnectionsContainer = finder.castView(view, R.id.connections_container, "field 'mConnectionsContainer'");
    view = finder.findRequiredView(source, R.id.no_connections_container, "field 'mNoConnectionsContainer'");
    // The field is typed as plain View, so the found view is stored without castView.
    target.mNoConnectionsContainer = view;
    view = finder.findRequiredView(source, R.id.list_connections, "field 'mConnectionsList'");
    target.mConnectionsList = finder.castView(view, R.id.list_connections, "field 'mConnectionsList'");
    view = finder.findRequiredView(source, R.id.text_headset_name, "field 'mHeadsetName'");
    target.mHeadsetName = finder.castView(view, R.id.text_headset_name, "field 'mHeadsetName'");
    view = finder.findRequiredView(source, R.id.text_device_info, "field 'mConnectedText'");
    target.mConnectedText = finder.castView(view, R.id.text_device_info, "field 'mConnectedText'");
    view = finder.findRequiredView(source, R.id.text_device_name, "field 'mDeviceName'");
    target.mDeviceName = finder.castView(view, R.id.text_device_name, "field 'mDeviceName'");
    view = finder.findRequiredView(source, R.id.progress_connections, "field 'mConnectionsProgress'");
    target.mConnectionsProgress = finder.castView(view, R.id.progress_connections, "field 'mConnectionsProgress'");
    view = finder.findRequiredView(source, R.id.connected_info_container, "field 'mConnectedInfoContainer'");
    target.mConnectedInfoContainer = view;
  }

  /**
   * Sets all nine fields back to null, so after unbinding the fragment keeps no reference to the
   * views it was bound to.
   */
  @Override public void unbind(T target) {
    target.mProductImage = null;
    target.mConnectionsContainer = null;
    target.mNoConnectionsContainer = null;
    target.mConnectionsList = null;
    target.mHeadsetName = null;
    target.mConnectedText = null;
    target.mDeviceName = null;
    target.mConnectionsProgress = null;
    target.mConnectedInfoContainer = null;
  }
}

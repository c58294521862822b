/*
 * Binds the paired-device row holder's delete button and name text through ButterKnife's Finder,
 * looking each view up by resource id and casting it into the holder's field. Unbind clears both
 * fields so the holder no longer references the row's views.
 */
package com.jalbebex.connectivityswitcher.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

public class PairedDevicesAdapter$PairedDeviceHolder$$ViewBinder<T extends PairedDevicesAdapter.PairedDeviceHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description if the row layout lacks this id.
    view = finder.findRequiredView(source, R.id.button_delete, "field 'mButtonDelete'");
    target.mButtonDelete = finder.castView(view, R.id.button_delete, "field 'mButtonDelete'");
    view = finder.findRequiredView(source, R.id.device_name, "field 'mDeviceName'");
    target.mDeviceName = finder.castView(view, R.id.device_name, "field 'mDeviceName'");
  }

  @Override
  public void unbind(T target) {
    target.mButtonDelete = null;
    target.mDeviceName = null;
  }
}

/*
 * Supplies a RecyclerView with one row per paired device and sends delete taps back to the hosting
 * headset-connections activity. Each holder binds its two views with ButterKnife in its
 * constructor, and binding then fills the name and enables or disables the delete button by
 * position. The adapter keeps the list it was given rather than a copy, so changes made through
 * the caller's reference appear once the adapter is notified.
 */
package com.jalbebex.connectivityswitcher.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.activities.HeadsetConnectionsActivity;
import com.jalbebex.edc.library.BladerunnerDevice;

import java.util.ArrayList;

public class PairedDevicesAdapter extends RecyclerView.Adapter<PairedDevicesAdapter.PairedDeviceHolder> {

  private final ArrayList<BladerunnerDevice.PairedDevice> mData;
  private HeadsetConnectionsActivity headsetConnectionsActivity;

  public PairedDevicesAdapter(
      HeadsetConnectionsActivity headsetConnectionsActivity,
      ArrayList<BladerunnerDevice.PairedDevice> paired) {
    this.headsetConnectionsActivity = headsetConnectionsActivity;
    mData = paired;
  }

  @Override
  public PairedDeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    // attachToRoot is false because RecyclerView adds the row itself; the parent is passed only so
    // the layout's params resolve against it.
    View view = inflater.inflate(R.layout.manage_connection_list_item, parent, false);
    return new PairedDeviceHolder(view);
  }

  @Override
  public void onBindViewHolder(PairedDeviceHolder holder, final int position) {
    BladerunnerDevice.PairedDevice device = mData.get(position);
    // The first entry is treated as the current device, so it is drawn at 15% opacity and cannot
    // be deleted.
    final boolean isThisDevice = position == 0;

    holder.itemView.setAlpha(position == 0 ? 0.15f : 1.0f);

    holder.mDeviceName.setText(device.toString());
    if (isThisDevice) {
      // Holders are recycled, so a listener left over from a deletable row must be cleared here.
      holder.mButtonDelete.setOnClickListener(null);
      holder.mButtonDelete.setFocusable(false);
      holder.mButtonDelete.setClickable(false);
    } else {
      // Clickable is not reset here because setOnClickListener makes the view clickable again.
      holder.mButtonDelete.setFocusable(true);
      holder.mButtonDelete.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onDeleteButtonClicked(position);
            }
          });
    }
  }

  /**
   * Does nothing when no activity was given; otherwise it looks up the device at the given
   * position and passes it to forgetDevice.
   */
  private void onDeleteButtonClicked(int position) {
    if (this.headsetConnectionsActivity != null) {
      BladerunnerDevice.PairedDevice device = mData.get(position);
      this.headsetConnectionsActivity.forgetDevice(device);
    }
  }

  @Override
  public int getItemCount() {
    return mData.size();
  }

  public static class PairedDeviceHolder extends RecyclerView.ViewHolder {

    @Bind(R.id.device_name)
    TextView mDeviceName;

    @Bind(R.id.button_delete)
    ImageButton mButtonDelete;

    public PairedDeviceHolder(View itemView) {

      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }
}

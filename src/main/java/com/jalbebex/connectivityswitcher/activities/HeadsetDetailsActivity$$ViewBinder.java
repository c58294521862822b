/*
 * Binds the headset details screen's views to the activity's fields by resource id, and sets them
 * all back to null on unbind. There are four info texts, the select-headset title, the headset
 * list and its progress bar. Bind must run before the activity touches these fields.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

public class HeadsetDetailsActivity$$ViewBinder<T extends com.jalbebex.connectivityswitcher.activities.HeadsetDetailsActivity> implements butterknife.ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup. Each findRequiredView call must succeed, so a
        // layout missing any of these ids stops bind, leaving the later fields unset.
        View view;
        view = finder.findRequiredView(source, R.id.text_device_name, "field 'mDeviceNameText'");
        target.mDeviceNameText = (TextView) finder.castView(view, R.id.text_device_name, "field 'mDeviceNameText'");
        view = finder.findRequiredView(source, R.id.text_listen_time, "field 'mListenTimeText'");
        target.mListenTimeText = (TextView) finder.castView(view, R.id.text_listen_time, "field 'mListenTimeText'");
        view = finder.findRequiredView(source, R.id.text_firmware, "field 'mFirmwareVersionText'");
        target.mFirmwareVersionText = (TextView) finder.castView(view, R.id.text_firmware, "field 'mFirmwareVersionText'");
        view = finder.findRequiredView(source, R.id.text_serial_number, "field 'mSerialNumberText'");
        target.mSerialNumberText = (TextView) finder.castView(view, R.id.text_serial_number, "field 'mSerialNumberText'");
        view = finder.findRequiredView(source, R.id.text_select_headset, "field 'mSelectHeadsetText'");
        target.mSelectHeadsetText = (TextView) finder.castView(view, R.id.text_select_headset, "field 'mSelectHeadsetText'");
        // castView checks that this id holds a ListView; any other widget is reported with the
        // quoted field name.
        view = finder.findRequiredView(source, R.id.list_headsets, "field 'mHeadsetsList'");
        target.mHeadsetsList = (ListView) finder.castView(view, R.id.list_headsets, "field 'mHeadsetsList'");
        view = finder.findRequiredView(source, R.id.progress_headsets, "field 'mHeadsetsProgress'");
        target.mHeadsetsProgress = (ProgressBar) finder.castView(view, R.id.progress_headsets, "field 'mHeadsetsProgress'");
    }

    @Override
    public void unbind(T target) {
        // Clearing all seven fields releases the views; code that reads them afterwards gets null
        // until bind runs again.
        target.mDeviceNameText = null;
        target.mListenTimeText = null;
        target.mFirmwareVersionText = null;
        target.mSerialNumberText = null;
        target.mSelectHeadsetText = null;
        target.mHeadsetsList = null;
        target.mHeadsetsProgress = null;
    }
}

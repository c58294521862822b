/*
 * Copies views from the inflated settings layout into the settings fragment's fields. bind looks
 * up each id and casts only where the field's type is TextView, Button or Switch. unbind sets the
 * same seven fields back to null, so the fragment stops referencing the old view tree.
 */
package com.jalbebex.connectivityswitcher.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;

public class HeadsetSettingsFragment$$ViewBinder<T extends HeadsetSettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails for an absent id and names the field from the description string, so
    // a layout missing any of these views stops binding here rather than leaving a field null.
    view = finder.findRequiredView(source, R.id.setting_firmware_update_title, "field 'mFirmwareUpdateSettingTitle'");
    target.mFirmwareUpdateSettingTitle = (TextView) finder.castView(view, R.id.setting_firmware_update_title, "field 'mFirmwareUpdateSettingTitle'");
    view = finder.findRequiredView(source, R.id.setting_firmware_update_banner, "field 'mFirmwareUpdateBanner'");
    target.mFirmwareUpdateBanner = (Button) finder.castView(view, R.id.setting_firmware_update_banner, "field 'mFirmwareUpdateBanner'");
    view = finder.findRequiredView(source, R.id.setting_firmware_update_up_to_date, "field 'mFirmwareUpdateUpToDate'");
    // Fields typed as plain View take the found view directly, with no cast.
    target.mFirmwareUpdateUpToDate = view;
    view = finder.findRequiredView(source, R.id.setting_language, "field 'mLanguageSetting'");
    target.mLanguageSetting = view;
    view = finder.findRequiredView(source, R.id.setting_hd_voice, "field 'mHdVoiceSetting'");
    target.mHdVoiceSetting = view;
    view = finder.findRequiredView(source, R.id.setting_hd_voice_switch, "field 'mHdVoiceSwitch'");
    target.mHdVoiceSwitch = (Switch) finder.castView(view, R.id.setting_hd_voice_switch, "field 'mHdVoiceSwitch'");
    view = finder.findRequiredView(source, R.id.setting_forget_connections, "field 'mConnectionsSetting'");
    target.mConnectionsSetting = view;
  }

  @Override
  public void unbind(T target) {
    target.mFirmwareUpdateSettingTitle = null;
    target.mFirmwareUpdateBanner = null;
    target.mFirmwareUpdateUpToDate = null;
    target.mLanguageSetting = null;
    target.mHdVoiceSetting = null;
    target.mHdVoiceSwitch = null;
    target.mConnectionsSetting = null;
  }
}

/*
 * Runs a headset firmware update, or a voice-prompt language update, from preparation to result.
 * Either a swipeable preparation flow, whose last page starts the update, or an update-required
 * screen with an update button leads to a progress layout. Progress, completion and failure then
 * arrive as FirmwareUpdateService status broadcasts through mReceiver. mCurrentStep is the shared
 * state that the pager, the Next and back buttons, the device callbacks and the broadcasts all
 * read and write. The static device and selected language are shared with the nested page
 * fragments.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.Consts;
import com.jalbebex.connectivityswitcher.LanguageConst;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.Utils;
import com.jalbebex.connectivityswitcher.helpers.DialogHelper;
import com.jalbebex.connectivityswitcher.helpers.NotificationHelper;
import com.jalbebex.connectivityswitcher.helpers.ToastHelper;
import com.jalbebex.connectivityswitcher.ui.PageIndicator;
import com.jalbebex.edc.library.BladerunnerDevice;
import com.jalbebex.edc.library.FirmwareUpdateService;
import com.jalbebex.edc.library.Jalbebex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UpdateActivity extends BaseBladeRunnerActivity {

	public static final String TAG = UpdateActivity.class.getSimpleName();

	public static final String EXTRA_UPDATE_REQUIRED = "UPDATE_REQUIRED";
	public static final String EXTRA_LANGUAGE = "LANGUAGE";

	/**
	 * Milliseconds to wait after a page change before acting on it, so the pager's scroll can
	 * settle first.
	 */
	private static final int DELAY_PAGE_SCROLL = 120;

	/**
	 * Steps 1 to 4 are pager pages. The page index is the step minus STEP_UPDATE_AVAILABLE, or the
	 * step minus STEP_PICK_LANGUAGE in the voice flow, which has no first page. STEP_UPDATING is
	 * no page; it marks the progress layout.
	 */
	private static final int STEP_UPDATE_AVAILABLE = 1;
	private static final int STEP_PICK_LANGUAGE = 2;
	private static final int STEP_KEEP_WITHIN_REACH = 3;
	private static final int STEP_PLUG_IN_POWER = 4;
	private static final int STEP_UPDATING = 9;

	private int mCurrentStep = STEP_UPDATE_AVAILABLE;
	/**
	 * True once voice prompts are being sent, which turns the progress subtitle into the
	 * almost-complete text.
	 */
	private boolean mSendingVoicePrompts = false;
	private boolean mUpdateRequired = false;
	private boolean mUpdateRunning = false;
	private boolean mWaitingForCharger = false;
	private boolean mIsVoiceUpdate = false;
	private boolean mConnected = false;
	/**
	 * Set when the keep-within-reach page aborts an update, so the failure that follows shows no
	 * dialog and sends no statistics; cleared on the plug-in-power page.
	 */
	private boolean mManualAbort = false;
	private boolean mFlashStarted = false;

	/**
	 * Device details for the statistics sent on completion or failure. They are filled from the
	 * connected device on the last page, or from intent extras in the update-required flow.
	 */
	private String mHardwareCompatibility;
	private String mFirmwareVersion;
	private String mSerialNumber;

	private ViewPager mViewPager;
	private PageIndicator mPageIndicator;
	private Button mButton;

	/**
	 * True while the activity is paused, so a completion or failure then also posts a system
	 * notification; it is static, so every instance shares it.
	 */
	private static boolean sShouldDisplayNotification = false;

	private TextView mTitleText;
	private TextView mSubtitleText;
	private ProgressBar mProgress;
	private Button mFinishButton;

	private Handler mHandler;

	// Dialog to show if update fails
	private MaterialDialog mFailedDialog = null;

	// Local reference to current device
	private static BladerunnerDevice mCurrentDevice = null;
	/**
	 * Like mCurrentDevice, static so the static nested page fragments can read and write it. The
	 * language page sets it, and both the update start and the completion statistics read its iso
	 * code.
	 */
	private static LanguageConst mSelectedLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		// Only the presence of each extra matters, not its value; a null intent gives the normal
		// firmware flow.
		mUpdateRequired = (i != null && i.hasExtra(EXTRA_UPDATE_REQUIRED));
		mIsVoiceUpdate = (i != null && i.hasExtra("languageUpdate"));
		if (mIsVoiceUpdate) {
			setTitle(R.string.update_language);
		}

		//If we don't have a current device then try and get one
		if(mCurrentDevice == null) {
			mCurrentDevice = Jalbebex.getInstance(this).getConnectedDevice();
		}

		//create UI
		if (!mUpdateRequired) {
			buildPrepareForUpdateUI();
		} else {
			buildUpdateRequiredUI();
		}

		if (savedInstanceState != null) {
			// The progress step is no page: its layout is built again, so its views are set.
			if (savedInstanceState.getInt("step", STEP_UPDATE_AVAILABLE) == STEP_UPDATING) {
				buildUpdateUI();
			}
			// Assigned only after buildUpdateUI, which skips building when the step already equals
			// STEP_UPDATING. With the field still at its initial value, the progress layout is
			// built and its views are found.
			mCurrentStep = savedInstanceState.getInt("step", STEP_UPDATE_AVAILABLE);
			mUpdateRunning = savedInstanceState.getBoolean("running");
		} else {
			// The voice flow has no first page, so a fresh start sits on the language page.
			mCurrentStep = mIsVoiceUpdate ? STEP_PICK_LANGUAGE : STEP_UPDATE_AVAILABLE;
		}
		mSendingVoicePrompts = false;

		// All delayed work runs on this main-thread handler; onPause and every status broadcast
		// clear all of its pending callbacks.
		mHandler = new Handler(Looper.getMainLooper());

		// mReceiver stays registered until onDestroy, so status broadcasts are still handled while
		// paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, FirmwareUpdateService.getIntentFilter());
	}

	/**
	 * Builds the pager flow: the firmware info page (left out for voice updates), then the
	 * language, keep-within-reach and plug-in-power pages. Next and back change mCurrentStep and
	 * move the pager; the page-change listener then recomputes the step, refreshes the UI and
	 * starts the update on the last page.
	 */
	private void buildPrepareForUpdateUI() {

		setContentView(R.layout.activity_prepare_for_update);

		//apply theme colors to views
		this.applyThemeForViews();

		setDisplayHomeAsUpEnabled(true);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mButton = (Button) findViewById(R.id.button);

		mPageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
		if (mPageIndicator != null && !mIsVoiceUpdate) {
			mPageIndicator.addIndicator(); // add one because the voice prompt update skips the first page
		}

		// Create the ViewPager
		List<PrepareForUpdatePage> fragments = new ArrayList<>();
		if (!mIsVoiceUpdate) {
			fragments.add(new PrepareForUpdatePage1());
		}
		fragments.add(new PrepareForUpdatePage2());
		fragments.add(new PrepareForUpdatePage3());
		fragments.add(PrepareForUpdatePage.newInstance(R.layout.fragment_prepare_for_update_page_4));

		PrepareForUpdatePagerAdapter viewPagerAdapter = new PrepareForUpdatePagerAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(viewPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// For example, position 2 gives step 3 (keep within reach) in the firmware flow,
				// while position 0 gives step 2 (pick language) in the voice flow.
				mCurrentStep = (mIsVoiceUpdate ? STEP_PICK_LANGUAGE : STEP_UPDATE_AVAILABLE) + position;
				updateUI();
				// Once the page scroll has settled on the final page, collect the
				// device details and start the update.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// STEP_PLUG_IN_POWER is the last page. The update starts by arriving
						// here, and it reads mSelectedLanguage, which the language page sets when
						// its view is created.
						if (mCurrentStep == STEP_PLUG_IN_POWER) {
							BladerunnerDevice device = Jalbebex.getInstance(UpdateActivity.this).getConnectedDevice();
							if (device != null) {
								mHardwareCompatibility = device.getHardwareCompatibility();
								mFirmwareVersion = device.getFirmwareVersion();
								if(device.getColorCode() != null)
								{
									// With a color code, the serial used for statistics is the
									// color code, serial and build code joined with no separator;
									// otherwise it is the plain serial.
									mSerialNumber = device.getColorCode() + device.getSerialNumber() + device.getBuildCode();
								}
								else {
									mSerialNumber = device.getSerialNumber();
								}
							}

							// The Bluetooth receiver is stopped before the update begins;
							// completion and failure start it again.
							stopBluetoothReceiver();

							// Start the update with the selected language unless waiting for the charger
							if (!mWaitingForCharger) {
								// The update runs with the language's iso code.
								// handleStartingUpdate is not called here, so the progress layout
								// appears only when the first progress broadcast arrives.
								Jalbebex.getInstance(UpdateActivity.this).updateFirmware(mSelectedLanguage.iso);
							}

						}
					}
				}, DELAY_PAGE_SCROLL);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Button functionality
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next stops at the last page. Incrementing here and then moving the pager makes
				// onPageSelected set the same step again and refresh the UI.
				if (mCurrentStep != STEP_PLUG_IN_POWER) {
					mCurrentStep++;
					updateStep();
				}
			}
		});

	}

	// Update the viewpager depending on the current step
	private void updateStep() {
		// Inverse of the mapping in onPageSelected: step 3 gives item 2 in the firmware flow and
		// item 1 in the voice flow.
		int item = mIsVoiceUpdate ? (mCurrentStep - STEP_PICK_LANGUAGE) : (mCurrentStep - STEP_UPDATE_AVAILABLE);
		if (mViewPager != null) {
			mViewPager.setCurrentItem(item);
		}
	}

	/**
	 * Screen for a headset that must be updated. It has no up button, back is blocked in
	 * onBackPressed, and one button starts the update right away.
	 */
	private void buildUpdateRequiredUI() {
		setContentView(R.layout.activity_update_required);

		//apply theme colors to views
		this.applyThemeForViews();

		setDisplayHomeAsUpEnabled(false);

		// Stop scanning until manual update is complete
		stopBluetoothReceiver();

		// Headset in update mode
		TextView updateText = (TextView) findViewById(R.id.text_update_required);
		// Only the default locale's country code is checked; for US a different text replaces the
		// layout's text.
		String locale = Locale.getDefault().getCountry();
		if (locale.equals("US")) {
			updateText.setText(R.string.headset_in_update_mode_connected_us);
		}

		// Update now button
		Button updateButton = (Button) findViewById(R.id.button_update);
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Here the device details come from the launching intent's extras, for the
				// statistics sent later.
				mSerialNumber = getIntent().getStringExtra("com.jalbebex.edc.library.intent.extra.SERIAL_NUMBER");
				mHardwareCompatibility = getIntent().getStringExtra("com.jalbebex.edc.library.intent.extra.HARDWARE_STRING");
				mFirmwareVersion = getIntent().getStringExtra("com.jalbebex.edc.library.intent.extra.FIRMWARE_VERSION");
				Jalbebex.getInstance(UpdateActivity.this)
						.updateFirmware(getIntent().getStringExtra(EXTRA_LANGUAGE));
				// Switches to the progress layout and sets mUpdateRunning at once, without waiting
				// for a status broadcast.
				handleStartingUpdate();
			}
		});
	}

	/**
	 * Switches to the progress layout once. STEP_UPDATING doubles as the built flag, so every
	 * progress broadcast can call this cheaply. The show helpers use the views found here, so this
	 * must run before any of them.
	 */
	private void buildUpdateUI() {
		if (mCurrentStep == STEP_UPDATING) {
			Log.d(TAG, "Already built update UI.");
		} else {
			Log.d(TAG, "Building update UI.");

			setContentView(R.layout.activity_update);

			//apply theme colors to views
			this.applyThemeForViews();

			//hide the up button while updating
			setDisplayHomeAsUpEnabled(false);

			mCurrentStep = STEP_UPDATING;

			// Update UI
			mTitleText = (TextView) findViewById(R.id.title);
			mSubtitleText = (TextView) findViewById(R.id.subtitle);
			mProgress = (ProgressBar) findViewById(R.id.progress);
			mFinishButton = (Button) findViewById(R.id.button_finish);
			mFinishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(UpdateActivity.this, MainActivity.class);
					// Both flags leave MainActivity as the only activity in the task.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					finish();
				}
			});
		}
	}

	/**
	 * Back is ignored when the update is required. On the first page of either flow it leaves for
	 * MainActivity, and while an update runs it only shows a toast. Otherwise the step goes back
	 * one and the pager follows.
	 */
	@Override
	public void onBackPressed() {
		// Block back navigation if update required
		if (!mUpdateRequired) {
			if (mCurrentStep == STEP_UPDATE_AVAILABLE
				|| (mIsVoiceUpdate && mCurrentStep == STEP_PICK_LANGUAGE)) {
				Intent i = new Intent(UpdateActivity.this, MainActivity.class);

				//coming from settings
				if(getIntent().hasExtra("navSettings"))
				{
					i.putExtra(" fragment", MainActivity.NAV_SETTINGS);
				}
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();
			} else if (mCurrentStep == STEP_UPDATING && mUpdateRunning) {
				ToastHelper.showToastShort(this, R.string.firmware_still_updating);
			} else {
				mCurrentStep--;
				updateStep();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// mUpdateReceiver is active only while resumed.
		registerReceiver(mUpdateReceiver, new IntentFilter("com.jalbebex.edc.library.intent.action.UPDATE_RECOVERY"));

		// If an update was running, it is treated as failed after 30 seconds unless a status
		// broadcast comes first, since each one clears the handler's callbacks.
		if (mUpdateRunning) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handleUpdateFailed();
				}
			}, 30000L);
		}

		// The activity is in front again, so no notification is needed and any notification
		// already shown is closed.
		UpdateActivity.sShouldDisplayNotification = false;
		NotificationHelper.closeNotification();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mUpdateReceiver);
		// This also cancels the failure timeout and any page task not yet run, so a page change
		// made within DELAY_PAGE_SCROLL of pausing never acts.
		mHandler.removeCallbacksAndMessages(null);

		UpdateActivity.sShouldDisplayNotification = true;
	}

	@Override
	protected void onDestroy() {
		// The static device is cleared so the next instance looks it up again.
		mCurrentDevice = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate to restore the step, and the progress layout when it was shown.
		outState.putInt("step", mCurrentStep);
		outState.putBoolean("running", mUpdateRunning);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBladerunnerDeviceConnected(BladerunnerDevice device) {
		super.onBladerunnerDeviceConnected(device);
		// Recorded so that a later disconnect leaves the screen only after a connection was seen
		// here.
		mConnected = true;
		// A reconnect on the progress layout with no update running returns to MainActivity.
		if (mCurrentStep == STEP_UPDATING && !mUpdateRunning) {
			Intent i = new Intent(UpdateActivity.this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onBladerunnerDeviceDisconnected() {
		super.onBladerunnerDeviceDisconnected();
		// A disconnect leaves for MainActivity only after a connection in this activity. It does
		// not leave while waiting for the charger, on the plug-in-power page or on the progress
		// layout.
		if (mConnected && !mWaitingForCharger && mCurrentStep != STEP_PLUG_IN_POWER && mCurrentStep != STEP_UPDATING) {
			Intent i = new Intent(UpdateActivity.this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		}
	}

	/**
	 * A null text hides the view; any other text, even an empty one, shows it.
	 */
	private void showTitleText(String text) {
		mTitleText.setText(text);
		mTitleText.setVisibility(text != null ? View.VISIBLE : View.GONE);
	}

	private void showSubtitleText(String text) {
		mSubtitleText.setText(text);
		mSubtitleText.setVisibility(text != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the bar when true and hides it when false.
	 */
	private void showProgressBar(boolean indeterminate) {
		mProgress.setVisibility(indeterminate ? View.VISIBLE : View.GONE);
	}

	private void showFinishButton(boolean visible) {
		mFinishButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the indeterminate starting state on the progress layout and marks the update as
	 * running.
	 */
	private void handleStartingUpdate() {
		stopBluetoothReceiver();
		buildUpdateUI();
		mUpdateRunning = true;
		showTitleText(null);
		showSubtitleText(getString(R.string.starting_update));
		showProgressBar(true);
		showFinishButton(false);
	}

	/**
	 * Called for each progress broadcast with a percentage from about 0 to 100. It builds the
	 * progress layout if needed, which is how the pager flow reaches that layout.
	 */
	private void handleProgressUpdate(int progress) {
		buildUpdateUI();
		showTitleText(progress + " %");
		// Voice prompts take precedence in the subtitle; otherwise the text follows the kind of
		// update.
		showSubtitleText(mSendingVoicePrompts ? getString(R.string.almost_complete) :
			getString(mIsVoiceUpdate ? R.string.updating_language : R.string.installing_firmware));
		showProgressBar(false);
		showFinishButton(false);
		// Lets STATUS_WAITING_FOR_HEADSET (headset dropped) show the waiting message only once
		// real progress has been seen.
		mFlashStarted = true;
	}

	/**
	 * Shows success, brings back the Finish and up buttons, and clears mUpdateRunning so that a
	 * reconnect now returns to MainActivity.
	 */
	private void handleUpdateComplete() {

		if(sShouldDisplayNotification) {
			NotificationHelper.showNotification(this, false, mIsVoiceUpdate);
		}
		startBluetoothReceiver();
		mUpdateRunning = false;
		showTitleText(getString(R.string.success));
		showSubtitleText(getString(R.string.update_now_complete));
		showProgressBar(false);
		showFinishButton(true);

		// Show the action bar up button again
		setDisplayHomeAsUpEnabled(true);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Each completed update counts as both started and successful, and then the stored
				// device details are sent.
				mStatistics.incrementStatistic("upgradesStarted");
				mStatistics.incrementStatistic("upgradesSuccessful");
				mStatistics.sendUpdateStatistics(mFirmwareVersion, mHardwareCompatibility, mSerialNumber);

				if (mIsVoiceUpdate) {
					Bundle extras = new Bundle();
					// Voice updates also log the chosen language's iso code.
					extras.putString("LanguageCode", mSelectedLanguage.iso);
					mStatistics.incrementStatistic("VoicePromptUpdatedEvent", extras);
				}
			}
		});
	}

	/**
	 * Reached from a failed or cancelled status or from the 30-second resume timeout. After a
	 * manual abort it only posts the optional notification and restarts the Bluetooth receiver.
	 * Otherwise it also sends statistics and shows a failure dialog that leads back to
	 * MainActivity.
	 */
	private void handleUpdateFailed() {
		if(sShouldDisplayNotification) {
			NotificationHelper.showNotification(this, true, mIsVoiceUpdate);
		}
		startBluetoothReceiver();

		//if the view not the one who cancelled, then inform user update failed
		if (!mManualAbort) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mStatistics.incrementStatistic("upgradesStarted");
					mStatistics.incrementStatistic("upgradesFailed");
					mStatistics.sendUpdateStatistics(mFirmwareVersion, mHardwareCompatibility, mSerialNumber);
				}
			});

			// Repeated failures while a dialog is showing do not stack a second one.
			if (mFailedDialog == null || !mFailedDialog.isShowing()) {
				MaterialDialog.SingleButtonCallback cb = new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
						Intent i = new Intent(UpdateActivity.this, MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						finish();
					}
				};

				// The dialog text follows the kind of update.
				mFailedDialog = mIsVoiceUpdate ? DialogHelper.buildVoicePromptUpdateFailedDialog(this, cb) :
					DialogHelper.buildFirmwareUpdateFailedDialog(this, cb);
				mFailedDialog.show();
			}
		}
	}

	// Handle FW update intent
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Handling action " + intent.getAction());
			String action = intent.getAction();
			if (action.equals("com.jalbebex.intent.action.firmware.STATUS")) {
				// Any status cancels the resume timeout and every other pending handler task
				// before it is handled.
				mHandler.removeCallbacksAndMessages(null);
				int status = intent.getIntExtra("com.jalbebex.intent.extra.STATUS", -1);
				double progress = intent.getDoubleExtra("com.jalbebex.intent.extra.PROGRESS", 0);
				switch (status) {
					case FirmwareUpdateService.STATUS_UPLOADING_FIRMWARE:
						// Progress is a value from 0 to 1 as a double.
						// The upload covers the first half of the shown percentage.
						int progressInt = (int) (progress * 100 * 0.5);
						// For example, 0.5 gives 0.5 * 100 * 0.5 = 25, cast down to an int.
						handleProgressUpdate(progressInt);
						break;
			
					case FirmwareUpdateService.STATUS_FLASHING:
						// Flashing fills 50 to 80: progress 0 gives 50 and 1 gives about 80, cast
						// down to an int.
						int fwProgress = (int) ((progress * 0.3 + 0.5) * 100);
						handleProgressUpdate(fwProgress);
						break;
			
					case FirmwareUpdateService.STATUS_DONE:
						handleUpdateComplete();
						break;
						
					case FirmwareUpdateService.STATUS_SENDING_VOICE_PROMPTS:
						// Set before the progress call so that its subtitle already reads almost
						// complete.
						mSendingVoicePrompts = true;
						// Voice prompts fill the last part: progress 0 gives 80, rising to about
						// 100.
						int vpProgress = (int) (((progress * 0.2) + 0.5 + 0.3) * 100);
						handleProgressUpdate(vpProgress);
						break;
			
					case FirmwareUpdateService.STATUS_CANCELLED:
					case FirmwareUpdateService.STATUS_FAILED:
						Log.w(TAG, "Update failed or cancelled");
						// Cancelled and failed are handled alike; mManualAbort decides whether the
						// user is told.
						handleUpdateFailed();
						break;
						
					// The headset dropped after flashing started; show a waiting message.
					case FirmwareUpdateService.STATUS_WAITING_FOR_HEADSET:
						if(mFlashStarted)
						{
							stopBluetoothReceiver();
							showTitleText(null);
							showSubtitleText(getString(R.string.hang_in_there));
							showProgressBar(true);
							showFinishButton(false);
						}
						break;
			
					case FirmwareUpdateService.STATUS_CHARGER_CONNECTED:
						// This restarts the progress screen only after STATUS_WAITING_FOR_CHARGER has
						// set the waiting flag. Otherwise it is ignored.
						if (mWaitingForCharger) {
							mWaitingForCharger = false;
							// Clearing mUpdateRequired makes back presses on the progress layout
							// show the still-updating toast instead of being ignored.
							mUpdateRequired = false;
							handleStartingUpdate();
						}
						break;
			
					case FirmwareUpdateService.STATUS_WAITING_FOR_CHARGER:
						// Only the flag changes here. The page-flow start check and the disconnect
						// handler read it, and the charger-connected status resumes the progress
						// screen.
						mWaitingForCharger = true;
						break;
				}
			}

		}
	};


	//Add listener for recovery mode
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.jalbebex.edc.library.intent.action.UPDATE_RECOVERY"))
			{
				// Return to the main screen if recovery is reported while updating.
				if(mUpdateRunning) {
					Intent recoveryIntent = new Intent(UpdateActivity.this, MainActivity.class);
					recoveryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(recoveryIntent);
					finish();
				}
			}
		}
	};

	// Update to required step when changing pages during update process
	private void updateUI() {

		// The voice flow passes the step minus one, so its language page, step 2, gets index 1, as
		// the firmware flow's first page does with step 1.
		mPageIndicator.setActiveIndicator(mIsVoiceUpdate ? (mCurrentStep - 1) : mCurrentStep);

		// STEP_PICK_LANGUAGE has no case, so the button keeps its state from before.
		switch (mCurrentStep) {
			case STEP_UPDATE_AVAILABLE:
				mButton.setText(getString(R.string.next));
				mButton.setVisibility(View.VISIBLE);
				break;

			case STEP_KEEP_WITHIN_REACH:
				mButton.setText(getString(R.string.next));
				mButton.setVisibility(View.VISIBLE);

				// The abort below is intended, so mark it as manual
				// and no failure dialog is shown for it.
				mManualAbort = true;

				// Abort any pending update once the page scroll has settled
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The result of abortUpdate is only logged.
						boolean abortOK = Jalbebex.getInstance(UpdateActivity.this).abortUpdate();
						Log.e(TAG, "Aborted: " + abortOK);
					}
				}, DELAY_PAGE_SCROLL);

				// Set this to false every time the user scrolls to the wireless page
				mWaitingForCharger = false;
				break;

			case STEP_PLUG_IN_POWER:

				// Set this to false every time the user scrolls to the wired page
				mManualAbort = false;

				// The button is hidden, since reaching this page starts the update in
				// onPageSelected's delayed task.
				mButton.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * Third preparation page; in the US its text is replaced with a US-specific string.
	 */
	public static class PrepareForUpdatePage3 extends PrepareForUpdatePage {

		@Bind(R.id.text)
		TextView mText;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_prepare_for_update_page_3, container, false);
			ButterKnife.bind(this, v);
			String locale = Locale.getDefault().getCountry();
			if (locale.equals("US")) {
				mText.setText(R.string.firmware_update_step_keep_within_reach_us);
			}
			return v;
		}
	}

	/**
	 * Language page. It lists Consts.VOICE_PROMPT_LANGUAGES, bolds the selected row and writes the
	 * choice to the shared static mSelectedLanguage. The selection starts as the earlier choice,
	 * the device's current language or the default.
	 */
	public static class PrepareForUpdatePage2 extends PrepareForUpdatePage {

		@Bind(R.id.list_languages)
		ListView mLanguagesList;

		/**
		 * Row shown in bold; -1 bolds none.
		 */
		private int mSelectedPosition = -1;

		/**
		 * Public no-argument constructor, needed when Android recreates the fragment.
		 */
		public PrepareForUpdatePage2() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_prepare_for_update_page_2, container, false);
			ButterKnife.bind(this, v);
			buildLanguageSelectionUI();
			setCurrentLanguage();
			return v;
		}

		private void buildLanguageSelectionUI() {
			final ArrayAdapter<LanguageConst> adapter = new ArrayAdapter<LanguageConst>(getActivity(), R.layout.language_update_item, R.id.name, Consts.VOICE_PROMPT_LANGUAGES) {
				@NonNull
				@Override
				public View getView(int position, View convertView, @NonNull ViewGroup parent) {
					// super.getView fills the name view with the item's toString; that text is
					// then replaced with the name field.
					View v = super.getView(position, convertView, parent);

					// Fill in the language names
					TextView name = (TextView) v.findViewById(R.id.name);
					TextView readableName = (TextView) v.findViewById(R.id.readableName);
					LanguageConst l = getItem(position);
					if (l != null) {
						name.setText(l.name);
						readableName.setText(l.readableName);
					}
					//set bold if currently selected
					name.setTypeface(null, (mSelectedPosition == position) ? Typeface.BOLD : Typeface.NORMAL);
					return v;
				}
			};
			mLanguagesList.setAdapter(adapter);

			mLanguagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The shared static changes at once, so the last page starts the update with
					// the tapped language.
					mSelectedPosition = position;
					adapter.notifyDataSetChanged();
					mSelectedLanguage = adapter.getItem(position);
				}
			});
		}

		/**
		 * Chooses the language to highlight. A language already selected wins, then the one
		 * matching the device's voice prompt version, then Consts.VOICE_PROMPT_DEFAULT.
		 */
		private void setCurrentLanguage() {

			LanguageConst language = null;

			//device connected, get from device
			if(mCurrentDevice != null) {
				language = Utils.getLanguageFromVoicePromptVersion(mCurrentDevice.getVoicePromptVersion());
			}

			//if could not get a language, then just set to default
			if(language == null) {
				language = Consts.VOICE_PROMPT_DEFAULT;
			}

			//If an updated language exists, then
			//use that language as highlighted
			if(mSelectedLanguage != null) {
				language = mSelectedLanguage;
			}

			//set adapter to highlight correct language and update selected language
			final LanguageConst finalLanguage = language;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// indexOf gives -1 when the language is not in the list, so then no row is
					// bold.
					mSelectedPosition = Arrays.asList(Consts.VOICE_PROMPT_LANGUAGES).indexOf(finalLanguage);
					((ArrayAdapter)mLanguagesList.getAdapter()).notifyDataSetChanged();
				}
			});

			// Stored even without a tap, so the update has a language once this page's view was
			// created.
			mSelectedLanguage = language;
		}

	}

	/**
	 * First page of the firmware flow. It shows the latest firmware version and an HTML feature
	 * list for it, both taken from the shared device, which it looks up if still unset.
	 */
	public static class PrepareForUpdatePage1 extends PrepareForUpdatePage {

		@Bind(R.id.text_firmware_version)
		TextView versionText;

		@Bind(R.id.text_firmware_features)
		WebView featuresText;

		public PrepareForUpdatePage1() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_prepare_for_update_page_1, container, false);
			ButterKnife.bind(this, v);

			//get the settings from the web viewer
			final WebSettings webSettings = featuresText.getSettings();

			//set to best rendering
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

			//set text the same as other text views in the page
			webSettings.setDefaultFontSize((int) (getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density));

			//set the background color to transparent, so we get the background from the layout
			featuresText.setBackgroundColor(Color.TRANSPARENT);


			//if current device not set then set it
			if(mCurrentDevice == null)
			{
				mCurrentDevice = Jalbebex.getInstance(getActivity()).getConnectedDevice();
			}

			//device exists, then try and set version and description text
			if(mCurrentDevice != null)
			{
				String version = getString(R.string.firmware_update_version) + " "
						+ mCurrentDevice.getLatestFirmwareVersion(getActivity());
				versionText.setText(version);

				// The features string is formatted with the version and loaded as HTML.
				featuresText.loadData(getString(R.string.firmware_update_features,
						mCurrentDevice.getLatestFirmwareVersion(getActivity())), "text/html; charset=utf8", "UTF-8");
			}

			return v;
		}
	}

	/**
	 * Base page fragment. It is used as is only through newInstance, since its onCreateView
	 * inflates the layout id from the arguments; subclasses override onCreateView with their own
	 * layout.
	 */
	public static class PrepareForUpdatePage extends Fragment {

		/**
		 * The arguments keep the layout id across fragment recreation.
		 */
		public static PrepareForUpdatePage newInstance(int layoutResource) {
			PrepareForUpdatePage f = new PrepareForUpdatePage();
			Bundle b = new Bundle();
			b.putInt("layoutResource", layoutResource);
			f.setArguments(b);
			return f;
		}

		public PrepareForUpdatePage() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(getArguments().getInt("layoutResource"), container, false);
		}

	}

	/**
	 * Pager adapter over a fixed page list. The position is the list index, so the list order
	 * built in buildPrepareForUpdateUI sets the step order.
	 */
	private class PrepareForUpdatePagerAdapter extends FragmentPagerAdapter {

		private List<PrepareForUpdatePage> mPages;

		PrepareForUpdatePagerAdapter(FragmentManager fm, List<PrepareForUpdatePage> pages) {
			super(fm);
			mPages = pages;
		}

		public PrepareForUpdatePage getItem(int position) {
			return mPages.get(position);
		}

		public int getCount() {
			return mPages.size();
		}
	}

}

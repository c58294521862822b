package com.jalbebex.connectivityswitcher.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.edc.library.BladerunnerDevice;

/**
 * Shows a media player to display the video for eartip fitting and allows
 * the user to navigate to other views from there.
 */
public class EartipVideoActivity extends NavDrawerActivity {

	/**
	 * Bundle keys for the playback state written in onSaveInstanceState.
	 */
	private static final String STATE_PLAYING = "playing";
	private static final String STATE_PLAYBACK_TIME = "eartipPlayback";

	@Bind(R.id.eartip_video) VideoView mVideo;

	private boolean mAutoFlow;
	private int mCurrentPosition;
	private boolean mPlaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eartip_video);

		// Get extras to see if we are in auto flow mode
		mAutoFlow = getIntent().hasExtra("noControls");

		// Auto flow is set by the mere presence of the "noControls" extra. It removes the playback
		// controls, and completion then opens the connections screen instead of going back.
		if (!mAutoFlow) {
			MediaController controller = new MediaController(this);
			mVideo.setMediaController(controller);
		}

		// Disable the drawer functionality on this screen
		mDrawer.getToggle().setDrawerIndicatorEnabled(false);
		mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// Mark the video as played
		mPrefs.storeVideoPlayed(true);

		// Set the video file to use
		Uri vidUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.eartip_install);
		// Plays the raw eartip_install resource from this package.
		mVideo.setVideoURI(vidUri);

		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mAutoFlow) {
					showConnectionsScreen();
				} else {
					onBackPressed();
				}
			}
		});

		// On restore, playback starts from onRestoreInstanceState at the saved position instead.
		if (savedInstanceState == null) {
			mVideo.start();
		}
	}

	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);
		// Binding after super means the toolbar lookup has run. It must happen before any use of
		// mVideo in onCreate.
		ButterKnife.bind(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Hide action bar for full screen when in landscape orientation
			findViewById(R.id.toolbar_actionbar).setVisibility(View.GONE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Force the video to take up the whole view automatically
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			mVideo.setLayoutParams(params);
		}

		// Resume video preferences
		if (mPrefs.isVideoPlaying()) {
			mVideo.seekTo(mPrefs.getVideoPosition());
			mVideo.start();
		}
		mPrefs.storeVideoPlaying(false);
		mPrefs.storeVideoPosition(0);
	}

	@Override
	protected void onPause() {
		// Captured before super.onPause into fields that onSaveInstanceState writes out.
		mPlaying = mVideo.isPlaying();
		mCurrentPosition = mVideo.getCurrentPosition();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// In auto flow, back does nothing, so the video must finish first.
		if (!mAutoFlow) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NO_ANIMATION |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Start the main view for pairing and connecting to headsets.
	 */
	public void showConnectionsScreen() {
		Intent intent = new Intent(this, MainActivity.class);

		// Rebuild activity stack
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// Start as new activity
		startActivity(intent);
		finish();
	}

	@Override
	public void onBladerunnerDeviceConnected(BladerunnerDevice device) {
		// Ignore connections in this screen
	}

	@Override
	public void onBladerunnerDeviceDisconnected() {
		// Ignore disconnections in this screen
	}

	@Override
	public void showConnectingDialog(BluetoothDevice device) {
		// Do not show connecting dialog in this screen
	}

	//****************************************************
	// Overrides to save the video position across activity states
	//****************************************************
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_PLAYBACK_TIME, mCurrentPosition);
		outState.putBoolean(STATE_PLAYING, mPlaying);
		super.onSaveInstanceState(outState);

		// Also store the playback state to preferences
		mPrefs.storeVideoPlaying(mPlaying);
		mPrefs.storeVideoPosition(mCurrentPosition);
		mVideo.pause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A missing position starts at 0, and a missing playing flag counts as playing.
		mVideo.seekTo(savedInstanceState.getInt(STATE_PLAYBACK_TIME, 0));
		if (savedInstanceState.getBoolean(STATE_PLAYING, true)) {
			mVideo.start();
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Disable the home-as-up button if in auto flow mode
	 */
	@Override
	protected void setDisplayHomeAsUpEnabled(boolean enable) {
		// In auto flow, up is always off whatever the argument. This assumes a support action bar
		// was installed.
		if (mAutoFlow) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			super.setDisplayHomeAsUpEnabled(enable);
		}
	}
}

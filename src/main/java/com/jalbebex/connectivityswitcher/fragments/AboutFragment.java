/*
 * Shows the about screen: the app's version name in a text view and, in a web view, HTML release
 * notes that include the firmware version available for one product code. The views are bound once
 * in onCreateView, while onStart refills their content each time the fragment becomes visible.
 */
package com.jalbebex.connectivityswitcher.fragments;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.edc.library.Jalbebex;

public class AboutFragment extends Fragment {

  public static final String TAG = AboutFragment.class.getSimpleName();

  @Bind(R.id.about_app) TextView mAboutApp;
  @Bind(R.id.new_in_this_version) WebView mNewInThisVersion;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_about, container, false);
    ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    mAboutApp.setText(getString(R.string.about_app_text, getAppVersion()));

    //Set text size for the WebView
    WebSettings webSettings = mNewInThisVersion.getSettings();
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    // getDimension returns pixels, so dividing by the display density gives the
    // density-independent value the font setting takes; for example, 24px at density 2.0 gives 12.
    float textSize = getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density;
    webSettings.setDefaultFontSize((int) textSize);

    //Get version info from firmware
    Jalbebex jalbebex = Jalbebex.getInstance(getActivity());
    // The returned firmware object is used directly, so this line depends on getAvailableFirmware
    // returning one for this code.
    String version = jalbebex.getAvailableFirmware("PLD005").getFirmwareVersion();

    String htmlString = getString(R.string.app_update_features, version);
    //Set html for the WebView
    mNewInThisVersion.loadDataWithBaseURL(null, htmlString, "text/html; charset=utf-8", "UTF-8", null);
  }

  private String getAppVersion() {
    PackageManager manager = getActivity().getPackageManager();
    // Falls back to "unknown" when the package lookup throws NameNotFoundException.
    String versionName = "unknown";
    try {
      PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
      versionName = info.versionName;
    } catch (PackageManager.NameNotFoundException nnfe) {}
    return versionName;
  }
}

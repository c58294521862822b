/*
 * Gives fragments an optional loading overlay that is hidden as soon as it is set and can then be
 * shown or hidden, plus a way to ask the host to show the connections screen. Both calls do
 * nothing when no overlay is set or when the host is not a MainActivity.
 */
package com.jalbebex.connectivityswitcher.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.jalbebex.connectivityswitcher.activities.MainActivity;

public class BaseFragment extends Fragment {

  protected View mLoadingScreen;

  protected void setLoadingScreen(View view) {
    mLoadingScreen = view;
    showLoadingScreen(false);
  }

  protected void showLoadingScreen(boolean show) {
    if (mLoadingScreen != null) {
      mLoadingScreen.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  protected void showConnectionsFragment() {
    Activity activity = getActivity();
    if (activity != null && activity instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) activity;
      mainActivity.showConnectionsFragment();
    }
  }
}

/*
 * Keeps one process-wide link to JalbebexService: the first getInstance call sets the service up
 * with three service flags and binds it, and the ServiceConnection callbacks store or clear the
 * service reference. One listener is held here and passed to the service once it is bound, whether
 * it was registered before or after the bind. The other methods forward to the bound service;
 * apart from getConnectedDevice, which returns null while unbound, they dereference mService and
 * so need onServiceConnected to have run first.
 */
package com.jalbebex.edc.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The app's handle on {@link JalbebexService}: starts and binds it, and hands on the calls of the
 * screen in front.
 */
public class Jalbebex implements ServiceConnection {

    private static Jalbebex sInstance;

    private JalbebexService mService;
    private JalbebexService.JalbebexServiceListener mListener;

    public static synchronized Jalbebex getInstance(Context context) {
        if (sInstance == null) {
            // The application context is used, so the binding is tied to the app rather than to
            // the activity that asked first.
            sInstance = new Jalbebex(context.getApplicationContext());
        }
        return sInstance;
    }

    private Jalbebex(Context context) {
        // The three service flags are OR-ed into one bit mask.
        JalbebexService.initializeService(context, JalbebexService.SERVICE_GO_3
                | JalbebexService.SERVICE_FIT_16M | JalbebexService.SERVICE_FIT_GENESIS);
        // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
        // onServiceConnected, not here.
        context.bindService(new Intent(context, JalbebexService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The hand-off below needs mService set first.
        mService = JalbebexService.getInstanceFromIBinder(binder);
        // A listener registered before the bind completed is handed on now
        if (mListener != null) {
            mService.registerServiceListener(mListener);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // mListener is kept, so a later onServiceConnected registers it again.
        mService = null;
    }

    public void registerListener(JalbebexService.JalbebexServiceListener listener) {
        // The previous listener is removed first, so the service never holds two listeners from
        // this handle.
        unregisterListener();
        mListener = listener;
        if (mService != null) {
            mService.registerServiceListener(listener);
        }
    }

    public void unregisterListener() {
        if (mService != null && mListener != null) {
            mService.unregisterServiceListener(mListener);
        }
        mListener = null;
    }

    public BladerunnerDevice getConnectedDevice() {
        return mService == null ? null : mService.getConnectedDevice();
    }

    public boolean pullConnection(String address) {
        return mService.pullConnection(address);
    }

    public void disconnect() {
        mService.disconnect();
    }

    public void connectDevice(byte[] bdAddress) {
        mService.switchToDevice(bdAddress);
    }

    public void deletePairedDevice(byte[] bdAddress) {
        mService.deletePairedDevice(bdAddress);
    }

    public JalbebexService.AvailableFirmware getAvailableFirmware(String hardwareCompatibility) {
        return mService.getAvailableFirmware(hardwareCompatibility);
    }

    public void updateFirmware(String language) {
        mService.updateFirmware(language);
    }

    public void updateVoice(String language) {
        mService.updateVoice(language);
    }

    public boolean abortUpdate() {
        return mService.abortUpdate();
    }

    public void isHDAudioEnabled() {
        mService.isHDAudioEnabled();
    }

    public void setVoiceBandwidth(boolean narrowband) {
        mService.setAudioBandwidth(narrowband);
    }
}

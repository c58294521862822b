package com.jalbebex.edc.library;

/**
 * Told how bonding with a device goes, see {@link JalbebexService#bondWith}.
 */
public interface DeviceBondListener {

    void onBondStarted();

    void onBondSuccess();

    void onBondFailed();
}

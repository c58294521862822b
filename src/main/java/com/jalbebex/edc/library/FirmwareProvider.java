/*
 * Loads bundled firmware files from raw resources and reads their text headers. initialize reads
 * both firmware layers and takes the version and hardware strings from the upper layer.
 * loadVoicePrompt, followed by initializeVoicePromptLayer, does the same for a voice prompt file
 * and its compatibility string. The getters return what those calls stored, so each gives null
 * until its matching call has run.
 */
package com.jalbebex.edc.library;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bundled firmware layers and voice prompts: text header lines key=value, an empty
 * line, then the payload. The headset is sent each file whole.
 */
public class FirmwareProvider {

    private final Context mContext;
    private final int mLlResId;
    private final int mUlResId;

    private byte[] mLowerLayer;
    private byte[] mUpperLayer;
    private byte[] mVoicePromptLayer;
    private String mFirmwareVersion;
    private String mHardwareCompatibility;
    private String mVoicePromptCompatibility;

    public FirmwareProvider(Context context, int llResId, int ulResId) {
        mContext = context;
        mLlResId = llResId;
        mUlResId = ulResId;
    }

    public void initialize() {
        // Each layer is held whole in memory; only the upper layer's headers are parsed.
        mLowerLayer = readRaw(mContext, mLlResId);
        mUpperLayer = readRaw(mContext, mUlResId);
        mFirmwareVersion = getHeader(mUpperLayer, "version");
        mHardwareCompatibility = getHeader(mUpperLayer, "hardware");
    }

    public void loadVoicePrompt(Context context, int resId) {
        mVoicePromptLayer = readRaw(context, resId);
    }

    public void initializeVoicePromptLayer() {
        // Needs loadVoicePrompt first; with no voice prompt loaded, getHeader gets a null array
        // and throws.
        mVoicePromptCompatibility = getHeader(mVoicePromptLayer, "compatibility");
    }

    public String getFirmwareVersionNumber() {
        return mFirmwareVersion;
    }

    public String getHardwareCompatibilityString() {
        return mHardwareCompatibility;
    }

    public String getVoicePromptCompatibilityString() {
        return mVoicePromptCompatibility;
    }

    public byte[] getLowerLayer() {
        return mLowerLayer;
    }

    public byte[] getUpperLayer() {
        return mUpperLayer;
    }

    public byte[] getVoicePromptLayer() {
        return mVoicePromptLayer;
    }

    private static byte[] readRaw(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            return in.readAllBytes();
        } catch (IOException e) {
            // A failed read becomes an unchecked exception naming the resource id;
            // try-with-resources closes the stream either way.
            throw new RuntimeException("Could not read firmware file " + resId, e);
        }
    }

    private static String getHeader(byte[] file, String key) {
        // Decodes the whole file, payload included, with the default charset and checks lines only
        // up to the first empty one, so a key inside the payload is never found. Example: the line
        // "version=abc" with key "version" returns "abc"; a missing key gives null.
        for (String line : new String(file).split("\n")) {
            if (line.isEmpty()) {
                break;
            }
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }
}

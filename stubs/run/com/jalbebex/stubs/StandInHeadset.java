// Stand-in headset: a headset on the far end of the phone's Bluetooth link, speaking PROTOCOL.md over Robolectric's socket shadows.
package com.jalbebex.stubs;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Acts as a Bluetooth headset for the phone side under Robolectric. Each instance registers under
 * its upper-cased address in a static map, and setUpPhone prepares the shadowed adapter and the
 * headset and A2DP proxies. A link starts either when the phone opens a socket to the offered
 * service (openLink) or when connectIncoming reaches the phone's listening server socket. Each
 * link's own thread reads length-prefixed request frames and answers them through the synchronized
 * handle method. It queues replies and deferred actions, writing each queued frame only after the
 * phone's input has stayed empty for at least 10 ms. Settings, commands and upgrade parts read and
 * change the fields that the chained setters configure and the getters expose.
 */
public class StandInHeadset {
    public static final UUID GO_SERVICE_UUID = UUID.fromString("92972387-294e-4d62-97b5-2668aa35f618");
    public static final UUID FIT_SERVICE_UUID = UUID.fromString("94972387-294e-4d62-97b5-2668aa35f618");
    public static final UUID LEGACY_SERVICE_UUID = UUID.fromString("000080F0-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid HEADSET_UUID = ParcelUuid.fromString("00001108-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid HANDSFREE_UUID = ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb");

    private static final int ILLEGAL_VALUE = 0x0D01, UNKNOWN_MESSAGE = 0x0D02, DEVICE_NOT_FOUND = 0x0D03, UPGRADE_REJECTED = 0x0D04;
    private static final int RESTART_MILLIS = 300;

    private static final Map<String, StandInHeadset> sHeadsets = new ConcurrentHashMap<>();
    private static BluetoothHeadset sHeadsetProxy;
    private static String sPhoneAddress;

    private final String mName;
    private final String mAddress;
    private boolean mLegacy;
    private boolean mBonded;
    private String mHardware = "PLD005_002";
    private String mFirmware = "PLD005_002:0226";
    private String mSerial = "0123456789";
    private String mBuildCode = "B1";
    private String mColorCode = "11";
    private String mProductName = "Fit Headset";
    private String mVoiceVersion = "us_en:0226";
    private String mVoiceCompatibility = "VP005_002";
    private int mPid = 0x4305;
    private int mLanguageId = 1;
    private int mLevels = 3, mLevel = 2, mMinutes = 300;
    private boolean mCharging, mHighEstimate;
    private int mBootMode;
    private final Map<String, Map.Entry<String, Integer>> mPaired = new LinkedHashMap<>();
    private final byte[] mBandwidths = {1, 1, 1};
    private final Map<String, Long> mStatistics = new LinkedHashMap<>();
    private final List<Map.Entry<Integer, String>> mEvents = new ArrayList<>();
    private final Map<Integer, byte[]> mUpgrade = new HashMap<>();
    private int mUpgradePart;
    private String mSwitchedTo;
    private int mLinkCount;
    private volatile long mUnreachableUntil;
    private volatile Link mLink;

    /** A current headset with this app's defaults; registers it for its address (replacing an older one). */
    public StandInHeadset(String name, String address) {
        mName = name;
        mAddress = address.toUpperCase();
        StandInHeadset old = sHeadsets.put(mAddress, this);
        if (old != null) {
            old.dropLink();
        }
    }

    static StandInHeadset find(String address) {
        return address == null ? null : sHeadsets.get(address.toUpperCase());
    }

    /**
     * Android's part: the adapter enabled with the phone's name and address, headset and A2DP profile
     * proxies that call back at once; the headset proxy's connected devices are kept by the stand-ins.
     */
    public static void setUpPhone(String phoneName, String phoneAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        shadow.setEnabled(true);
        shadow.setAddress(phoneAddress);
        adapter.setName(phoneName);
        sPhoneAddress = phoneAddress.toUpperCase();
        sHeadsetProxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadow.setProfileProxy(BluetoothProfile.HEADSET, sHeadsetProxy);
        shadow.setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "bluetooth_address", phoneAddress);
        ShadowStandInServerSocket.sAccepting.clear();
    }

    public synchronized StandInHeadset legacy() { mLegacy = true; return this; }
    public synchronized StandInHeadset hardware(String hardware) { mHardware = hardware; return this; }
    public synchronized StandInHeadset firmware(String version) { mFirmware = version; return this; }
    public synchronized StandInHeadset serial(String serial) { mSerial = serial; return this; }
    public synchronized StandInHeadset buildCode(String buildCode) { mBuildCode = buildCode; return this; }
    public synchronized StandInHeadset colorCode(String colorCode) { mColorCode = colorCode; return this; }
    public synchronized StandInHeadset productName(String productName) { mProductName = productName; return this; }
    public synchronized StandInHeadset languageId(int languageId) { mLanguageId = languageId; return this; }
    public synchronized StandInHeadset bootMode(int bootMode) { mBootMode = bootMode; return this; }

    public synchronized StandInHeadset voicePrompt(String version, String compatibility) {
        mVoiceVersion = version;
        mVoiceCompatibility = compatibility;
        return this;
    }

    public synchronized StandInHeadset battery(int levels, int level, int minutes, boolean charging, boolean highEstimate) {
        mLevels = levels;
        mLevel = level;
        mMinutes = minutes;
        mCharging = charging;
        mHighEstimate = highEstimate;
        return this;
    }

    public synchronized StandInHeadset pairedDevice(String address, String name, int classOfDevice) {
        mPaired.put(address.toUpperCase(), new SimpleEntry<>(name, classOfDevice));
        return this;
    }

    public synchronized StandInHeadset bandwidth(int interfaceType, int bandwidth) { mBandwidths[interfaceType] = (byte) bandwidth; return this; }
    public synchronized StandInHeadset statistic(String name, long counter) { mStatistics.put(name, counter); return this; }
    public synchronized StandInHeadset event(int value, String text) { mEvents.add(new SimpleEntry<>(value, text)); return this; }

    public String getName() { return mName; }
    public boolean isBonded() { return mBonded; }
    public synchronized List<String> getPairedAddresses() { return new ArrayList<>(mPaired.keySet()); }
    public synchronized String getFirmwareVersion() { return mFirmware; }
    public synchronized String getVoicePromptVersion() { return mVoiceVersion; }
    public synchronized int getBandwidth(int interfaceType) { return mBandwidths[interfaceType]; }
    public synchronized String getSwitchedTo() { return mSwitchedTo; }
    public synchronized int getLinkCount() { return mLinkCount; }
    public synchronized byte[] getUpgradeData(int part) { return mUpgrade.get(part); }

    public boolean isLinked() {
        Link link = mLink;
        return link != null && link.mSocket.isConnected();
    }

    public BluetoothDevice getDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
    }

    ParcelUuid[] getUuids() {
        return new ParcelUuid[] {new ParcelUuid(offeredUuid()), HEADSET_UUID, HANDSFREE_UUID};
    }

    private UUID offeredUuid() {
        return mLegacy ? LEGACY_SERVICE_UUID : FIT_SERVICE_UUID;
    }

    /** Adds the headset, with its uuids, to the phone's bonded devices. */
    public void bond() {
        mBonded = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(getDevice());
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
    }

    /** Connects to the phone's listening server socket of the headset's service, waiting up to 5 s for it. */
    public void connectIncoming() {
        long deadline = System.currentTimeMillis() + 5000;
        ShadowStandInServerSocket server;
        while ((server = ShadowStandInServerSocket.sAccepting.get(offeredUuid())) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("Nothing accepts on " + offeredUuid());
            }
            pause(10);
        }
        startLink(server.deviceConnected(getDevice()));
    }

    /** Connects the headset profile: the device joins the proxy's connected devices and the broadcast goes out. */
    public void connectThroughHeadsetProfile(Context context) {
        BluetoothDevice device = getDevice();
        ((ShadowBluetoothHeadset) Shadow.extract(sHeadsetProxy)).addConnectedDevice(device);
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Drops the RFCOMM link to the phone, if any. */
    public void dropLink() {
        Link link = mLink;
        if (link != null) {
            link.mDrop = true;
            try {
                link.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void sendBatteryStatus() {
        send(frame(10, 0x0C01, battery()));
    }

    public void sendChargerConnected() {
        synchronized (this) { mCharging = true; }
        send(frame(10, mLegacy ? 0x0C04 : 0x0C02, buffer()));
    }

    public void sendChargerRemoved() {
        synchronized (this) { mCharging = false; }
        send(frame(10, mLegacy ? 0x0C05 : 0x0C03, buffer()));
    }

    private void send(byte[] frame) {
        Link link = mLink;
        if (link != null) {
            link.mOut.add(frame);
        }
    }

    synchronized BluetoothSocket openLink(BluetoothDevice device, UUID uuid) throws IOException {
        if (!uuid.equals(offeredUuid())) {
            throw new IOException("Service " + uuid + " not offered");
        }
        if (System.currentTimeMillis() < mUnreachableUntil) {
            throw new IOException("Headset unreachable");
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        startLink(socket);
        return socket;
    }

    private synchronized void startLink(BluetoothSocket socket) {
        mLinkCount++;
        mLink = new Link(socket);
        mLink.start();
    }

    private List<Integer> supportedSettings() {
        List<Integer> settings = new ArrayList<>();
        for (int id = mLegacy ? 0x0100 : 0x0A01; id <= (mLegacy ? 0x0103 : 0x0A14); id++) {
            settings.add(id);
        }
        return settings;
    }

    private synchronized void handle(Link link, byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request);
        in.position(8);
        int type = request[5] & 0x0F;
        int id = in.getShort(6) & 0xFFFF;
        if (type == 1) {
            List<Integer> settings = supportedSettings();
            ByteBuffer metadata = buffer().putShort((short) settings.size());
            for (int setting : settings) {
                metadata.putShort((short) setting);
            }
            link.mOut.add(frame(2, 1, buffer()));
            link.mOut.add(frame(3, mLegacy ? 0x0001 : 0x0005, metadata));
            return;
        } else if (type != 4 && type != 7) {
            return;
        }
        try {
            if (type == 4) {
                link.mOut.add(frame(5, id, setting(id, in)));
            } else {
                command(link, id, in);
            }
        } catch (Refusal e) {
            link.mOut.add(frame(type + 2, id, buffer().putShort((short) e.mCode)));
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            link.mOut.add(frame(type + 2, id, buffer().putShort((short) ILLEGAL_VALUE)));
        }
    }

    private ByteBuffer setting(int id, ByteBuffer in) {
        if (!supportedSettings().contains(id)) {
            throw new Refusal(UNKNOWN_MESSAGE);
        }
        ByteBuffer out = buffer();
        switch (id) {
            case 0x0A01: return text(out, mFirmware);
            case 0x0A02: return text(out, mHardware);
            case 0x0A03: return text(out, mVoiceVersion);
            case 0x0A04: return text(out, mVoiceCompatibility);
            case 0x0A05: return text(out, mProductName);
            case 0x0A06: return out.putShort((short) mPid);
            case 0x0A07: return text(out, mSerial);
            case 0x0A08: return text(out, mBuildCode);
            case 0x0A09: return text(out, mColorCode);
            case 0x0A0A: return out.put((byte) mBootMode);
            case 0x0A0B: return out.putShort((short) mLanguageId);
            case 0x0A0C: return out.put(addressBytes(sPhoneAddress));
            case 0x0A0D: return battery();
            case 0x0A0E: return out.put((byte) mBandwidths.length).put(mBandwidths);
            case 0x0A0F:
                out.put((byte) mPaired.size());
                for (String address : mPaired.keySet()) {
                    out.put(addressBytes(address));
                }
                return out;
            case 0x0A10: {
                String address = address(in);
                Map.Entry<String, Integer> device = mPaired.get(address);
                if (device == null) {
                    throw new Refusal(DEVICE_NOT_FOUND);
                }
                return text(out.put(addressBytes(address)).putInt(device.getValue()), device.getKey());
            }
            case 0x0A11: return out.putShort((short) mStatistics.size());
            case 0x0A12: {
                int index = in.getShort() & 0xFFFF;
                Map.Entry<String, Long> statistic = new ArrayList<>(mStatistics.entrySet()).get(index);
                return text(out.putShort((short) index), statistic.getKey()).putInt(statistic.getValue().intValue());
            }
            case 0x0A13: return out.putShort((short) mEvents.size());
            case 0x0A14: {
                int index = in.getShort() & 0xFFFF;
                Map.Entry<Integer, String> event = mEvents.get(index);
                return text(out.putShort((short) index).putShort(event.getKey().shortValue()), event.getValue());
            }
            case 0x0100: return text(out.put((byte) (mBootMode == 0 ? 0 : 0x10)), mFirmware);
            case 0x0101: return text(out, mHardware);
            case 0x0102: return text(out, mSerial);
            default: return out.put((byte) (mLevel * 100 / mLevels));
        }
    }

    private void command(final Link link, int id, ByteBuffer in) {
        byte[] success = frame(8, id, buffer());
        if (mLegacy && id != 0x0B04 && id != 0x0B07) {
            // a legacy headset lacks the current commands
            throw new Refusal(UNKNOWN_MESSAGE);
        }
        switch (id) {
            case 0x0B01: {
                int interfaceType = in.get();
                mBandwidths[interfaceType] = in.get();
                break;
            }
            case 0x0B02:
                if (mPaired.remove(address(in)) == null) {
                    throw new Refusal(DEVICE_NOT_FOUND);
                }
                break;
            case 0x0B03:
            case 0x0B04: {
                String address = address(in);
                if (!mPaired.containsKey(address) && !address.equals(sPhoneAddress)) {
                    throw new Refusal(DEVICE_NOT_FOUND);
                }
                if (id == 0x0B03 || address.equals(sPhoneAddress)) {
                    if (id == 0x0B03) {
                        mSwitchedTo = address;
                    }
                    link.mOut.add(success);
                    link.mOut.add((Runnable) () -> link.mDrop = true);
                    return;
                }
                break;
            }
            case 0x0B05:
                break;
            case 0x0B06:
                mBootMode = in.get();
                break;
            case 0x0B07:
                if (!mLegacy) {
                    throw new Refusal(UNKNOWN_MESSAGE);
                }
                mEvents.clear();
                break;
            case 0x0B10:
                mUpgradePart = in.get();
                mUpgrade.put(mUpgradePart, new byte[in.getInt()]);
                break;
            case 0x0B11: {
                byte[] data = mUpgrade.get(mUpgradePart);
                if (data == null) {
                    throw new Refusal(ILLEGAL_VALUE);
                }
                int offset = in.getInt();
                in.get(data, offset, in.remaining());
                break;
            }
            case 0x0B12:
                commit(link, in.get(), success);
                return;
            default:
                throw new Refusal(UNKNOWN_MESSAGE);
        }
        link.mOut.add(success);
    }

    private void commit(final Link link, int part, byte[] success) {
        if (part == 3) {
            byte[] voice = mUpgrade.get(3);
            if (voice == null) {
                throw new Refusal(ILLEGAL_VALUE);
            }
            if (!mVoiceCompatibility.equals(header(voice, "compatibility"))) {
                throw new Refusal(UPGRADE_REJECTED);
            }
            mVoiceVersion = header(voice, "version");
            link.mOut.add(success);
            return;
        }
        if (part != 2 || !mUpgrade.containsKey(2)) {
            throw new Refusal(ILLEGAL_VALUE);
        }
        for (int layer = 1; layer <= 2; layer++) {
            if (mUpgrade.containsKey(layer) && !mHardware.equals(header(mUpgrade.get(layer), "hardware"))) {
                throw new Refusal(UPGRADE_REJECTED);
            }
        }
        final String version = header(mUpgrade.get(2), "version");
        link.mOut.add(success);
        for (int percent = 25; percent <= 100; percent += 25) {
            link.mOut.add(frame(10, 0x0C10, buffer().put((byte) 2).put((byte) percent)));
        }
        link.mOut.add((Runnable) () -> {
            synchronized (StandInHeadset.this) {
                mFirmware = version;
                mBootMode = 0;
            }
            mUnreachableUntil = System.currentTimeMillis() + RESTART_MILLIS;
            link.mDrop = true;
        });
    }

    /** A header value of a firmware or voice prompt file: "key=value" lines up to the first empty one. */
    private static String header(byte[] file, String key) {
        for (String line : new String(file, StandardCharsets.ISO_8859_1).split("\r?\n")) {
            if (line.isEmpty()) {
                break;
            } else if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    private synchronized ByteBuffer battery() {
        return buffer().put((byte) mLevels).put((byte) mLevel).putShort((short) mMinutes)
                .put((byte) (mCharging ? 1 : 0)).put((byte) (mHighEstimate ? 1 : 0));
    }

    private static ByteBuffer buffer() {
        return ByteBuffer.allocate(1024);
    }

    private static ByteBuffer text(ByteBuffer out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return out.putShort((short) bytes.length).put(bytes);
    }

    private static byte[] frame(int type, int id, ByteBuffer payload) {
        payload.flip();
        return ByteBuffer.allocate(8 + payload.remaining()).putShort((short) (6 + payload.remaining()))
                .put(new byte[3]).put((byte) type).putShort((short) id).put(payload).array();
    }

    /** Text form AA:BB:CC:DD:EE:FF travels as FF EE DD CC BB AA. */
    private static byte[] addressBytes(String address) {
        String[] parts = address.split(":");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        }
        return bytes;
    }

    private static String address(ByteBuffer in) {
        byte[] bytes = new byte[6];
        in.get(bytes);
        StringBuilder address = new StringBuilder();
        for (int i = 5; i >= 0; i--) {
            address.append(String.format(i == 5 ? "%02X" : ":%02X", bytes[i]));
        }
        return address.toString();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static class Refusal extends RuntimeException {
        final int mCode;

        Refusal(int code) {
            mCode = code;
        }
    }

    /**
     * One RFCOMM link. Its thread does every read and write of the headset's side (piped streams break
     * once their last writer or reader thread is gone) and writes a frame only once the phone has read the
     * one before, so that each of the phone's reads gets one frame. It ends when either side drops the link.
     */
    private class Link extends Thread {
        final BluetoothSocket mSocket;
        final LinkedBlockingQueue<Object> mOut = new LinkedBlockingQueue<>();
        volatile boolean mDrop;
        private final DataInputStream mFromPhone;
        private final OutputStream mToPhone;

        Link(BluetoothSocket socket) {
            super("Stand-in headset link " + mAddress);
            setDaemon(true);
            mSocket = socket;
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            mFromPhone = new DataInputStream(shadow.getOutputStreamSink());
            mToPhone = shadow.getInputStreamFeeder();
        }

        @Override
        public void run() {
            long opened = System.currentTimeMillis();
            long drainedSince = 0;
            boolean wasConnected = false;
            try {
                InputStream phoneInput = mSocket.getInputStream();
                while (!mDrop) {
                    long now = System.currentTimeMillis();
                    if (mSocket.isConnected()) {
                        wasConnected = true;
                    } else if (wasConnected || now - opened > 10000) {
                        break;
                    }
                    if (mFromPhone.available() >= 2) {
                        byte[] request = new byte[mFromPhone.readUnsignedShort() + 2];
                        mFromPhone.readFully(request, 2, request.length - 2);
                        handle(this, request);
                        continue;
                    }
                    if (phoneInput.available() > 0) {
                        drainedSince = 0;
                    } else if (drainedSince == 0) {
                        drainedSince = now;
                    }
                    Object next = mOut.peek();
                    if (next != null && drainedSince != 0 && now - drainedSince >= 10) {
                        mOut.poll();
                        if (next instanceof Runnable) {
                            ((Runnable) next).run();
                        } else {
                            mToPhone.write((byte[]) next);
                            // wakes the phone's blocked read at once rather than after its 1 s wait
                            mToPhone.flush();
                            drainedSince = 0;
                        }
                        continue;
                    }
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                // the phone closed its end
            }
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
            synchronized (StandInHeadset.this) {
                if (mLink == this) {
                    mLink = null;
                }
            }
            // Once this thread is gone, wake the phone's blocked read so that it fails at once
            Thread wake = new Thread(() -> {
                try {
                    join();
                    for (int i = 0; i < 4; i++) {
                        mToPhone.flush();
                        Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                    // nothing to wake
                }
            });
            wake.setDaemon(true);
            wake.start();
        }
    }
}

/*
 * Runs one headset update at a time on a worker thread. initializeService starts the service with
 * an address, a language iso and a voice-only flag, and onStartCommand launches runUpdate.
 * runUpdate opens its own RFCOMM link, reads the hardware compatibility string and loads the
 * matching firmware and voice prompts. It then either sends the voice prompts alone, or waits for
 * the charger, uploads both layers, lets the headset flash and restart, reconnects and sends the
 * voice prompts. Each request waits for its answer through expect and readFrame, which also turns
 * progress and charger events into state. abortUpdate, reached through the binder, stops a run
 * from another thread.
 */
package com.jalbebex.edc.library;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.jalbebex.edc.library.protocol.Event;
import com.jalbebex.edc.library.protocol.MessageType;
import com.jalbebex.edc.library.protocol.command.UpgradeCommitCommand;
import com.jalbebex.edc.library.protocol.command.UpgradeDataCommand;
import com.jalbebex.edc.library.protocol.command.UpgradeStartCommand;
import com.jalbebex.edc.library.protocol.event.ChargerConnectedEvent;
import com.jalbebex.edc.library.protocol.event.EventEnum;
import com.jalbebex.edc.library.protocol.event.UpgradeProgressEvent;
import com.jalbebex.edc.library.protocol.negotiation.ProtocolVersionOutgoingMessage;
import com.jalbebex.edc.library.protocol.setting.BatteryInfoRequest;
import com.jalbebex.edc.library.protocol.setting.BatteryInfoResponse;
import com.jalbebex.edc.library.protocol.setting.HardwareCompatibilityStringRequest;
import com.jalbebex.edc.library.protocol.setting.HardwareCompatibilityStringResponse;
import com.jalbebex.edc.library.protocol.setting.VoicePromptCompatibilityStringRequest;
import com.jalbebex.edc.library.protocol.setting.VoicePromptCompatibilityStringResponse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Updates the firmware or only the voice prompts of the headset at the given address, and tells
 * its progress through local status broadcasts. When it ends, the headset is handed back to
 * {@link JalbebexService}.
 */
public class FirmwareUpdateService extends Service {

    /**
     * Receivers register with getIntentFilter; EXTRA_PROGRESS is a fraction from 0 to 1, not a
     * percent.
     */
    public static final String ACTION_STATUS = "com.jalbebex.intent.action.firmware.STATUS";
    public static final String EXTRA_STATUS = "com.jalbebex.intent.extra.STATUS";
    public static final String EXTRA_PROGRESS = "com.jalbebex.intent.extra.PROGRESS";

    /**
     * STATUS_DONE, STATUS_CANCELLED and STATUS_FAILED are the only final results; the others are
     * broadcast while a run goes on.
     */
    public static final int STATUS_PREPARING = 0;
    public static final int STATUS_WAITING_FOR_CHARGER = 1;
    public static final int STATUS_UPLOADING_FIRMWARE = 2;
    public static final int STATUS_FLASHING = 3;
    public static final int STATUS_SENDING_VOICE_PROMPTS = 4;
    public static final int STATUS_DONE = 5;
    public static final int STATUS_WAITING_FOR_HEADSET = 6;
    public static final int STATUS_CANCELLED = 7;
    public static final int STATUS_FAILED = 8;
    public static final int STATUS_SENDING_VOICE_ONLY = 9;
    public static final int STATUS_CHARGER_CONNECTED = 10;

    /**
     * Extras of the start intent; they are private, so initializeService is the way to fill them.
     */
    private static final String EXTRA_ADDRESS = "com.jalbebex.edc.library.intent.extra.ADDRESS";
    private static final String EXTRA_LANGUAGE = "com.jalbebex.edc.library.intent.extra.LANGUAGE";
    private static final String EXTRA_VOICE_ONLY = "com.jalbebex.edc.library.intent.extra.VOICE_ONLY";

    private static final int PART_LOWER_LAYER = 1;
    private static final int PART_UPPER_LAYER = 2;
    private static final int PART_VOICE_PROMPTS = 3;
    private static final int CHUNK_SIZE = 512;
    /**
     * reconnect sleeps RECONNECT_DELAY ms before each attempt and gives up after attempt number
     * RECONNECT_TRIES, so it makes at most 21 attempts with about 10.5 s of sleeping.
     */
    private static final int RECONNECT_TRIES = 20;
    private static final int RECONNECT_DELAY = 500;

    /**
     * The bundled voice prompts: hardware compatibility string to lower-case language iso to raw id.
     */
    public static final HashMap<String, HashMap<String, Integer>> LANGUAGE_MAP = new HashMap<>();

    static {
        HashMap<String, Integer> languages = new HashMap<>();
        languages.put("us_en", R.raw.vp_pld005_002_us_en);
        languages.put("uk_en", R.raw.vp_pld005_002_uk_en);
        languages.put("de_de", R.raw.vp_pld005_002_de_de);
        languages.put("fr_fr", R.raw.vp_pld005_002_fr_fr);
        LANGUAGE_MAP.put("PLD005_002", languages);
    }

    /**
     * The two layers of a bundled firmware.
     */
    public static class FIRMWARE {
        public final int llResId;
        public final int ulResId;

        FIRMWARE(int llResId, int ulResId) {
            this.llResId = llResId;
            this.ulResId = ulResId;
        }
    }

    /**
     * The firmware bundled for the hardware, or null if there is none.
     */
    public static FIRMWARE getFirmware(String hardwareCompatibility) {
        // Only one hardware string has bundled firmware; a null or any other string gives null,
        // which runUpdate turns into a failed update.
        if ("PLD005_002".equals(hardwareCompatibility)) {
            return new FIRMWARE(R.raw.fw_pld005_002_ll, R.raw.fw_pld005_002_ul);
        }
        return null;
    }

    public static void initializeService(Context context, String address, String language, boolean voiceOnly) {
        Intent intent = new Intent(context, FirmwareUpdateService.class);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_LANGUAGE, language);
        intent.putExtra(EXTRA_VOICE_ONLY, voiceOnly);
        context.startService(intent);
    }

    public static FirmwareUpdateService getInstanceFromIBinder(IBinder binder) {
        return ((LocalBinder) binder).getService();
    }

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ACTION_STATUS);
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Volatile because the worker clears it when done while onStartCommand and abortUpdate read it
     * on other threads; mAborted is likewise set by abortUpdate and read by the worker.
     */
    private volatile Thread mUpdateThread;
    private volatile boolean mAborted;
    /**
     * Set from the battery answer and by readFrame on a charger event; the wait loop in runUpdate
     * spins on it.
     */
    private boolean mChargerConnected;
    /**
     * Last broadcast progress, reused so that the waiting and final broadcasts repeat the latest
     * fraction.
     */
    private double mProgress;

    private BluetoothSocket mSocket;
    private DataInputStream mInputStream;
    private OutputStream mOutputStream;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while an update runs is ignored, so a second start cannot launch a second
        // worker.
        if (intent != null && mUpdateThread == null) {
            final String address = intent.getStringExtra(EXTRA_ADDRESS);
            final String language = intent.getStringExtra(EXTRA_LANGUAGE);
            final boolean voiceOnly = intent.getBooleanExtra(EXTRA_VOICE_ONLY, false);
            mAborted = false;
            mUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runUpdate(address, language, voiceOnly);
                }
            }, "FirmwareUpdate");
            mUpdateThread.start();
        }
        // Not sticky: if the process is killed, the system does not restart the service to resume
        // the update.
        return START_NOT_STICKY;
    }

    /**
     * Stops a running update, which then ends with STATUS_CANCELLED.
     *
     * @return true if an update was running
     */
    public boolean abortUpdate() {
        if (mUpdateThread == null) {
            return false;
        }
        // The flag is set before the link is closed, so the IOException that the close raises in
        // the worker's blocked read or write is reported as STATUS_CANCELLED rather than
        // STATUS_FAILED.
        mAborted = true;
        closeLink();
        return true;
    }

    private void runUpdate(String address, String language, boolean voiceOnly) {
        int result = STATUS_DONE;
        try {
            broadcast(STATUS_PREPARING, 0);
            openLink(address);
            // setting sends the request and returns the success frame; text drops the NUL padding
            // before the string is used as a map key.
            String hardware = text(new HardwareCompatibilityStringResponse(0,
                    setting(new HardwareCompatibilityStringRequest().toByteArray())).getHardwareCompatiblityVersion());
            FIRMWARE firmware = getFirmware(hardware);
            if (firmware == null) {
                throw new IOException("No firmware bundled for " + hardware);
            }
            FirmwareProvider firmwareProvider = new FirmwareProvider(this, firmware.llResId, firmware.ulResId);
            firmwareProvider.initialize();
            // A language with no bundled voice prompt, or a null language, throws here, so the run
            // ends as STATUS_FAILED before anything is sent.
            firmwareProvider.loadVoicePrompt(this, LANGUAGE_MAP.get(hardware).get(language.toLowerCase()));
            firmwareProvider.initializeVoicePromptLayer();

            if (voiceOnly) {
                String compatibility = text(new VoicePromptCompatibilityStringResponse(0,
                        setting(new VoicePromptCompatibilityStringRequest().toByteArray())).getVoicePromptCompatiblityVersion());
                // The headset's voice prompt compatibility must equal the file's compatibility
                // header exactly, else nothing is sent.
                if (!compatibility.equals(firmwareProvider.getVoicePromptCompatibilityString())) {
                    throw new IOException("Voice prompts do not fit " + compatibility);
                }
                sendVoicePrompts(firmwareProvider, STATUS_SENDING_VOICE_ONLY);
            } else {
                BatteryInfoResponse battery = new BatteryInfoResponse(0, setting(new BatteryInfoRequest().toByteArray()));
                // Goes on once the headset is charging: at once when it already is
                broadcast(STATUS_WAITING_FOR_CHARGER, 0);
                mChargerConnected = battery.getCharging();
                // readFrame blocks for each frame and sets the flag on a charger event. Any other
                // frame is dropped, and an abort ends the wait by closing the link.
                while (!mChargerConnected) {
                    readFrame();
                }
                broadcast(STATUS_CHARGER_CONNECTED, 0);

                byte[] lowerLayer = firmwareProvider.getLowerLayer();
                byte[] upperLayer = firmwareProvider.getUpperLayer();
                // Progress runs over both layers: with a 1000-byte lower and a 3000-byte upper
                // layer, the first upper chunk reports (1000 + 512) / 4000 = 0.378.
                int total = lowerLayer.length + upperLayer.length;
                sendPart(PART_LOWER_LAYER, lowerLayer, STATUS_UPLOADING_FIRMWARE, 0, total);
                sendPart(PART_UPPER_LAYER, upperLayer, STATUS_UPLOADING_FIRMWARE, lowerLayer.length, total);
                command(new UpgradeCommitCommand().setPart(PART_UPPER_LAYER).toByteArray());

                // The headset reports its flashing progress, then drops the link to restart
                try {
                    while (true) {
                        readFrame();
                    }
                } catch (IOException e) {
                    // Any IOException ends this wait, whether it comes from the headset's restart
                    // or from an abort, so the flag test below tells the two apart.
                    closeLink();
                }
                if (mAborted) {
                    throw new IOException("Update aborted");
                }
                broadcast(STATUS_WAITING_FOR_HEADSET, mProgress);
                reconnect(address);

                sendVoicePrompts(firmwareProvider, STATUS_SENDING_VOICE_PROMPTS);
            }
        } catch (Exception e) {
            Utils.log("Update ended: " + e);
            // Also catches unchecked exceptions and the InterruptedException of reconnect; any of
            // them counts as cancelled once abortUpdate has run.
            result = mAborted ? STATUS_CANCELLED : STATUS_FAILED;
        }
        // Cleanup runs for every outcome in this order: close the link, broadcast the result,
        // clear the thread so a new start is accepted, hand the headset back to JalbebexService,
        // and stop the service.
        closeLink();
        broadcast(result, mProgress);
        mUpdateThread = null;
        JalbebexService.continueService(this, address);
        stopSelf();
    }

    private void sendVoicePrompts(FirmwareProvider firmwareProvider, int status) throws IOException {
        byte[] voicePrompts = firmwareProvider.getVoicePromptLayer();
        // Voice prompt progress counts against their own size, so it starts again at 0 after a
        // firmware upload.
        sendPart(PART_VOICE_PROMPTS, voicePrompts, status, 0, voicePrompts.length);
        command(new UpgradeCommitCommand().setPart(PART_VOICE_PROMPTS).toByteArray());
    }

    private void sendPart(int part, byte[] data, int status, int sentBefore, int total) throws IOException {
        // Announces the part and its full size, then sends CHUNK_SIZE pieces with their byte
        // offsets, each waiting for a success answer before the next. A 1300-byte part that is the
        // whole total goes as 0-512, 512-1024 and 1024-1300, reporting 0.394, 0.788 and 1.0. Empty
        // data sends only the start command and broadcasts nothing.
        command(new UpgradeStartCommand().setPart(part).setSize(data.length).toByteArray());
        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
            // An abort is noticed here between chunks as well as through the closed link.
            if (mAborted) {
                throw new IOException("Update aborted");
            }
            int end = Math.min(data.length, offset + CHUNK_SIZE);
            command(new UpgradeDataCommand().setOffset(offset).setData(Arrays.copyOfRange(data, offset, end)).toByteArray());
            broadcast(status, (double) (sentBefore + end) / total);
        }
    }

    private void reconnect(String address) throws IOException, InterruptedException {
        for (int i = 0; ; i++) {
            Thread.sleep(RECONNECT_DELAY);
            try {
                openLink(address);
                return;
            } catch (IOException e) {
                // Releases the socket of the failed attempt before the next one.
                closeLink();
                if (i == RECONNECT_TRIES || mAborted) {
                    throw e;
                }
            }
        }
    }

    private void openLink(String address) throws IOException {
        mSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(JalbebexService.FIT_SERVICE_UUID);
        mSocket.connect();
        mOutputStream = mSocket.getOutputStream();
        mInputStream = new DataInputStream(mSocket.getInputStream());
        // The protocol version message is written first; openLink returns only after the headset
        // has answered with two frames.
        mOutputStream.write(new ProtocolVersionOutgoingMessage().toByteArray());
        // The protocol version, then the metadata
        readFrame();
        readFrame();
    }

    private void closeLink() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            Utils.log("Could not close the update link: " + e);
        }
    }

    private byte[] setting(byte[] request) throws IOException {
        return expect(request, MessageType.SETTING_RESULT_SUCCESS_TYPE);
    }

    private void command(byte[] command) throws IOException {
        expect(command, MessageType.PERFORM_COMMAND_RESULT_SUCCESS_TYPE);
    }

    /**
     * Writes a request and reads its answer, which must be of the given type.
     */
    private byte[] expect(byte[] request, MessageType type) throws IOException {
        // Event frames that arrive before the answer are handled by readFrame and skipped. The low
        // four bits of byte 5 give the message type, and any type other than the expected one
        // throws with the frame in hex.
        mOutputStream.write(request);
        byte[] frame;
        do {
            frame = readFrame();
        } while (MessageType.getMessageType(frame[5] & 0x0F) == MessageType.EVENT_TYPE);
        if (MessageType.getMessageType(frame[5] & 0x0F) != type) {
            throw new IOException("Headset refused: " + Utils.bytesToHex(frame));
        }
        return frame;
    }

    /**
     * Reads one frame; the events the update waits for are handled here.
     */
    private byte[] readFrame() throws IOException {
        // A frame starts with a two-byte big-endian length, and the array keeps those two bytes so
        // that indexes match the full frame. For example, length 16 gives an 18-byte array with
        // frame[0] = 0 and frame[1] = 16. readFully blocks until all bytes arrive and throws
        // EOFException if the stream ends first.
        int length = mInputStream.readUnsignedShort();
        byte[] frame = new byte[length + 2];
        frame[0] = (byte) (length >> 8);
        frame[1] = (byte) length;
        mInputStream.readFully(frame, 2, length);
        if (MessageType.getMessageType(frame[5] & 0x0F) == MessageType.EVENT_TYPE) {
            Event event = EventEnum.resolveEvent(frame);
            if (event instanceof UpgradeProgressEvent) {
                // Progress events carry a percent, so 45 is broadcast as 0.45.
                broadcast(STATUS_FLASHING, ((UpgradeProgressEvent) event).getPercent() / 100.0);
            } else if (event instanceof ChargerConnectedEvent) {
                mChargerConnected = true;
            }
        }
        return frame;
    }

    private static String text(byte[] bytes) {
        return new String(bytes).replace("\0", "");
    }

    private void broadcast(int status, double progress) {
        // Records the fraction in mProgress before sending; the broadcast stays inside the app
        // process.
        mProgress = progress;
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so code in other packages gets the service through
         * getInstanceFromIBinder.
         */
        FirmwareUpdateService getService() {
            return FirmwareUpdateService.this;
        }
    }
}

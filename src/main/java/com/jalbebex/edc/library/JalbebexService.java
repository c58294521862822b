/*
 * Links the phone to a Bluetooth headset over RFCOMM, reads the headset's identity and settings
 * once when a link forms, then exchanges commands, settings and events with it and republishes the
 * results as broadcasts limited to the host app's package. A link can come from either side:
 * server sockets listen on the GO, FIT and legacy UUIDs chosen by the mServices bitmask, and
 * tryBladerunnerDevice makes outgoing attempts when the headset profile proxy, a headset-profile
 * broadcast or ACTION_CONTINUE names a device. In both cases tryBladerunnerSocket or
 * tryLegacyBladerunnerSocket installs mSocket and its streams and posts SetupComms or
 * SetupCommsLegacy. These talk to the headset in strict request-then-reply order, then hand the
 * link to a MessageProcessor reader and an OutgoingWritesProcessor that drains mWriteActions.
 * onDeviceDisconnected resets the shared link state, and updateFirmware and updateVoice give the
 * link up to FirmwareUpdateService.
 */
package com.jalbebex.edc.library;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.jalbebex.edc.library.protocol.BladeRunnerException;
import com.jalbebex.edc.library.protocol.CommandResult;
import com.jalbebex.edc.library.protocol.Event;
import com.jalbebex.edc.library.protocol.MessageType;
import com.jalbebex.edc.library.protocol.SettingsRequest;
import com.jalbebex.edc.library.protocol.SettingsResponse;
import com.jalbebex.edc.library.protocol.command.CommandEnum;
import com.jalbebex.edc.library.protocol.command.ConnectDeviceCommand;
import com.jalbebex.edc.library.protocol.command.DeletePairedDeviceCommand;
import com.jalbebex.edc.library.protocol.command.DisconnectDeviceCommand;
import com.jalbebex.edc.library.protocol.command.LegacyClearEventDataCommand;
import com.jalbebex.edc.library.protocol.command.SetAudioBandwidthCommand;
import com.jalbebex.edc.library.protocol.command.SetBootModeCommand;
import com.jalbebex.edc.library.protocol.command.SetDefaultOutboundInterfaceCommand;
import com.jalbebex.edc.library.protocol.event.BatteryStatusChangedEvent;
import com.jalbebex.edc.library.protocol.event.ChargerConnectedEvent;
import com.jalbebex.edc.library.protocol.event.ChargerRemovedEvent;
import com.jalbebex.edc.library.protocol.event.EventEnum;
import com.jalbebex.edc.library.protocol.event.LegacyChargerConnectedEvent;
import com.jalbebex.edc.library.protocol.event.LegacyChargerDisconnectedEvent;
import com.jalbebex.edc.library.protocol.exception.ExceptionEnum;
import com.jalbebex.edc.library.protocol.negotiation.MetaDataIncomingMessage;
import com.jalbebex.edc.library.protocol.negotiation.ProtocolVersionIncomingMessage;
import com.jalbebex.edc.library.protocol.negotiation.ProtocolVersionOutgoingMessage;
import com.jalbebex.edc.library.protocol.setting.ActiveBootModeRequest;
import com.jalbebex.edc.library.protocol.setting.ActiveBootModeResponse;
import com.jalbebex.edc.library.protocol.setting.BandwidthsRequest;
import com.jalbebex.edc.library.protocol.setting.BandwidthsResponse;
import com.jalbebex.edc.library.protocol.setting.BatteryInfoRequest;
import com.jalbebex.edc.library.protocol.setting.BatteryInfoResponse;
import com.jalbebex.edc.library.protocol.setting.DevicePIDRequest;
import com.jalbebex.edc.library.protocol.setting.DevicePIDResponse;
import com.jalbebex.edc.library.protocol.setting.FirmwareVersionStringRequest;
import com.jalbebex.edc.library.protocol.setting.FirmwareVersionStringResponse;
import com.jalbebex.edc.library.protocol.setting.GetColorCodeRequest;
import com.jalbebex.edc.library.protocol.setting.GetColorCodeResponse;
import com.jalbebex.edc.library.protocol.setting.GetEventStringRequest;
import com.jalbebex.edc.library.protocol.setting.GetEventStringResponse;
import com.jalbebex.edc.library.protocol.setting.GetNumberOfEventsRequest;
import com.jalbebex.edc.library.protocol.setting.GetNumberOfEventsResponse;
import com.jalbebex.edc.library.protocol.setting.GetNumberOfStatisticsRequest;
import com.jalbebex.edc.library.protocol.setting.GetNumberOfStatisticsResponse;
import com.jalbebex.edc.library.protocol.setting.GetOwnBDAddressRequest;
import com.jalbebex.edc.library.protocol.setting.GetOwnBDAddressResponse;
import com.jalbebex.edc.library.protocol.setting.GetPairedDeviceInfoRequest;
import com.jalbebex.edc.library.protocol.setting.GetPairedDeviceInfoResponse;
import com.jalbebex.edc.library.protocol.setting.GetPairedDeviceListRequest;
import com.jalbebex.edc.library.protocol.setting.GetPairedDeviceListResponse;
import com.jalbebex.edc.library.protocol.setting.GetStatisticsDataRequest;
import com.jalbebex.edc.library.protocol.setting.GetStatisticsDataResponse;
import com.jalbebex.edc.library.protocol.setting.HardwareCompatibilityStringRequest;
import com.jalbebex.edc.library.protocol.setting.HardwareCompatibilityStringResponse;
import com.jalbebex.edc.library.protocol.setting.LegacyFirmwareVersionSettingRequest;
import com.jalbebex.edc.library.protocol.setting.LegacyFirmwareVersionSettingResponse;
import com.jalbebex.edc.library.protocol.setting.LegacyGetBatteryLevelRequest;
import com.jalbebex.edc.library.protocol.setting.LegacyGetBatteryLevelResponse;
import com.jalbebex.edc.library.protocol.setting.LegacyGetSerialNumberRequest;
import com.jalbebex.edc.library.protocol.setting.LegacyGetSerialNumberResponse;
import com.jalbebex.edc.library.protocol.setting.LegacyHardwareCompatibilityResponse;
import com.jalbebex.edc.library.protocol.setting.LegacyHardwareCompatibilityVersionRequest;
import com.jalbebex.edc.library.protocol.setting.ProductNameRequest;
import com.jalbebex.edc.library.protocol.setting.ProductNameResponse;
import com.jalbebex.edc.library.protocol.setting.SettingEnum;
import com.jalbebex.edc.library.protocol.setting.SpokenLanguageRequest;
import com.jalbebex.edc.library.protocol.setting.SpokenLanguageResponse;
import com.jalbebex.edc.library.protocol.setting.TattooBuildCodeRequest;
import com.jalbebex.edc.library.protocol.setting.TattooBuildCodeResponse;
import com.jalbebex.edc.library.protocol.setting.TattooSerialNumberRequest;
import com.jalbebex.edc.library.protocol.setting.TattooSerialNumberResponse;
import com.jalbebex.edc.library.protocol.setting.VoicePromptCompatibilityStringRequest;
import com.jalbebex.edc.library.protocol.setting.VoicePromptCompatibilityStringResponse;
import com.jalbebex.edc.library.protocol.setting.VoicePromptVersionStringRequest;
import com.jalbebex.edc.library.protocol.setting.VoicePromptVersionStringResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Service for getting data from Jalbebex Bluetooth headsets
 *
 */
public class JalbebexService extends Service implements BluetoothProfile.ServiceListener, ServiceConnection {

    /**
     * When starting the service, add EXTRA_SERVICES and set which services you want to listen on
     */
    public static final int SERVICE_GO_3 = 1;
    /**
     * Each flag is a single bit so callers can OR them together. For example SERVICE_GO_3 |
     * SERVICE_FIT_GENESIS is 5: startServerSockets and tryBladerunnerDevice then use the GO and
     * legacy UUIDs and skip FIT, because each step tests its own bit with a mask.
     */
    public static final int SERVICE_FIT_16M = 2;
    public static final int SERVICE_FIT_GENESIS = 4;
    /**
     * Read in onStartCommand for ACTION_INITIALIZE. When the extra is missing, the default is all
     * three flags ORed together, which is 7.
     */
    private static final String EXTRA_SERVICES = "com.jalbebex.edc.library.intent.extra.SERVICES";

    /**
     * Action the service is started with to initialize it
     */
    public static final String ACTION_INITIALIZE = "com.jalbebex.edc.library.intent.action.INITIALIZE";

    /**
     * This intent signals to continue searching for bladerunner devices after a firmware update. Restarts the
     * server sockets and, if a Bluetooth address is put into the extra key btAddress, attempts to connect to
     * the device at that address.
     * @see {@link #continueService(com.jalbebex.edc.library.FirmwareUpdateService, String)}
     */
    public static final String ACTION_CONTINUE = "com.jalbebex.edc.library.intent.action.CONTINUE";

    /**
     * Registering for battery info changed events
     */
    public static final String ACTION_BATTERY_INFO = "com.jalbebex.edc.library.intent.action.battery.INFO";
    /**
     * These extras are filled from two sources with the same keys: BatteryStatusChangedEvent
     * messages the headset pushes, and BatteryInfoResponse replies to queued BatteryInfoRequest
     * frames. Receivers cannot tell the two apart.
     */
    public static final String EXTRA_BATTERY_NUM_LEVELS = "com.jalbebex.edc.library.intent.extra.battery.info.NUM_LEVELS";
    public static final String EXTRA_BATTERY_LEVEL = "com.jalbebex.edc.library.intent.extra.battery.info.LEVEL";
    public static final String EXTRA_BATTERY_MINUTES_TALK_TIME = "com.jalbebex.edc.library.intent.extra.battery.info.MINUTES_TALK_TIME";
    public static final String EXTRA_BATTERY_TALK_TIME_IS_HIGH_ESTIMATE = "com.jalbebex.edc.library.intent.extra.battery.info.TALK_TIME_HIGH_ESTIMATE";
    public static final String EXTRA_BATTERY_CHARGING = "com.jalbebex.edc.library.intent.extra.battery.info.CHARGING";

    /**
     * Sending commands and listening for result
     */
    public static final String ACTION_COMMAND_DELETE_PAIRED_DEVICE = "com.jalbebex.edc.library.intent.action.command.paired.DEVICE_DELETED";
    /**
     * Both actions carry EXTRA_SUCCESS. MessageProcessor sends true when a command-success frame
     * names the matching command id, and false when a command-exception frame names it.
     */
    public static final String ACTION_COMMAND_SET_AUDIO_BANDWIDTH = "com.jalbebex.edc.library.intent.action.command.audio.BANDWIDTH";
    public static final String EXTRA_SUCCESS = "com.jalbebex.edc.library.intent.extra.SUCCESS";

    /**
     * Registering HD audio enabled/disabled events as well as paired device list updated events
     */
    public static final String ACTION_HD_AUDIO = "com.jalbebex.edc.library.intent.action.HD_AUDIO";
    /**
     * EXTRA_ENABLED is true when the bandwidth the headset reports for the mobile interface equals
     * the wideband value.
     */
    public static final String EXTRA_ENABLED = "com.jalbebex.edc.library.intent.extra.ENABLED";
    /**
     * Carries no extras. Receivers read the refreshed list from getConnectedDevice() after
     * MessageProcessor has applied the GetPairedDeviceListResponse to it.
     */
    public static final String ACTION_PAIRED_DEVICE_LIST_UPDATED = "com.jalbebex.edc.library.intent.action.paired.LIST_UPDATED";

    /**
     * Registering charger connected/disconnected event
     */
    public static final String ACTION_CHARGER_STATUS = "com.jalbebex.edc.library.intent.action.charger.STATUS";
    /**
     * True for charger-connected events and false for charger-removed events, in both current and
     * legacy forms.
     */
    public static final String EXTRA_IS_CONNECTED = "com.jalbebex.edc.library.intent.extra.IS_CONNECTED";

    /**
     * Broadcast repeatedly while a connected headset is in upgrade mode and no update is running
     */
    public static final String ACTION_UPDATE_RECOVERY = "com.jalbebex.edc.library.intent.action.UPDATE_RECOVERY";
    /**
     * Recovery extras are filled by the repeating runnables in SetupComms and SetupCommsLegacy.
     * For non-legacy headsets EXTRA_SERIAL_NUMBER holds color code, serial number and build code
     * joined together. For legacy headsets it holds the plain serial.
     */
    public static final String EXTRA_LANGUAGE_CODE = "com.jalbebex.edc.library.intent.extra.LANGUAGE_CODE";
    public static final String EXTRA_HARDWARE_COMPATIBILITY_STRING = "com.jalbebex.edc.library.intent.extra.HARDWARE_STRING";
    public static final String EXTRA_FIRMWARE_VERSION = "com.jalbebex.edc.library.intent.extra.FIRMWARE_VERSION";
    public static final String EXTRA_SERIAL_NUMBER = "com.jalbebex.edc.library.intent.extra.SERIAL_NUMBER";

    /**
     * Diagnostics intent with events and statistics
     */
    public static final String ACTION_DIAGNOSTICS = "com.jalbebex.edc.library.intent.action.DIAGNOSTICS";
    /**
     * EXTRA_EVENTS is one string with a "%04X, text" line per event. EXTRA_STATISTICS is the
     * HashMap of statistic name to counter, sent as a Serializable extra.
     */
    public static final String EXTRA_EVENTS = "com.jalbebex.edc.library.intent.extra.EVENTS_STRING";
    public static final String EXTRA_STATISTICS = "com.jalbebex.edc.library.intent.extra.STATISTICS";

    /**
     * Each UUID serves both roles: it is the service record the server sockets listen on, and the
     * record outgoing sockets ask the headset for through createRfcommSocketToServiceRecord.
     */
    public static final UUID GO_SERVICE_UUID = UUID.fromString("92972387-294e-4d62-97b5-2668aa35f618");
    public static final UUID FIT_SERVICE_UUID = UUID.fromString("94972387-294e-4d62-97b5-2668aa35f618");
    public static final UUID LEGACY_SERVICE_UUID = UUID.fromString("000080F0-0000-1000-8000-00805f9b34fb");

    /**
     * Frames waiting for OutgoingWritesProcessor, created in onCreate as a fair queue of capacity
     * 6. Producers use offer, which returns false instead of waiting, so a frame offered while six
     * are queued is not added. onDeviceDisconnected clears the queue.
     */
    private ArrayBlockingQueue<byte[]> mWriteActions;

    /**
     * Streams of the current link. The tryBladerunner*Socket methods replace them, and
     * onDeviceDisconnected sets them to null. The setup helpers and the writer read these fields
     * on every call instead of keeping their own copies.
     */
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private BluetoothSocket mSocket;
    /**
     * Set in setBladeRunnerDevice only after a setup completes outside upgrade mode, and cleared
     * by onDeviceDisconnected. Several public methods and MessageProcessor branches dereference
     * it.
     */
    private BladerunnerDevice mConnectedDevice;

    /**
     * Keys are completed by appending the headset's Bluetooth address, so each headset keeps its
     * own last language and last diagnostics time.
     */
    public static final String PREF_LAST_LANGUAGE = "com.jalbebex.edc.library.pref.LAST_LANGUAGE_";
    public static final String PREF_DIAGNOSTICS_SENT = "com.jalbebex.edc.library.pref.DIAGNOSTICS_LAST_SENT_";

    /**
     * One editor, created in onCreate, is shared by every writer. Each put is followed by apply(),
     * which writes to memory at once and to disk in the background.
     */
    private SharedPreferences.Editor mPrefEditor;
    private SharedPreferences mPrefs;

    /**
     * Set when the bind made in updateFirmware or updateVoice connects. onDestroy unbinds only
     * when it is non-null.
     */
    private FirmwareUpdateService mFirmwareUpdateService;

    /**
     * Runs outgoing connect attempts. After onCreate it shares one looper thread with
     * mCommsHandler, so attempts and handshakes run one at a time.
     */
    private Handler mConnectHandler;

    /**
     * Owns the thread that OutgoingWritesProcessor blocks on, so a blocking take() does not stall
     * the reader or the connect attempts.
     */
    private Handler mWriteHandler;

    /**
     * Each server socket has a handler thread of its own because accept() blocks that thread until
     * a connection arrives or the socket is closed.
     */
    private Handler mGoServerHandler;
    private BluetoothServerSocket mGoServerSocket;

    private Handler mFitServerHandler;
    private BluetoothServerSocket mFitServerSocket;

    private Handler mLegacyServerHandler;
    private BluetoothServerSocket mLegacyServerSocket;

    /**
     * Profile proxies delivered to onServiceConnected(int, BluetoothProfile). They are used to
     * force profile connections and are released in onDestroy.
     */
    private BluetoothHeadset mHeadset;
    private BluetoothA2dp mA2dp;

    /**
     * Works only with the binder returned by onBind, which is a LocalBinder in this process. Any
     * other IBinder fails the cast with ClassCastException.
     */
    public static JalbebexService getInstanceFromIBinder( IBinder bindInput )
    {
        return ((LocalBinder) bindInput).getJalbebexService();

    }

    /**
     * Start the service this way rather than by binding alone: the ACTION_INITIALIZE intent
     * carries the service bitmask and triggers the profile-proxy requests.
     */
    public static void initializeService(Context context, int services) {
        Intent intent = new Intent(ACTION_INITIALIZE, null, context, JalbebexService.class);
        intent.putExtra(EXTRA_SERVICES, services);
        context.startService(intent);
    }

    /**
     * The intent is started from the update service's own context. The optional address is passed
     * under the "btAddress" extra key, which onStartCommand reads back.
     */
    public static void continueService(FirmwareUpdateService service, String bluetoothAddress) {
        Intent i = new Intent(ACTION_CONTINUE, null, service, JalbebexService.class);
        if (bluetoothAddress != null) {
            i.putExtra("btAddress", bluetoothAddress);
        }
        service.startService(i);
    }

    /**
     * Covers every action this service broadcasts. The broadcasts are addressed with setPackage,
     * so a receiver registered with this filter gets them only inside the same app package.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BATTERY_INFO);
        intentFilter.addAction(ACTION_COMMAND_DELETE_PAIRED_DEVICE);
        intentFilter.addAction(ACTION_COMMAND_SET_AUDIO_BANDWIDTH);
        intentFilter.addAction(ACTION_HD_AUDIO);
        intentFilter.addAction(ACTION_PAIRED_DEVICE_LIST_UPDATED);
        intentFilter.addAction(ACTION_CHARGER_STATUS);
        intentFilter.addAction(ACTION_UPDATE_RECOVERY);
        intentFilter.addAction(ACTION_DIAGNOSTICS);

        return intentFilter;
    }

    /**
     * The device most recently reported as connected through the headset profile. While it is set,
     * the accept loops close incoming sockets from any other device. The disconnect branch of
     * mProfileConnectionReceiver clears it for the same device.
     */
    private BluetoothDevice mDeviceThroughHeadetProfile;
    /**
     * True from updateFirmware until mFirmwareUpdateReceiver sees a terminal status. While it is
     * true, a setup that finds the headset in upgrade mode starts an update at once instead of
     * broadcasting recovery intents.
     */
    private boolean mUpdateFirmware;
    /**
     * Bitmask of SERVICE_* flags. It stays 0 until an ACTION_INITIALIZE start command sets it, and
     * both the socket listeners and the outgoing attempts consult it.
     */
    private int mServices;

    /**
     * Diagnostics accumulators. The count responses replace them and set the expected sizes, the
     * per-item responses fill them, and sendDiagnostics compares the sizes against mNumEvents and
     * mNumStatistics.
     */
    private ArrayList<String> mEvents;
    private HashMap<String, Long> mStatistics;

    private int mNumStatistics;
    private int mNumEvents;
    /**
     * The device of the link being set up or in use. It names the preference keys in
     * updateFirmware and updateVoice and is matched against headset-profile disconnects.
     */
    private BluetoothDevice mBtDevice;
    private Handler mCommsHandler;

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();

        // The preference store and editor must exist before any setup runs, because SetupComms
        // reads the stored language and loadDiagnostics reads the last-sent time.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefEditor = mPrefs.edit();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mLocalBinder = new LocalBinder(this);
        mUIThreadHandler = new Handler(Looper.getMainLooper());
        mConnectHandler = new Handler();

        IntentFilter intentFilter = new IntentFilter();
        // This string is the value of BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, which the
        // receiver compares against.
        intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        registerReceiver(mProfileConnectionReceiver, intentFilter);

        // Capacity 6 with fair ordering. Frames are written in the order they were queued.
        mWriteActions = new ArrayBlockingQueue<byte[]>(6, true);

        // The connect and comms handlers share this thread. A handshake, a connect attempt and a
        // MessageProcessor loop therefore never run at the same time, and anything posted to
        // either handler waits behind whatever is running.
        HandlerThread connectHandlerThread = new HandlerThread("BladeRunnerCommunicator");
        connectHandlerThread.start();
        mConnectHandler = new Handler(connectHandlerThread.getLooper());
        mCommsHandler = new Handler(connectHandlerThread.getLooper());

        // Writes get their own thread so a blocked take() does not hold up reads.
        HandlerThread writesHandlerThread = new HandlerThread("WritesHandler");
        writesHandlerThread.start();
        mWriteHandler = new Handler(writesHandlerThread.getLooper());

        // onCreate runs before the first onStartCommand, so mServices is still 0 here and
        // startServerSockets opens no sockets. Listening actually begins later, from
        // onServiceConnected, ACTION_CONTINUE or the Bluetooth STATE_ON receiver. This call mainly
        // creates the three server threads.
        setupServerSockets();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Local-only binding: clients call getInstanceFromIBinder on the returned binder to reach
        // this instance directly.
        return mLocalBinder;
    }



    @Override
    public void onDestroy() {
        // Teardown order matters. Closing the server sockets makes each blocked accept() throw, so
        // every accept loop breaks before its looper is told to quit. A quit looper does not
        // interrupt a runnable that is still executing.
        unregisterReceiver(mProfileConnectionReceiver);
        unregisterReceiver(mBluetoothStateReceiver);

        if (mHeadset != null) {
            mBtAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
        }
        if (mA2dp != null) {
            mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
        }
        if (mSocket != null) {
            try {
                mSocket.close();
                mSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopServerSockets();
        mGoServerHandler.getLooper().quit();
        mFitServerHandler.getLooper().quit();
        mLegacyServerHandler.getLooper().quit();
        mConnectHandler.getLooper().quit();
        mWriteHandler.getLooper().quit();
        // Unbinds only when the update service actually connected, meaning an update or voice
        // change bound it earlier.
        if (mFirmwareUpdateService != null) {
            unbindService(this);
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The adapter-state receiver is registered here, on every start command, rather than in
        // onCreate.
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        if (intent != null) {
            if (ACTION_INITIALIZE.equals(intent.getAction())) {
                // The bitmask must be set before initialize(), because the profile callback it
                // leads to opens server sockets based on it.
                mServices = intent.getIntExtra(EXTRA_SERVICES, SERVICE_GO_3 | SERVICE_FIT_16M | SERVICE_FIT_GENESIS);
                initialize();
                // START_STICKY lets the system recreate the service after it is killed. The
                // restart delivers a null intent, which skips both branches and falls through to
                // super.
                return START_STICKY;
            } else if (ACTION_CONTINUE.equals(intent.getAction())) {
                // Reopens the listeners that updateFirmware and updateVoice closed, so headsets
                // reconnecting after an update are accepted again.
                stopServerSockets();
                startServerSockets();
                String btAddress = intent.getStringExtra("btAddress");
                if (btAddress != null) {
                    // The connect is posted to the connect thread because creating and connecting
                    // an RFCOMM socket blocks.
                    BluetoothDevice btDevice = mBtAdapter.getRemoteDevice(btAddress);
                    mConnectHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tryBladerunnerDevice(btDevice);
                        }
                    });
                }
                return START_STICKY;
            }
        }

        // Any other action or a null intent gets the default Service behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Callback for the FirmwareUpdateService binding. The same class also implements the
        // Bluetooth profile callback of the same name further down.
        mFirmwareUpdateService = FirmwareUpdateService.getInstanceFromIBinder(iBinder);
        Utils.log("Update service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Utils.log("Update service disconnected");
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
        // Called once per proxy requested in initialize(). The headset proxy also starts
        // listening, provided no server socket exists yet.
        if (profile == BluetoothProfile.HEADSET) {
            mHeadset = (BluetoothHeadset) bluetoothProfile;
            List<BluetoothDevice> devices = mHeadset.getConnectedDevices();
            Utils.log("Got connected headsets: " + devices.size());
            // The sockets are opened only when none exists, so this callback arriving a second
            // time does not open a second set of listeners.
            if (mGoServerSocket == null && mFitServerSocket == null && mLegacyServerSocket == null) {
                startServerSockets();
            }
            // Only the first headset in the connected list is tried.
            if (devices.size() > 0) {
                // Off the main thread: the connect blocks
                mConnectHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tryBladerunnerDevice(devices.get(0));
                    }
                });
            }
        } else if (profile == BluetoothProfile.A2DP) {
            // Kept only so connectA2DPProfile and onDestroy can use it.
            mA2dp = (BluetoothA2dp) bluetoothProfile;
        }
    }

    /**
     * Registers a listener for device connect/disconnect callbacks. If a device is already connected,
     * the listener is notified immediately.
     */
    public void registerServiceListener(JalbebexServiceListener listener) {
        // Adding the same listener twice is ignored. If a device is already linked, the listener
        // is called right away on the caller's thread, while later callbacks arrive on the main
        // looper.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        if (mConnectedDevice != null) {
            listener.onBladerunnerDeviceConnected(mConnectedDevice);
        }
    }

    /**
     * A listener removed here gets no further callbacks posted after the removal.
     */
    public void unregisterServiceListener(JalbebexServiceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Drops the proxy reference so connectHeadsetProfile and connectA2DPProfile skip their
        // work until the proxy returns.
        if (profile == BluetoothProfile.HEADSET) {
            mHeadset = null;
        } else if (profile == BluetoothProfile.A2DP) {
            mA2dp = null;
        }
    }

    /**
     * getProfileProxy answers asynchronously through onServiceConnected(int, BluetoothProfile),
     * once for each of the two profiles.
     */
    private void initialize() {
        mBtAdapter.getProfileProxy(this, this, BluetoothProfile.HEADSET);
        mBtAdapter.getProfileProxy(this, this, BluetoothProfile.A2DP);
    }

    /**
     * Callbacks are posted to the main looper from setBladeRunnerDevice and onDeviceDisconnected,
     * apart from the immediate call in registerServiceListener.
     */
    public interface JalbebexServiceListener {
        void onBladerunnerDeviceConnected(BladerunnerDevice device);
        void onBladerunnerDeviceDisconnected();
    }

    /**
     * Holds a direct reference to the service, so it works only for clients in the same process.
     */
    public static class LocalBinder extends Binder {
        private JalbebexService service;

        public LocalBinder(JalbebexService s) {
            service = s;
        }

        public JalbebexService getJalbebexService() {
            return service;
        }
    }

    private LocalBinder mLocalBinder;
    private BluetoothAdapter mBtAdapter;
    /**
     * Chooses which battery request getBatteryInfo queues: SetupCommsLegacy sets it true,
     * SetupComms sets it false.
     */
    private boolean mLegacyConnected;

    /**
     * Synchronized on the service, the same lock used by the socket-installing methods and by
     * MessageProcessor's disconnect check. It closes the current link, then tries each enabled
     * UUID in the order GO, FIT, legacy and returns after the first one that connects. For
     * example, with mServices = 3 a failed GO connect falls through to FIT, and the legacy UUID is
     * not tried.
     */
    private synchronized void tryBladerunnerDevice(BluetoothDevice device) {
        Utils.log("Trying to connect to Bladerunner device");
        mBtDevice = device;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Testing with > 0 works because each flag is a positive single bit.
        if ((mServices & SERVICE_GO_3) > 0) {
            try {
                tryGoUuid(device);
                return;
            } catch (IOException e) {
                Utils.log("GO Service UUID failed, continuing.");
            }
        }
        if ((mServices & SERVICE_FIT_16M) > 0) {
            try {
                tryFitUuid(device);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                Utils.log("FIT Service UUID failed, continuing.");
            }
        }
        if ((mServices & SERVICE_FIT_GENESIS) > 0) {
            try {
                tryLegacyUuid(device);
            } catch (IOException e) {
                Utils.log("Legacy service UUID failed.");
            }
        }
    }

    /**
     * Creates a client socket that looks up the GO service record on the headset. The socket is
     * connected inside tryBladerunnerSocket.
     */
    private void tryGoUuid(final BluetoothDevice device) throws IOException {
        Utils.log("Trying to connect using GO UUID");
        tryBladerunnerSocket(device.createRfcommSocketToServiceRecord(GO_SERVICE_UUID));
    }

    private void tryFitUuid(final BluetoothDevice device) throws IOException {
        Utils.log("Trying to connect using FIT UUID");
        tryBladerunnerSocket(device.createRfcommSocketToServiceRecord(FIT_SERVICE_UUID));
    }

    /**
     * The legacy UUID leads to the legacy handshake, SetupCommsLegacy.
     */
    private void tryLegacyUuid(final BluetoothDevice device) throws IOException {
        Utils.log("Trying to connect using legacy UUID");
        tryLegacyBladerunnerSocket(device.createRfcommSocketToServiceRecord(LEGACY_SERVICE_UUID));
    }

    /**
     * Installs a socket as the current link. Callers are the accept loops, with already-connected
     * sockets, and tryBladerunnerDevice, with unconnected ones. removeCallbacksAndMessages removes
     * only messages sent through mConnectHandler, so a pending delayed attempt from the
     * headset-profile receiver is dropped while work queued on mCommsHandler stays.
     */
    private synchronized void tryBladerunnerSocket(BluetoothSocket socket) throws IOException {
        mConnectHandler.removeCallbacksAndMessages(null);
        Utils.log("Trying to connect to Bladerunner socket");
        mBtDevice = socket.getRemoteDevice();
        Utils.log("Got the device from the socket");
        // The previous link and its streams are closed before the new ones are installed. A reader
        // still blocked on the old stream then fails, and its stale-link check keeps it from
        // reporting a disconnect.
        if (mSocket != null) {
            mSocket.close();
            Utils.log("Closed open socket");
        }
        if (mInputStream != null) {
            mInputStream.close();
        }
        if (mOutputStream != null) {
            mOutputStream.close();
        }
        mSocket = socket;
        mOutputStream = socket.getOutputStream();
        Utils.log("Got outputstream from socket");
        mInputStream = socket.getInputStream();
        Utils.log("Got inputstream from socket");

        // Accepted sockets are already connected. Client sockets connect here, and a failure
        // throws IOException back to tryBladerunnerDevice.
        if (!mSocket.isConnected()) {
            Utils.log("Connecting to socket");
            mSocket.connect();
        }

        // The handshake runs on the comms thread, after anything already queued there.
        mCommsHandler.post(new SetupComms());
    }

    /**
     * Same steps as tryBladerunnerSocket, but it posts the legacy handshake, which also marks the
     * link as legacy.
     */
    private synchronized void tryLegacyBladerunnerSocket(BluetoothSocket socket) throws IOException {
        mConnectHandler.removeCallbacksAndMessages(null);
        Utils.log("Trying to connect to legacy Bladerunner socket");
        mBtDevice = socket.getRemoteDevice();
        Utils.log("Got the device from the socket");
        if (mSocket != null) {
            mSocket.close();
            Utils.log("Closed open socket");
        }
        if (mInputStream != null) {
            mInputStream.close();
        }
        if (mOutputStream != null) {
            mOutputStream.close();
        }
        mSocket = socket;
        mOutputStream = socket.getOutputStream();
        Utils.log("Got outputstream from socket");
        mInputStream = socket.getInputStream();
        Utils.log("Got inputstream from socket");

        if (!mSocket.isConnected()) {
            Utils.log("Connecting to socket");
            mSocket.connect();
        }

        mCommsHandler.post(new SetupCommsLegacy());
    }

    /**
     * The field is set right away on the calling thread, so code that runs next on this thread,
     * such as loadDiagnostics in SetupComms, already sees the device. Listeners hear about it
     * later on the main looper.
     */
    private void setBladeRunnerDevice(final BladerunnerDevice device) {
        mConnectedDevice = device;

        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JalbebexServiceListener listener : mListeners) {
                    listener.onBladerunnerDeviceConnected(device);
                }
            }
        });
    }

    /**
     * Called once from onCreate. The threads and handlers created here are reused by every later
     * startServerSockets call.
     */
    private void setupServerSockets() {
        HandlerThread goServerThread = new HandlerThread("GO server");
        HandlerThread fitServerThread = new HandlerThread("FIT server");
        HandlerThread legacyServerThread = new HandlerThread("Legacy server");
        goServerThread.start();
        fitServerThread.start();
        legacyServerThread.start();
        mFitServerHandler = new Handler(fitServerThread.getLooper());
        mGoServerHandler = new Handler(goServerThread.getLooper());
        mLegacyServerHandler = new Handler(legacyServerThread.getLooper());

        startServerSockets();
    }

    /**
     * Opens a listener for each enabled flag. With mServices still 0 it opens nothing.
     */
    private void startServerSockets() {
        Utils.log("Starting server sockets");
        if ((mServices & SERVICE_GO_3) > 0) {
            startGoServerSocket();
        }
        if ((mServices & SERVICE_FIT_16M) > 0) {
            startFitServerSocket();
        }
        if ((mServices & SERVICE_FIT_GENESIS) > 0) {
            startLegacyServerSocket();
        }
    }

    /**
     * listenUsingRfcommWithServiceRecord registers the GO service record and returns the listening
     * socket. The posted loop takes over the GO server thread until accept() throws, which is what
     * closing the socket in stopServerSockets causes. The thread is then free for the next post.
     */
    private void startGoServerSocket() {
        try {
            mGoServerSocket = mBtAdapter.listenUsingRfcommWithServiceRecord("GO Serversocket", GO_SERVICE_UUID);
            Log.i("plt", "Listening for Bladerunner service connections via GO UUID.");
            mGoServerHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothSocket socket;
                    boolean skipThisSocket;
                    while (true) {
                        try {
                            skipThisSocket = false;
                            socket = mGoServerSocket.accept();
                            Log.i("plt", "Accepted socket connection from GO device");
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                        try {
                            // While a headset-profile device is known, a socket from any other
                            // device is closed without being used.
                            if (mDeviceThroughHeadetProfile != null && !mDeviceThroughHeadetProfile.equals(socket.getRemoteDevice())) {
                                Utils.log("Not connecting to socket since not the headset profile");
                                socket.close();
                                skipThisSocket = true;
                            }
                            if (!skipThisSocket) {
                                // Runs on this server thread and takes the service lock. The
                                // handshake itself is posted to the comms thread, so the loop
                                // returns to accept() quickly.
                                tryBladerunnerSocket(socket);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same accept loop as the GO listener, for the FIT UUID on the FIT server thread.
     */
    private void startFitServerSocket() {
        try {
            mFitServerSocket = mBtAdapter.listenUsingRfcommWithServiceRecord("FIT Serversocket", FIT_SERVICE_UUID);
            Log.i("plt", "Listening for Bladerunner service connections via FIT UUID.");
            mFitServerHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothSocket socket;
                    boolean skipThisSocket;
                    while (true) {
                        try {
                            skipThisSocket = false;
                            socket = mFitServerSocket.accept();

                            Log.i("plt", "Accepted socket connection from FIT device");
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                        try {
                            if (mDeviceThroughHeadetProfile != null && !mDeviceThroughHeadetProfile.equals(socket.getRemoteDevice())) {
                                Utils.log("Not connecting to socket since not the headset profile");
                                socket.close();
                                skipThisSocket = true;
                            }
                            if (!skipThisSocket) {
                                tryBladerunnerSocket(socket);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same accept loop for the legacy UUID, except accepted sockets go through the legacy
     * handshake.
     */
    private void startLegacyServerSocket() {
        try {
            mLegacyServerSocket = mBtAdapter.listenUsingRfcommWithServiceRecord("Legacy Serversocket", LEGACY_SERVICE_UUID);
            Log.i("plt", "Listening for pre-Bladerunner service connections via legacy UUID.");
            mLegacyServerHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothSocket socket;
                    boolean skipThisSocket;
                    while (true) {
                        try {
                            skipThisSocket = false;
                            socket = mLegacyServerSocket.accept();
                            Log.i("plt", "Accepted socket connection from legacy FIT device");
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                        try {
                            if (mDeviceThroughHeadetProfile != null && !mDeviceThroughHeadetProfile.equals(socket.getRemoteDevice())) {
                                Utils.log("Not connecting to socket since not the headset profile");
                                socket.close();
                                skipThisSocket = true;
                            }
                            if (!skipThisSocket) {
                                tryLegacyBladerunnerSocket(socket);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing each listener makes its blocked accept() throw, which ends that accept loop. The
     * fields keep pointing at the closed sockets.
     */
    private void stopServerSockets() {
        Utils.log("Stopping server sockets");
        stopGoServerSocket();
        stopFitServerSocket();
        stopLegacyServerSocket();
    }

    private void stopFitServerSocket() {
        try {
            if (mFitServerSocket != null) {
                mFitServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopGoServerSocket() {
        try {
            if (mGoServerSocket != null) {
                mGoServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopLegacyServerSocket() {
        try {
            if (mLegacyServerSocket != null) {
                mLegacyServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the link without setting mSocket to null. Callers that need the field cleared do that
     * themselves.
     */
    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Handler mUIThreadHandler;
    private ArrayList<JalbebexServiceListener> mListeners = new ArrayList<JalbebexServiceListener>();
    /**
     * Keeps the MessageProcessor loop running, and gates battery broadcasts from setting
     * responses. It is set false by updateFirmware and updateVoice and true again by
     * startListening.
     */
    private boolean mListenForIncomingBytes = true;

    /**
     * Registered only by bondWith, and unregisters itself once bonding ends with BONDED or NONE.
     * BONDING leaves it registered. Without a bond listener the events are only logged.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Utils.log("Bond state changed: " + state + ", from " + prevState);
                if (mBondListener != null) {
                    if (state == BluetoothDevice.BOND_BONDED) {
                        // After a successful bond, the headset and A2DP profile connections are
                        // requested for the same device.
                        mBondListener.onBondSuccess();
                        connectToProfiles(device);

                        unregisterReceiver(mBluetoothReceiver);
                    } else if (state == BluetoothDevice.BOND_BONDING) {
                        mBondListener.onBondStarted();
                    } else if (state == BluetoothDevice.BOND_NONE) {
                        mBondListener.onBondFailed();

                        unregisterReceiver(mBluetoothReceiver);
                    }
                }
            }
        }
    };

    /**
     * Registered in onCreate for headset-profile connection changes. A connect records the device
     * and schedules a link attempt. A disconnect of the linked device resets the link state.
     */
    private BroadcastReceiver mProfileConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (state == BluetoothProfile.STATE_CONNECTED) {
                    Utils.log("Headset connected");
                    mDeviceThroughHeadetProfile = device;

                    // The attempt runs 1 s later on the connect thread. If an accept loop installs
                    // a link in that second, tryBladerunnerSocket removes this pending attempt.
                    mConnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tryBladerunnerDevice(device);
                        }
                    }, 1000);
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    Utils.log("Headset disconnected");

                    // The device is forgotten only if it is the one recorded, so a disconnect of
                    // some other headset does not lift the accept filter.
                    if (device.equals(mDeviceThroughHeadetProfile)) {
                        mDeviceThroughHeadetProfile = null;
                    }
                    // equals on the intent's device returns false when mBtDevice is null, so there
                    // is no reset when nothing is linked.
                    if (device.equals(mBtDevice)) {
                        onDeviceDisconnected();
                    } else {
                        if (device.equals(mBtDevice)) {
                            mUIThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getBatteryInfo();
                                }
                            }, 500);
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager in updateFirmware. Any of the three terminal statuses
     * unregisters it and clears mUpdateFirmware. Other statuses, and the -1 default when the extra
     * is missing, are ignored.
     */
    private BroadcastReceiver mFirmwareUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jalbebex.intent.action.firmware.STATUS".equals(intent.getAction())) {
                int status = intent.getIntExtra("com.jalbebex.intent.extra.STATUS", -1);
                switch (status) {
                    case FirmwareUpdateService.STATUS_DONE:
                    case FirmwareUpdateService.STATUS_CANCELLED:
                    case FirmwareUpdateService.STATUS_FAILED: {
                        LocalBroadcastManager.getInstance(JalbebexService.this).unregisterReceiver(this);
                        mUpdateFirmware = false;
                    }
                }
            }
        }
    };

    /**
     * Reopens the listeners each time the adapter reports STATE_ON, so listening resumes after
     * Bluetooth is turned back on.
     */
    private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        startServerSockets();
                        break;
                }
            }
        }
    };

    /**
     * Reads the link after setup and dispatches what arrives. Each read() result is treated as
     * exactly one message, so the code relies on the headset's frames not being split or merged
     * across reads.
     */
    private class MessageProcessor implements Runnable {
        private BufferedInputStream mInputStream;
        // The link this reader reads; a newer link may have taken its place by the time the read fails
        private final BluetoothSocket mReadSocket = mSocket;

        public MessageProcessor(InputStream is) {
            // Wraps the stream given by startListening, which is the mInputStream field at the
            // time of posting.
            mInputStream = new BufferedInputStream(is);
        }

        @Override
        public void run() {
            int num;

            // The flag is checked only between reads, so a loop blocked in read() sees it cleared
            // only after the next frame or failure arrives.
            while (mInputStream != null && mListenForIncomingBytes) {
                Utils.log("Waiting for incoming bytes");
                byte[] response;

                try {
                    byte[] buffer = new byte[2048];
                    num = mInputStream.read(buffer);
                    // A -1 from read() means the headset closed its end. Raising IOException sends
                    // it down the same disconnect path as a read error.
                    if (num == -1) {
                        throw new IOException("Link closed by the headset");
                    }
                    response = Arrays.copyOf(buffer, num);
                    Utils.log("Received: " + Utils.bytesToHex(response));

                    // The message type is the low four bits of the sixth byte. For example, 0x35
                    // there gives type 5.
                    MessageType type = MessageType.getMessageType(response[5] & 0x0F);
                    if (type != null) {
                        Utils.log("Got message type: " + type.name());

                        // Command success: the message id of the result says which command
                        // succeeded. Only the ids below lead to an action.
                        if (type == MessageType.PERFORM_COMMAND_RESULT_SUCCESS_TYPE) {
                            CommandResult result = CommandEnum.resolve(response);
                            Utils.log("Command result type: " + result.getType());

                            if (result.getBladeRunnerMessageId() == CommandEnum.SET_AUDIO_BANDWIDTH.id)
                                sendBroadcast(new Intent(ACTION_COMMAND_SET_AUDIO_BANDWIDTH)
                                        .putExtra(EXTRA_SUCCESS, true).setPackage(getPackageName()));

                            else if (result.getBladeRunnerMessageId() == CommandEnum.DELETE_PAIRED_DEVICE.id) {
                                // After a delete succeeds, the paired list is requested again. Its
                                // reply updates mConnectedDevice and sends
                                // ACTION_PAIRED_DEVICE_LIST_UPDATED.
                                sendBroadcast(new Intent(ACTION_COMMAND_DELETE_PAIRED_DEVICE).putExtra(EXTRA_SUCCESS, true)
                                        .setPackage(getPackageName()));
                                mWriteActions.offer(new GetPairedDeviceListRequest().toByteArray());
                            } else if (result.getBladeRunnerMessageId() == CommandEnum.REGISTER_CHARGER.id) {

                                // Success of the charger registration is only logged.
                                Utils.log("Registered for charger connections");
                            } else if (result.getBladeRunnerMessageId() == CommandEnum.CONNECT_DEVICE.id) {
                                // After switchToDevice's command succeeds, the link is closed. The
                                // next read fails, and because mSocket is still this reader's
                                // socket, the catch below reports a disconnect.
                                mSocket.close();
                            }
                        } else if (type == MessageType.PERFORM_COMMAND_RESULT_EXCEPTION_TYPE) {
                            // A command exception turns into a false EXTRA_SUCCESS for the two
                            // commands that have broadcasts. Other failed commands, or an
                            // exception frame that cannot be resolved, are only logged.
                            BladeRunnerException e = ExceptionEnum.resolveException(response);
                            if (e != null) {
                                if (e.getBladeRunnerMessageId() == CommandEnum.SET_AUDIO_BANDWIDTH.id)
                                    sendBroadcast(new Intent(ACTION_COMMAND_SET_AUDIO_BANDWIDTH)
                                            .putExtra(EXTRA_SUCCESS, false).setPackage(getPackageName()));
                                else if (e.getBladeRunnerMessageId() == CommandEnum.DELETE_PAIRED_DEVICE.id)
                                    sendBroadcast(new Intent(ACTION_COMMAND_DELETE_PAIRED_DEVICE)
                                            .putExtra(EXTRA_SUCCESS, false).setPackage(getPackageName()));
                            } else {
                                Utils.log("Unknown command exception occured");
                            }
                        } else if (type == MessageType.EVENT_TYPE) {
                            // Events are pushed by the headset without a request. The battery
                            // event updates the talk-time estimate on the device object and is
                            // republished as ACTION_BATTERY_INFO.
                            Utils.log("Received Event");
                            Event event = EventEnum.resolveEvent(response);
                            if (event != null) {
                                Utils.log("event type: " + event.getType());
                                if (event instanceof BatteryStatusChangedEvent) {
                                    BatteryStatusChangedEvent evt = (BatteryStatusChangedEvent) event;
                                    Utils.log("Got BatteryStatusChangedEvent: " +
                                            evt.getNumLevels() + ", " +
                                            evt.getLevel() + ", " +
                                            evt.getMinutesOfTalkTime());

                                    if (mConnectedDevice != null) {
                                        mConnectedDevice.setMinutesTalkTime(evt.getMinutesOfTalkTime());
                                        mConnectedDevice.setMinutesTalkTimeIsHighEstimate(evt.getTalkTimeIsHighEstimate());
                                    }

                                    Utils.log("Generating new battery info from event.");
                                    Intent intent = new Intent(ACTION_BATTERY_INFO);
                                    intent.putExtra(EXTRA_BATTERY_NUM_LEVELS, evt.getNumLevels());
                                    intent.putExtra(EXTRA_BATTERY_LEVEL, evt.getLevel());
                                    intent.putExtra(EXTRA_BATTERY_MINUTES_TALK_TIME, evt.getMinutesOfTalkTime());
                                    intent.putExtra(EXTRA_BATTERY_CHARGING, evt.getCharging());
                                    intent.putExtra(EXTRA_BATTERY_TALK_TIME_IS_HIGH_ESTIMATE, evt.getTalkTimeIsHighEstimate());
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                } else if (event instanceof ChargerConnectedEvent || event instanceof LegacyChargerConnectedEvent) {
                                    // Charger state is kept on the device object, so
                                    // getConnectedDevice shows it as well as the broadcast.
                                    Utils.log("Charger is connected");
                                    if (mConnectedDevice != null) {
                                        mConnectedDevice.setChargerConnected(true);
                                    }

                                    Intent intent = new Intent(ACTION_CHARGER_STATUS);
                                    intent.putExtra(EXTRA_IS_CONNECTED, true);
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                } else if (event instanceof ChargerRemovedEvent || event instanceof LegacyChargerDisconnectedEvent) {
                                    Utils.log("Charger disconnected");
                                    mConnectedDevice.setChargerConnected(false);

                                    Intent intent = new Intent(ACTION_CHARGER_STATUS);
                                    intent.putExtra(EXTRA_IS_CONNECTED, false);
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                }
                            } else {
                                Utils.log("Unknown event type");
                            }
                        } else if (type == MessageType.METADATA_TYPE) {
                            // Metadata and protocol version frames arriving after setup are parsed
                            // and logged only.
                            Log.i("pl", "Got metadata");
                            MetaDataIncomingMessage message = new MetaDataIncomingMessage(response);
                            message.getInternalId();
                        } else if (type == MessageType.DEVICE_PROTOCOL_VERSION_TYPE) {
                            Log.i("pl", "Got protocol version");
                            ProtocolVersionIncomingMessage message = new ProtocolVersionIncomingMessage();
                            message.parse(response);
                        } else if (type == MessageType.SETTING_RESULT_EXCEPTION_TYPE) {
                            // A failed setting request produces no broadcast.
                            Utils.log("Setting resulted in exception");
                            ExceptionEnum.resolveException(response);
                        } else if (type == MessageType.SETTING_RESULT_SUCCESS_TYPE) {
                            // Setting replies answer requests queued through mWriteActions. The
                            // response class decides the branch, and several branches continue the
                            // diagnostics chain.
                            Utils.log("SETTING_RESULT_SUCCESS_TYPE");
                            SettingsResponse result = SettingEnum.resolveSettingsResponse(response);
                            if (result != null) {
                                SettingEnum.getSettingEnumById(result.getType());

                                if (result instanceof BatteryInfoResponse) {
                                    // Skipped once listening has been turned off. In that case the
                                    // battery request queued by cancelListeningThread gets a reply
                                    // that only wakes the blocked read, and the loop then ends.
                                    if (mListenForIncomingBytes) {
                                        BatteryInfoResponse infoResponse = (BatteryInfoResponse) result;
                                        Utils.log("Got BatteryInfoResponse: " +
                                                infoResponse.getNumLevels() +
                                                ", " +
                                                infoResponse.getLevel() +
                                                ", " +
                                                infoResponse.getMinutesOfTalkTime());

                                        if (mConnectedDevice != null) {
                                            mConnectedDevice.setMinutesTalkTime(infoResponse.getMinutesOfTalkTime());
                                            mConnectedDevice.setMinutesTalkTimeIsHighEstimate(infoResponse.getTalkTimeIsHighEstimate());
                                        }

                                        Utils.log("Generating new battery info from response.");
                                        Intent intent = new Intent(ACTION_BATTERY_INFO);
                                        intent.putExtra(EXTRA_BATTERY_NUM_LEVELS, infoResponse.getNumLevels());
                                        intent.putExtra(EXTRA_BATTERY_LEVEL, infoResponse.getLevel());
                                        intent.putExtra(EXTRA_BATTERY_MINUTES_TALK_TIME, infoResponse.getMinutesOfTalkTime());
                                        intent.putExtra(EXTRA_BATTERY_CHARGING, infoResponse.getCharging());
                                        intent.putExtra(EXTRA_BATTERY_TALK_TIME_IS_HIGH_ESTIMATE, infoResponse.getTalkTimeIsHighEstimate());
                                        intent.setPackage(getPackageName());
                                        sendBroadcast(intent);
                                    }
                                } else if (result instanceof BandwidthsResponse) {
                                    // The bandwidth array is indexed by the mobile interface
                                    // value. HD audio counts as enabled when that entry equals the
                                    // wideband value, the same test SetupComms uses.
                                    BandwidthsResponse bandwidths = (BandwidthsResponse) result;
                                    mConnectedDevice.setHDAudioEnabled(bandwidths.getBandwidths()[SetDefaultOutboundInterfaceCommand.InterfaceType.InterfaceMobile.getValue()] == SetAudioBandwidthCommand.Bandwidth.BandwidthWideband.getValue());

                                    Intent intent = new Intent(ACTION_HD_AUDIO);
                                    intent.putExtra(EXTRA_ENABLED, bandwidths.getBandwidths()[SetDefaultOutboundInterfaceCommand.InterfaceType.InterfaceMobile.getValue()] == SetAudioBandwidthCommand.Bandwidth.BandwidthWideband.getValue());
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                } else if (result instanceof GetPairedDeviceListResponse) {
                                    // The device object prunes entries missing from the fresh list
                                    // before listeners are told the list changed.
                                    GetPairedDeviceListResponse pairedDeviceList = (GetPairedDeviceListResponse) result;
                                    mConnectedDevice.removeDeletedPairedDevice(pairedDeviceList);
                                    sendBroadcast(new Intent(ACTION_PAIRED_DEVICE_LIST_UPDATED).setPackage(getPackageName()));
                                } else if (result instanceof GetStatisticsDataResponse) {
                                    // Each statistic is stored by name, and the next index
                                    // requested is the map's current size. With a count of 3,
                                    // indices 0, 1 and 2 are fetched one at a time, and after the
                                    // third reply the chain moves on to events. If two statistics
                                    // share a name, the map does not grow, and the same index is
                                    // requested again.
                                    Utils.log("Received statistic");
                                    GetStatisticsDataResponse statisticsData = (GetStatisticsDataResponse) result;

                                    mStatistics.put(statisticsData.getNameString(), statisticsData.getCounterValue());

                                    if (mStatistics.size() == mNumStatistics)
                                        loadHeadsetEvents();
                                    else
                                        loadSingleStatistic(mStatistics.size());
                                } else if (result instanceof GetEventStringResponse) {
                                    // Events are numbered by list size the same way. Each becomes
                                    // one line such as "001A, text" for value 26, and
                                    // sendDiagnostics runs once the list reaches mNumEvents.
                                    Utils.log("Received event");
                                    GetEventStringResponse eventString = (GetEventStringResponse) result;

                                    String evt = String.format("%04X, %s\n", eventString.getEventValue(), eventString.getEventString());
                                    mEvents.add(evt);

                                    if (mEvents.size() == mNumEvents)
                                        sendDiagnostics();
                                    else
                                        loadSingleEvent(mEvents.size());
                                } else if (result instanceof GetNumberOfStatisticsResponse) {
                                    // A fresh map replaces any previous one before the count is
                                    // recorded. A count of 0 skips straight to the events stage.
                                    GetNumberOfStatisticsResponse numberOfStatistics = (GetNumberOfStatisticsResponse) result;
                                    mStatistics = new HashMap<String, Long>();

                                    mNumStatistics = numberOfStatistics.getNumberOfStatistics();
                                    Utils.log("Number of statistics: " + mNumStatistics);
                                    if (mNumStatistics == 0)
                                        loadHeadsetEvents();
                                    else
                                        loadSingleStatistic(0);
                                } else if (result instanceof GetNumberOfEventsResponse) {
                                    // A fresh list replaces any previous one. A count of 0
                                    // finishes the chain at once through sendDiagnostics.
                                    GetNumberOfEventsResponse numberOfEvents = (GetNumberOfEventsResponse) result;

                                    mEvents = new ArrayList<>();
                                    mNumEvents = numberOfEvents.getNumberOfEvents();
                                    Utils.log("Number of events: " + mNumEvents);
                                    if (mNumEvents == 0)
                                        sendDiagnostics();
                                    else
                                        loadSingleEvent(0);
                                }

                                Utils.log("Setting success type: " + result.getType());
                            } else {
                                Utils.log("Unknown setting result success type");
                            }
                        } else {
                            Utils.log("Unsupported message type: " + type);
                        }
                    } else {
                        Utils.log("Unknown message type");
                    }
                } catch (IOException e) {
                    // This holds the same lock the socket-installing methods use, so the check
                    // cannot interleave with a link swap. Only a reader whose socket is still
                    // current, or one that finds no socket at all, reports the disconnect. A
                    // reader on a replaced link just exits.
                    synchronized (JalbebexService.this) {
                        if (mSocket == null || mSocket == mReadSocket) {
                            onDeviceDisconnected();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Drains mWriteActions onto the current output stream. Because mOutputStream is read on every
     * pass, a writer started for an earlier link writes to whichever stream is current. A second
     * writer posted to the same thread runs only after the first one returns.
     */
    private class OutgoingWritesProcessor implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    byte[] action = mWriteActions.take();

                    // ArrayBlockingQueue rejects null elements, so take() cannot return null. The
                    // loop stops on a zero-length frame, or when no output stream is set at the
                    // moment a frame is taken.
                    if (action == null || mOutputStream == null || action.length == 0)
                        break;

                    Utils.log("Writing action: " + Utils.bytesToHex(action));
                    if (mOutputStream != null) {
                        mOutputStream.write(action);
                    }
                }

                Utils.log("Stopping OutgoingWritesProcessor");
                // On a normal stop, the stream reference and any frames still queued are dropped.
                mOutputStream = null;
                mWriteActions.clear();
            } catch (InterruptedException e) {
                // An interrupt ends the writer without resetting the link.
                e.printStackTrace();
            } catch (IOException e) {
                // A failed write is treated as a lost link.
                onDeviceDisconnected();
            }
        }
    }

    /**
     * Resets the shared link state and tells listeners. mSocket is closed but keeps its reference,
     * which is what lets an old reader's socket comparison still match.
     */
    private void onDeviceDisconnected() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mOutputStream = null;
        mInputStream = null;

        mConnectedDevice = null;
        mBtDevice = null;
        mLegacyConnected = false;

        // Commands queued for the lost link are dropped, and diagnostics may be loaded again on
        // the next link.
        mWriteActions.clear();
        mLoadingDiagnostics = false;

        // Removes every pending main-thread task, including a repeating recovery broadcast and
        // delayed listener posts, before the disconnect callback is posted.
        mUIThreadHandler.removeCallbacksAndMessages(null);
        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JalbebexServiceListener listener : mListeners) {
                    listener.onBladerunnerDeviceDisconnected();
                }
            }
        });
    }

    /**
     * Gives each handshake helper a 2048-byte scratch buffer. Each helper copies exactly the bytes
     * read out of it before parsing.
     */
    abstract class BladerunnerAction implements Runnable {
        protected final byte[] mBuffer = new byte[2048];

        public BladerunnerAction() {}
    }

    /**
     * Runs the handshake on the comms thread in strict order: protocol version out, version and
     * metadata in, then one request and one read per setting. Each helper takes the next read as
     * its own reply, so the reader and writer are started only after the last query.
     */
    class SetupComms extends BladerunnerAction {
        @Override
        public void run() {
            try {
                mLegacyConnected = false;
                // The link is known to be a current-protocol link from here on, so getBatteryInfo
                // queues the non-legacy request.
                mBtDevice = mSocket.getRemoteDevice();
                byte[] protocolVersionVerificationMessage = new ProtocolVersionOutgoingMessage().toByteArray();
                mOutputStream.write(protocolVersionVerificationMessage, 0, protocolVersionVerificationMessage.length);
                Utils.log("Wrote protocol version message");
                byte[] buffer = new byte[2048];
                // This first read holds the 8-byte version frame and may hold the metadata frame
                // after it.
                int num = mInputStream.read(buffer);

                final ProtocolVersionIncomingMessage versionMessage;
                MetaDataIncomingMessage metaDataMessage = null;
                byte[] response = Arrays.copyOf(buffer, num);
                Utils.log("Read: " + Utils.bytesToHex(response));
                versionMessage = new ProtocolVersionIncomingMessage();
                // A read of exactly 8 bytes is the version frame alone, so the metadata is read
                // separately. Otherwise bytes 0 to 7 are the version and the rest is metadata. For
                // example, a 30-byte read gives version bytes 0 to 7 and metadata bytes 8 to 29.
                if (num == 8) {
                    versionMessage.parse(Arrays.copyOf(buffer, num));
                    num = mInputStream.read(buffer);
                    response = Arrays.copyOf(buffer, num);
                    Utils.log("Read: " + Utils.bytesToHex(response));
                    metaDataMessage = new MetaDataIncomingMessage(Arrays.copyOf(buffer, num));
                } else {
                    versionMessage.parse(Arrays.copyOf(buffer, 8));
                    try {
                        metaDataMessage = new MetaDataIncomingMessage(Arrays.copyOfRange(buffer, 8, num));
                    } catch (BufferUnderflowException e) {
                        Utils.log("Parsing metadata failed, continue");
                        // Only part of the metadata frame came with the version frame: the rest comes next
                        num += mInputStream.read(buffer, num, buffer.length - num);
                        metaDataMessage = new MetaDataIncomingMessage(Arrays.copyOfRange(buffer, 8, num));
                    }
                }

                // The builder collects fields as the queries return and is built only outside
                // upgrade mode.
                BladerunnerDevice.Builder builder = new BladerunnerDevice.Builder();

                builder.setBluetoothDevice(mSocket.getRemoteDevice());
                builder.setMetaData(metaDataMessage);

                // These queries run before the boot-mode check because both branches need them:
                // the recovery broadcast uses the compatibility string, serial number, build code,
                // color code and firmware version.
                Integer spokenLanguage = getSpokenLanguage();
                builder.setSpokenLanguage(spokenLanguage);
                final String compatibilityString = getCompatibilityString();
                final byte[] tattooSerialNumber = getTattooSerialNumber();
                final String buildCode = getTattooBuildCode();
                // Color code and firmware version are asked for only when the metadata lists them.
                // Otherwise they stay null.
                final String colorCode = getColorCode(metaDataMessage.getSupportedSettings());
                final String fwVersionString = getFirmwareVersion(metaDataMessage.getSupportedSettings());
                final String voicePromptVersion = getVoicePromptVersion();
                builder.setVoicePromptVersion(voicePromptVersion);

                // The Integer from getBootMode is unboxed here.
                int activeBootMode = getBootMode();
                builder.setActiveBootMode(activeBootMode);
                // Stops any recovery broadcast left over from an earlier link before a new one may
                // start.
                mUIThreadHandler.removeCallbacksAndMessages(null);

                // A headset in upgrade mode gets no device object, no listener callback, no reader
                // and no writer. It is either announced as needing recovery or handed straight to
                // the update.
                if (activeBootMode == SetBootModeCommand.BootMode.WIRELESS_UPGRADE_MODE.getValue()) {
                    // The language last chosen for this address wins. Without one, the code is
                    // derived from the headset's voice prompt version.
                    final String lang  = mPrefs.getString(PREF_LAST_LANGUAGE+mBtDevice.getAddress(),
                            BladerunnerDevice.getLanguageCode(voicePromptVersion));

                    if (!mUpdateFirmware) {
                        // Keeps announcing the recovery state every 15 seconds
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ACTION_UPDATE_RECOVERY);
                                intent.putExtra(EXTRA_LANGUAGE_CODE, lang);
                                intent.putExtra(EXTRA_HARDWARE_COMPATIBILITY_STRING, compatibilityString);
                                intent.putExtra(EXTRA_FIRMWARE_VERSION, fwVersionString);
                                // String concatenation turns a null color code into "null". For
                                // example, color "C1", serial bytes "123" followed by NULs, and
                                // build "B2" give "C1123B2".
                                intent.putExtra(EXTRA_SERIAL_NUMBER, colorCode+
                                        new String(tattooSerialNumber).replace("\0", "")+buildCode);
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);
                                mUIThreadHandler.postDelayed(this, 15000);
                            }
                        };
                        mUIThreadHandler.post(r);
                    } else {
                        // An update already requested through updateFirmware continues at once,
                        // using the language stored for this headset.
                        updateFirmware(lang);
                    }
                } else {
                    // A normal boot mode builds the full device. The PID, paired devices, battery
                    // and bandwidth queries each run only when the metadata lists their setting.
                    DevicePIDResponse pidResponse = getDevicePID(metaDataMessage.getSupportedSettings());
                    if (pidResponse != null) {
                        builder.setPid(pidResponse.getPid());
                    }

                    ArrayList<BladerunnerDevice.PairedDevice> pairedDevices = getPairedDevices(metaDataMessage.getSupportedSettings());
                    builder.setPairedDevices(pairedDevices);
                    builder.setFirmwareVersion(fwVersionString);

                    builder.setColorCode(colorCode);

                    BatteryInfoResponse batteryInfoResponse = getBatteryInfo(metaDataMessage.getSupportedSettings());
                    if (batteryInfoResponse != null) {
                        builder.setMinutesTalkTime(batteryInfoResponse.getMinutesOfTalkTime());
                    }

                    BandwidthsResponse bandwidthsResponse = getBandwidths(metaDataMessage.getSupportedSettings());
                    if (bandwidthsResponse != null) {
                        // Same wideband test on the mobile interface entry that MessageProcessor
                        // applies to later bandwidth replies.
                        builder.setHDAudioIsEnabled(bandwidthsResponse.getBandwidths()[SetDefaultOutboundInterfaceCommand.InterfaceType.InterfaceMobile.getValue()] == SetAudioBandwidthCommand.Bandwidth.BandwidthWideband.getValue());
                    }

                    String productName = getProductName(metaDataMessage.getSupportedSettings());
                    builder.setProductName(productName);
                    byte[] ownAddress = getOwnBDAddress();
                    builder.setOwnBDAddress(ownAddress);

                    String voicePromptCompatibility = getVoicePromptCompatibilityString();
                    builder.setVoicePromptCompatibilityString(voicePromptCompatibility);
                    builder.setCompatibilityString(compatibilityString);
                    builder.setSerialNumber(tattooSerialNumber);
                    builder.setBuildCode(buildCode);

                    final BladerunnerDevice device = builder.build();
                    // The device is published before the reader starts, so listeners and
                    // loadDiagnostics see it.
                    setBladeRunnerDevice(device);
                    Utils.log("Firmware version: " + device.getFirmwareVersion());
                    Utils.log("Hardware compat string: " + device.getHardwareCompatibility());
                    Utils.log("Language string: " + device.getVoicePromptVersion());
                    Utils.log("Language id: " + device.getSpokenLanguage());

                    // MessageProcessor is posted to this same comms looper, so it starts reading
                    // only after this run() returns. Nothing below competes with it for replies.
                    startListening();

                    // From here on, requests go through mWriteActions, and their replies are
                    // handled by MessageProcessor.
                    mWriteHandler.post(new OutgoingWritesProcessor());
                    // Queues the diagnostics chain unless it ran for this headset within the last
                    // seven days.
                    loadDiagnostics();
                }
            } catch (Exception e) {
                // Any failure, including a parse error on a short reply, closes and forgets the
                // socket. No disconnect callback is sent from this path.
                e.printStackTrace();
                closeSocket();
                mSocket = null;
            }
        }

        /**
         * All helpers follow one pattern: write one request, treat the next read as its reply,
         * copy the bytes read and parse them with offset 0. This one returns null when the
         * metadata does not list DEVICE_PID.
         */
        private DevicePIDResponse getDevicePID(List<Integer> settings) throws IOException {
            DevicePIDResponse pidResponse = null;
            if (settings.contains(SettingEnum.DEVICE_PID.id)) {
                final DevicePIDRequest request = new DevicePIDRequest();
                byte[] pidMessage = request.toByteArray();

                Utils.log("Writing: " + Utils.bytesToHex(pidMessage));
                mOutputStream.write(pidMessage, 0, pidMessage.length);
                int num = mInputStream.read(mBuffer);
                byte[] mBytes = Arrays.copyOf(mBuffer, num);

                Utils.log("Read: " + Utils.bytesToHex(mBytes));
                pidResponse = new DevicePIDResponse(0, mBytes);
            }

            return pidResponse;
        }

        /**
         * Returns an empty list, not null, when the setting is not listed. Otherwise each 6-byte
         * address in the reply is looked up one by one, so n paired devices cost n + 1 request and
         * reply exchanges.
         */
        private ArrayList<BladerunnerDevice.PairedDevice> getPairedDevices(List<Integer> supportedSettings) throws IOException {
            ArrayList<BladerunnerDevice.PairedDevice> devices;
            if (!supportedSettings.contains(SettingEnum.GET_PAIRED_DEVICE_LIST.id)) {
                devices = new ArrayList<BladerunnerDevice.PairedDevice>();
            } else {
                final GetPairedDeviceListRequest pairedDeviceListRequest = new GetPairedDeviceListRequest();
                byte[] request = pairedDeviceListRequest.toByteArray();

                Utils.log("Writing: " + Utils.bytesToHex(request));
                mOutputStream.write(request);
                int num = mInputStream.read(mBuffer);
                byte[] mBytes = Arrays.copyOf(mBuffer, num);
                Utils.log("Read: " + Utils.bytesToHex(mBytes));
                GetPairedDeviceListResponse response = new GetPairedDeviceListResponse(0, mBytes);
                devices = new ArrayList<BladerunnerDevice.PairedDevice>();
                for (int i = 0; i < response.getNumberOfPairedDevices(); i++) {
                    // Address i sits at bytes 6i to 6i+5 of the device list. For example, i = 2
                    // covers bytes 12 to 17.
                    byte[] deviceAddress = Arrays.copyOfRange(response.getDeviceList(), i * 6, i * 6 + 6);
                    GetPairedDeviceInfoResponse infoResponse = getPairedDeviceInfo(deviceAddress);
                    devices.add(new BladerunnerDevice.PairedDevice(infoResponse.getDeviceName(), deviceAddress, infoResponse.getClassOfDevice()));
                }
            }

            return devices;
        }

        /**
         * Issues one info request for a single address. Its reply gives the name and class of
         * device stored with that address.
         */
        private GetPairedDeviceInfoResponse getPairedDeviceInfo(byte[] deviceAddress) throws IOException {
            final GetPairedDeviceInfoRequest pairedDeviceInfoRequest = new GetPairedDeviceInfoRequest();
            pairedDeviceInfoRequest.setBDAddress(deviceAddress);

            byte[] request = pairedDeviceInfoRequest.toByteArray();
            Utils.log("Writing: " + Utils.bytesToHex(request));
            mOutputStream.write(request);
            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);
            Utils.log("Read: " + Utils.bytesToHex(mBytes));

            return new GetPairedDeviceInfoResponse(0, mBytes);
        }

        /**
         * Returns null when FIRMWARE_VERSION_STRING is not listed. Otherwise it returns the
         * version string with its NUL padding removed.
         */
        private String getFirmwareVersion(List<Integer> supportedSettings) throws IOException {
            String firmwareVersion = null;
            if (!supportedSettings.contains(SettingEnum.FIRMWARE_VERSION_STRING.id)) {
                firmwareVersion = null;
            } else {
                final FirmwareVersionStringRequest firmwareVersionStringRequest = new FirmwareVersionStringRequest();
                byte[] request = firmwareVersionStringRequest.toByteArray();

                Utils.log("Writing: " + Utils.bytesToHex(request));
                mOutputStream.write(request);
                int num = mInputStream.read(mBuffer);
                byte[] mBytes = Arrays.copyOf(mBuffer, num);

                Utils.log("Read: " + Utils.bytesToHex(mBytes));
                FirmwareVersionStringResponse response = new FirmwareVersionStringResponse(0, mBytes);
                firmwareVersion = new String(response.getFirmwareVersion()).replace("\0", "");
            }

            return firmwareVersion;
        }

        /**
         * Returns null when GET_COLOR_CODE is not listed. Otherwise it returns the color code with
         * NULs removed.
         */
        private String getColorCode(List<Integer> supportedSettings) throws IOException {
            String colorCode = null;

            if (!supportedSettings.contains(SettingEnum.GET_COLOR_CODE.id)) {
                colorCode = null;
            } else {
                GetColorCodeRequest colorCodeRequest = new GetColorCodeRequest();
                byte[] request = colorCodeRequest.toByteArray();

                Utils.log("Writing: " + Utils.bytesToHex(request));
                mOutputStream.write(request);
                int num = mInputStream.read(mBuffer);
                byte[] mBytes = Arrays.copyOf(mBuffer, num);

                Utils.log("Read: " + Utils.bytesToHex(mBytes));
                GetColorCodeResponse response = new GetColorCodeResponse(0, mBytes);
                colorCode = new String(response.getColorCode()).replace("\0", "");
            }

            return colorCode;
        }

        /**
         * Returns null when BATTERY_INFO is not listed. The caller then leaves talk time unset.
         */
        private BatteryInfoResponse getBatteryInfo(List<Integer> supportedSettings) throws IOException {
            BatteryInfoResponse infoResponse = null;
            if (!supportedSettings.contains(SettingEnum.BATTERY_INFO.id)) {
                infoResponse = null;
            } else {
                final BatteryInfoRequest request = new BatteryInfoRequest();
                byte[] batteryInfoArr = request.toByteArray();

                Utils.log("Writing: " + Utils.bytesToHex(batteryInfoArr));
                mOutputStream.write(batteryInfoArr);
                int num = mInputStream.read(mBuffer);
                byte[] mBytes = Arrays.copyOf(mBuffer, num);

                Utils.log("Read: " + Utils.bytesToHex(mBytes));
                infoResponse = new BatteryInfoResponse(0, mBytes);
            }

            return infoResponse;
        }

        /**
         * Returns null when BANDWIDTHS is not listed. The caller then leaves the HD audio flag
         * unset.
         */
        private BandwidthsResponse getBandwidths(List<Integer> supportedSettings) throws IOException {
            BandwidthsResponse bandwidthsResponse = null;
            if (!supportedSettings.contains(SettingEnum.BANDWIDTHS.id)) {
                bandwidthsResponse = null;
            } else {
                final BandwidthsRequest request = new BandwidthsRequest();
                byte[] bandwidthsArr = request.toByteArray();

                Utils.log("Writing: " + Utils.bytesToHex(bandwidthsArr));
                mOutputStream.write(bandwidthsArr);
                int num = mInputStream.read(mBuffer);
                byte[] mBytes = Arrays.copyOf(mBuffer, num);

                Utils.log("Read: " + Utils.bytesToHex(mBytes));
                bandwidthsResponse = new BandwidthsResponse(0, mBytes);
            }

            return bandwidthsResponse;
        }

        /**
         * Returns null when PRODUCT_NAME is not listed. The name is taken from the response as it
         * is, without NUL stripping.
         */
        private String getProductName(List<Integer> supportedSettings) throws IOException {
            String productName = null;
            if (!supportedSettings.contains(SettingEnum.PRODUCT_NAME.id)) {
                productName = null;
            } else {
                final ProductNameRequest request = new ProductNameRequest();
                byte[] arr = request.toByteArray();

                Utils.log("Writing: " + Utils.bytesToHex(arr));
                mOutputStream.write(arr);
                int num = mInputStream.read(mBuffer);
                byte[] mBytes = Arrays.copyOf(mBuffer, num);

                Utils.log("Read: " + Utils.bytesToHex(mBytes));
                ProductNameResponse response = new ProductNameResponse(0, mBytes);
                productName = response.getProductName();
            }

            return productName;
        }

        /**
         * Sent without checking the metadata, like the other queries below that take no settings
         * list.
         */
        private String getTattooBuildCode() throws IOException {
            final TattooBuildCodeRequest request = new TattooBuildCodeRequest();
            byte[] buf = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(buf));
            mOutputStream.write(buf);
            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            TattooBuildCodeResponse response = new TattooBuildCodeResponse(0, mBytes);

            return new String(response.getBuildCode()).replace("\0", "");
        }

        /**
         * Its value decides between upgrade handling and a normal device build in run().
         */
        private Integer getBootMode() throws IOException {
            final ActiveBootModeRequest request = new ActiveBootModeRequest();
            byte[] arr = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(arr));
            mOutputStream.write(arr);

            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            ActiveBootModeResponse response = new ActiveBootModeResponse(0, mBytes);
            return response.getActiveBootMode();
        }

        /**
         * Returns the hardware compatibility string with NUL padding removed. It is used both for
         * the device object and for recovery broadcasts.
         */
        private String getCompatibilityString() throws IOException {
            final HardwareCompatibilityStringRequest request = new HardwareCompatibilityStringRequest();
            byte[] arr = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(arr));
            mOutputStream.write(arr);
            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            HardwareCompatibilityStringResponse response = new HardwareCompatibilityStringResponse(0, mBytes);
            byte[] compatStringBytes = response.getHardwareCompatiblityVersion();

            return new String(compatStringBytes).replace("\0", "");
        }

        /**
         * Returns the raw address bytes. disconnectDevice later sends them back to the headset.
         */
        private byte[] getOwnBDAddress() throws IOException {
            final GetOwnBDAddressRequest request = new GetOwnBDAddressRequest();
            byte[] buf = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(buf));
            mOutputStream.write(buf);
            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            GetOwnBDAddressResponse response = new GetOwnBDAddressResponse(0, mBytes);

            return response.getBdAddress();
        }

        /**
         * Returns raw bytes with any NUL padding kept. The recovery broadcast strips it, while the
         * device builder receives the bytes as they are.
         */
        private byte[] getTattooSerialNumber() throws IOException {
            final TattooSerialNumberRequest request = new TattooSerialNumberRequest();
            byte[] buf = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(buf));
            mOutputStream.write(buf);
            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            TattooSerialNumberResponse response = new TattooSerialNumberResponse(0, mBytes);

            return response.getSerialNumber();
        }

        /**
         * The language id goes into the device object. It is separate from the language code used
         * for updates.
         */
        private Integer getSpokenLanguage() throws IOException {
            final SpokenLanguageRequest request = new SpokenLanguageRequest();
            byte[] buf = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(buf));
            mOutputStream.write(buf);
            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            SpokenLanguageResponse response = new SpokenLanguageResponse(0, mBytes);
            return response.getLanguageId();
        }

        /**
         * Returns the voice prompt version without NULs. When nothing is stored, SetupComms
         * derives a language code from it.
         */
        private String getVoicePromptVersion() throws IOException {
            final VoicePromptVersionStringRequest request = new VoicePromptVersionStringRequest();
            byte[] arr = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(arr));
            mOutputStream.write(arr);

            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            VoicePromptVersionStringResponse response = new VoicePromptVersionStringResponse(0, mBytes);
            return new String(response.getVoicePromptVersion()).replace("\0", "");
        }

        /**
         * Returns the voice prompt compatibility string without NULs.
         */
        private String getVoicePromptCompatibilityString() throws IOException {
            final VoicePromptCompatibilityStringRequest request = new VoicePromptCompatibilityStringRequest();
            byte[] buf = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(buf));
            mOutputStream.write(buf);
            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            VoicePromptCompatibilityStringResponse response = new VoicePromptCompatibilityStringResponse(0, mBytes);

            return new String(response.getVoicePromptCompatiblityVersion()).replace("\0", "");
        }
    }

    /**
     * Handshake for headsets on the legacy UUID. It frames version and metadata the same way as
     * SetupComms, then learns the device mode, compatibility string and serial number through
     * legacy settings.
     */
    class SetupCommsLegacy extends BladerunnerAction {
        @Override
        public void run() {
            try {
                // Marks the link as legacy, so getBatteryInfo queues the legacy battery request
                // while it lasts.
                mLegacyConnected = true;

                mBtDevice = mSocket.getRemoteDevice();
                byte[] protocolVersionVerificationMessage = new ProtocolVersionOutgoingMessage().toByteArray();
                mOutputStream.write(protocolVersionVerificationMessage, 0, protocolVersionVerificationMessage.length);

                Utils.log("Wrote protocol version message");

                byte[] buffer = new byte[2048];
                int num = mInputStream.read(buffer);

                final ProtocolVersionIncomingMessage versionMessage;
                MetaDataIncomingMessage metaDataMessage = null;

                byte[] response = Arrays.copyOf(buffer, num);
                Utils.log("Read: " + Utils.bytesToHex(response));

                versionMessage = new ProtocolVersionIncomingMessage();

                // Same 8-byte version framing as in SetupComms.
                if (num == 8) {
                    versionMessage.parse(Arrays.copyOf(buffer, num));

                    num = mInputStream.read(buffer);
                    response = Arrays.copyOf(buffer, num);
                    Utils.log("Read: " + Utils.bytesToHex(response));

                    metaDataMessage = new MetaDataIncomingMessage(Arrays.copyOf(buffer, num));
                } else {
                    versionMessage.parse(Arrays.copyOf(buffer, 8));

                    try {
                        metaDataMessage = new MetaDataIncomingMessage(Arrays.copyOfRange(buffer, 8, num));
                    } catch (BufferUnderflowException e) {
                        Utils.log("Parsing metadata failed, continue");
                        // Only part of the metadata frame came with the version frame: the rest comes next
                        num += mInputStream.read(buffer, num, buffer.length - num);
                        metaDataMessage = new MetaDataIncomingMessage(Arrays.copyOfRange(buffer, 8, num));
                    }

                }

                // Setup depends on the metadata listing LEGACY_FIRMWARE_VERSION. Without it the
                // response is null, the next line throws, and the catch below closes the link.
                LegacyFirmwareVersionSettingResponse firmwareVersionResponse = getFirmwareVersion(metaDataMessage.getSupportedSettings());
                int mode = firmwareVersionResponse.getDeviceMode();

                final String compatibilityString = getCompatibilityString();
                final String serialNumber = getSerialNumber();

                // Stops any earlier recovery broadcast before deciding how to handle this headset.
                mUIThreadHandler.removeCallbacksAndMessages(null);
                // Device modes 0x10 and 0x20 mean the headset is waiting for a firmware update
                if (mode == 0x10 || mode == 0x20) {
                    // The language stored for this address is used, or "US_EN" when none is
                    // stored.
                    String lang  = mPrefs.getString(PREF_LAST_LANGUAGE+mBtDevice.getAddress(), "US_EN");

                    // Without a pending update, recovery is announced every 15 seconds until a
                    // disconnect or updateFirmware clears the main-thread queue. With one pending,
                    // the update starts at once.
                    if (!mUpdateFirmware) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ACTION_UPDATE_RECOVERY);
                                intent.putExtra(EXTRA_LANGUAGE_CODE, lang);
                                intent.putExtra(EXTRA_HARDWARE_COMPATIBILITY_STRING, compatibilityString);
                                intent.putExtra(EXTRA_FIRMWARE_VERSION, firmwareVersionResponse.getFirmwareVersion());
                                intent.putExtra(EXTRA_SERIAL_NUMBER, serialNumber);
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);
                                mUIThreadHandler.postDelayed(this, 15000);
                            }
                        };
                        mUIThreadHandler.post(r);
                    } else {
                        updateFirmware(lang);
                    }
                } else {
                    BladerunnerDevice.Builder builder = new BladerunnerDevice.Builder();
                    // Talk time is estimated from the legacy battery level: above 15 gives 120
                    // minutes, and 15 or less gives 60. For example, a level of 16 gives 120 and a
                    // level of 15 gives 60.
                    builder.setBluetoothDevice(mSocket.getRemoteDevice())
                            .setMetaData(metaDataMessage)
                            .setActiveBootMode(firmwareVersionResponse.getDeviceMode())
                            .setCompatibilityString(compatibilityString)
                            .setFirmwareVersion(firmwareVersionResponse.getFirmwareVersion())
                            .setSerialNumber(serialNumber.getBytes())
                            .setMinutesTalkTime(getBatteryLevel() > 15 ? 120 : 60);
                    final BladerunnerDevice device = builder.build();
                    setBladeRunnerDevice(device);
                    Utils.log("Firmware version: " + device.getFirmwareVersion());
                    Utils.log("Hardware compat string: " + device.getHardwareCompatibility());
                    Utils.log("Serial number: " + device.getSerialNumber());

                    // As in SetupComms, the reader is queued behind this run() on the same looper.
                    startListening();

                    mWriteHandler.post(new OutgoingWritesProcessor());

                    // Sent directly, with its reply read here. The reader has not started yet, so
                    // this reply does not reach MessageProcessor.
                    byte[] message = new LegacyClearEventDataCommand().toByteArray();
                    mOutputStream.write(message, 0, message.length);
                    mInputStream.read(buffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeSocket();
                mSocket = null;
            }
        }

        /**
         * Returns null when the metadata does not list LEGACY_FIRMWARE_VERSION. The response
         * carries both the firmware version and the device mode.
         */
        private LegacyFirmwareVersionSettingResponse getFirmwareVersion(List<Integer> supportedSettings) throws IOException {
            LegacyFirmwareVersionSettingResponse incomingMessage = null;
            if (!supportedSettings.contains(SettingEnum.LEGACY_FIRMWARE_VERSION.id)) {
                incomingMessage = null;
            } else {
                final LegacyFirmwareVersionSettingRequest firmwareVersionStringRequest = new LegacyFirmwareVersionSettingRequest();
                byte[] request = firmwareVersionStringRequest.toByteArray();

                Utils.log("Writing: " + Utils.bytesToHex(request));
                mOutputStream.write(request);
                int num = mInputStream.read(mBuffer);
                byte[] mBytes = Arrays.copyOf(mBuffer, num);

                Utils.log("Read: " + Utils.bytesToHex(mBytes));
                incomingMessage = new LegacyFirmwareVersionSettingResponse(0, mBytes);
            }

            return incomingMessage;
        }

        /**
         * Returns the legacy battery level. It is used only for the talk-time estimate above.
         */
        private Integer getBatteryLevel() throws IOException {
            final LegacyGetBatteryLevelRequest request = new LegacyGetBatteryLevelRequest();
            byte[] arr = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(arr));
            mOutputStream.write(arr);
            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            LegacyGetBatteryLevelResponse response = new LegacyGetBatteryLevelResponse(0, mBytes);
            return response.getBatteryLevel();
        }

        /**
         * Legacy counterpart of the hardware compatibility query. The response supplies the string
         * already decoded.
         */
        private String getCompatibilityString() throws IOException {
            final LegacyHardwareCompatibilityVersionRequest request = new LegacyHardwareCompatibilityVersionRequest();
            byte[] arr = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(arr));
            mOutputStream.write(arr);
            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            LegacyHardwareCompatibilityResponse response = new LegacyHardwareCompatibilityResponse(0, mBytes);
            return response.getHardwareCompatibilityString();
        }

        /**
         * Legacy serial number, returned as a string. The builder stores its bytes.
         */
        private String getSerialNumber() throws IOException {
            final LegacyGetSerialNumberRequest request = new LegacyGetSerialNumberRequest();
            byte[] arr = request.toByteArray();

            Utils.log("Writing: " + Utils.bytesToHex(arr));
            mOutputStream.write(arr);
            int num = mInputStream.read(mBuffer);
            byte[] mBytes = Arrays.copyOf(mBuffer, num);

            Utils.log("Read: " + Utils.bytesToHex(mBytes));
            LegacyGetSerialNumberResponse response = new LegacyGetSerialNumberResponse(0, mBytes);
            return response.getSerialNumber();
        }
    }

    /**
     * Same as disconnectDevice, so a device must be linked.
     */
    public void disconnect() {
        disconnectDevice();
    }

    /**
     * Hands the link to FirmwareUpdateService for a voice-prompt change. It stores the language
     * for this headset, sends a battery request to wake the blocked reader, closes the link and
     * the listeners, then binds and starts the update service with its last argument set to true.
     */
    public void updateVoice(String languageCode) {
        if (mBtDevice == null) {
            Utils.log("BtDevice not set");
        } else {
            final String address = mBtDevice.getAddress();
            mPrefEditor.putString(PREF_LAST_LANGUAGE+address, languageCode);
            mPrefEditor.apply();
            // A voice change is not a firmware update, so a headset found later in upgrade mode is
            // announced for recovery instead of being updated automatically.
            mUpdateFirmware = false;
            mListenForIncomingBytes = false;
            cancelListeningThread();
            closeSocket();
            stopServerSockets();
            // BIND_AUTO_CREATE creates the update service if needed. The binding result arrives in
            // onServiceConnected(ComponentName, IBinder).
            boolean binding = bindService(new Intent(this, FirmwareUpdateService.class), this, BIND_AUTO_CREATE);
            if (!binding) {
                // bindService returns false when the update service cannot be found, which happens
                // when it is not declared in the manifest.
                throw new RuntimeException("Please add <service android:name=\""
                        + FirmwareUpdateService.class.getCanonicalName() + "\"/> to your manifest.");
            }

            FirmwareUpdateService.initializeService(this, address, languageCode, true);
        }
    }

    /**
     * Starts a firmware update for the current headset. It stops any recovery broadcast, records
     * the language, frees the link and listeners, and listens for the update's status so
     * mUpdateFirmware is cleared when the update ends. SetupComms and SetupCommsLegacy also call
     * it, on the comms thread.
     */
    public void updateFirmware(String language) {
        mUIThreadHandler.removeCallbacksAndMessages(null);

        if (mBtDevice == null) {
            Utils.log("BtDevice not set");
        } else {
            String address = mBtDevice.getAddress();
            mPrefEditor.putString(PREF_LAST_LANGUAGE+address, language);
            mPrefEditor.apply();

            mUpdateFirmware = true;
            // The reader is woken only if it is still listening, which avoids queuing a second
            // wake-up request.
            if (mListenForIncomingBytes) {
                mListenForIncomingBytes = false;
                cancelListeningThread();
            }
            closeSocket();
            stopServerSockets();
            // Local broadcasts stay inside this process. The receiver unregisters itself on a
            // terminal status.
            LocalBroadcastManager.getInstance(this).registerReceiver(mFirmwareUpdateReceiver,
                    FirmwareUpdateService.getIntentFilter());
            boolean binding = bindService(new Intent(this, FirmwareUpdateService.class), this, BIND_AUTO_CREATE);
            if (!binding) {
                throw new RuntimeException("Please add <service android:name=\""
                        + FirmwareUpdateService.class.getCanonicalName() + "\"/> to your manifest.");
            }

            // The last argument is false here and true in updateVoice.
            FirmwareUpdateService.initializeService(this, address, language, false);
        }
    }

    /**
     * Returns false when no update service is bound, without asking it anything.
     */
    public boolean abortUpdate() {
        return mFirmwareUpdateService != null && mFirmwareUpdateService.abortUpdate();
    }

    /**
     * Returns the local Bluetooth address. Below API 23 it is read from the adapter, otherwise from
     * the secure settings.
     *
     * @return - the local Bluetooth address
     * @throws RuntimeException if the address could not be resolved on API 23 and above
     */
    public String getLocalAddress() {
        String mBtAddress;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mBtAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
        } else {
            // From API 23 the adapter no longer reports the real local address, so the code reads
            // the "bluetooth_address" secure setting instead.
            mBtAddress = Settings.Secure.getString(getContentResolver(), "bluetooth_address");
            if (mBtAddress == null) {
                throw new RuntimeException("Bluetooth address could not be resolved");
            }
        }
        return mBtAddress;
    }

    /**
     * Used to set HD audio for the currently connected device. Utilize the ACTION_COMMAND_SET_AUDIO_BANDWIDTH
     * to detect if your request was successful/unsuccessful.
     *
     * @param narrowband - true if you want to enable narrow band audio
     */
    public void setAudioBandwidth(boolean narrowband) {
        // The command is only queued. ACTION_COMMAND_SET_AUDIO_BANDWIDTH reports the outcome, and
        // the HD flag on the device object changes only when a later BandwidthsResponse arrives,
        // for example after isHDAudioEnabled.
        SetAudioBandwidthCommand command = new SetAudioBandwidthCommand();
        command.setBandwidth(narrowband ? SetAudioBandwidthCommand.Bandwidth.BandwidthNarrowband.getValue() :
                SetAudioBandwidthCommand.Bandwidth.BandwidthWideband.getValue());
        // Only the mobile interface's bandwidth is changed.
        command.setInterfaceType(SetDefaultOutboundInterfaceCommand.InterfaceType.InterfaceMobile.getValue());

        mWriteActions.offer(command.toByteArray());
    }

    /**
     * Holds the version strings of the firmware bundled with the app. Its constructor is
     * package-private, so code outside this package gets instances only from getAvailableFirmware.
     */
    public static class AvailableFirmware {
        private String mFirmwareVersion;
        private String mHardwareCompatibilityString;
        private String mVoicePromptCompatibilityString;

        AvailableFirmware(String firmware, String hardwareCompatibility, String voicePromptCompatibilityString) {
            mFirmwareVersion = firmware;
            mHardwareCompatibilityString = hardwareCompatibility;
            mVoicePromptCompatibilityString = voicePromptCompatibilityString;
        }

        public String getVoicePromptCompatibilityString() {
            return mVoicePromptCompatibilityString;
        }

        /**
         * Get the firmware version of the bundled firmware
         *
         * @return - String of firmware version
         */
        public String getFirmwareVersion() {
            return mFirmwareVersion;
        }

        /**
         * Get the hardware compatibility string of the bundled firmware
         *
         * @return - String of hardware compatibility
         */
        public String getHardwareCompatibilityString() {
            return mHardwareCompatibilityString;
        }
    }


    /**
     * Maps a hardware compatibility string to bundled firmware, loads the US English voice prompt
     * layer for it, and returns the resulting version strings. It returns null when getFirmware
     * finds no firmware for the matched string.
     */
    public AvailableFirmware getAvailableFirmware(String HCString) {
        String hardwareString = "";

        // The test is reversed: a known string matches when it starts with the argument. So
        // "PLD007" selects "PLD007_002", and the first match in this order wins.
        if ("PLD005_002".startsWith(HCString))
            hardwareString = "PLD005_002";
        else if ("PLD007_002".startsWith(HCString))
            hardwareString = "PLD007_002";
        else if ("PLD010_001".startsWith(HCString))
            hardwareString = "PLD010_001";

        FirmwareUpdateService.FIRMWARE firmware = FirmwareUpdateService.getFirmware(hardwareString);

        if (firmware != null) {
            FirmwareProvider firmwareProvider = new FirmwareProvider(this, firmware.llResId, firmware.ulResId);
            firmwareProvider.initialize();
            // The voice prompt is looked up by the provider's own compatibility string and the
            // "us_en" key in LANGUAGE_MAP.
            firmwareProvider.loadVoicePrompt(this,
                    FirmwareUpdateService.LANGUAGE_MAP.get(firmwareProvider.getHardwareCompatibilityString()).get("us_en"));
            firmwareProvider.initializeVoicePromptLayer();

            return new AvailableFirmware(firmwareProvider.getFirmwareVersionNumber(),
                    firmwareProvider.getHardwareCompatibilityString(), firmwareProvider.getVoicePromptCompatibilityString());
        } else {
            return null;
        }
    }

    /**
     * The command is queued. Once the headset reports success, MessageProcessor closes this link,
     * which ends the session here.
     */
    public void switchToDevice(byte[] bdAddress) {
        final ConnectDeviceCommand command = new ConnectDeviceCommand();
        command.setBDAddress(bdAddress);

        mWriteActions.offer(command.toByteArray());
    }

    /**
     * Sends the headset its own address in a disconnect command, so a device must be linked. With
     * mConnectedDevice null the call throws before anything is queued.
     */
    public void disconnectDevice() {
        final DisconnectDeviceCommand command = new DisconnectDeviceCommand();
        command.setBDAddress(mConnectedDevice.getOwnDBAddressInBytes());

        mWriteActions.offer(command.toByteArray());
    }

    /**
     * Holds one listener at a time. Registering again replaces the previous one.
     */
    private DeviceBondListener mBondListener;

    /**
     * Starts bonding with a device. Discovery is cancelled first, and the bond receiver and
     * listener are set up before createBond, so no state change is missed. Progress reaches the
     * listener through mBluetoothReceiver, and profile connections follow a successful bond.
     */
    public void bondWith(BluetoothDevice device, DeviceBondListener listener) {
        mBtAdapter.cancelDiscovery();

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);
        registerDeviceBondListener(listener);

        // createBond is public from API 19. Older versions reach the same method by reflection,
        // and a failure there is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            device.createBond();
        } else {
            try {
                Method createBondMethod = BluetoothDevice.class.getDeclaredMethod("createBond");
                if (createBondMethod != null)
                    createBondMethod.invoke(device);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The command is queued. On success MessageProcessor broadcasts the result and queues a fresh
     * paired-device list request.
     */
    public void deletePairedDevice(byte[] bdAddress) {
        DeletePairedDeviceCommand command = new DeletePairedDeviceCommand();
        command.setBDAddress(bdAddress);

        mWriteActions.offer(command.toByteArray());
    }

    /**
     * Returns false for a null or malformed address. Otherwise it asks the headset and A2DP
     * proxies to connect and returns true at once, before any connection exists.
     */
    public boolean pullConnection(String address) {
        if (address != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
            connectToProfiles(device);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Queues the battery request that fits the current link type. For non-legacy links, the reply
     * is broadcast as ACTION_BATTERY_INFO while listening is on.
     */
    public void getBatteryInfo() {
        SettingsRequest request;
        if (mLegacyConnected) {
            request = new LegacyGetBatteryLevelRequest();
        } else {
            request = new BatteryInfoRequest();
        }
        mWriteActions.offer(request.toByteArray());
    }

    /**
     * Returns nothing itself. The answer arrives as an ACTION_HD_AUDIO broadcast when the
     * BandwidthsResponse is read.
     */
    public void isHDAudioEnabled() {
        mWriteActions.offer(new BandwidthsRequest().toByteArray());
    }

    /**
     * True from the start of a diagnostics load until sendDiagnostics finishes or the link drops.
     * It keeps a second load from starting while one is under way.
     */
    private boolean mLoadingDiagnostics;
    /**
     * Needs a linked device, because the preference key is built from its address. The chain runs:
     * statistic count, each statistic, event count, each event, then sendDiagnostics.
     */
    public void loadDiagnostics() {
        if (!mLoadingDiagnostics) {
            Utils.log("Start loading diagnostics");

            long lastSent = mPrefs.getLong(PREF_DIAGNOSTICS_SENT+mConnectedDevice.getBluetoothDevice().getAddress(), 0);
            long now = System.currentTimeMillis();
            // With no stored time, lastSent is 0, so now - 0 is at least 604800000 and loading
            // proceeds.
            if (now - lastSent < 604800000) { //7 days
                Utils.log("Diagnostics retrieved less than 7 days ago. Not loading.");
            } else {
                mLoadingDiagnostics = true;
                // The device is captured so the delayed start can tell whether the same link is
                // still current.
                final BladerunnerDevice device = mConnectedDevice;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The request is queued 5 s after the link is set up, on a separate
                            // thread, so neither the comms thread nor the main thread waits.
                            Thread.sleep(5000);
                            // Only to the link it was started for; dropped once that link is gone
                            if (mConnectedDevice == device) {
                                loadHeadsetStatistics();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Returns null while no headset is linked or while the link is in upgrade mode.
     */
    public BladerunnerDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    public void registerDeviceBondListener(DeviceBondListener listener) {
        mBondListener = listener;
    }

    public void unregisterDeviceBondListener() {
        mBondListener = null;
    }

    /**
     * Asks for both profiles. Each request is skipped while its proxy is not connected.
     */
    private void connectToProfiles(final BluetoothDevice btDevice) {
        connectHeadsetProfile(btDevice);
        connectA2DPProfile(btDevice);
    }

    private void connectHeadsetProfile(BluetoothDevice btDevice) {
        if (mHeadset != null) {
            Utils.log("Connected to headset proxy");
            try {
                // connect(BluetoothDevice) is reached by reflection. When the method is missing or
                // the call fails, the stack trace is printed and nothing else happens.
                Method method = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
                method.invoke(mHeadset, btDevice);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reflective connect as for the headset profile, on the A2DP proxy.
     */
    private void connectA2DPProfile(BluetoothDevice btDevice) {
        if (mA2dp != null) {
            Utils.log("Connected to a2dp proxy");
            try {
                Method method = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
                method.invoke(mA2dp, btDevice);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns listening back on before posting, so the new reader's loop condition holds. The reader
     * runs after the current comms task returns.
     */
    private void startListening() {
        mListenForIncomingBytes = true;
        mCommsHandler.post(new MessageProcessor(mInputStream));
    }

    /**
     * Listening is cancelled by provoking a reply: the queued battery request makes the blocked
     * read return, and the loop then sees the flag cleared.
     */
    private void cancelListeningThread() {
        getBatteryInfo();
    }

    /**
     * These four loaders only queue frames. The replies in MessageProcessor drive each following
     * step.
     */
    private void loadHeadsetStatistics() throws IOException {
        byte[] request = new GetNumberOfStatisticsRequest().toByteArray();
        Utils.log("Writing stats: "+Utils.bytesToHex(request));
        mWriteActions.offer(request);
    }

    /**
     * The index is the position of the statistic to fetch, counting from 0.
     */
    private void loadSingleStatistic(int i) throws IOException {
        byte[] request = new GetStatisticsDataRequest().setStatisticsIndex(i).toByteArray();
        Utils.log("Writing stat: " + Utils.bytesToHex(request));
        mWriteActions.offer(request);
    }

    private void loadHeadsetEvents() throws IOException {
        byte[] request = new GetNumberOfEventsRequest().toByteArray();
        Utils.log("Writing evts: " + Utils.bytesToHex(request));
        mWriteActions.offer(request);
    }

    /**
     * The sequence number counts from 0, matching the event list's size when it is requested.
     */
    private void loadSingleEvent(int i) throws IOException {
        byte[] request = new GetEventStringRequest().setEventSequenceNumber(i).toByteArray();
        Utils.log("Writing evt: " + Utils.bytesToHex(request));
        mWriteActions.offer(request);
    }

    /**
     * Finishes the diagnostics chain. The guard returns without doing anything until both the
     * statistics map and the event list have reached their expected sizes.
     */
    private void sendDiagnostics() {
        if (mEvents == null || mStatistics == null || mEvents.size() != mNumEvents || mStatistics.size() != mNumStatistics)
            return;

        // Clearing the flag and recording the time are done first, so the seven-day wait starts
        // from this delivery.
        mLoadingDiagnostics = false;
        Utils.log("Diagnostics loaded");

        mPrefEditor.putLong(PREF_DIAGNOSTICS_SENT + mConnectedDevice.getBluetoothDevice().getAddress(), System.currentTimeMillis());
        mPrefEditor.apply();

        // Each event string already ends in a newline, so joining them gives one line per event.
        String eventsString = "";
        for (String evt : mEvents) {
            eventsString += evt;
        }

        Intent intent = new Intent(ACTION_DIAGNOSTICS);
        intent.putExtra(EXTRA_EVENTS, eventsString);
        intent.putExtra(EXTRA_STATISTICS, mStatistics);
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

}

/*
 * Counts app events on the device and reports them to AWS. incrementStatistic raises a per-name
 * counter in the private bladeRunnerPrefs file. For every name except the three upgrade counters,
 * it also records and submits a Mobile Analytics event. The upgrade counters are uploaded together
 * by sendUpdateStatistics, which writes them to a DynamoDB record keyed by serial number.
 * sendHeadsetDiagnostics writes the connected headset's data to a separate record type keyed by a
 * composed serial. Both uploads run on a new background thread and load any existing record first,
 * so creation fields are set once and later values overwrite.
 */
package com.jalbebex.connectivityswitcher.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.models.nosql.HeadsetStatisticsDO;
import com.amazonaws.models.nosql.UpgradeStatisticsDO;
import com.jalbebex.edc.library.BladerunnerDevice;
import com.jalbebex.edc.library.Jalbebex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * This helper helps to "cache" the statistics and send them to AWS.
 */
public class StatisticsHelper {

    public static final String TAG = StatisticsHelper.class.getSimpleName();

    public static final String STAT_UPGRADES_FAILED = "upgradesFailed";
    public static final String STAT_UPGRADES_STARTED = "upgradesStarted";
    public static final String STAT_UPGRADES_SUCCESSFUL = "upgradesSuccessful";

    public static final String EVENT_HEADSET_PAIRED_BY_GUIDE = "HeadsetPairedByPairingGuide";
    public static final String EVENT_USER_GUIDE_CONSULTED = "QuickUserGuideConsulted";
    public static final String EVENT_CONNECTION_SWITCHED = "ConnectionSwitch";
    public static final String EVENT_VOICE_PROMPT_UPDATED = "VoicePromptUpdatedEvent";
    public static final String EVENT_PAIRED_DEVICE_DELETED = "PairedDeviceDeletedFromHeadset";
    public static final String EVENT_WIDEBAND_SWITCHES = "WidebandSpeechSet";
    public static final String EXTRA_LANGUAGE_CODE = "LanguageCode";
    public static final String EXTRA_WIDEBAND_STATUS = "Wideband Speech Enabled/disabled";
    public static final String KEY_LAST_STATISTICS_SENT = "lastStatisticsSentTimestamp";

    private Context mContext;

    private AWSMobileClient mAwsMobileClient;

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mPrefsEditor;

    /**
     * Created lazily in getInstance and kept for the life of the process. It holds the Context
     * from the first call, so callers should pass the application context as documented.
     */
    private static StatisticsHelper sInstance;

    /**
     * @param context the application context
     * @return StatisticsHelper instance
     */
    public static synchronized StatisticsHelper getInstance(@NonNull Context context) {
        // The class lock makes concurrent first calls create exactly one instance. Later calls
        // ignore their context argument.
        if (sInstance == null) {
            sInstance = new StatisticsHelper(context);
        }
        return sInstance;
    }

    /**
     * Private constructor for singleton.
     *
     * @param context
     */
    @SuppressLint("CommitPrefEdits")
    private StatisticsHelper(Context context) {
        mContext = context;

        // A named private file, separate from the default preferences that PreferenceHelper uses,
        // so these counters never mix with settings.
        mPrefs = context.getSharedPreferences(
                "bladeRunnerPrefs", Context.MODE_PRIVATE);
        // A single editor is kept and reused for every counter write.
        mPrefsEditor = mPrefs.edit();

        mAwsMobileClient = AWSMobileClient.defaultMobileClient();
    }

    /**
     * Increases the statistic value without any event.
     *
     * @param name key of the statistic count
     */
    public void incrementStatistic(String name) {
        incrementStatistic(name, new Bundle());
    }

    /**
     * Increases the statistic value and sends a new count.
     *
     * @param name  key of the statistic count
     * @param extra extras to send with event
     */
    public void incrementStatistic(final String name, @NonNull Bundle extra) {
        // Read-modify-write with a default of 0. A name never counted reads 0 and stores 1, and
        // the next call stores 2.
        mPrefsEditor.putInt(
                name,
                mPrefs.getInt(name, 0) + 1
        );
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next getInt already sees the new count.
        mPrefsEditor.apply();

        // The upgrade counters stay on the device here and leave only through
        // sendUpdateStatistics. Every other name becomes an analytics event named after the key.
        if (!name.equals(STAT_UPGRADES_FAILED) && !name.equals(STAT_UPGRADES_STARTED)
                && !name.equals(STAT_UPGRADES_SUCCESSFUL)) {
            EventClient eventClient = mAwsMobileClient.getMobileAnalyticsManager().getEventClient();
            AnalyticsEvent event = eventClient.createEvent(name);
            // Each extra is sent as a string attribute. Bundle.getString yields null for a value
            // that is not a String.
            for (String key : extra.keySet()) {
                event.withAttribute(key, extra.getString(key));
            }
            if (event != null) {
                eventClient.recordEvent(event);
                // Submitting right after recording pushes each event out immediately rather than
                // leaving it queued.
                eventClient.submitEvents();
            }
        }
    }

    /**
     * Forwards the activity lifecycle to the AWS client. handleOnPause below does the same for
     * pause.
     */
    public void handleOnResume() {
        mAwsMobileClient.handleOnResume();
    }

    public void handleOnPause() {
        mAwsMobileClient.handleOnPause();
    }

    /**
     * This saves the update statistics (upgrades failed, upgrades started,
     * upgrades successful) to AWS DynamoDB.
     *
     * @param serialNumber     the headset serial number
     * @param firmwareVersion  the headset firmware version
     * @param hardwareVersion  the headset hardware compatibility
     * @see StatisticsHelper#incrementStatistic(String, Bundle)
     */
    public void sendUpdateStatistics(final String firmwareVersion, final String hardwareVersion, final String serialNumber) {
        // All three values go into the record, so any null skips the upload entirely and only logs
        // a warning.
        if (firmwareVersion == null || hardwareVersion == null || serialNumber == null) {
            Log.w(TAG, "Not all data for sending update statistics is provided.");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new formatter is made inside the thread because SimpleDateFormat is not
                    // thread-safe. The Z pattern appends a numeric zone offset such as +0100.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

                    DynamoDBMapper mapper = mAwsMobileClient.getDynamoDBMapper();

                    // Blocking load by hash key. It runs off the main thread because network calls
                    // are not allowed on the UI thread.
                    UpgradeStatisticsDO statDo = mapper.load(UpgradeStatisticsDO.class, serialNumber);

                    // Only a new record gets the creation time, serial and phone details, so those
                    // fields describe the first phone that uploaded for this serial.
                    if (statDo == null) {
                        statDo = new UpgradeStatisticsDO();
                        statDo.setCreatedAt(dateFormatter.format(new Date()));
                        statDo.setSerialNumber(serialNumber);
                        statDo.setAndroidDeviceModel(Build.MANUFACTURER + "_" + Build.MODEL);
                        statDo.setAndroidVersion(Build.VERSION.RELEASE);
                        statDo.setTimeZone(TimeZone.getDefault().getID());
                    }

                    // For upgrade statistics update every value
                    statDo.setFirmwareVersion(firmwareVersion);
                    statDo.setHardwareCompatibilityVersion(hardwareVersion);
                    statDo.setUpdatedAt(dateFormatter.format(new Date()));
                    // Uploads the lifetime totals from this device, not a delta, so repeated sends
                    // overwrite the stored counts instead of adding to them.
                    statDo.setUpgradesFailed(mPrefs.getInt(STAT_UPGRADES_FAILED, 0));
                    statDo.setUpgradesStarted(mPrefs.getInt(STAT_UPGRADES_STARTED, 0));
                    statDo.setUpgradesSuccessful(mPrefs.getInt(STAT_UPGRADES_SUCCESSFUL, 0));

                    mapper.save(statDo);
                } catch (Exception ex) {
                    // Any failure, whether network or mapping, is logged and dropped without a
                    // retry.
                    Log.w(TAG, "Failed to send upgrade statistics", ex);
                }
            }
        }).start();
    }

    /**
     * This saves the diagnostics statistics to AWS DynamoDB.
     *
     * @param eventData  the headset event data
     * @param statistics the headset statistics
     */
    public void sendHeadsetDiagnostics(final String eventData, final HashMap<String, Long> statistics) {
        // Nothing is checked before the thread starts, and every step runs inside the try. Having
        // no connected device therefore ends in the catch and is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Jalbebex plt = Jalbebex.getInstance(mContext);
                    BladerunnerDevice device = plt.getConnectedDevice();

                    String firmwareVersion = device.getFirmwareVersion();
                    String hardwareVersion = device.getHardwareCompatibility();
                    // The key joins color code, serial number and build code in that order. For
                    // example, parts A, 123 and B give A123B.
                    String serialNumber = device.getColorCode() + device.getSerialNumber() + device.getBuildCode();

                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

                    DynamoDBMapper mapper = mAwsMobileClient.getDynamoDBMapper();

                    HeadsetStatisticsDO statDo = mapper.load(HeadsetStatisticsDO.class, serialNumber);

                    if (statDo == null) {
                        statDo = new HeadsetStatisticsDO();
                        statDo.setCreatedAt(dateFormatter.format(new Date()));
                        statDo.setSerialNumber(serialNumber);
                        statDo.setAndroidDeviceModel(Build.MANUFACTURER + "_" + Build.MODEL);
                        statDo.setAndroidVersion(Build.VERSION.RELEASE);
                        statDo.setTimeZone(TimeZone.getDefault().getID());
                    }

                    // Update every value
                    statDo.setFirmwareVersion(firmwareVersion);
                    statDo.setHardwareCompatibilityVersion(hardwareVersion);
                    statDo.setUpdatedAt(dateFormatter.format(new Date()));
                    statDo.setEventData(eventData);
                    // The statistics map is stored as given and replaces any map saved earlier for
                    // this key.
                    statDo.setHeadsetStatistics(statistics);

                    mapper.save(statDo);
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to send headset statistics", ex);
                }
            }
        }).start();
    }

}

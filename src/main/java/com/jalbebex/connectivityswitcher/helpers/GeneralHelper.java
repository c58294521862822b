package com.jalbebex.connectivityswitcher.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * General helper for functions which are needed multiple times and do not
 * really fit in one of the other helpers.
 */
public class GeneralHelper {

    public static final String TAG = GeneralHelper.class.getSimpleName();

    /**
     * Calculates the battery level of the device.
     *
     * @param context application context
     * @return the battery level in percent, or -1 if unavailable
     */
    public static float getBatteryLevel(Context context) {
        // A null receiver returns the sticky battery broadcast without registering anything, so
        // there is nothing to unregister. The result is null when no such broadcast exists.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return -1;
        }
        // The values are floats, so the division is not truncated. For example, level 45 with
        // scale 50 gives 90. A missing level gives 0.
        float level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        float scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return (level / scale) * 100;
    }

    /**
     * The UUID delivered by GetUuids() call may be byte-reversed on Android M
     * and later. The necessary UUID is therefore checked against the delivered
     * UUID and, on those versions, the reversed UUID.
     *
     * @param requiredUuid the uuid needed by the app
     * @param receivedUuid the uuid found on the device
     * @return if the uuids match
     */
    public static boolean checkUuid(UUID requiredUuid, UUID receivedUuid) {
        Log.i(TAG, "GetUuids comparing " + requiredUuid + " against " + receivedUuid);
        boolean uuidMatch = false;
        // Exact match first. The reversed form is tried only on M and later.
        if (!requiredUuid.equals(receivedUuid)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                UUID receivedUuidReversed = reverseUUID(receivedUuid);
                Log.i(TAG, "GetUuids comparing " + requiredUuid + " against reversed " + receivedUuidReversed);
                if (requiredUuid.equals(receivedUuidReversed)) {
                    uuidMatch = true;
                }
            }
        } else {
            uuidMatch = true;
        }
        return uuidMatch;
    }

    /**
     * Reverses the UUID
     *
     * @param uuid the wrong uuid
     * @return the reversed uuid
     */
    private static UUID reverseUUID(UUID uuid) {
        byte[] buffer = getUuidBytes(uuid);
        byte[] reversedBuffer = new byte[buffer.length];
        // Reverses all 16 bytes as one block, not field by field. Bytes 00 01 … 0F become 0F … 01
        // 00.
        for (int i = 0, ii = buffer.length - 1; i < buffer.length; i++, ii--) {
            reversedBuffer[ii] = buffer[i];
        }
        return getUuid(reversedBuffer);
    }

    /**
     * Creates a byte array from an UUID
     *
     * @param uuid uuid to transform
     * @return byte array repressenting the uuid
     */
    private static byte[] getUuidBytes(UUID uuid) {
        // ByteBuffer defaults to big-endian, so the most significant byte comes first.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Creates an UUID from a byte array
     *
     * @param value byte array to transform
     * @return corresponding uuid
     */
    public static UUID getUuid(byte[] value) {
        // The value must hold at least 16 bytes, or getLong throws BufferUnderflowException. Bytes
        // after the 16th are ignored.
        ByteBuffer bb = ByteBuffer.wrap(value);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

}

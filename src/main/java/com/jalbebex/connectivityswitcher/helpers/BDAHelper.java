package com.jalbebex.connectivityswitcher.helpers;

public class BDAHelper {

    /**
     * Converts BDA string (ff:ff:ff:ff:ff:ff) to BDA bytes in reversed order.
     *
     * @param bdaString
     * @return
     */
    public static byte[] getByteArray(String bdaString) {
        // Input with or without colons is accepted, because getString adds them to 12 bare hex
        // digits. Pairs are read from last to first, so "00:11:22:33:44:55" gives {0x55, 0x44,
        // 0x33, 0x22, 0x11, 0x00}.
        String[] stringSplit = getString(bdaString).split(":");

        byte[] bdaBytes = new byte[stringSplit.length];
        for (int i = stringSplit.length - 1; i >= 0; i--) {
            Integer val = Integer.parseInt(stringSplit[i], 16);
            bdaBytes[stringSplit.length - 1 - i] = val.byteValue();
        }
        return (bdaBytes);
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Converts BDA byte array to a string separated with colons
     * (ff:ff:ff:ff:ff:ff).
     *
     * @param bdaBytes
     * @return
     */
    public static String getString(byte[] bdaBytes) {
        char[] hexChars = new char[bdaBytes.length * 2];
        for (int j = 0; j < bdaBytes.length; j++) {
            int v = bdaBytes[j] & 0xFF;
            // Byte j is written into the pair counted from the end. This undoes the reversal done
            // by getByteArray.
            hexChars[(bdaBytes.length - 1 - j) * 2] = hexArray[v >>> 4];
            hexChars[(bdaBytes.length - 1 - j) * 2 + 1] = hexArray[v & 0x0F];
        }
        return getString(new String(hexChars));
    }

    /**
     * Adds colon in string to separate address (ffffffffffff).
     *
     * @param deviceString the bdascii string
     * @return
     */
    public static String getString(String deviceString) {
        // Any length other than 17 is treated as bare hex digits. Each insert index counts the
        // colons already added. Input shorter than 10 characters makes insert throw.
        if (deviceString.length() != 17) {
            StringBuilder sb = new StringBuilder(deviceString);
            sb.insert(2, ":").insert(5, ":");
            sb.insert(8, ":").insert(11, ":").insert(14, ":");
            deviceString = sb.toString();
        }
        return (deviceString);
    }

}

/*
 * Shared helpers: debug logging under one fixed tag, and hex text for byte arrays.
 */
package com.jalbebex.edc.library;

public class Utils {

    private static final String TAG = "JalbebexLibrary";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two uppercase digits, high nibble first; 0xA5 gives 'A' then '5',
            // and & 0xFF stops sign extension.
            hexChars[i * 2] = HEX[(bytes[i] & 0xFF) >>> 4];
            hexChars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(hexChars);
    }
}

/*
 * Checks conversion of a Bluetooth address between colon text, bare hex and a six-byte array in
 * reverse order: 00:0B:CC:DD:EE:FF maps to FF EE DD CC 0B 00, and both text forms format back to
 * the colon form.
 */
package com.jalbebex.connectivityswitcher.helpers;

import org.junit.Test;

import static org.junit.Assert.*;

public class BDAHelperTest {

    @Test
    public void addressTextAndWireBytes() {
        byte[] wire = {(byte) 0xFF, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, 0x0B, 0x00};
        assertArrayEquals(wire, BDAHelper.getByteArray("00:0B:CC:DD:EE:FF"));
        assertArrayEquals(wire, BDAHelper.getByteArray("000BCCDDEEFF"));
        assertEquals("00:0B:CC:DD:EE:FF", BDAHelper.getString(wire));
        assertEquals("00:0B:CC:DD:EE:FF", BDAHelper.getString("000BCCDDEEFF"));
    }
}

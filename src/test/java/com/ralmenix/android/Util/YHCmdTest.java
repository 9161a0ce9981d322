/*
 * Checks three YHCmd frames: the two checksum bytes plus all other bytes must sum to 0 mod
 * 0x10000, and addCheckSum must rebuild each frame unchanged through the hex round trip.
 */
package com.ralmenix.android.Util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YHCmdTest {

    /** The robot drops a frame unless its other bytes and the 16-bit checksum add up to 0x10000. */
    @Test
    public void framesCarryTheChecksumTheRobotChecks() {
        String[] frames = {YHCmd.CMD_QUERY_STATE, YHCmd.CMD_RUN_FRONT, YHCmd.setPause()};
        for (String frame : frames) {
            byte[] bytes = YHCmd.hexStringToByte(frame);
            // The checksum is little-endian: byte 4 is the low half, byte 5 the high.
            int sum = (bytes[4] & 0xff) | (bytes[5] & 0xff) << 8;
            for (int i = 0; i < bytes.length; i++) {
                if (i != 4 && i != 5) {
                    sum += bytes[i] & 0xff;
                }
            }
            assertEquals(frame, 0, sum & 0xffff);
            assertEquals(frame, frame, YHCmd.hexByteToString(YHCmd.addCheckSum(YHCmd.hexStringToByte(frame))));
        }
    }
}

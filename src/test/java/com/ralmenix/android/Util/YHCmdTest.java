package com.ralmenix.android.Util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YHCmdTest {

    /** The robot drops a frame whose bytes, checksum included, do not add up to 0x10000. */
    @Test
    public void framesCarryTheChecksumTheRobotChecks() {
        String[] frames = {YHCmd.CMD_QUERY_STATE, YHCmd.CMD_RUN_FRONT, YHCmd.setPause()};
        for (String frame : frames) {
            int sum = 0;
            for (byte b : YHCmd.hexStringToByte(frame)) {
                sum += b & 0xff;
            }
            assertEquals(frame, 0, sum & 0xffff);
            assertEquals(frame, frame, YHCmd.hexByteToString(YHCmd.addCheckSum(YHCmd.hexStringToByte(frame))));
        }
    }
}

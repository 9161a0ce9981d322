// Plain stand-in for the camera SDK (a host/device library, not rebuilt), written from the app's
// calls: the listener a Monitor view keeps for its own events.
package com.tutk.IOTC;

public interface MRegisterMonitiorListener {
    void receiveMonitorInfo(int eventType, int arg1, int arg2);
}

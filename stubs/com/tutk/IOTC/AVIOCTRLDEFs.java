// Plain stand-in for the camera SDK (a host/device library, not rebuilt), written from the app's
// calls: the IO-control types and bodies the app sends and reads. Type values and body layouts
// are this stand-in's own; the stand-in Camera answers them.
package com.tutk.IOTC;

public class AVIOCTRLDEFs {
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 0x340;
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 0x341;
    public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 0x342;
    public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 0x343;

    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetSupportStreamReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetAudioOutFormatReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    public static class SMsgAVIoctrlListWifiApReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** ssid[32], password[32], mode, enctype, 2 reserved bytes. */
    public static class SMsgAVIoctrlSetWifiReq {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
            byte[] result = new byte[68];
            System.arraycopy(ssid, 0, result, 0, Math.min(ssid.length, 32));
            System.arraycopy(password, 0, result, 32, Math.min(password.length, 32));
            result[64] = mode;
            result[65] = enctype;
            return result;
        }
    }

    /** One access point in a Wi-Fi list answer: ssid[32], mode, enctype, signal, status. */
    public static class SWifiAp {
        public byte[] ssid;
        public byte mode;
        public byte enctype;
        public byte signal;
        public byte status;

        public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
            this.ssid = ssid;
            this.mode = mode;
            this.enctype = enctype;
            this.signal = signal;
            this.status = status;
        }

        public static int getTotalSize() {
            return 36;
        }
    }
}

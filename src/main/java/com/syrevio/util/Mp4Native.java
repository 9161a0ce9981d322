/*
 * Declares four static native entry points and loads their libraries once, at class
 * initialisation. A failed load is only printed, so an unlinked native call throws
 * UnsatisfiedLinkError later.
 */
package com.syrevio.util;

public class Mp4Native {
    static {
        try {
            System.loadLibrary("mp4");
            System.loadLibrary("c++_shared");
            System.loadLibrary("mp4encode");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("load mp4 & c++_shared & mp4encode" + ule.getMessage());
        }
    }

    public static native int MP4_Init(int bitrate, int fps, int frequency, String path);

    public static native int MP4_VEncode(byte[] src, int Len, int Flag);

    public static native int MP4_AEncode(byte[] src, int Len);

    public static native void MP4_Release();
}

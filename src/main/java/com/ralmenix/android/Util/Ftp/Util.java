/*
 * Turns raw download measurements into short display strings; Locale.US keeps the decimal
 * separator a dot whatever the phone's language.
 */
package com.ralmenix.android.Util.Ftp;

import java.util.Locale;

/**
 * FTP 下载结果的格式化
 */
public class Util {

    /**
     * 毫秒 -> "1.234s"
     */
    public static String getFormatTime(long millis) {
        return String.format(Locale.US, "%.3fs", millis / 1000.0);
    }

    /**
     * 字节 -> "512B" / "1.50KB" / "2.00MB" / "1.00GB"
     */
    public static String getFormatSize(long size) {
        // Each branch divides by the unit of its range: 1023 gives 1023B, 1536 gives 1536/1024.0 =
        // 1.50KB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }
}

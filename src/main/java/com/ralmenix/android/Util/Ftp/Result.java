/*
 * Holds one FTP download's outcome: a success flag plus the time and size as display strings.
 */
package com.ralmenix.android.Util.Ftp;

/**
 * 一次 FTP 下载的结果：是否成功、用时和大小（已格式化）
 */
public class Result {
    private boolean succeed;
    private String time;
    private String size;

    public Result(boolean succeed, String time, String size) {
        this.succeed = succeed;
        this.time = time;
        this.size = size;
    }
}

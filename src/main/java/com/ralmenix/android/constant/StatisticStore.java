/*
 * Static file name and two flags shared across the process; both flags start false.
 */
package com.ralmenix.android.constant;

public class StatisticStore {
	public static String downloadFile;//存储要下载的文件
	public static boolean isDownloading = false;//是否下载
	public static boolean isChecked = false;//是否连接设备
}

/*
 * Constructing an instance installs it as the process-wide default uncaught exception handler. On
 * any uncaught exception it asks the stored Context to start the login activity, then kills the
 * current process.
 */
package com.ralmenix.android.roomba.service;

import android.content.Context;
import android.content.Intent;

import com.ralmenix.android.roomba.Activity.LoginActivity;

/**
 * 捕获全局异常
 * 崩溃后跳转到登录界面
 */
@Deprecated
public class CatchExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static CatchExceptionHandler catchExceptionHandler = null;
	private Context context = null;
	private String warning = null;
	
	/**
	 * Each construction replaces the default handler, so the most recently constructed instance
	 * handles crashes.
	 */
	public CatchExceptionHandler(Context context) {
		this.context = context;
		// 设置为默认的异常处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	/**
	 * getInstance is an instance method, so a caller must already hold a handler to reach it.
	 */
	public CatchExceptionHandler getInstance(Context context) {
		if (catchExceptionHandler == null) {
			synchronized(CatchExceptionHandler.class) {
				catchExceptionHandler = new CatchExceptionHandler(context);
			}
		}
		return catchExceptionHandler;
	}
	
	public void setWarning(String warning) {
		this.warning = warning;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The activity start is requested before killProcess and System.exit end the process.
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
		android.os.Process.killProcess( android.os.Process.myPid() );
		System.exit(0);
	}

}

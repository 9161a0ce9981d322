/*
 * Installs one process-wide handler for uncaught exceptions that logs the throwable and starts a
 * thread to end the process. It then passes the throwable on to whatever default handler was
 * installed before init.
 */
package com.ralmenix.android.Util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final String TAG = "CrashHandler";

    /*
    系统默认的UncaughtException异常的处理类
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    /*
    CrashHandler实例
     */
    private static CrashHandler ourInstance = new CrashHandler();

    /**
     * 程序的Context对象
     */
    private Context context = null;

    /*
    保证只有一个CrashHandler实例
     */
    private CrashHandler() {}
    public static CrashHandler getInstance(){
        return ourInstance;
    }

    /**
     * 初始化，注册Context对象，获取系统默认的UncaughtExceptionHandler，设置该CrashHandler为程序的默认异常处理器
     */
    public void init(Context context){
        this.context = context;
        // The previous default handler is saved before this one replaces it, so uncaughtException
        // can still delegate to it.
        this.uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Delegation happens right after the kill thread is started, without waiting for that
        // thread.
        if (handleException(e) && uncaughtExceptionHandler != null){
            // 处理后仍交给系统默认异常处理器
            uncaughtExceptionHandler.uncaughtException(t,e);
        }
    }

    /**
     * 拦截异常并结束进程
     * @param ex 异常
     * @return 是否处理该异常
     */
    private boolean handleException(Throwable ex){
        if (ex == null){
            return  false;
        }
        Log.e(TAG, ex.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a context the thread only prepares and loops its Looper, so the process
                // is not ended here.
                Looper.prepare();
                if (context != null) {
                    ActivityManager m = (ActivityManager) context
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    // Clears this package's background processes first, then exits with status 1.
                    m.killBackgroundProcesses(context.getPackageName());
                    System.exit(1);
                }
                Looper.loop();
            }
        }).start();

        return true;
    }
}

/*
 * Base Activity that swaps four plain layout tags for their Auto* versions while a layout is
 * inflated. Its static helper fills the shared log record from SmartHomeApplication, wraps it in a
 * one-entry LogGroup, and posts it to the Aliyun Log Service on a new background thread.
 */
package com.ralmenix.android.aulayout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.aliyun.logsdk.LOGClient;
import com.aliyun.logsdk.Log;
import com.aliyun.logsdk.LogException;
import com.aliyun.logsdk.LogGroup;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.AliyunLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoLayoutActivity extends Activity {
    private static final String LAYOUT_RELATIVELAYOUT = "RelativeLayout";
    private static final String LAYOUT_FRAMELAYOUT = "FrameLayout";
    private static final String LAYOUT_LINEARLAYOUT = "LinearLayout";
    private static final String LAYOUT_RADIOGROUP = "RadioGroup";
    /**
     * Built once, when the class is first initialized, from the SmartHomeApplication values read
     * at that moment; later changes to those fields do not reach this client.
     */
    static final LOGClient logClient = new LOGClient(SmartHomeApplication.Aliyun_endpoint,
            SmartHomeApplication.Aliyun_acesskeyID,
            SmartHomeApplication.Aliyun_accesskeySecret,
            SmartHomeApplication.Aliyun_projectName);
    /**
     * Matching is on the exact unqualified tag, so a tag written as a full class name such as
     * android.widget.LinearLayout misses every branch and goes to super. The four names differ, so
     * at most one branch assigns the view.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        if (name.equals(LAYOUT_FRAMELAYOUT)) {
            view = new AutoFrameLayout(context, attrs);
        }
        if (name.equals(LAYOUT_LINEARLAYOUT)) {
            view = new AutoLinearLayout(context, attrs);
        }
        if (name.equals(LAYOUT_RELATIVELAYOUT)) {
            view = new AutoRelativeLayout(context, attrs);
        }
        if (name.equals(LAYOUT_RADIOGROUP)) {
            view = new AutoRadioGroup(context, attrs);
        }
        if (view == null) {
            view = super.onCreateView(name, context, attrs);
        }
        return view;
    }


    /**
     * @param error 错误码
     * @param wifi  wifi信号强度
     * @param devid 设备ID
     *
     * */
    static public void SentLogToCloud(String Topic,String error,String wifi,String devid,String dev_version){
        // The record is one shared instance, changed in place on each call; its text is copied
        // into the Log before the thread starts, so a later call cannot change a message already
        // queued.
        AliyunLog aliyunLog = SmartHomeApplication.aliyunLog;
        aliyunLog.setError(error);
        aliyunLog.setWifi(wifi);
        aliyunLog.setDevid(devid);
        aliyunLog.setDev_version(dev_version);
        // Only the local time of day is kept, for example "14:05:09", with no date part.
        aliyunLog.setTime(String.valueOf(new SimpleDateFormat("HH:mm:ss").format(new Date())));
        // loginUserInfo must be set before this is called, or getAccount throws.
        aliyunLog.setUser(SmartHomeApplication.loginUserInfo.getAccount());

        // The first argument is the literal text "Topic"; the caller's Topic value goes in as the
        // second.
        final LogGroup logGroup = new LogGroup("Topic",Topic);
        // A record of its own for each call: the upload reads it later, on its thread.
        Log log = new Log();
        // Each record has two fields: a fixed level of "log" and the record's toString text.
        log.PutContent("level","log");
        log.PutContent("message",aliyunLog.toString());
        logGroup.PutLog(log);
        // The caller returns at once and gets no result; a LogException is only printed and the
        // log is dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The logstore name is read when the thread runs, not when SentLogToCloud was
                    // called.
                    logClient.PostLog(logGroup, SmartHomeApplication.Aliyun_logstoreName);
                } catch (LogException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}

/*
 * Bound service that keeps one TCP client logged in and kept alive. executeLoginTask throws away
 * the current client, builds a fresh one with the device notification receivers attached, and
 * queues a LoginTask on a single-thread login pool. On a successful result, loginCallback starts a
 * HeatBeatTask on a second single-thread pool. A broadcast receiver registered in onCreate watches
 * connectivity and two app actions, aborting the heartbeat and calling reconnect, which retries
 * the stored login a limited number of times. Connection state goes out to the rest of the app as
 * broadcasts sent through the application context.
 */
package com.ralmenix.android.roomba.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Result;
import com.ralmenix.android.roomba.entity.UserInfo;
import com.ralmenix.android.roomba.receive.DeviceOnlineNotify;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyReq;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyRsp;
import com.jokoin.client.AutoResponseMessageReceiver;
import com.jokoin.client.Client;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class RolliBotService extends Service {

    public static final String TAG = "SmartHomeService";

    public static final String ACTION_STOPHEATBEAT = "com.ralmenix.android.action.stopHeatBeat";

    public static final String ACTION_STOPLOADDATA = "com.ralmenix.android.action.stopLoadData";

    /**
     * Only the client built in onCreate gets this timeout; clients created in executeLoginTask are
     * made without a setRequestTimeout call.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 20000;

    /**
     * Public and reassigned by every executeLoginTask, so a reference kept elsewhere may point at
     * a closed client after a new login.
     */
    public Client client;

    /**
     * Static, so the count outlives one service instance; reconnect uses getAndIncrement so each
     * call sees its own attempt number.
     */
    static AtomicInteger reconnectAttempt = new AtomicInteger(0);

    private HeatBeatTask heatBeatTask;

    private LoginTask loginTask;

    /**
     * Heartbeat and login run on separate single-thread pools, so each pool runs one task at a
     * time and queues the rest without holding up the other.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

    private ThreadPoolExecutor loginExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

    private PowerManager.WakeLock mWakeLock;

    private Future loginFuture;


    private LocalBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private boolean init = false;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                Log.d(TAG,"网络状态已经改变");
                ConnectivityManager connectivityManager = (ConnectivityManager) RolliBotService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // A null or unavailable active network broadcasts a disconnect; an available
                // network that is not yet CONNECTED sends nothing.
                if(info!=null && info.isAvailable()) {
                    if(info.getState() == NetworkInfo.State.CONNECTED){
                        sendSuccessConnect();
                        Log.d(TAG,"网络已经连接");
                        // Re-login needs both the application's relogin state and an existing
                        // heartbeat task; the old heartbeat is aborted before reconnect replaces
                        // the client it works with.
                        if (SmartHomeApplication.isReLogin()){
                            if(heatBeatTask!=null) {
                                heatBeatTask.abort();
                                reconnect();
                            }
                        }
                    }
                }else{
                    sendDisconnect();
                    Log.d(TAG, "没有可用网络");
                }
            }else if(action.equals(ACTION_STOPHEATBEAT)){
                if(heatBeatTask!=null)
                    heatBeatTask.abort();
            }else if (action.equals("com.ralmenix.android.action.RECONNECT")) {
                if (heatBeatTask != null) {
                    heatBeatTask.abort();
                    reconnect();
                }
            }
        }
    };

    public class LocalBinder extends Binder {
        public RolliBotService getService(){
            return RolliBotService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate");
        // Registered here and unregistered in onDestroy and reconntFromPause; unregistering a
        // receiver that is not registered throws IllegalArgumentException, so these calls must
        // stay balanced.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mFilter.addAction(ACTION_STOPHEATBEAT);
        mFilter.addAction("com.ralmenix.android.action.RECONNECT");
        registerReceiver(networkReceiver, mFilter);
        client = Client.newTcpClient();
        client.setRequestTimeout(DEFAULT_REQUEST_TIMEOUT);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        if(heatBeatTask!=null)
            heatBeatTask.abort();
        if(client!=null) {
            client.stop();
        }
        unregisterReceiver(networkReceiver);
        cancelLoginTask();
        // shutdownNow interrupts a running heartbeat or login and drops queued ones; neither pool
        // accepts tasks afterwards.
        executor.shutdownNow();
        loginExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Handlers are registered on the new client before the login is queued, so they are in place
     * when the login runs.
     */
    public void executeLoginTask(String account,String psw){
        if(heatBeatTask!=null)
            heatBeatTask.abort();
        if(client!=null) {
            client.getSession().close();
            client.unregisterAllMessageReceiver();
            client = null;
        }
        client = Client.newTcpClient();

        client.registerMessageReceiver(new AutoResponseMessageReceiver(DeviceStatusNotifyRsp.getIntance()));
        client.registerMessageReceiver(new AutoResponseMessageReceiver(DeviceOnlineNotify.getIntance()));
        client.registerMessageReceiver(new AutoResponseMessageReceiver(DeviceStatusNotifyReq.getInstance(RolliBotService.this)));
        client.registerBroadcastReceiver(com.ralmenix.android.roomba.receive.BroadcastReceiver.getInstanc());
        loginTask = new LoginTask(this,account, psw);
        loginTask.setCallback(loginCallback);
        // submit rather than execute so cancelLoginTask has a Future to cancel; an earlier login
        // still running is not cancelled here, and the new one waits behind it on the single login
        // thread.
        loginFuture = loginExecutor.submit(loginTask);
    }

    /**
     * On success any old heartbeat is aborted and replaced, so only one heartbeat task is tracked;
     * a failed result leaves the heartbeat field as it was.
     */
    private LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onLogin(Result result) {
            if (result.success()) {
                if (heatBeatTask != null) {
                    heatBeatTask.abort();
                    heatBeatTask = null;
                }
                heatBeatTask = new HeatBeatTask(RolliBotService.this);
                executor.execute(heatBeatTask);
            }
        }
    };

    /**
     * Stops a login two ways: cancel(true) interrupts the thread, and the flag is there for a task
     * that checks it. Either field is null before the first login.
     */
    public void cancelLoginTask(){
        if(loginFuture!=null){
            loginFuture.cancel(true);
        }
        if(loginTask!=null){
            loginTask.cancel = true;
        }
    }

    public void reconnect(){
        // getAndIncrement returns the value before the increment. Calls that see 0, 1 and 2 start
        // a new login. The fourth sees 3, resets the counter to 0 and broadcasts failure instead,
        // so the next call begins a fresh cycle.
        int attempt = reconnectAttempt.getAndIncrement();
        if (attempt >= 3) {
            Log.i(TAG, "三次重连失败！发送网络连接失败广播");
            reconnectAttempt.set(0);
            Intent disconnectIntent = new Intent();
            disconnectIntent.setAction("com.ralmenix.android.action.ACTION_DISCONNECTED");
            SmartHomeApplication.context.sendBroadcast(disconnectIntent);
            if(!SmartHomeApplication.isReLogin()){
                Intent intent = new Intent();
                intent.setAction("com.ralmenix.android.action.LOGIN_FAILED");
                SmartHomeApplication.context.sendBroadcast(intent);
            }
        } else {
            // Precondition: loginUserInfo must already hold the last credentials, or this throws
            // NullPointerException.
            UserInfo userInfo = SmartHomeApplication.loginUserInfo;
            executeLoginTask(userInfo.getAccount(), userInfo.getPassword());
        }
    }

    private void acquireWakeLock(){
        if(mWakeLock == null){
            PowerManager pm = (PowerManager)getSystemService(Service.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, TAG);
            if(mWakeLock!=null){
                mWakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock(){
        if(mWakeLock!=null){
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    public void sendDisconnect(){
        Intent disconnectIntent = new Intent();
        disconnectIntent.setAction("com.ralmenix.android.action.ACTION_DISCONNECTED");
        SmartHomeApplication.context.sendBroadcast(disconnectIntent);
    }
    public void sendSuccessConnect(){
        Intent connectedIntent = new Intent();
        connectedIntent.setAction("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS");
        SmartHomeApplication.context.sendBroadcast(connectedIntent);
    }

    public interface LoginCallback{
        void onLogin(Result result);
    }

    public interface HeartbeatCallback{
        void onBreak();
    }

    public interface ReConnectCallback {
        void onReconnect();
    }

    /**
     * Unlike onDestroy, the receiver stays registered and both pools stay usable, so
     * reconntFromPause can start again afterwards.
     */
    public void stopConn() {
        Log.d(TAG,"stopCallback");
        if(heatBeatTask!=null)
            heatBeatTask.abort();
        if(client!=null) {
            client.stop();
        }
        cancelLoginTask();
    }

    public void reconntFromPause(){
        // Registers the same receiver with the same actions as onCreate, in place of that
        // registration, so each broadcast still reaches it once.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mFilter.addAction(ACTION_STOPHEATBEAT);
        mFilter.addAction("com.ralmenix.android.action.RECONNECT");
        unregisterReceiver(networkReceiver);
        registerReceiver(networkReceiver, mFilter);
        // If reconnect starts a login, executeLoginTask aborts this heartbeat first, and a
        // successful login starts another.
        heatBeatTask = new HeatBeatTask(this);
        executor.execute(heatBeatTask);
        reconnect();
        Log.d(TAG, "reconntFromPause");
    }
}

/*
 * Walks the user through putting a cleaning robot onto the phone's current Wi-Fi network. The
 * chosen model picks one of three paths. The first is an Esptouch broadcast of the SSID, BSSID and
 * password, followed by a config message when the add image is tapped. The second is a
 * camera-style device that the phone reaches by joining its access point, finding it with a LAN
 * search and sending it the home network over an IOCtrl session. The third is a manual switch to
 * the robot's access point, followed by an HTTP request carrying the credentials. Worker threads
 * and callbacks report progress by posting message codes to searchHandler, which runs on the main
 * thread and moves the flow from stage to stage, while fields such as the found IP or UID, the
 * network to return to and the mode flags are shared between them and reset by initCamera. One
 * timeout runnable, re-armed for 180000 ms at long stages and removed when a stage ends, turns a
 * stalled attempt into the FAILED message.
 */
package com.ralmenix.android.roomba.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.esptouch.EsptouchTask;
import com.ralmenix.android.esptouch.IEsptouchResult;
import com.ralmenix.android.esptouch.util.EspWifiAdminSimple;
import com.ralmenix.android.iotcamera.IOTCamera;
import com.ralmenix.android.iotcamera.IOTSearchResult;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.widget.EditDeviceDialog;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.RoombaDialog;
import com.ralmenix.android.roomba.widget.SelectModelDialog;
import com.ralmenix.android.roomba.widget.WifiDialog;
import com.jokoin.client.AutoResponseMessageReceiver;
import com.jokoin.client.Client;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.exception.RequestTimeOutException;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.ProtocolXmlTool;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.st_LanSearchInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * @描述: 添加机器人类
 */
public class AddRoomBaActivity extends AutoLayoutActivity implements MessageReceiver, View.OnClickListener, IRegisterIOTCListener {
    private static final String TAG = "AddRoomBaActivity";
    private static final String WIFI_PASSWORD = "wifi_password";
    // 客户端
    private Client client = null;
    // 等待登陆dialog
    private LoginProgressDialog mProgressDialog = null;
    private String deviceSeival = null;
    private EditText ed_wifi_password;
    private ImageView iv_show_password;
    private EditDeviceDialog dialog = null;
    private LinearLayout ll_back;
    private AutoResponseMessageReceiver autoResponseMessageReceiver = null;
    private ImageButton img_roomba;
    private ImageButton img_roomba_add;
    private LinearLayout ll_roomba;
    private LinearLayout ll_tip;
    private LoginProgressDialog mSearchDialog = null;
    private Handler mHandler = new Handler();
    /**
     * Set false when a registration attempt starts and true once its progress dialog is dismissed
     * for any reason; the 50 s check in AsynsendConfig reports a timeout only while it is still
     * false.
     */
    private volatile boolean misOuttime = false;
    private volatile boolean miswait = true;
    /**
     * True while the password field shows plain text; showPassword flips it after swapping the
     * icon and the transformation.
     */
    private boolean mbDisplayFlg = false;
    private Context context;
    private SharedPreferences sp_roBotTpye;
    private EspWifiAdminSimple mWifiAdmin;
    private String deviceModel = "";
    private Button btn_search;
    private Button btn_edit;
    private WifiManager wifiManager;
    private TextView tv_roomba_name;
    private WifiDialog wifiDialog;
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();
    /**
     * SSID of the home network the phone returns to after configuring the robot. It holds the
     * typed name from searchDevice or, after CONNECT_WIFI, the quoted name from WifiInfo;
     * changeWifi and receiveIOCtrlData compare with contains, so either form works, e.g.
     * "\"Home\"" contains "Home".
     */
    private String before_ssid = "";
    private Thread ConnectWifiThread, SendConfigThread, ReconnectThread, ManualThread, lanSearchThread;
    /**
     * Prefix of the robot's own access point name: "CLEANBOT_" for the camera scan and
     * "CLOUDSBOT_" after Esptouch fails. It also picks the branch in connectWifi and is what
     * LANSEARCH looks for in the current SSID; initCamera empties it.
     */
    private String _ssid;
    private WifiDialog _wifiDialog;
    private Handler outOfTimeHandler = null;
    private IOTCamera mCamera = null;
    /**
     * Address of the found device, taken from the Esptouch result, the LAN search or the fixed
     * access-point address. initClient and sendConfig send to it; while it is null, sendControl
     * posts FAILED and the add image does nothing outside camera mode.
     */
    private String searched_camera_ip = null;
    /**
     * Network id to switch back to after configuration; -1 means none is recorded, which makes
     * runnable_sendInfo look the home network up by apSsid instead when isManual is set.
     */
    private int before_netWorkId = -1;
    private boolean isReconnectSuccess = false;
    private String apSsid, apBssid, apPassword;
    private TextView tv_wifi;
    /**
     * Entry from the device's own Wi-Fi scan whose name matched the home network; SENDING_INFO
     * stores it and runnable_sendInfo sends its SSID, mode and enctype back in the set-Wi-Fi
     * request.
     */
    private AVIOCTRLDEFs.SWifiAp sWifiAp = null;
    private WifiDialog failedDialog = null;
    private SelectModelDialog selectModelDialog_;
    /**
     * Becomes true once a LISTWIFIAP response contains the home network; while false, every
     * response without a match sends another list request.
     */
    private boolean isSearched = false;


    /**
     * Timeout in milliseconds, 180000 being three minutes. It delays runnable_outOfTime and is
     * handed to EsptouchTask as its time limit; every reset puts it back to the same value.
     */
    private int OUTTINE = 180000;

    /**
     * True once the user chose the system Wi-Fi settings from a prompt. It makes onActivityResult
     * post SENDING_INFO, lets the broadcast receiver refill the SSID field and send a success
     * broadcast to RECONNECT, and makes runnable_sendInfo find the home network by name.
     */
    private boolean isManual = false;
    /**
     * Reconnect attempts left: runnable_sendInfo sets it to 7, each RECONNECT that sees an empty
     * robot list spends one, and one that finds it at 0 posts FAILED.
     */
    private int retry_login = 0;
    private RoombaDialog roombaDialog_;
    /**
     * Codes handled by searchHandler. MANUAL_CONTROL doubles as the request code when the Wi-Fi
     * settings screen is opened, so onActivityResult can recognise that return.
     */
    private static final int FOUND_DEVICE = 0;
    private static final int ADDED_DEVICE = 1;
    private static final int SENDING_INFO = 2;
    private static final int LOADING_SHOW = 4;
    private static final int LOADING_DISMISS = 5;
    private static final int FAILED = 8;
    private static final int CONNECT_WIFI = 9;
    private static final int INTERRUPT = 10;
    private static final int MANUAL_CONTROL = 287;
    private static final int MANUAL_CONTROL_FORWARD = 303;
    private static final int TOAST_TIPS = 319;
    private static final int RECONNECT = 335;
    private static final int LANSEARCH = 351;
    /**
     * UID of the device found by the LAN search. Once set, lanSearch accepts only this UID, and
     * RECONNECT matches its last 12 characters against the robot ids in Global.mRobotList.
     */
    private String seached_camera_uid;

    /**
     * Set when the chosen model is the IOT camera; it routes Wi-Fi setup through the IOCtrl
     * session and changes how broadcasts, back presses and returns from settings are handled.
     */
    private boolean isIOTCamera;

    /**
     * Binds the layout views and sends clicks on the back row, search button, password toggle, add
     * image and edit button to onClick; mWifiAdmin, created here, supplies the current SSID and
     * BSSID to FillWiFiName and searchDevice.
     */
    public void initView() {
        mWifiAdmin = new EspWifiAdminSimple(this);
        ll_roomba = (LinearLayout) findViewById(R.id.ll_roomba);
        ll_tip = (LinearLayout) findViewById(R.id.ll_tip);
        ll_back = (LinearLayout) findViewById(R.id.ll_addRoomba_back);
        tv_wifi = (TextView) findViewById(R.id.ed_wifi);
        ed_wifi_password = (EditText) findViewById(R.id.ed_wifi_password);
        btn_search = (Button) findViewById(R.id.btn_add_roomba);
        btn_edit = (Button) findViewById(R.id.btn_edit);
        img_roomba = (ImageButton) findViewById(R.id.img_roomba);
        img_roomba_add = (ImageButton) findViewById(R.id.img_add_roomba);
        tv_roomba_name = (TextView) findViewById(R.id.tv_roomba_name);
        iv_show_password = (ImageView) findViewById(R.id.iv_show_password);


        ll_back.setOnClickListener(this);
        btn_search.setOnClickListener(this);
        iv_show_password.setOnClickListener(this);
        img_roomba_add.setOnClickListener(this);
        btn_edit.setOnClickListener(this);
    }

    /**
     * Builds the rename dialog; its callback writes the trimmed name into tv_roomba_name, which is
     * later read as the robot name for config messages, the IOTCamera and the saved preferences.
     */
    private void initDialog() {
        dialog = new EditDeviceDialog(this);
        dialog.setCancelable(true);
        dialog.setOnclickLisent(new EditDeviceDialog.ClickListent() {
            @Override
            public void setOnClickListen(String name) {
                // A blank or whitespace-only entry is ignored, so the label keeps its previous
                // name.
                if (!name.trim().equals("")) {
                    tv_roomba_name.setText(name.trim());
                }
            }
        });
    }

    /**
     * Creates the runnables and searchHandler that drive the flow; they must exist before onResume
     * and any click, since nearly every other method posts to searchHandler or to the timeout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_add_roomba);
        context = this;
        initDialog();
        // 初始化控件
        initView();
        // 初始化客户端通讯
        client = Client.newUdpClient();
        // The receiver is built around this activity, whose acceptMessageType and
        // onMessageReceived handle the device login notice; it is unregistered and the client
        // stopped in onDestroy.
        autoResponseMessageReceiver = new AutoResponseMessageReceiver(this);
        client.registerMessageReceiver(autoResponseMessageReceiver);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Failure dialog for the login error codes singled out in onMessageReceived; its only
        // button dismisses it and closes the activity.
        roombaDialog_ = new RoombaDialog(context, StringUtils.getString(R.string.roomba_add_failed_solution),StringUtils.getString(R.string.roomba_register_failed)+"\n"+StringUtils.getString(R.string.roomba_add_failed_solution)+StringUtils.getString(R.string.roomba_add_failed_300100_tip_2));
        roombaDialog_.setOneButton(StringUtils.getString(R.string.sure));
        roombaDialog_.setOnSureListener(new RoombaDialog.OnSureListener() {
            @Override
            public void OnPositiveListener() {
                roombaDialog_.dismiss();
                finish();
            }
        });
        // Posts FAILED once a stage has run for OUTTINE ms without being cancelled. Stages re-arm
        // it on outOfTimeHandler, and success, the manual fallback, INTERRUPT and onPause remove
        // it.
        runnable_outOfTime = new Runnable() {
            @Override
            public void run() {
                wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                searchHandler.sendEmptyMessage(FAILED);
            }
        };
        outOfTimeHandler = new Handler();
        // Runs on SendConfigThread, started by SENDING_INFO, and blocks for seconds at a time: it
        // sends the home network to the device, returns the phone to the home network, then starts
        // the reconnect loop that waits for the robot to log in.
        runnable_sendInfo = new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.obj = "正在为你的机器配置信息...";
                message.what = TOAST_TIPS;
                searchHandler.sendMessage(message);
                // Restarts the three-minute window for this stage; removing first keeps an earlier
                // pending copy from firing sooner.
                OUTTINE = 180000;
                outOfTimeHandler.removeCallbacks(runnable_outOfTime);
                outOfTimeHandler.postDelayed(runnable_outOfTime, OUTTINE);

                // Camera path: after a UDP config message, the set-Wi-Fi request goes out up to 5
                // times, 2 s apart, and the loop stops as soon as receiveIOCtrlData has seen the
                // response, so the wait is about 10 s at most.
                if (isIOTCamera) {
                    sendConfig(tv_roomba_name.getText().toString(), "camera");

                    // Cleared before the loop so a response left over from an earlier attempt is
                    // not taken as success.
                    set_wifi_ssid_succ = false;
                    for (int i = 0; i < 5; i++) {
                        mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
                                AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(sWifiAp.ssid,
                                        ed_wifi_password.getText().toString().getBytes(),
                                        sWifiAp.mode,
                                        sWifiAp.enctype));

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {

                        }
                        if (set_wifi_ssid_succ)
                            break;
                    }

                    // No response after five tries: MANUAL_CONTROL without text only removes the
                    // loading dialog and the timeout, and this run ends without switching back or
                    // reconnecting.
                    if (!set_wifi_ssid_succ) {
                        searchHandler.sendEmptyMessage(MANUAL_CONTROL);
                        return;
                    }
                } else {
                    // Non-camera path, reached after the manual switch. The device is addressed at
                    // the fixed access-point address and receives the config message over the UDP
                    // client. An HTTP GET to that address then carries SSID and PSW as query
                    // parameters, and its response is not inspected here.
                    searched_camera_ip = SmartHomeApplication.ROBOT_AP_ADDRESS;
                    sendControl(tv_roomba_name.getText().toString(), deviceModel);
                    SyncHttpClient syncHttpClient = new SyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.add("SSID", apSsid);
                    params.add("PSW", apPassword);
                    syncHttpClient.get(context, "http://" + SmartHomeApplication.ROBOT_AP_ADDRESS, params, new JsonHttpResponseHandler());
                }

                // Return the phone to the home network: use the recorded network id if there is
                // one; otherwise, after a manual switch, find the saved configuration named
                // apSsid, record it and switch to it. If neither applies the phone stays where it
                // is.
                if (before_netWorkId != -1 && !before_ssid.equals("")) {
                    changeWifi(wifiManager, before_netWorkId, before_ssid);
                } else if (isManual) {
                    isManual = false;
                    wifiManager.disconnect();
                    WifiConfiguration config = null;
                    List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
                    for (WifiConfiguration w : wifiConfigurations) {
                        // Strips the surrounding quotes saved configurations carry, so "\"Home\""
                        // becomes "Home" before the comparison with the typed name.
                        String configuredSsid = w.SSID.substring(1, w.SSID.length() - 1);
                        if (configuredSsid.equals(apSsid.trim())) {
                            config = w;
                            break;
                        }
                    }
                    if (config != null) {
                        before_netWorkId = config.networkId;
                        before_ssid = config.SSID;
                        changeWifi(wifiManager, config.networkId, apSsid);
                    }
                }
                // Arms seven reconnect retries and enables RECONNECT handling before the first
                // reconnect broadcast goes out, so an early reply is not ignored.
                retry_login = 7;
                is_relogining = true;
                sendReconnect();
            }
        };

        // Created on the main thread, so every case runs there and may touch views and dialogs;
        // worker threads and camera callbacks only post codes to it.
        searchHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Ends the automatic attempt by removing the loading dialog and the timeout.
                    // With text, a dialog offers a retry of the camera scan or the system Wi-Fi
                    // settings, whose return is handled in onActivityResult; without text nothing
                    // more is shown.
                    case MANUAL_CONTROL:
                        searchHandler.sendEmptyMessage(LOADING_DISMISS);
                        outOfTimeHandler.removeCallbacks(runnable_outOfTime);
                        if (msg.obj != null) {
                            searchHandler.sendEmptyMessage(LOADING_DISMISS);
                            wifiDialog = new WifiDialog(context, msg.obj.toString() + "\n");
                            wifiDialog.setCancelable(true);
                            wifiDialog.setOnSureListener(new WifiDialog.OnSureListener() {
                                @Override
                                public void onSure() {
                                    if (isIOTCamera) {
                                        searchHandler.sendEmptyMessage(LOADING_SHOW);
                                        scanIOTCamera();
                                    }
                                }
                            });
                            wifiDialog.setOnCancelListener(new WifiDialog.OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    // Marks the manual path before leaving for the settings
                                    // screen, since onActivityResult and runnable_sendInfo branch
                                    // on this flag.
                                    isManual = true;
                                    searchHandler.sendEmptyMessage(LOADING_SHOW);
                                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                    startActivityForResult(intent, MANUAL_CONTROL);
                                }
                            });
                            wifiDialog.show();
                        }
                        break;
                    case TOAST_TIPS:
                        if (!msg.obj.toString().equals(null)) {
                            Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case LOADING_SHOW:
                        if (mSearchDialog != null && mSearchDialog.isShowing()) {
                            break; // keep the one EsptouchAsyncTask shows: cancelling it stops EspTouch
                        }
                        mSearchDialog = new LoginProgressDialog(context,
                                StringUtils.getString(R.string.search_progress_hint));
                        mSearchDialog.setIndeterminate(false);
                        mSearchDialog.setCancelable(true);
                        mSearchDialog.show();
                        break;
                    // Always clears mSearchDialog; the registration dialog is closed only after an
                    // add attempt has set isSuccess.
                    case LOADING_DISMISS:
                        if (mSearchDialog != null) {
                            mSearchDialog.setCancelable(true);
                            if (mSearchDialog.isShowing()) {
                                mSearchDialog.dismiss();
                            }
                            mSearchDialog = null;
                        }
                        if (mProgressDialog != null && isSuccess) {
                            mProgressDialog.dismiss();
                        }
                        break;
                    case FOUND_DEVICE:
                        ll_tip.setVisibility(View.GONE);
                        ll_roomba.setVisibility(View.VISIBLE);
                        if (mSearchDialog != null && mSearchDialog.isShowing()) {
                            mSearchDialog.dismiss();
                            mSearchDialog = null;
                        }
                        break;
                    // Posted when the add image is tapped in camera mode: hides the device panel
                    // again and cancels the timeout while the IOCtrl exchange runs.
                    case ADDED_DEVICE:
                        ll_tip.setVisibility(View.VISIBLE);
                        ll_roomba.setVisibility(View.GONE);
                        outOfTimeHandler.removeCallbacks(runnable_outOfTime);
                        break;
                    // obj is the matched access point from receiveIOCtrlData, or null when
                    // onActivityResult starts the manual path, where runnable_sendInfo does not
                    // read it. A still-running SendConfigThread is interrupted before a new one
                    // starts.
                    case SENDING_INFO:
                        Log.d(TAG, "SENDING_INFO");
                        System.out.print("SENDING_INFO");
                        sWifiAp = (AVIOCTRLDEFs.SWifiAp) msg.obj;

                        if (SendConfigThread != null && SendConfigThread.isAlive()) {
                            SendConfigThread.interrupt();
                        }
                        SendConfigThread = new Thread(runnable_sendInfo);
                        SendConfigThread.start();
                        break;
                    // Needs the access point found by scanIOTCamera and a typed home SSID. The
                    // worker thread records the current network, joins the robot's access point
                    // and moves on to LANSEARCH; on failure it switches back, forgets the recorded
                    // network and asks for a manual switch.
                    case CONNECT_WIFI:
                        if (ap_result != null && apSsid.length() > 0) {
                            if (ConnectWifiThread != null && ConnectWifiThread.isAlive()) {
                                ConnectWifiThread.interrupt();
                            }
                            ConnectWifiThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    before_netWorkId = wifiManager.getConnectionInfo().getNetworkId();
                                    before_ssid = wifiManager.getConnectionInfo().getSSID();
                                    String s1 = before_ssid.substring(1, before_ssid.length() - 1);
                                    Message message = new Message();
                                    message.what = TOAST_TIPS;
                                    message.obj = "正在连接扫地机...";
                                    searchHandler.sendMessage(message);
                                    if (connectWifi(ap_result, _ssid, apPassword)) {
                                        searchHandler.sendEmptyMessage(LANSEARCH);
                                    } else {

                                        wifiManager.disconnect();
                                        changeWifi(wifiManager, before_netWorkId, before_ssid);
                                        // Forgetting the recorded network sends a later
                                        // runnable_sendInfo run to the by-name lookup of the
                                        // manual path instead.
                                        before_ssid = "";
                                        before_netWorkId = -1;
                                        Log.d(TAG, "切换失败" + wifiManager.getConnectionInfo().getSSID());
                                        Message manualMessage = new Message();
                                        manualMessage.what = MANUAL_CONTROL;
                                        manualMessage.obj = "未找到扫地机\n请确认听到 “热点建立完成” 语音后，等待2，3秒后重试\n或请手动切换到如下名称的Wi-Fi\n" + _ssid;
                                        searchHandler.sendMessage(manualMessage);
                                    }
                                }
                            });
                            ConnectWifiThread.start();
                        } else {
                            Log.d(TAG, "切换失败" + wifiManager.getConnectionInfo().getSSID());
                            Message message = new Message();
                            message.what = MANUAL_CONTROL;
                            message.obj = "未找到扫地机\n请确认听到 “热点建立完成” 语音后，等待2，3秒后重试\n或请手动切换到如下名称的Wi-Fi\n" + _ssid;
                            searchHandler.sendMessage(message);
                        }
                        break;
                    // A back press during the search ends here: initCamera resets all pairing
                    // state and threads before the toast.
                    case INTERRUPT:
                        initCamera();
                        outOfTimeHandler.removeCallbacks(runnable_outOfTime);
                        Toast.makeText(getApplicationContext(), "搜索中断", Toast.LENGTH_SHORT).show();
                        break;
                    // Shows the failure text, or a default one when obj is null, then resets the
                    // pairing state through initCamera.
                    case FAILED:
                        searchHandler.removeCallbacks(runnable_outOfTime);
                        Log.d(TAG, "retry = " + retry_login);
                        System.out.print("retry" + retry_login);
                        Toast.makeText(context, "FAILED", Toast.LENGTH_SHORT).show();
                        String failedText;
                        if (msg.obj != null) {
                            failedText = msg.obj.toString();
                        } else {
                            failedText = "添加扫地机失败\n请重置扫地机后再次添加...";
                        }
                        Log.d(TAG, failedText);
                        // A new dialog is made only when none is showing, so repeated FAILED
                        // messages reuse the visible one instead of stacking windows.
                        if (failedDialog == null || !failedDialog.isShowing()) {
                            failedDialog = new WifiDialog(context, failedText);
                        }
                        failedDialog.show();
                        failedDialog.setClickDismiss();
                        initCamera();
                        break;
                    // Handled only after runnable_sendInfo has set is_relogining. With robots in
                    // the list, camera mode finishes once an id ends in the same 12 characters as
                    // the found UID, and other modes finish at once. With an empty list it logs
                    // out, re-broadcasts the reconnect after 2 s and spends a retry, posting
                    // FAILED once none are left.
                    case RECONNECT:
                        Log.d(TAG, "RECONNECT");
                        if (is_relogining) {
                            try {
                                Log.d(TAG, "Global.mRobotList.size = " + Global.mRobotList.size());
                                if (Global.mRobotList.size() > 0) {
                                    if (isIOTCamera && seached_camera_uid != null) {
                                        for (int i = 0; i < Global.mRobotList.size(); i++) {
                                            String robot_uid = Global.mRobotList.get(i).getId();
                                            // Only the trailing 12 characters take part, so an id
                                            // and a UID that differ only in what comes before them
                                            // count as the same robot.
                                            robot_uid = robot_uid.substring(robot_uid.length() - 12);
                                            Log.d(TAG, "searchHandler - Global " + robot_uid);
                                            Log.d(TAG, "searchHandler - uid " + seached_camera_uid.substring(seached_camera_uid.length() - 12));
                                            if (seached_camera_uid.substring(seached_camera_uid.length() - 12).equals(robot_uid)) {
                                                Message message = new Message();
                                                message.what = TOAST_TIPS;
                                                message.obj = "请稍候......";
                                                searchHandler.sendMessage(message);
                                                isSuccess = true;
                                                Thread.sleep(1000);
                                                searchHandler.sendEmptyMessage(LOADING_DISMISS);
                                                outOfTimeHandler.removeCallbacks(runnable_outOfTime);
                                                // Stops the service's login task, when the service
                                                // exists, before the screen closes.
                                                if (SmartHomeApplication.rolliBotService != null) {
                                                    SmartHomeApplication.rolliBotService.cancelLoginTask();
                                                }
                                                finish();
                                            } else {
                                                isSuccess = false;
                                            }
                                        }
                                    } else {
                                        finish();
                                    }
                                } else if (retry_login > 0) {
                                    // Each retry is a logout followed, 2 s later, by another
                                    // reconnect broadcast; starting from 7 this allows seven
                                    // retries, and the next empty-list RECONNECT after them posts
                                    // FAILED.
                                    TcpClient.sendAsyncLogout();
                                    searchHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendReconnect();
                                        }
                                    }, 2000);
                                    retry_login--;
                                } else if (retry_login == 0) {
                                    searchHandler.sendEmptyMessage(FAILED);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Restarts the timeout and, only if the phone is now on the robot's access
                    // point, runs a LAN search on a worker thread unless one is still alive.
                    // Otherwise it drops the loading dialog and posts MANUAL_CONTROL without text.
                    case LANSEARCH:
                        searchHandler.sendEmptyMessage(LOADING_SHOW);
                        outOfTimeHandler.removeCallbacks(runnable_outOfTime);
                        outOfTimeHandler.postDelayed(runnable_outOfTime, OUTTINE);
                        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(AddRoomBaActivity.WIFI_SERVICE);
                        WifiInfo w = wifiManager.getConnectionInfo();
                        Log.d(TAG, "watching network change");
                        if (w.getSSID().contains(_ssid)) {
                            // 搜索线程仍在运行时不重复启动
                            if (lanSearchThread == null || !lanSearchThread.isAlive()) {
                                lanSearchThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Four search rounds; a null result means no device
                                        // answered.
                                        IOTSearchResult iotSearchResult = lanSearch(4);
                                        if (iotSearchResult != null) {
                                            Log.d(TAG, "LANSEARCH - " + iotSearchResult.uid);
                                            seached_camera_uid = iotSearchResult.uid;
                                            searched_camera_ip = iotSearchResult.ip;
                                            // Found: open a camera session to the UID and ask for
                                            // the device's Wi-Fi list; the reply arrives in
                                            // receiveIOCtrlData, which continues with
                                            // SENDING_INFO. isSearched is reset so that replies
                                            // without a match keep re-requesting.
                                            isSearched = false;
                                            mCamera = new IOTCamera(tv_roomba_name.getText().toString(), seached_camera_uid, "admin", "123456");
                                            mCamera.registerIOTCListener(AddRoomBaActivity.this);
                                            mCamera.connect(seached_camera_uid);
                                            mCamera.start(0, "admin", "123456");
                                            mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
                                        } else {
                                            // Nothing found: switch back to the recorded network
                                            // on this worker thread, then offer the manual switch.
                                            Log.d(TAG, "局域网机器搜索" + wifiManager.getConnectionInfo().getSSID());
                                            System.out.print("局域网机器搜索" + wifiManager.getConnectionInfo().getSSID());
                                            wifiManager.disconnect();
                                            changeWifi(wifiManager, before_netWorkId, before_ssid);
                                            Message message = new Message();
                                            message.what = MANUAL_CONTROL;
                                            message.obj = "未找到扫地机\n请确认听到 “热点建立完成” 语音后，等待2，3秒后重试\n或请手动切换到如下名称的Wi-Fi\n" + _ssid;
                                            searchHandler.sendMessage(message);
                                        }
                                    }
                                });
                                lanSearchThread.start();
                            }
                        } else {
                            searchHandler.sendEmptyMessage(LOADING_DISMISS);
                            searchHandler.sendEmptyMessage(MANUAL_CONTROL);
                        }
                        break;
                }
            }
        };

    }

    /**
     * 初始化客户端
     *
     * @throws IOException
     */
    private void initClient() throws IOException {
        // A running client is stopped first so the new remote address, port 10069 on the found
        // device, takes effect on start.
        if (client.isStarted()) {
            client.stop();
        }
        client.setRemoteAddress(new InetSocketAddress(searched_camera_ip, 10069));
        client.start();
    }

    /**
     * 根据当前连接的wifi的ssid自动填充
     */
    private void FillWiFiName() {
        // Puts the current network name into the SSID field with the password saved under that
        // name by searchDevice or the Esptouch task. In camera mode a network containing
        // "CLOUDSBOT_" is not taken; with no connection outside camera and manual mode the field
        // is cleared and the user told to connect.
        String apSsid = mWifiAdmin.getWifiConnectedSsid();
        if (apSsid != null && !isIOTCamera) {
            if (tv_wifi.getText() != apSsid) {
                tv_wifi.setText(apSsid);
                String password = SharedPreferenceUtils.getPrefString(this,
                        apSsid, "");
                ed_wifi_password.setText(password.trim());
            }
        } else if (apSsid != null && isIOTCamera && !apSsid.contains("CLOUDSBOT_")) {
            if (tv_wifi.getText() != apSsid) {
                tv_wifi.setText(apSsid);
                String password = SharedPreferenceUtils.getPrefString(this,
                        apSsid, "");
                ed_wifi_password.setText(password.trim());
            }
        } else if (!isIOTCamera && !isManual) {
            tv_wifi.setText("");
            Toast.makeText(getApplicationContext(),
                    StringUtils.getString(R.string.connect_wifi_hint),
                    Toast.LENGTH_SHORT).show();
            if (mSearchDialog != null) {
                mSearchDialog.dismiss();
            }
        }
    }

    /**
     * 发送config
     *
     * @param name
     * @param model
     */
    public boolean sendConfig(String name, String model) {
        // Binds local UDP port 10068 and makes up to 10 attempts, each sending the XML config to
        // port 10069 on the device and then waiting 300 ms for a reply. Returns true on the first
        // reply containing both "OK" and "CONFIG_RSP", otherwise false after all tries (about 3 s
        // of waiting) or when the port cannot be bound.
        DatagramSocket client = null;
        try {
            client = new DatagramSocket(10068);
            for (int i = 0; i < 10; i++) {
                try {
                    InetAddress serverAddress = InetAddress
                            .getByName(searched_camera_ip);
                    com.jokoin.client.protocol.Message req = ClientHelp.createConfigMessage(name, model);
                    byte[] data = ProtocolXmlTool.renderToXml(req).getBytes("UTF-8");

                    DatagramPacket datagramPacket = new DatagramPacket(data, data.length, serverAddress, 10069);
                    client.send(datagramPacket);
                } catch (Exception e) {
                    // A failed send is only logged; the attempt still waits for a reply before the
                    // next try.
                    Log.e("sendConfig", e.toString());
                }

                // setSoTimeout(int timeout) 设置超时时间
                byte[] buffer = new byte[1024];
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                try {
                    client.setSoTimeout(300);
                    client.receive(datagramPacket); //receiver the packets;
                    String tmpResult = new String(datagramPacket.getData(), datagramPacket.getOffset(),
                            datagramPacket.getLength());

                    if (tmpResult.contains("OK") && tmpResult.contains("CONFIG_RSP")) {
                        return true;
                    } else {
                        Log.d("sendConfig", tmpResult);
                    }
                } catch (IOException e) {
                    Log.e("sendConfig", e.toString());
                }
            }

        } catch (SocketException e) {
            Log.e("sendConfig", e.toString());
        } finally {
            // Closing the socket whatever happened frees port 10068 for the next call.
            if (client != null) {
                client.close();
            }
        }
        return false;
    }

    /**
     * 发送请求
     *
     * @param name
     * @param model
     */
    public void sendControl(String name, String model) {
        // Sends the config message through the shared client, trying up to 3 times with a 3000 ms
        // reply wait each and returning on the first attempt that does not time out; after three
        // timeouts it returns silently. Without a found address it posts FAILED instead, and a
        // failing client start is only printed.
        try {
            if (searched_camera_ip != null) {
                // 初始化客户端
                initClient();
                com.jokoin.client.protocol.Message req = ClientHelp.createConfigMessage(name, model);
                for (int i = 0; i < 3; i++) {
                    try {
                        client.sendMessage(req, 3000);
                        return;
                    } catch (RequestTimeOutException e) {
                    }
                }
            } else {
                searchHandler.sendEmptyMessage(FAILED);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the reconnect action; in camera and manual mode the ADDROOMBA_SUCCESS broadcast
     * that may follow is turned into RECONNECT by mReceiver.
     */
    public void sendReconnect() {
        Log.d(TAG, "sendReconnect");
        System.out.print("sendReconnect");
        Intent intent = new Intent();
        intent.setAction("com.ralmenix.android.action.RECONNECT");
        sendBroadcast(intent);
    }

    /**
     * 远程设备登陆成功的回调
     */
    @Override
    public Object acceptMessageType() {
        // The message type this receiver asks to be handed: the device login notice.
        return "MSG_DEV_NOTIFY_REQ";
    }

    /**
     * Handles the device login notice on the main thread. Error code "0" with a DEVICE_ID stores
     * the robot name under the device id and the model under "name-id", then cancels the timeout
     * and broadcasts a reconnect. Any other code stops the attempt: codes containing "3001" (such
     * as "300100"), "-1" or "101100" open roombaDialog_, the rest a toast.
     */
    @Override
    public void onMessageReceived(MessageDispatcher dispatcher,
                                  com.jokoin.client.protocol.Message message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Body loginBody = message.getBody("LOGIN_RET");
                Body devicdBody = message.getBody("DEVICE_ID");
                Toast.makeText(context, "请稍候......", Toast.LENGTH_SHORT).show();
                if (loginBody != null) {
                    String code = loginBody.getAttribute("ErrorCode");
                    Log.d(TAG, "设备登录成功的code==" + code);
                    if (code.equals("0")) {
                        miswait = false;
                        // A success code without a DEVICE_ID body stops waiting but neither
                        // cancels the timeout nor reconnects.
                        if (devicdBody != null) {
                            try {
                                Thread.sleep(1000); // 延迟1秒
                                String device_id = devicdBody.getText();
                                if (!StringUtils.isBlank(device_id)) {
                                    // 存登录成功的
                                    SharedPreferenceUtils.setPrefString(AddRoomBaActivity.this, device_id,
                                            tv_roomba_name.getText().toString());
                                    // The preference file is named from the label and the id, e.g.
                                    // "Robovac-" followed by the id, and holds the chosen model
                                    // under "type".
                                    setSp_roBotTpye(tv_roomba_name.getText().toString() + "-" + device_id, deviceModel);
                                }
                                Log.d(TAG, "成功");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                // Runs even when the sleep is interrupted, so after a success the
                                // timeout is always cleared and the reconnect always sent.
                                outOfTimeHandler.removeCallbacks(runnable_outOfTime);
                                sendReconnect();
                            }
                        }
                     } else {
                        outOfTimeHandler.removeCallbacks(runnable_outOfTime);
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        searchHandler.sendEmptyMessage(LOADING_DISMISS);
                        if (code.contains("3001") || code.equals("-1") || code.equals("101100")) {
                            if (!roombaDialog_.isShowing()) {
                                roombaDialog_.show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), StringUtils.getString(R.string.roomba_register_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * 设置按钮的点击回调
     */
    @Override
    public void onClick(View v) {
        // The search button asks for the model first and only then runs searchDevice. The add
        // image registers a device already found: outside camera mode through the UDP client, in
        // camera mode by opening a camera session and requesting its Wi-Fi list.
        switch (v.getId()) {
            case R.id.ll_addRoomba_back:
                finish();
                break;
            case R.id.iv_show_password:
                showPassword();
                break;
            case R.id.btn_add_roomba:
                selectModelDialog_ = new SelectModelDialog(this);
                selectModelDialog_.setCancelable(true);
                selectModelDialog_.show();
                selectModelDialog_.setSelectModel(new SelectModelDialog.SelectModel() {
                    @Override
                    public void setOnselectModel(String model) {
                        deviceModel = model;
                        searchHandler.sendEmptyMessage(LOADING_SHOW);
                        searchDevice();
                    }
                });
                break;
            case R.id.btn_edit:
                dialog.show();
                dialog.setRoombaNmae(tv_roomba_name.getText().toString());
                break;
            case R.id.img_add_roomba:
                if (searched_camera_ip != null && !isIOTCamera) {
                    // Set before registering so LOADING_DISMISS and the success and failure
                    // broadcasts may close the registration dialog.
                    isSuccess = true;
                    new AsynsendConfig().execute();
                } else if (isIOTCamera && seached_camera_uid != null) {
                    searchHandler.sendEmptyMessage(ADDED_DEVICE);
                    mCamera = new IOTCamera(tv_roomba_name.getText().toString(), seached_camera_uid, "admin", "123456");
                    mCamera.registerIOTCListener(AddRoomBaActivity.this);
                    mCamera.connect(seached_camera_uid);
                    mCamera.start(0, "admin", "123456");
                    isSearched = false;
                    mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Needs a logged-in account, a typed SSID and a non-blank password and BSSID; with a blank
     * password or BSSID it does nothing. It records the current network to return to, then picks
     * the path by model: the camera scan, a manual-switch prompt for R16_PI, or Esptouch for every
     * other model.
     */
    private void searchDevice() {
        if (SmartHomeApplication.loginUserInfo.getAccount() != null){
            apSsid = tv_wifi.getText().toString();
            if (!StringUtils.isBlank(apSsid)) {
                before_netWorkId = wifiManager.getConnectionInfo().getNetworkId();
                before_ssid = apSsid;
                apPassword = ed_wifi_password.getText().toString();
                apBssid = mWifiAdmin.getWifiConnectedBssid();
                if (apPassword != null && apBssid != null && !apPassword.trim().equals("") && !apBssid.trim().equals("")) {
                    if (deviceModel.equals(StringUtils.getString(R.string.model_iotcamera))) {
                        SharedPreferenceUtils.setPrefString(this, apSsid, apPassword);
                        // initCamera clears isIOTCamera, so it must run before the flag is set;
                        // is_relogining stays false until runnable_sendInfo enables reconnect
                        // handling.
                        initCamera();
                        Camera.init();
                        isIOTCamera = true;
                        is_relogining = false;
                        scanIOTCamera();
                    } else if (deviceModel.equals("R16_PI")) {
                        Message message = new Message();
                        message.what = MANUAL_CONTROL;
                        message.obj = "请手动切换到如下名称的Wi-Fi\n" +
                                "CLOUDSBOT_\n" +
                                "密码为\n" +
                                "YHbot2015";
                        searchHandler.sendMessage(message);
                    } else {
                        OUTTINE = 180000;
                        isIOTCamera = false;
                        isManual = false;
                        new EsptouchAsyncTask().execute(apSsid, apBssid, apPassword);
                    }
                }
            } else {
                Toast.makeText(this, StringUtils.getString(R.string.connect_wifi_hint), Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(getApplicationContext(), "网络出现波动，请重新登录", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns every pairing field to its starting value and restores the default name. It also
     * interrupts the connect, config and reconnect threads, closes the Wi-Fi prompts and the
     * loading dialog, and cancels the timeout. Used before a camera search and on INTERRUPT and
     * FAILED.
     */
    private void initCamera() {
        OUTTINE = 180000;
        tv_roomba_name.setText("Robovac");
        _ssid = "";
        isManual = false;
        isIOTCamera = false;
        seached_camera_uid = null;
        searched_camera_ip = null;
        sWifiAp = null;
        before_netWorkId = -1;
        before_ssid = "";
        isSearched = false;
        if (ConnectWifiThread != null && ConnectWifiThread.isAlive()) {
            ConnectWifiThread.interrupt();
        }
        if (SendConfigThread != null && SendConfigThread.isAlive()) {
            SendConfigThread.interrupt();
        }
        if (ReconnectThread != null && ReconnectThread.isAlive()) {
            ReconnectThread.interrupt();
        }
        if (wifiDialog != null) {
            if (wifiDialog.isShowing()) {
                wifiDialog.dismiss();
            }
            wifiDialog = null;
        }
        if (_wifiDialog != null) {
            if (_wifiDialog.isShowing()) {
                _wifiDialog.dismiss();
            }
            _wifiDialog = null;
        }
        searchHandler.sendEmptyMessage(LOADING_DISMISS);
        outOfTimeHandler.removeCallbacks(runnable_outOfTime);
        SendConfigThread = null;
        ManualThread = null;
    }

    /**
     * Turns Wi-Fi on, requests a scan and reads the available results; the first whose SSID
     * contains "CLEANBOT_" becomes ap_result. Any non-empty list posts CONNECT_WIFI, which handles
     * a missing match itself; an empty list cancels the timeout and offers the manual switch.
     */
    private void scanIOTCamera() {
        _ssid = "CLEANBOT_";
        wifiManager = (WifiManager) getApplicationContext().getSystemService(AddRoomBaActivity.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        wifiManager.startScan();
        // getScanResults returns the last completed scan, which can predate the startScan call
        // just made.
        scanResults = wifiManager.getScanResults();
        ap_result = null;
        searchHandler.sendEmptyMessage(LOADING_SHOW);
        outOfTimeHandler.postDelayed(runnable_outOfTime, OUTTINE);
        if (scanResults.size() > 0) {
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.contains(_ssid)) {
                    ap_result = scanResult;
                    break;
                }
            }
            scanResults.clear();
            searchHandler.sendEmptyMessage(CONNECT_WIFI);
        } else if (scanResults.size() == 0) {
            outOfTimeHandler.removeCallbacks(runnable_outOfTime);
            searchHandler.sendEmptyMessage(LOADING_DISMISS);
            Message message = new Message();
            message.what = MANUAL_CONTROL;
            message.obj = "未找到扫地机\n请确认听到 “热点建立完成” 语音后，等待2，3秒后重试\n或请手动切换到如下名称的Wi-Fi\n" + _ssid;
            searchHandler.sendMessage(message);
        }
    }

    private boolean removeWifi(String targetSSID) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                AddRoomBaActivity.WIFI_SERVICE);
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration w : wifiConfigurations) {
            String configuredSsid = w.SSID.replace("\"", "");
            if (configuredSsid.contains(targetSSID)) {
                wifiManager.removeNetwork(w.networkId);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a configuration for the robot's access point: open for "CLEANBOT_", WPA-PSK with the
     * quoted password for "CLOUDSBOT_". Each saved network containing the prefix is removed first
     * so an older entry cannot win. After adding, it reconnects to the new id and checks the SSID
     * once a second, up to 10 times, returning true once it equals the access point's name with
     * quotes dropped.
     */
    private boolean connectWifi(ScanResult ap, String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        switch (ssid) {
            case "CLEANBOT_":
                config.SSID = ap.SSID;
                config.BSSID = ap.BSSID;
                config.priority = 40;
                config.wepTxKeyIndex = 0;
                config.status = WifiConfiguration.Status.CURRENT;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case "CLOUDSBOT_":
                config.SSID = ap.SSID;
                config.BSSID = ap.BSSID;

                config.preSharedKey = "\"" + password + "\"";
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.status = WifiConfiguration.Status.ENABLED;
                break;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                AddRoomBaActivity.WIFI_SERVICE);
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration w : wifiConfigurations) {
            String configuredSsid = w.SSID.replace("\"", "");
            if (configuredSsid.contains(ssid)) {
                wifiManager.removeNetwork(w.networkId);
            }
        }
        int res = -1;
        res = wifiManager.addNetwork(config);
        // addNetwork returns -1 when the configuration is rejected; the method then returns false
        // without touching the current connection.
        if (res != -1) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(res, true);
            wifiManager.reconnect();
            for (int i = 0; i < 10; i++) {
                WifiInfo wi = wifiManager.getConnectionInfo();
                String connectedSsid = wi.getSSID().replace("\"", "");
                String apssid = ap.SSID.replace("\"", "");
                if (connectedSsid.equals(apssid)) {
                    return true;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }
        return false;
    }

    /**
     * commit writes synchronously, so the type is stored before the login handler goes on to
     * reconnect.
     */
    private void setSp_roBotTpye(String name, String type) {
        sp_roBotTpye = getSharedPreferences(name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp_roBotTpye.edit();
        editor.putString("type", type);
        editor.commit();
    }

    /**
     * Keeps the screen on through a window flag while the activity is started; onStop clears it.
     */
    private void acquireWakeLock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStart() {
        acquireWakeLock();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Drops the search dialog whenever the activity stops being visible.
        searchHandler.sendEmptyMessage(LOADING_DISMISS);
        releaseWakeLock();
        super.onStop();
    }

    @Override
    public void onResume() {
        // Receivers are registered only while resumed, and the SSID field is refilled on each
        // return, for instance after changing networks in the settings screen.
        super.onResume();
        registerReceivers();
        FillWiFiName();
    }

    @Override
    protected void onPause() {
        // Leaving the screen cancels the pending timeout, so time spent in another activity is not
        // counted against the attempt.
        super.onPause();
        unregisterReceivers();
        outOfTimeHandler.removeCallbacks(runnable_outOfTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消接收
        client.unregisterMessageReceiver(autoResponseMessageReceiver);
        // 停止客户端
        client.stop();
    }

    /**
     * 注册订阅消息
     */
    private void registerReceivers() {
        // Pairing results and connection state arrive as broadcasts; the Wi-Fi state action lets
        // the SSID field follow network changes in manual mode.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralmenix.android.action.ADDROOMBA_SUCCESS");
        filter.addAction("com.ralmenix.android.action.ADDROOMBA_FAILED");
        filter.addAction("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS");
        filter.addAction("com.ralmenix.android.action.ACTION_DISCONNECTED");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mReceiver, filter);
    }

    /**
     * 取消订阅消息
     */
    private void unregisterReceivers() {
        unregisterReceiver(mReceiver);
    }

    /**
     * 订阅消息的广播接收器
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // ADDROOMBA_SUCCESS goes to the reconnect check in camera and manual mode and closes the
        // screen otherwise; ADDROOMBA_FAILED closes it with a toast only in the plain Esptouch
        // path. The connection actions update the application's connectState flag.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.ralmenix.android.action.ADDROOMBA_SUCCESS")) {
                if (isIOTCamera || isManual) {
                    searchHandler.sendEmptyMessage(RECONNECT);
                } else {
                    if (mProgressDialog != null && isSuccess) {
                        mProgressDialog.dismiss();
                    }
                    finish();
                }
            } else if (action.equals("com.ralmenix.android.action.ADDROOMBA_FAILED")) {
                // 扫地机添加失败
                if (!isIOTCamera && !isManual) {
                    if (mProgressDialog != null && isSuccess) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), StringUtils.getString(R.string.reconnect_fail), Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
            } else if (action.equals("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS") && !isIOTCamera) {
                SmartHomeApplication.connectState = true;
            }
            // A separate if rather than part of the chain above, so ACTION_CONNECTED_SUCCESS both
            // updates connectState and can refill the SSID field.
            if (action.equals("com.ralmenix.android.action.ACTION_DISCONNECTED")) {
                SmartHomeApplication.connectState = false;
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS")) {
                if (!isIOTCamera && isManual)
                    FillWiFiName();
            }
        }
    };
    private Runnable runnable_outOfTime;
    /**
     * Gates RECONNECT handling: set in runnable_sendInfo before the first reconnect broadcast and
     * cleared when a camera search starts.
     */
    private boolean is_relogining = false;
    private Runnable runnable_sendInfo;
    private Handler searchHandler;
    /**
     * Set when an add attempt starts or a RECONNECT match succeeds; only then do LOADING_DISMISS
     * and the broadcasts close the registration dialog.
     */
    private volatile boolean isSuccess = false;
    /**
     * First scan result whose SSID contains the camera prefix, or null when scanIOTCamera found
     * none; CONNECT_WIFI falls back to the manual prompt on null.
     */
    private ScanResult ap_result = null;
    /**
     * Written by the camera callback on SETWIFI_RESP and polled by the retry loop in
     * runnable_sendInfo.
     */
    private boolean set_wifi_ssid_succ = false;

    /**
     * Toggles between plain and masked password text; postInvalidate redraws the field.
     */
    private void showPassword() {
        if (!mbDisplayFlg) {
            iv_show_password.setImageResource(R.drawable.ic_show_password);
            ed_wifi_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            iv_show_password.setImageResource(R.drawable.ic_show_password_s);
            ed_wifi_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        mbDisplayFlg = !mbDisplayFlg;
        ed_wifi_password.postInvalidate();
    }

    /**
     * Back stops the timeout and the worker threads. During registration it reports the stopped
     * search through INTERRUPT and then FAILED. Outside camera mode it closes the screen; in
     * camera mode it resets the search and, if a Wi-Fi prompt is open, only closes that prompt and
     * consumes the key, otherwise it closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            outOfTimeHandler.removeCallbacks(runnable_outOfTime);
            if (ConnectWifiThread != null && ConnectWifiThread.isAlive()) {
                ConnectWifiThread.interrupt();
            }
            if (SendConfigThread != null && SendConfigThread.isAlive()) {
                SendConfigThread.interrupt();
            }
            if (ReconnectThread != null && ReconnectThread.isAlive()) {
                ReconnectThread.interrupt();
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                searchHandler.sendEmptyMessage(INTERRUPT);
                Message m = new Message();
                m.what = FAILED;
                m.obj = "搜索已停止";
                searchHandler.sendMessage(m);
            } else {
                if (!isIOTCamera) {
                    finish();
                } else {
                    searchHandler.sendEmptyMessage(INTERRUPT);
                    if (wifiDialog != null) {
                        if (wifiDialog.isShowing()) {
                            wifiDialog.dismiss();
                        }
                        wifiDialog = null;
                        return true;
                    } else if (_wifiDialog != null) {
                        if (_wifiDialog.isShowing()) {
                            _wifiDialog.dismiss();
                        }
                        _wifiDialog = null;
                        return true;
                    } else {
                        finish();
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back from the Wi-Fi settings opened by MANUAL_CONTROL. Only if the phone is now on a robot
     * access point does it close the prompt and continue, with LANSEARCH in camera mode or
     * SENDING_INFO in manual mode; otherwise nothing is posted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANUAL_CONTROL) {
            WifiInfo w = wifiManager.getConnectionInfo();
            if (w.getSSID().contains("CLEANBOT_") || w.getSSID().contains("CLOUDSBOT_")) {
                if (wifiDialog != null && wifiDialog.isShowing()) {
                    wifiDialog.dismiss();
                }
                wifiDialog = null;
                searchHandler.sendEmptyMessage(LOADING_SHOW);
                if (isIOTCamera) {
                    searchHandler.sendEmptyMessage(LANSEARCH);
                } else if (isManual) {
                    searchHandler.sendEmptyMessage(SENDING_INFO);
                }
            }
        }
    }

    /**
     * The frame, session, channel and extra-info callbacks are not needed while pairing and do
     * nothing.
     */
    @Override
    public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {

    }

    @Override
    public void receiveExtraInfo(Camera camera, int sessionChannel, int eventType, int recvFrame, int dispFrame) {

    }

    /**
     * Runs on the camera's callback thread and only posts to searchHandler. SETWIFI_RESP sets the
     * flag the config loop waits for, and LISTWIFIAP_RESP is parsed to find the home network in
     * the device's own scan.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        if (avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP) {
            set_wifi_ssid_succ = true;
        }

        if (avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP) {
            // Payload: a 4-byte little-endian count, then count records of SWifiAp.getTotalSize()
            // bytes, each a 32-byte zero-padded SSID followed by mode, enctype, signal and status
            // bytes.
            int cnt = Packet.byteArrayToInt_Little(data, 0);
            int size = AVIOCTRLDEFs.SWifiAp.getTotalSize();
            // An empty list or a payload under 40 bytes is dropped without a new request.
            if (cnt <= 0 || data.length < 40)
                return;

            int position = 4;
            for (int i = 0; i < cnt; i++) {
                byte[] ssid = new byte[32];

                // Record i starts at 4 + i * size; with a record size s, record 2's SSID starts at
                // 4 + 2s and its mode byte at 4 + 2s + 32.
                System.arraycopy(data, i * size + position, ssid, 0, 32);
                // The length runs to the first zero byte, capped at 32, so the padding is cut off.
                int ssidLength = 0;
                for (int j = 0; j < 32; j++) {
                    if (ssid[j] == 0) {
                        break;
                    }
                    ssidLength++;
                }
                byte[] trimmedSsid = new byte[ssidLength];
                System.arraycopy(data, i * size + position, trimmedSsid, 0, ssidLength);
                try {
                    Log.d(TAG, " receiveIOCtrlData " + new String(trimmedSsid));
                    // The first record whose name is contained in before_ssid wins, e.g.
                    // before_ssid "Office-2" is matched by an earlier "Office" entry, and later
                    // records are not checked.
                    if (before_ssid.contains(new String(trimmedSsid, "UTF-8"))) {
                        byte mode = data[i * size + position + 32];
                        byte enctype = data[i * size + position + 33];
                        byte signal = data[i * size + position + 34];
                        byte status = data[i * size + position + 35];

                        isSearched = true;
                        Message message = new Message();
                        AVIOCTRLDEFs.SWifiAp sWifiAp = new AVIOCTRLDEFs.SWifiAp(trimmedSsid, mode, enctype, signal, status);
                        message.obj = sWifiAp;
                        message.what = SENDING_INFO;
                        searchHandler.sendMessage(message);
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // No match in this list: ask again, and the next reply repeats the check.
            if (!isSearched) {
                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
            }
        }
    }

    /**
     * Blocks for up to about 15 s, so every caller here runs it on a worker thread. It makes up to
     * 10 rounds of disconnect, a 1 s wait, enabling the target network while disabling the others,
     * a 0.5 s wait and a check that the current SSID contains ssid, returning true on the first
     * match.
     */
    private boolean changeWifi(WifiManager wifiManager, int networkId, String ssid) {
        for (int i = 0; i < 10; i++) {
            try {
                wifiManager.disconnect();
                Thread.sleep(1000);
                wifiManager.enableNetwork(networkId, true);
                Thread.sleep(500);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String connectedSsid = wifiInfo.getSSID();
                if (connectedSsid.contains(ssid)) {
                    return true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs up to retry_num LAN search rounds. With a UID already known only that device is
     * accepted; with none set the first responder is taken. An empty round waits 200 ms, a round
     * with only other devices retries at once, and null comes back when every round misses.
     */
    private IOTSearchResult lanSearch(int retry_num) {
        List<IOTSearchResult> results = new ArrayList<IOTSearchResult>();
        Log.d(TAG, "lanSearch into " + " " + wifiManager.getConnectionInfo().getSSID());
        System.out.print("lanSearch into " + " " + wifiManager.getConnectionInfo().getSSID());
        for (int i = 0; i < retry_num; i++) {
            st_LanSearchInfo[] arrResp = Camera.SearchLAN();

            if (arrResp != null && arrResp.length > 0) {
                for (st_LanSearchInfo info : arrResp) {
                    String uid = new String(info.UID);

                    if (seached_camera_uid != null && seached_camera_uid.equals(uid)) {
                        results.add(new IOTSearchResult(new String(info.UID), new String(info.IP)));
                        return results.get(0);
                    } else if (seached_camera_uid == null) {
                        results.add(new IOTSearchResult(new String(info.UID), new String(info.IP)));
                        return results.get(0);
                    }
                }


            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        return null;

    }

    /**
     * Registers a device found by Esptouch. onPreExecute shows the registration dialog and a 50 s
     * guard, and doInBackground sends the config message; the outcome arrives through
     * onMessageReceived and the broadcasts.
     */
    public class AsynsendConfig extends AsyncTask<Void, Void, Void> {

        private String robot_name;

        @Override
        protected void onPreExecute() {
            // The dialog is made once and reused; its dismiss listener marks the attempt as no
            // longer able to time out.
            if (mProgressDialog == null) {
                mProgressDialog = new LoginProgressDialog(AddRoomBaActivity.this,
                        StringUtils.getString(R.string.register_progress_hint));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        misOuttime = true;
                        miswait = false;
                    }
                });
            }
            // The name is read here because doInBackground runs off the main thread.
            robot_name = tv_roomba_name.getText().toString().trim();
            mProgressDialog.show();
            misOuttime = false;
            // After 50000 ms, if the dialog was never dismissed, it is closed, a timeout toast
            // shown and the event logged to the cloud with the current SSID.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!misOuttime) {
                        mProgressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), StringUtils.getString(R.string.register_outtime),
                                Toast.LENGTH_SHORT).show();
                        AutoLayoutActivity.SentLogToCloud("Register", "roomba register out time ", mWifiAdmin.getWifiConnectedSsid(),
                                deviceSeival, null);

                    }
                }
            }, 50000);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // 发送配置
            sendControl(robot_name, deviceModel);
            return null;
        }

    }


    /**
     * 设置wifi密码
     */
    public class EsptouchAsyncTask extends AsyncTask<String, Void, IEsptouchResult> {
        /**
         * Runs an Esptouch broadcast of the home network's SSID, BSSID and password and either
         * keeps the device's reported address or falls back to the manual prompt.
         */
        private EsptouchTask mEsptouchTask = null;
        private boolean mInterrupt = false;
        private String password;

        @Override
        protected void onPreExecute() {
            Log.d("vivid", "搜索准备！");
            // onClick posts LOADING_SHOW and then calls searchDevice, whose execute runs this
            // method at once, before that message is handled; so this branch creates the dialog
            // and attaches the listener whose dismissal interrupts the running EsptouchTask.
            if (mSearchDialog == null || !mSearchDialog.isShowing()) {
                mSearchDialog = new LoginProgressDialog(AddRoomBaActivity.this,
                        StringUtils.getString(R.string.search_progress_hint));
                mSearchDialog.setIndeterminate(false);
                mSearchDialog.setCancelable(true);
                mSearchDialog.show();
                mSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mInterrupt = true;
                        if (mEsptouchTask != null) {
                            Log.d("vivid", "搜索中断！");
                            mEsptouchTask.interrupt();
                        }
                    }
                });
            }
        }

        @Override
        protected IEsptouchResult doInBackground(String... params) {
            IEsptouchResult result = null;
            // Skipped when the dialog was already dismissed; result stays null then, and
            // onPostExecute tests mInterrupt before reading it.
            if (!mInterrupt) {
                Log.d("vivid", "搜索中！");
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                password = apPassword;
                // The task gets OUTTINE as its time limit, and this background thread waits in
                // executeForResult for the outcome.
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, OUTTINE, AddRoomBaActivity.this);
                result = mEsptouchTask.executeForResult();
            }
            return result;
        }

        @Override
        protected void onPostExecute(IEsptouchResult result) {
            if (mSearchDialog != null && mSearchDialog.isShowing()) {
                mSearchDialog.dismiss();
            }
            // Nothing more happens after an interruption or a cancelled result.
            if (!mInterrupt && !result.isCancelled()) {
                // Success: the password is saved under the typed SSID for FillWiFiName, the device
                // address is kept for the add image, and the device panel is shown.
                if (result.isSuc()) {
                    String apSsid = tv_wifi.getText().toString();
                    SharedPreferenceUtils.setPrefString(AddRoomBaActivity.this, apSsid, password);
                    Log.d(TAG, result.getInetAddress().getHostAddress());
                    searched_camera_ip = result.getInetAddress().getHostAddress();
                    ll_tip.setVisibility(View.GONE);
                    ll_roomba.setVisibility(View.VISIBLE);
                } else {
                    // Failure: the target prefix becomes "CLOUDSBOT_" and the user is asked to
                    // join the robot's access point; if they open the settings, onActivityResult
                    // continues the manual path.
                    Log.d("vivid", "搜索失败！");
                    _ssid = "CLOUDSBOT_";
                    Message message = new Message();
                    message.what = MANUAL_CONTROL;
                    message.obj = "未找到扫地机\n请手动切换到如下名称的Wi-Fi\n" +
                            _ssid +
                            "\n密码为\n" +
                            "YHbot2015";
                    searchHandler.sendMessage(message);
                }
            }
        }
    }
}

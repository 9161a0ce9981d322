/*
 * Drives the home screen for one robot taken from Global.mRobotList: button, seek-bar and dialog
 * input become hex command strings sent through TcpClient, and the state, power and water-tank
 * views are redrawn when updateUI delivers a RobotInfoBean with the same id. Most robot commands
 * pass through uiUpdateHandler's Sending_Command case, which also queues follow-up sends and a
 * timed progress dialog. When the robot type names a camera, it inflates a camera layout, connects
 * an IOTCamera whose session and channel results drive iotcameraHandler, and starts a PiPanoSDK
 * preview. A background thread relays bytes between a loopback socket the SDK connects to and the
 * camera's IO control channel, and responses come back through receiveIOCtrlData. Several fields
 * are static, so camera, monitor, layout and area-command state is shared across fragment
 * instances until onDestroy clears the camera pair.
 */
package com.ralmenix.android.roomba.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.Util.YHCmd;
import com.ralmenix.android.aulayout.AutoLinearLayout;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.iotcamera.IOTCamera;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyReq;
import com.ralmenix.android.roomba.widget.ChangeModeDialog;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.pi.pipanosdk.PiPanoSDK;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MRegisterMonitiorListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own listener for clicks, the seek bar, camera session callbacks, the monitor and the
 * three PiPanoSDK callbacks, so each of those events arrives on a method of this class.
 */
public class HomeFragment extends BaseMainFragment implements View.OnClickListener,
        IRegisterIOTCListener, MRegisterMonitiorListener, SeekBar.OnSeekBarChangeListener,
        PiPanoSDK.OnSDKIsReadyListener, PiPanoSDK.OnCheckICListener, PiPanoSDK.OnPreviewIsReadyListener {
    /**
     * Set to the hosting activity in onCreate and used for dialogs, resources, toasts and the
     * content resolver.
     */
    private Context context;
    private Button btn_model, btn_power, btn_state, btn_pause,
            btn_stop, btn_left, btn_right, btn_top, btn_bottom, btn_center,
            btn_start;
    private LinearLayout ll_run;
    private TextView tv_state, tv_roombaName,
            tv_deviceModel;
    private ImageView image_power, iv_cameraControl,
            iv_camera_vol, iv_camera_mic,image_changescreen;
    private RelativeLayout layout_tank;
    private SeekBar seekBar_water_tank;
    private ProgressBar _progressBar;
    private final String TAG = getClass().getSimpleName();
    /**
     * Last direction code sent through selectDirection. 0 means none, and 1 to 4 are top, bottom,
     * left and right as the click cases pass them. selectDirection's return value replaces it
     * after each press.
     */
    private int direction = 0;
    private AlertDialog mDialog = null;
    /**
     * Held in a static field, so a value stored by one instance is seen by the next; nothing in
     * this class sets it back to null.
     */
    private static String areaCommand = null;
    /**
     * Latest seek-bar progress from onProgressChanged. It is -1 until the first change, and
     * onStopTrackingTouch treats -1 as below 25 and snaps it to 0.
     */
    private int progress_seekbar = -1;
    private LoginProgressDialog mProgDialog = null;
    private Handler mHandler = null;
    /**
     * Battery levels as returned by RobotInfoBean.getPower. initData gives 0 to 4 their own icons
     * and 5 the full icon; any other value leaves the icon as the layout set it.
     */
    private static final int Power_0 = 0x00000000;
    private static final int Power_1 = 0x00000001;
    private static final int Power_2 = 0x00000002;
    private static final int Power_3 = 0x00000003;
    private static final int Power_4 = 0x00000004;
    private static final int Power_5 = 0x00000005;
    private RobotInfoBean mBean = null;
    private volatile boolean issuccess = true;
    /**
     * Static so the static setLayoutParams can reach it. It is assigned only when the camera
     * layout is inflated, so setLayoutParams needs that layout to have been set up first.
     */
    private static AutoLinearLayout camera_layout = null;

    private boolean isWithCamera = false;
    private boolean isFullScreen = false;
    private Handler iotcameraHandler = null;
    /**
     * Shown only while the camera view is full screen and hidden again when it returns to
     * portrait; see the image_changescreen case in onClick.
     */
    public static ImageView iv_cameracontrol_screenshot;
    public static RelativeLayout camera_controlPanel;
    private static int HANDLE_MSG_CODE_LOGIN_RESULT = 0x10;
    private ImageView camera_control_center;
    private Button camera_control_right, camera_control_left,
            camera_control_top, camera_control_bottom;
    private ImageView iv_screenShotBitmap;
    private boolean isPlaySound = false;
    private boolean isMic = false;
    /**
     * All start, show, listen, speak, snapshot and IO control calls in this class go through this
     * one channel.
     */
    private final int CAMERA_CHANNEL = 0x00000000;
    private final int INIT_CAMERA = 0xffffffff;
    private final int CONNECTING_CAMERA = 0x00000000;
    private final int CONNECTIED_CAMERA = 0x00000001;
    private final int CONNECTIED_FAILED = 0x00000002;
    /**
     * Static and public, so it is shared by every instance. onDestroy sets it and monitor back to
     * null after tearing them down, and the click handlers check it for null before use.
     */
    public static Camera mCamera = null;
    public static Monitor monitor = null;

    /**
     * Stays null for robots without a camera and when its construction throws; every lifecycle
     * forwarder below checks for null first.
     */
    private PiPanoSDK piPanoSDK = null;
    /**
     * Loopback port that the relay thread listens on and that setCheckICPort hands to PiPanoSDK.
     * Both must agree for the SDK's check traffic to reach the camera.
     */
    private final int ICPort = 22325;
    /**
     * IO control type used to forward SDK bytes to the camera; the response type is the only one
     * receiveIOCtrlData passes back, and other types are ignored there.
     */
    private final int PI_SOFT_VR_ENCRYPT_REQ = 0x00006049;
    private final int PI_SOFT_VR_ENCRYPT_RESP = 0x00006050;


    private LinearLayout linear_pipano = null;
    private volatile boolean hasFocus = false;
    /**
     * Last values passed to onConfigurationChanged and onWindowFocusChanged, kept so initView can
     * replay them to a newly built PiPanoSDK. Until those calls arrive, configuration is null and
     * hasFocus is false.
     */
    private volatile Configuration configuration = null;
    private Socket client = null;

    private Thread encryptThread = null;
    private Runnable runnable = null;
    private ServerSocket serverSocket = null;
    /**
     * Streams of the latest accepted loopback client. The relay thread writes these fields and the
     * camera callback thread reads clientOut in receiveIOCtrlData.
     */
    private InputStream clientIn = null;
    private OutputStream clientOut = null;

    private ChangeModeDialog changeModeDialog = null;
    private Handler uiUpdateHandler = null;
    /**
     * Message codes for uiUpdateHandler: Show_ChangeMode opens the mode dialog, and
     * Sending_Command sends the string carried in Message.obj.
     */
    private final int Show_ChangeMode = 0x00000000;
    private final int Sending_Command = 0x00000001;
    /**
     * Set in setContentView to 0 for types containing 811 or 911 and to 1 otherwise, then passed
     * to ChangeModeDialog when that dialog is first built.
     */
    private int device_mode = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The robot comes from the shared list at the position MainActivity holds. Later updateUI
        // calls replace it only with a bean carrying the same id.
        mBean = Global.mRobotList.get(MainActivity.mPosition);
        mHandler = new Handler();
        // Created in onCreate on the main thread, so both message kinds run there and can touch
        // views and dialogs. The click, mode-dialog and seek-bar paths post to it rather than
        // sending directly.
        uiUpdateHandler = new Handler(){
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case Show_ChangeMode:
                        //显示选择工作模式对话框
                        btn_center.setBackgroundResource(R.drawable.ic_cencert_bg);
                        // The dialog is built once and reused. device_mode and the selection
                        // callback are fixed when it is first created, so later changes to
                        // device_mode do not reach it.
                        if (changeModeDialog != null) {
                            if (!changeModeDialog.isShowing()) {
                                changeModeDialog.show();
                            }
                        } else {
                            changeModeDialog = new ChangeModeDialog(getActivity(), device_mode);
                            changeModeDialog.setCancelable(true);
                            changeModeDialog.setSelectClearMode(new ChangeModeDialog.SelectClearMode() {
                                @Override
                                public void setOnselectClearMode(int type) {
                                    // Each choice from 0 to 5 sets the mode button's label and
                                    // picks the matching command. The command is then routed back
                                    // through this same handler as Sending_Command rather than
                                    // sent here, so it gets the same follow-up handling.
                                    String command = null;
                                    switch (type){
                                        case 0://随机模式
                                            command = "AA55A55A0DFDE20906000100020100000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_random));
                                            break;
                                        case 1://深度模式
                                            command = "AA55A55A0CFDE20906000100020200000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_deep));
                                            break;
                                        case 2://边框模式
                                            command = "AA55A55A0BFDE20906000100020300000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_contour));
                                            break;
                                        case 3://强调模式
                                            command = "AA55A55A0AFDE20906000100020400000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_emphasis));
                                            break;
                                        case 4://自动模式
                                            command = "AA55A55A09FDE20906000100020500000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_auto));
                                            break;
                                        case 5://快速模式
                                            command = "AA55A55A08FDE20906000100020600000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_power));
                                            break;
                                    }
                                    Message m = new Message();
                                    m.what = Sending_Command;
                                    m.obj = command;
                                    uiUpdateHandler.sendMessage(m);
                                }
                            });
                            changeModeDialog.show();
                        }
                        break;
                    case Sending_Command:
                        // n counts the extra follow-up sends queued further down.
                        int n = 3;
                        if(message.obj.toString() != null){
                            // The command is sent first. What follows depends on exact string
                            // matches against the command just sent.
                            TcpClient.sendAsyncMommand(mBean.getId(), message.obj.toString());
                            //设置吸力后余量不发0x17，设置工作状态后发送0x17
                            if(!message.obj.toString().equals("AA55A55ACDFCE2090900010004000000000000003C")&&
                                    !message.obj.toString().equals("AA55A55AE1FCE20909000100040000000000000028") &&
                                    !message.obj.toString().equals("AA55A55AF5FCE20909000100040000000000000014")){
                                TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A17FDE10900000100");
                                // The command the stop button sends when the robot is working
                                // skips the rest: it gets the single follow-up above but no
                                // progress dialog and no repeats. Every other qualifying command
                                // clears DeviceStatusNotifyReq's list, shows mProgDialog for up to
                                // 3000 ms and queues more follow-ups.
                                if (!message.obj.toString().equals("AA55A55A0DFDE20906000100030000000000")) {
                                    DeviceStatusNotifyReq.getInstance(context).cleanList();
                                    mProgDialog.show();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mProgDialog != null && mProgDialog.isShowing())
                                                mProgDialog.dismiss();
                                        }
                                    }, 3000);
                                    // Each pass posts one runnable with the same 2000 ms delay on
                                    // a new Handler bound to this thread. With n at 3, three
                                    // follow-up sends are queued for the same moment.
                                    for(;n>0;n--){
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A17FDE10900000100");
                                            }
                                        },2000);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        };
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View view = null;
        // The camera layout is chosen when the trimmed type contains camera in any letter case, or
        // contains the model_iotcamera string. Any other type gets the plain layout with the name
        // and model text views.
        if (mBean.getType().trim().toLowerCase().contains("camera") || mBean.getType().trim().equals("IOTCamera") || mBean.getType().trim().contains(StringUtils.getString(R.string.model_iotcamera))) {
            view = inflater.inflate(R.layout.fragment_home_with_camera, container,
                    false);
            isWithCamera = true;
            // Receives the result codes from receiveSessionInfo and receiveChannelInfo as
            // msg.what. Code 1 shows the spinner; 2 hides it and starts the picture; 3 and 5 hide
            // it and disconnect; 4, 6 and 8 only hide it. Any other code is logged and ignored.
            iotcameraHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.d(TAG, String.valueOf(msg.what));
                    switch (msg.what) {
                        case 1:
                            _progressBar.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            _progressBar.setVisibility(View.GONE);
                            // start the preview once the session and channel are both up
                            if (mCamera.isSessionConnected() && mCamera.isChannelConnected(CAMERA_CHANNEL)) {
                                mCamera.startShow(CAMERA_CHANNEL);
                                mCamera.stopSpeaking(CAMERA_CHANNEL);
                                mCamera.stopListening(CAMERA_CHANNEL);
                            }
                            break;
                        case 3:
                            _progressBar.setVisibility(View.GONE);
                            if (mCamera != null) {
                                mCamera.disconnect();
                            }
                            break;
                        case 4:
                            _progressBar.setVisibility(View.GONE);
                            break;
                        case 5:
                            _progressBar.setVisibility(View.GONE);
                            if (mCamera != null) {
                                mCamera.disconnect();
                            }
                            break;
                        case 6:
                            _progressBar.setVisibility(View.GONE);
                            break;
                        case 8:
                            _progressBar.setVisibility(View.GONE);
                            break;
                    }
                }
            };
        } else {
            view = inflater.inflate(R.layout.fragment_home_without_camera,
                    container, false);
            isWithCamera = false;
        }

        // device_mode here and the water-tank row in initView both depend on the same 811/911 test
        // on the type string.
        if (mBean.getType().contains("811")
                || mBean.getType().contains("911"))
            device_mode = 0;
        else
            device_mode = 1;
        return view;
    }

    /**
     * Looks up views. For camera robots it then connects the camera, starts the relay thread and
     * builds PiPanoSDK. For every robot it wires the shared buttons and ends with initData and
     * initProgDialog, so mProgDialog exists only after this runs.
     */
    @Override
    public void initView(View view, Bundle savedInstanceState) {

        btn_model = (Button) view.findViewById(R.id.btn_home_model);
        btn_power = (Button) view.findViewById(R.id.btn_home_power);
        btn_state = (Button) view.findViewById(R.id.btn__home_state);
        btn_pause = (Button) view.findViewById(R.id.btn_home_pause);
        ll_run = (LinearLayout) view.findViewById(R.id.ll_home_run);
        btn_stop = (Button) view.findViewById(R.id.btn_stop);
        image_power = (ImageView) view.findViewById(R.id.image_roomba_power);
        btn_left = (Button) view.findViewById(R.id.btn_left);
        btn_right = (Button) view.findViewById(R.id.btn_right);
        btn_top = (Button) view.findViewById(R.id.btn_top);
        btn_bottom = (Button) view.findViewById(R.id.btn_bottom);
        btn_center = (Button) view.findViewById(R.id.btn_center);
        tv_state = (TextView) view.findViewById(R.id.tv_roomba_state);
        layout_tank = (RelativeLayout) view
                .findViewById(R.id.layout_water_tank);
        seekBar_water_tank = (SeekBar) view.findViewById(R.id.seekbar_water_tank);
        linear_pipano = (LinearLayout) view.findViewById(R.id.linear_pipano);
        if (isWithCamera) {
            image_changescreen = (ImageView) view
                    .findViewById(R.id.image_changescreen);
            iv_screenShotBitmap = (ImageView) view
                    .findViewById(R.id.camera_screenshot);
            iv_cameraControl = (ImageView) view
                    .findViewById(R.id.image_cameracontrol);
            camera_controlPanel = (RelativeLayout) view
                    .findViewById(R.id.layout_camera_contral);
            iv_cameracontrol_screenshot = (ImageView) view
                    .findViewById(R.id.iv_cameracontrol_screenshot);
            camera_control_center = (ImageView) view
                    .findViewById(R.id.iv_camera_center);
            camera_control_right = (Button) view
                    .findViewById(R.id.btn_camera_right);
            camera_control_left = (Button) view
                    .findViewById(R.id.btn_camera_left);
            camera_control_top = (Button) view.findViewById(R.id.btn_camera_top);
            camera_control_bottom = (Button) view
                    .findViewById(R.id.btn_camera_bottom);
            camera_layout = (AutoLinearLayout) view
                    .findViewById(R.id.layout_camera);
            iv_camera_vol = (ImageView) view.findViewById(R.id.iv_camera_vol);
            iv_camera_mic = (ImageView) view.findViewById(R.id.camera_mic);
            _progressBar = (ProgressBar) view
                    .findViewById(R.id.progress_camera_loading);

            // monitor is a static field, like mCamera, so the most recently created camera
            // fragment owns both.
            monitor = (Monitor) view.findViewById(R.id.iotcamera_monitor);

            iv_camera_vol.setOnClickListener(this);
            iv_camera_mic.setOnClickListener(this);
            image_changescreen.setOnClickListener(this);
            iv_screenShotBitmap.setOnClickListener(this);
            camera_controlPanel.setOnClickListener(this);
            iv_cameracontrol_screenshot.setOnClickListener(this);
            iv_cameraControl.setOnClickListener(this);
            camera_control_center.setOnClickListener(this);
            camera_control_right.setOnClickListener(this);
            camera_control_left.setOnClickListener(this);
            camera_control_top.setOnClickListener(this);
            camera_control_bottom.setOnClickListener(this);

            // IOTCamera.init runs before a camera is created; onDestroy pairs it with
            // IOTCamera.uninit.
            IOTCamera.init();
            Log.d(TAG, mBean.getUid());
            // The camera is addressed by the robot's uid, with fixed credentials passed here and
            // again to start below.
            mCamera = new IOTCamera(mBean.getName(), mBean.getUid(), "admin",
                    "CAMERA_PASSWORD");
            mCamera.registerIOTCListener(this);
            // The monitor gets a fixed 800 by 480 screen size and a zoom limit of 3. It is then
            // bound to the channel and registered, so receiveMonitorInfo gets its events.
            monitor.setScreenSize(800, 480);
            monitor.setMaxZoom(3.0f);
            monitor.attachCamera(mCamera, CAMERA_CHANNEL);
            monitor.registerMonitor(this);
            // connect opens the session and start opens the channel. Their outcomes arrive later
            // through receiveSessionInfo and receiveChannelInfo, which is where the picture is
            // actually started.
            mCamera.connect(mBean.getUid());
            mCamera.start(CAMERA_CHANNEL, "admin", "CHANNEL_PASSWORD");
            // device info request
            mCamera.sendIOCtrl(CAMERA_CHANNEL,
                    816,
                    AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
            // supported stream request
            mCamera.sendIOCtrl(
                    CAMERA_CHANNEL,
                    808,
                    AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
            // audio out format request
            mCamera.sendIOCtrl(
                    CAMERA_CHANNEL,
                    810,
                    AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());

            // Relay between PiPanoSDK and the camera. The SDK is pointed at ICPort through
            // setCheckICPort. Each chunk it writes is forwarded to the camera as a
            // PI_SOFT_VR_ENCRYPT_REQ. The camera's PI_SOFT_VR_ENCRYPT_RESP comes back in
            // receiveIOCtrlData and is written to clientOut, the stream of the most recently
            // accepted client.
            encryptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Bound to the loopback address with a backlog of 50, so only connections
                        // from the device itself are accepted. If the port is already taken, the
                        // constructor throws and the catch below ends the thread.
                        serverSocket = new ServerSocket(ICPort, 50, InetAddress.getLoopbackAddress());
                        Log.e(TAG, "ServerSocket = " + serverSocket.getInetAddress() + " pi version = " + PiPanoSDK.getVersion());
                        while (true) {
                            // Only one client is served at a time. The next accept runs only after
                            // the current client's stream reaches end of input. Each accept
                            // replaces client, clientIn and clientOut.
                            client = serverSocket.accept();

                            Log.e(TAG, "client = " + client.getInetAddress() + " port = " + client.getPort());
                            clientIn = client.getInputStream();
                            clientOut = client.getOutputStream();
                            // A fresh 1024-byte buffer is made for each client. Each read is
                            // copied into an array of exactly read bytes before parseContent wraps
                            // it.
                            byte[] buffers = new byte[1024];
                            int read = 0;
                            while ((read = clientIn.read(buffers)) != -1) {

                                Log.e(TAG, "read = " + read);
                                byte[] bytes = new byte[read];
                                System.arraycopy(buffers, 0, bytes, 0, read);

                                Log.e(TAG, "length = " + read + " buffers = " + bytesToHexString(bytes) + "\n" + bytesToHexString(parseContent(read, bytes)));
                                // Prefix the data with its length before forwarding it to the camera
                                mCamera.sendIOCtrl(CAMERA_CHANNEL, PI_SOFT_VR_ENCRYPT_REQ, parseContent(read, bytes));
                            }
                            // Closed only after read returns -1. An IOException from read or
                            // accept falls to the catch, which ends the whole thread without a
                            // restart, so no later client is served.
                            client.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The relay is started before PiPanoSDK is built and told the port.
            encryptThread.start();

            try {
                // PiPanoSDK is constructed with the hosting activity and the linear_pipano
                // container, and it reports readiness to onSDKIsReady, which starts the preview.
                // If any step here throws, the exception is printed and the remaining SDK setup is
                // skipped.
                piPanoSDK = new PiPanoSDK(activity, linear_pipano, this);
                piPanoSDK.setCheckICPort(ICPort, this);

                piPanoSDK.setScreenOrientation(1);

                piPanoSDK.setPreviewIsReadyListener(this);
                // These replay whatever configuration and focus were last recorded, which may
                // still be null and false if those callbacks have not yet run.
                piPanoSDK.onConfigurationChanged(configuration);
                piPanoSDK.onWindowFocusChanged(hasFocus);

                final WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                final DisplayMetrics outMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(outMetrics);

                /* Camera input & output image size (portrait) */
                int _width = outMetrics.widthPixels - 100;
                // The output area is a square whose side is the screen width less 100 pixels. On a
                // 1080-pixel-wide display that gives 980 by 980, while the input stays 1280 by
                // 960.
                int _height = _width;
                /* Camera input image size 4:3 */
                piPanoSDK.setInputImageContentSize(1280, 960, _width, _height);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            tv_roombaName = (TextView) view.findViewById(R.id.tv_roomba_name);
            tv_deviceModel = (TextView) view.findViewById(R.id.tv_roomba_type);
        }

        // The water-tank row is shown only for types containing 811 or 911, the same types for
        // which device_mode is 0.
        if (mBean.getType().contains("811")
                || mBean.getType().contains("911"))
            layout_tank.setVisibility(View.VISIBLE);
        else
            layout_tank.setVisibility(View.GONE);
        btn_stop.setOnClickListener(this);
        btn_model.setOnClickListener(this);
        btn_power.setOnClickListener(this);
        btn_pause.setOnClickListener(this);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        btn_top.setOnClickListener(this);
        btn_bottom.setOnClickListener(this);
        seekBar_water_tank.setOnSeekBarChangeListener(this);
        // initData reads the views looked up above, so it must come after them. initProgDialog
        // comes last, which leaves mProgDialog null while initData runs.
        initData();
        initProgDialog();
    }

    /**
     * Builds the cancelable progress dialog that Sending_Command shows and dismisses after 3000
     * ms. Dismissing it by any path resets issuccess to true.
     */
    private void initProgDialog() {
        mProgDialog = new LoginProgressDialog(context, StringUtils.getString(R.string.start_progress_hint));
        mProgDialog.setIndeterminate(false);
        mProgDialog.setCancelable(true);
        mProgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                issuccess = true;
            }
        });
    }

    /**
     * Fills the views from mBean once at start-up. updateUI later redoes the run/pause and tank
     * parts, but not the power icon or the name and model text.
     */
    private void initData() {
        if (!isWithCamera) {
            tv_roombaName.setText(mBean.getName());
            tv_deviceModel.setText(mBean.getType());
        }
        if (mBean != null) {
            if (isWorking(mBean) == 1) {
                showPauseUi();
            } else
                showRunUi();
            // This colour overrides the one showPauseUi or showRunUi just set. Trouble or pause
            // text turns red and anything else blue, so at start-up the colour depends only on
            // those two states.
            if (mBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_trouble)) || mBean.getWorkingState().
                    equals(StringUtils.getString(R.string.working_state_pause))) {
                tv_state.setTextColor(context.getResources().getColor(R.color.red));
            } else {
                tv_state.setTextColor(context.getResources().getColor(R.color.blue));
            }
            tv_state.setText(mBean.getWorkingState());
        }

        switch (mBean.getPower()) {
            case Power_0:
                image_power.setImageResource(R.drawable.ic_power_0);
                break;
            case Power_1:
                image_power.setImageResource(R.drawable.ic_power_1);
                break;
            case Power_2:
                image_power.setImageResource(R.drawable.ic_power_2);
                break;
            case Power_3:
                image_power.setImageResource(R.drawable.ic_power_3);
                break;
            case Power_4:
                image_power.setImageResource(R.drawable.ic_power_4);
                break;
            case Power_5:
                image_power.setImageResource(R.drawable.ic_power_all);
                break;
            default:
                break;
        }
        // Tank levels 1–2, 3–4 and 5–6 map to 0, 50 and 100 on the seek bar, the same three stops
        // onStopTrackingTouch snaps to. A level of 0, or any other value, leaves the bar where it
        // is.
        if (mBean.getTankNum() != 0) {
            switch (mBean.getTankNum()) {
                case 1:
                case 2:
                    seekBar_water_tank.setProgress(0);
                    break;
                case 3:
                case 4:
                    seekBar_water_tank.setProgress(50);
                    break;
                case 5:
                case 6:
                    seekBar_water_tank.setProgress(100);
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Any click first closes the area dialog if it is open. The robot and camera versions of each
     * direction and centre button share a case, so both act the same way.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        switch (id) {
            case R.id.btn_stop:
            case R.id.iv_camera_center:
                Message message = new Message();
                // areaCommand is static, so it outlives this fragment instance. Once
                // sendAreaCommand has stored a command in it, this button resends that command
                // every time instead of toggling between stop and start.
                if (areaCommand == null) {
                    btn_center.setBackgroundResource(R.drawable.ic_cencert_bg);
                    // When isWorking reports 1, the stop command is chosen; otherwise
                    // random_runningCommand picks one of three start commands.
                    if (isWorking(mBean) == 1) {//取消工作
                        message.obj ="AA55A55A0DFDE20906000100030000000000";
                    } else {
                        message.obj = random_runningCommand();
                    }
                } else
                    message.obj = areaCommand;
                // Routing through uiUpdateHandler gives this command the follow-up sends and
                // progress dialog of Sending_Command.
                message.what = Sending_Command;
                uiUpdateHandler.sendMessage(message);
                break;
            case R.id.btn_top:
            case R.id.btn_camera_top:
                // Top, bottom, left and right pass codes 1, 2, 3 and 4. Pressing the same button
                // twice in a row sends the direction stop and resets direction to 0.
                direction = selectDirection(1, direction, mBean);
                break;
            case R.id.btn_right:
            case R.id.btn_camera_right:
                direction = selectDirection(4, direction, mBean);
                break;
            case R.id.btn_left:
            case R.id.btn_camera_left:
                direction = selectDirection(3, direction, mBean);
                break;
            case R.id.image_changescreen:
                if (mCamera == null || !mCamera.isChannelConnected(CAMERA_CHANNEL))
                    break;
                // isPortrait comes from the base class. In portrait, isFullScreen becomes false
                // and the view switches to landscape full screen; from landscape, it goes back to
                // portrait.
                isFullScreen = !isPortrait(context);
                if (!isFullScreen) {
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    setNvMediaPlayerFullScreen(isFullScreen);
                    // The layout takes the application's stored _HIEGH as its width and _WIDTH as
                    // its height, swapping the two for the landscape orientation just requested.
                    AutoLinearLayout.LayoutParams p = new AutoLinearLayout.LayoutParams(
                            SmartHomeApplication._HIEGH,
                            SmartHomeApplication._WIDTH);
                    camera_layout.setLayoutParams(p);

                    if (getActivity() != null) {
                        getActivity().getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    /* control tray visible */
                    camera_controlPanel.setVisibility(View.VISIBLE);
                    iv_cameracontrol_screenshot.setVisibility(View.VISIBLE);
                } else {
                    // Portrait is requested first, and the orientation is then locked in whatever
                    // rotation the screen holds.
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    if (getActivity() != null) {
                        getActivity().getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    /* window screen */
                    setNvMediaPlayerFullScreen(isFullScreen);

                    /* control tray invisible */
                    camera_controlPanel.setVisibility(View.GONE);
                    iv_cameracontrol_screenshot.setVisibility(View.GONE);

                    // Window height is 600 * _HIEGH / 1920. With _HIEGH at 1280, ratio is 1.5 and
                    // the height is 400.
                    float ratio = 1920.0f / SmartHomeApplication._HIEGH;
                    float windowHeight = 600.0f / ratio;
                    setLayoutParams(SmartHomeApplication._WIDTH,
                            (int) windowHeight);
                }
                break;
            case R.id.iv_cameracontrol_screenshot:
            case R.id.camera_screenshot:
                // The snapshot is taken only on a connected channel. Otherwise the click does
                // nothing and no toast is shown.
                if (mCamera == null || !mCamera.isChannelConnected(CAMERA_CHANNEL)) {
                }else
                    saveBitmapForScreenShot(mCamera.Snapshot(CAMERA_CHANNEL));
                break;
            case R.id.btn_camera_bottom:
            case R.id.btn_bottom:
                direction = selectDirection(2, direction, mBean);
                break;
            case R.id.iv_camera_vol:
                // isPlaySound records whether listening is on. Each click on a connected channel
                // flips it and swaps the icon; clicks without a connected channel change nothing.
                if (mCamera == null || !mCamera.isChannelConnected(CAMERA_CHANNEL)) {
                } else if (!isPlaySound) {
                    mCamera.startListening(CAMERA_CHANNEL);
                    iv_camera_vol.setImageResource(R.drawable.ic_volume_up_black_36dp);
                    isPlaySound = true;
                } else if (mCamera != null && mCamera.isChannelConnected(CAMERA_CHANNEL) && isPlaySound) {
                    mCamera.stopListening(CAMERA_CHANNEL);
                    iv_camera_vol.setImageResource(R.drawable.ic_volume_off_black_36dp);
                    isPlaySound = false;
                }
                break;
            case R.id.camera_mic:
                if (mCamera == null || !mCamera.isChannelConnected(CAMERA_CHANNEL))
                    break;
                else {
                    // isMic works like the volume toggle but for the camera microphone:
                    // startSpeaking on the first click, stopSpeaking on the next.
                    if (!isMic) {
                        iv_camera_mic
                                .setImageResource(R.drawable.ic_camera_mic_s);
                        mCamera.startSpeaking(CAMERA_CHANNEL);
                        isMic = true;
                    } else if (mCamera != null && mCamera.isChannelConnected(CAMERA_CHANNEL) && isMic) {
                        iv_camera_mic
                                .setImageResource(R.drawable.ic_camera_mic);
                        mCamera.stopSpeaking(CAMERA_CHANNEL);
                        isMic = false;
                    }
                }
                break;
            case R.id.btn_home_model:
                uiUpdateHandler.sendEmptyMessage(Show_ChangeMode);
                break;
            case R.id.btn_home_power:
                btn_center.setBackgroundResource(R.drawable.ic_cencert_bg);
                // The power command is sent directly rather than through Sending_Command, so it
                // gets no progress dialog. A single follow-up is scheduled 2 seconds later by
                // handlerDelayed.
                TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0FFDE20906000100010000000000");
                handlerDelayed(mHandler, mBean, 2);
                break;
        }
    }

    /**
     * Picks one of three fixed start commands uniformly, using a new Random on each call. They are
     * the same three commands sendAreaCommand offers as items 0, 1 and 2.
     */
    private String random_runningCommand(){
        List<String> list = new ArrayList<>();
        list.add("AA55A55A0DFDE20906000100020000000100");
        list.add("AA55A55A0CFDE20906000100020000000200");
        list.add("AA55A55A0BFDE20906000100020000000300");
        return list.get(new Random().nextInt(3));
    }

    /**
     * Stores a snapshot in the media store and reports the outcome in a toast. A null bitmap skips
     * storing and goes straight to the failure toast.
     */
    private void saveBitmapForScreenShot(Bitmap screenShotBitmap) {
        String saved = null;
        if (screenShotBitmap != null) {
            // The name carries only the time of day, so two shots taken in the same second share a
            // name.
            String screenShotName = "RoboClean"
                    + new SimpleDateFormat("HH:mm:ss").format(new Date());
            // insertImage gives null when the picture cannot be stored, e.g. without permission
            saved = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(), screenShotBitmap,
                    screenShotName, "Snapshot");
        }
        // The success toast appends the file path looked up from the returned content Uri.
        // getFilePathByContentResolver throws when its query gives no cursor, and this method does
        // not catch that exception.
        if (saved != null) {
            Uri uri = Uri.parse(saved);
            Toast.makeText(
                    context,
                    "截图已保存在系统相册"
                            + getFilePathByContentResolver(context, uri),
                    Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(context, "截图失败，请确定摄像头是否有正常工作",
                    Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the area items from R.array.item_area as a list. Choosing one sends its command
     * straight through TcpClient, without Sending_Command's follow-ups, and records it in
     * areaCommand.
     */
    private void sendAreaCommand(AlertDialog.Builder builder) {
        builder.setIcon(R.drawable.ic_icon);
        builder.setTitle(StringUtils.getString(R.string.select_area));

        final CharSequence[] areaItems = context.getResources()
                .getStringArray(R.array.item_area);

        builder.setItems(areaItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v(TAG, "面积：" + String.valueOf(areaItems[which]));
                String command = null;
                switch (which) {
                    case 0:
                        //按随机清扫
                        command = "AA55A55A0DFDE20906000100020000000100";
                        break;
                    case 1:
                        //按深度清扫
                        command = "AA55A55A0CFDE20906000100020000000200";
                        break;
                    case 2:
                        //按边缘清扫
                        command = "AA55A55A0BFDE20906000100020000000300";
                        break;
                }
                TcpClient.sendAsyncMommand(mBean.getId(), command);
                areaCommand = command;
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Static so it can be called without an instance. It acts on the static camera_layout, so it
     * requires a camera layout to have been inflated.
     */
    public static void setLayoutParams(int Width, int Hiegh) {
        AutoLinearLayout.LayoutParams params = new AutoLinearLayout.LayoutParams(
                Width, Hiegh);
        camera_layout.setLayoutParams(params);
    }

    /**
     * Used whenever isWorking is not 1. It puts the run drawable on the stop button, and on the
     * camera centre button when present. The state text is blue for charging or charge-finished
     * and red otherwise.
     */
    public void showRunUi() {
        btn_stop.setBackgroundResource(R.drawable.selsect_btn_fan_run);
        if (isWithCamera)
            camera_control_center
                    .setImageResource(R.drawable.selsect_btn_fan_run);
        tv_state.setText(mBean.getWorkingState());
        if (mBean.getWorkingState().equals(
                StringUtils.getString(R.string.working_state_charging))
                || mBean.getWorkingState().equals(
                StringUtils.getString(R.string.working_state_charge_finish))) {
            tv_state.setTextColor(context.getResources().getColor(R.color.blue));
        } else
            tv_state.setTextColor(context.getResources().getColor(R.color.red));

    }

    /**
     * Used when isWorking is 1. It puts the stop drawable on the stop button and camera centre
     * button. The state text is red only for trouble and blue otherwise.
     */
    public void showPauseUi() {
        btn_stop.setBackgroundResource(R.drawable.selsect_btn_fan_stop);
        if (isWithCamera)
            camera_control_center
                    .setImageResource(R.drawable.selsect_btn_fan_stop);
        tv_state.setText(mBean.getWorkingState());
        if (mBean.getWorkingState().equals(
                StringUtils.getString(R.string.working_state_trouble))) {
            tv_state.setTextColor(context.getResources().getColor(R.color.red));
        } else
            tv_state.setTextColor(context.getResources().getColor(R.color.blue));
    }

    /**
     * Applies a RobotInfoBean only when its id matches the current robot; any other object or id
     * is ignored. The new bean replaces mBean, so later commands and state checks use it.
     */
    @Override
    public void updateUI(Object object) {

        if (object instanceof RobotInfoBean) {
            RobotInfoBean data = (RobotInfoBean) object;
            if (mBean.getId().equals(data.getId())) {
                mBean = data;
                if (isWorking(mBean) == 1) {
                    showPauseUi();
                } else
                    showRunUi();
                if (mBean.getTankNum() != 0) {
                    switch (mBean.getTankNum()) {
                        case 1:
                        case 2:
                            seekBar_water_tank.setProgress(0);
                            break;
                        case 3:
                        case 4:
                            seekBar_water_tank.setProgress(50);
                            break;
                        case 5:
                        case 6:
                            seekBar_water_tank.setProgress(100);
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Returns the direction to store: 0 when the press repeats the previous direction or is 0,
     * otherwise the new one. Example: after top (1), pressing right sends code 4 and returns 4;
     * pressing right again sends code 5 and returns 0. The first setRunDirection argument comes
     * from isWork.
     */
    private int selectDirection(int direcation, int direcation_old,
                                RobotInfoBean rBean) {
        String command = null;
        if (direcation_old == direcation || direcation == 0) {
            btn_center.setBackgroundResource(R.drawable.ic_cencert_bg);
            if (isWithCamera)
                iv_cameraControl.setImageResource(R.drawable.ic_cencert_bg);
            command = YHCmd.setRunDirection(isWork(mBean), 5);
            direcation = 0;
        } else {
            switch (direcation) {
                case 1:
                    btn_center.setBackgroundResource(R.drawable.ic_model_top);
                    if (isWithCamera)
                        iv_cameraControl
                                .setImageResource(R.drawable.ic_model_top);
                    command = YHCmd.setRunDirection(isWork(mBean), 1);
                    break;
                case 2:
                    btn_center.setBackgroundResource(R.drawable.ic_model_bottom);
                    if (isWithCamera)
                        iv_cameraControl
                                .setImageResource(R.drawable.ic_model_bottom);
                    command = YHCmd.setRunDirection(isWork(mBean), 2);
                    break;
                case 3:
                    btn_center.setBackgroundResource(R.drawable.ic_model_left);
                    if (isWithCamera)
                        iv_cameraControl
                                .setImageResource(R.drawable.ic_model_left);
                    command = YHCmd.setRunDirection(isWork(mBean), 3);
                    break;
                case 4:
                    btn_center.setBackgroundResource(R.drawable.ic_model_right);
                    if (isWithCamera)
                        iv_cameraControl
                                .setImageResource(R.drawable.ic_model_right);
                    command = YHCmd.setRunDirection(isWork(mBean), 4);
                    break;
            }
        }
        // Sent straight through TcpClient, so direction presses get no follow-up sends and no
        // progress dialog.
        TcpClient.sendAsyncMommand(rBean.getId(), command);
        return direcation;
    }

    /**
     * Maps the working state to 2 for working, 1 for on the way to charge, and 3 for pause or any
     * other state. selectDirection passes this value to YHCmd.setRunDirection.
     */
    private int isWork(RobotInfoBean robotInfoBean) {
        int result = 3;
        if (robotInfoBean.getWorkingState().equals(
                StringUtils.getString(R.string.working_state_working))) {
            result = 2;
        } else if (robotInfoBean.getWorkingState().equals(
                StringUtils.getString(R.string.working_state_pause))) {
            result = 3;
        } else if (robotInfoBean.getWorkingState().equals(
                StringUtils.getString(R.string.working_state_on_charge_way))) {
            result = 1;
        }
        return result;
    }

    /**
     * Returns 1 when the robot is working, heading to charge, or in any of the five listed
     * operation modes. Otherwise it returns 2 when the robot is moving in one of four directions
     * or is charging or fully charged, and 0 in every other case. The mode tests are ORed with the
     * state tests, so a charging robot whose mode is auto still returns 1. Only the value 1
     * changes behaviour here: it selects showPauseUi and the stop command.
     */
    private int isWorking(RobotInfoBean robotInfoBean) {
        int result = 0;
        if (robotInfoBean.getWorkingState().equals(
                StringUtils.getString(R.string.working_state_working))
                || robotInfoBean.getWorkingState().equals(
                StringUtils.getString(R.string.working_state_on_charge_way))
                || robotInfoBean
                .getOperationMode()
                .equals(StringUtils.getString(R.string.working_mode_auto))
                || robotInfoBean
                .getOperationMode()
                .equals(StringUtils.getString(R.string.working_mode_bow))
                || robotInfoBean
                .getOperationMode()
                .equals(StringUtils.getString(R.string.working_mode_contour))
                || robotInfoBean
                .getOperationMode()
                .equals(StringUtils.getString(R.string.working_mode_emphasis))
                || robotInfoBean
                .getOperationMode()
                .equals(StringUtils.getString(R.string.working_mode_random))) {
            result = 1;
        } else if (robotInfoBean.getMovingDirection().equals(
                StringUtils.getString(R.string.moving_direction_right))
                || robotInfoBean.getMovingDirection().equals(
                StringUtils.getString(R.string.moving_direction_left))
                || robotInfoBean.getMovingDirection().equals(
                StringUtils.getString(R.string.moving_direction_up))
                || robotInfoBean.getMovingDirection().equals(
                StringUtils.getString(R.string.moving_direction_down))
                || robotInfoBean.getWorkingState().equals(
                StringUtils.getString(R.string.working_state_charging))
                || robotInfoBean.getWorkingState().equals(
                StringUtils.getString(R.string.working_state_charge_finish))) {
            result = 2;
        }
        return result;
    }

    /**
     * The icon shows the state to switch to: ic_halfscreen when isFullScreen is false, which is
     * the case just as the view goes full screen.
     */
    private void setNvMediaPlayerFullScreen(boolean isFullScreen) {
        if (!isFullScreen) {
            image_changescreen
                    .setImageResource(R.drawable.ic_halfscreen);
        } else {
            image_changescreen
                    .setImageResource(R.drawable.ic_fullscreen);
        }
    }

    /**
     * Resolves a content Uri to a file path through the media DATA column. A null Uri returns
     * null, a null cursor throws IllegalArgumentException, and a cursor without exactly one row
     * returns null. The cursor is closed in finally on every path that opened it.
     */
    private String getFilePathByContentResolver(Context context, Uri uri) {
        if (null == uri) {
            return null;
        }
        Cursor c = context.getContentResolver().query(uri, null, null, null,
                null);
        String filePath = null;
        if (null == c) {
            throw new IllegalArgumentException("Query on " + uri
                    + " returns null result.");
        }
        try {
            if ((c.getCount() != 1) || !c.moveToFirst()) {
            } else {
                filePath = c.getString(c
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } finally {
            c.close();
        }
        return filePath;
    }

    /**
     * Dismisses the dialog after sleepTime seconds if it is still showing; the delay is sleepTime
     * multiplied by 1000 ms.
     */
    private void handlerDelayed(Handler mHandler, final Dialog dialog,
                                int sleepTime) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, sleepTime * 1000);
    }

    /**
     * Sends the follow-up command for the given robot after sleepTime seconds; onClick passes 2,
     * which gives 2000 ms.
     */
    private void handlerDelayed(Handler mHandler,
                                final RobotInfoBean robotInfoBean, int sleepTime) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55A17FDE10900000100");
            }
        }, sleepTime * 1000);
    }

    /**
     * Resumes the SDK along with the fragment when one was built.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (piPanoSDK != null) {
            piPanoSDK.onResume();
        }
    }

    /**
     * Stops and destroys the SDK first. Then, only when both mCamera and monitor exist, it stops
     * audio, picture and channel, removes both listeners, calls uninit, nulls the shared static
     * camera and monitor, and closes the relay sockets.
     */
    @Override
    public void onDestroy() {
        issuccess = true;
        if (piPanoSDK != null) {
            piPanoSDK.stopPreview();
            piPanoSDK.stop();
            piPanoSDK.onDestroy();
        }
        if (mCamera != null && monitor != null) {
            mCamera.disconnect();
            monitor.unregisterMonitor(this);
            mCamera.stopListening(CAMERA_CHANNEL);
            mCamera.stopSpeaking(CAMERA_CHANNEL);
            mCamera.stopShow(CAMERA_CHANNEL);

            mCamera.stop(CAMERA_CHANNEL);
            mCamera.unregisterIOTCListener(this);
            monitor.deattachCamera();
            IOTCamera.uninit();

            mCamera = null;
            monitor = null;

            // Interrupting does not end a blocking accept(). Closing serverSocket below is what
            // makes accept() throw and the relay thread leave its loop; closing client ends a read.
            encryptThread.interrupt();
            try {
                if (serverSocket != null && !serverSocket.isClosed())
                    serverSocket.close();
                serverSocket = null;
                if (client != null)
                    client.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    // 当界面隐藏时
    @Override
    public void onPause() {
        // Closes the area dialog and pauses the SDK before the fragment pauses.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (piPanoSDK != null) {
            piPanoSDK.onPause();
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Kept so that a PiPanoSDK built later in initView also gets the current configuration.
        configuration = config;

        if (piPanoSDK != null) {
            piPanoSDK.onConfigurationChanged(configuration);
        }
    }

    /**
     * Fragment has no such framework callback, so this runs only when called explicitly. It
     * records the focus and forwards it to the SDK when one exists.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (piPanoSDK != null) {
            piPanoSDK.onWindowFocusChanged(hasFocus);
        }
    }

    // 摄像头实现的抽象方法
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
                                 int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    /**
     * resultCode becomes msg.what on iotcameraHandler, which moves the handling onto the thread
     * that created the handler; see the cases there.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        Log.i(TAG + "receiveSessionInfo -- ", camera.toString() + resultCode);
        Message message = new Message();
        message.what = resultCode;
        iotcameraHandler.sendMessage(message);
    }

    /**
     * Channel results share the session path, so one code table in iotcameraHandler covers both.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        Log.i(TAG + "receiveChannelInfo -- ", camera.toString() + resultCode);
        Message message = new Message();
        message.what = resultCode;
        iotcameraHandler.sendMessage(message);
    }

    @Override
    public void receiveExtraInfo(Camera camera, int avChannel, int eventType, int recvFrame,
                                 int dispFrame) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
        // Forwards only encryption responses, and only once a client has connected and clientOut
        // is set. This runs on the camera's callback thread, not the UI thread.
        if (type == PI_SOFT_VR_ENCRYPT_RESP && clientOut != null) {
            try {
                // The camera's data is written to the client unchanged. A write failure is printed
                // and that response is dropped.
                clientOut.write(data);
                clientOut.flush();
                Log.e(TAG, "PI_SOFT_VR_ENCRYPT_RESP = " + bytesToHexString(data));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void receiveMonitorInfo(int eventType, int arg1, int arg2) {

    }

    /**
     * Builds the 516-byte payload: first the four bytes Packet.intToByteArray_Little gives for the
     * length, then the data. Lengths over 512 are cut to 512, and the unused tail bytes stay zero.
     * Example: a 300-byte read fills bytes 4 to 303 and leaves 304 to 515 at zero.
     */
    private byte[] parseContent(int bytes_length, byte[] bytes) {

        final byte[] result = new byte[516];

        if (bytes_length > 512)
            bytes_length = 512;
        byte[] blen = Packet.intToByteArray_Little(bytes_length);
        System.arraycopy(blen, 0, result, 0, 4);
        System.arraycopy(bytes, 0, result, 4, bytes_length);
        return result;
    }

    /**
     * Renders bytes as lowercase hex, two digits each, for the log lines; null or empty input
     * returns null. Example: bytes 0x0A and 0xFF give 0aff.
     */
    private String bytesToHexString(byte[] src) {
        final StringBuilder stringBuilder = new StringBuilder("");

        if (src == null || src.length <= 0) {
            return null;
        }

        for (byte aSrc : src) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes ff rather than
            // ffffffff.
            int v = aSrc & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Only records the value; the command is chosen when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        progress_seekbar = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Snap the water tank level to 0/50/100 and send the matching command
        String command = null;
        // Thresholds split at 25 and 75. For example, a release at 60 snaps to 50 and picks the
        // middle command, and a release at 80 snaps to 100. Every value, the initial -1 included,
        // lands in exactly one branch, so command is always set.
        if (progress_seekbar >= 75) {//100%
            progress_seekbar = 100;
            command = "AA55A55AF5FCE20909000100040000000000000014";
        } else if (progress_seekbar < 75 && progress_seekbar >= 25) {//50%
            progress_seekbar = 50;
            command = "AA55A55AE1FCE20909000100040000000000000028";
        } else if (progress_seekbar < 25) {//0%
            progress_seekbar = 0;
            command = "AA55A55ACDFCE2090900010004000000000000003C";
        }
        seekBar.setProgress(progress_seekbar);
        // Sent as Sending_Command, where these three strings are on the exclusion list, so each is
        // sent once with no follow-up and no progress dialog.
        Message message = uiUpdateHandler.obtainMessage();
        message.what = Sending_Command;
        message.obj = command;
        uiUpdateHandler.sendMessage(message);
    }

    /**
     * Called by the SDK once it is set up; starting the preview here means it never starts before
     * the SDK is ready.
     */
    @Override
    public void onSDKIsReady() {
        piPanoSDK.startPreview();
    }

    /**
     * Reports PiPanoSDK's check result code in the log and in a short toast, without acting on it.
     */
    @Override
    public void onCheckIC(int code) {
        Log.e(TAG, "pipanoSDK.onCheckIC = " + code);
        Toast.makeText(context, "pi onCheckIC = " + code, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPreviewIsReady() {

    }

}

/*
 * Hosts the main screen for one robot chosen from Global.mRobotList: a bottom bar switches six
 * fragments kept in one container, a header shows the robot's name, battery and fault text, and
 * the screen closes when the network drops, the robot goes offline or the locale changes. Robot
 * updates arrive through two Observables and are applied on the UI thread, while connection events
 * come from a broadcast receiver registered between onStart and onStop. While setting up its views
 * it may also start a firmware check: a background thread broadcasts a version query over UDP,
 * parses the reply, compares it with the stored version for some models, and has a Handler show an
 * upgrade prompt. Accepting the prompt serves the firmware from a local HTTP server and sends the
 * robot an upgrade command in an AsyncTask, whose reply decides success, failure or timeout. The
 * shared flag StatisticStore.isDownloading stops the back key, offline events and fault updates
 * from closing the screen while it is set.
 */
package com.ralmenix.android.roomba;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.Util.AndroidHttpServer;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.aulayout.AutoLayoutFragmentActivity;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.constant.StatisticStore;
import com.ralmenix.android.esptouch.upd.UDPSocketClient;
import com.ralmenix.android.roomba.Activity.LoginActivity;
import com.ralmenix.android.roomba.Activity.RemindNewAppActivity;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.fragment.AddAppointmentFragment;
import com.ralmenix.android.roomba.fragment.AmusermentFragment;
import com.ralmenix.android.roomba.fragment.AppointmentFragment;
import com.ralmenix.android.roomba.fragment.HomeFragment;
import com.ralmenix.android.roomba.fragment.MapFragment;
import com.ralmenix.android.roomba.fragment.NewsFragment;
import com.ralmenix.android.roomba.receive.DeviceOnlineNotify;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyReq;
import com.ralmenix.android.roomba.service.RolliBotService;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.RoombaDialog;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MRegisterMonitiorListener;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer for the robot-status notifiers and the two camera listener interfaces, so
 * the instance itself can be unregistered from HomeFragment's camera and monitor during teardown.
 */
@SuppressLint("NewApi")
public class MainActivity extends AutoLayoutFragmentActivity implements
		View.OnClickListener, Observer, MRegisterMonitiorListener,
		IRegisterIOTCListener {

	/**
	 * 首页
	 */
	public static final int TAB_MAIN = 0;
	/**
	 * 地图
	 */
	public static final int TAB_MAP = 1;
	/**
	 * 预约
	 */
	public static final int TAB_ORDER = 2;
	/**
	 * 设置
	 */
	public static final int TAB_SETUP = 3;
	/**
	 * 预约编辑
	 */
	public static final int TAB_ADDORDER = 4;
	/**
	 * 娱乐 (manual drive), opened by a long press on the settings tab
	 */
	public static final int TAB_AMUSERMENT = 5;
	//首页
	private View homeLayout;
	//地图
	private View mapLayout;
	//娱乐
	private View amusermentLayout;
	//预约
	private View appointmentLayout;
	//上面返回按钮
	private LinearLayout backLayout;
	//首页图标
	private ImageView image_home;
	//娱乐图标
	private ImageView image_amuserment;
	//预约图标
	private ImageView image_appointment;
	//地图图标背景
	private ImageView image_map;
	//电量icon
	private ImageView image_roomba_power;
	//roomba 型号
	private TextView tv_roomba_type;
	//扫地机名称
	private TextView tv_roomba_name;
	private ImageView image_roomba;
	private ImageView image_logo;
	private TextView tv_title;
	//扫地机错误显示
	private TextView tv_message;
	// 扫地机错误显示view
	private LinearLayout ll_message;
	// 操作栏 
	private LinearLayout ll_operate;
	//顶部
	private RelativeLayout layout_top;
	//首页fragment
	private HomeFragment homeFragment;
	//娱乐functionfragment
	private AmusermentFragment amusermentFragment;
	//预约Fragment
	private AppointmentFragment appointmentFragment;
	//设置fragment
	private NewsFragment newsFragment;
	//编辑预约Fragment
	private AddAppointmentFragment addAppointmentFragment;
	//地图fragment
	private MapFragment mapFragment;
	// 管理器
	private FragmentManager fragmentManager;
	// tab索引
	public int position = TAB_MAIN;
	//扫地机显示名称/型号/电量
	private RobotInfoBean mRobotInfoBean = null;
	private Handler handler = null;
	private static final String TAG = "MainActivity";
	
	private final int countdown = 3000;
	//service
	private RolliBotService service = null;
	//是否注册广播
	private boolean isRegister = false;
	//竖屏
	private boolean isPort = true;
	//界面 扫地机列表位置
	public static int mPosition ;
	//扫地机广播管理
	private IntentFilter filter;
	//与扫地机机器人通信的udp client
	private UDPSocketClient udpSocketClient = null;
	//连接升级 超时  control abnormal
	private Handler upgradeSockTimeOutHandler = null;
	// udpserver data 
	private String localip = null;
	/**
	 * Raw reply to the version query, set by the check thread; it is set back to null when the
	 * reply fails the length checks there.
	 */
	private String versionReply = "";
	public static final String INTENT_KEY_POSITION = "intent_key_position";
	//升级提示
	private RoombaDialog dialog = null;
	
	// 检查固件版本的线程
	private Thread upgradeModuleThread = null;
	//获取扫地机机器人ip
	private String roombaIp = null;
	//获取扫地机机器人版本
	private String version_roomba = null;
	//手机context 
	private Context context;
	//升级超时
	private Handler upgradeOutTimeHandler;
	//升级handler
	private Handler upgradeHandler;
	/**
	 * System service looked up in getIntentData; checkForeground reads the top running task from
	 * it.
	 */
	private ActivityManager manager;
	/**
	 * Clears StatisticStore.isDownloading when it fires; message 6 to upgradeHandler schedules it
	 * 20 seconds out and message 7 cancels it.
	 */
	private Runnable sockTimeOutRunnable;
	/**
	 * Id of the selected robot, copied from Global.mRobotList in initViews and placed in the
	 * bracketed part of the version and camera upgrade commands; "0" until then.
	 */
	private String sid = "0";
	/**
	 * Per-robot preferences opened by getRootbotInf; holds the "remind" flag that is loaded into
	 * SmartHomeApplication.NEVERREMIND.
	 */
	private SharedPreferences rootbotInf;
	/**
	 * Either the application-wide server or one created by createMobileServer; the upgrade URL
	 * built in the task points at its port 8910.
	 */
	private AndroidHttpServer androidHttpServer;
	

	/**
	 * Order matters: getIntentData must set mPosition before the robot is read from
	 * Global.mRobotList, initViews needs that robot for the header and the firmware check, and
	 * fragmentManager must exist before setTabSelection opens the home tab. The observers added
	 * here are removed in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//没有标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		//添加扫地机状态监听
		DeviceStatusNotifyReq.getInstance(MainActivity.this).addObserver(this);
		//添加扫地机在线状态监听
		DeviceOnlineNotify.getIntance().addObserver(this);
		//接收数据
		getIntentData();
		//获取扫地机信息
		mRobotInfoBean = Global.mRobotList.get(mPosition);
		//初始化界面
		initViews();
		//获取fragment manager
	    fragmentManager = getSupportFragmentManager();
	    //首先显示首页
	    setTabSelection(TAB_MAIN);
	   //停止自动旋转
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Requesting portrait first and then LOCKED keeps the screen in portrait instead of
		// following the sensor; onKeyDown repeats the same pair when leaving landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
	/**
	 * 初始化接收的数据
	 * service 
	 * 管理器
	 * page 数据
	 * socket client
	 * handler
	 */
	private void getIntentData(){
		service = LoginActivity.service;
		// 获取哪个Roomba的位置
		mPosition = getIntent().getIntExtra(INTENT_KEY_POSITION, 0);
		// One UDP client is shared by the version check and the upgrade task, and each of them
		// closes it after use.
		udpSocketClient = new UDPSocketClient();
		handler = new Handler();
		//管理器
		manager=(ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
     
	}
	
	/**
	 * 初始化扫地机信息
	 * 
	 */
	private void initViews() {
		ll_operate = (LinearLayout) findViewById(R.id.ll_main_operate);
		homeLayout = findViewById(R.id.home_layout);
		mapLayout = findViewById(R.id.map_layout);
		amusermentLayout = findViewById(R.id.amuserment_layout);
		appointmentLayout = findViewById(R.id.appointment_layout);
		
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		
		image_home = (ImageView) findViewById(R.id.home_image);
		image_amuserment = (ImageView) findViewById(R.id.amuserment_image);
		image_appointment = (ImageView) findViewById(R.id.appontment_image);
		image_map =(ImageView) findViewById(R.id.map_image);
		image_roomba_power = (ImageView) findViewById(R.id.image_roomba_power);
		
		tv_roomba_type = (TextView) findViewById(R.id.tv_roomba);	
		tv_roomba_name = (TextView) findViewById(R.id.tv_roomba_name);
		
		
		//消息提示
		ll_message = (LinearLayout) findViewById(R.id.ll_message);
		tv_message = (TextView) findViewById(R.id.tv_message);
		
		layout_top= (RelativeLayout) findViewById(R.id.layout_top);
		
		homeLayout.setOnClickListener(this);
		mapLayout.setOnClickListener(this);
		appointmentLayout.setOnClickListener(this);
		amusermentLayout.setOnClickListener(this);
		// A short click on this tab opens TAB_SETUP through onClick, while a long press opens
		// TAB_AMUSERMENT; returning true consumes the press so no click follows it.
		amusermentLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setTabSelection(TAB_AMUSERMENT);
				return true;
			}
		});
		backLayout.setOnClickListener(this);
		
		// Header is filled from the robot snapshot; update() refreshes the same views when a newer
		// bean with this id arrives.
		tv_roomba_name.setText(mRobotInfoBean.getName());
		showPower(mRobotInfoBean.getPower());
		// If connectState is already false, showConnectStateUI shows a toast and finishes the
		// activity during creation.
		showConnectStateUI(SmartHomeApplication.connectState);
		
		context = this;
		// The check thread rewrites localip into a broadcast address, so this copy of the phone's
		// address lasts only until that thread runs.
		localip = SmartHomeApplication.localIp;
		
		// sid is the same id as mRobotInfoBean.getId(), since both come from the robot at
		// mPosition.
		sid = Global.mRobotList.get(mPosition).getId();
		
		// getRootbotInf resets NEVERREMIND and then reloads it for this robot; with an empty id
		// the call is skipped, and NEVERREMIND keeps whatever value it already held, which the
		// check below then uses.
		if(mRobotInfoBean.getId().length() > 0){
			getRootbotInf(mRobotInfoBean.getId());
		}
				
		if (!SmartHomeApplication.NEVERREMIND) { 
			//检测扫地机新版
			checkUpdateForModule(SmartHomeApplication.Module_Version_Normal);
			Log.e(TAG,"remind");
		}else{
			Log.e(TAG,"never remind");
		}
	}

	/**
	 * 检查扫地机固件是否有新版本
	 * @param moduleVersion
	 */
	private void checkUpdateForModule( final String moduleVersion ){
		//升级下载dialog显示
		dialog = new RoombaDialog(context,
		"", StringUtils.getString(R.string.module_upgrade_tip));
		
		//升级计时器 
		upgradeOutTimeHandler = new Handler();//升级计时器
		// The dialog, both timers and the handler are created before the thread starts, because
		// the thread posts to upgradeHandler and the five-minute timeout reads
		// upgradeModuleThread.
		upgradeSockTimeOutHandler = new Handler();
		
		// Runnable for the 20-second socket timer that messages 6 and 7 below start and stop.
		sockTimeOutRunnable =  new Runnable() {
			public void run() {
				//升级超时
				StatisticStore.isDownloading = false;
			}
		};
		// Overall timeout of 5 * 60 * 1000 = 300000 ms from the start of the check. If the flag is
		// still set then, the user is told, a log with the Wi-Fi SSID, robot id and reported
		// version is sent, the flag is cleared, and the check thread is interrupted if it is still
		// running.
		upgradeOutTimeHandler.postDelayed(new Runnable() {
		public void run() {
		if ( StatisticStore.isDownloading) {
			Toast.makeText(context,
			StringUtils.getString(R.string.module_upgrade_outtime), Toast.LENGTH_LONG).show();
			WifiManager m_wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiInfo wifiinfo = m_wifiManager.getConnectionInfo();
			SentLogToCloud(
			"Update",
			"update out time",
			wifiinfo.getSSID(),
			mRobotInfoBean.getId(),
			version_roomba);
			StatisticStore.isDownloading = false;
			if(upgradeModuleThread.isAlive()){//判断线程是否死的
				upgradeModuleThread.interrupt();//中断线程
			}
		}
		
		
		}
		}, 5 * 60 * 1000);
		
		// Created on the UI thread, so it runs there and carries results back from the check
		// thread and the upgrade task. 1 starts the upgrade with the robot IP from the message
		// bundle, 3 shows the prompt, -1 logs the error with the Wi-Fi BSSID and closes the
		// screen, and 6 and 7 start and stop the socket timer.
		upgradeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:{
			dialog.dismiss();
			dialog = null;
			UpgradeAsynsTask task = new UpgradeAsynsTask() ;
			// Calling onProgressUpdate directly on this thread shows the progress dialog before
			// the task starts.
			task.onProgressUpdate(100);
			task.execute(msg.getData().getString("ip"));
			break;
		}
		case 3:{
			dialog = setDialog(dialog);
			dialog.show();
			break;
		}
		case -1:{
			WifiManager m_wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiInfo wifiinfo = m_wifiManager.getConnectionInfo();
			SentLogToCloud("Update",msg.getData().getString("error"),
			wifiinfo.getBSSID(),mRobotInfoBean.getId(),version_roomba);
			finish();
			break;
		}
		case 6:{
			//开始计时
			upgradeSockTimeOutHandler.postDelayed(sockTimeOutRunnable, 20*1000);
			break;
		}
		case 7:{
			//停止计时
			upgradeSockTimeOutHandler.removeCallbacks(sockTimeOutRunnable);
			break;
		}
		}
		}
		};
		
		// Background check: it picks the query by robot type, broadcasts it on the local subnet,
		// validates and parses the reply, then either records the reported version or asks the
		// handler to prompt for an upgrade.
		upgradeModuleThread = new Thread(new Runnable() {

	@Override
	public void run() {
		// 建立连接 判断是否有新的版本
		String request = "";
		// Camera models are matched by any of three tests on the type string: lower-cased text
		// containing "camera", exactly "IOTCamera", or containing the localized model_iotcamera
		// string.
		if ( ( mRobotInfoBean.getType().trim().toLowerCase()
		.contains ( "camera" ) ) ||
		( mRobotInfoBean.getType().trim()
		.equals("IOTCamera")) ||
		( mRobotInfoBean.getType().trim()
		.contains(StringUtils.getString (R.string.model_iotcamera ))) ) {
			request = "version_camera:[" + sid + "],?\n";
		}else{
		    request = "version:[" + sid + "],?\n";
		    }
		localip = localip.substring(0, localip.lastIndexOf("."))
		+ ".255";
		Log.d(TAG, "localip" + localip);
		// 发送udp 广播
		versionReply = CheckUDPCallback(request.getBytes(),mRobotInfoBean.getId());
		// 数据接收byte to string
		Log.e(TAG, "receive  :" + versionReply);
		// Rejects a reply whose version field is shorter than 6 characters, or whose address start
		// after the '/' lies past the end. The version field runs from just after the first ':' up
		// to the ',' or, when there is none, up to the '\n'.
		if (versionReply != null) {
		int versionStart = versionReply.indexOf(":") + 1;
		int versionEnd = versionReply.contains(",") ? versionReply.indexOf(",") : versionReply.indexOf("\n");
		int ipStart = versionReply.indexOf("/") + 2;
		if (versionEnd - versionStart < 6 || ipStart > versionReply.length()) {
			versionReply = null;
		}
		}
		if (versionReply != null) {
		String version = null;
		if (versionReply.contains(",")) {
		version = versionReply.substring(
		versionReply.indexOf(":") + 1, versionReply.indexOf(","));
		}else {
		   version = versionReply.substring(
		   versionReply.indexOf(":" ) + 1, versionReply.indexOf( "\n" ));
		   }
		version_roomba = version ;
		roombaIp = versionReply.substring(versionReply.indexOf( "/" ) + 2,
		versionReply.length());
		Log.d(TAG, "udp server - version" + version);
		// Only versions with "200" or "150" at positions 3 to 5 go on to the comparison; any other
		// model just records the reported version and clears the download flag.
		String roomba_type = version.substring( 3 , 6 ).toLowerCase();
		 if ( !roomba_type.equals("200") && !roomba_type.equals("150")) {
		      SmartHomeApplication.Module_Version_Normal = version ;
		      StatisticStore.isDownloading = false ;
		} else { 
			//比较升级包固件版本与扫地机当前固件版本
			String current_version = SmartHomeApplication.Module_Version_Normal;
			int versionOrder = 0;
			// Compares the text from index 7 onward as plain strings. versionOrder stays 0, so no
			// prompt appears, when no version is stored or either string is shorter than 7.
			// Example: stored "ABC150DEFH" against reported "ABC150DEFG" compares "EFH" with
			// "EFG", which is positive and leads to the prompt.
			if (current_version != null && current_version.length() >= 7 && version.length() >= 7) {
				versionOrder = current_version.substring(7).compareTo(version.substring(7) );
			}
			if ( versionOrder > 0 ) {
				 //升级包版本比当前版本新，需要升级
				 Message m = upgradeHandler.obtainMessage();
			     m.obj = SmartHomeApplication.Module_Version_Normal;
				 m.what = 3 ;
				 upgradeHandler.sendMessage ( m );
			} else {
				//升级包字符串当前版
				SmartHomeApplication.Module_Version_Normal = version ;
				StatisticStore.isDownloading = false ;
			}
		}
		} else {
		// No usable reply, so nothing is prompted and the flag is cleared.
		StatisticStore.isDownloading = false;
		}
		}
	});
	//线程执行
	upgradeModuleThread.start();
	}
	//打开升级提示窗口 dialog.setview
	private RoombaDialog setDialog(RoombaDialog dialog) {
		// Both buttons save the current NEVERREMIND value for this robot through setRootbotInf.
		// Sure then posts message 1 carrying roombaIp, while Cancel only dismisses the dialog and
		// clears the download flag.
		dialog.setView(R.layout.dialog_module_upgrade);
		dialog.setShowOnRadioButton(true);
		dialog.setOnSureListener(new RoombaDialog.OnSureListener() {
        @Override
        public void OnPositiveListener() {
        //更新是否不在提示
        setRootbotInf(mRobotInfoBean.getId(), SmartHomeApplication.NEVERREMIND);
        
        Message m = new Message();
        Bundle b = new Bundle();
        b.putString("ip", roombaIp);
        m.setData(b);
        m.what = 1 ;
        upgradeHandler.sendMessage(m);
        
        }
		
		});

		dialog.setOnCancelListener(new RoombaDialog.OnCancelListener() {
		
		@Override
		public void OnCancelListener() {
		//不更新 是否在提示
		setRootbotInf(mRobotInfoBean.getId(), SmartHomeApplication.NEVERREMIND);
		dialog.dismiss();
		StatisticStore.isDownloading = false;
		
		}
		});
		return dialog;
	}
	
	// 启动一个内部一个服务器
	private void createMobileServer() {
	// 启动一个服务器
	try {
		// Reuses the server held by SmartHomeApplication when there is one, otherwise creates one
		// on the phone's address with 8910. An IOException from start() is only printed, and the
		// upgrade command is still sent afterwards.
		if(SmartHomeApplication.androidHttpServer!=null){
			androidHttpServer = SmartHomeApplication.androidHttpServer;
		} else {
			androidHttpServer = new AndroidHttpServer(this,SmartHomeApplication.localIp,8910);
		}
	androidHttpServer.start();
	} catch (IOException e) {
	e.printStackTrace();
	}
	}
	
	//发送数据udp端口
	private String CheckUDPCallback(byte[] data,String imei){
		
		int i = 0;
		String callback_udp = null ;
		
		// Up to five send and receive attempts. A reply counts only if it contains the robot id,
		// after everything up to and including "018019" is cut from the id: for id "X018019ABC"
		// the reply must contain "ABC". The client is closed on both exits, and null is returned
		// when no attempt matches.
		for (i = 0; i < 5; i++) {
			// Sends to localip, which the check thread has already turned into the broadcast
			// address.
			callback_udp = udpSocketClient.receive(data, localip, 12002,context);
			//判断发送包发送成功
			if(imei.contains("018019")){
				imei = imei.substring(imei.indexOf("018019")+6);
			}
			if(callback_udp != null && callback_udp.contains(imei)){
				udpSocketClient.close();
				return callback_udp;
			}else{
				callback_udp = null;
			}
		}
		udpSocketClient.close();
		
		return callback_udp;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			
			// On the home tab, the camera is torn down before finishing. The monitor is detached
			// and unregistered before the camera channel 0 is stopped; HomeFragment.onDestroy then
			// disconnects it and closes the relay port.
			if ( position == TAB_MAIN ) {
				//删除摄像机监听和对应摄像机操作
				if ( HomeFragment.mCamera != null && HomeFragment.monitor != null ) {
					if( HomeFragment.mCamera.isSessionConnected ( ) || HomeFragment.mCamera.isChannelConnected ( 0 ) ) {
						HomeFragment.monitor.deattachCamera ( ) ;
						HomeFragment.monitor.unregisterMonitor ( this ) ;
						HomeFragment.mCamera.stopListening ( 0 ) ;
						HomeFragment.mCamera.stopSpeaking ( 0 ) ;
						HomeFragment.mCamera.stopShow ( 0 ) ;
						HomeFragment.mCamera.stop ( 0 ) ;
						HomeFragment.mCamera.unregisterIOTCListener ( this ) ;
					}
				}
				// finish() does not return, so control goes on: position is not TAB_ADDORDER, so
				// receivers are unregistered and finish() is called again below.
				finish();
			}
			
			// From the add-appointment form, back returns to the appointment list instead of
			// closing the screen.
			if(position == TAB_ADDORDER){
				setTabSelection(TAB_ORDER);
				break;
			}
			//取消广播
			unregisterReceivers();
			finish();
			break;
		case R.id.home_layout:
			// 点击首页tab
			setTabSelection(TAB_MAIN);
			break;
		case R.id.map_layout:
			setTabSelection(TAB_MAP);
			break;
		case R.id.appointment_layout:
			setTabSelection(TAB_ORDER);
			break;
		// A short click on this tab opens the settings fragment; the long-press listener set in
		// initViews opens TAB_AMUSERMENT instead.
		case R.id.amuserment_layout:
			setTabSelection(TAB_SETUP);
			break;
		default:
			break;
		}
	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * @param index
	 * 每个tab页对应的下标。0表示首页，1表示地图，2表示预约，3表示设置，4表示添加预约，5表示娱乐
	 */
	public void setTabSelection(int index) {
		// Every tab is hidden and then only the chosen one is shown or added, in one transaction.
		// Fragments are created on first use and kept afterwards. An index outside 0 to 5 leaves
		// every tab hidden and every icon unselected.
		position = index;
		// 下面是show or hide
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case TAB_MAIN://首页
			image_home.setImageResource(R.drawable.ic_home_s);
			
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				transaction.add(R.id.content, homeFragment);
			} else {
				transaction.show(homeFragment);
			}
			break;
		case TAB_MAP://地图
			image_map.setImageResource(R.drawable.ic_map_s);
			if (mapFragment == null) {
				mapFragment = new MapFragment();
				transaction.add(R.id.content, mapFragment);
			} else {
				transaction.show(mapFragment);
			}
			break;
		case TAB_ORDER://预约
			// Each time the appointment tab is opened, a fixed command is sent asynchronously to
			// this robot before its fragment is shown.
			TcpClient.sendAsyncMommand(mRobotInfoBean.getId(), "AA55A55A28FDD20700000100");
			image_appointment.setImageResource(R.drawable.ic_order_s);
			if (appointmentFragment == null) {
				appointmentFragment = new AppointmentFragment();
				transaction.add(R.id.content, appointmentFragment);
			} else {
				transaction.show(appointmentFragment);
			}
			break;
		case TAB_SETUP://功能
			image_amuserment.setImageResource(R.drawable.ic_setup_s);
			if (newsFragment == null) {
				newsFragment = new NewsFragment();
				transaction.add(R.id.content, newsFragment);
			} else {
				transaction.show(newsFragment);
			}
			break;
		case TAB_ADDORDER://添加预约
			// The add-appointment form marks the appointment button with a different selected
			// drawable than the list does.
			image_appointment.setImageResource(R.drawable.ic_appointment_s);
			if (addAppointmentFragment == null) {
				addAppointmentFragment = new AddAppointmentFragment();
				transaction.add(R.id.content, addAppointmentFragment);
			} else {
				transaction.show(addAppointmentFragment);
			}
			break;
		case TAB_AMUSERMENT://娱乐
			// Uses the settings icon because this tab is reached by long pressing that same
			// button.
			image_amuserment.setImageResource(R.drawable.ic_setup_s);
			if (amusermentFragment == null) {
				amusermentFragment = new AmusermentFragment();
				transaction.add(R.id.content, amusermentFragment);
			} else {
				transaction.show(amusermentFragment);
			}
			break;
		default:
			break;
		}
		// Committed once, so the hides and the single show or add take effect together.
		transaction.commit();
	}
	
	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearSelection() {
		// Resets all four tab icons to their unselected drawables; setTabSelection then highlights
		// the chosen one.
		image_home.setImageResource(R.drawable.ic_home);
		image_appointment.setImageResource(R.drawable.ic_order);
		image_amuserment.setImageResource(R.drawable.ic_setup);
		image_map.setImageResource(R.drawable.ic_map);
		
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 * 用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// The null checks skip fragments that were never created, since each one is added only on
		// its first selection.
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}	
		if (amusermentFragment != null) {
			transaction.hide(amusermentFragment);
		}
		if (appointmentFragment != null) {
			transaction.hide(appointmentFragment);
		}
		if (newsFragment != null) {
			transaction.hide(newsFragment);
		}
		
		if (addAppointmentFragment != null) {
			transaction.hide(addAppointmentFragment);
		}
		if(mapFragment!=null){
			transaction.hide(mapFragment);
		}
		
	}
	
	/**
	 * show 底部操作栏
	 */
	public void showOperateUI() {
		// Public so other code can toggle the bottom bar; onConfigurationChanged and onKeyDown
		// also change its visibility directly.
		ll_operate.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏底部操作栏
	 */
	public void hideOperateUI() {
		ll_operate.setVisibility(View.GONE);
	}

	/**
	 * 获取当前扫地机
	 * return mRobotInfoBean
	 */
	public RobotInfoBean getmRobotInfoBean() {
		return mRobotInfoBean;
	}
	
	/**
	 * 保存扫地机升级提示参数
	 * @param id
	 * @param remind
	 */
	private void setRootbotInf(String id,boolean remind) {
		
		// This writes to rootbotInf, the preferences file opened by getRootbotInf. A robot with an
		// empty id has none, so its choice is not saved.
		if (rootbotInf == null) {
			return;
		}
		SharedPreferences.Editor editor = rootbotInf.edit();
		editor.putBoolean("remind", remind);
		editor.commit();
		
	}
	
	/**
	 * 获取当前固件升级提示设置
	 * @param id
	 */
	public void getRootbotInf(String id) {

		// Reset first so that, when this robot's file has no "remind" entry, a value loaded for
		// another robot is not kept.
		SmartHomeApplication.NEVERREMIND = false;
		// The preferences file is named after the robot id, which gives each robot its own
		// setting.
		rootbotInf = getSharedPreferences(id, Context.MODE_PRIVATE);
		if (rootbotInf.contains("remind")) {
			SmartHomeApplication.NEVERREMIND = rootbotInf.getBoolean("remind",
					false);
		}

	}
	
	/**
	 * 按键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In portrait, back either asks before leaving during a download, returns from the
		// add-appointment form, or tears down the camera and closes. In landscape on the home tab
		// it switches back to portrait instead. All other cases go to the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPort) {
				if(StatisticStore.isDownloading){
					// Reuses the dialog field, replacing any upgrade prompt held there. Only Sure
					// closes the screen, and the key is consumed either way.
					dialog = new RoombaDialog(
							MainActivity.this,
							StringUtils
									.getString(R.string.module_upgrading),
							StringUtils
									.getString(R.string.module_upgrading_exit));
					dialog.show();
					dialog.setOnSureListener(new RoombaDialog.OnSureListener() {

						@Override
						public void OnPositiveListener() {
							StatisticStore.isDownloading = false;
							unregisterReceivers();
							finish();
						}
					});
					return true;
				}
				//如果当前位置是预约添加模式 则返回预约模式
				if(position == TAB_ADDORDER){
					setTabSelection(TAB_ORDER);
					return true;
				}
				// 删除摄像机监听和对应摄像机操作
				if (position == TAB_MAIN && HomeFragment.mCamera != null
						&& HomeFragment.monitor != null) {
					if (HomeFragment.mCamera.isSessionConnected()
							|| HomeFragment.mCamera.isChannelConnected(0)) {
						HomeFragment.monitor.deattachCamera();
						HomeFragment.monitor.unregisterMonitor(this);
						HomeFragment.mCamera.stopListening(0);
						HomeFragment.mCamera.stopSpeaking(0);
						HomeFragment.mCamera.stopShow(0);
						HomeFragment.mCamera.stop(0);
						HomeFragment.mCamera.unregisterIOTCListener(this);
					}
				}
				// 取消广播
				unregisterReceivers();
				finish();
				return true;
			} else if (!isPort){
				if(position == TAB_MAIN){
					layout_top.setVisibility(View.VISIBLE);
					ll_operate.setVisibility(View.VISIBLE);
					isPort = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
					HomeFragment.camera_controlPanel.setVisibility(View.GONE);
					HomeFragment.iv_cameracontrol_screenshot.setVisibility(View.GONE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					// Portrait video height: w = 1920 / SmartHomeApplication._HIEGH and h = 600 /
					// w. With _HIEGH at 1080, w is about 1.778 and h about 337.5, passed as 337
					// together with the full width.
					float w = 1920.0F / SmartHomeApplication._HIEGH;
					float h = 600.0F / w;
					HomeFragment.setLayoutParams(SmartHomeApplication._WIDTH,(int)h);
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * roomba 电量显示
	 * @param rank
	 */
	public void showPower(int rank) {
		Log.d(TAG, "power " + mRobotInfoBean.getPower()+mRobotInfoBean.getPowerDetails());
		// Ranks 0 to 5 pick a battery drawable, with 5 using the full icon; any other value leaves
		// the icon as it was.
		switch (rank) {
		case 0:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_0);
			break;
		case 1:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_1);
			break;
		case 2:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_2);
			break;
		case 3:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_3);
			break;
		case 4:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_4);
			break;
		case 5:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_all);
			break;
		default:
			break;
		}
	}

	/**
	 * 机器人故障提示
	 * @param message
	 */
	public void showFaultMessage(String online,String message){
		// online "1" keeps the screen: a blank message hides and clears the fault bar, and any
		// other message is shown in it. Any other online value closes the screen with a toast,
		// unless a firmware download is in progress.
		if(online.equals("1")){
			if(StringUtils.isBlank(message)){
				ll_message.setVisibility(View.GONE);
				tv_message.setText("");
			}else{
				ll_message.setVisibility(View.VISIBLE);
				tv_message.setText(message);
			}
		}else{
			if(!StatisticStore.isDownloading){
				Toast.makeText(MainActivity.this, StringUtils.getString(R.string.online), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Both notifiers call this method. Only a RobotInfoBean whose id matches the shown robot
		// is applied, and the views are changed inside runOnUiThread so the updates run on the UI
		// thread whichever thread notifies.
		if (data instanceof RobotInfoBean) { 		
			final RobotInfoBean roomba = (RobotInfoBean) data;
			if (roomba.getId().equals(mRobotInfoBean.getId())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Replacing the whole bean means getmRobotInfoBean returns the newest
						// snapshot afterwards.
						mRobotInfoBean = roomba;
						tv_roomba_name.setText(mRobotInfoBean.getName());
						showPower(mRobotInfoBean.getPower());
						showFaultMessage(mRobotInfoBean.getOnlineState(), mRobotInfoBean.getFaultMessage());
					}
				});
			}
		}
		
	}
	
	/**
	 * 注册广播
	 */
	private void registerReceivers() {
		// Listens for the app's disconnect, connect and offline actions and the system locale
		// change; isRegister lets onStart and onStop pair the register and unregister calls.
		filter = new IntentFilter();
		filter.addAction("com.ralmenix.android.action.ACTION_DISCONNECTED");
		filter.addAction("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS");
		filter.addAction("android.intent.action.LOCALE_CHANGED");
		filter.addAction("com.ralmenix.android.action.ACTION_OFFLINE");
		registerReceiver(mReceiver, filter);
		isRegister = true;
		
	}
	/**
	 * 取消广播 
	 */
	private void unregisterReceivers(){
		unregisterReceiver(mReceiver);
		isRegister = false;
	}
	
	/**
	 * 广播
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String action = intent.getAction();
			// Each action is tested separately. A disconnect ends in showConnectStateUI(false),
			// which closes the screen. A locale change always closes it, and offline closes it
			// unless a download is running.
			if (action.equals("com.ralmenix.android.action.ACTION_DISCONNECTED")) {
				SmartHomeApplication.connectState = false;
				showConnectStateUI(SmartHomeApplication.connectState);
			}
			if (action.equals("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS")) {
				SmartHomeApplication.connectState = true;
				showConnectStateUI(SmartHomeApplication.connectState);
			}
			if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				finish();
			}
			if (action.equals("com.ralmenix.android.action.ACTION_OFFLINE") && !StatisticStore.isDownloading) {
				finish();
			}
		}

	};
	
	/**
	 * 设置界面底部提示
	 * @param isconnect
	 */
	public void showConnectStateUI(boolean isconnect) {
		// Connected: the fault bar is refreshed from the current robot, or hidden when no robot is
		// loaded yet. Disconnected: a toast is shown and the screen closes.
		if (isconnect) {
			if(mRobotInfoBean!=null){
				showFaultMessage(mRobotInfoBean.getOnlineState(), mRobotInfoBean.getFaultMessage());
			}else{
				ll_message.setVisibility(View.GONE);
				tv_message.setText("");
			}
		}else{
			Toast.makeText(MainActivity.this, StringUtils.getString(R.string.net_state), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Detaches from both notifiers registered in onCreate, so no further robot updates reach this
	 * finishing activity.
	 */
	@Override
	protected void onDestroy() {
		//注销扫地机状态监听
		DeviceStatusNotifyReq.getInstance(MainActivity.this).deleteObserver(this);
		//注销扫地机在线状态监听
		DeviceOnlineNotify.getIntance().deleteObserver(this);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		// The guard prevents a second registration while the receiver is still registered.
		if(!isRegister){
			registerReceivers();
		}
		
		super.onStart();
	}
	@Override
	protected void onStop() {
		// Any open dialog is dismissed and dropped before the activity stops. Receivers are
		// released only if still registered, because back handling may already have released them.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
			dialog = null;
		}

		if(isRegister){
			unregisterReceivers();
		}
		
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the header and bottom bar and sets isPort false, which sends the back
		// key to the landscape branch of onKeyDown; portrait restores both bars.
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			 layout_top.setVisibility(View.GONE);
			 ll_operate.setVisibility(View.GONE);
			 isPort = false;
		}else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
			isPort = true;
			layout_top.setVisibility(View.VISIBLE);
			ll_operate.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 判断当前应用程序处于前台
	 */
	private boolean checkForeground() {
		boolean result=false;
		// Compares the package of the top activity in the single most recent task with this app's
		// package; an empty task list gives false.
		List<ActivityManager.RunningTaskInfo> tasks=manager.getRunningTasks(1);
		if(!tasks.isEmpty()){
			ComponentName topActivity=tasks.get(0).topActivity;
			Log.d(TAG, getPackageName()+topActivity.getPackageName());
			if(topActivity.getPackageName().equals(getPackageName())){
				result=true;
			}
		}
		return result;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Forwarded only once the home fragment exists, since it is created lazily.
		if(homeFragment!=null){
			homeFragment.onWindowFocusChanged(hasFocus);
		}
	}
	
	/**
	 * Camera and monitor callbacks required by the two listener interfaces; they do nothing here.
	 */
	@Override
	public void receiveMonitorInfo(int channel, int info, int value) {
		
	}

	@Override
	public void receiveFrameData(Camera camera, int channel, Bitmap bitmap) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate,
			int onlineCount, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int status) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int channel, int status) {
		
	}

	@Override
	public void receiveExtraInfo(Camera camera, int channel, int eventType, int recvFrame,
			int dispFrame) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
		
	}
	/**
	 * Runs one upgrade. doInBackground starts the local HTTP server and sends the robot an upgrade
	 * command with the download URL. onPostExecute then reads the reply and always clears the
	 * download flag and the progress dialog.
	 */
	private class UpgradeAsynsTask extends AsyncTask<String, Integer, String> {

		private LoginProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Created lazily so repeated progress calls reuse one dialog; the handler calls this
			// before execute so the dialog appears at once.
			if (progressDialog == null) {
				progressDialog = new LoginProgressDialog (context, null, null, true);
			}
			progressDialog.show() ;
			
		}
		

		@Override
		protected String doInBackground(String... params) {
			// 启动服务器
			createMobileServer();

			String data_str = null;
			
			if( ( mRobotInfoBean.getType().trim().toLowerCase()
			.contains("camera") ) ||
			( mRobotInfoBean.getType().trim()
			.equals("IOTCamera")) ||
			( mRobotInfoBean.getType().trim()
			.contains(StringUtils.getString( R.string.model_iotcamera ))) ) {
				data_str = "upgrade_camera:[" + sid + "],http://"
				+ SmartHomeApplication.localIp
				+ ":8910/" + SmartHomeApplication.Module_Version_Normal
				+ ".cam\n" ;
			}else{
				data_str = "upgrade:http://" + SmartHomeApplication.localIp
						+ ":8910/" + SmartHomeApplication.Module_Version_Normal
						+ "\n" ;
			}
			
			Log.e(TAG, data_str);
			
			byte[] data = data_str.getBytes();
			
			// params[0] is the robot IP that message 1 took from the dialog's bundle; the reply
			// string goes on to onPostExecute.
			String receiveString = udpSocketClient.update(data, params[0],
					12002, context);
			udpSocketClient.close();
			return receiveString;
		}
		@Override
		protected void onPostExecute(String receiveString) {
			Log.e(TAG, "result :" + receiveString);
			StatisticStore.isDownloading = false;
			// Replies are sorted by prefix. "upgrade:OK" or "upgrade_camera:O" means success,
			// which opens RemindNewAppActivity and closes this screen. The listed failure prefixes
			// hand the reply to message -1 for logging and closing. An empty reply reports a
			// timeout, and any other reply only clears the dialog.
			if (receiveString.indexOf("upgrade_camera:O") == 0 || receiveString.indexOf("upgrade:OK") == 0) {
			Toast.makeText(context, StringUtils.getString(R.string.module_upgrade_success), Toast.LENGTH_SHORT).show();
			
			Intent intent = new Intent(MainActivity.this,RemindNewAppActivity.class);
			startActivity(intent);
			finish();
			
			} else if (receiveString.indexOf("upgrade_camera:F") == 0|| receiveString.indexOf("upgrade_camera:f") == 0
					|| receiveString.indexOf("upgrade_camera:p") == 0|| receiveString.indexOf("upgrade_camera:e") == 0
					|| receiveString.indexOf("upgrade:F") == 0|| receiveString.indexOf("upgrade:P") == 0 
					|| receiveString.indexOf("upgrade:p") == 0|| receiveString.indexOf("upgrade:e") == 0
					) {
				Toast.makeText(context, StringUtils.getString(R.string.module_upgrade_failed), Toast.LENGTH_LONG).show();
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString("error", receiveString);
				m.setData(b);
				m.what = -1 ;
				upgradeHandler.sendMessage(m);
			}else if (receiveString.length() == 0) {
				Toast.makeText(context, StringUtils.getString(R.string.module_upgrade_outtime), Toast.LENGTH_LONG).show();
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
	
}

/*
 * Shows the status of the selected robot, including its schedule count, working state, battery,
 * speech setting and firmware versions, and runs the firmware upgrade for either the wifi module
 * or the MCU. A tap on a version row starts checkUpdate, which probes the robot by UDP broadcast
 * on a worker thread and reports back through numbered messages to upgradeHandler on the main
 * thread. Those messages drive the timers, the confirm dialog and the spinner animation.
 * Confirming starts UpgradeAsynsTask, which serves the firmware over a local HTTP server and sends
 * the upgrade command by UDP. isCheckUpdate and StatisticStore.isDownloading are shared flags that
 * every ending path resets.
 */
package com.ralmenix.android.roomba.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.Util.AndroidHttpServer;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.constant.StatisticStore;
import com.ralmenix.android.esptouch.upd.UDPSocketClient;
import com.ralmenix.android.roomba.Activity.RemindNewAppActivity;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.entity.WeekTimeInfo;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.RevealLayout;
import com.ralmenix.android.roomba.widget.RoombaDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class NewsFragment extends BaseMainFragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	
	private final String TAG = getClass().getSimpleName();

	private TextView tv_run;

	private TextView tv_work_number;

	private CheckBox cb_speech;

	private TextView tv_roombaStatus;

	private TextView tv_wifiVersion;

	private TextView tv_mcuVersion;

	private TextView tv_power;

	private RevealLayout layout_wifiVersion, layout_mcuVersion;

	private TextView divider_wifiVersion, divider_mcuVersion;

	private RobotInfoBean mBean = null;

	private CheckBox cb_remind = null;

	private SharedPreferences rootbotInf;

	private Context mContext = null;

	private TextView tv_roombaVersion;

	private ImageButton image_time;

	/**
	 * Mirrors the robot's speech setting; true unless the bean's value equals the
	 * speech_control_close string.
	 */
	private boolean mIsSpeechOn = false;

	/**
	 * Filled from the robot's Appointment; its size is the number shown in tv_work_number.
	 */
	private List<WeekTimeInfo> weekTimeInfos = new ArrayList<WeekTimeInfo>();

	private Thread upgradeModuleThread, upgradeMCUThread;

	private UDPSocketClient udpSocketClient;

	private Handler upgradeHandler, upgradeOutTimeHandler, upgradeSockTimeOutHandler;

	private RoombaDialog dialog;

	/**
	 * _checkversion is the UDP probe payload and _command the upgrade payload; checkUpdate sets
	 * both before it starts the worker thread, which reads them.
	 */
	private String _checkversion, _command, roombaIp;

	private LoginProgressDialog progressDialog;

	/**
	 * Starts as the phone's IP; the probe thread overwrites it with the subnet broadcast address.
	 */
	private String localip;

	private AndroidHttpServer androidHttpServer;

	/**
	 * Static, so they hold the views of the most recently initialized instance of this fragment.
	 */
	public static ImageView image_wifi_upgrade, image_mcu_upgrade;

	private Animation rotateAnim;

	private Message _message;

	/**
	 * Set only in checkUpdate; every reset runs on the main thread, through the handler, its
	 * posted runnables, the dialog listener or onPostExecute.
	 */
	private boolean isCheckUpdate = false;

	private Handler stopLoadingHandler = null;

	private Runnable runnable = null;

	/**
	 * Robot version parsed from the last UDP reply; it is attached to the cloud log on timeout and
	 * on failure.
	 */
	String version_roomba;
	String versionReply = "";
	boolean isSockRecive = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView and initData read mBean and mContext, so they depend on these being set here
		// first.
		mBean = Global.mRobotList.get(MainActivity.mPosition);
		mContext = getActivity();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) 
		{
		case R.id.cb_upgrade:
			// Saves the inverse of the flag's current value under key "remind" in the robot's
			// preferences file, and only then flips the flag; the saved value is read before the
			// flip.
			setRootbotInf(mBean.getId(), !SmartHomeApplication.NEVERREMIND);
			SmartHomeApplication.NEVERREMIND = SmartHomeApplication.NEVERREMIND ? false : true;
			break;
		default:
			break;
		}
	}

	@Override
	public View setContentView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.fragment_news, container, false);
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) 
	{
		tv_run = (TextView) rootView.findViewById(R.id.tv_run);
		tv_work_number = (TextView) rootView.findViewById(R.id.tv_work_number);
		
		tv_wifiVersion = (TextView) rootView.findViewById(R.id.news_roomba_wifiver);
		tv_mcuVersion = (TextView) rootView.findViewById(R.id.news_roomba_mcuver);
		tv_power = (TextView) rootView.findViewById(R.id.news_roomba_power);
		tv_roombaStatus = (TextView) rootView.findViewById(R.id.news_roomba_status);
		
		tv_roombaVersion = (TextView) rootView.findViewById(R.id.news_roomba_version);
		image_time = (ImageButton) rootView.findViewById(R.id.image_time);
		
		image_wifi_upgrade = (ImageView) rootView.findViewById(R.id.image_wifiver_upgrade);
		image_mcu_upgrade = (ImageView) rootView.findViewById(R.id.image_mcuver_upgrade);
		cb_speech = (CheckBox) rootView.findViewById(R.id.cb_speech);
		
		cb_remind = (CheckBox) rootView.findViewById(R.id.cb_upgrade);
		layout_wifiVersion = (RevealLayout) rootView.findViewById(R.id._linear);
		layout_mcuVersion = (RevealLayout) rootView.findViewById(R.id._linear1);
		divider_wifiVersion = (TextView) rootView.findViewById(R.id._line);
		divider_mcuVersion = (TextView) rootView.findViewById(R.id._line1);
		String speech = mContext.getResources().getString(R.string.speech_control_close);
		if (speech.equals(mBean.getSpeechControl())) 
		{
			mIsSpeechOn = false;
		}
		else
		{
			mIsSpeechOn = true;
		}
		cb_speech.setChecked(mIsSpeechOn);
		// A click listener rather than a check listener, so programmatic setChecked calls (here
		// and in updateUI) send no command to the robot.
		cb_speech.setOnClickListener(this);
		
		// The box is checked before its listener is attached, so this initial value does not
		// trigger onCheckedChanged and write preferences.
		cb_remind.setChecked(!SmartHomeApplication.NEVERREMIND);
		
		cb_remind.setOnCheckedChangeListener(this);
		
		image_wifi_upgrade.setOnClickListener(this);
		image_mcu_upgrade.setOnClickListener(this);
		layout_wifiVersion.setOnClickListener(this);
		layout_mcuVersion.setOnClickListener(this);
		initData();
	}

	private void initData() {

		// Appointments are keyed by robot id; if there is none the list stays empty, the plain
		// clock icon shows and the count reads 0.
		Appointment appointment = Global.mRobotappoint.get(mBean.getId());
		if (appointment != null) {
			weekTimeInfos.addAll(appointment.getWeekTimeInfos());
		}
		if (weekTimeInfos.size() == 0) 
		{
			image_time.setBackgroundResource(R.drawable.ic_time);
		}
		else
		{
			image_time.setBackgroundResource(R.drawable.ic_time_s);
		}
		tv_work_number.setText(""+ weekTimeInfos.size());
		// 更新机器状态
		String component = mBean.getComponent();
		if (!StringUtils.isBlank(component)) {
			tv_run.setText(component);
		}
		Log.d(TAG, "working state" + mBean.getWorkingState());

		tv_roombaVersion.setText(mBean.getType());

		// Only an online value of "1" with a non-blank working state shows that state; trouble and
		// pause are red and all others blue. Every other case shows connect_fail in red.
		if ("1".equals(mBean.getOnlineState())) 
		{
			String workState = mBean.getWorkingState();
			if (!StringUtils.isBlank(workState)) 
			{
				if (workState
						.equals(StringUtils.getString(R.string.working_state_trouble))
						|| workState
								.equals(StringUtils.getString(R.string.working_state_pause)))
				{
					tv_roombaStatus.setTextColor(mContext.getResources().getColor(R.color.red));
				} 
				else 
				{
					tv_roombaStatus.setTextColor(mContext.getResources().getColor(R.color.blue));
				}
				tv_roombaStatus.setText(workState);
			} 
			else
			{
				tv_roombaStatus.setTextColor(mContext.getResources().getColor(R.color.red));
				tv_roombaStatus.setText(mContext.getResources().getString(R.string.connect_fail));
			}
		} 
		else 
		{
			tv_roombaStatus.setTextColor(mContext.getResources().getColor(R.color.red));
			tv_roombaStatus.setText(mContext.getResources().getString(R.string.connect_fail));
		}

		Log.d("power", mBean.getPower() + " -- " + mBean.getPowerDetails());
		// The colour depends on getPower, but the percentage shown comes from getPowerDetails.
		if (mBean.getPower() <= 1) 
		{
			tv_power.setTextColor(mContext.getResources().getColor(R.color.red));
		}
		tv_power.setText(String.valueOf(mBean.getPowerDetails()) + "%");

		// An empty version hides the row, its divider and its upgrade button, so no check can be
		// started for that part.
		if (!mBean.getWifiVer().equals(""))
		{
			tv_wifiVersion.setText(mBean.getWifiVer());
		}
		else
		{
			layout_wifiVersion.setVisibility(View.GONE);
			divider_wifiVersion.setVisibility(View.GONE);
			image_wifi_upgrade.setVisibility(View.GONE);
		}

		 if (!mBean.getMcuVer().equals("")) 
		 {
			 tv_mcuVersion.setText(mBean.getMcuVer());
		 } 
		 else
		 {
			 layout_mcuVersion.setVisibility(View.GONE);
			 divider_mcuVersion.setVisibility(View.GONE);
			 image_mcu_upgrade.setVisibility(View.GONE);
		 }
		 localip = SmartHomeApplication.localIp;
		 Log.e(TAG, "&&&&&&" + mBean.getType() + "&"+ mBean.getWifiVer() + "&" + mBean.getMcuVer());

		 rotateAnim = AnimationUtils.loadAnimation(mContext,R.anim.image_rotate);
		 LinearInterpolator lin = new LinearInterpolator();
		 // A linear interpolator makes the upgrade icon spin at an even speed instead of easing in
		 // and out.
		 rotateAnim.setInterpolator(lin);

		 runnable = new Runnable() {
		 @Override
		 public void run() {
		 if (image_mcu_upgrade.getAnimation() != null) {
		 image_mcu_upgrade.clearAnimation();
		 }
		 if (image_wifi_upgrade.getAnimation() != null) {
		 image_wifi_upgrade.clearAnimation();
		 }
		 }
		 };
	}
	
	private void setRootbotInf(String id, boolean _remind) 
	{
		// The preferences file is named after the robot id, so each robot has its own remind
		// setting; commit writes synchronously.
		rootbotInf = mContext
				.getSharedPreferences(id, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = rootbotInf.edit();
		editor.putBoolean("remind", _remind);
		editor.commit();
	}

	
	@Override
	public void updateUI(Object object) 
	{
		if (object instanceof RobotInfoBean) 
		{
			RobotInfoBean data = (RobotInfoBean) object;
			// Beans for other robots are ignored; a matching bean updates the speech box and
			// component text, then replaces mBean.
			if (mBean.getId().equals(data.getId())) 
			{
				String speech = mContext.getResources().getString(
						R.string.speech_control_close);
				if (speech.equals(data.getSpeechControl())) 
				{
					cb_speech.setChecked(false);
				} 
				else
				{
					cb_speech.setChecked(true);
				}
				String component = data.getComponent();
				if (!StringUtils.isBlank(component))
				{
					tv_run.setText(component);
				}
				mBean = data;
			}

		}
		if (object instanceof Appointment) 
		{
			Appointment appointment = (Appointment) object;
			// The list is cleared before the copy so counts do not pile up. The Appointment is not
			// matched against mBean's id.
			weekTimeInfos.clear();
			weekTimeInfos.addAll(appointment.getWeekTimeInfos());
			if (weekTimeInfos.size() == 0) 
			{
				image_time.setBackgroundResource(R.drawable.ic_time);
			}
			else
			{
				image_time.setBackgroundResource(R.drawable.ic_time_s);
			}
			tv_work_number.setText("" + weekTimeInfos.size());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cb_speech:
			// isChecked already holds the state after the click, so an unchecked box sends the
			// first command and a checked box the second.
			if (!cb_speech.isChecked()) 
			{
				TcpClient.sendAsyncMommand(mBean.getId(),
						"AA55A55A0BFDE20906000100040000000001");
			} 
			else 
			{
				TcpClient.sendAsyncMommand(mBean.getId(),
						"AA55A55A0AFDE20906000100040000000002");
			}
			break;
		case R.id.image_wifiver_upgrade:
		case R.id._linear:
			image_wifi_upgrade.startAnimation(rotateAnim);
			// Layout clicks also pass the image id, so checkUpdate's switch always receives an
			// image id from here. The current app-side version is passed as version_sd for
			// comparison.
			checkUpdate(SmartHomeApplication.Module_Version_Normal,R.id.image_wifiver_upgrade);
			break;
		case R.id.image_mcuver_upgrade:
		case R.id._linear1:
			image_mcu_upgrade.startAnimation(rotateAnim);
			checkUpdate(SmartHomeApplication.MCU_Version,R.id.image_mcuver_upgrade);
			break;
		default:
			break;
		}
	}

	private void checkUpdate(String version_sd, int id) 
	{
		// Guard against overlapping checks. It is cleared by the socket timeout, by messages 0, 4
		// and 5, by cancelling the dialog and when the upgrade ends.
		if (!isCheckUpdate) 
		{
			isCheckUpdate = true;
			udpSocketClient = new UDPSocketClient();
			Runnable sockTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					StatisticStore.isDownloading = false;
					if (image_mcu_upgrade.getAnimation() != null) {
						image_mcu_upgrade.clearAnimation();
					}
					if (image_wifi_upgrade.getAnimation() != null) {
						image_wifi_upgrade.clearAnimation();
					}
					Toast.makeText(mContext, StringUtils.getString(R.string.module_upgrade_failed_nosamewifi),Toast.LENGTH_SHORT).show();
					isSockRecive = false;
					isCheckUpdate = false;
				}
			};

			dialog = new RoombaDialog(mContext, "",
					StringUtils.getString(R.string.module_upgrade_tip));
			// Five-minute guard that acts only while a download is marked in progress: it reports
			// a timeout, logs the SSID to the cloud and clears the download flag.
			upgradeOutTimeHandler = new Handler();
			upgradeOutTimeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (StatisticStore.isDownloading) 
					{
						Toast.makeText(mContext,StringUtils.getString(R.string.module_upgrade_outtime),Toast.LENGTH_LONG).show();
						WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
						AutoLayoutActivity.SentLogToCloud("Update","update out time",wifiManager.getConnectionInfo().getSSID(), mBean.getId(),version_roomba);
						StatisticStore.isDownloading = false;
						if (upgradeMCUThread != null && upgradeMCUThread.isAlive())
						{
							upgradeMCUThread.interrupt();
						}
					}
				}
			}, 5 * 1000 * 60);
			upgradeSockTimeOutHandler = new Handler();
			upgradeHandler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					switch (msg.what) {
					case -1:
						// Sent by onPostExecute on failure: it logs the error text with the BSSID,
						// then closes the whole activity.
						WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						AutoLayoutActivity.SentLogToCloud("Update", msg.getData().getString("error"), wifiInfo.getBSSID(),
								mBean.getId(), version_roomba);
						getActivity().finish();
						break;
					case 0:
						isCheckUpdate = false;
						break;
					case 1:
						dialog.dismiss();
						dialog = null;
						// onProgressUpdate is called directly here on the main thread so the
						// progress dialog shows before the task runs. The params are wrapped as
						// String[][] so doInBackground receives {ip, command} as params[0].
						UpgradeAsynsTask task = new UpgradeAsynsTask();
						task.onProgressUpdate(100);
						String[] params = {msg.getData().getString("ip"),msg.getData().getString("_command")};
						task.execute(new String[][]{params});
						break;
					case 2:
						// 模块升级
						dialog = new RoombaDialog(mContext,StringUtils.getString(R.string.module_upgrade_tip),StringUtils.getString(R.string.module_upgrade_tip));
						dialog = setDialog(dialog);
						dialog.show();
						break;
					case 3:
						// MCU 升级
						dialog = new RoombaDialog(mContext,StringUtils.getString(R.string.module_upgrade_tip), StringUtils.getString(R.string.mcu_upgrade_tip)
								+ "\n"+ StringUtils.getString(R.string.mcu_upgrade_tip_2));
						dialog = setDialog(dialog);
						dialog.show();
						break;
					// No break: this falls through into case 5, so the "no need" toast is followed
					// by the same reset.
					case 4:
						Toast.makeText(mContext, StringUtils.getString(R.string.module_upgrade_noneed), Toast.LENGTH_SHORT).show();
					case 5:
						// The check has ended without an upgrade (no reply, or nothing newer).
						isCheckUpdate = false;
						StatisticStore.isDownloading = false;
						if (image_mcu_upgrade.getAnimation() != null) {
							image_mcu_upgrade.clearAnimation();
						}
						if (image_wifi_upgrade.getAnimation() != null) {
							image_wifi_upgrade.clearAnimation();
						}
						break;
					case 6:
						// Arms a 20 s timer around the UDP probe. Message 7 cancels it. If the
						// probe has not returned by then, sockTimeoutRunnable reports failure and
						// clears isCheckUpdate so another check can start.
						upgradeSockTimeOutHandler.postDelayed(sockTimeoutRunnable, 20 * 1000);
						break;
					case 7:
						upgradeSockTimeOutHandler.removeCallbacks(sockTimeoutRunnable);
						break;
					case 8:
						// Stops the spinner 5 seconds after the probe starts, whether or not a
						// reply has arrived by then.
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								if (image_mcu_upgrade.getAnimation() != null) {
									image_mcu_upgrade.clearAnimation();
								}
								if (image_wifi_upgrade.getAnimation() != null) {
									image_wifi_upgrade.clearAnimation();
								}
							}
						};
						if (stopLoadingHandler == null) {
							stopLoadingHandler = new Handler();
						} else {
							stopLoadingHandler.removeCallbacks(runnable);
						}
						stopLoadingHandler.postDelayed(runnable, 5000);
						break;
					default:
						break;
					}
				};
			};
				upgradeModuleThread = new Thread(new Runnable() {
					@Override
					public void run() {
						byte[] data = _checkversion.getBytes();
						if (localip != null && !localip.equals("0.0.0.0")) {
							localip = localip.substring(0, localip.lastIndexOf(".")) + ".255";
							Log.d(TAG, "localip" + localip);
							// The timer (6) and the spinner stop (8) are queued before the
							// blocking probe; 7 cancels the timer once the probe returns, with or
							// without a reply.
							upgradeHandler.sendEmptyMessage(6);//开始计时
							upgradeHandler.sendEmptyMessage(8);//控制动画
							versionReply = CheckUDPCallback(data, mBean.getId());
							
							upgradeHandler.sendEmptyMessage(7);//停止计时
							Log.e(TAG, "receive  :" + versionReply);
							
							if (versionReply != null && !versionReply.equals("")) 
							{
								String version = null;
								// The version runs from after the first ':' up to the first ','
								// or, if there is none, the first newline. If neither ends after
								// the start, version stays null and the reply is treated as
								// malformed.
								int versionStart = versionReply.indexOf(":") + 1;
								int versionEnd;
								if (versionReply.contains(",")) 
								{
									versionEnd = versionReply.indexOf(",");
								}
								else 
								{
									versionEnd = versionReply.indexOf("\n");
								}
								if (versionEnd >= versionStart) 
								{
									version = versionReply.substring(versionStart, versionEnd);
								}
								// The IP is taken from two characters after the first '/' to the
								// end. Without a '/', indexOf gives -1 and the IP starts at index
								// 1.
								int ipStart = versionReply.indexOf("/") + 2;
								// The length of at least 7 is needed by substring(3,6) and
								// substring(7) below. A rejected reply ends the check through
								// message 5.
								if (version == null || version.length() < 7 || ipStart > versionReply.length()) 
								{
									Log.e(TAG, "malformed reply");
									upgradeHandler.sendEmptyMessage(5);
									return;
								}
								version_roomba=version;
								roombaIp = versionReply.substring(ipStart,versionReply.length());
								Log.d(TAG, "udp server - version" + version);
								// Characters 3 to 5 of the version must read "200" or "150"; any
								// other type gets the "no need" path.
								String roomba_type = version.substring(3, 6).toLowerCase();
								if (roomba_type.equals("200")
										|| roomba_type.equals("150")) 
								{
									// Compares the app's and the robot's versions from index 7 on
									// as strings, character by character; for example "110"
									// against "105" is positive, so an upgrade is offered.
									// version_sd must also be at least 7 characters long.
									if (version_sd.substring(7).compareTo(version.substring(7)) > 0) 
									{
										// 有升级包
										Message m = upgradeHandler.obtainMessage();
										m.obj = SmartHomeApplication.Module_Version_Normal;
										// The MCU button leads to the MCU dialog (3); the wifi
										// button leads to the module dialog (2).
										m.what = id == R.id.image_mcuver_upgrade ? 3 : 2;
										upgradeHandler.sendMessage(m);
									} else 
									{
										// When the app's version is not newer, the robot's version
										// is stored into the matching application-wide version
										// field.
										if (id == R.id.image_mcuver_upgrade) SmartHomeApplication.MCU_Version = version;
										else SmartHomeApplication.Module_Version_Normal = version;
										upgradeHandler.sendEmptyMessage(4);
									}
								}
								else 
								{
									Log.e(TAG, "no need");
									upgradeHandler.sendEmptyMessage(4);
								}
							}
							else 
							{
								upgradeHandler.sendEmptyMessage(5);
							}
						}
						else 
						{
							upgradeHandler.sendEmptyMessage(5);
						}
					}
				});

				switch (id) 
				{
					case R.id.news_roomba_wifiver://模块和wifi升级为同样的逻辑
					case R.id.image_wifiver_upgrade:
						_checkversion = "version:?\n";
						// Both URLs point at port 8910 on the phone, the port createMobileServer
						// listens on, so the robot downloads the file the app names. The MCU file
						// gets a ".mcu" suffix.
						_command = "upgrade:http://" + SmartHomeApplication.localIp + ":8910/"+ SmartHomeApplication.Module_Version_Normal + "\n";
						upgradeModuleThread.start();
						break;
					case R.id.news_roomba_mcuver:
					case R.id.image_mcuver_upgrade:	
						_checkversion = "version_mcu:[" + mBean.getId() + "],?\n";
						_command = "upgrade_mcu:["	+ mBean.getId() + "],http://"+ SmartHomeApplication.localIp + ":8910/"+ SmartHomeApplication.MCU_Version + ".mcu\n";
						upgradeModuleThread.start();
					break;
					
				default:
					break;
				}

		}
	}

	/**
	 * Positive sends message 1 with the robot IP and command taken from the fields at tap time.
	 * Cancel clears both flags and the spinners so a new check can start.
	 */
	private RoombaDialog setDialog(final RoombaDialog dialog) {
		dialog.setOnSureListener(new RoombaDialog.OnSureListener() {
			@Override
			public void OnPositiveListener() {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("ip", roombaIp);
				bundle.putString("_command", _command);
				message.setData(bundle);
				message.what = 1;
				upgradeHandler.sendMessage(message);
			}
		});
		dialog.setOnCancelListener(new RoombaDialog.OnCancelListener() {
			@Override
			public void OnCancelListener() {
				dialog.dismiss();
				StatisticStore.isDownloading = false;
				isCheckUpdate = false;
				if (image_mcu_upgrade.getAnimation() != null) {
					image_mcu_upgrade.clearAnimation();
				}
				if (image_wifi_upgrade.getAnimation() != null) {
					image_wifi_upgrade.clearAnimation();
				}
			}
		});
		return dialog;
	}

	private void createMobileServer() 
	{
		try 
		{
			// Reuses the application-wide server if one exists, otherwise creates one on
			// localIp:8910. An IOException is only printed, and doInBackground still goes on to
			// send the command.
			if (SmartHomeApplication.androidHttpServer != null) 
			{
				androidHttpServer = SmartHomeApplication.androidHttpServer;
			}
			else
			{
				androidHttpServer = new AndroidHttpServer(mContext, SmartHomeApplication.localIp, 8910);
			}
			androidHttpServer.start();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Makes up to 5 receive attempts and keeps a reply only if it contains the robot id. The
	 * socket is closed on both the success and the exhausted path, and the method returns null
	 * when no attempt matched.
	 */
	private String CheckUDPCallback(byte[] data, String roombaId)
	{
		String reply = null;
		for (int i = 0; i < 5; i++) 
		{
			reply = udpSocketClient.receive(data, localip, 12002, mContext);
			// Cuts the id after "018019"; for example "AB018019XYZ" becomes "XYZ". After the first
			// cut the check no longer matches, so the cut happens once.
			if (roombaId.contains("018019")) 
			{
				roombaId = roombaId.substring(roombaId.indexOf("018019") + 6);
			}
			if (reply != null && reply.contains(roombaId)) 
			{
				udpSocketClient.close();
				return reply;
			} else 
			{
				reply = null;
				continue;
			}
		}
		udpSocketClient.close();
		return reply;
	}

	private class UpgradeAsynsTask extends AsyncTask<String[], Integer, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			// Marks the download as active so the five-minute timeout in checkUpdate takes effect.
			StatisticStore.isDownloading = true;
		}

		@Override
		protected void onProgressUpdate(Integer... v) 
		{
			if (progressDialog == null) 
			{
				progressDialog = new LoginProgressDialog(mContext,StringUtils.getString(R.string.module_upgrade_loading), null, true);
			}
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String[]... params) 
		{
			createMobileServer();
			String data_str = String.valueOf(params[0][1]);
			Log.e(TAG, data_str);
			if (data_str.contains("mcu")) 
			{
				// 通过UDPSocketClient中COUNT参数控制UDP返回结果的数量
				UDPSocketClient.COUNT = 3;
			}
			String result = udpSocketClient.update(data_str.getBytes(),String.valueOf(params[0][0]), 12002, mContext);
			UDPSocketClient.COUNT = 1;
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			StatisticStore.isDownloading = false;
			isCheckUpdate = false;
			if (image_mcu_upgrade.getAnimation() != null) 
			{
				image_mcu_upgrade.clearAnimation();
			}
			if (image_wifi_upgrade.getAnimation() != null)
			{
				image_wifi_upgrade.clearAnimation();
			}
			Log.e(TAG, "result :" + result);
			// Success markers open the new-app reminder. The listed failure markers, or an empty
			// result, send message -1, which finishes the activity. Any other result only resets
			// the state.
			if (result.contains("upgrade_mcu:OK") || result.contains("upgrade:O")) 
			{
				Toast.makeText(mContext,StringUtils.getString(R.string.module_upgrade_success), Toast.LENGTH_SHORT).show();
				getActivity().startActivity(new Intent(getActivity(),RemindNewAppActivity.class));
				
			} else if (result.contains("upgrade_mcu:FAIL")
					|| result.contains("upgrade_mcu:process")
					|| result.contains("upgrade:F")
					|| result.contains("upgrade:p")
					|| result.length() == 0)
			{
				Toast.makeText(mContext,StringUtils.getString(R.string.module_upgrade_failed), Toast.LENGTH_LONG).show();
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("error", result);
				message.setData(bundle);
				message.what = -1;
				upgradeHandler.sendMessage(message);
			}
			if (progressDialog != null && progressDialog.isShowing()) 
			{
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

}

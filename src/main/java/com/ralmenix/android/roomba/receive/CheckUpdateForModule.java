/*
 * Receives firmware update notices from the TCP client, downloads the announced file over FTP on a
 * worker thread, and shows download progress in an ongoing notification. Callers set the activity
 * with setContext and then call init, which creates the handlers on the calling thread's looper
 * and builds the notification. reportConfig then reports the version to the server and schedules a
 * check three seconds later. A MSG_SOFTWARE_UPDATE_NOTIFY_REQ reply fills the FTP account,
 * password and paths, and the notify handler starts the download, whose progress codes go to
 * mUpdateHandler. The downloading flag is shared through StatisticStore.
 */
package com.ralmenix.android.roomba.receive;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.ralmenix.android.Util.Ftp.FtpImpl;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.constant.StatisticStore;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.jokoin.client.AutoResponseMessageReceiver;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.ProtocolXmlTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 升级操作
 */
@Deprecated
public class CheckUpdateForModule implements MessageReceiver {
	private static final String TAG = "CheckUpdateForModule";
	private AutoResponseMessageReceiver autoResponse = null;


	private Handler mCheckResultHandler;
	private Handler mUpdateHandler;
	/**
	 * 升级提示通知显示狀態
	 */
	private boolean isAutoCheck;
	private String mRemoteFileStr;
	private String mLocalFileStr;
	private String mLocalFilename;
	private String mAccount;
	private String mPwd;

	private FtpImpl mFtp;

	private NotificationCompat.Builder mBuilder;
	public NotificationManager mNotificationManager;
	private int notifyId = 102;
	private Activity activity;

	private Handler mNotifyHandler;
	private boolean downLoding;
	private List<String> nameList = new ArrayList<>();
	private String version = "0";
	boolean isDialogDis;
	boolean hasNewVersion;
	/**
	 * Posted three seconds after reportConfig. Only onMessageReceived sets hasNewVersion, so if no
	 * download notice arrived by then and the check was started by the user, a "no new version"
	 * toast is shown through mCheckResultHandler.
	 */
	private Runnable versionCheck = new Runnable() {

		@Override
		public void run() {
			if (!hasNewVersion && !isAutoCheck) {
				Message msg = mCheckResultHandler.obtainMessage();
				msg.obj = StringUtils
						.getString(R.string.dialog_software_no_version);
				mCheckResultHandler.sendMessage(msg);
			}
		}
	};


	/**
	 * Must run after setContext, because both the receiver registration and the notification setup
	 * read activity. It must also run before reportConfig or any update notice, since both use the
	 * handlers created here. If the package name is not found, the error is only logged and
	 * mPackageInfo stays null.
	 */
	public void init() {
		PackageManager pManager = SmartHomeApplication.context.getPackageManager();
		try {
			mPackageInfo = pManager.getPackageInfo(SmartHomeApplication.context.getPackageName(),
					0);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		registerObserverAndDownload();
		initNotify();
	}
	/**
	 * Publishes the download path and flag to StatisticStore so that other code can tell a
	 * download is in progress.
	 */
	public void sendNotify() {
		showProgressNotify();
		downLoding = true;
		StatisticStore.isDownloading = downLoding;
		StatisticStore.downloadFile = mLocalFileStr;

	}



	public void cancle() {
		// Acts only after init has built the notification manager. A failure while closing the FTP
		// connection is only logged, so queued progress messages and the notification are still
		// cleared.
		if (mNotificationManager != null) {
			try {
				mFtp.colseConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mUpdateHandler.removeCallbacksAndMessages(null);
			mNotificationManager.cancel(notifyId);

		}
	}

	/** 注册升级后服务器返回监听 */
	public void registerObserverAndDownload() {
		// The wrapper is kept in a field so that unregisterMessageReceiver can remove this same
		// instance.
		autoResponse = new AutoResponseMessageReceiver(this);
		TcpClient.getTcpClient(activity).registerMessageReceiver(autoResponse);
		// The FTP work runs on a new thread so that network calls stay off the looper thread. The
		// message content is ignored; the fields filled by onMessageReceived carry the account,
		// password and paths.
		mNotifyHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				new Thread(new Runnable() {
					public void run() {
						mFtp = new FtpImpl(SmartHomeApplication.UasInfo.getFtpHost(), SmartHomeApplication.UasInfo
								.getFtpPort(), mAccount, mPwd);
						try {
							if (mFtp.openConnect()) {
								sendNotify();

								// version stays "0" until reportConfig runs, so older .bin files
								// under the cache path are deleted only after a version has been
								// reported.
								if (!version.equals("0")) {
									findFiles(".bin", SmartHomeApplication.CachePath, nameList);
									if (nameList.size() > 0) {
										for (int i = 0; i < nameList.size(); i++) {
											Log.d(TAG, nameList.get(i));
											File del = new File(nameList.get(i));
											del.delete();
										}
									}
								}


								// Progress codes from the download are delivered to
								// mUpdateHandler, which updates or removes the notification on the
								// looper thread.
								mFtp.download(mRemoteFileStr, mLocalFileStr,
										mUpdateHandler);
							} else {
								if(!isAutoCheck){
									Log.e(TAG,
											StringUtils
													.getString(R.string.dialog_up_version_msg_connect_error));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG,
									StringUtils
											.getString(R.string.dialog_up_version_msg_connect_error));
						}
						downLoding = false;
					}
				}).start();
			}
		};

		// 负数为下载错误，1000 为下载完成，其余为进度
		mUpdateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Example: codes 1, 2 and 100 also change the title in setNotify, and other codes
				// below 1000 only move the bar; -1 or 1000 removes the notification.
				if (msg.what < 0 || msg.what == 1000) {
					downLoding = false;
					mNotificationManager.cancel(notifyId);
				} else {
					downLoding = true;
					setNotify(msg.what);
				}
				StatisticStore.isDownloading = downLoding;
			}
		};

		mCheckResultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
			}
		};
	}

	PackageInfo mPackageInfo;

	private void processFileString(String url) {
		int index = url.indexOf("/", url.indexOf("://") + 3);
		mRemoteFileStr = url.substring(index + 1);
		mLocalFilename = url.substring(url.lastIndexOf("/") + 1);
		mLocalFileStr = SmartHomeApplication.CachePath + mLocalFilename;
		Log.e(TAG, "mLocalFileStr :" + mLocalFileStr);
	}

	/**
	 * 上報配置文件，得到升級的文件路徑
	 *
	 * @param name
	 * @param versionName
	 */
	public void reportConfig(String name, final String versionName) {
		// The report runs on a new thread. Any result other than "0" is shown as a toast, while
		// the delayed versionCheck decides whether a "no new version" message appears. If
		// reportConfigInfo throws, the check is never posted and only a log line remains.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = TcpClient.reportConfigInfo(name, versionName);
					version = versionName;
					mCheckResultHandler.postDelayed(versionCheck, 3000);
					Log.e(TAG, "result :" + result.equalsIgnoreCase("0"));
					if (!result.equalsIgnoreCase("0")) {
						Message msg = mCheckResultHandler.obtainMessage();
						msg.obj = result;
						mCheckResultHandler.sendMessage(msg);

					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "请求超时");
				}

			}
		}).start();

	}

	public void setContext(Activity ctx) {
		activity = ctx;
	}

	public void setAutoCheck(boolean isAutoCheck) {
		this.isAutoCheck = isAutoCheck;
	}



	@Override
	public void onMessageReceived(MessageDispatcher dispatcher, com.jokoin.client.protocol.Message message) {
		// Expects a SOFTWARE_DOWNLOAD body with attributes named Accout and Password and a first
		// child whose text is the file address.
		Body body = message.getBody("SOFTWARE_DOWNLOAD");
		Log.e(TAG, ProtocolXmlTool.renderToXml(message));
		// Set before the download starts so that the pending versionCheck stays silent.
		hasNewVersion = true;
		mAccount = body.getAttribute("Accout");
		mPwd = body.getAttribute("Password");
		String addr = body.getChildren().get(0).getText();
		processFileString(addr);
		Log.d(TAG, "a:" + mAccount + " add:" + addr + " re:"
				+ mRemoteFileStr + " loc:" + mLocalFileStr);
		// Hands control to mNotifyHandler, which opens FTP and starts the download on its own
		// thread.
		mNotifyHandler.sendEmptyMessage(0);
	}

	@Override
	public Object acceptMessageType() {
		return "MSG_SOFTWARE_UPDATE_NOTIFY_REQ";

	}


	/**
	 * Does nothing if registerObserverAndDownload never ran.
	 */
	public void unregisterMessageReceiver() {
		if (autoResponse != null)
			TcpClient.getTcpClient(activity).unregisterMessageReceiver(
					autoResponse);
	}

	public void showProgressNotify() {
		mBuilder.setContentTitle(StringUtils.getString(R.string.waiting_down))
				.setContentText(StringUtils.getString(R.string.progress));
		// Starts the bar at 0 out of 100 before the first progress code arrives.
		mBuilder.setProgress(100, 0, false);
		// 调用系统的原生通知进度
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	/**
	 * 初始化通知按钮
	 */
	private void initNotify() {
		// Reads activity, so setContext must have been called first.
		mNotificationManager = (NotificationManager) (activity
				.getSystemService(Activity.NOTIFICATION_SERVICE));
		mBuilder = new NotificationCompat.Builder(activity);
		mBuilder.setWhen(System.currentTimeMillis())// 设置通知时间
				.setContentIntent(getDefalutIntent()) // 设置点击动作
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)//
				.setAutoCancel(false)// 点击后是否不消失
				.setOngoing(true)// 不可消去
				.setSmallIcon(R.drawable.ic_roomba_item);// 设置通知小ICON
	}

	/**
	 * 根据下载的连接来更新通知栏状态
	 *
	 * @param progress
	 */
	public void setNotify(int progress) {
		// Only codes 1, 2 and 100 change the title; the bar is always set to the given value out
		// of 100.
		switch (progress) {
		case 1:
			mBuilder.setContentTitle(StringUtils.getString(R.string.start_down))
					.setContentText(StringUtils.getString(R.string.progress));
			break;
		case 2:
			mBuilder.setContentTitle(StringUtils.getString(R.string.download))
					.setContentText(StringUtils.getString(R.string.progress));
			break;
		case 100:
			mBuilder.setContentTitle(
					StringUtils.getString(R.string.complete_down)).setContentText(StringUtils.getString(R.string.progress));
			break;

		default:
			break;
		}
		mBuilder.setProgress(100, progress, false);
		// 调用系统的原生通知进度
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	/**
	 * 点击时启动的动作
	 *
	 * @return
	 */
	public PendingIntent getDefalutIntent() {
		return PendingIntent.getActivity(activity, 1, new Intent(),
				2);
	}

	/**
	 * Walks dir recursively and appends the absolute path of each regular file whose path ends
	 * with wildcard. The match is a plain suffix, not a pattern. The list passed in is filled and
	 * returned. If dir is missing or is not a directory, null is returned and the list is left
	 * unchanged.
	 */
	public List<String> findFiles(String wildcard, String dir, List<String> files) {

	    File dirFile = new File(dir);

	    if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
	        files = null;
	    }
	    else {

	        File[] fileArr = dirFile.listFiles();
	        for (int i = 0; i < fileArr.length; i++) {

	            File f = fileArr[i];

	            if (f.isDirectory()) {
	                findFiles(wildcard, f.getAbsolutePath(), files);
	            }
	            else {
	                String fileName = f.getAbsolutePath();
	                if (fileName.endsWith(wildcard)) {
	                    files.add( f.getAbsolutePath() ) ;
	                }
	            }
	        }
	    }
	    return files;
	}
}

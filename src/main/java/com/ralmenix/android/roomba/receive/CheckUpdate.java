/*
 * Listens for software-update notices from the TCP client and fetches the announced files over
 * FTP. Each notice's address is split into a remote FTP path and a local cache path, and the two
 * are kept in parallel lists at the same index. A .bin or .exe address is a module update, which
 * is downloaded at once on background threads. An .apk address shows a dialog; if the user
 * confirms, the newest entry is downloaded with progress shown in a notification, and the package
 * installer opens only if the archive has this app's package name and signatures. Download state
 * is copied into StatisticStore, and setContext must run before init because init, the dialogs and
 * the notifications all use the activity.
 */
package com.ralmenix.android.roomba.receive;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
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
import com.ralmenix.android.roomba.widget.RoombaDialog;
import com.jokoin.client.AutoResponseMessageReceiver;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.ProtocolXmlTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckUpdate implements MessageReceiver {

    private static final String TAG = "CheckUpdate";
    private Activity activity;
    private boolean isAutoCheck;
    private RoombaDialog updateDialog;
    /**
     * Kept so that unregisterMessageReceiver removes the same wrapper instance that init
     * registered.
     */
    private AutoResponseMessageReceiver autoResponse = null;
    /**
     * These handlers are built in registerObserverAndDownload with the no-argument Handler
     * constructor, so they deliver on the Looper of the thread that calls init, whichever thread
     * sends to them.
     */
    private Handler mNotifyHandler;
    private Handler mUpdateHandler;
    private Handler mCheckResultHandler;
    private String mAccount;
    private String mPwd;
    private String mLocalFileStr;
    private String mLocalFilename;
    private String mRemoteFileStr;
    private Handler mModuleHandler;
    private NotificationCompat.Builder mBuilder;
    public NotificationManager mNotificationManager;
    private static final int NOTIFY_ID = 102;
    /**
     * True while the latest notice, or a reportConfig call, concerns modules; it silences
     * showMessageDialog and gates the module download threads.
     */
    private boolean isModuleUpdate = false;
    /**
     * Index of the newest entry in the path lists; starting at -1 makes the first notice's
     * increment give 0, which equals the list size, so add(count, …) appends.
     */
    private int count = -1;
    /**
     * Index of the first collected path whose download thread has not yet been started.
     */
    private int started = 0;
    /**
     * Parallel with mLocalFileStrList: index i of each list describes the same file.
     */
    private List<String> mRemoteFileStrList = new ArrayList<>();
    private List<String> mLocalFileStrList = new ArrayList<>();
    private List<String> sdFileList = new ArrayList<>();
    /**
     * Written from download threads and handlers, then copied to StatisticStore.isDownloading.
     */
    private boolean downLoding;
    boolean hasNewVersion;
    boolean isDialogDis;
    /**
     * When run, reports "no new version" through mCheckResultHandler, which ends in
     * showMessageDialog(-1, text); it stays silent if a notice has arrived or the check is
     * automatic.
     */
    private Runnable versionCheck = new Runnable() {
        @Override
        public void run() {
            if (!hasNewVersion && !isAutoCheck) {
                Message msg = mCheckResultHandler.obtainMessage();
                msg.obj = StringUtils.getString(R.string.dialog_software_no_version);
                mCheckResultHandler.sendMessage(msg);
            }
        }
    };
    PackageInfo mPackageInfo;

    /**
     * Needs the activity from setContext; it wraps this object in an auto-response receiver,
     * registers that with the TCP client, and builds the dialog and handlers that
     * onMessageReceived relies on.
     */
    public void init() {
        PackageManager pm = SmartHomeApplication.context.getPackageManager();
        try {
            mPackageInfo = pm.getPackageInfo(SmartHomeApplication.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        autoResponse = new AutoResponseMessageReceiver(CheckUpdate.this);
        TcpClient.getTcpClient(activity).registerMessageReceiver(autoResponse);
        updateDialog = createUpdateDialog(updateDialog);
        registerObserverAndDownload();
    }

    /**
     * Requires initNotify to have run (the apk path), since it uses mBuilder and
     * mNotificationManager.
     */
    public void sendNotify() {
        showProgressNotify();
        downLoding = true;
        StatisticStore.isDownloading = downLoding;
        StatisticStore.downloadFile = mLocalFileStr;
    }

    /**
     * Pending progress messages are removed first so that a queued setNotify cannot post the
     * notification again after it is cancelled.
     */
    public void cancle() {
        if (mNotificationManager != null) {
            mUpdateHandler.removeCallbacksAndMessages(null);
            mNotificationManager.cancel(NOTIFY_ID);
        }
    }

    private RoombaDialog createUpdateDialog(RoombaDialog roombaDialog) {
        final RoombaDialog dialog = new RoombaDialog(activity, StringUtils.getString(R.string.dialog_software_update), StringUtils.getString(R.string.dialog_software_update_tip));
        dialog.setOnSureListener(new RoombaDialog.OnSureListener() {
            @Override
            public void OnPositiveListener() {
                // The FTP transfer runs off the handler thread and takes the last entries of both
                // lists, that is, the file from the most recent notice.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downLoding = true;
                        FtpImpl mFtp = new FtpImpl(SmartHomeApplication.UasInfo.getFtpHost(), SmartHomeApplication.UasInfo.getFtpPort(), mAccount, mPwd);
                        try {
                            mFtp.openConnect();
                            mFtp.download(mRemoteFileStrList.get(mRemoteFileStrList.size() - 1), mLocalFileStrList.get(mLocalFileStrList.size() - 1), mUpdateHandler);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Clears the flag whether the download returned or threw; codes sent
                            // to mUpdateHandler may also change it.
                            downLoding = false;
                        }
                    }
                }).start();

            }

        });
        return dialog;
    }

    public void registerObserverAndDownload() {
        // Code 1 starts module downloads for newly collected paths; code 0 prepares the app-update
        // notification and asks the user.
        mNotifyHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    if (mRemoteFileStrList.size() > 0) {
                        // Starts one concurrent thread for every path collected since the last
                        // notice, so no file is fetched twice. Each thread checks isModuleUpdate
                        // when it runs, not when it is queued.
                        for (; started < mRemoteFileStrList.size(); started++) {
                            // Copies the loop index, because started keeps changing and the thread
                            // runs later.
                            final int finalI = started;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (isModuleUpdate) {
                                            FtpImpl mFtp = new FtpImpl(SmartHomeApplication.UasInfo.getFtpHost(), SmartHomeApplication.UasInfo.getFtpPort(), mAccount, mPwd);
                                            mFtp.openConnect();
                                            mFtp.download(mRemoteFileStrList.get(finalI), mLocalFileStrList.get(finalI), mModuleHandler);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // Set after each module thread finishes, even when
                                    // isModuleUpdate was false and nothing was downloaded.
                                    downLoding = false;
                                }
                            }).start();
                        }
                    } else {
                        Log.e(TAG, StringUtils.getString(R.string.dialog_up_version_msg_connect_error));
                    }

                } else if (msg.what == 0) {
                    // An apk notice switches back to app-update mode, so that showMessageDialog
                    // shows results again.
                    isModuleUpdate = false;
                    // Must come before the user can confirm, since progress codes from the
                    // download call setNotify.
                    initNotify();
                    mCheckResultHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            String result = (String) msg.obj;
                            showMessageDialog(-1, result);
                        }
                    };
                    updateDialog.show();
                    updateDialog.setCancel(R.string.ask_me_later);
                    updateDialog.setSure(R.string.update_now);
                }
            }

        };

        // Only completion code 1000 changes state, and only in module mode; other codes just
        // republish the current flag.
        mModuleHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (isModuleUpdate) {
                    switch (msg.what) {
                        case 1000:
                            downLoding = false;
                            Log.e(TAG,"1000");
                            break;

                        default:
                            break;
                    }
                }

                StatisticStore.isDownloading = downLoding;
            }
        };

        // Negative codes are download errors, 1000 is completion, anything else is progress
        mUpdateHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -4:

                        mNotificationManager.cancel(NOTIFY_ID);

                        showMessageDialog(R.string.dialog_up_version_msg_error, null);
                        downLoding = false;
                        break;

                    case -3:

                        mNotificationManager.cancel(NOTIFY_ID);
                        showMessageDialog(R.string.dialog_up_version_msg_errorfile, null);
                        downLoding = false;
                        break;

                    case -2:

                        mNotificationManager.cancel(NOTIFY_ID);
                        showMessageDialog(R.string.dialog_up_version_msg_filelarge, null);
                        downLoding = false;
                        // Besides the size message, this case also calls installApk, which still
                        // rejects an archive that fails the signature check.
                        installApk();
                        break;

                    case -1:
                        mNotificationManager.cancel(NOTIFY_ID);
                        showMessageDialog(R.string.dialog_up_version_msg_nofile, null);
                        downLoding = false;
                        break;

                    case 1000:
                        downLoding = false;
                        mNotificationManager.cancel(NOTIFY_ID);
                        installApk();
                        break;

                    // Any other code is a percentage; for example, 50 draws the bar at 50 of 100
                    // with the title unchanged.
                    default:
                        downLoding = true;
                        setNotify(msg.what);
                        break;
                }
                StatisticStore.isDownloading = downLoding;
            }
        };

        // Default result handler; the apk path in mNotifyHandler replaces it with one that behaves
        // the same.
        mCheckResultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                showMessageDialog(-1, result);
            }
        };
    }

    private void installApk() {
        // mLocalFileStr is the file from the most recent notice, which is not always the one just
        // downloaded.
        if (!isSignedLikeThisApp(mLocalFileStr)) {
            showMessageDialog(R.string.dialog_up_version_msg_errorfile, null);
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        // The installer is given a plain file Uri to the cached archive.
        intent.setDataAndType(Uri.fromFile(new File(mLocalFileStr)), type);
        SmartHomeApplication.context.startActivity(intent);
    }

    /**
     * Returns false for a null path, a missing or non-regular file, an archive the package manager
     * can't parse, an archive without signatures, or one for a different package.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        if (apkPath == null || !new File(apkPath).isFile()) {
            return false;
        }
        PackageManager pm = SmartHomeApplication.context.getPackageManager();
        String ownPackage = SmartHomeApplication.context.getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !ownPackage.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element and in order, so both
            // the set and the order must match.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void processFileString(String url) {

        // Remote path is everything after the host and port in the address
        int index = url.indexOf("/", url.indexOf("://") + 3);
        mRemoteFileStr = url.substring(index + 1);

        // The local name is the text after the last slash, for example "a.apk", stored under the
        // application cache path.
        mLocalFilename = url.substring(url.lastIndexOf("/") + 1);
        mLocalFileStr = SmartHomeApplication.CachePath + mLocalFilename;
        Log.e(TAG + " ", Environment.getExternalStorageDirectory().getAbsolutePath());

        // count equals the current list size here, so both lists grow together and stay aligned.
        mRemoteFileStrList.add(count, mRemoteFileStr);
        mLocalFileStrList.add(count, mLocalFileStr);
        // For a name without "CAM" the last 6 characters are removed, so "ABCD12.bin" gives
        // "ABCD"; with "CAM" only 5 are removed, so "CAMX1.exe" gives "CAMX".
        if (url.endsWith("bin") || url.endsWith("exe")) {
                if (mLocalFilename.contains("CAM")) {
                    SmartHomeApplication.Camera_Version = mLocalFilename.substring(0, mLocalFilename.length() - 5);
                } else {
                    SmartHomeApplication.Camera_Version = mLocalFilename.substring(0, mLocalFilename.length() - 6);
                }
        }
    }

    /**
     * resid -1 means msg holds the text; any other value is a string resource. In module mode
     * nothing is shown.
     */
    private void showMessageDialog(int resid, String msg) {
        if (!isModuleUpdate) {
            if (activity.isFinishing()) {
                // A finishing activity cannot host a dialog, so a toast is used instead; msg is
                // null when a resource id was passed.
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            } else {
                if (!isAutoCheck) {
                    RoombaDialog dialog;
                    if (resid == -1) {
                        dialog = new RoombaDialog(activity, R.string.dialog_title, msg);
                    } else {
                        dialog = new RoombaDialog(activity, R.string.dialog_up_version_title, resid);
                    }
                    dialog.setOneButton(StringUtils.getString(R.string.sure));
                    dialog.show();
                } else {
                    // For automatic checks the user sees only a generic failure toast, whatever
                    // the message.
                    Toast.makeText(activity, StringUtils.getString(R.string.dialog_download_fail), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sets module mode at once, then sends the name and version lists on a background thread; a
     * failure is only logged.
     */
    public void reportConfig(final List<String> namelist, final List<String> versionList) {
        isModuleUpdate = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    TcpClient.reportConfigInfo(namelist, versionList);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "请求超时");
                }

            }
        }).start();
    }

    public void setContext(Activity act) {
        activity = act;
    }

    public void setAutoCheck(boolean isAutoCheck) {
        this.isAutoCheck = isAutoCheck;
    }

    /**
     * Reads the account and password attributes and takes the address from the first child of the
     * SOFTWARE_DOWNLOAD body. The file type is chosen from the address's last three characters;
     * other endings are stored in the lists but trigger nothing.
     */
    @Override
    public void onMessageReceived(MessageDispatcher messageDispatcher, com.jokoin.client.protocol.Message message) {

        Body body = message.getBody("SOFTWARE_DOWNLOAD");
        Log.d(TAG, ProtocolXmlTool.renderToXml(message));
        hasNewVersion = true;

        mAccount = body.getAttribute("Accout");
        mPwd = body.getAttribute("Password");
        String address = body.getChildren().get(0).getText();
        // Incremented before processFileString so that the insert index matches the list size.
        count++;
        processFileString(address);
        Log.d(TAG, "a:" + mAccount + " add:" + address + " re:" + mRemoteFileStr + " loc:" + mLocalFileStr);
        if (address.substring(address.length() - 3, address.length()).equals("bin") || address.substring(address.length() - 3, address.length()).equals("exe")) {
            isModuleUpdate = true;
            // Older cached .bin files are removed before the new download is started.
            deleteOlderCachedBins(mLocalFilename);
            mNotifyHandler.sendEmptyMessage(1);
        } else if (address.substring(address.length() - 3, address.length()).equals("apk")) {
            isModuleUpdate = false;
            mNotifyHandler.sendEmptyMessage(0);
        }
    }

    /**
     * remoteName is a bare file name, so lastIndexOf("/HR") gives -1 and its version starts at
     * index 0. The versions, which end two characters before ".bin", are compared as strings,
     * character by character. A cached .bin is deleted when the remote version sorts after it; a
     * remote name without ".bin" (an exe) deletes nothing.
     */
    private void deleteOlderCachedBins(String remoteName) {
        // findFiles appends to sdFileList, and paths found by earlier calls stay in it.
        findFiles(".bin", SmartHomeApplication.CachePath, sdFileList);
        // An .exe name has no ".bin", so no cached file is deleted for it.
        if (sdFileList.size() > 0 && remoteName.contains(".bin")) {
            for (int i = 0; i < sdFileList.size(); i++) {
                // For "/cache/HR0203.bin" the version runs from index 7 to 11, giving "HR02"; a
                // remote "HR0305.bin" gives "HR03", which sorts after it, so the cached file is
                // deleted.
                String sdVersion = sdFileList.get(i).substring(sdFileList.get(i).lastIndexOf("/HR") + 1, sdFileList.get(i).indexOf(".bin") - 2);
                int position_back = remoteName.indexOf(".bin");
                int position_front = remoteName.lastIndexOf("/HR");
                String remoteVersion = remoteName.substring(position_front + 1, position_back - 2);
                // A cached file with the same name as the remote one has an equal version and is
                // kept.
                if (remoteVersion.compareTo(sdVersion) > 0) {
                    deletefile(sdFileList.get(i));
                }
            }
        }
    }

    /**
     * The TCP client routes only messages of this type to onMessageReceived.
     */
    @Override
    public Object acceptMessageType() {
        return "MSG_SOFTWARE_UPDATE_NOTIFY_REQ";
    }

    /**
     * Does nothing if init was never called.
     */
    public void unregisterMessageReceiver() {
        if (autoResponse != null) {
            TcpClient.getTcpClient(activity).unregisterMessageReceiver(autoResponse);
        }
    }

    /**
     * Resets the bar to 0 of 100 with a "waiting" title under the shared NOTIFY_ID.
     */
    public void showProgressNotify() {
        mBuilder.setContentTitle(StringUtils.getString(R.string.waiting_down))
                .setContentText(StringUtils.getString(R.string.progress));
        mBuilder.setProgress(100, 0, false);
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Builds an ongoing notification that does not cancel itself when tapped, so it stays until
     * cancelled through NOTIFY_ID.
     */
    private void initNotify() {
        mNotificationManager = (NotificationManager) activity.getSystemService(activity.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(activity);
        mBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(getDefalutIntent())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_roomba_item);
    }

    /**
     * Only progress values 1, 2 and 100 change the title; every value, including those, also moves
     * the bar.
     */
    public void setNotify(int progress) {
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
                mBuilder.setContentTitle(StringUtils.getString(R.string.complete_down))
                        .setContentText(StringUtils.getString(R.string.progress));
                break;
        }
        mBuilder.setProgress(100, progress, false);
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

    public PendingIntent getDefalutIntent() {
        return PendingIntent.getActivity(activity, 1, new Intent(), 2);
    }

    /**
     * Recursively collects files whose absolute path ends with the suffix into the list given, and
     * returns that same list.
     */
    public List<String> findFiles(String filenameSuffix, String path, List<String> currentFilenameList) {
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            // Only the local reference is set to null, so the caller's list is left unchanged and
            // null is returned.
            currentFilenameList = null;
        } else {
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    findFiles(filenameSuffix, file.getAbsolutePath(), currentFilenameList);
                } else if (file.getAbsolutePath().endsWith(filenameSuffix)) {
                    currentFilenameList.add(file.getAbsolutePath());
                }
            }
        }
        return currentFilenameList;
    }

    /**
     * Returns the path as given if a file or directory exists there, otherwise null.
     */
    private String findFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        } else {
            return path;
        }
    }

    /**
     * The boolean result of delete is not checked.
     */
    private void deletefile(String filePath) {
        File f = new File(filePath);
        f.delete();
    }
}

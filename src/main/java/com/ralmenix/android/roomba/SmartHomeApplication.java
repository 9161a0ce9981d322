package com.ralmenix.android.roomba;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ralmenix.android.Util.AndroidHttpServer;
import com.ralmenix.android.Util.CrashHandler;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.constant.IConstants;
import com.ralmenix.android.roomba.entity.AliyunLog;
import com.ralmenix.android.roomba.entity.UasInfo;
import com.ralmenix.android.roomba.entity.UserInfo;
import com.ralmenix.android.roomba.service.RolliBotService;

import java.util.Locale;

/**
 * Application-wide state: server settings, screen metrics, login state and the bundled firmware
 * versions. Settings are restored from the preferences (file IConstants.PREFERENCE_NAME) at start.
 */
public class SmartHomeApplication extends Application {

    public static Context context;

    // 服务器 (pref "netAddress", written by LoginActivity's SettingDialog)
    public static String DEFAULT_REALM_NAME = "127.0.0.1";
    public static int DEFAULT_SERVER_PORT = 9000;
    public static String IP = "http://" + DEFAULT_REALM_NAME;
    // 扫地机热点地址 (pref "apAddress")
    public static String ROBOT_AP_ADDRESS = "192.168.4.1";

    public static String CachePath;

    // 屏幕: _WIDTH/_HIEGH are the portrait width/height in pixels; the 100x100 map (7 units a
    // cell) fills a MAP_SIZE square, so SCALE = MAP_SIZE / 700.
    public static int _WIDTH;
    public static int _HIEGH;
    public static float MAP_SIZE;
    public static float SCALE = 1.0f;

    // 手机在局域网中的地址 (set by StartFragment)
    public static String localIp = "0.0.0.0";

    // 随应用发布的固件版本: the upgrade files are served as assets named
    // Module_Version_Normal, Module_Version_Normal + ".cam" and MCU_Version + ".mcu".
    // Characters 3-5 are the model, the text from index 7 on is compared with the robot's.
    public static String Module_Version_Normal = "HR_200_V1.0.5";
    public static String MCU_Version = "HR_200_M1.0.5";
    public static String Camera_Version = "HR_200_C1.0.5";
    public static boolean NEVERREMIND = false;

    public static boolean connectState = false;
    // 被踢下线或主动退出后为 true，心跳失败时不再自动重连
    public static boolean Offline = false;
    private static boolean reLogin = false;

    public static UserInfo loginUserInfo = new UserInfo();
    public static UasInfo UasInfo;
    public static RolliBotService rolliBotService;
    public static AndroidHttpServer androidHttpServer;

    public static final String sp_language = "sp_language";

    // 日志服务 (pref "aliyunEndpoint")
    public static String Aliyun_endpoint = "http://127.0.0.1";
    public static String Aliyun_acesskeyID = "accessKeyId";
    public static String Aliyun_accesskeySecret = "accessKeySecret";
    public static String Aliyun_projectName = "project";
    public static String Aliyun_logstoreName = "logstore";
    public static AliyunLog aliyunLog;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        CrashHandler.getInstance().init(context);

        String netAddress = SharedPreferenceUtils.getPrefString(this, IConstants.PREFERENCE_NET_ADDRESS, null);
        if (!StringUtils.isBlank(netAddress)) {
            DEFAULT_REALM_NAME = netAddress;
            IP = "http://" + netAddress;
        }
        ROBOT_AP_ADDRESS = SharedPreferenceUtils.getPrefString(this, "apAddress", ROBOT_AP_ADDRESS);
        Aliyun_endpoint = SharedPreferenceUtils.getPrefString(this, "aliyunEndpoint", Aliyun_endpoint);

        CachePath = getCacheDir().getAbsolutePath() + "/";

        DisplayMetrics dm = getResources().getDisplayMetrics();
        _WIDTH = Math.min(dm.widthPixels, dm.heightPixels);
        _HIEGH = Math.max(dm.widthPixels, dm.heightPixels);
        MAP_SIZE = _WIDTH;
        SCALE = MAP_SIZE / 700f;

        String language = getSharedPreferences(sp_language, MODE_PRIVATE).getString("language", null);
        if (language != null) {
            setLanguage(language);
        }

        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        aliyunLog = new AliyunLog(null, null, null, appVersion, Build.VERSION.RELEASE, null, null, "null;");
    }

    public static boolean isReLogin() {
        return reLogin;
    }

    public static void setReLogin(boolean isReLogin) {
        reLogin = isReLogin;
    }

    /**
     * 被服务器踢下线：不再自动重连，并通知界面 (ACTION_OFFLINE)
     */
    public static void sendOfflineReconnect() {
        Offline = true;
        Intent intent = new Intent();
        intent.setAction(IConstants.ACTION_OFFLINE);
        context.sendBroadcast(intent);
    }

    /**
     * 切换应用语言，language 为 "zh"、"en" 等
     */
    public static void setLanguage(String language) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(new Locale(language));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}

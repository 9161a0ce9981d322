/*
 * Shows the login form, keeps the app's background robot service started and bound, and turns the
 * service's login broadcasts into screen changes. initView wires the clicks, starts and binds
 * RolliBotService and registers loginReceiver for the LOGIN_SUCCESS and LOGIN_FAILED actions. A
 * login is requested by calling service.executeLoginTask, either from login() or automatically
 * once conn sees the service connect. The result comes back only as one of those broadcasts, which
 * onLoginSuccess or onLoginFailed handles. The remembered username, the remember flag and the
 * per-user password sit in shared preferences, and the bound service is shared through the static
 * field and SmartHomeApplication.rolliBotService.
 */
package com.ralmenix.android.roomba.Activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.StartActivity;
import com.ralmenix.android.roomba.service.RolliBotService;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.SettingDialog;

import java.io.File;

public class LoginActivity extends AutoLayoutActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";
    /**
     * Preference key for the remember-password flag; RegisterActivity writes the same key string,
     * so both screens must agree on it.
     */
    private static final String REMENBER_PASSWORD = "remenber_password";
    private LoginProgressDialog mProgDialog = null;
    private SettingDialog dialog = null;
    private EditText ed_username, ed_password;
    private TextView tv_resigt, tv_setting;
    private Button btn_login;
    private CheckBox checkBox;
    private ImageView image_showPassword;
    private boolean isShowPassword = false;
    private Handler mHandler = null;
    private ImageView image_loading;
    private LinearLayout ll_login;
    /**
     * Static so other code can reach the bound service; set in onServiceConnected, cleared in
     * onServiceDisconnected, and login() shows a failure toast while it is null.
     */
    public static RolliBotService service = null;
    private String msg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        initView();

        //预设帐号密码
        boolean autologin = SharedPreferenceUtils.getPrefBoolean(this, REMENBER_PASSWORD, false);
        String username = SharedPreferenceUtils.getPrefString(this, "login_username", "");
        if (autologin && !StringUtils.isBlank(username)) {
            String password = SharedPreferenceUtils.getPrefString(this, username, "");
            ed_password.setText(password);
        }
        // Applied after the stored password, so a "password" extra (RegisterActivity sends one
        // after sign-up) wins over the remembered value.
        if (getIntent().hasExtra("password")) {
            ed_password.setText(getIntent().getStringExtra("password"));
        }
        ed_username.setText(username);
        checkBox.setChecked(autologin);

    }

    /**
     * Besides finding views, this starts and binds the service, registers the receiver, prepares
     * the cache directory and builds both dialogs; onDestroy undoes the bind and the registration.
     */
    private void initView() {
        tv_resigt = (TextView) findViewById(R.id.tv_login_resiget);
        tv_setting = (TextView) findViewById(R.id.tv_login_setting);
        btn_login = (Button) findViewById(R.id.btn_login);
        ed_password = (EditText) findViewById(R.id.ed_login_password);
        ed_username = (EditText) findViewById(R.id.ed_login_username);
        checkBox = (CheckBox) findViewById(R.id.cb_checkBox);
        image_loading = (ImageView) findViewById(R.id.image_loading);
        ll_login = (LinearLayout) findViewById(R.id.ll_login);
        image_showPassword = (ImageView) findViewById(R.id.imageView_showPassword);

        image_showPassword.setOnClickListener(this);
        tv_resigt.setOnClickListener(this);
        tv_setting.setOnClickListener(this);
        // A long press opens the server-address dialog; dialog is built by initDialog at the end
        // of this method, before any touch can arrive.
        tv_setting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dialog.show();
                return true;
            }
        });
        btn_login.setOnClickListener(this);
        //启动service
        Intent intent = new Intent(this, RolliBotService.class);
        // Starting before binding keeps the service running after onDestroy unbinds it; binding is
        // what triggers conn and the possible auto-login.
        startService(intent);
        bindService(intent, conn, BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralmenix.android.action.LOGIN_FAILED");
        intentFilter.addAction("com.ralmenix.android.action.LOGIN_SUCCESS");
        registerReceiver(loginReceiver, intentFilter);
        createDirectory();
        initProgDialog();
        initDialog();
    }

    private void initProgDialog() {
        mProgDialog = new LoginProgressDialog(this, StringUtils
                .getString(R.string.login_progress_hint));
        mProgDialog.setIndeterminate(false);
        mProgDialog.setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.imageView_showPassword:
                // The flag here means the next tap reveals: starting from false, the first tap
                // applies masking and sets it true, and the second shows plain text.
                if (isShowPassword) {
                    ed_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    image_showPassword.setImageResource(R.drawable.ic_show_password);
                } else {
                    ed_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    image_showPassword.setImageResource(R.drawable.ic_show_password_s);
                }
                isShowPassword = !isShowPassword;
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                ed_password.setSelection(ed_password.length());
                break;
            case R.id.btn_login:
                login();
                break;
            // This view opens password recovery on a click and the address dialog on a long press;
            // the typed username travels under the extra key "accunt".
            case R.id.tv_login_setting:
                //忘记密码
                String username = ed_username.getText().toString().trim();
                Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
                intent.putExtra("accunt", username);
                startActivity(intent);
                finish();
                break;
            case R.id.tv_login_resiget:
                // 注册账号
                Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(registerIntent);
                finish();
                break;
        }
    }

    /**
     * The username is always saved; the password is written under the account name when remember
     * is checked and null otherwise. For account "abc" with remember on, preference "abc" holds
     * the password that onCreate and conn read back next time.
     */
    private void onLoginSuccess() {
        Log.d(TAG, "登录成功");
        mProgDialog.dismiss();
        String acc = ed_username.getText().toString();
        String pwd = ed_password.getText().toString();
        boolean isRemberPasword = checkBox.isChecked();
        SharedPreferenceUtils.setPrefString(this, "login_username", acc);
        if (isRemberPasword) {
            SharedPreferenceUtils.setPrefString(this, acc, pwd);
        } else {
            SharedPreferenceUtils.setPrefString(this, acc, null);
        }
        SharedPreferenceUtils.setPrefBoolean(this, REMENBER_PASSWORD, isRemberPasword);
        // The app-wide user info is filled before StartActivity opens, because this activity
        // finishes right after.
        SmartHomeApplication.loginUserInfo.setAccount(acc);
        SmartHomeApplication.loginUserInfo.setPassword(pwd);
        Intent intent = new Intent(LoginActivity.this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    private void onLoginFailed(final Intent intent) {
        Log.d(TAG, "登录失败");
        // Undoes the auto-login view swap from onServiceConnected so the form can be used again.
        image_loading.setVisibility(View.GONE);
        ll_login.setVisibility(View.VISIBLE);
        mProgDialog.dismiss();
        msg = intent.getStringExtra("message");
        Toast.makeText(LoginActivity.this, StringUtils.getString(R.string.login_fail_hint), Toast.LENGTH_SHORT).show();
    }

    /**
     * The fields are not trimmed here, so only truly empty input is refused. In relogin mode the
     * credentials go into the app-wide user info and a RECONNECT broadcast is sent instead of a
     * service call. Both paths leave the progress dialog showing until a result broadcast arrives.
     * With no bound service the method returns before the dialog is shown.
     */
    public void login() {
            /*用户名密码为空不能提交!*/
        SmartHomeApplication.Offline = false;
        if (checkNetState()) {
            String username = ed_username.getText().toString();
            String pwd = ed_password.getText().toString();
            if ("".equals(username)) {
                Toast.makeText(LoginActivity.this, StringUtils.getString(R.string.username_null_hint), Toast.LENGTH_SHORT).show();
            } else if ("".equals(pwd)) {
                Toast.makeText(LoginActivity.this, StringUtils.getString(R.string.password_null_hint), Toast.LENGTH_SHORT).show();
            } else {
                if (SmartHomeApplication.isReLogin()) {
                    SmartHomeApplication.setReLogin(false);
                    SmartHomeApplication.loginUserInfo.setAccount(username);
                    SmartHomeApplication.loginUserInfo.setPassword(pwd);
                    sendReconnect();
                } else if (service != null) {
                    service.executeLoginTask(username, pwd);
                } else {
                    Toast.makeText(LoginActivity.this, StringUtils.getString(R.string.login_fail_hint), Toast.LENGTH_SHORT).show();
                    return;
                }
                mProgDialog.show();
            }
        } else {
            Toast.makeText(this, StringUtils.getString(R.string.newt_connect_fail_hint), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts the device as online only when an active network exists and reports itself available.
     */
    private boolean checkNetState() {
        boolean netstate = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isAvailable()) {
            netstate = true;
        }
        return netstate;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ends the whole app process rather than just this screen.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(conn);
        unregisterReceiver(loginReceiver);
    }


    /**
     * Routes by action: success or failure; any other action is ignored.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "====loginReceiver===");
            if (intent.getAction().equals("com.ralmenix.android.action.LOGIN_SUCCESS")) {
                onLoginSuccess();
            } else if (intent.getAction().equals("com.ralmenix.android.action.LOGIN_FAILED")) {
                onLoginFailed(intent);
            }
        }
    };

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Published in two places so screens without their own binding can use the same
            // service instance.
            LoginActivity.service = ((RolliBotService.LocalBinder) binder).getService();
            SmartHomeApplication.rolliBotService = LoginActivity.service;
            boolean autologin = SharedPreferenceUtils.getPrefBoolean(LoginActivity.this, REMENBER_PASSWORD, false);
            String username = SharedPreferenceUtils.getPrefString(LoginActivity.this, "login_username", "");
            // The auto-login password starts as the "password" extra. A remembered password
            // replaces it when the flag is on and a username exists. A null default means nothing
            // stored gives null and no auto-login.
            String password = getIntent().getStringExtra("password");
            if (autologin && !StringUtils.isBlank(username)) {
                password = SharedPreferenceUtils.getPrefString(LoginActivity.this, username, null);
            }
            if (checkNetState()){
                // Auto-login needs network, no pending relogin, and a non-null password; it hides
                // the form behind the loading image until loginReceiver reports back.
                if (!SmartHomeApplication.isReLogin() && password != null) {
                    image_loading.setVisibility(View.VISIBLE);
                    ll_login.setVisibility(View.GONE);
                    service.executeLoginTask(username, password);
                }
            }else {
                Toast.makeText(LoginActivity.this, StringUtils.getString(R.string.newt_connect_fail_hint), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LoginActivity.service = null;
            Log.d(TAG, "Service DisConnected");
        }
    };

    private void initDialog() {
        dialog = new SettingDialog(this);
        dialog.setCancelable(true);
        dialog.setOnclickLisent(new SettingDialog.ClickListent() {
            @Override
            public void setOnClickListen(String url) {
                if (!url.trim().equals("")) {
                    SmartHomeApplication.DEFAULT_REALM_NAME = url;
                    SmartHomeApplication.IP = "http://" + url;
                    SharedPreferenceUtils.setPrefString(LoginActivity.this, "netAddress", url);
                }
                dialog.dismiss();
            }
        });

    }

    /**
     * Sent through the application context; the progress dialog shown by login() is closed only by
     * a later LOGIN_SUCCESS or LOGIN_FAILED broadcast, or by the user cancelling it.
     */
    public void sendReconnect() {
        Intent reconnectIntent = new Intent();
        reconnectIntent.setAction("com.ralmenix.android.action.RECONNECT");
        SmartHomeApplication.context.sendBroadcast(reconnectIntent);
    }

    private void createDirectory() {
        // CachePath is reassigned only when external storage is mounted; otherwise its existing
        // value is used for the directory check.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.e(TAG, Environment.getExternalStorageDirectory().getName());
            SmartHomeApplication.CachePath = getExternalCacheDir(this) + "/CoayuBot/";
        }
        if (!new File(SmartHomeApplication.CachePath).exists()) {
            new File(SmartHomeApplication.CachePath).mkdirs();
        }
        if (new File(SmartHomeApplication.CachePath).exists()) {
            Log.e(TAG, "exists");
        } else {
            Log.e(TAG, "no exists");
        }
    }

    /**
     * Prefers the system's external cache directory and builds the usual
     * Android/data/<package>/cache path when that is null; both results end in a separator.
     */
    public static String getExternalCacheDir(Context context) {
        StringBuilder url = new StringBuilder();
        File file = context.getExternalCacheDir();
        if (file != null) {
            url.append(file.getAbsolutePath()).append(File.separator);
        } else {
            url.append(Environment.getExternalStorageDirectory().getPath())
                    .append("/Android/data/")
                    .append(context.getPackageName())
                    .append("/cache/")
                    .append(File.separator);
        }
        return url.toString();
    }

}

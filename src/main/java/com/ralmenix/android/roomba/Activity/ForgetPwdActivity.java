/*
 * Lets a user ask the server to recover a password, sending the account plus a phone number or
 * email depending on the device language. onCreate picks the input hint and type from the
 * language. The confirm button runs findpassword, which fills a ForgetPwd object, chooses the
 * endpoint, checks network and input, then posts the request while a progress dialog with a
 * 20-second timer shows. mIstimeout is shared between the dialog's dismiss listener and that
 * timer. On a result of "0" the account is saved and the user goes to LoginActivity; the back row
 * and the back key also go there.
 */
package com.ralmenix.android.roomba.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralmenix.android.Util.AsyncHttpClients;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.ForgetPwd;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Password recovery screen. The device language picks the recovery channel: phone number for "zh",
 * email for the six listed languages and any other.
 */
public class ForgetPwdActivity extends AutoLayoutActivity implements View.OnClickListener {
    /**
     * Recovery endpoint for the phone channel; the email channel builds its URL inline under a
     * different servlet path.
     */
    public String URL = SmartHomeApplication.IP
            + "/ucm/servlet/BackPasswordServlet";
    private EditText ed_contact;
    private EditText ed_accout;
    private Button btn_sure;
    private LinearLayout ll_back;
    private String username = "";
    private LoginProgressDialog mProgDialog = null;
    /**
     * Set false when a request starts and true whenever the dialog is dismissed, so the timer only
     * dismisses a dialog that is still open.
     */
    private volatile boolean mIstimeout = false;// 是否超时
    private static final String REMENBER_PASSWORD = "remenber_password";
    private Handler mHandler = null;
    private String language = "";
    /**
     * Endpoint chosen on each call to findpassword; only that method reads it.
     */
    String url;
    String contactEmptyText = null;// 手机号码输入为空
    String accountErrorText = "";// 手机号码输入错误

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fogetpwd);
        ed_contact = (EditText) findViewById(R.id.ed_forgetpwd_contact);
        ed_accout = (EditText) findViewById(R.id.ed_forgetpwd_account);
        btn_sure = (Button) findViewById(R.id.btn_forgetpwd_sure);
        ll_back = (LinearLayout) findViewById(R.id.ll_fogetpwd_back);
        btn_sure.setOnClickListener(this);
        ll_back.setOnClickListener(this);
        // The extra key "accunt" carries a username to prefill; when it is absent or blank the
        // field stays empty.
        username = getIntent().getStringExtra("accunt");
        initProgDialog();// 初始化进度条
        mHandler = new Handler();
        if (!StringUtils.isBlank(username)) {
            ed_accout.setText(username);
        }
        // Read once here. findpassword switches on this same value, so the hint shown and the
        // field the contact is sent in always agree, even if the system language changes while the
        // screen is open.
        language = Locale.getDefault().getLanguage();
        // Any other language asks for an email, as findpassword then reads the contact as one.
        switch (language) {
            case "zh": {
                ed_contact.setHint(StringUtils.getString(R.string.register_phone));
                ed_contact.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            break;
            case "en"://英文
            case "fr"://法文
            case "es"://西班牙文
            case "de"://德文
            case "it"://意大利语
            case "ja"://日文
            default: {
                ed_contact.setHint(StringUtils.getString(R.string.contact_email));
                ed_contact.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_fogetpwd_back:
                goback();
                break;
            case R.id.btn_forgetpwd_sure:// 确定
                findpassword();
                break;
        }
    }

    /**
     * Checks run in order: network, then contact, then account. Each failure shows a toast and
     * sends nothing. Account and contact are trimmed, so input of only spaces counts as blank.
     */
    public void findpassword() {
        final String accout = ed_accout.getText().toString().trim();
        ForgetPwd account = new ForgetPwd();
        account.account = accout;
        String contact = "";
        // An unlisted language takes the email case.
        switch (language) {
            case "zh": {
                contact = ed_contact.getText().toString().trim();
                // The phone goes in mobile while the email path sets email instead, so only one of
                // the two contact fields is filled per request.
                account.mobile = contact;
                contactEmptyText = StringUtils.getString(R.string.phone_hint_null);
                accountErrorText = StringUtils.getString(R.string.phone_account_error);
                url = URL;
            }
            break;
            case "en"://英文
            case "fr"://法文
            case "es"://西班牙文
            case "de"://德文
            case "it"://意大利语
            case "ja"://日文
            default: {
                contact = ed_contact.getText().toString().trim();
                account.email = contact;
                contactEmptyText = StringUtils.getString(R.string.email_null_hint);
                accountErrorText = StringUtils.getString(R.string.email_account_error);
                url = SmartHomeApplication.IP + "/pcc/servlet/FindBackPasswordServlet";
            }
            break;
        }
        boolean netState = checkNetState();
        if (netState) {
            if (!StringUtils.isBlank(contact)) {
                if (StringUtils.isBlank(accout)) {// 判断是否输入账号为空
                    Toast.makeText(ForgetPwdActivity.this, StringUtils.getString(R.string.username_null_hint), Toast.LENGTH_SHORT).show();
                } else {
                    mProgDialog.show();
                    mIstimeout = false;// 是否超时
                    mHandler.removeCallbacksAndMessages(null); // an earlier request's timer would close this dialog
                    // 20000 ms is 20 seconds. If no callback has dismissed the dialog by then, the
                    // timer closes it, but the request itself is not cancelled and its callback
                    // can still run.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIstimeout) {
                                mProgDialog.dismiss();
                            }
                        }
                    }, 20000);
                    // Copied to a final local because the anonymous callback needs it, and a later
                    // tap can reassign accountErrorText.
                    final String finalText = accountErrorText;
                    AsyncHttpClients.getHttp(ForgetPwdActivity.this, account, url, new AsyncHttpClients.ResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            mProgDialog.dismiss();
                            try {
                                String result = response.getString("result");
                                // The server reports success as result "0", compared after
                                // trimming; any other value shows the account error text for the
                                // chosen channel.
                                if (result.trim().equals("0")) {
                                    Toast.makeText(ForgetPwdActivity.this, StringUtils.getString(R.string.request_success), Toast.LENGTH_SHORT).show();
                                    // Saving the username and turning off remenber_password means
                                    // the login screen starts with this account and no stored
                                    // password.
                                    SharedPreferenceUtils.setPrefString(ForgetPwdActivity.this, "login_username", accout);
                                    SharedPreferenceUtils.setPrefBoolean(ForgetPwdActivity.this, REMENBER_PASSWORD, false);
                                    Intent intent = new Intent(ForgetPwdActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Toast.makeText(ForgetPwdActivity.this, finalText, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String response) {
                            mProgDialog.dismiss();
                            Toast.makeText(ForgetPwdActivity.this, StringUtils.getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else Toast.makeText(this, StringUtils.getString(R.string.phone_hint_null), Toast.LENGTH_SHORT).show();
        } else {//没网弹框提醒。
            Toast.makeText(this, StringUtils.getString(R.string.newt_connect_fail_hint), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * getActiveNetworkInfo gives null when no network is active, which counts as offline.
     */
    private boolean checkNetState() {
        ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * 邮箱格式验证
     */
    public static boolean isEmail(String email) {
        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        //正则表达式规则
        Pattern pattern = Pattern.compile(regex);
        //整个源字符序列是否匹配模式
        Matcher matcher = pattern.matcher(email);
        //返回结果
        return matcher.matches();
    }

    /**
     * Always opens LoginActivity and finishes this screen rather than just popping back, so the
     * user lands on login whichever screen opened this one.
     */
    public void goback() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 捕获返回按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goback();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * The dialog is cancelable, so a back press or outside tap closes it. That also runs the
     * dismiss listener, which sets mIstimeout so the timer skips its dismiss, while the request
     * keeps running.
     */
    private void initProgDialog() {
        mProgDialog = new LoginProgressDialog(this, StringUtils.getString(R.string.loading_webpage));
        mProgDialog.setIndeterminate(false);
        mProgDialog.setCancelable(true); // 点击返回键或旁边区域取消
        mProgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { // 关闭后取消加载
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIstimeout = true;
            }
        });
    }
}

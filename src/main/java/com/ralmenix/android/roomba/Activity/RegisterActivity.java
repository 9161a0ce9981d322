/*
 * Runs a sign-up form: account name, one contact field, and a password entered twice. The fields
 * are checked locally, then sent as JSON to the OpenNewUserServlet endpoint. The device language,
 * read in initView, decides whether the contact field takes an email or a phone number, and
 * register reads it again to route the value. A "result" code of "0" sends the user to
 * LoginActivity with the new password prefilled, while other codes or failures show a toast.
 */
package com.ralmenix.android.roomba.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralmenix.android.Util.GsonUtil;
import com.ralmenix.android.Util.MD5Util;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Register;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册页
 */
public class RegisterActivity extends AutoLayoutActivity implements View.OnClickListener{
    /**
     * Built once per activity instance from the current SmartHomeApplication.IP, so an address
     * changed in the login dialog only affects screens opened afterwards.
     */
    public  String URL = SmartHomeApplication.IP+"/ucm/servlet/OpenNewUserServlet";

    private EditText ed_account,ed_contact,ed_password,ed_password_sure;
    private ImageView image_showPassword;
    private ImageView image_showPassword_s;
    private boolean isShowPassword = false;
    private boolean isShowPassword_s = false;
    private Button btn_sure;
    private LoginProgressDialog mProgDialog = null;
    private static final String REMENBER_PASSWORD = "remenber_password";


    /**
     * Device language code; initView and register both branch on it and must agree on which value
     * is the email.
     */
    private String language="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        initView();
    }

    private void initView() {
        language = Locale.getDefault().getLanguage();
        ed_password = (EditText) findViewById(R.id.ed_register_password);
        ed_contact = (EditText) findViewById(R.id.ed_user_contact);
        ed_account = (EditText) findViewById(R.id.ed_register_account);
        ed_password_sure = (EditText) findViewById(R.id.ed_register_password_sure);
        btn_sure = (Button) findViewById(R.id.btn_register_sure);
        image_showPassword = (ImageView) findViewById(R.id.imageView_showPassword);
        image_showPassword_s = (ImageView) findViewById(R.id.imageView_showPassword_s);
        image_showPassword.setOnClickListener(this);
        image_showPassword_s.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        // Languages not listed keep the layout's own hint and input type, yet register's default
        // branch still treats their contact text as an email.
        switch (language){
            case "ja":
            case "en":
            case "fr":
            case "it":
            case "es":
                ed_contact.setHint(StringUtils.getString(R.string.contact_email));
                ed_contact.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "zh":
                ed_contact.setHint(StringUtils.getString(R.string.register_phone));
                ed_contact.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
        }

        initProgDialog();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.imageView_showPassword:
                isShowPassword = showPassword(isShowPassword, ed_password, image_showPassword);
                break;
            case R.id.imageView_showPassword_s:
                isShowPassword_s = showPassword(isShowPassword_s, ed_password_sure, image_showPassword_s);
                break;
            case R.id.btn_register_sure:
                register();
                break;

        }
    }

    /**
     * Returns the new flag value. Here true means the text is currently visible, so a true flag
     * re-masks it; starting from false, the first tap reveals the password and returns true.
     */
    private boolean showPassword(boolean isShowPassword, EditText editText, ImageView imageView) {
        if (isShowPassword) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imageView.setImageResource(R.drawable.ic_show_password_s);
        } else {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imageView.setImageResource(R.drawable.ic_show_password);
        }
        return !isShowPassword;
    }


    /**
     * The checks run in a fixed order: blank account, account rules, blank email, email format,
     * empty password, empty confirmation, mismatch, then empty phone. The first failure shows its
     * toast and returns, so no request is sent; inputs are trimmed first.
     */
    public void register() {
        if (checkNetState()) {
            final String accunt = ed_account.getText().toString().trim();
            String phone="",email="";
            // The entered contact goes into email for every language except "zh", and the other
            // field gets a fixed value. So in Chinese the email checks always see the fixed
            // address, and otherwise the phone check always sees the fixed number.
            switch (language){
                case "ja":
                case "en":
                case "fr":
                case "it":
                case "es":
                default:
                    email = ed_contact.getText().toString().trim();
                    phone="12345678912";
                    break;
                case "zh":
                    phone = ed_contact.getText().toString().trim();
                    email="a@b.com";
                    break;
            }
            final String pwd = ed_password.getText().toString().trim();
            String pwd2 = ed_password_sure.getText().toString().trim();
            if (StringUtils.isBlank(accunt)){
                Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.username_null_hint), Toast.LENGTH_SHORT).show();
                return;
            }
            // checkAccunt returns true on failure and has already shown its own toast.
            if (checkAccunt(accunt)) {
                return;
            }
            if (StringUtils.isBlank(email)){
                Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.email_null_hint), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!isEmail(email)){
                Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.email_error_hint), Toast.LENGTH_SHORT).show();
                return;
            }
            if ("".equals(pwd)) {
                Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.password_null_hint), Toast.LENGTH_SHORT).show();
                return;
            }
            if ("".equals(pwd2)) {
                Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.sure_pawword_null_hint), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!pwd.equals(pwd2)) {
                Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.pawword_different_hint), Toast.LENGTH_SHORT).show();
                return;
            }
            if ("".equals(phone)) {
                Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.phone_hint_null), Toast.LENGTH_SHORT).show();
                return;
            }

            mProgDialog.show();
            Register register = new Register();
            register.name = accunt;
            register.nickName = "test";
            register.account = accunt;
            register.mobile = phone;
            register.email = email;
            // Only hashed passwords go into the request; the plain pwd is kept for handing to the
            // login screen on success.
            register.password = MD5Util.MD5(pwd);
            register.rePassword = MD5Util.MD5(pwd2);
            Log.d("vivid", "用户名：" + accunt + "邮箱：" + email);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            StringEntity entity = null;
            try {
                // If encoding throws, entity stays null and the request is still sent.
                entity = new StringEntity(GsonUtil.toJson(register), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            asyncHttpClient.get(this, URL,
                    entity, "application/json;charset=utf-8", new JsonHttpResponseHandler() {
                        // 请求成功
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mProgDialog.dismiss();
                            try {
                                // Codes: "0" success, "007" account exists, "1" failure. Any other
                                // code just closes the dialog without a message, and a missing
                                // "result" key lands in the JSONException toast.
                                String result = response.getString("result");
                                if (result.equals("0")) {
                                    //注册成功！跳到登录界面登录即可
                                    Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                                    intent.putExtra("password", pwd);
                                    SharedPreferenceUtils.setPrefString(RegisterActivity.this, "login_username", accunt);
                                    SharedPreferenceUtils.setPrefBoolean(RegisterActivity.this, REMENBER_PASSWORD, false);
                                    SmartHomeApplication.setReLogin(false);
                                    startActivity(intent);
                                    finish();
                                }
                                if (result.equals("007")) {
                                    //用户名已存在
                                    Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.accunt_exist_hint), Toast.LENGTH_SHORT).show();
                                }
                                if (result.equals("1")) {
                                    //注册失败
                                    Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.register_fail_hint), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.register_fail_hint), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            mProgDialog.dismiss();
                            Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.register_fail_hint),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.newt_connect_fail_hint), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean checkNetState() {
        boolean netstate = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isAvailable()) {
            netstate = true;
        }
        return netstate;
    }

    /**
     * Looks only at the first character; an empty string would throw, which register avoids by
     * checking blank first.
     */
    public boolean isLetter(String str) {
        String regex = "[A-Za-z]";
        String first = str.substring(0, 1);
        if (first.matches(regex)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the account is invalid. The specific checks come first, so "1ab" gets the
     * letter hint, "ab" the too-short hint, and "ab-c" the format hint. The regex alone limits the
     * length to 3 to 20 characters, and "a_b" passes.
     */
    public boolean checkAccunt(String accunt) {
        String regex = "[A-Za-z][0-9A-Za-z_]{2,19}";
        if (!isLetter(accunt)) {
            Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.register_account_letter_hint),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        if (accunt.length() > 20) {
            Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.register_account_too_long_hint),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        if (accunt.length() < 3) {
            Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.register_account_too_short_hint),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        if (!accunt.matches(regex)) {
            Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.register_account_format_error_hint),
                    Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 正则表达式：验证邮箱
     *
     * @param email 要验证的邮箱地址
     * @return 验证通过返回true
     */
    public static boolean isEmail(String email) {
        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * LoginActivity finished itself when opening this screen, so going back starts a new instance.
     */
    public void goback() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and always leads to the login screen instead of closing the app.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void initProgDialog() {
        // Cancelable, so the user can dismiss it while the request is still running; the callbacks
        // dismiss it again.
        mProgDialog = new LoginProgressDialog(this, StringUtils
                .getString(R.string.regiister_progress_hint));
        mProgDialog.setIndeterminate(false);
        mProgDialog.setCancelable(true);
    }

}

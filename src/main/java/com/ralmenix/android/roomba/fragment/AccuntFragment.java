/*
 * Runs the account screen. It fills the account field from the stored login name, opens the
 * language screen when that row is tapped, and on confirm sends an asynchronous logout, then asks
 * the host StartActivity to show login 500 ms later. The delayed step is posted on a Handler
 * created in initView, and onDestroyView clears it.
 */
package com.ralmenix.android.roomba.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.roomba.Activity.LanguageActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.StartActivity;

public class AccuntFragment extends baseFragment implements View.OnClickListener {
    private RelativeLayout ll_language = null;
    private Button btn_sure;
    private EditText ed_password_old, ed_password_new,
            ed_password_sure;
    private TextView tv_accout, tv_phone, tv_username;
    private Handler mhHandler;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accunt, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        btn_sure = (Button) view.findViewById(R.id.btn_sure);
        ll_language = (RelativeLayout) view.findViewById(R.id.ll_language);
        tv_accout = (TextView) view.findViewById(R.id.tv_usr_accunt);
        tv_phone = (TextView) view.findViewById(R.id.tv_user_phone);
        ed_password_new = (EditText) view
                .findViewById(R.id.ed_user_password_new);
        ed_password_old = (EditText) view.findViewById(R.id.ed_usr_password);
        ed_password_sure = (EditText) view
                .findViewById(R.id.ed_user_password_sure);
        // An empty string is the fallback when no login name is stored, so the account field shows
        // blank text rather than null.
        String username = SharedPreferenceUtils.getPrefString(getActivity(),
                "login_username", "");
        tv_accout.setText(username);
        btn_sure.setOnClickListener(this);
        ll_language.setOnClickListener(this);
        // onDestroyView calls this handler without a null check, so initView must have run before
        // the view is destroyed.
        mhHandler = new Handler();
    }

    @Override
    public void initData() {
    }

    @Override
    public void onDestroyView() {
        // The delayed logout runnable needs the host, so it is dropped with the view.
        mhHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ll_language:
                getActivity().startActivity(
                        new Intent(getActivity(), LanguageActivity.class));
                break;
            case R.id.btn_sure:
                // The logout is only queued here; nothing waits for a server reply before the
                // screen changes.
                TcpClient.sendAsyncLogout();
                // The switch to login is timed, not triggered by a reply: it runs 500 ms after the
                // logout is queued and casts the host to StartActivity, so this fragment must live
                // in that activity.
                mhHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((StartActivity) getActivity()).intentLoginActivity();
                    }
                }, 500);
                break;
            default:
                break;
        }
    }
}

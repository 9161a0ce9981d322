/*
 * Help screen that shows the installed app's version name and sends taps on its entries to other
 * screens. Three entries navigate through StartActivity methods after a 150 ms delay on mhHandler,
 * and onDestroy clears anything still pending. The new-app reminder entry opens
 * RemindNewAppActivity at once.
 */
package com.ralmenix.android.roomba.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmenix.android.roomba.Activity.RemindNewAppActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.StartActivity;

@SuppressLint("NewApi")
public class HelpFragment extends baseFragment implements View.OnClickListener {

    private TextView tv_version;

    // 变更履历
    private TextView tv_history;
    // 客户服务
    private TextView tv_sericer;
    // 常见问题
    private TextView tv_question;

    // 有新应用提醒
    private TextView tv_remind_new_app;

    /**
     * Posts the delayed navigation; it is created with the fragment, so onDestroy can drop
     * anything still waiting to run.
     */
    private Handler  mhHandler = new Handler();

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        tv_version = (TextView) view.findViewById(R.id.tv_version);
        tv_sericer = (TextView) view.findViewById(R.id.tv_customer_service);
        tv_question = (TextView) view.findViewById(R.id.tv_asked_quesiton);
        tv_history = (TextView) view.findViewById(R.id.tv_change_history);
        tv_remind_new_app = (TextView) view.findViewById(R.id.tv_remind_new_app);

        // All four entries share this fragment's onClick, which tells them apart by view id.
        tv_history.setOnClickListener(this);
        tv_remind_new_app.setOnClickListener(this);
        tv_question.setOnClickListener(this);
        tv_sericer.setOnClickListener(this);
    }

    /**
     * Reads versionName for this package. If the package lookup fails, the label is left unchanged
     * and the exception is only printed.
     */
    @Override
    public void initData() {
        PackageManager pm = SmartHomeApplication.context.getPackageManager();
        PackageInfo mPackageInfo;
        try {
            mPackageInfo = pm.getPackageInfo(SmartHomeApplication.context.getPackageName(), 0);
            tv_version.setText(mPackageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The delayed navigation needs the host, so it is dropped with the fragment.
        mhHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each delayed entry casts the host to StartActivity when it runs, so a StartActivity host
        // is assumed. tv_version has no listener, so only four ids reach this switch.
        switch (v.getId()) {
        case R.id.tv_asked_quesiton: {
            mhHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((StartActivity) getActivity()).intentAskQuestionActivity();
                }
            }, 150);

        }
            break;
        case R.id.tv_change_history: {
            mhHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((StartActivity) getActivity()).intentChangeHistoryActivity();
                }
            }, 150);
        }
            break;
        case R.id.tv_customer_service: {
            mhHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((StartActivity) getActivity()).intentCustomerSeriverActivity();
                }
            }, 150);
        }
            break;
        case R.id.tv_remind_new_app: {
            // Opened straight away with no delay, unlike the other three entries.
            getActivity().startActivity(new Intent(getActivity(), RemindNewAppActivity.class));
        }
            break;
        default:
            break;
        }

    }

}

/*
 * Hosts four tab fragments in R.id.start_content and switches them by hiding all of them and then
 * showing, or adding on first use, the chosen one in a single transaction. At creation it checks
 * the robots tab, registers a receiver for the offline and robot-added broadcasts, and has
 * CheckUpdate report the module and app versions. The receiver sends the user back to login or
 * reports again. The back key is taken over while the shop's web page is visible, and onDestroy
 * unregisters both receivers.
 */
package com.ralmenix.android.roomba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.aulayout.AutoLayoutFragmentActivity;
import com.ralmenix.android.constant.IConstants;
import com.ralmenix.android.roomba.Activity.AddRoomBaActivity;
import com.ralmenix.android.roomba.Activity.AskQuestionActivity;
import com.ralmenix.android.roomba.Activity.ChangeHistoryActivity;
import com.ralmenix.android.roomba.Activity.CustomerServiceActivity;
import com.ralmenix.android.roomba.Activity.LoginActivity;
import com.ralmenix.android.roomba.fragment.AccuntFragment;
import com.ralmenix.android.roomba.fragment.HelpFragment;
import com.ralmenix.android.roomba.fragment.ShoppingFragment;
import com.ralmenix.android.roomba.fragment.StartFragment;
import com.ralmenix.android.roomba.receive.CheckUpdate;

import java.util.Arrays;

/**
 * Screen after login: the robot list, account, help and shop pages, switched by the bottom tabs.
 */
public class StartActivity extends AutoLayoutFragmentActivity {
    /**
     * 扫地机列表
     */
    public static final int TAB_ROBOTS = 0;
    /**
     * 帐号
     */
    public static final int TAB_ACCOUNT = 1;
    /**
     * 帮助
     */
    public static final int TAB_HELP = 2;
    /**
     * 商城
     */
    public static final int TAB_SHOP = 3;

    private FragmentManager fragmentManager;
    private StartFragment startFragment;
    private AccuntFragment accuntFragment;
    private HelpFragment helpFragment;
    private ShoppingFragment shoppingFragment;
    private RadioGroup rg_tab;
    private CheckUpdate checkUpdate;
    /**
     * Index of the tab shown last; onKeyDown uses it to tell whether the shop is in front.
     */
    private int position = TAB_ROBOTS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);
        fragmentManager = getSupportFragmentManager();
        rg_tab = (RadioGroup) findViewById(R.id.rg_start_tab);
        rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_tab_robots:
                        setTabSelection(TAB_ROBOTS);
                        break;
                    case R.id.rb_tab_account:
                        setTabSelection(TAB_ACCOUNT);
                        break;
                    case R.id.rb_tab_help:
                        setTabSelection(TAB_HELP);
                        break;
                    case R.id.rb_tab_shop:
                        setTabSelection(TAB_SHOP);
                        break;
                    default:
                        break;
                }
            }
        });
        // Comes after the listener is set: when the robots button is not already checked, check()
        // fires onCheckedChanged, which adds the robots fragment on first start.
        rg_tab.check(R.id.rb_tab_robots);

        IntentFilter filter = new IntentFilter();
        filter.addAction(IConstants.ACTION_OFFLINE);
        filter.addAction(IConstants.ACTION_ADDROOMBA_SUCCESS);
        // mReceiver is a field initialised when the activity is constructed, so it is not null
        // here; it is unregistered in onDestroy.
        registerReceiver(mReceiver, filter);
        reportConfig();
    }

    /**
     * 登录（或重新登录）已完成：在这次登录建立的连接上报告软件版本，服务器有新文件时由 CheckUpdate 下载
     */
    private void reportConfig() {
        // Each call makes and stores a new CheckUpdate, so onDestroy acts on the most recent one.
        // The report pairs the two lists by index: "module" with Module_Version_Normal and the
        // package name with the app version from aliyunLog.
        checkUpdate = new CheckUpdate();
        checkUpdate.setContext(this);
        checkUpdate.setAutoCheck(true);
        checkUpdate.init();
        // 应用放在最后：两者都有新版本时，CheckUpdate 的对话框下载最后通知的文件
        checkUpdate.reportConfig(Arrays.asList("module", getPackageName()),
                Arrays.asList(SmartHomeApplication.Module_Version_Normal, SmartHomeApplication.aliyunLog.getApp()));
    }

    /**
     * 显示 index 对应的 fragment，其它的隐藏
     */
    public void setTabSelection(int index) {
        // Set before the transaction, so onKeyDown sees the new tab even before the commit is
        // applied.
        position = index;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // After everything is hidden, the first visit to a tab creates and adds its fragment and
        // later visits only show it, so each fragment keeps its state across tab switches.
        hideFragments(transaction);
        switch (index) {
            case TAB_ROBOTS:
                if (startFragment == null) {
                    startFragment = new StartFragment();
                    transaction.add(R.id.start_content, startFragment);
                } else {
                    transaction.show(startFragment);
                }
                break;
            case TAB_ACCOUNT:
                if (accuntFragment == null) {
                    accuntFragment = new AccuntFragment();
                    transaction.add(R.id.start_content, accuntFragment);
                } else {
                    transaction.show(accuntFragment);
                }
                break;
            case TAB_HELP:
                if (helpFragment == null) {
                    helpFragment = new HelpFragment();
                    transaction.add(R.id.start_content, helpFragment);
                } else {
                    transaction.show(helpFragment);
                }
                break;
            case TAB_SHOP:
                if (shoppingFragment == null) {
                    shoppingFragment = new ShoppingFragment();
                    transaction.add(R.id.start_content, shoppingFragment);
                } else {
                    transaction.show(shoppingFragment);
                }
                break;
            // An unknown index still hides every fragment and leaves the content area empty.
            default:
                break;
        }
        // commit() is applied later on the main thread; committing after the activity state is
        // saved throws IllegalStateException.
        transaction.commit();
    }

    private void hideFragments(FragmentTransaction transaction) {
        // null marks a tab never opened, and it is skipped because there is nothing to hide.
        Fragment[] fragments = {startFragment, accuntFragment, helpFragment, shoppingFragment};
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
    }

    /**
     * 添加扫地机
     */
    public void addRoomba() {
        startActivity(new Intent(this, AddRoomBaActivity.class));
    }

    /**
     * 打开扫地机主界面，position 为 Global.mRobotList 中的位置
     */
    public void intentMainActivity(int position) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.INTENT_KEY_POSITION, position);
        startActivity(intent);
    }

    /**
     * 回到登录界面。Offline 置为 true，心跳失败后不再自动登录；
     * 登录界面再次登录时走重连 (isReLogin)。
     */
    public void intentLoginActivity() {
        SmartHomeApplication.Offline = true;
        startActivity(new Intent(this, LoginActivity.class));
        // finish() removes this screen, so pressing back on the login screen does not return here.
        finish();
    }

    public void intentAskQuestionActivity() {
        startActivity(new Intent(this, AskQuestionActivity.class));
    }

    public void intentChangeHistoryActivity() {
        startActivity(new Intent(this, ChangeHistoryActivity.class));
    }

    public void intentCustomerSeriverActivity() {
        startActivity(new Intent(this, CustomerServiceActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 商城页打开网页时，返回键先回到上一页或商城首页
        if (keyCode == KeyEvent.KEYCODE_BACK && position == TAB_SHOP
                && ShoppingFragment.webView != null
                && ShoppingFragment.webView.getVisibility() == View.VISIBLE) {
            // With page history the web view steps back. Without it the web view is hidden and the
            // two shop entry layouts are shown again.
            if (ShoppingFragment.webView.canGoBack()) {
                ShoppingFragment.webView.goBack();
            } else {
                ShoppingFragment.webView.setVisibility(View.GONE);
                ShoppingFragment.layout_tb.setVisibility(View.VISIBLE);
                ShoppingFragment.layout_jd.setVisibility(View.VISIBLE);
            }
            // Returning true consumes the key, so the activity stays open while the shop page was
            // showing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        // checkUpdate was set by reportConfig during onCreate, so it is not null here.
        checkUpdate.unregisterMessageReceiver();
        super.onDestroy();
    }

    /**
     * 被服务器踢下线 (SmartHomeApplication.sendOfflineReconnect)：提示后回到登录界面；重新登录后再报告版本
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // intentLoginActivity finishes this activity, so onDestroy runs and unregisters this
            // receiver.
            if (IConstants.ACTION_OFFLINE.equals(intent.getAction())) {
                Toast.makeText(StartActivity.this, StringUtils.getString(R.string.start_offline_hint),
                        Toast.LENGTH_SHORT).show();
                intentLoginActivity();
            } else if (IConstants.ACTION_ADDROOMBA_SUCCESS.equals(intent.getAction())) {
                // After a robot is added, the versions are reported again through a new
                // CheckUpdate.
                reportConfig();
            }
        }
    };
}

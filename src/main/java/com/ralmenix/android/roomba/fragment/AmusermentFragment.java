/*
 * Drives the selected device by hand. Pressing a direction button sends that button's command, and
 * releasing or cancelling the press sends a fixed stop command. The fan button sends one of two
 * commands chosen by the last reported fan speed. updateUI acts only on a RobotInfoBean with this
 * device's id: it refreshes the fan button's image and the cached bean, and resends stop while a
 * report still shows a moving direction after release. onCreate registers the fragment as an
 * observer of DeviceStatusNotifyReq and picks the device from Global.mRobotList at
 * MainActivity.mPosition.
 */
package com.ralmenix.android.roomba.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyReq;

import java.util.Observer;

@SuppressLint("NewApi")
public class AmusermentFragment extends BaseMainFragment implements View.OnClickListener, Observer, View.OnTouchListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Taken from the base class's activity in onCreate; onClick uses it to read string resources.
     */
    private Context mContext = null;
    Button mBTN_forward, mBTN_back, mBTN_left, mBTN_right, mBTN_centre,
            mBTN_fan;
    /**
     * Replaced by every status report for the same id, so onClick checks the latest reported
     * working state.
     */
    RobotInfoBean mBean = null;
    /**
     * This stays null until a report with a non-blank fan speed arrives; while it is null, the fan
     * button sends nothing from setCommand.
     */
    String fanState = null;
    /**
     * This flag is true after a release or cancel and false after a press. updateUI reads it to resend stop
     * while status reports still show movement.
     */
    private volatile boolean isStop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceStatusNotifyReq.getInstance(getActivity()).addObserver(this);
        mBean = Global.mRobotList.get(MainActivity.mPosition);
        mContext = activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_stop:
                String state = mContext.getResources().getString(R.string.working_state_pause);
                // If the working state equals the pause string, the fan command goes out at once.
                // Otherwise a fixed command is sent first, and the fan command follows when the
                // one-second timer finishes.
                if (state.equals(mBean.getWorkingState())) {
                    setCommand(v.getId());
                } else {
                    TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0DFDE20906000100030000000000");
                    // A 1000 ms total with a 1000 ms interval makes this a one-shot delay: onTick
                    // does nothing and onFinish runs on the main thread.
                    new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            setCommand(v.getId());
                        }
                    }.start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 指令操作
     */
    private void setCommand(int id) {
        switch (id) {
            case R.id.btn_stop:
                // If fanState equals the fan_speed_close string, the first command is sent; any
                // other value sends the second.
                if (fanState != null) {
                    if (fanState.trim().equals(StringUtils.getString(R.string.fan_speed_close))) {
                        TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0AFDE20906000100030003000000");
                    } else {
                        TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0CFDE20906000100030001000000");
                    }
                }
                break;
            // Each direction command is sent once per press, on ACTION_DOWN; holding the button
            // sends nothing more.
            case R.id.btn_top:
                TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0CFDE20906000100030000010000");
                break;
            case R.id.btn_botton:
                TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0BFDE20906000100030000020000");
                break;
            case R.id.btn_right:
                TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A09FDE20906000100030000040000");
                break;
            case R.id.btn_left:
                TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0AFDE20906000100030000030000");
                break;
            default:
                break;
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_amuserment, container, false);
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        mBTN_forward = (Button) rootView.findViewById(R.id.btn_top);
        mBTN_back = (Button) rootView.findViewById(R.id.btn_botton);
        mBTN_left = (Button) rootView.findViewById(R.id.btn_left);
        mBTN_right = (Button) rootView.findViewById(R.id.btn_right);
        mBTN_fan = (Button) rootView.findViewById(R.id.btn_stop);
        mBTN_centre = (Button) rootView.findViewById(R.id.btn_centre);
        // Direction buttons use touch so that press and release can send separate commands. The
        // fan button uses a click, and the centre button has no listener and only shows the
        // current direction image.
        mBTN_forward.setOnTouchListener(this);
        mBTN_back.setOnTouchListener(this);
        mBTN_left.setOnTouchListener(this);
        mBTN_right.setOnTouchListener(this);
        mBTN_fan.setOnClickListener(this);
        // The initial fan image comes from the cached list entry, before any status report
        // arrives.
        checkFanState(mBean);
    }

    @Override
    public void updateUI(Object object) {
        if (object instanceof RobotInfoBean) {
            RobotInfoBean data = (RobotInfoBean) object;
            // Reports for other devices are ignored and do not replace mBean.
            if (data.getId().equals(mBean.getId())) {
                checkFanState(data);
                // For example, after release isStop is true, so a report with a non-blank moving
                // direction sends stop again; each such report resends it until the direction
                // comes back blank.
                if (isStop && !StringUtils.isBlank(data.getMovingDirection())) {
                    //数据标识之前为运动指令
                    TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A08FDE20906000100030000050000");
                }
                // Replacing the bean keeps onClick's working-state check and later commands on the
                // newest report.
                mBean = data;
            }
        }
    }

    /**
     * 设置风机状态
     */
    public void checkFanState(RobotInfoBean data) {
        String fan_state = data.getFanSpeed();
        // A blank fan speed keeps the previous fanState and button image.
        if (!StringUtils.isBlank(fan_state)) {
            fanState = fan_state;
            if (fan_state.trim().equals(StringUtils.getString(R.string.fan_speed_close))) {
                mBTN_fan.setBackgroundResource(R.drawable.selsect_btn_fan_run);//选中状态
            } else {
                mBTN_fan.setBackgroundResource(R.drawable.selsect_btn_fan_stop);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int id = view.getId();
        // Only press and release (or a cancelled press) take effect. Returning false lets the
        // button go on handling the touch itself.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateBackground(id);
                setCommand(id);
                Log.d(TAG, "MotionEvent.ACTION_DOWN");
                // isStop is cleared after the command is sent, so a report arriving during the
                // press does not trigger a stop.
                isStop = false;
                break;

            //弹起
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isStop = true;
                updateBackground(-1);
                // Stop is sent on every release or cancel, separately from any resend triggered by
                // updateUI.
                TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A08FDE20906000100030000050000");
                Log.d(TAG, "MotionEvent.ACTION_UP");
                break;
        }
        return false;
    }

    /**
     * The value -1 comes from a release and, like the fan id, restores the neutral centre image;
     * any other id leaves the background unchanged.
     */
    public void updateBackground(int id) {
        switch (id) {
            case R.id.btn_top: //上
                mBTN_centre.setBackgroundResource(R.drawable.ic_top_bg);
                break;
            case R.id.btn_botton: //下
                mBTN_centre.setBackgroundResource(R.drawable.ic_down_bg);
                break;
            case R.id.btn_left: //左
                mBTN_centre.setBackgroundResource(R.drawable.ic_left_bg);
                break;
            case R.id.btn_right: //右
                mBTN_centre.setBackgroundResource(R.drawable.ic_right_bg);
                break;
            case -1:
            case R.id.btn_stop:  //风机
                mBTN_centre.setBackgroundResource(R.drawable.ic_cencert_bg);
                break;
        }
    }
}

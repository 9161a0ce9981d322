/*
 * Builds a weekly appointment for the device at MainActivity.mPosition in Global.mRobotList. The
 * user picks days with seven toggle buttons and a time with a 24-hour TimePicker; two
 * NumberPickers set up in setContentView write the same shared hour and minute. On add, the
 * selected days are marked on a new WeekTimeCalu, which turns them with the time into a command
 * string. An AsyncTask sends that string over TCP and waits up to 5 seconds; it resends over UDP
 * when there is no reply or the reply names an error. It then clears the days and returns to the
 * order tab.
 */
package com.ralmenix.android.roomba.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.jokoin.client.exception.RequestTimeOutException;
import com.jokoin.client.protocol.Message;

import java.util.Calendar;

public class AddAppointmentFragment extends baseFragment implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter,
        View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private RadioButton mRB_monday, mRB_tuesday, mRB_wednesday, mRB_thursday,
            mRB_friday, mRB_saturday, mRB_sunday;
    private NumberPicker mNP_hour, mNP_minute;
    private TimePicker timePicker;
    private Button btn_add, btn_cancel;
    /**
     * These are static, so every instance shares one chosen time. setContentView resets them to
     * the current clock time each time the view is built, and whichever picker changed last sets
     * the value that is sent.
     */
    public static int hour = 0, minute = 0;
    /**
     * Set in initView and read by addOrder and the send task, so initView must run before any
     * send.
     */
    private RobotInfoBean mBean = null;
    /**
     * Created on the first send and reused for every later send.
     */
    private LoginProgressDialog mSearchDialog = null;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // Seeding from the clock means a user who never touches a picker sends the current time,
        // e.g. 14:05.
        Calendar c = Calendar.getInstance();//获取系统时间
        hour = c.get(Calendar.HOUR_OF_DAY);//获取系统的小时
        minute = c.get(Calendar.MINUTE);//获取系统的分钟
        View rootView = inflater.inflate(R.layout.fragment_add_appointment,
                container, false);
        mNP_hour = (NumberPicker) rootView.findViewById(R.id.hour);
        mNP_hour.setOnValueChangedListener(this); //设置监听事件
        mNP_hour.setFormatter(this);  //设置显示的数值格式化
        // A range of 0–23 matches HOUR_OF_DAY, so setValue(hour) below is always in range; the
        // minute picker likewise takes 0–59.
        mNP_hour.setMaxValue(23);
        mNP_hour.setMinValue(0);
        mNP_hour.setValue(hour);
        mNP_minute = (NumberPicker) rootView.findViewById(R.id.min);
        mNP_minute.setOnValueChangedListener(this); //设置监听事件
        mNP_minute.setFormatter(this);  //设置显示的数值格式化
        mNP_minute.setMaxValue(59);
        mNP_minute.setMinValue(0);
        mNP_minute.setValue(minute);
        return rootView;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // mPosition must be a valid index into the list, or get throws IndexOutOfBoundsException.
        mBean = Global.mRobotList.get(MainActivity.mPosition);
        mRB_monday = (RadioButton) view.findViewById(R.id.rb_monday);
        mRB_tuesday = (RadioButton) view.findViewById(R.id.rb_tuesday);
        mRB_wednesday = (RadioButton) view.findViewById(R.id.rb_wednesday);
        mRB_thursday = (RadioButton) view.findViewById(R.id.rb_thursday);
        mRB_friday = (RadioButton) view.findViewById(R.id.rb_friday);
        mRB_saturday = (RadioButton) view.findViewById(R.id.rb_saturday);
        mRB_sunday = (RadioButton) view.findViewById(R.id.rb_sunday);
        btn_add = (Button) view.findViewById(R.id.btn_apponintment_add);
        btn_cancel = (Button) view.findViewById(R.id.btn_addapponintment_cancel);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        // In 24-hour mode onTimeChanged reports hourOfDay from 0 to 23, the same range as the hour
        // picker.
        timePicker.setIs24HourView(true);// 设置为24小时制
        timePicker.setOnTimeChangedListener(new onTimePickerListener());

        mRB_monday.setOnClickListener(this);
        mRB_tuesday.setOnClickListener(this);
        mRB_wednesday.setOnClickListener(this);
        mRB_thursday.setOnClickListener(this);
        mRB_friday.setOnClickListener(this);
        mRB_saturday.setOnClickListener(this);
        mRB_sunday.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Both NumberPickers use this one listener; the view id decides which shared field is
        // overwritten.
        switch (picker.getId()) {
            case R.id.hour:
                Log.v(TAG, "分钟：" + newVal);
                hour = newVal;
                break;
            case R.id.min:
                Log.v(TAG, "分钟：" + newVal);
                minute = newVal;
                break;
            default:
                break;
        }
    }

    @Override
    public String format(int value) {
        String tmpStr = String.valueOf(value);
        // This pads single digits for the pickers: 7 shows as "07", and 12 stays "12".
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.rb_monday:
                // The radio buttons act as toggles through their selected flag, not their checked
                // state; setDate reads this flag and clearState resets it.
                if (mRB_monday.isSelected()) {
                    mRB_monday.setSelected(false);
                } else {
                    mRB_monday.setSelected(true);
                }
                break;
            case R.id.rb_tuesday:
                if (mRB_tuesday.isSelected()) {
                    mRB_tuesday.setSelected(false);
                } else {
                    mRB_tuesday.setSelected(true);
                }
                break;
            case R.id.rb_wednesday:
                if (mRB_wednesday.isSelected()) {
                    mRB_wednesday.setSelected(false);
                } else {
                    mRB_wednesday.setSelected(true);
                }
                break;
            case R.id.rb_thursday:
                if (mRB_thursday.isSelected()) {
                    mRB_thursday.setSelected(false);
                } else {
                    mRB_thursday.setSelected(true);
                }
                break;
            case R.id.rb_friday:
                if (mRB_friday.isSelected()) {
                    mRB_friday.setSelected(false);
                } else {
                    mRB_friday.setSelected(true);
                }

                break;
            case R.id.rb_saturday:
                if (mRB_saturday.isSelected()) {
                    mRB_saturday.setSelected(false);
                } else {
                    mRB_saturday.setSelected(true);
                }
                break;
            case R.id.rb_sunday:
                if (mRB_sunday.isSelected()) {
                    mRB_sunday.setSelected(false);
                } else {
                    mRB_sunday.setSelected(true);
                }
                break;
            // 取消
            case R.id.btn_addapponintment_cancel:
                ((MainActivity) getActivity()).setTabSelection(MainActivity.TAB_ORDER);
                break;
            // 确定
            case R.id.btn_apponintment_add:
                addOrder();
                break;
            default:
                break;
        }
    }

    private void addOrder() {
        //添加预约
        WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
        // A fresh WeekTimeCalu per send means days from an earlier send never carry over; it is
        // initialised before setDate marks days on it.
        weekTimeCalu.initWeekActive();
        setDate(weekTimeCalu);
        Log.d("AddAppointmentFragment", weekTimeCalu.getSetConfigTimerCmd(hour, minute));
        // The command is rebuilt from the same hour and minute, so it matches the logged string;
        // params[0] is the device id and params[1] the command.
        new AsyncOrderComtorl().execute(mBean.getId(), weekTimeCalu.getSetConfigTimerCmd(hour, minute));
        Log.i(TAG, "timePicker" + hour + " : " + minute);
    }

    /**
     * This writes the same static fields as the NumberPickers, so the last change from either
     * source wins.
     */
    private class onTimePickerListener implements TimePicker.OnTimeChangedListener {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay,
                                  int minuteOfDay) {
            hour = hourOfDay;
            minute = minuteOfDay;
        }
    }

    /**
     * The dialog shows on the main thread, the request runs on a background thread, and
     * onPostExecute resets the screen whatever the outcome.
     */
    private class AsyncOrderComtorl extends AsyncTask<String, Void, Message> {
        @Override
        protected void onPreExecute() {
            if (mSearchDialog == null) {
                mSearchDialog = new LoginProgressDialog(getActivity(), StringUtils.getString(R.string.xlistview_header_hint_loading));
                mSearchDialog.setIndeterminate(false);
                // A cancelable dialog can be dismissed by the user, but the task keeps running and
                // still switches tabs when done.
                mSearchDialog.setCancelable(true);
            }
            mSearchDialog.show();
        }

        @Override
        protected Message doInBackground(String... params) {
            String serial = params[0];
            String control = params[1];
            Message req = ClientHelp.createTransitMessage(serial, control, "MSG_TRANSIT_SHAS_REQ");
            Message message = null;
            try {
                // This blocks the background thread for up to 5000 ms waiting for the matching
                // reply.
                message = TcpClient.getTcpClient(getActivity()).sendMessage(req, 5000);
            } catch (RequestTimeOutException e) {
                // A timeout leaves message null, which sends the finally block down the UDP path.
                message = null;
                e.printStackTrace();
                Log.d("vivid", "请求超时");
            } finally {
                // No reply or an error reply: fall back to UDP
                if (message == null) {
                    // The UDP send runs on its own thread, so doInBackground returns without
                    // waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TcpClient.sendMessageByUDP(mBean, control);
                        }
                    }).start();
                } else if (message.getHead().getTo().trim().equals(mBean.getId())) {
                    // A UDP resend happens only for a reply whose To field matches this device id
                    // and whose first body has an ErrorCode other than "0"; a reply addressed to
                    // another id is returned with no resend.
                    if (!message.getBodies().get(0).getAttribute("ErrorCode").equals("0")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TcpClient.sendMessageByUDP(mBean, control);
                            }
                        }).start();
                    }
                }
                // Because the return sits in finally, the task always reaches onPostExecute, even
                // if sendMessage throws something other than the timeout.
                return message;
            }
        }

        @Override
        protected void onPostExecute(Message result) {
            // The reply is not inspected here; success and failure both clear the days and go back
            // to the order tab.
            clearState();
            ((MainActivity) getActivity()).setTabSelection(MainActivity.TAB_ORDER);
            mSearchDialog.dismiss();
        }
    }

    /**
     * Only the day toggles are reset; the shared hour and minute keep their last values.
     */
    public void clearState() {
        mRB_monday.setSelected(false);
        mRB_tuesday.setSelected(false);
        mRB_wednesday.setSelected(false);
        mRB_thursday.setSelected(false);
        mRB_friday.setSelected(false);
        mRB_saturday.setSelected(false);
        mRB_sunday.setSelected(false);
    }

    /**
     * 设置周期
     */
    public void setDate(WeekTimeCalu weekTimeCalu) {
        // Days map Sunday 0 through Saturday 6; for example, Monday and Friday selected gives
        // setWeekDataActive(1) and setWeekDataActive(5). If no day is selected, nothing is marked
        // beyond what initWeekActive set.
        if (mRB_sunday.isSelected()) {
            weekTimeCalu.setWeekDataActive(0);
        }
        if (mRB_monday.isSelected()) {
            weekTimeCalu.setWeekDataActive(1);
        }
        if (mRB_tuesday.isSelected()) {
            weekTimeCalu.setWeekDataActive(2);
        }
        if (mRB_wednesday.isSelected()) {
            weekTimeCalu.setWeekDataActive(3);
        }
        if (mRB_thursday.isSelected()) {
            weekTimeCalu.setWeekDataActive(4);
        }
        if (mRB_friday.isSelected()) {
            weekTimeCalu.setWeekDataActive(5);
        }
        if (mRB_saturday.isSelected()) {
            weekTimeCalu.setWeekDataActive(6);
        }
    }
}

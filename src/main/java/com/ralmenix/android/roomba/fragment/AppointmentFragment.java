/*
 * Shows the weekly appointments of the robot at MainActivity.mPosition and sends commands to
 * change or cancel them. Rows come from the Global.mRobotappoint cache on each resume, and from
 * Appointment pushes that the base class observer passes to updateUI. A cancel builds its command
 * with WeekTimeCalu and an edit takes its command from UpdateAppointDialog. Either way the command
 * goes with the robot id to AsyncOrderComtorl, which sends it over TCP and falls back to UDP. A
 * progress dialog stays up until a matching push dismisses it in updateUI or a 5 s handler timeout
 * closes it with a toast, and mIsouttime is the flag both paths share.
 */
package com.ralmenix.android.roomba.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.Toast;

import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.adapter.AppointmentAdapter;
import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.entity.WeekTimeInfo;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.SwipeListView;
import com.ralmenix.android.roomba.widget.UpdateAppointDialog;
import com.jokoin.client.exception.RequestTimeOutException;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class AppointmentFragment extends BaseMainFragment implements View.OnClickListener, Observer {

    private final String           TAG                   = getClass().getSimpleName();

    private ImageButton            image_add;
    private ImageButton            image_del_show;

    private Button                 btn_cancel;
    private Button                 btn_delete;
    private Button                 btn_select;
    private LinearLayout           ll_no_roomba;            // 无机器人
    private LinearLayout           ll_operate;              // 编辑
    private LinearLayout           ll_add_del;
    private ImageButton            image_bigger_add;
    private SwipeListView          listView;
    private TextClock              textClock_now;

    /**
     * Backing list given to the adapter; initData and updateUI clear and refill this same list
     * rather than replacing it.
     */
    public List<WeekTimeInfo>      appointments          = new ArrayList<WeekTimeInfo>();
    public AppointmentAdapter      adapter               = null;
    /**
     * Robot taken from Global.mRobotList at MainActivity.mPosition; its id keys the appointment
     * cache and addresses every command sent from here.
     */
    private RobotInfoBean          mBean                 = null;

    /**
     * Built on the first request and reused by later ones; updateUI and the timeout runnable both
     * dismiss it.
     */
    private LoginProgressDialog    mSearchDialog         = null;
    /**
     * Set when a request shows the dialog and cleared by whichever of updateUI or the timeout
     * runnable comes first, so only that one closes the dialog, and the toast appears only when no
     * push arrived in time.
     */
    private boolean                mIsouttime            = false;
    private Handler                mHandler;
    /**
     * True while the delete selection bar is shown; updateUI checks it so an incoming push does
     * not switch the layout out of selection mode.
     */
    private boolean                misShow               = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_apponintment_add:// 上面的添加
                hideSelect();
                ((MainActivity) getActivity()).setTabSelection(MainActivity.TAB_ADDORDER);
                break;
            case R.id.btn_apponintment_bigger_add:// 中间的添加
                ((MainActivity) getActivity()).setTabSelection(MainActivity.TAB_ADDORDER);
                break;
            case R.id.btn_apponintment_cancel:
                // The label is reset because selectDeleteOrder reads the toggle state from this
                // label text, so the next edit starts in select-all mode.
                btn_select.setText(getResources().getText(R.string.select_all));
                hideSelect();
                break;
            case R.id.btn_apponintment_delete:
                deleteOrder();
                break;
            case R.id.btn_apponintment_select:
                selectDeleteOrder();
                break;
            case R.id.btn_apponintment_delete_show:
                showSelect();
                break;
            default:
                break;
        }

    }

    /**
     * 全选删除
     */
    private void selectDeleteOrder() {
        // The button text holds the toggle state. A label equal to select_all makes the click tick
        // every row and flip the label to select_no, and any other label clears the ticks and
        // restores select_all.
        String title = btn_select.getText().toString().trim();
        String select_all = getResources().getText(R.string.select_all).toString().trim();
        String select_no = getResources().getText(R.string.select_no).toString().trim();
        if (title.equals(select_all)) {
            btn_select.setText(select_no);
            adapter.selectAll();
        } else {
            btn_select.setText(select_all);
            adapter.clearSelect();
        }
    }

    /**
     * Collects the day of every ticked row into one WeekTimeCalu, sends a single cancel command
     * for all of them, then leaves selection mode. Rows whose date text getDay does not recognise
     * return -1 and are left out. Example: ticked rows holding the sunday and friday strings mark
     * days 0 and 5.
     */
    private void deleteOrder() {
        WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
        weekTimeCalu.initWeekActive();
        List<WeekTimeInfo> deletes = adapter.getDatas();
        for (WeekTimeInfo weekTimeInfo : deletes) {
            if (weekTimeInfo.isSelect()) {
                int day = getDay(weekTimeInfo.getDate().trim());
                if (day != -1) {
                    weekTimeCalu.setWeekDataActive(day);
                }
            }
        }
        // The rows are not removed here; the list is only replaced when updateUI receives an
        // Appointment or initData reloads the cache.
        new AsyncOrderComtorl().execute(mBean.getId(), weekTimeCalu.getCancelConfigTimeCmd());
        hideSelect();
    }

    /**
     * Cancels only the row at position and is called from the swipe delete button; the day comes
     * from that row's date text.
     */
    private void deleteOrder(int position) {
        WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
        WeekTimeInfo weekTimeInfo = (WeekTimeInfo) adapter.getItem(position);
        weekTimeCalu.setWeekDataActive(getDay(weekTimeInfo.getDate().trim()));
        new AsyncOrderComtorl().execute(mBean.getId(), weekTimeCalu.getCancelConfigTimeCmd());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base class onCreate, which has already registered this fragment as an
        // observer and set globalBean.
        mBean = Global.mRobotList.get(MainActivity.mPosition);
        mHandler = new Handler();
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appointment, container, false);
    }

    @SuppressLint("NewApi")
    @Override
    public void initView(View view, Bundle savedInstanceState) {
        image_add = (ImageButton) view.findViewById(R.id.btn_apponintment_add);
        image_del_show = (ImageButton) view.findViewById(R.id.btn_apponintment_delete_show);
        btn_cancel = (Button) view.findViewById(R.id.btn_apponintment_cancel);
        btn_delete = (Button) view.findViewById(R.id.btn_apponintment_delete);
        btn_select = (Button) view.findViewById(R.id.btn_apponintment_select);
        ll_no_roomba = (LinearLayout) view.findViewById(R.id.ll_apponintment_no_roomba);
        ll_operate = (LinearLayout) view.findViewById(R.id.ll_apponintment_operate);
        ll_add_del = (LinearLayout) view.findViewById(R.id.ll_add_delete);
        image_bigger_add = (ImageButton) view.findViewById(R.id.btn_apponintment_bigger_add);
        listView = (SwipeListView) view.findViewById(R.id.listview_apponintment);
        textClock_now = (TextClock) view.findViewById(R.id.textClock_now);

        btn_cancel.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_select.setOnClickListener(this);
        image_add.setOnClickListener(this);
        image_del_show.setOnClickListener(this);
        image_bigger_add.setOnClickListener(this);

        // The adapter is built on the appointments list itself.
        adapter = new AppointmentAdapter(getActivity(), appointments);
        listView.setAdapter(adapter);

        listView.setOnItemRightViewClickListener(new SwipeListView.OnItemRightViewClickListener() {
            @Override
            public void onItemRightViewClick(int position, View v) {
                Log.d(TAG, "删除");
                deleteOrder(position);
            }
        });
        adapter.setOnItemClickListen(new AppointmentAdapter.OnItemClickListen() {
            @Override
            public void onClick(int position) {
                // In selection mode a tap toggles that row's tick. Otherwise it opens an edit
                // dialog preset with the row's day, hour and minute, and the command the dialog
                // builds on confirm is sent for this robot.
                if (adapter.getIsShowSelect()) {// 显示勾选
                    appointments.get(position).setSelect(!appointments.get(position).isSelect());
                    adapter.notifyDataSetChanged();
                } else {
                    final WeekTimeInfo info = appointments.get(position);
                    final UpdateAppointDialog dialog = new UpdateAppointDialog(getActivity(), info.getDate(),
                        info.getTimeHour(), info.getTimeMin());

                    dialog.setOnSureListener(new UpdateAppointDialog.OnSureListener() {

                        @Override
                        public void onSure(String order) {
                            // The edit dialog is closed before the send, so the progress dialog
                            // from onPreExecute is the only one left showing.
                            dialog.cancel();
                            new AsyncOrderComtorl().execute(mBean.getId(), order);

                        }
                    });
                    dialog.show();
                }

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, not only the first, so the list matches the cache each time the
        // fragment comes back into view.
        initData();
    }

    @Override
    public void onDestroy() {
        // A pending timeout would dismiss and toast with no host once the fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Fills the list from this robot's cache entry and picks the layout. With rows it shows the
     * list and the add/delete bar; an empty or missing entry shows only the no-appointment panel.
     */
    public void initData() {
        appointments.clear();
        Appointment appointment = Global.mRobotappoint.get(mBean.getId());
        if (appointment != null) {
            // The cached Appointment's rows are copied into the field's own list, so the clear()
            // above on a later resume leaves the cache whole.
            appointments.addAll(appointment.getWeekTimeInfos());
            adapter.setDatas(appointments);
        }

        if (appointments.size() != 0) {
            hideNoappointmentUI();
        } else {
            ll_operate.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            ll_add_del.setVisibility(View.GONE);
            ll_no_roomba.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Layout for a non-empty list outside selection mode; ll_operate, the selection bar, stays
     * hidden.
     */
    private void hideNoappointmentUI() {
        ll_no_roomba.setVisibility(View.GONE);
        ll_operate.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        ll_add_del.setVisibility(View.VISIBLE);
    }

    /**
     * 显示勾选
     */
    private void showSelect() {
        ((MainActivity) getActivity()).hideOperateUI();
        // Swaps the add/delete bar for the cancel/delete/select bar and puts the adapter into tick
        // mode.
        ll_add_del.setVisibility(View.GONE);
        ll_operate.setVisibility(View.VISIBLE);
        adapter.setSelect(true);
        misShow = true;
    }

    /**
     * Reverses showSelect and also restores the activity's operate UI. It runs after a bulk
     * delete, on cancel, and before leaving for the add tab.
     */
    private void hideSelect() {

        ((MainActivity) getActivity()).showOperateUI();
        ll_add_del.setVisibility(View.VISIBLE);
        ll_operate.setVisibility(View.GONE);
        adapter.setSelect(false);
        misShow = false;

    }

    /**
     * Only Appointment data is handled here, and RobotInfoBean updates forwarded by the base class
     * have no effect. The base class forwards only Appointments whose serial equals globalBean's
     * id.
     */
    @Override
    public void updateUI(Object data) {
        if (data instanceof Appointment) {
            Appointment appointment = (Appointment) data;
            appointments.clear();
            appointments.addAll(appointment.getWeekTimeInfos());

            if (appointments.size() != 0) {
                if (!misShow) {// 在显示的时候不让显示预约界面
                    hideNoappointmentUI();
                }
            } else {
                ll_operate.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                ll_add_del.setVisibility(View.GONE);
                ll_no_roomba.setVisibility(View.VISIBLE);
            }
            adapter.setDatas(appointments);
            // A matching push counts as the reply to the pending request. The dialog closes and
            // mIsouttime is cleared, so the 5 s runnable then does nothing.
            if (mSearchDialog != null) {
                mSearchDialog.dismiss();
                mIsouttime = false;
            }
        }
    }

    /**
     * 星期名称转为 0(周日)~6(周六)，无法识别时返回 -1
     */
    public int getDay(String dayName) {
        // Each name is checked in turn against the localized day strings, so row dates must hold
        // exactly these resource texts; the wednesday string, for instance, gives 3. An attached
        // activity is needed for getResources.
        int day = -1;
        if (dayName.equals(getActivity().getResources().getString(R.string.sunday))) {
            day = 0;
        }
        if (dayName.equals(getActivity().getResources().getString(R.string.monday))) {
            day = 1;
        }
        if (dayName.equals(getActivity().getResources().getString(R.string.tuesday))) {
            day = 2;
        }
        if (dayName.equals(getActivity().getResources().getString(R.string.wednesday))) {
            day = 3;
        }
        if (dayName.equals(getActivity().getResources().getString(R.string.thursday))) {
            day = 4;
        }
        if (dayName.equals(getActivity().getResources().getString(R.string.friday))) {
            day = 5;
        }
        if (dayName.equals(getActivity().getResources().getString(R.string.saturday))) {
            day = 6;
        }
        return day;
    }

    /**
     * Sends one command for a robot, taking the robot id and then the command string as params. It
     * shows the shared progress dialog, tries the TCP long connection, and resends over UDP when
     * there is no reply or the reply reports failure.
     */
    private class AsyncOrderComtorl extends AsyncTask<String, Void, Message> {

        @Override
        protected void onPreExecute() {
            // 弹窗等待
            if (null == mSearchDialog) {
                mSearchDialog = new LoginProgressDialog(getActivity(),
                    StringUtils.getString(R.string.xlistview_header_hint_loading));
                mSearchDialog.setIndeterminate(false);
                mSearchDialog.setCancelable(true);
            }
            mSearchDialog.show();
            mIsouttime = true;
            // The 5 s UI timeout matches the 5 s send timeout below. An earlier request's timeout is
            // dropped first, so it cannot close this request's dialog.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsouttime) {
                        mIsouttime = false;
                        mSearchDialog.dismiss();
                        Toast.makeText(getActivity(), StringUtils.getString(R.string.delect_outtime),
                            Toast.LENGTH_SHORT).show();
                    }
                }
            }, 5 * 1000);
        }

        @Override
        protected Message doInBackground(String... params) {

            final String chassis = params[0];
            final String control = params[1];
            // 建立连接
            Message req = ClientHelp.createTransitMessage(chassis, control, "MSG_TRANSIT_SHAS_REQ");
            Message rsp = null;

            try {
                // Blocks this background thread for up to 5 s waiting for the reply; a timeout
                // leaves rsp null.
                rsp = TcpClient.getTcpClient(getActivity()).sendMessage(req, 5 * 1000);

            } catch (RequestTimeOutException e) {
                e.printStackTrace();
                Log.d("vivid", "请求超时");
            } finally {
                if (rsp == null) {// 长连接接到的消息为空，
                    // The UDP resend runs on its own thread, so this task returns without waiting
                    // for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TcpClient.sendMessageByUDP(mBean, control);
                        }
                    }).start();

                } else {// 长连接有消息返回
                    // A reply addressed to another id triggers no fallback. Only a reply for this
                    // robot has its first body's ErrorCode checked, and any value other than "0"
                    // counts as failure.
                    String rspMsgSerial = rsp.getHead().getTo().trim();
                    if (rspMsgSerial.equals(mBean.getId())) {// 判断是不是同一设备发过来的命令
                        Body body = rsp.getBodies().get(0);
                        String errorCode = body.getAttribute("ErrorCode");
                        if (!errorCode.equals("0")) {// 长连接返回命令失败
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    TcpClient.sendMessageByUDP(mBean, control);
                                }
                            }).start();
                        }
                    }
                }
                // 其他异常也不向外抛出，直接返回结果
                return rsp;
            }
        }

        @Override
        protected void onPostExecute(Message msg) {

            // Refreshes the rows only after a TCP reply and leaves the dialog to updateUI or the
            // timeout.
            if (null != msg) {// 长连接有消息返回
                adapter.notifyDataSetChanged();
            }
        }
    }

}

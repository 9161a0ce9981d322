/*
 * Base for main-screen fragments that react to device notifications. It splits view creation into
 * setContentView and initView, and it registers with the DeviceStatusNotifyReq singleton in
 * onCreate and unregisters in onDestroy. In update it passes on only the RobotInfoBean and
 * Appointment notifications for the host activity's robot, calling updateUI on the UI thread.
 */
package com.ralmenix.android.roomba.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyReq;
import com.jokoin.client.Client;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseMainFragment extends Fragment implements Observer {

    private Client       client;
    /**
     * Robot taken from the host MainActivity in onCreate; its id filters every notification in
     * update.
     */
    public RobotInfoBean globalBean = null;
    public MainActivity  activity   = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setContentView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept so that onDestroy reaches the same singleton instance to unregister
        // and update can post to the UI thread.
        activity = (MainActivity) getActivity();
        DeviceStatusNotifyReq.getInstance(activity).addObserver(this);
        globalBean = activity.getmRobotInfoBean();
    }

    /**
     * Subclasses return their inflated root here, and onCreateView returns it unchanged.
     */
    public abstract View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void initView(View view, Bundle savedInstanceState);

    public abstract void updateUI(Object data);

    @Override
    public void onDestroy() {
        DeviceStatusNotifyReq.getInstance(activity).deleteObserver(this);
        super.onDestroy();

    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof RobotInfoBean) {
            final RobotInfoBean roomba = (RobotInfoBean) data;
            // Observer callbacks arrive on the notifying thread, so view work is posted with
            // runOnUiThread. A status update is passed on unless its working state is null or,
            // once trimmed, equals the appointment-setting state text.
            if (roomba.getId().equals(globalBean.getId())) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (roomba != null) {
                            String workState = activity.getResources().getString(R.string.working_state_set_appointment);
                            if (roomba.getWorkingState() != null && !roomba.getWorkingState().trim().equals(workState)) {
                                updateUI(roomba);
                            }
                        }
                    }
                });

            }
        }
        if (data instanceof Appointment) {
            final Appointment appointment = (Appointment) data;
            if (appointment.getSerial().equals(globalBean.getId())) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (appointment != null) {
                            updateUI(appointment);
                        }
                    }
                });

            }
        }
    }

    public boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

}

/*
 * Marks robots online or offline from MSG_ED_STATUS_NOTIFY_REQ messages and tells observers which
 * robot changed. The DEVICE body supplies Status and Serial. The first robot in Global.mRobotList
 * whose id equals that serial gets the new state and is passed to notifyObservers. An unknown
 * serial changes nothing and notifies no one.
 */
package com.ralmenix.android.roomba.receive;

import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;

import java.util.Observable;

public class DeviceOnlineNotify extends Observable implements MessageReceiver {
    private final String TAG = getClass().getSimpleName();

    private DeviceOnlineNotify() {
    }

    private static DeviceOnlineNotify statusNotify = null;

    /**
     * A single shared instance, so observers registered on it see every status message.
     */
    public static DeviceOnlineNotify getIntance() {
        if (statusNotify == null) {
            synchronized (DeviceOnlineNotify.class) {
                if (statusNotify == null) {
                    statusNotify = new DeviceOnlineNotify();
                }
            }
        }
        return statusNotify;
    }

    @Override
    public void onMessageReceived(MessageDispatcher messageDispatcher, Message message) {
        //设备状态通知
        Body device = message.getBody("DEVICE");
        String state = device.getAttribute("Status").trim();      //上下线状态
        String serial = device.getAttribute("Serial").trim();     //序号
        RobotInfoBean robotInfoBean = null;
        for (RobotInfoBean robotBean : Global.mRobotList) {
            if (robotBean.getId().equals(serial)) {
                robotInfoBean = robotBean;
                robotBean.setOnlineState(state);
                break;
            }
        }
        if (robotInfoBean != null) {
            // Observable delivers only after setChanged, so this call must come before
            // notifyObservers.
            setChanged();
            notifyObservers(robotInfoBean);
        }

    }

    @Override
    public Object acceptMessageType() {
        return "MSG_ED_STATUS_NOTIFY_REQ";
    }
}

/*
 * Relays each message it receives to its java.util.Observable observers, passing the Message as
 * the notification argument. Only one lazily created instance exists, and acceptMessageType tells
 * a dispatcher which message type to route here.
 */
package com.ralmenix.android.roomba.receive;

import android.util.Log;

import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Message;

import java.util.Observable;

public class DeviceStatusNotifyRsp extends Observable implements MessageReceiver {
	private final String TAG = getClass().getSimpleName();
	private static DeviceStatusNotifyRsp statusNotify = null;
	private DeviceStatusNotifyRsp() {}
	/**
	 * The first null test skips locking once the instance exists, and the second test inside the
	 * lock stops two threads from each creating one.
	 */
	public static DeviceStatusNotifyRsp getIntance() {
		if (statusNotify == null) {
			synchronized(DeviceStatusNotifyRsp.class) {
				if (statusNotify == null) {
					statusNotify = new DeviceStatusNotifyRsp();
				}
			}
		}
		return statusNotify;
	}
	
	@Override
	public void onMessageReceived(MessageDispatcher dispatcher, Message msg) {
		Log.d(TAG, msg.toString());
		// Observable skips notifyObservers unless setChanged is called first.
		setChanged();
		notifyObservers(msg);
	}

	@Override
	public Object acceptMessageType() {
		return "MSG_TRANSIT_SHAS_RSP";
	}
}

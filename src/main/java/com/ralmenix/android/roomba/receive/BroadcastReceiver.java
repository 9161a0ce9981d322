/*
 * Process-wide singleton listener that the socket layer calls for each dispatched message. A
 * server exit-request message makes the application start an offline reconnect. Other messages are
 * logged only while isLog is set, and heartbeat responses are never logged.
 */
package com.ralmenix.android.roomba.receive;

import android.util.Log;

import com.ralmenix.android.roomba.SmartHomeApplication;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.SocketBroadcastReceiver;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;

import java.util.Observable;

public class BroadcastReceiver extends Observable implements SocketBroadcastReceiver {
	private static volatile BroadcastReceiver broadcastReceiver = null;
	private static volatile boolean isLog = false;
	private BroadcastReceiver() {
		
	}

	/**
	 * Double-checked locking; the volatile field keeps other threads from seeing a partly built
	 * instance.
	 */
	public static BroadcastReceiver getInstanc() {
		if (broadcastReceiver == null) {
			synchronized (BroadcastReceiver.class) {
				if (broadcastReceiver == null) {
					broadcastReceiver = new BroadcastReceiver();
				}
			}
		}
		return broadcastReceiver;
	}
	
	@Override
	public void onMessageReceived(MessageDispatcher dispatcher, Message message) {
		if(message.getHead().getMsgType().equals("MSG_INFORM_CS_EXIT_REQ")){
			Log.e("vivid", ProtocolXmlTool.renderToXml(message));
			SmartHomeApplication.sendOfflineReconnect();
		}
		
		// The exit check comes before this gate, so the reconnect still happens when logging is
		// off.
		if (!isLog){
			return;
		} else if (message.getHead().getMsgType().equals("MSG_CLIENT_HEATBEAT_RSP")) {
			return;
		}
		Log.d("BroadcastReceiver", message.getHead().getMsgSeq() + "==" + ProtocolXmlTool.renderToXml(message));
	}
}

/*
 * Sends a heartbeat request over the service's client every 15 seconds and waits up to 5 seconds
 * for each reply, until abort sets the stop flag. The first exception ends the thread. Unless the
 * app is offline, it then broadcasts the reconnect action so the app can log in again.
 */
package com.ralmenix.android.roomba.service;

import android.content.Intent;
import android.util.Log;

import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Result;
import com.jokoin.client.Client;
import com.jokoin.client.protocol.Head;
import com.jokoin.client.protocol.Message;

class HeatBeatTask implements Runnable {
	/**
	 * The flag is volatile so the loop sees an abort made on another thread. It is checked only
	 * between heartbeats, so stopping can take up to one full interval.
	 */
	public volatile boolean stop = false;
	RolliBotService service;

	static final int REPEAT_INTERVAL = 15000;
	static final String TAG = "HeatBeatTask==";
	private static final long HEARTBEAT_REQUEST_TIMEOUT = 5000;//5s
	
	public HeatBeatTask(RolliBotService service) {
		this.service = service;
	}

	@Override
	public void run() {
		Log.i(TAG, "启动心跳线程!");
		while (!stop) {
			try {
				// Any exception thrown by heartBeat, such as a send failure or timeout, counts as
				// a lost heartbeat.
				Result result = heartBeat(service.client);
				Log.d(TAG, "UAS Heartbeat="+ result.getValue());
			} catch (Exception e) {
				//心跳失败后结束线程，不再重复执行
				Log.e(TAG, "UAS Heartbeat=心跳发送失败");
				e.printStackTrace();
				if (!SmartHomeApplication.Offline) {//非离线状态下发送重连广播
					sendReconnect();
				}
				return;
			}
			try {
				Thread.sleep(REPEAT_INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void abort() {
		stop = true;
	}
	
	public Result heartBeat(Client client) throws Exception {
		Message req = new Message();
		Head head = req.getHead();
		head.setMsgType("MSG_CLIENT_HEATBEAT_REQ");
		ClientHelp.fixHead(head);
		Message rsp = client.sendMessage(req, HEARTBEAT_REQUEST_TIMEOUT);
		return ClientHelp.getResult(rsp);
	}
	
	//心跳发送失败，需要重新登录
	public void sendReconnect() {
		Intent intent = new Intent();
		intent.setAction("com.ralmenix.android.action.RECONNECT");
		SmartHomeApplication.context.sendBroadcast(intent);
	}
}

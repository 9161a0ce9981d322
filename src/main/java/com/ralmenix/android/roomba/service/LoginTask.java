/*
 * Runs the whole login on a worker thread. It connects to the default realm server, asks for a UAS
 * address and reconnects there, gets a security code, and logs in with a hashed password. It then
 * loads the returned devices into the global robot and appointment tables and queries the state of
 * online ones. The finally block reports the Result to the callback if one is set. On success it
 * broadcasts LOGIN_SUCCESS for the first login and ADDROOMBA_SUCCESS for later ones. On failure,
 * unless cancelled, it broadcasts both LOGIN_FAILED and ADDROOMBA_FAILED.
 */
package com.ralmenix.android.roomba.service;

import android.content.Intent;
import android.util.Log;

import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.Util.MD5Util;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.DeviceManager;
import com.ralmenix.android.roomba.entity.Result;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.entity.UasInfo;
import com.jokoin.client.Client;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Head;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.cindy.Future;

class LoginTask implements Runnable {
	
	public String account;
	public String password;
	public RolliBotService service;
	/**
	 * run resets this flag at its start and checks it only once, after the realm connection is up.
	 * When set, it also suppresses the failure broadcasts.
	 */
	public volatile boolean cancel = false;
	public RolliBotService.LoginCallback callback;
	private final ReentrantLock lock = new ReentrantLock();

	static final String TAG = "LoginTask";
	static final int START_TIMEOUT  = 10000;// 10s

	LoginTask(RolliBotService service, String account, String password) {
		this.service = service;
		this.account = account;
		this.password = password;
	}

	public void setCallback(RolliBotService.LoginCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		
		cancel = false;
		Result result = new Result();
		Client client = service.client;
		client.setRequestTimeout(START_TIMEOUT);
		client.setRemoteAddress(new InetSocketAddress(SmartHomeApplication.DEFAULT_REALM_NAME,
				SmartHomeApplication.DEFAULT_SERVER_PORT));

		try {
			// Stopping first drops any earlier connection, so start opens a fresh one to the realm
			// address. Each step waits at most 10 seconds.
			client.stop().complete(START_TIMEOUT);
			client.start().complete(START_TIMEOUT);
			if (cancel)
				return;
			// On success the Result carries a UasInfo, which is stored globally before the client
			// switches to that host and port.
			result = connectUAS(client);
			if (result.success()) {
				UasInfo uasInfo = (UasInfo) result.getObj();
				SmartHomeApplication.UasInfo = uasInfo;

				// Unlike the other stops, this one is completed without a timeout argument.
				client.stop().complete();
				client.setRemoteAddress(new InetSocketAddress(uasInfo
						.getHost(), uasInfo.getPort()));
				Log.d(TAG, "CS => UAS Connecting..." + uasInfo.getHost() + " : "+ uasInfo.getPort());
				Future future = client.start();
				future.complete(START_TIMEOUT);

				if (future.isSucceeded())
					Log.d(TAG, "CS => UAS Connect success");
				else
					throw new Exception();
				Log.d(TAG, "用户名："+account);
				//建立连接
				result = loginUMPC(client, account, password);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A fresh Result replaces whatever an earlier step returned, discarding its error
			// code.
			result = new Result();
		} finally {
			if (callback != null) {
				callback.onLogin(result);
			}
			//登录机器人的主页面
			if (result.success()) {
				Log.d(TAG, "CS => UMPC 连接成功！");
				//加载网关数据
				List<DeviceManager> deviceList = (List<DeviceManager>) result.getObj();
				Log.d(TAG, "网关:\n  "+result.getObj());
				// Both tables are cleared before reloading so that a repeated login does not
				// duplicate entries.
				Global.mRobotList.clear();
				Global.mRobotappoint.clear();
				if (deviceList.size() > 0)
					loadDevice(client, deviceList);
					
				RolliBotService.reconnectAttempt.set(0);
				
				TcpClient.setTcpClient(client);
				SmartHomeApplication.connectState = true;
				// isReLogin is false only before the first success. That first success sets the
				// flag and sends LOGIN_SUCCESS, and every later success sends ADDROOMBA_SUCCESS
				// instead.
				if (!SmartHomeApplication.isReLogin()) {
					SmartHomeApplication.setReLogin(true);
					
					Intent intent = new Intent();
					intent.setAction("com.ralmenix.android.action.LOGIN_SUCCESS");
					service.getApplicationContext().sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction("com.ralmenix.android.action.ADDROOMBA_SUCCESS");
					service.getApplicationContext().sendBroadcast(intent);
				}
			} else {
				//登录异常
				if (!cancel) {
					Intent intent = new Intent();
					intent.putExtra("message", result.getDescription());
					intent.setAction("com.ralmenix.android.action.LOGIN_FAILED");
					service.getApplicationContext().sendBroadcast(intent);
					Log.d(TAG, "sendBroadcast====:com.ralmenix.android.action.LOGIN_FAILED\n"+result.getDescription());
					intent = new Intent();
					intent.setAction("com.ralmenix.android.action.ADDROOMBA_FAILED");
					service.getApplicationContext().sendBroadcast(intent);
				}
			}
			
		}
	}

	/**
	 * 加载设备至内存（机器人列表与预约表）。
	 */
	public void loadDevice(Client client, List<DeviceManager> deviceList) {
		Appointment appointment;
		
		for (DeviceManager deviceManager : deviceList) {
			// A name saved locally under the device serial overrides the name the server sent.
			String name = SharedPreferenceUtils.getPrefString(service, deviceManager.serial, null);
			RobotInfoBean robot = new RobotInfoBean();
			robot.setId(deviceManager.serial);
			robot.setOnlineState(deviceManager.onlineStatus);
			robot.setName(deviceManager.name);
			if (name != null) {
				robot.setName(name);
			}
			Global.mRobotList.add(robot);
			appointment = new Appointment();
			appointment.setSerial(deviceManager.serial);
			Global.mRobotappoint.put(deviceManager.serial,appointment);
			// Only devices whose status string is exactly "1" are asked for their state.
			if (deviceManager.onlineStatus.equals("1"))
				 sendGetDeviceState(client, deviceManager.serial);
		}
	}

	public Result loginUMPC(Client client, String account, String pwd)
			throws Exception {
		String securityCode = getSecurityCode(client);
		// Without a security code no login request is sent, and the Result carries error code
		// 100800.
		if (securityCode == null) {
			Result result = new Result();
			result.setErrorCode("100800");
			return result;
		}
		// The response sent is upper(MD5(upper(MD5(password)) + securityCode)), so the plain
		// password never goes over the connection.
		pwd = MD5Util.MD5(pwd);
		pwd = pwd.toUpperCase();
		pwd = MD5Util.MD5(pwd+ securityCode);
		pwd = pwd.toUpperCase();
		Message req = new Message();
		Head head = req.getHead();
		head.setMsgType("MSG_CS_LOGIN_REQ");
		ClientHelp.fixHead(head);
		Body body = new Body();
		body.setName("AUTH_INFO");
		body.setAttribute("Account", account);
		body.setAttribute("Response", pwd);
		body.setAttribute("SecurityCode", securityCode);

		req.getBodies().add(body);
		Message rsp = client.sendMessage(req, START_TIMEOUT);

		Result result = ClientHelp.getResult(rsp);

		List<DeviceManager> list = null;
		if (result.success()) {
			// On success the CS_SERIAL text is stored in a static field of ClientHelp.
			ClientHelp.ClientSerial = rsp.getBody("CS_SERIAL").getText();
			Log.d(TAG, ClientHelp.ClientSerial);
			list = new ArrayList<DeviceManager>();
			Body deviceListBody = rsp.getBody("DEVICE_LIST");
			if (deviceListBody != null && deviceListBody.getChildren() != null) {
				for (int i = 0; i < deviceListBody.getChildren().size(); i++) {
					DeviceManager dm = new DeviceManager();
					Body deviceBody = deviceListBody.getChildren().get(i);
					dm.name = deviceBody.getAttribute("Name");
					dm.serial = deviceBody.getAttribute("Serial");
					dm.onlineStatus = deviceBody.getAttribute("Status");
					String ftpPassstr = deviceBody.getAttribute("FtpEncryptValue");
					// The FTP password is built from the characters at indices 0, 2, 4, 6, 8 and
					// 10 of FtpEncryptValue. For example, "a1b2c3d4e5f6" gives "abcdef". A value
					// shorter than 11 characters throws, and run turns that into a failed login.
					int[] pass = {0,2,4,6,8,10};
					
					String ftpPassword = "";
					for (int j = 0; j < pass.length; j++) {
						char sign = ftpPassstr.charAt(pass[j]);
						ftpPassword += sign;
					}
					dm.ftpLoginPassWord = ftpPassword;
					list.add(dm);
				}
			}
			// A successful Result always carries a list, which is empty when DEVICE_LIST is
			// absent.
			result.setObj(list);
		}
		return result;
	}


	public String getSecurityCode(Client client) {
		Message req = new Message();
		Head head = req.getHead();
		head.setMsgType("MSG_GET_SECURITY_CODE_REQ");
		ClientHelp.fixHead(head);
		Message message;
		try {
			// This uses the overload without an explicit timeout. A send failure returns null, and
			// loginUMPC maps that to error 100800.
			message = client.sendMessage(req);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return message.getBody("SECURITY_CODE").getText();
	}

	public Result connectUAS(Client client) throws Exception {
		Message req = new Message();
		Head head = req.getHead();
		head.setMsgType("MSG_GET_UAS_REQ");
		ClientHelp.fixHead(head);
		Message message = client.sendMessage(req, START_TIMEOUT);
		Log.d(TAG, ProtocolXmlTool.renderToXml(message));
		Body uasBody = message.getBody("UAS_INFO");
		// With no UAS_INFO body, the server's result is returned with no UasInfo attached.
		if (uasBody == null)
			return ClientHelp.getResult(message);

		UasInfo uasInfo = new UasInfo();
		uasInfo.setHost(uasBody.getAttribute("Host"));
		// A missing or non-numeric Port or FtpPort makes Integer.parseInt throw, and run treats
		// that as a failed login.
		uasInfo.setPort(Integer.parseInt(uasBody.getAttribute("Port")));
		uasInfo.setFtpHost(uasBody.getAttribute("FtpHost"));
		uasInfo.setFtpPort(Integer.parseInt(uasBody.getAttribute("FtpPort")));

		Result result = ClientHelp.getResult(message);
		result.setObj(uasInfo);

		return result;
	}
	
	public void sendGetDeviceState(Client client, String serial)
	{
		// Sends two fixed transit payloads of type MSG_TRANSIT_SHAS_REQ to the device without
		// waiting for replies. Replies of type MSG_TRANSIT_SHAS_RSP are the type
		// DeviceStatusNotifyRsp accepts.
		Message req = ClientHelp.createTransitMessage(serial,"AA55A55A17FDE10900000100", "MSG_TRANSIT_SHAS_REQ");
		
		client.sendWithoutResponse(req);
		try {
			// This sleep blocks the login thread, so each online device adds 500 ms before the
			// success broadcast.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		req = ClientHelp.createTransitMessage(serial,"AA55A55A28FDD20700000100", "MSG_TRANSIT_SHAS_REQ");
		client.sendWithoutResponse(req);
	}
}

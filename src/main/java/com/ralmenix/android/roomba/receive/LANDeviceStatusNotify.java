/*
 * Listens for UDP datagrams on a caller-chosen port on a background thread and parses each one as
 * a protocol XML message. A message whose type equals the type DeviceStatusNotifyReq accepts is
 * acknowledged with an XML reply to the sender's address on port 10684, then handed to
 * DeviceStatusNotifyReq. The Context kept by the first getInstance call is used for those
 * DeviceStatusNotifyReq lookups.
 */
package com.ralmenix.android.roomba.receive;

import android.content.Context;
import android.text.TextUtils;

import com.ralmenix.android.esptouch.upd.UDPSocketClient;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

import org.xml.sax.SAXException;

public class LANDeviceStatusNotify {
	private String TAG = "LANDeviceStatusNotify";
	private static LANDeviceStatusNotify  lanDeviceStatusNotify = null;
	private Thread receiveThread = null;//获取客户端发送信息的线程
	private Runnable runnable = null;//获取客户端发送信息的线程
	private static Context mContext = null;
	
	/**
	 * Only the Context passed on the creating call is stored, and contexts from later calls are
	 * ignored.
	 */
	public static LANDeviceStatusNotify getInstance(Context context) {
		if (lanDeviceStatusNotify == null) {
			synchronized(LANDeviceStatusNotify.class) {
				if (lanDeviceStatusNotify == null) {
					lanDeviceStatusNotify = new LANDeviceStatusNotify();
					mContext = context;
					
				}
			}
		}
		return lanDeviceStatusNotify;
	};
	
	/**
	 * Each call starts another thread that binds targetPort. If the port is already bound, the
	 * SocketException is printed and that thread ends.
	 */
	public void updateDevice(final int targetPort) {
		
		runnable = new Runnable() {
			@Override
			public void run() {
				DatagramSocket datagramSocket;
				try {
						datagramSocket = new DatagramSocket(targetPort);
						byte[] buffer = new byte[10240];
						DatagramPacket packet = new DatagramPacket(buffer, 10240);
						while(true){
							try {
								datagramSocket.receive(packet);
								if (packet.getData().length > 0) {
									// Copies only the bytes actually received, because the reused
									// buffer can still hold bytes from an earlier, longer
									// datagram.
									final byte[] recDatas = Arrays.copyOf(packet.getData(),packet.getLength());
									ByteArrayInputStream stream = new ByteArrayInputStream(recDatas);
									final Message message = ProtocolXmlTool.parseToMessage(stream);
									if (message != null) {
										if (message.getHead().getMsgType().equals(DeviceStatusNotifyReq.getInstance(mContext).acceptMessageType())) {
											// The reply echoes the request's MsgSeq, From and To,
											// HTML-escaped so quotes or angle brackets cannot
											// break the XML attributes, and reports the result
											// value OK+.
											String rsp = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><MESSAGE Version=\"1.0\">"
													+ "<HEADER MsgType=\"MSG_TRANSIT_SHAS_RSP\" MsgSeq=\""+TextUtils.htmlEncode(String.valueOf(message.getHead().getMsgSeq()))+"\"  From=\""+TextUtils.htmlEncode(String.valueOf(message.getHead().getFrom()))+"\" To=\""+TextUtils.htmlEncode(String.valueOf(message.getHead().getTo()))+"\" Keep=\"0\"/>"
													+ "<RESULT Value=\"OK+\" ErrorCode=\"0\" />"
													+ "</MESSAGE>\r\n\r\n";
											UDPSocketClient udp = new UDPSocketClient();
											// substring(1) drops the leading slash that
											// InetAddress.toString puts before the address when no
											// host name is set.
											udp.sendData(rsp.getBytes(), packet.getAddress().toString().substring(1), 10684);
											// The acknowledgement goes out before the message is
											// handed on, and the dispatcher argument is null.
											DeviceStatusNotifyReq.getInstance(mContext).onMessageReceived(null, message);
										}
									}
								}
							} catch (SAXException | IOException e) {
								e.printStackTrace();
							}
						}
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		};
		receiveThread = new Thread(runnable);
		receiveThread.start();
	}
}

/*
 * Builds and reads protocol Message objects for the client connection, stamping most outgoing
 * heads with a sequence number from the shared counter and this client's serial as sender. Transit
 * messages wrap a robot command in a small XML envelope, Base64-encode it and carry it as the text
 * of one BODY element. The config message instead packs server address, port and the logged-in
 * account into a CONFIG_LIST tree, while getResult and getSubBodyByName read values back out of
 * replies.
 */
package com.ralmenix.android.Util;

import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Result;
import com.ralmenix.android.roomba.entity.UserInfo;
import com.jokoin.client.protocol.Base64Util;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Head;
import com.jokoin.client.protocol.Message;

import java.util.Iterator;

public class ClientHelp {

    /**
     * Shared by every caller; getMsgSeq increments it before reading, so the first number handed
     * out is 2.
     */
    public volatile static int msgseq = 1;

    public static String ClientSerial = "020000000000000000";

    public void setMsgseq(String msqSeq) {
    }

    /**
     * Null when the reply has no RESULT body; otherwise its Value and ErrorCode attributes are
     * copied into a new Result.
     */
    public static Result getResult(Message msg) {
        Body body = msg.getBody("RESULT");
        if (body == null) {
            return null;
        }
        Result result = new Result();
        result.setValue(body.getAttribute("Value"));
        result.setErrorCode(body.getAttribute("ErrorCode"));
        return result;
    }

    public static void fixHead(Head head) {
        head.setMsgSeq(getMsgSeq());
        head.setFrom(ClientSerial);
        head.setTo("000000000000000000");
        head.setKeep("0");
    }

    /**
     * Compares names ignoring case and returns the first match in child order, or null when none
     * matches.
     */
    public static Body getSubBodyByName(Body parent, String childName) {
        Iterator<Body> iterator = parent.getChildren().iterator();
        while (iterator.hasNext()) {
            Body body = iterator.next();
            if (body.getName().equalsIgnoreCase(childName)) {
                return body;
            }
        }
        return null;
    }

    public static Message createTransitMessage(String serial, String control,
                                               String msgType) {
        Message req = new Message();
        Head head = req.getHead();
        head.setMsgType(msgType);
        head.setFrom(ClientSerial);
        head.setMsgSeq(getMsgSeq());
        head.setTo(serial);
        head.setKeep("0");

        // The envelope is turned into bytes with the platform default charset, and its Base64 text
        // becomes the body.
        String xmlcontent = "<TRANSIT_INFO>" + "<COMMAND>ROBOT_CMD</COMMAND>"
                + "<RTU>" + control + "</RTU>" + "</TRANSIT_INFO>";
        String content = Base64Util.encode(xmlcontent.getBytes());

        Body body = new Body();
        body.setName("BODY");
        body.setText(content);

        req.getBodies().add(body);
        return req;
    }

    /**
     * Same envelope as the overload above, but the sequence comes from the caller instead of being
     * drawn from msgseq.
     */
    public static Message createTransitMessage(String serial, String control,
                                               String msgType, String msgSeq) {
        Message req = new Message();
        Head head = req.getHead();
        head.setMsgType(msgType);
        head.setFrom(ClientSerial);
        head.setMsgSeq(msgSeq);
        head.setTo(serial);
        head.setKeep("0");

        String xmlcontent = "<TRANSIT_INFO>" + "<COMMAND>ROBOT_CMD</COMMAND>"
                + "<RTU>" + control + "</RTU>" + "</TRANSIT_INFO>";
        String content = Base64Util.encode(xmlcontent.getBytes());

        Body body = new Body();
        body.setName("BODY");
        body.setText(content);

        req.getBodies().add(body);
        return req;
    }

    /**
     * Reads SmartHomeApplication.loginUserInfo, which must be set before this is called. The head
     * gets the fixed sequence -1 and no From or To, unlike the other builders, and the model is
     * sent with a TP: prefix, so model X6 becomes TP:X6.
     */
    public static Message createConfigMessage(String name, String model) {
        UserInfo userInfo = SmartHomeApplication.loginUserInfo;
        Message req = new Message();
        Head head = req.getHead();
        head.setMsgSeq("-1");
        head.setMsgType("MSG_DEV_CONFIG_REQ");
        head.setKeep("0");

        Body body = new Body();
        body.setName("CONFIG_LIST");

        Body serverInfo = new Body();
        serverInfo.setName("SERVER_INFO");
        serverInfo.setAttribute("Addr", SmartHomeApplication.DEFAULT_REALM_NAME);
        serverInfo.setAttribute("Port", (SmartHomeApplication.DEFAULT_SERVER_PORT + ""));
        serverInfo.setAttribute("Account", userInfo.getAccount());
        serverInfo.setAttribute("Password", userInfo.getPassword());
        body.getChildren().add(serverInfo);

        Body Name = new Body();
        Name.setName("name");
        Name.setText(name);
        body.getChildren().add(Name);

        Body Model = new Body();
        Model.setName("type");
        Model.setText("TP:" + model);
        body.getChildren().add(Model);

        req.getBodies().add(body);

        return req;
    }

    public static Message createLogoutMessage() {
        Message message = new Message();
        message.getHead().setFrom(ClientSerial);
        message.getHead().setMsgType("MSG_ED_LOGOUT_REQ");
        message.getHead().setMsgSeq(getMsgSeq());
        message.getHead().setTo("000000000000000000");
        message.getHead().setKeep("0");
        return message;
    }

    /**
     * Increments, then reads, so with msgseq at 5 this returns "6".
     */
    public static String getMsgSeq() {
        msgseq++;
        return msgseq+"";
    }

}

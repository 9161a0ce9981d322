// Stand-in for the com.jokoin.client library, written from the app's calls: wraps a receiver and
// answers each pushed _REQ with its _RSP (same MsgSeq, From/To swapped, RESULT ErrorCode 0)
// before handing the message on.
package com.jokoin.client;

import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Head;
import com.jokoin.client.protocol.Message;

public class AutoResponseMessageReceiver implements MessageReceiver {
    private final MessageReceiver receiver;

    public AutoResponseMessageReceiver(MessageReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public Object acceptMessageType() {
        return receiver.acceptMessageType();
    }

    @Override
    public void onMessageReceived(MessageDispatcher dispatcher, Message message) {
        Head in = message.getHead();
        String type = in.getMsgType();
        if (dispatcher != null && type != null && type.endsWith("_REQ")) {
            Message rsp = new Message();
            Head head = rsp.getHead();
            head.setMsgType(type.substring(0, type.length() - 4) + "_RSP");
            head.setMsgSeq(in.getMsgSeq());
            head.setFrom(in.getTo());
            head.setTo(in.getFrom());
            head.setKeep("0");
            Body result = new Body();
            result.setName("RESULT");
            result.setAttribute("Value", "OK");
            result.setAttribute("ErrorCode", "0");
            rsp.getBodies().add(result);
            dispatcher.sendWithoutResponse(rsp);
        }
        receiver.onMessageReceived(dispatcher, message);
    }
}

// Stand-in for the com.jokoin.client library, written from the app's calls: gets the pushed
// messages whose MsgType equals acceptMessageType(), on the client's reader thread.
package com.jokoin.client;

import com.jokoin.client.protocol.Message;

public interface MessageReceiver {
    void onMessageReceived(MessageDispatcher dispatcher, Message message);

    Object acceptMessageType();
}

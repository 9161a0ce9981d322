// Stand-in for the com.jokoin.client library, written from the app's calls: what receivers are
// handed with each message (the Client itself); AutoResponseMessageReceiver answers through it.
package com.jokoin.client;

import com.jokoin.client.protocol.Message;

public interface MessageDispatcher {
    void sendWithoutResponse(Message message);
}

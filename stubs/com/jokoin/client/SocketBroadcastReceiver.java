// Stand-in for the com.jokoin.client library, written from the app's calls: gets every incoming
// message (replies and pushes), on the client's reader thread.
package com.jokoin.client;

import com.jokoin.client.protocol.Message;

public interface SocketBroadcastReceiver {
    void onMessageReceived(MessageDispatcher dispatcher, Message message);
}

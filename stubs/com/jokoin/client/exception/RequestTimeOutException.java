// Stand-in for the com.jokoin.client library, written from the app's calls: thrown by
// Client.sendMessage when no reply with the request's MsgSeq comes in time (or the link is down).
package com.jokoin.client.exception;

public class RequestTimeOutException extends Exception {
    public RequestTimeOutException(String message) {
        super(message);
    }
}

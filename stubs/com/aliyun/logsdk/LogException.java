// Stand-in for the log service client library (com.aliyun.logsdk), written from the app's calls
// (aulayout/AutoLayoutActivity): thrown by LOGClient.PostLog when the upload fails.
package com.aliyun.logsdk;

public class LogException extends Exception {
    public LogException(String message) {
        super(message);
    }
}

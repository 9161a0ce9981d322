// Stand-in for the log service client library (com.aliyun.logsdk), written from the app's calls
// (aulayout/AutoLayoutActivity): a topic, a source and the logs to post together.
package com.aliyun.logsdk;

import java.util.ArrayList;
import java.util.List;

public class LogGroup {
    final String topic;
    final String source;
    final List<Log> logs = new ArrayList<Log>();

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void PutLog(Log log) {
        logs.add(log);
    }
}

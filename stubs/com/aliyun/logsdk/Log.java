// Stand-in for the log service client library (com.aliyun.logsdk), written from the app's calls
// (aulayout/AutoLayoutActivity): one log record of key/value pairs.
package com.aliyun.logsdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    final Map<String, String> contents = new LinkedHashMap<String, String>();

    public void PutContent(String key, String value) {
        contents.put(key, value);
    }
}

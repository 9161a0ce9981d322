// Stand-in for the log service client library (com.aliyun.logsdk), written from the app's calls
// (aulayout/AutoLayoutActivity). PostLog sends the group as JSON, HTTP POST to
// <endpoint>/projects/<project>/logstores/<logstore> ("http://" is added when the endpoint has no
// scheme); an IO error or a non-2xx answer throws LogException.
package com.aliyun.logsdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class LOGClient {
    private final String endpoint;
    private final String accessKeyId;
    private final String project;

    /**
     * accessKeySecret is dropped in this stub and requests carry only an x-log-accesskeyid header,
     * whereas the log service's real client signs each request with the secret in an Authorization
     * header.
     */
    public LOGClient(String endpoint, String accessKeyId, String accessKeySecret, String project) {
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.project = project;
    }

    public void PostLog(LogGroup group, String logstore) throws LogException {
        StringBuilder json = new StringBuilder("{\"__topic__\":").append(quote(group.topic))
                .append(",\"__source__\":").append(quote(group.source)).append(",\"__logs__\":[");
        for (int i = 0; i < group.logs.size(); i++) {
            json.append(i == 0 ? "{" : ",{");
            boolean first = true;
            for (Map.Entry<String, String> e : group.logs.get(i).contents.entrySet()) {
                json.append(first ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
                first = false;
            }
            json.append('}');
        }
        byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
        try {
            String base = String.valueOf(endpoint);
            if (!base.contains("://")) {
                base = "http://" + base;
            }
            URL url = new URL(base + "/projects/" + URLEncoder.encode(String.valueOf(project), "UTF-8")
                    + "/logstores/" + URLEncoder.encode(String.valueOf(logstore), "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("x-log-accesskeyid", String.valueOf(accessKeyId));
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            int code = c.getResponseCode();
            c.disconnect();
            if (code < 200 || code >= 300) {
                throw new LogException("log post answered " + code);
            }
        } catch (IOException e) {
            throw new LogException("log post failed: " + e);
        }
    }

    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}

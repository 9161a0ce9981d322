// Plain stand-in for the cloud's HTTP servlets (PROTOCOLS.md, HTTP), written from the app's side:
// NanoHTTPD on 127.0.0.1, the host of SmartHomeApplication.IP (port 80, as the app names none). The
// app sends a JSON object in the body of a GET; each path is one line of the table in the
// constructor, taking that object and answering JSON. Accounts and bindings are the cloud stand-in's.
// It also takes the log groups that the app's log client (com.aliyun.logsdk) posts.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudHttp extends NanoHTTPD {

    public interface Servlet {
        /** The JSON answer to the request's JSON body ({} when there is none). */
        String serve(JsonObject request);
    }

    private final CloudStandIn cloud;
    private final Map<String, Servlet> servlets = new HashMap<String, Servlet>();
    /** The log groups the app's log client posted (its endpoint setting names this host), kept as sent. */
    public final List<String> logs = new CopyOnWriteArrayList<String>();

    public CloudHttp(CloudStandIn cloud, int port) throws IOException {
        super("127.0.0.1", port);
        this.cloud = cloud;
        servlets.put("/ucm/servlet/OpenNewUserServlet", r -> result(register(r)));
        servlets.put("/ucm/servlet/BackPasswordServlet", r -> result(cloud.password(text(r, "account")) != null ? "0" : "1"));
        servlets.put("/pcc/servlet/FindBackPasswordServlet", r -> result(cloud.password(text(r, "account")) != null ? "0" : "1"));
        servlets.put("/uom/servlet/UnBindSerialServlet", r -> unbind(r));
        servlets.put("/projects/project/logstores/logstore", r -> { logs.add(r.toString()); return "{}"; });
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** Register {account, password = MD5(pwd), rePassword, ...}: "0" new account, "007" exists, "1" bad request. */
    private String register(JsonObject r) {
        String account = text(r, "account"), password = text(r, "password");
        if (account == null || account.isEmpty() || password == null || !password.equals(text(r, "rePassword"))) {
            return "1";
        }
        return cloud.register(account, password) ? "0" : "007";
    }

    /** {account, serial, response = MD5(MD5(pwd) + account)} -> {status:{result, reason}}: "0" unbound, "043" not bound. */
    private String unbind(JsonObject r) {
        String account = text(r, "account"), md5 = account == null ? null : cloud.password(account);
        String result = md5 == null || !CloudStandIn.md5(md5 + account).equals(text(r, "response")) ? "1"
                : cloud.unbind(account, text(r, "serial")) ? "0" : "043";
        JsonObject status = new JsonObject();
        status.addProperty("result", result);
        status.addProperty("reason", result.equals("0") ? "ok" : result.equals("1") ? "wrong account or response" : "not bound");
        JsonObject o = new JsonObject();
        o.add("status", status);
        return o.toString();
    }

    private static String result(String result) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        return o.toString();
    }

    private static String text(JsonObject r, String name) {
        JsonElement e = r.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Servlet servlet = servlets.get(session.getUri());
        if (servlet == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no servlet " + session.getUri());
        }
        try {
            String length = session.getHeaders().get("content-length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            new DataInputStream(session.getInputStream()).readFully(body);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            JsonObject request = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            return newFixedLengthResponse(Response.Status.OK, "application/json", servlet.serve(request));
        } catch (IOException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
        }
    }
}

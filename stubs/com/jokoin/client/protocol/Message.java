// Stand-in for the com.jokoin.client library, written from the app's calls: a protocol message,
// one HEADER and a list of bodies. toString() shows the XML without quotes, so that a good
// reply reads "ErrorCode=0" (StartFragment tests that).
package com.jokoin.client.protocol;

import java.util.ArrayList;
import java.util.List;

public class Message {
    private final Head head = new Head();
    private final List<Body> bodies = new ArrayList<Body>();

    public Head getHead() {
        return head;
    }

    public List<Body> getBodies() {
        return bodies;
    }

    public Body getBody(String name) {
        for (Body body : bodies) {
            if (name.equals(body.getName())) {
                return body;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return ProtocolXmlTool.render(this, "");
    }
}

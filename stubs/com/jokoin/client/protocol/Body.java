// Stand-in for the com.jokoin.client library, written from the app's calls: one element of a
// message (name, attributes in order, text, child elements).
package com.jokoin.client.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Body {
    private String name;
    private String text;
    final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<Body> children = new ArrayList<Body>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<Body> getChildren() {
        return children;
    }
}

// Stand-in for the com.jokoin.client library, written from the app's calls: renders a message to
// its wire XML (without the "\r\n\r\n" terminator) and parses it back with the JDK's DOM parser.
package com.jokoin.client.protocol;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Rendering and parsing share one layout: render writes MESSAGE, then a HEADER carrying only its
 * non-null fields, then each body recursively, leaving out null attributes and writing a body with
 * neither text nor children as an empty tag. parseToMessage reads the HEADER attributes back into
 * the Head, with absent ones as null, and turns every other top-level element into a Body. A body
 * keeps its text unless that text is only whitespace beside child elements, so indentation between
 * children is dropped.
 */
public class ProtocolXmlTool {

    public static String renderToXml(Message message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + render(message, "\"");
    }

    public static Message parseToMessage(InputStream in) throws SAXException, IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        Message message = new Message();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            if (e.getTagName().equals("HEADER")) {
                Head head = message.getHead();
                head.setMsgType(attr(e, "MsgType"));
                head.setMsgSeq(attr(e, "MsgSeq"));
                head.setFrom(attr(e, "From"));
                head.setTo(attr(e, "To"));
                head.setKeep(attr(e, "Keep"));
            } else {
                message.getBodies().add(toBody(e));
            }
        }
        return message;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Body toBody(Element e) {
        Body body = new Body();
        body.setName(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            body.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuilder text = null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                body.getChildren().add(toBody((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text = text == null ? new StringBuilder() : text;
                text.append(n.getNodeValue());
            }
        }
        if (text != null && !(body.getChildren().size() > 0 && text.toString().trim().isEmpty())) {
            body.setText(text.toString());
        }
        return body;
    }

    /** quote is "\"" for the wire form and "" for Message.toString(). */
    static String render(Message message, String quote) {
        StringBuilder sb = new StringBuilder("<MESSAGE Version=").append(quote).append("1.0").append(quote).append('>');
        Head h = message.getHead();
        sb.append("<HEADER");
        attribute(sb, "MsgType", h.getMsgType(), quote);
        attribute(sb, "MsgSeq", h.getMsgSeq(), quote);
        attribute(sb, "From", h.getFrom(), quote);
        attribute(sb, "To", h.getTo(), quote);
        attribute(sb, "Keep", h.getKeep(), quote);
        sb.append("/>");
        for (Body body : message.getBodies()) {
            render(sb, body, quote);
        }
        return sb.append("</MESSAGE>").toString();
    }

    private static void render(StringBuilder sb, Body body, String quote) {
        sb.append('<').append(body.getName());
        for (Map.Entry<String, String> a : body.attributes.entrySet()) {
            attribute(sb, a.getKey(), a.getValue(), quote);
        }
        if (body.getText() == null && body.getChildren().isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (body.getText() != null) {
            sb.append(escape(body.getText()));
        }
        for (Body child : body.getChildren()) {
            render(sb, child, quote);
        }
        sb.append("</").append(body.getName()).append('>');
    }

    private static void attribute(StringBuilder sb, String name, String value, String quote) {
        if (value != null) {
            sb.append(' ').append(name).append('=').append(quote).append(escape(value)).append(quote);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

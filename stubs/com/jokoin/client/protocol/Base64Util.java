// Stand-in for the com.jokoin.client library, written from the app's calls: Base64 of BODY texts.
package com.jokoin.client.protocol;

import java.util.Base64;

public class Base64Util {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}

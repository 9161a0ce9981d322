/*
 * Unbind data: the account, the device serial and a response string, held as public fields.
 */
package com.ralmenix.android.roomba.entity;

public class Unbind {
    public String account;
    public String serial;
    public String response;
}

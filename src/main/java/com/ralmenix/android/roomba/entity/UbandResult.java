/*
 * Outcome of an unbind call: a nested Status holding result and reason strings, plus an auth
 * password.
 */
package com.ralmenix.android.roomba.entity;

public class UbandResult {
    public Status status;
    public String authPassword;

    public class Status {
        public String result;
        public String reason;
    }
}

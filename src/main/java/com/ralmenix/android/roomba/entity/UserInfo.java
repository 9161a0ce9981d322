/*
 * Mutable holder for an account and a password string; both read null until set, and neither
 * setter checks its value.
 */
package com.ralmenix.android.roomba.entity;

/**
 * 登录用户的帐号和密码
 */
public class UserInfo {
    private String account;
    private String password;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

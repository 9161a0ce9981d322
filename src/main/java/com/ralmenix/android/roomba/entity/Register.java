/*
 * Sign-up form data: account, password and its repeat, names and contact fields. nickName starts
 * as empty text instead of null.
 */
package com.ralmenix.android.roomba.entity;

public class Register {
    public String account;
    public String password;
    public String rePassword;
    public String nickName="";
    public String name;
    public String mobile;
    public String email;
}

/*
 * Account, mobile number and email address used for password recovery, held as public strings.
 */
package com.ralmenix.android.roomba.entity;

/**
 * 忘记密码的邮箱实体类
 */

public class ForgetPwd {
    public String account;
    public String mobile;
    public String email;
}

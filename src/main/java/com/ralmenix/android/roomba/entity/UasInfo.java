/*
 * Mutable holder for two host and port pairs, one for the server and one for FTP, each set and
 * read on its own. Nothing is validated: ports read 0 and hosts null until they are set.
 */
package com.ralmenix.android.roomba.entity;

/**
 * UAS 返回的服务器地址和 FTP 地址
 */
public class UasInfo {
    private String host;
    private int port;
    private String ftpHost;
    private int ftpPort;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFtpHost() {
        return ftpHost;
    }

    public void setFtpHost(String ftpHost) {
        this.ftpHost = ftpHost;
    }

    public int getFtpPort() {
        return ftpPort;
    }

    public void setFtpPort(int ftpPort) {
        this.ftpPort = ftpPort;
    }
}

package com.jd.commons.soa.client;

/**
 * One server as it lists itself in ZooKeeper, read from JSON such as
 * {"ip":"127.0.0.1","port":9090,"protocol":"TCompactProtocol"}.
 */
public class ServerInfo {
    private String ip;
    private int port;
    private String protocol;

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return String.format("[%s:%d %s]", ip, port, protocol);
    }
}

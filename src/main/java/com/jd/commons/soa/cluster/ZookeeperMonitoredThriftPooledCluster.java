/*
 * Gives the superclass a factory that turns each content string into a pooled Thrift client, and
 * passes the connection settings, session timeout, path, charset and target cluster through
 * unchanged. Each content string is read as JSON into a ServerInfo by a shared Gson instance. The
 * client class, pool settings, proxy and socket timeout given to the constructor are captured by
 * the factory, so every client it builds shares them.
 */
package com.jd.commons.soa.cluster;

import com.google.gson.Gson;
import com.jd.commons.soa.Cluster;
import com.jd.commons.soa.client.ServerInfo;
import com.jd.commons.soa.client.thrift.ThriftPooledClient;
import com.jd.commons.zkconfig.ObjectFactory;

import java.net.Proxy;
import java.nio.charset.Charset;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.log4j.Logger;
import org.apache.thrift.TServiceClient;

public class ZookeeperMonitoredThriftPooledCluster<T extends TServiceClient, K> extends CommonZookeeperMonitoredCluster<ThriftPooledClient<T>, K> {
    private static final Logger logger = Logger.getLogger(ZookeeperMonitoredThriftPooledCluster.class);
    private static Gson gson = new Gson();

    public ZookeeperMonitoredThriftPooledCluster(String connections, int sessionTimeout, String path, Charset charset,
                                                 Class<T> clientClass, GenericObjectPoolConfig poolConfig, Cluster<ThriftPooledClient<T>, K> cluster,
                                                 Proxy proxy, int socketTimeout) throws Exception {
        // getFactory runs before the superclass constructor, so it must be static and may use only
        // its arguments, never instance state.
        super(connections, sessionTimeout, path, charset, getFactory(clientClass, poolConfig, proxy, socketTimeout), cluster);
    }

    private static <T extends TServiceClient> ObjectFactory<String, ThriftPooledClient<T>> getFactory(
            Class<T> clientClass, GenericObjectPoolConfig poolConfig,
            Proxy proxy, int socketTimeout) {
        // socketTimeout fills both timeout arguments of the ThriftPooledClient constructor.
        return content -> new ThriftPooledClient<T>(gson.fromJson(content,
                ServerInfo.class), clientClass, poolConfig, proxy,
                socketTimeout, socketTimeout);
    }

}

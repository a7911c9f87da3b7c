/*
 * Gives the superclass a factory that turns each content string into a GrpcClient, and passes the
 * connection settings, session timeout, path, charset and target cluster through unchanged. The
 * content is read as JSON into a ServerInfo by one Gson instance shared by all clusters of this
 * class, and every client built gets the client class passed to the constructor.
 */
package com.jd.commons.soa.cluster;

import com.google.gson.Gson;
import com.jd.commons.soa.Cluster;
import com.jd.commons.soa.client.ServerInfo;
import com.jd.commons.soa.client.grpc.GrpcClient;
import com.jd.commons.zkconfig.ObjectFactory;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class ZookeeperMonitoredGrpcCluster<T, K> extends CommonZookeeperMonitoredCluster<GrpcClient<T>, K> {
    private static final Logger logger = Logger.getLogger(ZookeeperMonitoredGrpcCluster.class);
    private static Gson gson = new Gson();

    public ZookeeperMonitoredGrpcCluster(String connections, int sessionTimeout, String path, Charset charset,
                                         Class<T> clientClass, Cluster<GrpcClient<T>, K> cluster) throws Exception {
        super(connections, sessionTimeout, path, charset, getFactory(clientClass), cluster);
    }

    private static <T> ObjectFactory<String, GrpcClient<T>> getFactory(Class<T> clientType) {
        // Gson throws on content that is not valid JSON for ServerInfo, so a malformed entry fails
        // inside create rather than yielding a client.
        return content -> new GrpcClient<T>(gson.fromJson(content, ServerInfo.class), clientType);
    }

}

package com.jd.commons.soa.cluster;

import com.jd.commons.soa.Cluster;
import com.jd.commons.soa.observer.AbstractObserver;
import com.jd.commons.zkconfig.ObjectFactory;
import com.jd.commons.zkconfig.nodes.AutoSyncGsonMap;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.zookeeper.ZooKeeper;

/**
 * Watches the children of a ZooKeeper path. Each new node's content is built into an object and
 * added to the cluster; the object of a deleted node is removed from it and closed.
 */
public class CommonZookeeperMonitoredCluster<T, K> extends AbstractObserver<T, K, String> {
    private static final Logger logger = Logger.getLogger(CommonZookeeperMonitoredCluster.class);

    private final ObjectFactory<String, T> factory;
    private final Cluster<T, K> cluster;
    private final Map<String, T> objects = new HashMap<String, T>();

    public CommonZookeeperMonitoredCluster(String connections, int sessionTimeout, String path, Charset charset,
                                           ObjectFactory<String, T> factory, Cluster<T, K> cluster) throws Exception {
        this.factory = factory;
        this.cluster = cluster;
        ZooKeeper zooKeeper = new ZooKeeper(connections, sessionTimeout, event -> logger.info(event));
        // The node contents are kept as they are; onSync compares the node names with the objects.
        // The map lives on through the watches it sets.
        new AutoSyncGsonMap<String>(zooKeeper, path, charset, null, String.class) {
            @Override
            protected String parse(String content) {
                return content;
            }

            @Override
            protected void onSync() {
                follow(getValueMap());
            }
        };
    }

    private synchronized void follow(Map<String, String> nodes) {
        for (Map.Entry<String, String> node : nodes.entrySet()) {
            if (!objects.containsKey(node.getKey())) {
                try {
                    objects.put(node.getKey(), onAddContent(node.getValue()));
                } catch (Exception e) {
                    logger.error("can not add " + node.getValue(), e);
                }
            }
        }
        Iterator<Map.Entry<String, T>> iterator = objects.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, T> object = iterator.next();
            if (!nodes.containsKey(object.getKey())) {
                iterator.remove();
                onRemove(object.getValue());
            }
        }
    }

    @Override
    protected ObjectFactory<String, T> getFactory() {
        return factory;
    }

    @Override
    public Cluster<T, K> getCluster() {
        return cluster;
    }
}

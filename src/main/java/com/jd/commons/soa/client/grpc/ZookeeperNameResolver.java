/*
 * Gives gRPC channels their server addresses from a ZooKeeper path. An AutoSyncGsonMap reads the
 * nodes under that path as ServerInfo objects through Gson, and its onSync hook turns them into
 * address groups for the gRPC listener. The listener is unknown until start(), so start() stores
 * it and then forces a sync to deliver the current list. The constructor waits on the map's
 * await() before returning, and shutdown() closes the map. The nested Provider creates one
 * resolver per call, always on the same ZooKeeper client and path.
 */
package com.jd.commons.soa.client.grpc;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.jd.commons.soa.client.ServerInfo;
import com.jd.commons.zkconfig.nodes.AutoSyncGsonMap;

import io.grpc.Attributes;
import io.grpc.EquivalentAddressGroup;
import io.grpc.NameResolver;
import io.grpc.NameResolverProvider;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.apache.zookeeper.ZooKeeper;

public class ZookeeperNameResolver extends NameResolver {
    private static final Logger logger = Logger.getLogger(ZookeeperNameResolver.class);
    /**
     * Volatile so that the listener set in start() is seen by onSync, whichever thread runs it.
     */
    private volatile Listener listener = null;
    private final ZooKeeper zooKeeper;
    private final String path;
    private final AutoSyncGsonMap<ServerInfo> serverInfoAutoSyncGsonMap;
    private static final Gson gson = new Gson();


    /**
     * Private, so resolvers come only from Provider. Blocks in await(); if interrupted, the
     * interrupt is only logged and construction still completes.
     */
    private ZookeeperNameResolver(final ZooKeeper zooKeeper, final String path) {
        this.zooKeeper = zooKeeper;
        this.path = path;

        serverInfoAutoSyncGsonMap = new AutoSyncGsonMap<ServerInfo>(zooKeeper, path, Charsets.UTF_8, gson, ServerInfo.class) {

            @Override
            protected void onSync() {
                // The listener is read once into a local. Syncs before start() has set it send
                // nothing; start() syncs again to hand the current list on.
                Listener l = listener;
                if (l != null) {
                    // Each ServerInfo becomes its own group holding one address, so two registered
                    // servers give the listener two groups.
                    List<EquivalentAddressGroup> addressList = new ArrayList<EquivalentAddressGroup>();
                    for (ServerInfo info : getValueMap().values()) {
                        addressList.add(new EquivalentAddressGroup(
                                ImmutableList.<SocketAddress>of(new InetSocketAddress(info.getIp(), info.getPort()))
                        ));
                    }
                    // With no servers the listener is not called at all, so it keeps whatever
                    // addresses it was given last.
                    if (addressList.size() > 0) {
                        l.onAddresses(addressList, Attributes.EMPTY);
                    } else {
                        logger.warn("No servers online. Keep looking");
                    }
                }
            }
        };
        try {
            serverInfoAutoSyncGsonMap.await();
        } catch (InterruptedException e) {
            logger.warn("waiting zk connection interrupted", e);
        }
    }

    @Override
    public String getServiceAuthority() {
        // The authority is the ZooKeeper path, not a host name.
        return path;
    }

    @Override
    public void start(Listener listener) {
        // The listener must be stored before sync(); otherwise the sync's onSync would see null
        // and send nothing.
        this.listener = listener;
        serverInfoAutoSyncGsonMap.sync();
    }

    @Override
    public void shutdown() {
        serverInfoAutoSyncGsonMap.close();
    }

    /**
     * Factory that creates {@link ZookeeperNameResolver} instances.
     * <p>
     * Uses the scheme "zk"; every resolver it creates watches the path given to this provider,
     * whatever the target URI is.
     */
    public static class Provider extends NameResolverProvider {
        static final String zookeeperScheme = "zk";
        private final ZooKeeper zooKeeper;
        private final String path;

        public Provider(ZooKeeper zooKeeper, String path) {
            this.zooKeeper = zooKeeper;
            this.path = path;
        }

        @Override
        protected boolean isAvailable() {
            return true;
        }

        @Override
        protected int priority() {
            // Sits at the middle of gRPC's 0–10 priority range.
            return 5;
        }

        @Nullable
        @Override
        public NameResolver newNameResolver(URI targetUri, Attributes params) {
            // The target URI and params are ignored. Each call builds a new map and waits for it,
            // so a call can block.
            return new ZookeeperNameResolver(this.zooKeeper, this.path);
        }

        @Override
        public String getDefaultScheme() {
            return zookeeperScheme;
        }
    }
}

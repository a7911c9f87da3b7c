/*
 * Runs both client paths end to end against a live ZooKeeper. It lists an in-process SoaService
 * server as an ephemeral sequential node under /soa. It then calls that server through a cluster
 * that a ZookeeperMonitoredGrpcCluster fills, and again through a channel whose addresses
 * ZookeeperNameResolver supplies. Last, it shuts down the channel, unlists the node, stops the
 * server and closes the session.
 */
package com.jd.commons.soa;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.jd.commons.soa.client.grpc.GrpcClient;
import com.jd.commons.soa.client.grpc.ZookeeperNameResolver;
import com.jd.commons.soa.cluster.ZookeeperMonitoredGrpcCluster;
import com.jd.commons.soa.loadbalancer.ConsistentLoadBoundedLoadbalancer;
import com.jd.soa.grpc.SoaReply;
import com.jd.soa.grpc.SoaRequest;
import com.jd.soa.grpc.SoaServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * The caller's side: lists one SoaService server under /soa, then calls it through a
 * ZookeeperMonitoredGrpcCluster and through a channel that ZookeeperNameResolver resolves.
 * The argument is the ZooKeeper address, 127.0.0.1:2181 by default.
 */
public class SoaExample {
    private static final String PATH = "/soa";

    public static void main(String[] args) throws Exception {
        String connections = args.length > 0 ? args[0] : "127.0.0.1:2181";
        // Session timeout of 5000 ms; the watcher ignores every event.
        ZooKeeper zooKeeper = new ZooKeeper(connections, 5000, event -> { });
        // ZooKeeper cannot create a child under a missing parent, and the persistent parent
        // outlives the session, so it is only created when absent.
        if (zooKeeper.exists(PATH, false) == null) {
            zooKeeper.create(PATH, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
        Server server = startSoaServer("example server");
        // The JSON names no protocol, so the ServerInfo read from it has a null protocol.
        String serverInfo = "{\"ip\":\"127.0.0.1\",\"port\":" + server.getPort() + "}";
        // EPHEMERAL_SEQUENTIAL appends a counter to the name, such as /soa/server-0000000000, and
        // removes the node when this session ends; the returned full path is kept so main can
        // delete it.
        String node = zooKeeper.create(PATH + "/server-", serverInfo.getBytes(UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);

        BalancedCluster<GrpcClient<SoaServiceGrpc.SoaServiceBlockingStub>> cluster = new BalancedCluster<>();
        new ZookeeperMonitoredGrpcCluster<>(connections, 5000, PATH, UTF_8, SoaServiceGrpc.SoaServiceBlockingStub.class, cluster);
        SoaRequest request = SoaRequest.newBuilder().setSoaStr("hello from the example").build();
        // The key user-42 picks one client through the balancer; with a single server listed, that
        // server answers.
        SoaReply reply = cluster.balancer.get("user-42").getClient().soaInterflow(request);
        System.out.println("through the cluster: " + reply.getMessage());

        ManagedChannel channel = ManagedChannelBuilder.forTarget("zk://" + PATH)
                .nameResolverFactory(new ZookeeperNameResolver.Provider(zooKeeper, PATH)).usePlaintext().build();
        reply = SoaServiceGrpc.newBlockingStub(channel).soaInterflow(request);
        System.out.println("through the name resolver: " + reply.getMessage());

        // shutdownNow cancels any calls still in flight instead of waiting for them.
        channel.shutdownNow();
        // Version -1 deletes the node whatever its current version.
        zooKeeper.delete(node, -1);
        server.shutdownNow();
        zooKeeper.close();
    }

    /**
     * A SoaService server on a free loopback port; it answers with its name and the request upper-cased.
     */
    static Server startSoaServer(String name) throws Exception {
        // Port 0 lets the system pick a free loopback port; server.getPort() reads the bound port
        // after start().
        return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
                .addService(new SoaServiceGrpc.SoaServiceImplBase() {
                    @Override
                    public void soaInterflow(SoaRequest request, StreamObserver<SoaReply> reply) {
                        // With the name first and the request hello, the reply is "first: HELLO",
                        // the text the tests compare.
                        reply.onNext(SoaReply.newBuilder().setMessage(name + ": " + request.getSoaStr().toUpperCase()).build());
                        reply.onCompleted();
                    }
                }).build().start();
    }

    /**
     * The clients of the listed servers, one picked per key by consistent hashing with bounded load.
     */
    static class BalancedCluster<T> implements Cluster<T, String> {
        /**
         * Built with its default settings; main reads this field directly to pick a client for a
         * key.
         */
        final ConsistentLoadBoundedLoadbalancer<String, T> balancer = new ConsistentLoadBoundedLoadbalancer<>();

        @Override
        public void add(T object) {
            balancer.add(object);
        }

        @Override
        public void remove(T object) {
            try {
                // remove throws the checked ValueNotFoundException for a value it does not hold;
                // it is rethrown unchecked because Cluster.remove declares no exceptions.
                balancer.remove(object);
            } catch (ConsistentLoadBoundedLoadbalancer.ValueNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}

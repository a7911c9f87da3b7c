/*
 * Checks, against a ZooKeeper server embedded on a loopback port, that the parts which follow a
 * path's children react when nodes are created, changed and deleted. These parts are the map of
 * AutoSyncGsonMap, the addresses that ZookeeperNameResolver gives a gRPC channel, and the members
 * that the Thrift and gRPC monitored clusters add. One static session lists servers as ephemeral
 * sequential nodes holding JSON that ServerInfo reads. eventually() polls for each change to take
 * effect, since watches fire on other threads. Each test works under its own parent path, so the
 * tests share the server but no nodes.
 */
package com.jd.commons.soa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.fb303.FacebookService;
import com.google.gson.Gson;
import com.jd.commons.soa.client.ServerInfo;
import com.jd.commons.soa.client.grpc.GrpcClient;
import com.jd.commons.soa.client.grpc.ZookeeperNameResolver;
import com.jd.commons.soa.client.thrift.ThriftPooledClient;
import com.jd.commons.soa.cluster.ZookeeperMonitoredGrpcCluster;
import com.jd.commons.soa.cluster.ZookeeperMonitoredThriftPooledCluster;
import com.jd.commons.zkconfig.nodes.AutoSyncGsonMap;
import com.jd.soa.grpc.SoaRequest;
import com.jd.soa.grpc.SoaServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.StatusRuntimeException;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the parts that follow a ZooKeeper server list against an embedded ZooKeeper server and
 * in-process servers on loopback.
 */
public class ZookeeperServerListTest {
    private static ServerCnxnFactory factory;
    private static String connections;
    private static ZooKeeper zk;

    @BeforeClass
    public static void startZookeeper() throws Exception {
        File dir = Files.createTempDirectory("zookeeper").toFile();
        // Port 0 picks a free port, and 100 caps the number of client connections.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 100);
        // The temporary directory holds both the snapshots and the transaction log; 2000 ms is the
        // tick time.
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        connections = "127.0.0.1:" + factory.getLocalPort();
        // Shared session, used only to create, change and delete nodes; its watcher ignores every
        // event.
        zk = new ZooKeeper(connections, 5000, event -> { });
    }

    @AfterClass
    public static void stopZookeeper() {
        factory.shutdown();
    }

    /**
     * Creates the parent when absent, then lists a server under it and returns the new node's full
     * path, such as /map/server-0000000000, so the test can change or delete it.
     */
    private static String list(String path, int port) throws Exception {
        if (zk.exists(path, false) == null) {
            zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
        // Ephemeral, so any node still listed also goes when the shared session ends.
        return zk.create(path + "/server-", json(port), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
    }

    private static byte[] json(int port) {
        // Every entry names TCompactProtocol; only the port differs.
        return ("{\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"protocol\":\"TCompactProtocol\"}").getBytes(UTF_8);
    }

    /**
     * Polls every 20 ms until the condition holds, and fails with "timed out" once 10 s have
     * passed; a condition that throws ends the test at once.
     */
    private static void eventually(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static String call(SoaServiceGrpc.SoaServiceBlockingStub stub) {
        // The 5 s deadline stops a call to a server that is gone from hanging the test.
        return stub.withDeadlineAfter(5, TimeUnit.SECONDS).soaInterflow(SoaRequest.newBuilder().setSoaStr("hello").build()).getMessage();
    }

    /**
     * Records what the cluster is given; CopyOnWriteArrayList because add and remove can come from
     * a watcher thread while the test polls members.
     */
    static class RecordingCluster<T> implements Cluster<T, String> {
        final List<T> members = new CopyOnWriteArrayList<>();

        @Override
        public void add(T object) {
            members.add(object);
        }

        @Override
        public void remove(T object) {
            // List.remove goes by equals, so the object earlier passed to add is taken out.
            members.remove(object);
        }
    }

    @Test
    public void autoSyncGsonMapFollowsTheChildren() throws Exception {
        // Listed before the map exists, so the constructor's first sync has to find it.
        String first = list("/map", 1);
        AtomicReference<Map<String, ServerInfo>> synced = new AtomicReference<>();
        AutoSyncGsonMap<ServerInfo> map = new AutoSyncGsonMap<ServerInfo>(zk, "/map", UTF_8, new Gson(), ServerInfo.class) {
            @Override
            protected void onSync() {
                // Each sync replaces the map whole with an unmodifiable one, so the reference kept
                // here stays a consistent snapshot.
                synced.set(getValueMap());
            }
        };
        // Returns once the first sync, already run in the constructor, has counted down the latch.
        map.await();
        // Map keys are child names, so the parent prefix is stripped from the full path.
        String name = first.substring("/map/".length());
        assertEquals(1, map.getValueMap().get(name).getPort());

        String second = list("/map", 2);
        // A new child fires the child watch on the path, and the resync finds two entries.
        eventually(() -> synced.get().size() == 2);
        // Changing the data fires the data watch set on that child, and the resync reads port 3
        // for it.
        zk.setData(first, json(3), -1);
        eventually(() -> synced.get().get(name).getPort() == 3);
        zk.delete(second, -1);
        // Deleting the second node fires the child watch again, leaving only the first entry.
        eventually(() -> synced.get().size() == 1);
        // The last map passed on by onSync equals the one the map now holds.
        assertEquals(synced.get(), map.getValueMap());
    }

    @Test
    public void nameResolverReachesServersListedBeforeAndAfterTheChannel() throws Exception {
        Server first = SoaExample.startSoaServer("first");
        Server second = SoaExample.startSoaServer("second");
        // Only the first server is listed when the channel is built.
        String firstNode = list("/resolved", first.getPort());
        ManagedChannel channel = ManagedChannelBuilder.forTarget("zk:///resolved")
                .nameResolverFactory(new ZookeeperNameResolver.Provider(zk, "/resolved")).usePlaintext().build();
        SoaServiceGrpc.SoaServiceBlockingStub stub = SoaServiceGrpc.newBlockingStub(channel);
        // With one address resolved, the call has to reach the first server.
        assertEquals("first: HELLO", call(stub));

        // The second server is listed and the first unlisted and stopped, so a call can only
        // succeed after the resolver has moved to the second.
        list("/resolved", second.getPort());
        zk.delete(firstNode, -1);
        first.shutdownNow();
        eventually(() -> {
            try {
                return call(stub).equals("second: HELLO");
            } catch (StatusRuntimeException e) {
                return false;
            }
        });
        channel.shutdownNow();
        second.shutdownNow();
    }

    @Test
    public void thriftClusterKeepsAPooledClientPerListedServer() throws Exception {
        // Created up front because the cluster watches this path's children from the moment it is
        // built.
        zk.create("/thrift", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        RecordingCluster<ThriftPooledClient<FacebookService.Client>> cluster = new RecordingCluster<>();
        // Not kept in a variable; the test sees it only through the clients it adds to cluster.
        new ZookeeperMonitoredThriftPooledCluster<FacebookService.Client, String>(connections, 5000, "/thrift", UTF_8,
                FacebookService.Client.class, new GenericObjectPoolConfig(), cluster, Proxy.NO_PROXY, 1000);
        // Listed after the cluster starts, so a watch firing, not the first sync, has to add the
        // client.
        String node = list("/thrift", 9090);
        eventually(() -> cluster.members.size() == 1);
        ThriftPooledClient<FacebookService.Client> client = cluster.members.get(0);
        assertEquals(9090, client.getServerInfo().getPort());

        zk.delete(node, -1);
        // Deleting the node has to remove the client from the cluster.
        eventually(cluster.members::isEmpty);
        try {
            // Borrowing from the removed client must throw IllegalStateException, which shows its
            // pool was closed.
            client.borrowClient();
            throw new AssertionError("pool still open");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void grpcClusterKeepsAClientPerListedServer() throws Exception {
        Server server = SoaExample.startSoaServer("listed");
        zk.create("/grpc", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        RecordingCluster<GrpcClient<SoaServiceGrpc.SoaServiceBlockingStub>> cluster = new RecordingCluster<>();
        new ZookeeperMonitoredGrpcCluster<>(connections, 5000, "/grpc", UTF_8, SoaServiceGrpc.SoaServiceBlockingStub.class, cluster);
        String node = list("/grpc", server.getPort());
        eventually(() -> cluster.members.size() == 1);
        SoaServiceGrpc.SoaServiceBlockingStub stub = cluster.members.get(0).getClient();
        assertEquals("listed: HELLO", call(stub));

        zk.delete(node, -1);
        eventually(cluster.members::isEmpty);
        // The stub's channel is the ManagedChannel its GrpcClient built; it must be shut down once
        // the node is gone.
        assertTrue(((ManagedChannel) stub.getChannel()).isShutdown());
        server.shutdownNow();
    }
}

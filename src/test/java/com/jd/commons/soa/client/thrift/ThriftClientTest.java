/*
 * Tests the Thrift client classes against fb303 services run in-process on loopback, each over
 * framed transport with the compact protocol unless serve() is given another protocol. The handler
 * answers getCpuProfile with twice its argument. Its getVersion throws a TException that reaches
 * the client as an application error, and its getStatus throws an unchecked exception that drops
 * the connection. Every server a test starts is stopped after it. The tests cover
 * ThriftClientWrapper with both protocols, through a small SOCKS5 proxy and with each timeout,
 * then ThriftPooledClient's proxy, its reuse of a connection after an application error and its
 * discarding of a dropped one.
 */
package com.jd.commons.soa.client.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.fb303.FacebookBase;
import com.facebook.fb303.FacebookService;
import com.facebook.fb303.fb_status;
import com.google.gson.Gson;
import com.jd.commons.soa.client.ServerInfo;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the Thrift clients against in-process fb303 servers: framed transport, compact protocol
 * unless a test names another.
 */
public class ThriftClientTest {
    /**
     * Every server the current test started, including extra ones from serve(); stopServer stops
     * them all.
     */
    private final List<TServer> servers = new ArrayList<>();
    /**
     * Target port written by the proxy thread and read by the test thread, so it is atomic for
     * visibility across threads.
     */
    private final AtomicInteger proxiedPort = new AtomicInteger();
    private ServerInfo serverInfo;

    @Before
    public void startServer() throws Exception {
        // The default server speaks the compact protocol, which matches the protocol named in the
        // JSON of serverInfo().
        serverInfo = serverInfo(serve(new TCompactProtocol.Factory()));
    }

    private int serve(TProtocolFactory protocol) throws Exception {
        FacebookBase handler = new FacebookBase("test") {
            @Override
            public fb_status getStatus() {
                throw new IllegalStateException("the server drops this connection");
            }

            @Override
            public String getVersion() throws TException {
                throw new TException("the server answers with a TApplicationException");
            }

            @Override
            public String getCpuProfile(int seconds) {
                // 21 gives "42", the answer most tests check.
                return Integer.toString(seconds * 2);
            }
        };
        // Bound here with port 0, so the port is known before the server thread starts.
        TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(new FacebookService.Processor<FacebookService.Iface>(handler))
                .transportFactory(new TFramedTransport.Factory())
                .protocolFactory(protocol));
        // serve() blocks, so it runs on its own thread; the socket already listens, so a client
        // may connect before the thread reaches accept.
        new Thread(server::serve).start();
        servers.add(server);
        return socket.getServerSocket().getLocalPort();
    }

    @After
    public void stopServer() {
        servers.forEach(TServer::stop);
    }

    private static ServerInfo serverInfo(int port) {
        // The JSON has the shape of a ZooKeeper entry; Gson fills the private fields of ServerInfo
        // directly.
        return new Gson().fromJson("{\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"protocol\":\"TCompactProtocol\"}", ServerInfo.class);
    }

    @Test
    public void wrapperCallsTheServerWithTheNamedProtocol() throws Exception {
        ThriftClientWrapper<FacebookService.Client> wrapper = new ThriftClientWrapper<>(serverInfo, FacebookService.Client.class);
        wrapper.open();
        // A second open() in a row must not break the connection that the next call uses.
        wrapper.open();
        assertEquals("42", wrapper.getClient().getCpuProfile(21));
        wrapper.close();
        assertFalse(wrapper.isOpen());

        // an entry that names no protocol talks Thrift's default, the binary protocol
        int port = serve(new TBinaryProtocol.Factory());
        wrapper = new ThriftClientWrapper<>(new Gson().fromJson("{\"ip\":\"127.0.0.1\",\"port\":" + port + "}", ServerInfo.class),
                FacebookService.Client.class);
        wrapper.open();
        assertEquals("42", wrapper.getClient().getCpuProfile(21));
        wrapper.close();
    }

    @Test(timeout = 10000)
    public void wrapperCallsThroughSocksProxyWithItsTimeouts() throws Exception {
        // socks is served by forwardSocks; silent is never accepted from, so a connect to it
        // completes in the backlog but nothing is ever read or written.
        try (ServerSocket socks = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> forwardSocks(socks)).start();
            ThriftClientWrapper<FacebookService.Client> wrapper = new ThriftClientWrapper<>(serverInfo,
                    FacebookService.Client.class, proxy(socks), 2000, 2000);
            wrapper.open();
            assertEquals("42", wrapper.getClient().getCpuProfile(21));
            // The proxy saw the real server's port, so the call went through it.
            assertEquals(serverInfo.getPort(), proxiedPort.get());
            wrapper.close();

            // a proxy that never answers fails the connect within connectTimeout
            long start = System.currentTimeMillis();
            try {
                // socketTimeout 0 and connectTimeout 300: the SOCKS handshake inside connect gets
                // no reply from the silent socket, so the connect timeout ends it and open() wraps
                // the SocketTimeoutException.
                new ThriftClientWrapper<>(serverInfo, FacebookService.Client.class, proxy(silent), 0, 300).open();
                throw new AssertionError("opened through a silent proxy");
            } catch (TTransportException e) {
                assertTrue(e.getCause() instanceof SocketTimeoutException);
            }
            // a server that never answers fails the call within socketTimeout
            wrapper = new ThriftClientWrapper<>(serverInfo(silent.getLocalPort()), FacebookService.Client.class, Proxy.NO_PROXY, 300, 0);
            wrapper.open();
            try {
                wrapper.getClient().getName();
                throw new AssertionError("answered by a silent server");
            } catch (TTransportException e) {
                // The read timeout reaches the caller as a TTransportException caused by a
                // SocketTimeoutException.
                assertTrue(e.getCause() instanceof SocketTimeoutException);
            }
            // Both failures should take about 300 ms each, so 1500 ms fails if either one waited
            // on the 2000 ms or unlimited settings.
            assertTrue(System.currentTimeMillis() - start < 1500);
        }
    }

    private static Proxy proxy(ServerSocket socks) {
        return new Proxy(Proxy.Type.SOCKS, socks.getLocalSocketAddress());
    }

    /**
     * A SOCKS5 proxy for one connection: no authentication, an IPv4 target, then bytes both ways.
     */
    private void forwardSocks(ServerSocket socks) {
        try {
            Socket client = socks.accept();
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Greeting: a version byte, then a count and that many method bytes, which are
            // skipped.
            in.readByte();
            in.skipBytes(in.readByte());
            // Answers version 5 with method 0, no authentication.
            out.write(new byte[]{5, 0});
            // The connect request is read as exactly 10 bytes: version, command, reserved, address
            // type, four IPv4 bytes and a two-byte port, so only IPv4 targets work.
            byte[] request = new byte[10];
            in.readFully(request);
            // The port is big-endian, and the mask stops sign extension: bytes 0x23 and 0x82 give
            // 35 * 256 + 130 = 9090.
            proxiedPort.set((request[8] & 0xff) << 8 | request[9] & 0xff);
            Socket target = new Socket(InetAddress.getByAddress(Arrays.copyOfRange(request, 4, 8)), proxiedPort.get());
            // Success reply: version 5, status 0, reserved 0, address type 1 for IPv4, then a zero
            // address and port.
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            InputStream reply = target.getInputStream();
            // Server-to-client bytes run on a new thread and client-to-server bytes on this one,
            // until either side closes.
            new Thread(() -> copy(reply, out)).start();
            copy(in, target.getOutputStream());
        } catch (Exception e) {
            // the test that uses it fails
        }
    }

    private static void copy(InputStream from, OutputStream to) {
        byte[] buffer = new byte[4096];
        try {
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // one side closed
        }
    }

    @Test
    public void pooledClientCallsOnPooledConnections() throws Exception {
        ThriftPooledClient<FacebookService.Client> pooled = new ThriftPooledClient<>(serverInfo, FacebookService.Client.class);
        // The test calls the service through the proxy only, never borrowing a connection itself.
        FacebookService.Iface service = pooled.getProxy(FacebookService.Iface.class);
        // FacebookBase keeps options in the one shared handler, so getOption returns what
        // setOption stored even if the calls use different connections.
        service.setOption("color", "blue");
        assertEquals("blue", service.getOption("color"));
        assertEquals("42", service.getCpuProfile(21));
        // The expected prefix, with both counts padded to width four, is what the pool reports
        // after these calls, made one after another.
        assertTrue(pooled.toString().startsWith("ThriftPooledClient[   0/   1]"));
        pooled.close();
    }

    @Test
    public void applicationErrorKeepsTheConnectionAndADroppedOneIsDiscarded() throws Exception {
        ThriftPooledClient<FacebookService.Client> pooled = new ThriftPooledClient<>(serverInfo, FacebookService.Client.class);
        FacebookService.Iface service = pooled.getProxy(FacebookService.Iface.class);
        // Borrowing and returning puts a known connection in the pool, so the next call uses it.
        ThriftClientWrapper<FacebookService.Client> first = pooled.borrowClient();
        pooled.returnClient(first);
        try {
            // The server turns the handler's TException into a TApplicationException, which the
            // proxy passes on.
            service.getVersion();
            throw new AssertionError("no application error");
        } catch (TApplicationException expected) {
        }
        ThriftClientWrapper<FacebookService.Client> kept = pooled.borrowClient();
        // An application error leaves the connection open, so it went back to the pool and is
        // borrowed again.
        assertSame(first, kept);
        pooled.returnClient(kept);

        try {
            // The server drops the connection, so the client sees a transport error.
            service.getStatus();
            throw new AssertionError("no transport error");
        } catch (TTransportException expected) {
        }
        // After a transport error, the pool closes that connection instead of keeping it.
        assertFalse(first.isOpen());
        ThriftClientWrapper<FacebookService.Client> fresh = pooled.borrowClient();
        // The pool makes a new connection in place of the dropped one.
        assertNotSame(first, fresh);
        pooled.returnClient(fresh);
        // Calls work again on the new connection.
        assertEquals("42", service.getCpuProfile(21));
        pooled.close();
    }
}

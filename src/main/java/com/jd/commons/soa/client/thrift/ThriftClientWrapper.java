/*
 * Wraps one Thrift connection to the server described by a ServerInfo. The constructor layers a
 * proxy-capable socket, a framed transport and a protocol chosen by name, then builds the service
 * client by reflection. Nothing connects until open() is called, and close() shuts the transport
 * and then the socket. The lastException slot holds a failure recorded from outside, which a pool
 * can read to judge whether the connection is still usable.
 */
package com.jd.commons.soa.client.thrift;

import com.jd.commons.soa.client.ServerInfo;
import com.jd.commons.zkconfig.Closeable;

import java.net.Proxy;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * 简单封装thrift client 的连接信息
 */
public class ThriftClientWrapper<T extends TServiceClient> implements Closeable {
    private static final Logger logger = Logger.getLogger(ThriftClientWrapper.class);

    private final T client; // base client
    private final Class<T> clientClass;
    private final ServerInfo serverInfo;
    /**
     * Kept beside transport because isOpen(), open() and close() check the socket and the framed
     * transport separately.
     */
    private final TIOStreamTransport socket;
    private final TTransport transport;
    private final TProtocol protocol;
    private Throwable lastException = null; // 记录最后一个异常

    /**
     * Builds the object graph only; no connection is made here. clientClass needs a public
     * constructor taking a TProtocol, because getConstructor finds only public ones. Any
     * reflective failure is rethrown as TException("create client error").
     */
    public ThriftClientWrapper(ServerInfo serverInfo, Class<T> clientClass, Proxy proxy, int socketTimeout, int connectTimeout) throws TException {
        this.clientClass = clientClass;
        this.serverInfo = serverInfo;

        this.socket = new TProxySocket(serverInfo.getIp(), serverInfo.getPort(), socketTimeout, connectTimeout, proxy);

        // Framed transport puts a length before each message, so the server must also use framed
        // transport.
        this.transport = new TFramedTransport(socket);

        this.protocol = getProtocolFromName(serverInfo.getProtocol(), this.transport);
        try {
            this.client = clientClass.getConstructor(TProtocol.class).newInstance(protocol);
        } catch (Exception e) {
            throw new TException("create client error", e);
        }
    }

    public ThriftClientWrapper(ServerInfo serverInfo, Class<T> clientClass) throws TException {
        // Connects directly (Proxy.NO_PROXY) and passes 0 for both timeouts.
        this(serverInfo, clientClass, Proxy.NO_PROXY, 0 ,0);
    }

    /**
     * The name must match a class's simple name exactly, for example "TCompactProtocol". A null or
     * unknown name falls back to TBinaryProtocol, Thrift's default.
     */
    private static TProtocol getProtocolFromName(String protocolName, TTransport transport) {
        TProtocolFactory factory;
        if (TBinaryProtocol.class.getSimpleName().equals(protocolName)) {
            factory = new TBinaryProtocol.Factory();
        } else if (TCompactProtocol.class.getSimpleName().equals(protocolName)) {
            factory = new TCompactProtocol.Factory();
        } else if (TTupleProtocol.class.getSimpleName().equals(protocolName)) {
            factory = new TTupleProtocol.Factory();
        } else {
            factory = new TBinaryProtocol.Factory();
        }
        return factory.getProtocol(transport);
    }

    public boolean isOpen() {
        // Reports open only when both layers are open.
        return socket.isOpen() && transport.isOpen();
    }

    /**
     * Each layer is opened only if it is closed, so opening an already open wrapper does nothing.
     * A failure is logged with the server and rethrown unchanged.
     */
    public void open() throws TTransportException {
        try {
            if (!socket.isOpen()) {
                socket.open();
            }
            if (!transport.isOpen()) {
                transport.open();
            }
        } catch (Exception e) {
            logger.error(String.format("can not connect to %s: %s", getServerInfo(), e));
            throw e;
        }
    }

    @Override
    public void close() {
        // Closes the outer framed transport first, then the socket. Each step is guarded, so
        // closing twice is harmless.
        if (transport.isOpen()) {
            transport.close();
        }
        if (socket.isOpen()) {
            socket.close();
        }
    }

    public T getClient() {
        return client;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + serverInfo.toString();
    }

    public Throwable getLastException() {
        return lastException;
    }

    /**
     * Set by ThriftPooledClient.invoke when a call fails. It is never cleared here, so it holds
     * the most recent failure.
     */
    public void setLastException(Throwable lastException) {
        this.lastException = lastException;
    }
}

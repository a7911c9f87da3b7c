/*
 * Opens a Thrift stream transport over a java.net.Socket built with a given Proxy, so a connection
 * goes through that proxy, such as SOCKS, or directly with Proxy.NO_PROXY. open() makes the
 * socket, sets its read timeout, connects within the connect timeout and wraps the socket's
 * streams as the inputStream_ and outputStream_ that the parent class reads and writes. close()
 * closes those streams, then the socket, and sets socket back to null so isOpen() reports false.
 */
package com.jd.commons.soa.client.thrift;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A socket transport that connects directly or through a java.net.Proxy, such as a SOCKS proxy.
 */
public class TProxySocket extends TIOStreamTransport {
    private final String host;
    private final int port;
    private final int socketTimeout;
    private final int connectTimeout;
    private final Proxy proxy;
    /**
     * Null until open() and again after close(); isOpen() and close() both check it.
     */
    private Socket socket = null;

    public TProxySocket(String host, int port, int socketTimeout, int connectTimeout, Proxy proxy) {
        this.host = host;
        this.port = port;
        this.socketTimeout = socketTimeout;
        this.connectTimeout = connectTimeout;
        this.proxy = proxy;
    }

    @Override
    public boolean isOpen() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void open() throws TTransportException {
        try {
            socket = new Socket(proxy);
            // A read that waits longer than socketTimeout milliseconds throws
            // SocketTimeoutException; 0 lets reads wait without limit.
            socket.setSoTimeout(socketTimeout);
            // The InetSocketAddress resolves host here; connectTimeout bounds the connect,
            // including the handshake through a proxy, and 0 means no limit.
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
            inputStream_ = new BufferedInputStream(socket.getInputStream());
            outputStream_ = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            // Releases the half-made socket before the failure is reported as NOT_OPEN, with the
            // IOException kept as its cause.
            close();
            throw new TTransportException(TTransportException.NOT_OPEN, e);
        }
    }

    @Override
    public void close() {
        // The parent closes the buffered streams first, then the socket itself is closed.
        super.close();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closing
            }
            socket = null;
        }
    }
}

/*
 * Pools Thrift connections to one server and can expose them through a JDK dynamic proxy. Each
 * proxied call borrows a ThriftClientWrapper, runs the method on its client, stores any failure's
 * cause on the wrapper and returns it to the pool. The inner ObjectFactory opens wrappers when
 * they are activated and rejects them during validation when they are closed or their last error
 * was a protocol, transport or socket error. With the default config, validation runs on both
 * borrow and return, so a connection that broke during a call is dropped when it comes back.
 */
package com.jd.commons.soa.client.thrift;

import com.jd.commons.soa.client.ServerInfo;
import com.jd.commons.zkconfig.Closeable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.SocketException;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransportException;

/**
 * 基于Thrift协议的Client的对象池
 */
public class ThriftPooledClient<T extends TServiceClient> implements Closeable, InvocationHandler {
    private static final Logger logger = Logger.getLogger(ThriftPooledClient.class);

    private final ObjectPool<ThriftClientWrapper<T>> pool;
    private final ServerInfo serverInfo;
    private final Class<T> clientClass;
    private final Proxy netProxy;
    private final int socketTimeout;
    private final int connectTimeout;

    private Object proxyObject = null;


    /**
     * At most 4 connections, up to 4 idle and at least 1 idle. Testing on borrow and on return
     * makes validateObject run on both.
     */
    private static GenericObjectPoolConfig DEFAULT_POOL_CONFIG = new GenericObjectPoolConfig();
    static {
        DEFAULT_POOL_CONFIG.setMaxTotal(4);
        DEFAULT_POOL_CONFIG.setMaxIdle(4);
        DEFAULT_POOL_CONFIG.setMinIdle(1);
        DEFAULT_POOL_CONFIG.setTestOnReturn(true);
        DEFAULT_POOL_CONFIG.setTestOnBorrow(true);
    }

    public ThriftPooledClient(ServerInfo serverInfo, Class<T> clientClass, GenericObjectPoolConfig poolConfig, Proxy proxy, int socketTimeout, int connectTimeout) throws TException {
        this.serverInfo = serverInfo;
        this.clientClass = clientClass;
        this.netProxy = proxy;
        this.socketTimeout = socketTimeout;
        this.connectTimeout = connectTimeout;
        // Pool objects come from ObjectFactory, so every connection uses this instance's server,
        // proxy and timeouts.
        this.pool = new GenericObjectPool<ThriftClientWrapper<T>>(new ObjectFactory(), poolConfig);
    }

    public ThriftPooledClient(ServerInfo serverInfo, Class<T> clientClass) throws TException {
        this(serverInfo, clientClass, DEFAULT_POOL_CONFIG, Proxy.NO_PROXY, 0, 0);
    }

    /**
     * The pool may create a wrapper with makeObject, then opens it in activateObject and validates
     * it. Callers must hand it back through returnClient.
     */
    public ThriftClientWrapper<T> borrowClient() throws Exception {
        return pool.borrowObject();
    }

    public void returnClient(ThriftClientWrapper<T> client) throws Exception{
        pool.returnObject(client);
    }

    @Override
    public void close() {
        pool.close();
    }

    @Override
    public String toString() {
        // Shows active over total (idle plus active), each padded to 4 places, e.g.
        // "ThriftPooledClient[   1/   3]" followed by the server.
        return String.format("%s[%4d/%4d]%s", this.getClass().getSimpleName(), pool.getNumActive(), pool.getNumIdle() + pool.getNumActive(), serverInfo.toString());
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ThriftClientWrapper<T> wrapper = borrowClient();
        try {
            // Method.invoke wraps exceptions thrown by the client in InvocationTargetException.
            return method.invoke(wrapper.getClient(), args);
        } catch (Exception e) {
            // The cause is unwrapped so the proxy's caller sees the Thrift or socket exception
            // itself. Storing it lets validation on return decide whether to keep the connection.
            Throwable throwable = e.getCause();
            wrapper.setLastException(throwable);
            throw throwable;
        } finally {
            // Runs on success and on failure, so every borrowed wrapper goes back to the pool.
            returnClient(wrapper);
        }
    }

    /**
     * The proxy is built on the first call and cached. Later calls return that same object
     * whatever iface they pass.
     */
    public synchronized <X> X getProxy(Class<X> iface) {
        if (proxyObject == null) {
            proxyObject = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{iface}, this);
        }
        return (X) proxyObject;
    }

    @Override
    public int hashCode() {
        // Uses only the IP, so pools for the same IP on different ports share a hash code.
        return serverInfo.getIp().hashCode();
    }

    private class ObjectFactory implements PooledObjectFactory<ThriftClientWrapper<T>> {

        @Override
        public PooledObject<ThriftClientWrapper<T>> makeObject() throws Exception {
            try {
                return new DefaultPooledObject<ThriftClientWrapper<T>>(new ThriftClientWrapper<T>(serverInfo, clientClass, netProxy, socketTimeout, connectTimeout));
            } catch (Exception e) {
                logger.error("making client fail", e);
                throw e;
            }
        }

        @Override
        public void destroyObject(PooledObject<ThriftClientWrapper<T>> pooledObject) throws Exception {
            // Destroying a pooled wrapper closes its transport and socket.
            pooledObject.getObject().close();
        }

        @Override
        public boolean validateObject(PooledObject<ThriftClientWrapper<T>> pooledObject) {
            ThriftClientWrapper<T> client = pooledObject.getObject();
            boolean validate = true;
            // A closed wrapper is invalid. An open one is also rejected if its last error was a
            // TProtocolException, TTransportException or SocketException; any other recorded
            // error, such as an application exception, keeps it in the pool.
            if (!client.isOpen()) {
                validate = false;
            } else if (client.getLastException() != null){
                Throwable error = client.getLastException();
                if (error instanceof TProtocolException || error instanceof TTransportException || error instanceof SocketException) {
                    validate = false;
                    logger.error("connection is not available", error);
                }
            }
            return validate;
        }

        @Override
        public void activateObject(PooledObject<ThriftClientWrapper<T>> pooledObject) throws Exception {
            // Runs on every borrow. An open wrapper is left as is; a closed one connects here, and
            // an exception fails the activation.
            pooledObject.getObject().open();
        }

        @Override
        public void passivateObject(PooledObject<ThriftClientWrapper<T>> pooledObject) throws Exception {

        }
    }
}

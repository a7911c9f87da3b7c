package com.jd.commons.soa.client.grpc;

import com.jd.commons.soa.client.ServerInfo;
import com.jd.commons.zkconfig.Closeable;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.lang.reflect.Constructor;

/**
 * A plaintext channel to one server and a stub of the given class on it.
 */
public class GrpcClient<T> implements Closeable {
    private final ManagedChannel channel;
    private final T client;

    /**
     * clientType is a generated stub class, built through its (Channel, CallOptions) constructor.
     */
    public GrpcClient(ServerInfo serverInfo, Class<T> clientType) throws ReflectiveOperationException {
        this.channel = ManagedChannelBuilder.forAddress(serverInfo.getIp(), serverInfo.getPort()).usePlaintext().build();
        Constructor<T> constructor = clientType.getDeclaredConstructor(Channel.class, CallOptions.class);
        constructor.setAccessible(true);
        this.client = constructor.newInstance(channel, CallOptions.DEFAULT);
    }

    public T getClient() {
        return client;
    }

    @Override
    public void close() {
        channel.shutdown();
    }
}

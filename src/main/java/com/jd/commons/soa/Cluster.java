package com.jd.commons.soa;

/**
 * The caller's set of clients, one per server. Observers add and remove clients as servers come
 * and go.
 */
public interface Cluster<T, K> {
    void add(T object);

    void remove(T object);
}

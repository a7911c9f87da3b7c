package com.jd.commons.soa.observer;

import com.jd.commons.soa.Cluster;

/**
 * Told of each object that appears or goes, and keeps its cluster in step.
 */
public interface Observer<T, K> {
    void onAdd(T object);

    void onRemove(T object);

    Cluster<T, K> getCluster();
}

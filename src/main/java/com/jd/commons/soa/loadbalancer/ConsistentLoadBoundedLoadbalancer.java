/*
 * Picks a node for a key by consistent hashing, but skips nodes whose recent load is too far above
 * the average. Each node is placed at replicationFactor salted hash positions on a sorted ring.
 * get walks the ring clockwise from the key's hash, takes the first node under the load limit, and
 * records one unit of load against it. Recorded loads expire by age or count, so the limit tracks
 * recent traffic. add, remove and get are synchronized on the instance and share the ring and load
 * maps.
 */
package com.jd.commons.soa.loadbalancer;

import com.google.common.collect.Iterators;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ConsistentLoadBoundedLoadbalancer<K, V> {

    /**
     * Ring positions owned by each node, kept so remove can delete exactly those entries from
     * shadowSpace.
     */
    private final Map<V, List<Long>> nodeProjector;
    private final SortedMap<Long, V> shadowSpace;
    private final Map<V, Long> loadMap;
    /**
     * Load records in the order they were made, oldest first; totalLoad and loadMap are the sums
     * of the records still held.
     */
    private final LinkedList<LoadTrace<V>> loadTraces;
    private long totalLoad = 0L;

    private final HashFunction<K> keyHashFunction;
    private final SaltHashFunction<V> valueHashFunction;
    private final int replicationFactor;
    private final double loadThreshold;

    private final long loadTraceExpiredTime = 60000L;
    private final long loadTraceMaxSize = 1000L;

    private static final long BIG_PRIME = 2147483647L;

    public ConsistentLoadBoundedLoadbalancer() {
        // Defaults are the key's hashCode, Objects.hash of the node and salt, 200 ring positions
        // per node, and a limit of 1.25 times the average load.
        this(Object::hashCode, (value, salt) -> Objects.hash(value, salt), 200, 1.25);
    }

    public ConsistentLoadBoundedLoadbalancer(HashFunction<K> keyHashFunction,
                                             SaltHashFunction<V> valueHashFunction,
                                             int replicationFactor, double loadThreshold) {
        this.keyHashFunction = keyHashFunction;
        this.valueHashFunction = valueHashFunction;
        this.replicationFactor = replicationFactor;
        this.loadThreshold = loadThreshold;
        shadowSpace = new TreeMap<>();
        nodeProjector = new HashMap<>();
        loadMap = new HashMap<>();
        loadTraces = new LinkedList<>();
    }

    /**
     * Throws IllegalStateException for a node that is already present. Salts 0 to
     * replicationFactor-1 give its positions, and a position equal to an existing one replaces
     * that entry's owner in the ring.
     */
    public synchronized void add(V value) {
        if (!nodeProjector.containsKey(value)) {
            nodeProjector.put(value, new LinkedList<>());
            List<Long> shadowList = nodeProjector.get(value);
            for (int i = 0; i < replicationFactor; ++i) {
                long hashCode = generateNewShadowHashCode(value, i);
                shadowSpace.put(hashCode, value);
                shadowList.add(hashCode);
            }
        } else {
            throw new IllegalStateException("adding exists value " + value);
        }
    }

    public synchronized void remove(V value) throws ValueNotFoundException {
        if (!nodeProjector.containsKey(value)) {
            throw new ValueNotFoundException(value);
        }
        List<Long> hashCodeList = nodeProjector.get(value);
        nodeProjector.remove(value);
        for (Long hashCode: hashCodeList) {
            shadowSpace.remove(hashCode);
        }
    }

    /**
     * Throws NoSuchElementException when the ring is empty.
     */
    public synchronized V get(K key) {
        if (isEmpty()) {
            throw new NoSuchElementException("servers all down");
        }
        Iterator<V> nodeSequence = nodeSequenceAfterKey(key);
        // Example: totalLoad 10 over 4 nodes with threshold 1.25 gives a limit of 3.125, so a node
        // with load 4 is skipped and one with load 3 is accepted.
        double loadLimit = (double) totalLoad / nodeProjector.size() * loadThreshold;
        V value;
        do {
            value = nodeSequence.next();
        } while (loadMap.getOrDefault(value, 0L) > loadLimit);

        // Pruning happens only here, after the new record is added, so expired load stays counted
        // until the next get.
        long now = System.currentTimeMillis();
        ++totalLoad;
        loadMap.put(value, loadMap.getOrDefault(value, 0L) + 1);
        loadTraces.addLast(new LoadTrace<>(1L, now, value));
        // Drops records beyond the 1000 most recent or older than 60 seconds, taking their load
        // off totalLoad and off each node's count.
        while (!loadTraces.isEmpty() &&
                (loadTraces.size() > loadTraceMaxSize || loadTraces.getFirst().tick + loadTraceExpiredTime < now)) {
            LoadTrace<V> trace = loadTraces.pop();
            totalLoad -= trace.load;
            loadMap.put(trace.value, loadMap.getOrDefault(trace.value, 0L) - trace.load);
        }

        return value;
    }

    public boolean isEmpty() {
        return shadowSpace.isEmpty();
    }

    /**
     * tailMap includes a position equal to the key's hash, and headMap wraps around to the lowest
     * positions, so each ring entry is visited once.
     */
    private Iterator<V> nodeSequenceAfterKey(K key) {
        long hashCode = keyHashFunction.hash(key);
        return Iterators.concat(shadowSpace.tailMap(hashCode).values().iterator(),
                shadowSpace.headMap(hashCode).values().iterator());
    }

    private long generateNewShadowHashCode(V value, long i) {
        return valueHashFunction.hash(value, i);
    }

    /**
     * Returns the live key set of nodeProjector, so it reflects later add and remove calls.
     */
    public Set<V> getValues() {
        return nodeProjector.keySet();
    }

    @FunctionalInterface
    public interface HashFunction<T> {
        long hash(T object);
    }

    @FunctionalInterface
    public interface SaltHashFunction<T> {
        long hash(T object, long salt);
    }

    static class LoadTrace<V> {
        private final long load;
        private final long tick;
        private final V value;

        LoadTrace(long load, long tick, V value) {
            this.load = load;
            this.tick = tick;
            this.value = value;
        }
    }

    static class ConsistentLoadbalancerException extends Exception {
        ConsistentLoadbalancerException(String message) {
            super(message);
        }
    }

    public static class ValueNotFoundException extends ConsistentLoadbalancerException {
        ValueNotFoundException(Object missingValue) {
            super(String.format("can not found value \"%s\"", missingValue));
        }
    }
}

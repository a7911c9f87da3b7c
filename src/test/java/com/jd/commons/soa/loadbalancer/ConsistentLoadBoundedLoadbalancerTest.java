package com.jd.commons.soa.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.util.NoSuchElementException;

import org.junit.Test;

public class ConsistentLoadBoundedLoadbalancerTest {
    // One point per value, at the value itself; a key hashes to itself.
    private final ConsistentLoadBoundedLoadbalancer<Long, Long> balancer =
            new ConsistentLoadBoundedLoadbalancer<>(key -> key, (value, salt) -> value, 1, 1.25);

    @Test
    public void keysKeepTheirValueUntilItsLoadPassesTheLimit() throws Exception {
        balancer.add(100L);
        balancer.add(200L);
        balancer.add(300L);
        assertEquals(100L, (long) balancer.get(50L));
        assertEquals(200L, (long) balancer.get(150L));
        assertEquals(300L, (long) balancer.get(250L));
        // loads 1, 1, 1: limit 1.25, so 100 keeps the key, and keys past the last point wrap to it
        assertEquals(100L, (long) balancer.get(350L));
        // loads 2, 1, 1: limit 1.67, so 100 is passed over for the next value on the ring
        assertEquals(200L, (long) balancer.get(50L));

        balancer.remove(200L);
        assertEquals(ImmutableSet.of(100L, 300L), balancer.getValues());
        assertEquals(300L, (long) balancer.get(150L));
    }

    @Test
    public void errors() throws Exception {
        try {
            balancer.get(1L);
            throw new AssertionError("empty balancer answered");
        } catch (NoSuchElementException expected) {
        }
        balancer.add(100L);
        try {
            balancer.add(100L);
            throw new AssertionError("value added twice");
        } catch (IllegalStateException expected) {
        }
        try {
            balancer.remove(200L);
            throw new AssertionError("unknown value removed");
        } catch (ConsistentLoadBoundedLoadbalancer.ValueNotFoundException expected) {
        }
        balancer.remove(100L);
        assertTrue(balancer.isEmpty());
    }
}

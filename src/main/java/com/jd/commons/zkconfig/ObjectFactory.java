package com.jd.commons.zkconfig;

/**
 * Builds an object from some content, such as the data of a ZooKeeper node.
 */
@FunctionalInterface
public interface ObjectFactory<C, T> {
    T create(C content) throws Exception;
}

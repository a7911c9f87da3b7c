package com.jd.commons.zkconfig;

/**
 * Something that holds connections or other resources, released by close().
 */
public interface Closeable {
    void close();
}

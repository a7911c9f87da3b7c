package com.jd.commons.zkconfig.nodes;

import com.google.gson.Gson;
import com.jd.commons.zkconfig.Closeable;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Follows the children of one ZooKeeper path: maps each child's name to its data, parsed as JSON
 * into a T. Watches on the path and on each child sync the map again whenever they fire, until
 * close().
 */
public class AutoSyncGsonMap<T> implements Closeable {
    private static final Logger logger = Logger.getLogger(AutoSyncGsonMap.class);

    private final ZooKeeper zooKeeper;
    private final String path;
    private final Charset charset;
    private final Gson gson;
    private final Class<T> type;
    private final CountDownLatch synced = new CountDownLatch(1);
    private volatile boolean closed = false;
    private final Watcher watcher = event -> {
        if (!closed && (event.getType() == Watcher.Event.EventType.NodeChildrenChanged
                || event.getType() == Watcher.Event.EventType.NodeDataChanged)) {
            sync();
        }
    };
    private volatile Map<String, T> valueMap = Collections.emptyMap();

    public AutoSyncGsonMap(ZooKeeper zooKeeper, String path, Charset charset, Gson gson, Class<T> type) {
        this.zooKeeper = zooKeeper;
        this.path = path;
        this.charset = charset;
        this.gson = gson;
        this.type = type;
        sync();
    }

    /**
     * Reads the children again, sets new watches, replaces the map and calls onSync(). A failure is
     * logged and the map kept as it was; it still ends the wait of await().
     */
    public synchronized void sync() {
        try {
            Map<String, T> map = new HashMap<String, T>();
            for (String child : zooKeeper.getChildren(path, watcher)) {
                try {
                    byte[] data = zooKeeper.getData(path + "/" + child, watcher, null);
                    map.put(child, parse(new String(data, charset)));
                } catch (KeeperException.NoNodeException e) {
                    // deleted since the children were listed
                }
            }
            valueMap = Collections.unmodifiableMap(map);
            onSync();
        } catch (Exception e) {
            logger.error("can not sync " + path, e);
        } finally {
            synced.countDown();
        }
    }

    protected T parse(String content) throws Exception {
        return gson.fromJson(content, type);
    }

    /**
     * Called after each sync, with the new map in getValueMap().
     */
    protected void onSync() {
    }

    /**
     * Blocks until the first sync is done.
     */
    public void await() throws InterruptedException {
        synced.await();
    }

    public Map<String, T> getValueMap() {
        return valueMap;
    }

    /**
     * Stops following the path: watches that fire later sync nothing.
     */
    @Override
    public void close() {
        closed = true;
    }
}

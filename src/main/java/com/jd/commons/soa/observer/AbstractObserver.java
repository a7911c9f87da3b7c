/*
 * Builds objects from observed content with a factory supplied by the subclass, and forwards
 * additions and removals to the cluster from getCluster, closing removed objects that implement
 * Closeable.
 */
package com.jd.commons.soa.observer;

import com.jd.commons.zkconfig.Closeable;
import com.jd.commons.zkconfig.ObjectFactory;

public abstract class AbstractObserver<T, K, C> implements Observer<T, K> {
    protected abstract ObjectFactory<C, T> getFactory();

    /**
     * Creates the object first and adds it to the cluster only if create succeeds, then returns it
     * to the caller.
     */
    protected T onAddContent(C context) throws Exception {
        T object = getFactory().create(context);
        onAdd(object);
        return object;
    }

    @Override
    public void onAdd(T object) {
        getCluster().add(object);
    }

    @Override
    public void onRemove(T object) {
        getCluster().remove(object);
        if (Closeable.class.isInstance(object)) {
            ((Closeable)object).close();
        }
    }
}

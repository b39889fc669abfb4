package com.zalrebex.zangi.core.conversation.storage;

/**
 * A table's data access object: one row per item.
 */
public abstract class BaseDao<T> {

    public abstract void save(T item);

    public abstract void update(T item, boolean saveFile);

    public abstract void delete(T item);
}

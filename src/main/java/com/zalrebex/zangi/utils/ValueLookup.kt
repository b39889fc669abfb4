package com.zalrebex.zangi.utils

/**
 * Read-only lookup of values by key over a fixed map.
 */
open class ValueLookup<T, V>
/**
 * Constructs a lookup with an explicitly provided mapping of keys to values.
 *
 * @param values the mapping of keys to values
 */
(
        /**
         * The map of the keys to values for this lookup
         */
        private val values: Map<T, V>) {

    /**
     * Returns the value associated with the specified key. Returns `null` if the key doesn't
     * have a mapped value in this lookup.
     *
     * @param key the key to obtain from this lookup
     * @return the value associated with the key
     */
    operator fun get(key: T): V? {
        // Null means either that no mapping exists or that the key maps to null; the two cases
        // cannot be told apart.
        return values[key]
    }
}

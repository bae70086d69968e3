package app.storage;

/**
 * Storage of key-value pairs.
 */
public interface KeyValueStore {

    /**
     * Get value mapped from the given key.
     *
     * @param key a key to get value from.
     * @param defaultValue a value to fall back to if the key does not exist.
     * @return mapped value.
     */
    long getLong(String key, long defaultValue);

    /**
     * Put key-value pair to the store.
     *
     * @param key a key to be mapped.
     * @param value a value to be stored.
     * @return false if the given key-value can not be stored.
     */
    boolean putLong(String key, long value);

    /**
     * Remove mapped value from the store.
     *
     * @param key a key to be removed.
     */
    void remove(String key);
}

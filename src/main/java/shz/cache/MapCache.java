/*
 * An unbounded cache over one ConcurrentHashMap whose values sit behind soft or weak references,
 * with an optional time-to-live per entry. The capacity argument only sets the map's initial size,
 * and nothing evicts by count. Entries leave only through delete, clear, or when get or size finds
 * them expired or collected.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MapCache<K, V> extends LocalCache<K, V> {

    private final ConcurrentHashMap<K, Node<V>> cache;

    public MapCache(int capacity, RefType refType, ReferenceQueue<? super V> queue) {
        super(refType, queue);
        this.cache = new ConcurrentHashMap<>(capacity);
    }

    public MapCache(int capacity, RefType refType) {
        this(capacity, refType, null);
    }

    public MapCache(int capacity) {
        this(capacity, RefType.SOFT);
    }

    @Override
    public V get(K key) {
        Node<V> node = cache.get(key);
        if (node == null) {
            return null;
        }
        // An expired entry, or one whose reference was cleared by the garbage collector and
        // enqueued, is removed; otherwise ref.get() may still return null.
        if (node.ref != null && !node.ref.isEnqueued() && (node.ttlMills <= 0 || System.currentTimeMillis() - node.timestamp <= node.ttlMills)) {
            return node.ref.get();
        }
        cache.remove(key);
        return null;
    }

    @Override
    public void put(K key, V val, long ttlMills) {
        // Each put makes a new Node with a fresh timestamp, so re-putting a key restarts its TTL;
        // a ttlMills of zero or less means no expiry.
        cache.put(key, new Node<>(getReference(val), ttlMills));
    }

    @Override
    public boolean containsKey(K key) {
        return cache.containsKey(key);
    }

    @Override
    public int size() {
        int size = 0;
        long millis = System.currentTimeMillis();
        for (Map.Entry<K, Node<V>> kv : cache.entrySet()) {
            Node<V> node = kv.getValue();
            // Expired or collected entries are purged here as get purges the one it reads.
            if (node.ref != null && !node.ref.isEnqueued() && (node.ttlMills <= 0 || millis - node.timestamp <= node.ttlMills)) {
                ++size;
            } else {
                cache.remove(kv.getKey());
            }
        }
        return size;
    }

    @Override
    public Set<K> keys() {
        return new HashSet<>(cache.keySet());
    }

    @Override
    public void delete(K key) {
        Node<V> node = cache.get(key);
        if (node == null) {
            return;
        }
        // Clearing the reference releases the value for collection even if another thread still
        // holds this Node.
        if (node.ref != null) {
            node.ref.clear();
        }
        cache.remove(key);
    }

    @Override
    public void clear() {
        // Each reference is cleared before the map is emptied, as delete does for a single key.
        cache.forEach((k, v) -> {
            if (v == null) {
                return;
            }
            if (v.ref != null) {
                v.ref.clear();
            }
        });
        cache.clear();
    }

    private static final class Node<V> {
        private final long timestamp;
        private final Reference<V> ref;
        private final long ttlMills;

        Node(Reference<V> ref, long ttlMills) {
            // The timestamp is taken at construction, so an entry's age counts from its put.
            this.timestamp = System.currentTimeMillis();
            this.ref = ref;
            this.ttlMills = ttlMills;
        }
    }
}

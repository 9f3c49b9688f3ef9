/*
 * A bounded least-recently-used cache whose values sit behind soft or weak references and may
 * carry a time-to-live. The map finds each key's Node, and each Node's list node is kept in one
 * recency list. get and put move it to just before tail, so the node after head is the least
 * recently used and is evicted first. Expired or collected entries are purged when get or size
 * reaches them.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import shz.linked.ConcurrentLDNode;

public final class LruCache<K, V> extends LocalCache<K, V> {

    private final int capacity;
    private final ConcurrentHashMap<K, Node<K, V>> cache;
    private final ConcurrentLDNode<K> head;
    private final ConcurrentLDNode<K> tail;

    public LruCache(int capacity, RefType refType, ReferenceQueue<? super V> queue) {
        super(refType, queue);
        this.capacity = capacity;
        this.cache = new ConcurrentHashMap<>(capacity);
        // The marker node carries a null key, which poll returns when the list holds no entries;
        // that ends the eviction loop in put.
        this.head = this.tail = ConcurrentLDNode.of(null);
        this.head.next(this.tail);
        this.tail.prev(this.head);
    }

    public LruCache(int capacity, RefType refType) {
        this(capacity, refType, null);
    }

    public LruCache(int capacity) {
        this(capacity, RefType.SOFT);
    }

    @Override
    public V get(K key) {
        Node<K, V> node = cache.get(key);
        if (node == null) {
            return null;
        }
        // The node is unlinked first and relinked at the tail only if still live, so an expired
        // entry leaves the list before it leaves the map.
        poll(node.node);
        if (node.ref != null && !node.ref.isEnqueued() && (node.ttlMills <= 0 || System.currentTimeMillis() - node.timestamp <= node.ttlMills)) {
            offer(node.node);
            return node.ref.get();
        }
        cache.remove(key);
        return null;
    }

    private K poll(ConcurrentLDNode<K> node) {
        node.poll();
        return node.val;
    }

    private void offer(ConcurrentLDNode<K> node) {
        tail.addPrev(node);
    }

    @Override
    public void put(K key, V val, long ttlMills) {
        Node<K, V> node = cache.get(key);
        if (node == null) {
            K k;
            // Example: with capacity 2 holding A then B, and A read after B, adding C evicts B,
            // since A has moved behind B.
            while (cache.size() >= this.capacity && (k = poll(head.next())) != null) {
                cache.remove(k);
            }
            node = cache.computeIfAbsent(key, t -> new Node<>(key, getReference(val), ttlMills));
        }
        // New and existing keys both end at the tail, so a put counts as a use.
        poll(node.node);
        if (node.ref != null && !node.ref.isEnqueued()) {
            // Replacing only the reference keeps the node's timestamp and ttlMills, so re-putting
            // a key does not restart its expiry.
            node.ref = getReference(val);
            offer(node.node);
        } else {
            // The old value was collected: the new one takes a fresh node.
            cache.put(key, node = new Node<>(key, getReference(val), ttlMills));
            offer(node.node);
        }
    }

    @Override
    public boolean containsKey(K key) {
        return cache.containsKey(key);
    }

    @Override
    public int size() {
        // Counting also purges, so the result excludes expired and collected entries.
        int size = 0;
        long millis = System.currentTimeMillis();
        for (Map.Entry<K, Node<K, V>> kv : cache.entrySet()) {
            Node<K, V> node = kv.getValue();
            if (node.ref != null && !node.ref.isEnqueued() && (node.ttlMills <= 0 || millis - node.timestamp <= node.ttlMills)) {
                ++size;
            } else {
                poll(node.node);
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
        Node<K, V> node = cache.get(key);
        if (node == null) {
            return;
        }
        poll(node.node);
        if (node.ref != null) {
            node.ref.clear();
        }
        cache.remove(key);
    }

    @Override
    public void clear() {
        cache.forEach((k, v) -> {
            if (v == null) {
                return;
            }
            poll(v.node);
            if (v.ref != null) {
                v.ref.clear();
            }
        });
        cache.clear();
        // Relinking the marker resets the list after every node has been unlinked.
        this.head.next(this.tail);
        this.tail.prev(this.head);
    }

    private static final class Node<K, V> {
        private final ConcurrentLDNode<K> node;
        private final long timestamp;
        private Reference<V> ref;
        private final long ttlMills;

        Node(K key, Reference<V> ref, long ttlMills) {
            this.node = ConcurrentLDNode.of(key);
            this.timestamp = System.currentTimeMillis();
            this.ref = ref;
            this.ttlMills = ttlMills;
        }
    }
}

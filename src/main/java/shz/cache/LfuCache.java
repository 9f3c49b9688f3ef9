/*
 * A bounded least-frequently-used cache whose values sit behind soft or weak references and may
 * carry a time-to-live. The map finds each key's Node. Each live Node's list node sits in the
 * bucket of times for its use count, and a bucket's list keeps insertion order, so the first node
 * of the lowest-count bucket is evicted first. get and put both count as a use and move the node
 * up one bucket, while get, size and delete purge expired or collected entries.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import shz.linked.ConcurrentLDNode;

public final class LfuCache<K, V> extends LocalCache<K, V> {

    private final int capacity;
    private final ConcurrentHashMap<K, Node<K, V>> cache;
    /**
     * 使用次数 -> 该次数下的key链表（按次数升序）
     */
    private final ConcurrentSkipListMap<Integer, HT<K>> times;

    public LfuCache(int capacity, RefType refType, ReferenceQueue<? super V> queue) {
        super(refType, queue);
        this.capacity = capacity;
        this.cache = new ConcurrentHashMap<>(capacity);
        this.times = new ConcurrentSkipListMap<>(Comparator.comparingInt(t -> t));
    }

    public LfuCache(int capacity, RefType refType) {
        this(capacity, refType, null);
    }

    public LfuCache(int capacity) {
        this(capacity, RefType.SOFT);
    }

    @Override
    public V get(K key) {
        Node<K, V> node = cache.get(key);
        if (node == null) {
            return null;
        }
        // getAndIncrement yields the bucket the node is in now: a node used twice leaves bucket 2
        // here and, if still live, joins the tail of bucket 3 below.
        int useTimes = node.times.getAndIncrement();
        poll(useTimes, node.node);
        // With no queue, isEnqueued stays false, so a collected value is returned as null here
        // rather than purged.
        if (node.ref != null && !node.ref.isEnqueued() && (node.ttlMills <= 0 || System.currentTimeMillis() - node.timestamp <= node.ttlMills)) {
            offer(node.times.get(), node.node);
            return node.ref.get();
        }
        // The node was already unlinked from its bucket above, so dropping the map entry removes
        // it fully.
        cache.remove(key);
        return null;
    }

    private K poll(int useTimes, ConcurrentLDNode<K> node) {
        node.poll();
        HT<K> ht = times.get(useTimes);
        // Once the bucket's list is back to its empty form, the count is dropped from times, so
        // firstKey keeps pointing at a bucket that has nodes.
        if (ht != null && ht.head.next() == ht.tail) {
            times.remove(useTimes);
        }
        return node.val;
    }

    private void offer(int useTimes, ConcurrentLDNode<K> node) {
        times.computeIfAbsent(useTimes, k -> new HT<>()).tail.addPrev(node);
    }

    @Override
    public void put(K key, V val, long ttlMills) {
        Node<K, V> node = cache.get(key);
        if (node == null) {
            K k;
            // Evicts lowest-count entries until below capacity; poll() returns null once no
            // buckets remain, which ends the loop. Example: with capacity 2 and keys used 1 and 3
            // times, the once-used key is evicted.
            while (cache.size() >= this.capacity && (k = poll()) != null) {
                cache.remove(k);
            }
            // computeIfAbsent lets concurrent puts of the same new key share one Node; a new Node
            // starts at count 0, and the increment below moves it into bucket 1.
            node = cache.computeIfAbsent(key, t -> new Node<>(key, getReference(val), ttlMills));
        }
        int useTimes = node.times.getAndIncrement();
        poll(useTimes, node.node);
        if (node.ref != null && !node.ref.isEnqueued()) {
            // Only the reference is replaced; the existing node's timestamp and ttlMills are kept.
            node.ref = getReference(val);
            offer(node.times.get(), node.node);
        } else {
            // The old value was collected: the new one takes a fresh node, entering bucket 1.
            cache.put(key, node = new Node<>(key, getReference(val), ttlMills));
            offer(node.times.incrementAndGet(), node.node);
        }
    }

    @Override
    public boolean containsKey(K key) {
        return cache.containsKey(key);
    }

    private K poll() {
        Integer firstKey;
        try {
            firstKey = times.firstKey();
        } catch (NoSuchElementException e) {
            return null;
        }
        // Within the lowest bucket, the node after head is the earliest offered, since offer
        // inserts before tail.
        return poll(firstKey, times.get(firstKey).head.next());
    }

    @Override
    public int size() {
        // Counting also purges, so the result excludes expired and collected entries and costs a
        // pass over the whole map.
        int size = 0;
        long millis = System.currentTimeMillis();
        for (Map.Entry<K, Node<K, V>> kv : cache.entrySet()) {
            Node<K, V> node = kv.getValue();
            // ttlMills counts from the node's creation time; zero or negative means no expiry.
            if (node.ref != null && !node.ref.isEnqueued() && (node.ttlMills <= 0 || millis - node.timestamp <= node.ttlMills)) {
                ++size;
            } else {
                poll(node.times.get(), node.node);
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
        poll(node.times.get(), node.node);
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
            poll(v.times.get(), v.node);
            if (v.ref != null) {
                v.ref.clear();
            }
        });
        cache.clear();
        times.clear();
    }

    private static final class Node<K, V> {
        private final ConcurrentLDNode<K> node;
        private final long timestamp;
        private final AtomicInteger times;
        private Reference<V> ref;
        private final long ttlMills;

        private Node(K key, Reference<V> ref, long ttlMills) {
            this.node = ConcurrentLDNode.of(key);
            this.timestamp = System.currentTimeMillis();
            this.times = new AtomicInteger();
            this.ref = ref;
            this.ttlMills = ttlMills;
        }
    }

    private static class HT<K> {
        private final ConcurrentLDNode<K> head;
        private final ConcurrentLDNode<K> tail;

        private HT() {
            this.head = this.tail = ConcurrentLDNode.of(null);
            this.head.next(this.tail);
            this.tail.prev(this.head);
        }
    }
}

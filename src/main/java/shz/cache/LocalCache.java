/*
 * Base for the local caches, holding the reference strength and optional queue used by subclasses.
 * getReference wraps values in a WeakReference for WEAK and a SoftReference for any other type,
 * registering each with the queue, and keys(predicate) filters a snapshot taken from keys().
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class LocalCache<K, V> implements Cache<K, V> {

    private final RefType refType;
    protected ReferenceQueue<? super V> queue;

    protected LocalCache(RefType refType, ReferenceQueue<? super V> queue) {
        this.refType = refType;
        this.queue = queue;
    }

    protected final Reference<V> getReference(V val) {
        return refType == RefType.WEAK ? new WeakReference<>(val, queue) : new SoftReference<>(val, queue);
    }

    @Override
    public Set<K> keys(Predicate<K> predicate) {
        return keys().stream().filter(predicate).collect(Collectors.toSet());
    }
}

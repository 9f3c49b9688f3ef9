/*
 * Keeps one lazily built object behind a reference made by the inherited getReference, of the kind
 * given by refType, with SOFT as the default. get builds the object on first use and rebuilds it
 * once the referent has been cleared, and clear forces that rebuild. Key-based cache operations
 * are rejected.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import shz.PRException;
import shz.msg.ServerFailure;

/**
 * 内存敏感对象
 * @param <E>
 */
public final class SingleCache<E> extends LocalCache<Void, E> {
    private final Supplier<Reference<E>> supplier;
    private Reference<E> ref;

    /**
     * 按引用类型持有对象引用，对象已经被回收时会创建对象引用替换原有失效的引用
     * @param supplier 创建对象方法
     */
    public SingleCache(RefType refType, Supplier<E> supplier, ReferenceQueue<? super E> queue) {
        super(refType, queue);
        // Wraps each new object as it is created, so get only ever stores a fresh reference.
        this.supplier = () -> getReference(supplier.get());
    }

    public SingleCache(RefType refType, Supplier<E> supplier) {
        this(refType, supplier, null);
    }

    public SingleCache(Supplier<E> supplier) {
        this(RefType.SOFT, supplier, null);
    }

    public E get() {
        // A cleared referent was collected, whether or not a queue was given.
        if (ref == null || ref.get() == null)
            ref = supplier.get();
        return ref.get();
    }

    public E getNonNull() {
        // Throws NullPointerException when the supplier yields null.
        return Objects.requireNonNull(get());
    }

    @Override
    public E get(Void key) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public void put(Void key, E val, long ttlMills) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public boolean containsKey(Void key) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public int size() {
        // Reports 1 even before the first get has built anything.
        return 1;
    }

    @Override
    public Set<Void> keys() {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public void delete(Void key) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public void clear() {
        if (ref == null)
            return;
        // Clears the referent but keeps ref, so the next get sees null and builds a replacement.
        ref.clear();
    }
}

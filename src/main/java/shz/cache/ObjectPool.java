package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import shz.PRException;
import shz.linked.ConcurrentLDNode;
import shz.msg.ServerFailure;

/**
 * 对象池
 * @param <E>
 */
@SuppressWarnings("unchecked")
public final class ObjectPool<E> extends LocalCache<Void, E> {
    /**
     * Each new object is wrapped in a reference of the pool's RefType, so idle objects can be
     * reclaimed by the garbage collector under memory pressure.
     */
    private final Supplier<Reference<E>> supplier;
    private final Consumer<E> closeFun;
    private final int capacity, maxIdle;
    private final AtomicInteger
            size, idle;
    private final ConcurrentLDNode<Reference<E>>
            head, tail;

    /**
     * 创建对象池，按引用类型持有对象引用
     * @param supplier 创建方法
     * @param closeFun 释放方法
     * @param capacity 容量
     * @param maxIdle 最大空闲数
     */
    public ObjectPool(
            Supplier<E> supplier,
            Consumer<E> closeFun,
            int capacity,
            int maxIdle,
            RefType refType,
            ReferenceQueue<? super E> queue
    ) {
        super(refType, queue);
        this.supplier = () -> getReference(supplier.get());
        this.closeFun = closeFun;
        this.capacity = capacity;
        this.maxIdle = maxIdle;
        this.size = new AtomicInteger(maxIdle);
        this.idle = new AtomicInteger(maxIdle);
        this.head = this.tail = ConcurrentLDNode.of(null);
        this.head.next(tail);
        this.tail.prev(head);
        // 提前准备一定量的可用object，先做为引用加入对象池
        for (int i=0;i < maxIdle;++i)
            this.head.addNext(ConcurrentLDNode.of(this.supplier.get()));
    }

    public ObjectPool(Supplier<E> supplier, int maxIdle, RefType refType, ReferenceQueue<? super E> queue) {
        this(supplier, e -> {}, Integer.MAX_VALUE, maxIdle, refType, queue);
    }

    public ObjectPool(Supplier<E> supplier, int maxIdle) {
        this(supplier, maxIdle, RefType.SOFT, null);
    }

    public ObjectPool(Supplier<E> supplier) {
        this(supplier, 64);
    }
    
    /**
     * Release runs in finally, so the object returns to the pool even if func throws. A null from
     * get is passed to func unchanged and, not being the pool's, is not released.
     */
    public <T> T apply(Function<E, T> func) {
        E e = get();
        T t;
        try {
            t = func.apply(e);
        } finally {
            if (e != null)
                release(e);
        }
        return t;
    }

    /**
     * 从对象池获取对象
     * @return
     */
    public E get() {
        ConcurrentLDNode<Reference<E>> node;
        // 尝试从对象池获取空闲的对象
        if ((node = head.next()) == tail) // 没有空闲的对象
            // 尝试创建对象
            return get0(create());
        // Another thread may take the same node first and make the CAS fail. Wait briefly, then
        // retry with the current first node, creating a new object if the list emptied in the
        // meantime.
        while (!poll(node)) { // cas获取对象
            sleep();
            if ((node = head.next()) == tail)
                return get0(create());
        }
        idle.decrementAndGet();
        // A cleared referent was collected, whether or not a queue was given. That object no
        // longer counts toward size, and a replacement is created.
        E e;
        if (node.val != null && (e = node.val.get()) != null)
            return e;
        // 对象已经被回收
        size.decrementAndGet();
        if (node.val != null)
            closeFun.accept(node.val.get());
        return get0(create());
    }

    /**
     * A null node means create refused because size reached capacity, so get() returns null in
     * that case.
     */
    private E get0(ConcurrentLDNode<Reference<E>> node) {
        if (node == null)
            return null;
        return node.val.get();
    }

    /**
     * 创建对象
     * @return
     */
    private ConcurrentLDNode<Reference<E>> create() {
        // Checked outside the lock to avoid locking when full, and again inside because another
        // thread may raise size in between.
        if (size.get() >= capacity)
            return null;
        synchronized (this) {
            if (size.get() >= capacity)
                return null;
            size.incrementAndGet();
            return ConcurrentLDNode.of(supplier.get());
        }
    }

    /**
     * 获取后释放，不能让外界感知到
     * @param e
     */
    public void release(E e) {
        // Only up to maxIdle released objects are kept. Beyond that the object is dropped and size
        // shrinks, so create may build a replacement later.
        if (idle.get() < maxIdle) { // 释放进入对象池
            idle.incrementAndGet();
            head.addNext(ConcurrentLDNode.of(getReference(e)));
        } else
            size.decrementAndGet(); // 抛弃
    }

    boolean poll(ConcurrentLDNode<Reference<E>> node) {
        ConcurrentLDNode<Reference<E>> prev, next;
        // Unlinking succeeds only if node is still prev's successor. The back link is set only
        // after winning the CAS.
        if (!(prev = node.prev()).casNext(node, (next = node.next())))
            return false;
        next.prev(prev);
        return true;
    }

    void sleep() {
        try {
            // Interruption is swallowed, and the retry loop in get continues.
            TimeUnit.MICROSECONDS.sleep(500L);
        } catch (InterruptedException e) {
            
        }
    }

    /**
     * 获取过程不能让外界感知到
     * @param consumer
     */
    public void accept(Consumer<E> consumer) {
        apply(t -> {
            consumer.accept(t);
            return null;
        });
    }

    @Override
    public E get(Void key) {
        // Key-based operations are unsupported because the pool has no keys.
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
        return size.get();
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
        // Runs closeFun on each idle object, with null if its referent was collected, then empties
        // the list. The size and idle counters drop with them.
        ConcurrentLDNode<Reference<E>> node = head.next();
        while (node != tail) {
            if (node.val != null)
                closeFun.accept(node.val.get());
            idle.decrementAndGet();
            size.decrementAndGet();
            node = node.next();
        }
        head.next(tail);
        tail.prev(head);
    }
}

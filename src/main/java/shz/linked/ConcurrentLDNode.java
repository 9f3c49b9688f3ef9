/*
 * Nodes form a circular list: a sentinel whose next and prev point to itself stands for an empty
 * list, and addNext or addPrev splice a node beside a linked one. LOCK is static, so every node of
 * every list shares one monitor, and operations on unrelated lists wait on each other. The fields
 * are volatile, so next() and prev() read the latest links without the lock, while the setters
 * next(..) and prev(..) write without taking it.
 */
package shz.linked;

/**
 * Node of a doubly linked list that several threads share. Links change under one lock, so an
 * insert, an unlink or a compare-and-set never sees another half done.
 */
public final class ConcurrentLDNode<T> {
    private static final Object LOCK = new Object();

    public final T val;
    private volatile ConcurrentLDNode<T> next, prev;

    private ConcurrentLDNode(T val) {
        this.val = val;
    }

    public static <T> ConcurrentLDNode<T> of(T val) {
        return new ConcurrentLDNode<>(val);
    }

    public ConcurrentLDNode<T> next() {
        return next;
    }

    public void next(ConcurrentLDNode<T> next) {
        this.next = next;
    }

    public ConcurrentLDNode<T> prev() {
        return prev;
    }

    public void prev(ConcurrentLDNode<T> prev) {
        this.prev = prev;
    }

    /**
     * 在当前节点之后插入
     */
    public void addNext(ConcurrentLDNode<T> node) {
        synchronized (LOCK) {
            // This node must already be linked: with next still null, next.prev throws
            // NullPointerException. On a lone sentinel s, both of node's links and both of s's
            // links end up pointing between s and node.
            node.prev = this;
            node.next = next;
            next.prev = node;
            next = node;
        }
    }

    /**
     * 在当前节点之前插入
     */
    public void addPrev(ConcurrentLDNode<T> node) {
        synchronized (LOCK) {
            node.next = this;
            node.prev = prev;
            prev.next = node;
            prev = node;
        }
    }

    /**
     * 将当前节点移出链表；未链接的节点与只链接自身的哨兵节点保持不变
     */
    public void poll() {
        synchronized (LOCK) {
            // A null next means never linked or already polled, so a second poll does nothing.
            if (next == null || next == this) {
                return;
            }
            prev.next = next;
            next.prev = prev;
            next = prev = null;
        }
    }

    public boolean casNext(ConcurrentLDNode<T> expect, ConcurrentLDNode<T> update) {
        synchronized (LOCK) {
            // Compares by reference and changes only this.next; the prev links of expect and
            // update are left as they were.
            if (next != expect) {
                return false;
            }
            next = update;
            return true;
        }
    }
}

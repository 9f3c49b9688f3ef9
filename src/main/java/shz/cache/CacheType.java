package shz.cache;

/**
 * 本地缓存类型
 */
public enum CacheType {
    /**
     * 使用{@link java.util.concurrent.ConcurrentHashMap}自己实现的缓存
     */
    MAP,
    /**
     * 借助链表与{@link java.util.concurrent.ConcurrentHashMap}自己实现的LRU缓存，淘汰最久未使用的一个
     */
    LRU,
    /**
     * 借助链表与{@link java.util.concurrent.ConcurrentHashMap}自己实现的LFU缓存，淘汰使用次数最少的一个
     */
    LFU
}

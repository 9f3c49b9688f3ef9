/*
 * Holds one cache operation's settings in public mutable fields with no checks; unset fields keep
 * Java defaults, null for references and zero for numbers.
 */
package shz.cache;

import java.util.concurrent.TimeUnit;

/**
 * 缓存操作参数，由{@link CacheManager#cacheParam}根据方法注解生成
 */
public class CacheParam {
    public CacheOperate operate;
    public String name;
    public String key;
    public CacheType cacheType;
    public RefType refType;
    public int capacity;
    public long time;
    public TimeUnit unit;
    public long timeoutMills;
    public int nullKeySeconds;
    public int keySize;
    /**
     * 缓存剩余存活时间不超过该值时刷新（毫秒），非正数表示不刷新
     */
    public long ttlFlushMills;
}

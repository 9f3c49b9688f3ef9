/*
 * Implements the CacheManager hooks against in-process caches kept in static maps, so every
 * manager instance shares them. cacheParam turns a Cacheable or DelCache annotation into a
 * CacheParam, and localCache creates one cache per name on first use. The Bloom filter map screens
 * keys, and the possible-null and null-key maps record, per cache name, keys whose results are
 * empty. after stores a non-empty read result or deletes the key named by a delete call.
 */
package shz.cache;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;

import shz.PRException;
import shz.core.NullHelp;
import shz.model.BloomFilter;
import shz.msg.ServerFailure;

public class LocalCacheManager extends CacheManager {

    protected static final Map<String, LocalCache<String, Object>> CACHE = new ConcurrentHashMap<>(128);
    /**
     * Maps cache name to key to the time that key was marked null; isNull drops entries older than
     * nullKeySeconds.
     */
    protected static final Map<String, ConcurrentSkipListMap<String, Long>> NULL_CACHE = new ConcurrentHashMap<>(128);
    protected static final Map<String, Set<String>> POSSIBLE_NULL_CACHE = new ConcurrentHashMap<>(128);
    protected static final Map<String, BloomFilter> BLOOM_FILTER_CACHE = new ConcurrentHashMap<>(128);

    @Override
    protected final boolean isGet(CacheParam param) {
        return param.operate == Lco.GET;
    }

    @Override
    protected final boolean isNull(CacheParam param) {
        ConcurrentSkipListMap<String, Long> keyTimeMap = NULL_CACHE.get(param.name);
        if (NullHelp.nonEmpty(keyTimeMap)) {
            // Example: nullKeySeconds 120 gives max = now - 120000, so keys marked more than two
            // minutes ago are pruned.
            long max = System.currentTimeMillis() - param.nullKeySeconds * 1000;
            keyTimeMap.values().removeIf(time -> time < max);
        }
        // A name whose keys have all aged out is removed, so the map keeps no empty entries.
        if (NullHelp.isEmpty(keyTimeMap)) {
            NULL_CACHE.remove(param.name);
            return false;
        }
        return keyTimeMap.containsKey(param.key);
    }

    @Override
    protected final Object get(CacheParam param) {
        return localCache(param).get(param.key);
    }

    protected final LocalCache<String, Object> localCache(CacheParam param) {
        // The first call for a name fixes the cache type and capacity; later calls with other
        // annotation settings get the existing cache.
        return CACHE.computeIfAbsent(param.name, k -> {
            switch (param.cacheType) {
                case MAP:
                    return new MapCache<>(param.capacity, param.refType);
                case LRU:
                    return new LruCache<>(param.capacity, param.refType);
                case LFU:
                    return new LfuCache<>(param.capacity, param.refType);
                default:
                    throw PRException.of(ServerFailure.UnsupportedOperationException);
            }
        });
    }

    @Override
    protected final boolean notMatch(CacheParam param) {
        // True only when keySize is positive and this name's filter does not report the key; the
        // filter is built once per name and passed through initBloomFilter.
        return param.keySize > 0 && !BLOOM_FILTER_CACHE.computeIfAbsent(param.name, k -> {
            BloomFilter bloomFilter = BloomFilter.of(param.keySize);
            initBloomFilter(k, bloomFilter);
            return bloomFilter;
        }).exists(param.key);
    }

    /**
     * Hook run once when a name's filter is created; it does nothing here.
     */
    protected void initBloomFilter(String name, BloomFilter bloomFilter) {
    }

    @Override
    protected final boolean setPossibleNull(CacheParam param) {
        // Double-checked insert under the lock shared by all managers so only one caller per key
        // gets true.
        Set<String> possibleKey = POSSIBLE_NULL_CACHE.computeIfAbsent(param.name, k -> ConcurrentHashMap.newKeySet());
        if (possibleKey.contains(param.key)) {
            return false;
        }
        synchronized (POSSIBLE_NULL_CACHE) {
            possibleKey = POSSIBLE_NULL_CACHE.computeIfAbsent(param.name, k -> ConcurrentHashMap.newKeySet());
            if (possibleKey.contains(param.key)) {
                return false;
            }
            possibleKey.add(param.key);
            return true;
        }
    }

    @Override
    protected final void setNull(CacheParam param) {
        NULL_CACHE.computeIfAbsent(param.name, k -> new ConcurrentSkipListMap<>(Comparator.comparing(Function.identity()))).put(param.key, System.currentTimeMillis());
    }

    @Override
    protected final void removePossibleNull(CacheParam param) {
        // Takes the same lock as setPossibleNull, so a removal cannot interleave with its
        // check-then-add, and drops the name once its set is empty.
        synchronized (POSSIBLE_NULL_CACHE) {
            Set<String> possibleKey = POSSIBLE_NULL_CACHE.get(param.name);
            if (NullHelp.nonEmpty(possibleKey)) {
                possibleKey.remove(param.key);
            }
            if (NullHelp.isEmpty(possibleKey)) {
                POSSIBLE_NULL_CACHE.remove(param.name);
            }
        }
    }

    @Override
    protected final void after(CacheParam param, Object response) {
        if (isGet(param)) {
            // Results that responseIsEmpty rejects are not stored.
            if (responseIsEmpty(response)) {
                return;
            }
            LocalCache<String, Object> localCache = localCache(param);
            if (param.time > 0) {
                // time is converted with its unit: time 5 with SECONDS gives a TTL of 5000 ms. A
                // non-positive time takes the two-argument put.
                localCache.put(param.key, response, param.unit.toMillis(param.time));
            } else {
                localCache.put(param.key, response);
            }
        } else {
            // 删除时缓存可能尚未创建，且删除参数不含缓存类型
            LocalCache<String, Object> localCache = param.name == null ? null : CACHE.get(param.name);
            if (localCache != null) {
                localCache.delete(param.key);
            }
        }
    }

    @Override
    protected final CacheParam cacheParam(Method method, Object[] args) {
        Cacheable cacheable = method.getAnnotation(Cacheable.class);
        // Cacheable is checked first, so a method carrying both annotations is treated as a read;
        // a method with neither yields null.
        if (cacheable != null) {
            CacheParam cacheParam = new CacheParam();
            cacheParam.operate = Lco.GET;
            cacheParam.cacheType = cacheable.cacheType();
            cacheParam.refType = cacheable.refType();
            cacheParam.name = cacheable.name();
            cacheParam.capacity = cacheable.capacity();
            cacheParam.time = cacheable.time();
            cacheParam.unit = cacheable.unit();
            cacheParam.timeoutMills = cacheable.timeoutMills();
            cacheParam.nullKeySeconds = cacheable.nullKeySeconds();
            cacheParam.keySize = cacheable.keySize();
            cacheParam.key = Cache.generateKey("", args, method.getParameters(), CacheKey.class, CacheKey::keys);
            return cacheParam;
        }
        DelCache delCache = method.getAnnotation(DelCache.class);
        if (delCache == null) {
            return null;
        }
        CacheParam cacheParam = new CacheParam();
        cacheParam.operate = Lco.DEL;
        cacheParam.name = delCache.name();
        cacheParam.key = Cache.generateKey("", args, method.getParameters(), CacheKey.class, CacheKey::keys);
        return cacheParam;
    }

}

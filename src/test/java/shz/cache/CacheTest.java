/*
 * Checks the local caches' eviction, expiry and default methods, and ObjectPool and SingleCache
 * reuse, including after a GC may have cleared weak references.
 */
package shz.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CacheTest {

    @Test
    void lruEvictsLeastRecentlyUsed() {
        LruCache<String, String> cache = new LruCache<>(2);
        cache.put("a", "A");
        cache.put("b", "B");
        cache.get("a");
        cache.put("c", "C");
        // Reading a made it the most recent, so adding c over capacity 2 evicted b.
        assertEquals(Set.of("a", "c"), cache.keys());
    }

    @Test
    void lfuEvictsLeastUsed() {
        LfuCache<String, String> cache = new LfuCache<>(2);
        cache.put("a", "A");
        cache.put("b", "B");
        cache.get("a");
        cache.get("a");
        cache.put("c", "C");
        // a was read twice and b never, so b had the lowest use count and was evicted.
        assertEquals(Set.of("a", "c"), cache.keys());
    }

    @Test
    void mapCacheOperations() {
        MapCache<String, String> cache = new MapCache<>(8);
        cache.put("a1", "A1");
        cache.put("a2", "A2");
        cache.put("b", "B");
        assertEquals("A1", cache.get("a1"));
        assertEquals(3, cache.size());
        // The predicate sees only keys: a1 and a2 match, b does not.
        assertEquals(Set.of("a1", "a2"), cache.keys(k -> k.startsWith("a")));
        cache.delete("a1");
        assertNull(cache.get("a1"));
        cache.clear();
        assertEquals(0, cache.size());
    }

    @Test
    void cacheDefaults() {
        MapCache<String, String> cache = new MapCache<>(8);
        cache.put("a1", "A1");
        cache.put("a2", "A2");
        cache.put("b", "B");
        // delete with a predicate removes every matching key, here a1 and a2, leaving b.
        cache.delete(k -> k.startsWith("a"));
        assertEquals(Set.of("b"), cache.keys());

        AtomicInteger runs = new AtomicInteger();
        assertNull(cache.computeIfAbsent("c", k -> null));
        // A null from the loader is returned but not stored.
        assertFalse(cache.containsKey("c"));
        assertEquals("C1", cache.computeIfAbsent("c", k -> "C" + runs.incrementAndGet()));
        assertEquals("C1", cache.computeIfAbsent("c", k -> "C" + runs.incrementAndGet()));
        // The second call found C1 and skipped its loader, so it ran once.
        assertEquals(1, runs.get());
    }

    @Test
    void objectPoolReusesReleasedAndStopsAtCapacity() {
        ObjectPool<StringBuilder> pool = new ObjectPool<>(StringBuilder::new, sb -> {
        }, 2, 1, RefType.SOFT, null);
        StringBuilder first = pool.get();
        pool.get();
        // Both objects are out and the pool creates no more, so get returns null and apply yields
        // null too.
        assertNull(pool.get());
        assertNull(pool.apply(sb -> sb));
        pool.release(first);
        // The released builder is handed out again; size counts both objects the pool made,
        // including those out.
        assertSame(first, pool.get());
        assertEquals(2, pool.size());
    }

    @Test
    void expiredEntryReadsAsAbsent() throws InterruptedException {
        List<Cache<String, String>> caches = List.of(new MapCache<>(8), new LruCache<>(8), new LfuCache<>(8));
        for (Cache<String, String> cache : caches) {
            cache.put("a", "A", 50);
        }
        // After 120 ms the 50 ms lifetime given to put has passed, so every implementation must
        // report a miss.
        Thread.sleep(120);
        for (Cache<String, String> cache : caches) {
            assertNull(cache.get("a"), cache.getClass().getSimpleName());
            assertFalse(cache.containsKey("a"), cache.getClass().getSimpleName());
        }
    }

    @Test
    void collectedWeakReferentIsReplaced() {
        SingleCache<Object> single = new SingleCache<>(RefType.WEAK, Object::new);
        single.get();
        ObjectPool<StringBuilder> pool = new ObjectPool<>(StringBuilder::new, 2, RefType.WEAK, null);
        WeakReference<Object> probe = new WeakReference<>(new Object());
        // Calls System.gc up to 20 times until the probe's referent is cleared, a sign that a
        // collection ran and may have cleared the weak referents too.
        for (int i = 0; i < 20 && probe.get() != null; ++i) {
            System.gc();
        }
        // Whether or not the old referent was collected, get must hand out an object, never null.
        assertNotNull(single.get());
        single.clear();
        assertNotNull(single.get());
        assertNotNull(pool.get());
        assertNotNull(pool.get());
    }

    @Test
    void objectPoolPoolsAgainAfterClear() {
        ObjectPool<StringBuilder> pool = new ObjectPool<>(StringBuilder::new, sb -> {
        }, 2, 2, RefType.SOFT, null);
        StringBuilder a = pool.get(), b = pool.get();
        pool.release(a);
        pool.release(b);
        pool.clear();
        // After clear, get still creates an object, and the release that follows is reused by the
        // next get.
        StringBuilder c = pool.get();
        assertNotNull(c);
        pool.release(c);
        assertSame(c, pool.get());
    }
}

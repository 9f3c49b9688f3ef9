/*
 * Drives LocalCacheManager.execute with a loader that counts how often a call reaches the real
 * method body, then checks which calls the cache absorbs. The cases cover repeat hits, refusing a
 * void method, the age limit on null results, failures left uncached, and the possible-null marker
 * shared between two manager instances.
 */
package shz.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import shz.PRException;

class LocalCacheManagerTest {

    static class Repository {
        @Cacheable(name = "manager-find")
        String find(@CacheKey Long id) {
            return "value " + id;
        }

        @Cacheable(name = "manager-maybe", nullKeySeconds = 1)
        String maybe(@CacheKey String id) {
            return null;
        }

        @Cacheable(name = "manager-touch")
        void touch(@CacheKey Long id) {
        }
    }

    private final LocalCacheManager manager = new LocalCacheManager();
    private final AtomicInteger runs = new AtomicInteger();

    /**
     * The loader increments runs and invokes the real method on a new Repository, so runs tells
     * how many calls got past the cache.
     */
    private Object call(Method method, Object... args) {
        return manager.execute(method, args, a -> {
            runs.incrementAndGet();
            try {
                return method.invoke(new Repository(), a);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void equalCallsRunTheBodyOnce() throws Exception {
        Method find = Repository.class.getDeclaredMethod("find", Long.class);
        assertEquals("value 1", call(find, 1L));
        assertEquals("value 1", call(find, 1L));
        // The second equal call was served from the cache.
        assertEquals(1, runs.get());
    }

    @Test
    void voidCacheableIsRefused() throws Exception {
        Method touch = Repository.class.getDeclaredMethod("touch", Long.class);
        assertThrows(PRException.class, () -> call(touch, 1L));
        // The void method is refused before the loader runs, so runs stays 0.
        assertEquals(0, runs.get());
    }

    @Test
    void everyNullRecordOlderThanNullKeySecondsIsDropped() throws Exception {
        Method maybe = Repository.class.getDeclaredMethod("maybe", String.class);
        call(maybe, "b");
        Thread.sleep(600);
        call(maybe, "a");
        Thread.sleep(600);
        call(maybe, "b");
        // b is recorded as null at about 0 s and a at 0.6 s; at 1.2 s b's record is over
        // nullKeySeconds old, so the body runs a third time although the newer record for a
        // remains.
        assertEquals(3, runs.get());
    }

    @Test
    void failedCallIsNotCachedAsNull() throws Exception {
        Method find = Repository.class.getDeclaredMethod("find", Long.class);
        assertThrows(PRException.class, () -> manager.execute(find, new Object[]{2L}, a -> {
            throw new IllegalStateException("down");
        }));
        // The thrown loader left no entry, so this call runs the real body and returns value 2.
        assertEquals("value 2", call(find, 2L));
    }

    @Test
    void onlyOneCallerAcrossManagersHoldsThePossibleNullMarker() throws Exception {
        LocalCacheManager[] managers = {manager, new LocalCacheManager()};
        CyclicBarrier barrier = new CyclicBarrier(2);
        AtomicInteger held = new AtomicInteger();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; ++t) {
            LocalCacheManager m = managers[t];
            threads[t] = new Thread(() -> {
                // Both threads meet at the barrier before each round, then race two managers for
                // the same name and key; held must equal the round count, one holder per key.
                for (int i = 0; i < 2000; ++i) {
                    CacheParam param = new CacheParam();
                    param.name = "manager-marker";
                    param.key = ":" + i;
                    try {
                        barrier.await();
                    } catch (Exception e) {
                        return;
                    }
                    if (m.setPossibleNull(param)) {
                        held.incrementAndGet();
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(2000, held.get());
    }
}

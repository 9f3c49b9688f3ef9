package shz.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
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
        assertEquals(1, runs.get());
    }

    @Test
    void voidCacheableIsRefused() throws Exception {
        Method touch = Repository.class.getDeclaredMethod("touch", Long.class);
        assertThrows(PRException.class, () -> call(touch, 1L));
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
        assertEquals(3, runs.get());
    }
}

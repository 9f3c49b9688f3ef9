/*
 * Pins the key format CacheKeyBuilder.of(prefix).append(..).key() produces: parts follow the
 * prefix, separated by ':', and values inside a part are joined with '-'.
 */
package shz.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class CacheKeyBuilderTest {

    static class User {
        Long id = 1L;
        String name = "tom";
        int age = 20;
    }

    @Test
    void keysForEntityListArrayAndPlainValue() {
        // Entity parts come out in field-name order whatever order is asked: chosen id and name
        // give 1-tom, and all fields age, id, name give 20-1-tom; the list keeps its order 3-1.
        String key = CacheKeyBuilder.of("k")
                .append(new User(), "name", "id")
                .append(new User())
                .append(List.of(3, 1))
                .append(new String[]{"x", "y"})
                .append(5)
                .append(null)
                .key();
        assertEquals("k:1-tom:20-1-tom:3-1:x-y:5:null", key);
    }

    @Test
    void longKeyBecomesDigest() {
        // 300 copies joined by '-' make a 599-char part, long enough that the key becomes the
        // prefix plus a 32-char lowercase hex digest.
        String key = CacheKeyBuilder.of("k").append(Collections.nCopies(300, "a")).key();
        assertTrue(key.matches("k:[0-9a-f]{32}"), key);
    }

    @Test
    void setOfNumbersIsSortedByStringForm() {
        // HashSet iteration order is unspecified, so the set's values are sorted, unlike the list
        // above, which kept 3-1.
        assertEquals("p:1-3", CacheKeyBuilder.of("p").append(new HashSet<>(List.of(3, 1))).key());
    }
}

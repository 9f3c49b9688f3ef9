/*
 * Collects a stream into a presized ArrayList.
 */
package shz.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToList {
    private ToList() {
        throw new IllegalStateException();
    }

    /**
     * @param initialCapacity 列表初始容量
     */
    public static <T> List<T> explicitCollect(Stream<? extends T> stream, int initialCapacity) {
        // The supplier builds a new ArrayList each time the collector asks; a negative
        // initialCapacity makes ArrayList throw IllegalArgumentException.
        return stream.collect(Collectors.toCollection(() -> new ArrayList<>(initialCapacity)));
    }
}

/*
 * Uses double hashing: a key sets HASHES bits at h1 + i*h2 mod size, with h1 from String.hashCode
 * and h2 from FNV-1a, and exists is true only if all of them are set. Bits are never cleared, so
 * keys cannot be removed; both methods lock the instance.
 */
package shz.model;

import java.util.BitSet;

/**
 * 布隆过滤器：不存在的key一定判断为不存在，约1%的误判率
 */
public final class BloomFilter {
    private static final int HASHES = 7;

    private final BitSet bits;
    private final int size;

    private BloomFilter(int size) {
        this.bits = new BitSet(size);
        this.size = size;
    }

    /**
     * @param expectedKeys 预计key数量
     */
    public static BloomFilter of(int expectedKeys) {
        // About 9.6 bits a key with 7 hashes gives a 1% false positive rate.
        return new BloomFilter(Math.max(64, (int) Math.ceil(expectedKeys * 9.6)));
    }

    public synchronized void add(String key) {
        int h1 = key.hashCode(), h2 = hash2(key);
        for (int i = 0; i < HASHES; ++i) {
            // The sum may overflow to a negative int; floorMod still maps it into 0..size-1, e.g.
            // floorMod(-3, 64) = 61.
            bits.set(Math.floorMod(h1 + i * h2, size));
        }
    }

    public synchronized boolean exists(String key) {
        int h1 = key.hashCode(), h2 = hash2(key);
        for (int i = 0; i < HASHES; ++i) {
            if (!bits.get(Math.floorMod(h1 + i * h2, size))) {
                return false;
            }
        }
        return true;
    }

    /**
     * FNV-1a over the chars, a second hash apart from String.hashCode.
     */
    private static int hash2(String key) {
        int h = 0x811c9dc5;
        for (int i = 0; i < key.length(); ++i) {
            h = (h ^ key.charAt(i)) * 0x01000193;
        }
        // Setting the low bit keeps h2 odd and never zero, so the seven probes do not all fall on
        // h1.
        return h | 1;
    }
}

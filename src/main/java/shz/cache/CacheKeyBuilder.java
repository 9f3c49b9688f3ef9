package shz.cache;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shz.core.AccessibleHelp;
import shz.core.Coder;
import shz.core.NullHelp;
import shz.core.PropHelp;
import shz.core.ToList;

/**
 * @apiNote 根据对象属性生成key
 **/
public final class CacheKeyBuilder {
    StringBuilder sb;

    private CacheKeyBuilder(int capacity) {
        this.sb = new StringBuilder(capacity);
    }

    public static CacheKeyBuilder of(String key, int capacity) {
        CacheKeyBuilder cacheKeyBuilder = new CacheKeyBuilder(key.length() + capacity);
        cacheKeyBuilder.sb.append(key);
        return cacheKeyBuilder;
    }

    public static CacheKeyBuilder of(String key) {
        return of(key, 100);
    }

    /**
     * @apiNote 根据对象属性生成key
     * 实体对象根据属性生成key
     * 集合对象,根据元素生成key
     * 数组对象,根据元素生成key
     */
    public CacheKeyBuilder append(final Object arg, String... keys) {
        // Every appended part is preceded by ":", including "null" parts.
        sb.append(":");
        if (NullHelp.isEmpty(arg)) {
            sb.append("null");
            return this;
        }
        //尝试字段反射
        Map<String, String> map = PropHelp.fieldValueMap(arg);
        if (map.isEmpty()) {
            if (arg instanceof Collection) {
                sb.append(generateKey((Collection) arg));
            } else if (arg instanceof Object[]) {
                sb.append(generateKey((Object[]) arg));
            } else if (arg instanceof Map) {
                sb.append("null");
            } else if (AccessibleHelp.isCommon(arg.getClass())) {
                sb.append(arg);
            } else {
                sb.append("null");
            }
            return this;
        }
        generateKey(sb, map, keys);
        return this;
    }

    static String generateKey(final Collection<?> collection) {
        List<?> list;
        // Lists keep their order; other collections are sorted by the Chinese collation of the
        // elements' string forms, so equal sets give the same key regardless of iteration order.
        if (collection instanceof List) {
            list = (List) collection;
        } else {
            list = ToList.explicitCollect(collection.stream()
                    .sorted(Comparator.comparing(String::valueOf, Collator.getInstance(Locale.CHINA))), collection.size());
        }
        StringBuilder sb = new StringBuilder(100);
        // Throws on an empty collection, since element 0 is read unconditionally.
        sb.append(list.get(0));
        int i = 1, size = list.size();
        while (i < size) {
            sb.append("-").append(list.get(i));
            ++i;
        }
        String s = sb.toString();
        // Joined keys longer than 200 characters are replaced by their MD5, e.g. 250 chars become
        // a fixed-length digest.
        return s.length() > 200 ? Coder.md5(s.getBytes()) : s;
    }

    static String generateKey(final Object[] collection) {
        StringBuilder sb = new StringBuilder(100);
        // Throws on an empty array; element order is kept.
        sb.append(collection[0]);
        int i = 1;
        while (i < collection.length) {
            sb.append("-").append(collection[i]);
            ++i;
        }
        String s = sb.toString();
        return s.length() > 200 ? Coder.md5(s.getBytes()) : s;
    }

    static void generateKey(StringBuilder sb, final Map<String, String> map, String... keys) {
        // Property names are sorted so the key does not depend on field order; a listed name
        // missing from the map appends "null".
        List<String> list = NullHelp.isEmpty(keys) ? new ArrayList<>(map.keySet()) : Arrays.asList(keys);
        list.sort(Collator.getInstance(Locale.CHINA));
        sb.append(map.get(list.get(0)));
        int i = 1, size = list.size();
        while (i < size) {
            sb.append("-").append(map.get(list.get(i)));
            ++i;
        }
    }

    /**
     * @apiNote 请注意，调用此函数后请不要继续再调用该实例的其他函数
     * 除此之外需要在调用所有append后调用
     */
    public String key() {
        // Clears the buffer, so any later append or key call throws NullPointerException.
        String key = sb.toString();
        sb = null;
        return key;
    }
}

package shz.cache;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import shz.core.NullHelp;

/**
 * @apiNote 缓存 接口
 **/
public interface Cache<K, V> {

    /**
     * @return 获取缓存，不存在时返回空
     * 存有null对象时返回
     */
    V get(K key);

    /**
     * 设置缓存
     *
     * @param ttlMills 存活时间，小于等于0表示永久存在
     */
    void put(K key, V val, long ttlMills);

    /**
     * 设置永久存在缓存
     */
    default void put(K key, V val) {
        // A ttl of 0 means the entry never expires.
        put(key, val, 0);
    }

    /**
     * @apiNote 是否存在缓存 true存在 false不存在
     */
    boolean containsKey(K key);

    /**
     * @return 缓存key数量，包含空对象
     */
    int size();

    /**
     * @return 无序key
     */
    Set<K> keys();

    /**
     * @return 无序key
     */
    Set<K> keys(Predicate<K> predicate);

    /**
     * @apiNote 删除单个缓存
     */
    void delete(K key);

    /**
     * @apiNote 删除缓存
     */
    default void delete(Set<K> keys) {
        if (NullHelp.isEmpty(keys)) {
            return;
        }
        keys.forEach(this::delete);
    }

    /**
     * @apiNote 删除缓存
     */
    default void delete(Predicate<K> predicate) {
        // Deletes a snapshot of matching keys; keys added after keys(predicate) returns are not
        // removed.
        delete(keys(predicate));
    }

    /**
     * @return 缓存过期时间
     */
    default long ttlMills(K key) {
        return 0;
    }

    /**
     * @apiNote 清除缓存
     */
    void clear();

    default V computeIfAbsent(K key,
                              Function<? super K, ? extends V> mappingFunction) {
        V v;
        // Lock-free read first; the lock is taken only on a miss, and the second get under it
        // keeps concurrent callers from all running the mapping function.
        if ((v = get(key)) == null) {
            V newValue;
            synchronized (this) {
                if ((v = get(key)) == null) {
                    // A null result is neither stored nor retried, so the next call for this key
                    // runs the function again.
                    if ((newValue = mappingFunction.apply(key)) != null) {
                        put(key, newValue);
                        return newValue;
                    }
                }
            }
        }
        return v;
    }

    /**
     * @apiNote 根据标注了注解的参数生成key，参数值经{@link CacheKeyBuilder}依次拼接
     * @param keysFun 从注解中取参与key运算的属性名
     */
    static <A extends Annotation> String generateKey(String prefix, Object[] args, Parameter[] parameters,
                                                     Class<A> annotationClass, Function<A, String[]> keysFun) {
        CacheKeyBuilder builder = CacheKeyBuilder.of(prefix);
        for (int i = 0; i < parameters.length; ++i) {
            A annotation = parameters[i].getAnnotation(annotationClass);
            if (annotation != null) {
                builder.append(args[i], keysFun.apply(annotation));
            }
        }
        return builder.key();
    }
}

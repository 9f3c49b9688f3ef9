package shz.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 指示该方法返回值需要缓存，且在下次访问时直接从缓存获取并直接返回
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cacheable {

    /**
     * 缓存类型（本地可用）
     */
    CacheType cacheType() default CacheType.MAP;

    /**
     * 引用类型（本地可用）
     */
    RefType refType() default RefType.SOFT;

    /**
     * 缓存名称
     */
    String name();

    /**
     * 缓存大小（本地可用）
     */
    int capacity() default 128;

    /**
     * 时长（若非正数则表示不设置过期时间），单位为{@link #unit}
     */
    long time() default 0;

    /**
     * 时长的时间单位，默认毫秒
     */
    TimeUnit unit() default TimeUnit.MILLISECONDS;

    /**
     * 超时时长（毫秒）
     */
    long timeoutMills() default 2000;

    /**
     * 空的key的保留时长（秒）
     */
    int nullKeySeconds() default 120;

    /**
     * 缓存key量参考值（防缓存穿透，默认值0表示不启用，本地可用）
     * 在启用本地缓存时，将使用该值初始化布隆过滤器
     */
    int keySize() default 0;
}

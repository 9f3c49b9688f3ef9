package shz.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @apiNote 缓存key 参数注解
 * 其作用是指定哪些参数作为key的组成
 * keys参数为空时，根据对象属性参与key运算
 * 使用方法：标注在参数上
 **/
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheKey {
    /**
     * @apiNote 基于属性哪些可以计算key
     */
    String[] keys() default {};

}

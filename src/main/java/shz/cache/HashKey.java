package shz.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @apiNote hash key 参数注解
 * 其作用是指定哪些参数作为key的组成
 * 使用方法：标注在参数上
 **/
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.SOURCE)
public @interface HashKey {
    /**
     * @apiNote 基于属性哪些可以计算key
     */
    String[] keys() default {};

}

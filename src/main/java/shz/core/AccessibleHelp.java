/*
 * Tells whether a class is a plain value type rather than an object with fields to walk.
 */
package shz.core;

import java.time.temporal.TemporalAccessor;
import java.util.Date;

public final class AccessibleHelp {
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * @return 是否为常用类型：基本类型及其包装类、字符串、数字、日期时间、枚举
     */
    public static boolean isCommon(Class<?> cls) {
        // Subtype checks admit classes such as StringBuilder, BigDecimal and LocalDate; Boolean
        // and Character are final, so == matches them exactly.
        return cls.isPrimitive()
                || CharSequence.class.isAssignableFrom(cls)
                || Number.class.isAssignableFrom(cls)
                || cls == Boolean.class
                || cls == Character.class
                || Date.class.isAssignableFrom(cls)
                || TemporalAccessor.class.isAssignableFrom(cls)
                || Enum.class.isAssignableFrom(cls);
    }
}

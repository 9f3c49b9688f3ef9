package shz.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import shz.PRException;

public final class PropHelp {
    private PropHelp() {
        throw new IllegalStateException();
    }

    /**
     * @return 实体对象的字段名 -> 字段值字符串；常用类型、集合、Map及数组返回空Map
     */
    public static Map<String, String> fieldValueMap(Object obj) {
        Map<String, String> map = new HashMap<>();
        // These values give an empty map, not their internal fields.
        if (obj == null || AccessibleHelp.isCommon(obj.getClass()) || obj instanceof Collection
                || obj instanceof Map || obj.getClass().isArray()) {
            return map;
        }
        // Fields of a subclass hide those of the same name in its superclasses; fields that cannot
        // be opened (those of JDK classes) are left out.
        for (Class<?> cls = obj.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                // Static and synthetic fields are skipped, the outer reference of an inner class
                // among them. A name already taken by a subclass field wins over the superclass
                // field.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                        && !map.containsKey(field.getName()) && field.trySetAccessible()) {
                    try {
                        // String.valueOf turns a null field into the text "null"; HashMap keeps no
                        // order.
                        map.put(field.getName(), String.valueOf(field.get(obj)));
                    } catch (IllegalAccessException e) {
                        throw PRException.of(e);
                    }
                }
            }
        }
        return map;
    }
}

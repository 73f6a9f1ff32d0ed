/*
 * Sets an object's fields by name, converting each incoming value to the field's declared type so
 * that database text or JSON values can fill an entity. getFields lists the candidate names, and
 * setFieldValue writes one field through reflection. Any failure is logged and swallowed, so a bad
 * value leaves only that field unchanged.
 */
package com.drarolia.burn.tool;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 按字段名给对象赋值（JSON 或数据库的值按字段类型转换）
 * </pre>
 */
public class ReflactHelper<T> {

    private T obj;

    public ReflactHelper(T obj) {
        this.obj = obj;
    }

    /**
     * 对象声明的实例字段名（不含静态字段）
     */
    public String[] getFields() {
        List<String> names = new ArrayList<String>();
        for (Field f : obj.getClass().getDeclaredFields()) {
            // getDeclaredFields lists this class alone, so inherited fields never appear; static
            // and synthetic fields are also left out.
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                continue;
            }
            names.add(f.getName());
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * 给字段赋值。value 可以是 String、Integer、Long、Double、Boolean、JSONObject、JSONArray
     * 或数据库读出的文本；无此字段或值无法转换时字段保持不变
     */
    public void setFieldValue(String name, Object value) {
        try {
            // An inherited or unknown name throws NoSuchFieldException here, which is logged, and
            // nothing is set.
            Field f = obj.getClass().getDeclaredField(name);
            // This allows writing private fields.
            f.setAccessible(true);
            f.set(obj, convert(f.getType(), value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object convert(Class<?> type, Object value) {
        if (value == null) {
            // Null clears a reference field but puts the zero value into a primitive, because
            // Field.set rejects null for primitives.
            return type.isPrimitive() ? defaultValue(type) : null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            // Text goes through BigDecimal so decimals are accepted and truncated, e.g. " 12.7 "
            // trims to 12.7 and becomes 12; non-numeric text throws, and the field keeps its
            // value.
            return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text(value)).intValue();
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text(value)).longValue();
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text(value));
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            // 数据库里存 1/0
            String s = text(value);
            // Only "true" in any case, or "1", gives true; "0", empty text or anything else gives
            // false.
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        // 其它类型（如 JSONObject、JSONArray 字段）原样赋值
        return value;
    }

    private static String text(Object value) {
        return value.toString().trim();
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0d;
        }
        return 0;
    }
}

// Stand-in helper for the Firebase Realtime Database client: converts between the app's objects
// and the JSON tree the way the client does (getters/public fields out, setters/public fields in).
package com.google.firebase.database;

import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ValueMapper {

    private static final Gson GSON = new Gson();

    private ValueMapper() {
    }

    /** getX()/isX() give "x" (leading capitals lowered), public fields keep their names. */
    static Map<String, Object> toMap(Object pojo) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        try {
            // Annotations such as @Exclude and @PropertyName are not looked at here, whereas the
            // client honours them when it serializes.
            for (Method m : pojo.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                        || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = m.getName();
                String property = null;
                if (name.startsWith("get") && name.length() > 3) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    property = name.substring(2);
                }
                if (property != null) {
                    out.put(propertyName(property), m.invoke(pojo));
                }
            }
            for (Field f : pojo.getClass().getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !out.containsKey(f.getName())) {
                    out.put(f.getName(), f.get(pojo));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize " + pojo.getClass().getName() + ": " + e);
        }
        return out;
    }

    private static String propertyName(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    /** What DataSnapshot.getValue() gives: maps ordered by key, integer-keyed maps as lists. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        List<String> keys = JsonTree.sortedKeys(map);
        int max = -1;
        for (String key : keys) {
            Integer i = JsonTree.asInt(key);
            if (i == null || i < 0) {
                max = -1;
                break;
            }
            max = Math.max(max, i);
        }
        if (max >= 0 && max < 2 * keys.size()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i <= max; i++) {
                list.add(toPlain(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (String key : keys) {
            out.put(key, toPlain(map.get(key)));
        }
        return out;
    }

    /** Turns a plain value (see toPlain) into the given type; maps fill POJOs through setters/public fields. */
    @SuppressWarnings("unchecked")
    static <T> T toObject(Object plain, Type type) {
        if (plain == null) {
            return null;
        }
        if (type instanceof Class) {
            Class<T> cls = (Class<T>) type;
            if (cls.isInstance(plain)) {
                return (T) plain;
            }
            if (plain instanceof Map && !cls.isPrimitive() && !cls.getName().startsWith("java.")) {
                return toPojo((Map<String, Object>) plain, cls);
            }
        }
        // Other conversions go through Gson, which can coerce a value (a number read into a
        // String, say) where the client throws a DatabaseException.
        return (T) GSON.fromJson(GSON.toJsonTree(plain), type);
    }

    private static <T> T toPojo(Map<String, Object> map, Class<T> cls) {
        try {
            Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            T obj = ctor.newInstance();
            Map<String, Method> setters = new LinkedHashMap<String, Method>();
            for (Method m : cls.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 1
                        && m.getName().startsWith("set") && m.getName().length() > 3) {
                    setters.put(propertyName(m.getName().substring(3)), m);
                }
            }
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Method setter = setters.get(e.getKey());
                if (setter != null) {
                    setter.invoke(obj, (Object) toObject(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                try {
                    Field f = cls.getField(e.getKey());
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.set(obj, toObject(e.getValue(), f.getGenericType()));
                    }
                } catch (NoSuchFieldException ignored) {
                    // The client also skips keys the class has no setter or field for.
                }
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize to " + cls.getName() + ": " + e);
        }
    }
}

// The backend replacement: small helpers over Gson's JSON tree, in which the state is kept.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Map;

final class Json {

    /** The API's date form, in the device's local time as the app writes it. */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private Json() {
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    static long toLong(String text) {
        try {
            return (long) Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static double toDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    /** The value as text, or null when absent or null. */
    static String str(JsonObject o, String key) {
        if (!has(o, key)) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String key) {
        String text = str(o, key);
        return text == null ? 0 : toDouble(text);
    }

    static long lng(JsonObject o, String key) {
        String text = str(o, key);
        return text == null ? 0 : toLong(text);
    }

    static boolean bool(JsonObject o, String key) {
        return "true".equalsIgnoreCase(str(o, key));
    }

    static JsonElement value(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        return new JsonPrimitive(v.toString());
    }

    /** obj("A", 1, "B", "x") gives {"A":1,"B":"x"}. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            o.add((String) pairs[i], value(pairs[i + 1]));
        }
        return o;
    }

    static void put(JsonObject o, String key, Object v) {
        o.add(key, value(v));
    }

    static JsonArray array(Collection<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item.deepCopy());
        }
        return array;
    }

    /** Every key of the list, null where the source has none, then the source's own values. */
    static JsonObject withKeys(String[] keys, JsonObject source) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            o.add(key, JsonNull.INSTANCE);
        }
        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
            o.add(e.getKey(), e.getValue().deepCopy());
        }
        return o;
    }

    /** Copies the posted fields onto the stored object, except the protected keys. */
    static void merge(JsonObject target, JsonObject posted, String... protectedKeys) {
        outer:
        for (Map.Entry<String, JsonElement> e : posted.entrySet()) {
            for (String key : protectedKeys) {
                if (key.equals(e.getKey())) {
                    continue outer;
                }
            }
            target.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    /** Date fields the app sends as "yyyy-MM-dd HH:mm[:ss]" are kept in the API's 'T' form. */
    static void dates(JsonObject o, String... keys) {
        for (String key : keys) {
            String text = str(o, key);
            if (text != null && text.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(:\\d{2})?(\\.\\d+)?")) {
                String iso = text.replace(' ', 'T');
                iso = iso.length() == 16 ? iso + ":00" : iso.substring(0, 19);
                put(o, key, iso);
            }
        }
    }

    static double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}

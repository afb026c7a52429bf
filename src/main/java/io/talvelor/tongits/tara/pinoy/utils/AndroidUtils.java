/*
 * One shared instance holds a map from string keys to untyped values. Callers store with put and
 * read back with get, naming the class they expect.
 */
package io.talvelor.tongits.tara.pinoy.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's key-value store, one for the process.
 */
public class AndroidUtils {
    private static final AndroidUtils instance = new AndroidUtils();
    private final Map<String, Object> values = new HashMap<>();

    public static AndroidUtils getInstance() {
        return instance;
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    public <T> T get(String key, Class<T> type) {
        // An absent key gives null, and a value of another class makes Class.cast throw
        // ClassCastException.
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}

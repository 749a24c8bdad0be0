// Stand-in for MMKV (com.tencent:mmkv), whose native library does not load on the JVM: an
// in-memory key-value store per id, shared by the whole process.
package com.tencent.mmkv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;
    private static final Map<String, MMKV> STORES = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    /**
     * The mode is ignored and no MMKV.initialize call is required, unlike MMKV.
     */
    public static MMKV mmkvWithID(String id, int mode) {
        return STORES.computeIfAbsent(id, k -> new MMKV());
    }

    public boolean encode(String key, String value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
        return true;
    }

    public String decodeString(String key) {
        return values.get(key);
    }

    public void removeValueForKey(String key) {
        values.remove(key);
    }

    public void clearAll() {
        values.clear();
    }
}

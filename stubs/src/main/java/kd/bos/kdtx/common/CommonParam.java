/*
 * Stand-in for the host platform's CommonParam: named values handed to a transaction step.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;
import java.util.Map;

public class CommonParam {

    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}

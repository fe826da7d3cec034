/** Stand-in for the Gigya SDK (not served by any registry): a request or response object of named values. */
package com.gigya.socialize;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class GSObject {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * Returns the value stored under the key (null if null was stored).
     *
     * @throws GSKeyNotFoundException if the key is absent
     */
    public String getString(String key) throws GSKeyNotFoundException {
        if (!values.containsKey(key)) {
            throw new GSKeyNotFoundException("GSObject does not contain a value for key " + key);
        }
        return values.get(key);
    }

    /** The values as a JSON object. */
    @Override
    public String toString() {
        return new JSONObject(values).toString();
    }
}

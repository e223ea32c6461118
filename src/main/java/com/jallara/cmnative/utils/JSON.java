/*
 * Converts between JSON text and Java maps: parse turns an object string into a HashMap, and
 * stringify writes a Bundle's entries out as one JSON object string.
 */
package com.jallara.cmnative.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSON {

    /**
     * @return 对象的键值，嵌套对象也转成 Map；不是 JSON 对象时返回 null
     */
    public static Map<String, Object> parse(String text) {
        // Both null and text that is not a JSON object, such as an array or plain words, give null
        // rather than an exception.
        if (text == null) return null;
        try {
            return toMap(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Recurses only into nested objects: {"a":{"b":1},"c":[1]} gives a={b=1} with c left as a
     * JSONArray, and a JSON null stays JSONObject.NULL.
     */
    private static Map<String, Object> toMap(JSONObject obj) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = obj.get(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }

    public static String stringify(Bundle bundle) {
        JSONObject obj = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                obj.put(key, bundle.get(key));
            }
        } catch (JSONException e) {
            // A value JSONObject refuses is rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return obj.toString();
    }
}

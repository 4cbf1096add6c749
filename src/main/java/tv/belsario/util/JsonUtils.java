/*
 * Static helpers that convert between org.json objects and Java collections. The parsing and
 * merging helpers catch JSONException, print its stack trace and return a best-effort result
 * instead of throwing.
 */
package tv.belsario.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Copies every key with its string value. Under org.json's put, a null value removes the key
     * instead of storing null.
     */
    public static JSONObject toJson(HashMap<String, String> map) {
        JSONObject obj = new JSONObject();
        Iterator<String> iter = map.keySet().iterator();
        try {
            while (iter.hasNext()) {
                String key = iter.next();
                obj.put(key, map.get(key));
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
        return obj;
    }

    /**
     * Expects a JSON object whose values are strings. If parsing or reading a value throws
     * JSONException, the entries read before the failure are returned, so the result can be
     * partial or empty but is never null.
     */
    public static HashMap<String, String> parseStringMap(String encodedMap) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            JSONObject obj = new JSONObject(encodedMap);
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                result.put(key, obj.getString(key));
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a copy of base, made by reserialising it, with every top-level key of overlay
     * written over it. For example, base {a:1,b:2} with overlay {b:3} gives {a:1,b:3}. Nested
     * objects are replaced, not merged. On JSONException the original base object itself is
     * returned.
     */
    public static JSONObject merge(JSONObject base, JSONObject overlay) {
        JSONObject result = null;
        try {
            result = new JSONObject(base.toString());
            Iterator<String> iter = overlay.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                result.put(key, overlay.get(key));
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
            result = base;
        }
        return result;
    }

    /**
     * Keeps the list order. encode uses this for cue points.
     */
    public static JSONArray toJsonArray(ArrayList<Long> list) {
        JSONArray array = new JSONArray();
        for (Long value : list) {
            array.put(value);
        }
        return array;
    }
}

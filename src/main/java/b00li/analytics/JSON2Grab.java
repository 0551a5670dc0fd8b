/*
 * Converts org.json values into a tree of Grab values by recursion. Objects become GrabObject,
 * arrays become GrabArray, and strings, numbers and booleans become leaf values. Any other value,
 * such as JSONObject.NULL, converts to null, and the callers then skip it, so it never appears in
 * the result.
 */
package b00li.analytics;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON2Grab {
    // JSON -> Grab
    static public void JSONConvert(JSONObject from, GrabObject to) {
        Iterator<String> iterator = from.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();

            // The key is removed before conversion, so an existing property is replaced rather
            // than merged. If the new value turns out unconvertible, the key ends up absent.
            to.undefineProperty(key);

            Object fromValue = null;

            try {
                fromValue = from.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (fromValue != null)
                to.defineProperty(key, JSONConvert(fromValue));
        }
    }

    static public void JSONConvert(JSONArray from, GrabArray to) {
        for (int i = 0; i < from.length(); ++i) {
            Object fromValue = null;

            try {
                // Failed or unconvertible elements are dropped, so later elements move down: [1,
                // null, 2] becomes a two-element array.
                fromValue = from.get(i);
            } catch (JSONException e) {
            }

            if (fromValue != null)
                to.push(JSONConvert(fromValue));
        }
    }

    static public GrabValue JSONConvert(Object from) {
        if (from instanceof JSONObject) {
            GrabObject to = new GrabObject(false);
            JSONConvert((JSONObject) from, to);
            return to;
        }

        if (from instanceof JSONArray) {
            GrabArray to = new GrabArray(false);
            JSONConvert((JSONArray) from, to);
            return to;
        }

        if (from instanceof String) {
            GrabString to = new GrabString(false);
            to.setValue((String) from);
            return to;
        }

        // Integer and Long are checked before the generic Number branch so each goes through its
        // own setValue overload.
        if (from instanceof Integer) {
            GrabNumber to = new GrabNumber(false);
            to.setValue((Integer)from);
            return to;
        }

        if (from instanceof Long) {
            GrabNumber to = new GrabNumber(false);
            to.setValue((Long)from);
            return to;
        }

        if (from instanceof Number) {
            GrabNumber to = new GrabNumber(false);
            to.setValue((Double) from);
            return to;
        }

        if (from instanceof Boolean) {
            GrabBoolean to = new GrabBoolean(false);
            to.setValue((Boolean) from);
            return to;
        }

        return null;
    }
}

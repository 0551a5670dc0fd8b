package b00li.analytics;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrabJSON {
    // 检测值是否可以序列化成JSON字符串,是否有完整性错误
    private static boolean checkValue(String name, GrabValue val, boolean changed) throws JSONException {
        // Returns whether val should be written. A missing mandatory value throws; a missing
        // optional one is skipped.
        if (!val.getHasValue()) {
            if (val.getMustHasValue()) {
                throw new JSONException(name + " must have value but it does not");
            }
            return false;
        }

        // In changed-only mode, mandatory values are still written so required fields always
        // appear.
        if (changed && !(val.getMustHasValue() || val.getChanged())) {
            // 如果是checkChanged,并且现在没变动的值,则不序列化
            return false;
        }
        return true;
    }

    private static String JSONString(String str) {
        StringBuilder res = new StringBuilder();

        res.append("\"");

        for (int i = 0, l = str.length(); i < l; i++ ) {
            char c = str.charAt(i);
            switch (c) {
                case '\\':
                // The forward slash is escaped too, so "a/b" becomes "a\/b".
                case '/':
                case '"':
                    res.append('\\');
                    res.append(c);
                    break;
                case '\b': res.append("\\b"); break;
                case '\f': res.append("\\f"); break;
                case '\n': res.append("\\n"); break;
                case '\r': res.append("\\r"); break;
                case '\t': res.append("\\t"); break;
                default:
                    if (c <= 31) {
                        res.append(String.format("\\u%04x", (int)c));

                    }
                    else {
                        res.append(c);
                    }
            }
        }

        res.append("\"");

        return res.toString();
    }

    // 把GrabObject转换成JSONObject
    // prefix 用于提示序列化路径
    public static JSONObject toJSONObject(String prefix, GrabValue value, boolean checkChanged) throws JSONException {
        // Returns null when the object itself is skipped; child paths extend prefix, e.g.
        // "root.device.model".
        if (!(value instanceof GrabObject)) {
            throw new JSONException(prefix + " is not an GrabObject");
        }
        if (!checkValue(prefix, value, checkChanged)) {
            return null;
        }

        Map<String, GrabValue> vals = ((GrabObject) value).getValues();
        JSONObject obj = new JSONObject();

        for (Map.Entry<String, GrabValue> entry : vals.entrySet()) {
            GrabValue el = entry.getValue();

            // A skipped child is omitted from the output rather than written as null.
            if (!checkValue(prefix + "." + entry.getKey(), el, checkChanged)) {
                continue;
            }

            // Children of a type not handled below are silently left out.
            if (el instanceof GrabObject) {
                JSONObject subObj = toJSONObject(prefix + "." + entry.getKey(), el, checkChanged);
                if (subObj != null) {
                    obj.put(entry.getKey(), subObj);
                }
            }
            else if (el instanceof GrabArray) {
                JSONArray subArr = toJSONArray(prefix + "." + entry.getKey(), el, checkChanged);
                if (subArr != null) {
                    obj.put(entry.getKey(), subArr);
                }
            }
            else if (el instanceof GrabString) {
                GrabString str = (GrabString)el;
                obj.put(entry.getKey(), str.getValue());
            }
            else if (el instanceof GrabNumber) {
                GrabNumber num = (GrabNumber)el;
                obj.put(entry.getKey(), num.getValue());
            }
            else if (el instanceof GrabBoolean) {
                GrabBoolean boolean_ = (GrabBoolean)el;
                obj.put(entry.getKey(), boolean_.getValue());
            }
        }
        return obj;
    }

    // 把GrabArray转换成JSONArray
    // prefix 用于提示序列化路径
    public static JSONArray toJSONArray(String prefix, GrabValue value, boolean checkChanged) throws JSONException {
        if (!(value instanceof GrabArray)) {
            throw new JSONException(prefix + " is not an GrabArray");
        }
        if (!checkValue(prefix, value, checkChanged)) {
            return null;
        }

        List<GrabValue> vals = ((GrabArray) value).getValues();
        JSONArray arr = new JSONArray();

        // Array paths use the index, e.g. "root.pt.0"; skipped elements are dropped, so later ones
        // shift down.
        for (int i = 0, l = vals.size(); i < l; i++) {
            GrabValue el = vals.get(i);

            if (!checkValue(prefix + "." + i, el, checkChanged)) {
                continue;
            }

            if (el instanceof GrabObject) {
                JSONObject subObj = toJSONObject(prefix + "." + i, el, checkChanged);
                if (subObj != null) {
                    arr.put(subObj);
                }
            }
            else if (el instanceof GrabArray) {
                JSONArray subArr = toJSONArray(prefix + "." + i, el, checkChanged);
                if (subArr != null) {
                    arr.put(subArr);
                }
            }
            else if (el instanceof GrabString) {
                arr.put(((GrabString)el).getValue());
            }
            else if (el instanceof GrabNumber) {
                arr.put(((GrabNumber)el).getValue());
            }
            else if (el instanceof GrabBoolean) {
                arr.put(((GrabBoolean)el).getValue());
            }
        }

        return arr;
    }

    /**
     * Returns null when the value is skipped. Numbers use Java's double text, so 3 gives "3.0".
     */
    public static String toJSONString(String prefix, GrabValue value, boolean checkChanged) throws JSONException {
        if (!checkValue(prefix, value, checkChanged)) {
            return null;
        }

        if (value instanceof GrabObject) {
            JSONObject obj = toJSONObject(prefix, value, checkChanged);
            return obj == null ? null : obj.toString();
        }
        else if (value instanceof GrabArray) {
            JSONArray arr = toJSONArray(prefix, value, checkChanged);
            return arr == null ? null : arr.toString();
        }
        else if (value instanceof GrabString) {
            return JSONString(((GrabString)value).getValue());
        }
        else if (value instanceof GrabNumber) {
            return ((GrabNumber)value).getValue() + "";
        }
        else if (value instanceof GrabBoolean) {
            return ((GrabBoolean)value).getValue() ? "true" : "false";
        }
        else {
            throw new JSONException(prefix + " is unknown type");
        }
    }
}

/*
 * Reads the reader's next value leniently, returning a default instead of failing when the value
 * has the wrong type. Each method consumes exactly one value, either by reading it or by calling
 * skipValue, so a loop over object members stays aligned. The overloads without a default use 0,
 * an empty string or false.
 */
package b00li.util;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

public class JsonReaderUtil {

    // 如果在JSON中遇到format错误的数字，相当于废弃该数字
    public static int optInt(JsonReader reader, int def) throws IOException {
        JsonToken token = reader.peek();
        // Quoted numbers are accepted too, since the reader's number methods parse STRING tokens.
        // Null, booleans, objects and arrays fall to the else branch and are skipped whole.
        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            try {
               return reader.nextInt();
            } catch (NumberFormatException e) {
                // Text that is not a valid int, such as "abc", is skipped and yields def.
                reader.skipValue();
                return def;
            }
        } else {
            reader.skipValue();
            return def;
        }
    }

    public static int optInt(JsonReader reader) throws IOException { return optInt(reader, 0); }

    public static long optLong(JsonReader reader, long def) throws IOException {
        JsonToken token = reader.peek();
        if (token==JsonToken.STRING || token==JsonToken.NUMBER) {
            try {
               return reader.nextLong();
            } catch (NumberFormatException e) {
                reader.skipValue();
                return def;
            }
        } else {
            reader.skipValue();
            return def;
        }
    }

    public static long optLong(JsonReader reader) throws IOException {
        return optLong(reader, 0);
    }

    public static String optString(JsonReader reader, String def) throws IOException {
        JsonToken token = reader.peek();
        if (token==JsonToken.STRING || token==JsonToken.NUMBER) {
            // A NUMBER token is returned as its literal text, so 12 becomes "12".
            return reader.nextString();
        } else {
            reader.skipValue();
            return def;
        }
    }

    public static String optString(JsonReader reader) throws IOException {
        return optString(reader, "");
    }

    public static double optDouble(JsonReader reader, double def) throws  IOException {
        JsonToken token = reader.peek();
        if (token==JsonToken.STRING || token==JsonToken.NUMBER) {
            try {
                return reader.nextDouble();
            } catch (NumberFormatException e) {
                reader.skipValue();
                return def;
            }
        } else {
            reader.skipValue();
            return def;
        }
    }

    public static double optDouble(JsonReader reader) throws IOException {
        return optDouble(reader, 0);
    }

    public static boolean optBoolean(JsonReader reader, boolean def) throws IOException {
        // Only a real boolean counts; the string "true" is skipped and gives def.
        if (reader.peek() == JsonToken.BOOLEAN) {
            return reader.nextBoolean();
        } else {
            reader.skipValue();
            return def;
        }
    }

    public static boolean optBoolean(JsonReader reader) throws IOException {
        return optBoolean(reader, false);
    }
}

/*
 * Holds one piece of text in several languages, keyed by language code, plus an optional "default"
 * entry. A static current language, shared by every instance, picks which entry text() returns,
 * falling back to "default" and then to an empty string.
 */
package b00li.tv;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageText {

    static String                           _currentLanguage = "";
    HashMap<String, String>                 _texts           = new HashMap<String, String>();


    /***
     * 設置語言
     *
     * @param lang
     */
    public static void setCurrentLanguage(String lang) {
        _currentLanguage = lang;
    }


    /***
     * 取得目前語系
     *
     * @return String
     */
    public static String getCurrentLanguage() {
        return _currentLanguage;
    }


    /***
     * 物件初始化
     *
     *
     */
    public LanguageText() {}

    /**
     * A JSONObject keeps only its string values, so {"en":"News","order":1} stores just en, and it
     * gets no default unless it has a "default" key. Any other non-null value is stored as the
     * default through toString; null stores nothing.
     */
    public LanguageText(Object val) {
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject)val;
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String   key = keys.next();
                Object ent;
                try {
                    ent     = obj.get(key);
                } catch (JSONException e) {
                    continue;
                }
                if (!(ent instanceof String)) continue;
                _texts.put(key, (String)ent);
            }
            return;
        }
        if (val == null) return;
        _texts.put("default", val.toString());
    }


    /***
     * 取得目前設定語系文字
     *
     * @return String
     */
    public String text() {
        return text(_currentLanguage, false);
    }

    public String text(String lang, boolean noDef) {
        String text = _texts.get(lang);
        // noDef true returns an empty string instead of falling back to the default.
        if (text == null) return noDef ? "" : defaultText();
        return text;
    }


    /***
     * 如果沒有對應到就顯示預設語系文字
     *
     * @return String
     */
    public String defaultText() {
        String deflang = "default";
        String text = _texts.get(deflang);
        if (text == null) return "";
        return text;
    }


    /***
     * override java.lang.Object toString
     *
     * @return String
     */
    @Override
    public String toString() {
        return defaultText();
    }
}

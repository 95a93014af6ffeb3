package de.evlator.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility-Klasse für den Zugriff auf JSON-Werte.
 * <p/>
 * Anders als {@link JSONObject#optString(String)} liefert {@link #optString(JSONObject, String)}
 * für fehlende Schlüssel <code>null</code>, nicht "".
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * @return den Wert als int, oder def, wenn er fehlt, null ist oder keine Zahl ist
     */
    public static int getInt(JSONObject object, String key, int def) {
        return object.optInt(key, def);
    }

    /**
     * @throws JSONException wenn der Wert fehlt oder keine Zahl ist
     */
    public static int getInt(JSONObject object, String key) throws JSONException {
        return object.getInt(key);
    }

    /**
     * @return den Wert als String, oder <code>null</code>, wenn der Schlüssel fehlt oder
     *         sein Wert JSON-null ist
     */
    public static String optString(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    /**
     * @return den Wert als boolean, false wenn er fehlt
     */
    public static boolean optBoolean(JSONObject object, String key) {
        return object.optBoolean(key);
    }

    /**
     * @throws JSONException wenn ein Element keine Zahl ist
     */
    public static int[] toIntArray(JSONArray array) throws JSONException {
        final int[] result = new int[array.length()];
        for(int i = 0; i < result.length; i++) {
            result[i] = array.getInt(i);
        }
        return result;
    }

    public static JSONArray toJSONArray(int[] values) {
        final JSONArray result = new JSONArray();
        for(int value : values) {
            result.put(value);
        }
        return result;
    }
}

package org.chromium.net;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Strings;

public abstract class b {
    // Returns the object stored under the key, adding an empty one if it is absent.
    public static JSONObject a(String key, JSONObject target) {
        // optJSONObject also returns null for a non-object value, which is then overwritten by the
        // empty object.
        JSONObject result = target.optJSONObject(key);
        if (result == null) {
            result = new JSONObject();
            try {
                target.put(key, result);
            } catch (JSONException e) {
                // Rethrown unchecked with the cause attached.
                throw new IllegalArgumentException(
                        Strings.concat("Failed adding a default object for key [", key, "]"), e);
            }
        }
        return result;
    }
}

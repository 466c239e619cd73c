/*
 * Copies five string fields from the given JSON object, each null when absent. The constructor
 * needs a non-null object.
 */
package unnamed;

import org.json.JSONObject;

/**
 * A campaign ("activity") the location answer may carry, stored under KEY_ACTIVITY.
 */
public class ActivityInfo {
    public String key;
    public String desc;
    public String action;
    public String targetText;
    public String targetUrl;

    public ActivityInfo(JSONObject obj) {
        this.key = obj.optString("key", null);
        this.desc = obj.optString("desc", null);
        this.action = obj.optString("action", null);
        this.targetText = obj.optString("targetText", null);
        this.targetUrl = obj.optString("targetUrl", null);
    }
}

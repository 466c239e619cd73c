/*
 * Parses one version record from a JSON object; absent string keys stay null, version falls back
 * to 0 and force to false.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The latest app version the server knows, stored under KEY_VERSION.
 */
public class VersionInfo {
    public String platform;
    public int version;
    public String versionName;
    /**
     * UpgradeClickListener opens this url when it is non-empty and opens the store otherwise.
     */
    public String url;
    public String desc;
    public boolean force;

    public VersionInfo(JSONObject obj) {
        this.platform = obj.optString("platform", null);
        this.version = obj.optInt("version");
        this.versionName = obj.optString("versionName", null);
        this.url = obj.optString("url", null);
        this.desc = obj.optString("desc", null);
        this.force = obj.optBoolean("force");
    }
}

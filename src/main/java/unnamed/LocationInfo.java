/*
 * Parses a location from JSON, writes it back with toJson, and serialize turns a whole list into
 * one JSON array string.
 */
package unnamed;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server location. Two locations are equal when their ids are, so a probe holding only the id
 * finds the stored entry (AppPreferences.selectLocation).
 */
public class LocationInfo {
    public String id;
    public String name;
    public String flag;
    public String country;
    public String host;
    public int level;

    /**
     * Leaves every field null and level 0; filled in by hand, for example only the id for an
     * equality probe.
     */
    public LocationInfo() {
    }

    /**
     * optString with a null fallback makes a missing key null rather than an empty string; a
     * missing level becomes 0.
     */
    public LocationInfo(JSONObject obj) {
        this.id = obj.optString("id", null);
        this.name = obj.optString("name", null);
        this.flag = obj.optString("flag", null);
        this.country = obj.optString("country", null);
        this.host = obj.optString("host", null);
        this.level = obj.optInt("level");
    }

    /**
     * org.json drops a key whose value is put as null, so a null name or host is absent from the
     * output and reads back as null through the JSON constructor.
     */
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("name", name);
            obj.put("flag", flag);
            obj.put("country", country);
            obj.put("host", host);
            obj.put("level", level);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every element must be a LocationInfo or the cast throws; an empty list gives "[]".
     */
    public static String serialize(List list) {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(((LocationInfo) item).toJson());
        }
        return array.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationInfo)) {
            return false;
        }
        String otherId = ((LocationInfo) o).id;
        // Two locations without ids count as equal.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals, so hashed collections find the stored entry from
        // an id-only probe.
        return id == null ? 0 : id.hashCode();
    }
}

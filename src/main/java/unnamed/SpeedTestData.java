package unnamed;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The answer of /api/speedTestData.json (speedTests), each entry a location id and the URL its
 * download speed is measured with.
 */
public class SpeedTestData {
    public ArrayList speedTests;
    public String id;
    public String url;

    public SpeedTestData() {
    }

    public SpeedTestData(JSONObject obj) {
        this.id = obj.optString("id", null);
        this.url = obj.optString("url", null);
    }
}

package unnamed;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The answer of /api/speedTestData.json: speedTests, one entry per location.
 */
public class SpeedTestData {
    public ArrayList speedTests;

    public SpeedTestData() {
    }

    public SpeedTestData(JSONObject obj) {
    }
}

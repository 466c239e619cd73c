/*
 * Reads the whole acquire answer in the constructor and does nothing more. Missing strings and a
 * missing user become null. Each gateway list is always non-null, and it is empty when its array
 * is absent.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer of /api/acquire.json: the user, where the server sees the device, the config
 * templates (when configVersion is given) and the gateway lists by kind.
 */
public class AcquireData {
    public UserAccount user;
    public String geo;
    public String userIp;
    public Integer configVersion;
    public String hy2Template;
    public String tunTemplate;
    public List<GatewayVo> mainGateways;
    public List<GatewayVo> relayGateways;
    public List<GatewayVo> tcpGateways;
    public List<GatewayVo> tcpBackGateways;
    public List<GatewayVo> hy2Gateways;
    public List<GatewayVo> hy2BackGateways;

    public AcquireData(JSONObject obj) {
        JSONObject userObj = obj.optJSONObject("user");
        this.user = userObj != null ? new UserAccount(userObj) : null;
        this.geo = obj.optString("geo", null);
        this.userIp = obj.optString("userIp", null);
        // Absent gives null. A key that is present but not numeric gives 0, because optInt falls
        // back to 0.
        this.configVersion = obj.has("configVersion") ? Integer.valueOf(obj.optInt("configVersion")) : null;
        this.hy2Template = obj.optString("hy2Template", null);
        this.tunTemplate = obj.optString("tunTemplate", null);
        this.mainGateways = gateways(obj, "mainGateways");
        this.relayGateways = gateways(obj, "relayGateways");
        this.tcpGateways = gateways(obj, "tcpGateways");
        this.tcpBackGateways = gateways(obj, "tcpBackGateways");
        this.hy2Gateways = gateways(obj, "hy2Gateways");
        this.hy2BackGateways = gateways(obj, "hy2BackGateways");
    }

    private static List<GatewayVo> gateways(JSONObject obj, String name) {
        List<GatewayVo> list = new ArrayList<>();
        // optJSONArray gives null both for a missing key and for a value that is not an array;
        // either way the list stays empty.
        JSONArray array = obj.optJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Entries are kept in array order. An element that is not an object reaches the
                // GatewayVo constructor as null.
                list.add(new GatewayVo(array.optJSONObject(i)));
            }
        }
        return list;
    }
}

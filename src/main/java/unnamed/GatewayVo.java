package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One VPN gateway of an acquire answer. gwType 0/1 IKEv2, 2 TCP/TLS tunnel, 4/5 Hysteria2;
 * groups are tried by ascending order; placeholders fill the Hysteria2/tun config templates.
 */
public class GatewayVo {
    public String hostname;
    public int port;
    public Integer gwType;
    public int order;
    public String certificate;
    public Map<String, String> placeholders = new HashMap<>();

    public GatewayVo(JSONObject obj) {
        this.hostname = obj.optString("hostname", null);
        this.port = obj.optInt("port");
        this.gwType = obj.has("gwType") ? Integer.valueOf(obj.optInt("gwType")) : null;
        this.order = obj.optInt("order");
        this.certificate = obj.optString("certificate", null);
        JSONObject map = obj.optJSONObject("placeholders");
        if (map != null) {
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                placeholders.put(key, map.optString(key));
            }
        }
    }
}

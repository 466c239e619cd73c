package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One API call: the path, its parameters, the hosts to try in order and the hosts that failed.
 * The content sent (encrypted) is the JSON {"path": path, "params": {name: value}}.
 */
public class ApiRequest {
    public String path;
    public List hosts = Collections.synchronizedList(new ArrayList<String>());
    public List<String> failedHosts = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, String> params = new LinkedHashMap<>();

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /** No call carries a cookie. */
    public String getCookie() {
        return null;
    }

    public String getContent() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("path", path);
            obj.put("params", new JSONObject(params));
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

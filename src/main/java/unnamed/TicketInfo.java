package unnamed;

import org.json.JSONObject;

/**
 * A support ticket in the list, or one message of a ticket in its detail; read tells whether the
 * user has seen the last reply.
 */
public class TicketInfo {
    public int id;
    public String content;
    public String createTime;
    public boolean read;

    public TicketInfo(JSONObject obj) {
        this.id = obj.optInt("id");
        this.content = obj.optString("content", null);
        this.createTime = obj.optString("createTime", null);
        this.read = obj.optBoolean("read");
    }
}

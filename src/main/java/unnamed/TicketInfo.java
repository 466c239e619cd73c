package unnamed;

import org.json.JSONObject;

/**
 * A support ticket in the list, or one message of a ticket in its detail; fromUser tells the
 * user's messages from the support's replies, read whether the user has seen the last reply.
 */
public class TicketInfo {
    public int id;
    public String content;
    public boolean fromUser;
    public String createTime;
    public boolean read;

    public TicketInfo(JSONObject obj) {
        this.id = obj.optInt("id");
        this.content = obj.optString("content", null);
        this.fromUser = obj.optBoolean("fromUser");
        this.createTime = obj.optString("createTime", null);
        this.read = obj.optBoolean("read");
    }
}

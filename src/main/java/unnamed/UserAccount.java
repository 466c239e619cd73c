/*
 * Holds the device account parsed from a server JSON object: credentials, the sign-in account, VIP
 * and subscription times, and limits. Fields missing from the JSON become null strings, zero
 * numbers or false. The banner fields at the end are not read from the JSON and start at their
 * defaults.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The device account, as the server returns it and AppPreferences.saveUser stores it.
 */
public class UserAccount {
    public String username;
    public String password;
    public String channel;
    public String alias;
    public String signInUsername;
    public String signInPassword;
    public int loginType;
    public int vipType;
    /**
     * Whole seconds since the epoch; getVipEndDate multiplies by 1000 to get the milliseconds that
     * Date takes.
     */
    public long vipEndSec;
    public long vipRemainSec;
    public String email;
    public boolean needRecover;
    public long sessionTime;
    public String subsId;
    public long subsEndSec;
    public long dataTimeSec;
    // seconds a connection may last, 0 = no limit
    public long timeLimit;

    // banner state read by ReportActivity
    public int bannerMode;
    public Object bannerInfo;
    public long lastShownAt;
    public long lastLoadedAt;
    public long minInterval;

    /**
     * optString's explicit null fallback keeps absent keys null rather than empty, while optInt,
     * optLong and optBoolean fall back to 0 and false.
     */
    public UserAccount(JSONObject obj) {
        this.username = obj.optString("username", null);
        this.password = obj.optString("password", null);
        this.channel = obj.optString("channel", null);
        this.alias = obj.optString("alias", null);
        this.signInUsername = obj.optString("signInUsername", null);
        this.signInPassword = obj.optString("signInPassword", null);
        this.loginType = obj.optInt("loginType");
        this.vipType = obj.optInt("vipType");
        this.vipEndSec = obj.optLong("vipEndSec");
        this.vipRemainSec = obj.optLong("vipRemainSec");
        this.email = obj.optString("email", null);
        this.needRecover = obj.optBoolean("needRecover");
        this.sessionTime = obj.optLong("sessionTime");
        this.subsId = obj.optString("subsId", null);
        this.subsEndSec = obj.optLong("subsEndSec");
        this.dataTimeSec = obj.optLong("dataTimeSec");
        this.timeLimit = obj.optLong("timeLimit");
    }

    /** Signed in with Google: a sign-in account name is set. */
    public boolean isSignInComplete() {
        return VersionUtil.isNotEmpty(signInUsername);
    }

    /** The VIP end as "yyyy-MM-dd". */
    public String getVipEndDate() {
        // Formatted in the device's default time zone and locale, so the day shown depends on how
        // the device is set.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(vipEndSec * 1000));
    }
}

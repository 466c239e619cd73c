/*
 * Keeps the app's persisted settings in one SharedPreferences file behind a process-wide
 * singleton: the signed-in account, the allowed-app set used by the smart proxy, the chosen
 * location, the device id, cached lists and flags. The constructor loads the account and the
 * allowed apps into fields once, and later saves update both memory and storage. getGateways
 * builds an ordered list of gateway URLs from fixed hosts, stored API domains and a preferred
 * gateway, then caches it for the life of the instance. Static helpers reach the singleton through
 * the instance field, so getInstance must have run first.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppPreferences {
    /**
     * Set by getInstance; selectLocation reads it directly and throws a NullPointerException while
     * it is still null.
     */
    public static AppPreferences instance;

    /**
     * Decoded once when the class loads; getGateways places hosts 1 to 7 after the shuffled hosts
     * 8 to 10 and host 11.
     */
    public static final String gatewayHost1 = CryptoUtil.decode("");
    public static final String gatewayHost2 = CryptoUtil.decode("");
    public static final String gatewayHost3 = CryptoUtil.decode("");
    public static final String gatewayHost4 = CryptoUtil.decode("");
    public static final String gatewayHost5 = CryptoUtil.decode("");
    public static final String gatewayHost6 = CryptoUtil.decode("");
    public static final String gatewayHost7 = CryptoUtil.decode("");
    public static final String gatewayHost8 = CryptoUtil.decode("");
    public static final String gatewayHost9 = CryptoUtil.decode("");
    public static final String gatewayHost10 = CryptoUtil.decode("");
    public static final String gatewayHost11 = CryptoUtil.decode("");

    /**
     * Persisted in KEY_ALLOW_APPS joined by @@; the wrapper synchronizes each single call on the
     * set.
     */
    public final Set<String> allowedApps = Collections.synchronizedSet(new HashSet());
    public final SharedPreferences prefs;
    public final Context context;
    /**
     * Filled by the first getGateways call that builds a list; while it is non-empty, getGateways
     * returns it unchanged.
     */
    public final ArrayList gatewayCache = new ArrayList();
    public UserAccount userInfo;

    public AppPreferences(Context context) {
        this.context = context;
        // Mode 4 is Context.MODE_MULTI_PROCESS.
        this.prefs = this.context.getSharedPreferences("ship_preference", 4);
        UserAccount user;
        synchronized (this) {
            // A missing or unparseable KEY_USERVO leaves userInfo null; the parse error is only
            // printed.
            user = null;
            String account = this.prefs.getString("KEY_USERVO", null);
            if (account != null) {
                try {
                    user = new UserAccount(new JSONObject(account));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        this.userInfo = user;
        String allowed = this.prefs.getString("KEY_ALLOW_APPS", "");
        Set apps = this.allowedApps;
        HashSet parsed = new HashSet();
        if (allowed != null) {
            // Splits on the @@ separator that saveAllowedApps writes and drops empty pieces:
            // "a@@@@b" gives {a, b}, and the default "" adds nothing.
            for (String app : allowed.split("@@")) {
                if (app.length() > 0) {
                    parsed.add(app);
                }
            }
        }
        apps.addAll(parsed);
    }

    /**
     * Lazily creates the singleton under the class lock; only the context from the first call is
     * kept, and later contexts are ignored.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * Finds the stored current id through a probe LocationInfo that carries only that id, matched
     * by the list's equals-based contains and indexOf. If nothing matches, it falls back to the
     * first entry; an empty list returns null and writes nothing.
     */
    public static LocationInfo selectLocation(List<LocationInfo> locationInfos) {
        String locationId = AppPreferences.instance.getCurrentLocation();
        LocationInfo probe = new LocationInfo();
        probe.id = locationId;
        LocationInfo info = null;
        if (locationInfos.contains(probe)) {
            info = (LocationInfo) locationInfos.get(locationInfos.indexOf(probe));
        } else if (locationInfos.size() > 0) {
            info = (LocationInfo) locationInfos.get(0);
        }

        // Storing the chosen id and name makes it the match on the next call, even when it came
        // from the first-entry fallback.
        if (info != null) {
            AppPreferences app = AppPreferences.instance;
            String id = info.id;
            String name = info.name;
            SharedPreferences.Editor editor = app.prefs.edit();
            editor.putString("KEY_CURRENT_LOCATION", id);
            editor.putString("KEY_CURRENT_LOCATION_NAME", name);
            editor.apply();
        }

        return info;
    }

    /**
     * Joins with the ";" separator that getApiGateways splits on: ["a", "b"] gives "a;b" and an
     * empty list gives "". Each element is cast to String.
     */
    public static String join(List list) {
        StringBuilder builder = new StringBuilder();
        for (String item : (List<String>) list) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Once built, the cached list itself is returned. On a build, the caller gets the new list and
     * the cache receives a copy, so only that first caller holds a list separate from the cache.
     */
    public ArrayList getGateways() {
        ArrayList gatewayCache = this.gatewayCache;
        if (gatewayCache.size() > 0) {
            return gatewayCache;
        } else {
            ArrayList urls = new ArrayList();
            String package_name = AppInfoUtil.getChannel(this.context);
            // The "apptest" channel gets a single test address and nothing else.
            if ("apptest".equals(package_name)) {
                urls.add("https://203.0.113.1");
            }else{
                urls.add(gatewayHost8);
                urls.add(gatewayHost9);
                urls.add(gatewayHost10);
                // Only the first three gateways are tried in random order.
                Collections.shuffle(urls);
                urls.add(gatewayHost11);
                urls.add(CryptoUtil.decode(""));
                urls.add(CryptoUtil.decode(""));
                urls.add(gatewayHost1);
                urls.add(gatewayHost2);
                urls.add(gatewayHost3);
                urls.add(gatewayHost4);
                urls.add(gatewayHost5);
                urls.add(gatewayHost6);
                urls.add(gatewayHost7);
                // Stored API domains go after all fixed hosts, each turned into a URL by
                // NetUtil.toUrl.
                ArrayList domains = this.getApiGateways();
                Iterator domainIterator = domains.iterator();

                while (domainIterator.hasNext()) {
                    String domain = (String) domainIterator.next();
                    urls.add(NetUtil.toUrl(domain));
                }

                // The stored preferred gateway is inserted last, at index 0, so it comes before
                // the shuffled hosts and every other entry.
                String prefer_gw = this.prefs.getString("KEY_PREFER_GW_2", "");
                if (VersionUtil.isNotEmpty(prefer_gw)) {
                    urls.add(0, prefer_gw);
                }
            }
            gatewayCache.clear();
            gatewayCache.addAll(urls);
            return urls;
        }
    }

    /**
     * Splits the stored value on ";" and drops empty pieces: "a;;b" gives [a, b], and the ""
     * default gives an empty list.
     */
    public ArrayList getApiGateways() {
        String gateways = this.prefs.getString("KEY_API_GATEWAY", "");
        ArrayList list = new ArrayList();
        if (gateways != null) {
            String[] parts = gateways.split(";");
            if (parts.length > 0) {
                for (String part : parts) {
                    if (part.length() > 0) {
                        list.add(part);
                    }
                }
            }
        }
        return list;
    }

    public String getCurrentLocation() {
        return this.prefs.getString("KEY_CURRENT_LOCATION", null);
    }

    public ArrayList getLocationList() {
        String array_string = this.prefs.getString("KEY_LOCATION_LIST", null);
        if (array_string != null) {
            try {
                ArrayList list = new ArrayList();
                try {
                    // A parse failure partway through keeps the entries read before it: if the
                    // third element is malformed, the first two are returned.
                    JSONArray array = new JSONArray(array_string);
                    for (int i = 0; i < array.length(); ++i) {
                        list.add(new LocationInfo(array.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return list;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new ArrayList();
    }

    public String getDeviceId() {
        SharedPreferences prefs = this.prefs;
        String deviceId = prefs.getString("KEY_DEVICE_ID", null);
        if (deviceId == null) {
            // On the first call, a random UUID becomes the id. commit writes it synchronously
            // before it is returned, and later calls read the same value back.
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_DEVICE_ID", deviceId);
            editor.commit();
        }

        return deviceId;
    }

    public String getSubsSku() {
        String string = this.prefs.getString("KEY_SUBS_SKU", "");
        // Falls back to "subs_vip_1" when VersionUtil.isEmpty judges the stored value empty.
        return VersionUtil.isEmpty(string) ? "subs_vip_1" : string;
    }

    public VersionInfo getVersion() {
        String version_string = this.prefs.getString("KEY_VERSION", null);
        if (version_string != null) {
            try {
                return new VersionInfo(new JSONObject(version_string));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public boolean isSmartProxyEnabled() {
        // Both the stored flag and at least one allowed app are needed.
        return this.prefs.getBoolean("KEY_SMART_PROXY_ENABLE", false) && this.allowedApps.size() > 0;
    }

    /**
     * Writes the set joined by @@ in the format the constructor reads back; an empty set stores
     * "".
     */
    public void saveAllowedApps() {
        SharedPreferences.Editor editor = this.prefs.edit();
        StringBuilder builder = new StringBuilder("");
        Iterator appIterator = this.allowedApps.iterator();

        while(appIterator.hasNext()) {
            String app = (String) appIterator.next();
            if (builder.length() > 0) {
                builder.append("@@");
            }

            builder.append(app);
        }
        editor.putString("KEY_ALLOW_APPS", builder.toString());
        editor.apply();
    }

    public void saveProductList(List<ProductInfo> data) {
        // An empty list returns without writing, so the previously stored product list stays.
        if (data.size() > 0) {
            SharedPreferences.Editor editor = this.prefs.edit();
            JSONArray array = new JSONArray();
            Iterator iterator = data.iterator();
            while (iterator.hasNext()) {
                ProductInfo next = (ProductInfo) iterator.next();
                // Entries whose toJson is null are left out; toJson is called a second time for
                // the put.
                if (next.toJson() != null) {
                    array.put(next.toJson());
                }
            }
            editor.putString("KEY_PRODUCT_LIST", array.toString());
            editor.apply();
        }
    }

    public void markRated() {
        PrefsUtils.putBoolean(this.prefs, "KEY_RATED_5", true);
    }

    /**
     * A null account is ignored. Otherwise userInfo is replaced in memory first, then the account
     * is written as JSON under KEY_USERVO.
     */
    public void saveUser(UserAccount user_account) {
        if (user_account != null) {
            String channel = user_account.channel;
            this.userInfo = user_account;
            SharedPreferences prefs = this.prefs;
            SharedPreferences.Editor editor = prefs.edit();
            String json;
            try {
                JSONObject obj = new JSONObject();
                obj.put("username", user_account.username);
                obj.put("password", user_account.password);
                obj.put("channel", channel);
                obj.put("alias", user_account.alias);
                obj.put("signInUsername", user_account.signInUsername);
                obj.put("signInPassword", user_account.signInPassword);
                obj.put("loginType", user_account.loginType);
                obj.put("vipType", user_account.vipType);
                obj.put("vipEndSec", user_account.vipEndSec);
                obj.put("vipRemainSec", user_account.vipRemainSec);
                obj.put("email", user_account.email);
                obj.put("needRecover", user_account.needRecover);
                obj.put("sessionTime", user_account.sessionTime);
                obj.put("subsId", user_account.subsId);
                obj.put("subsEndSec", user_account.subsEndSec);
                obj.put("dataTimeSec", user_account.dataTimeSec);
                json = obj.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed build stores null, which SharedPreferences treats as removing
                // KEY_USERVO, so the next load finds no account.
                json = null;
            }

            editor.putString("KEY_USERVO", json);
            // KEY_CHANNEL is written through PrefsUtils only for a non-empty channel; otherwise
            // this method leaves any earlier KEY_CHANNEL as it was.
            if (channel != null && channel.length() > 0) {
                PrefsUtils.putString(prefs, "KEY_CHANNEL", channel);
            }

            editor.apply();
        }

    }

    // Main screen (MainActivity.applyVipLimits): the free plan's traffic and duration limits,
    // 0 while none is stored.
    public int getFreeTrafficLimit() {
        return this.prefs.getInt("KEY_FREE_TRAFFIC_LIMIT", 0);
    }

    public int getFreeDurationLimit() {
        return this.prefs.getInt("KEY_FREE_DURATION_LIMIT", 0);
    }
}

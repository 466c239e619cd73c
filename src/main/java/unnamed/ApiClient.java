/*
 * Sends encrypted API calls to a list of hosts and turns the decrypted JSON answers into typed
 * response objects. sendRequest tries the request's hosts in order, posting DES-encrypted,
 * Base64-encoded content to the URL NetUtil builds for each host, and stops at the first answer
 * that decrypts. Hosts that fail are added to the request's failedHosts. sendWithDnsFallback
 * retries once with a host list fetched from three configured addresses and then a DNS-over-HTTPS
 * query, and parseResponse picks the data type from the request path. Every call shares one lazily
 * built OkHttpClient, and the static handler stays null until init() runs.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ApiClient {
    /**
     * Shared client. getHttpClient builds it on first use with a 3-second connect timeout and
     * returns the same instance afterwards.
     */
    public static OkHttpClient httpClient;
    /**
     * Settings loaded once from NetUtil and reused by every createHttpClient call. If loading
     * throws, it stays null and the next createHttpClient call tries to load it again.
     */
    public static ClientSettings clientSettings;
    /**
     * Main-looper handler that init() assigns; null before that.
     */
    public static Handler handler;

    /**
     * Decrypted once, when the class loads. sendWithDnsFallback asks these three addresses in
     * declaration order for a newline-separated host list.
     */
    public static final String primaryHost = CryptoUtil.decryptFromBase64("");
    public static final String backupHost = CryptoUtil.decryptFromBase64("");
    public static final String fallbackHost = CryptoUtil.decryptFromBase64("");

    /**
     * Content type of the encrypted POST bodies. It is null if parsing failed, and sendRequest
     * then creates its bodies without a content type.
     */
    public static final MediaType jsonMediaType;

    static {
        MediaType mediaType = null;
        try {
            mediaType = MediaType.get("application/json; charset=utf-8");
        } catch (IllegalArgumentException e) {
            // stays null when the type can't be parsed
        }
        jsonMediaType = mediaType;
        try {
            MediaType.get("text/html; charset=utf-8");
        } catch (IllegalArgumentException e) {
            // ignored
        }
    }

    /**
     * Synchronized so that threads calling at the same time on first use build only one client.
     * Every later call returns that same client, including its 3-second connect timeout.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = createHttpClient(3);
        }

        return httpClient;
    }

    /**
     * Builds a client from the shared settings, with timeout as the connect timeout in seconds and
     * a fixed 5-second read timeout. If reading the settings or building from them throws, it
     * builds a plain client with the same two timeouts instead, so the caller still gets a client.
     */
    public static OkHttpClient createHttpClient(long timeout) {
        OkHttpClient client = null;
        try {
            ClientSettings settings;
            // The settings are checked, loaded and copied to a local under the class lock. Two
            // threads therefore never load them at the same time, and the builder below sees a
            // single consistent value.
            synchronized (ApiClient.class) {
                if (clientSettings == null) {
                    try {
                        clientSettings = NetUtil.loadClientSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                settings = clientSettings;
            }
            OkHttpClient.Builder clientBuilder = NetUtil.newClientBuilder(settings);
            clientBuilder.connectTimeout(timeout, TimeUnit.SECONDS);
            clientBuilder.readTimeout(5L, TimeUnit.SECONDS);
            client = clientBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();

            // Fallback path: a default builder without the loaded settings, but with the same
            // connect and read timeouts.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(timeout, TimeUnit.SECONDS);
            clientBuilder.readTimeout(5L, TimeUnit.SECONDS);
            client = clientBuilder.build();
        }
        return client;
    }

    /**
     * Plain GET with Connection: close. It returns the body text only for a 2xx response that has
     * a body. Any other status, a missing body or any exception yields null, which
     * sendWithDnsFallback reads as "ask the next source".
     */
    public static String httpGet(String url) {
        String res;
        try {
            OkHttpClient client = getHttpClient();
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(url);
            reqBuilder.addHeader("Connection", "close");
            Request request = reqBuilder.build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    res = response.body().string();
                    return res;
                }
            }
            // Reached only for a non-2xx response or one without a body.
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First tries the request's current hosts. Only when all of them fail does it fetch a new host
     * list and make one more attempt. The list comes from the first source that answers, in this
     * order: primaryHost, backupHost, fallbackHost, then a DNS-over-HTTPS JSON query. If no source
     * answers, or the second attempt also fails, the result is null.
     */
    public static String sendWithDnsFallback(ApiRequest request) {
        String res = sendRequest(request);
        if (res == null) {
            // add fallback hosts
            String ip = httpGet(primaryHost);
            if (ip == null) {
                ip = httpGet(backupHost);
            }
            if (ip == null) {
                ip = httpGet(fallbackHost);
            }
            if (ip == null) {
                try {
                    OkHttpClient client = getHttpClient();
                    Request.Builder reqBuilder = new Request.Builder();
                    // The DNS-over-HTTPS query is a GET that asks for application/dns-json. Its
                    // answer is read below only when the status is 2xx and a body is present.
                    reqBuilder.url("https://1.1.1.1/dns-query?name=address.service.example");
                    reqBuilder.addHeader("Connection", "close");
                    reqBuilder.addHeader("accept", "application/dns-json");
                    Request request2 = reqBuilder.build();

                    Response response2 = client.newCall(request2).execute();
                    if (response2.isSuccessful()) {
                        if (response2.body() != null) {
                            String strContent = response2.body().string();

                            JSONObject rootObj = new JSONObject(strContent);
                            // Only the data value of the first Answer entry is used; for example
                            // {"Answer":[{"data":"x"}]} sets ip to "x". A missing Answer key
                            // throws JSONException, which the catch below prints, leaving ip null.
                            JSONArray answers = rootObj.getJSONArray("Answer");
                            if (answers.length() > 0) {
                                JSONObject answer = answers.getJSONObject(0);
                                ip = answer.getString("data");
                            }
                        }
                    }
                    response2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A source may return several hosts, one per line. For example, "a\nb" gives the two
            // hosts "a" and "b", tried in that order. split drops trailing empty strings, so an
            // answer of just "\n" gives an empty array and no second attempt is made.
            String[] ips = null;
            if (ip != null) {
                ips = ip.split("\n");
            }
            if (ips != null && ips.length > 0) {
                // The fetched hosts replace request.hosts rather than being added to it.
                // failedHosts keeps the entries from the first attempt, and the second attempt
                // appends to it.
                request.hosts = Collections.synchronizedList(new ArrayList<String>());
                for (String ipStr : ips) {
                    ((List<String>) request.hosts).add(ipStr);
                }
                res = sendRequest(request);
            }
        }

        return res;
    }

    /**
     * Walks the hosts in order and returns the first answer that decrypts to a non-null string, or
     * null if no host succeeds or the list is empty. request.hosts must be non-null because it is
     * copied below. failedHosts must accept add(), because each host whose attempt throws is
     * appended to it.
     */
    public static String sendRequest(ApiRequest request) {
        List<String> failedHosts = (List<String>) request.failedHosts;
        String res = null;
        OkHttpClient client = getHttpClient();
        // Loops over a copy, so changes made to request.hosts during the loop, such as the
        // replacement in sendWithDnsFallback, do not change which hosts this call tries.
        CopyOnWriteArrayList<String> hosts = new CopyOnWriteArrayList<>((List<String>) request.hosts);
        for (String host : hosts) {
            try {
                // The content is encrypted again for each host tried. If encryption throws, the
                // error is printed and encryptContent stays null for this host's post.
                String content = request.getContent();
                String encryptContent = null;
                try {
                    Cipher enCipher = Cipher.getInstance("DES");
                    enCipher.init(Cipher.ENCRYPT_MODE, CryptoUtil.cipherKey);
                    encryptContent = Base64.encodeToString(enCipher.doFinal(content.getBytes()), Base64.DEFAULT);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String url = NetUtil.buildApiUrl(host);

                request.getCookie();
                try {
                    URI uri = new URI(url);
                    // A host whose built URL does not parse, or has no scheme or host part, is
                    // skipped with continue. Unlike hosts that fail later, it is not added to
                    // failedHosts.
                    if (uri.getScheme() == null || uri.getHost() == null ||
                            (uri.getPort() != -1 && (uri.getPort() < 0 || uri.getPort() > 65535)))
                        continue;
                } catch (Exception ex) {
                    continue;
                }

                RequestBody rb = RequestBody.create(jsonMediaType, encryptContent);
                Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.url(url);
                reqBuilder.addHeader("Connection", "close");
                reqBuilder.method("POST", rb);
                Request request2 = reqBuilder.build();

                Response response2 = client.newCall(request2).execute();
                // A non-2xx status closes the response and throws. The catch then records the host
                // and the loop moves on to the next one.
                if (!response2.isSuccessful()) {
                    response2.close();
                    throw new IOException("status code: " + response2.code());
                }
                String strContent = response2.body().string();

                // The answer body is Base64 ciphertext. A null result from decryptFromBase64
                // counts as a failure of this host, the same as a network error.
                strContent = CryptoUtil.decryptFromBase64(strContent);
                if (strContent == null) {
                    throw new IOException("decryptFromBase64 error");
                } else {
                    res = strContent;
                    // Stops at the first success, so the remaining hosts are not contacted.
                    break;
                }
            } catch (Throwable ex) {
                // Throwable is caught, so errors as well as exceptions mark the host as failed and
                // never end the loop early.
                failedHosts.add(host);
            }
        }

        return res;
    }

    /**
     * status is required: if it is missing, getInt throws JSONException out of this method. msg is
     * optional. data is parsed only when it is a JSON object, and its type is chosen by an exact
     * match on req.path; any other path leaves response.data null. Inside each try, one bad field
     * stops the reading of the fields after it but keeps those already set. For example, a
     * non-numeric splashTime in /api/register.json keeps connectAd through bannerAd2Back but
     * leaves checkingTime, user, products and every later key at their defaults.
     */
    public static ApiResponse parseResponse(ApiRequest req, String res) throws JSONException {
        ApiResponse response = new ApiResponse();
        JSONObject rootObj = new JSONObject(res);

        // status code
        response.status = rootObj.getInt("status");

        if (rootObj.has("msg")) {
            response.message = rootObj.getString("msg");
        }
        // optJSONObject gives null when data is an array, a string or null, so such answers get no
        // data object. It also means the getJSONObject("data") calls below cannot fail.
        if (rootObj.has("data") && rootObj.optJSONObject("data") != null) {
            if (req.path.equals("/api/register.json")) {
                JSONObject subObj = rootObj.getJSONObject("data");
                RegisterData data = new RegisterData();
                // products starts as an empty list, so callers get an empty list rather than null
                // when the key is absent.
                data.products = new ArrayList<>();
                try {
                    if (subObj.has("connectAd")) {
                        data.connectAd = subObj.getBoolean("connectAd");
                    }
                    if (subObj.has("connectAdShowAtOpen")) {
                        data.connectAdShowAtOpen = subObj.getBoolean("connectAdShowAtOpen");
                    }
                    if (subObj.has("splashAd")) {
                        data.splashAd = subObj.getBoolean("splashAd");
                    }
                    if (subObj.has("bannerAd1")) {
                        data.bannerAd1 = subObj.getBoolean("bannerAd1");
                    }
                    if (subObj.has("bannerAd1Size")) {
                        data.bannerAd1Size = subObj.getString("bannerAd1Size");
                    }
                    if (subObj.has("bannerAd2")) {
                        data.bannerAd2 = subObj.getBoolean("bannerAd2");
                    }
                    if (subObj.has("bannerAd2Back")) {
                        data.bannerAd2Back = subObj.getBoolean("bannerAd2Back");
                    }
                    if (subObj.has("splashTime")) {
                        data.splashTime = subObj.getInt("splashTime");
                    }
                    if (subObj.has("checkingTime")) {
                        data.checkingTime = subObj.getInt("checkingTime");
                    }
                    if (subObj.has("user")) {
                        JSONObject userObj = subObj.getJSONObject("user");
                        data.user = new UserAccount(userObj);
                    }
                    if (subObj.has("products")) {
                        JSONArray productArray = subObj.getJSONArray("products");
                        for (int i = 0; i < productArray.length(); ++i) {
                            data.products.add(new ProductInfo(productArray.getJSONObject(i)));
                        }
                    }
                    if (subObj.has("preferGw2")) {
                        // The JSON key preferGw2 is stored in the field preferGateway.
                        data.preferGateway = subObj.getString("preferGw2");
                    }
                    if (subObj.has("fullAd1")) {
                        data.fullAd1 = subObj.getString("fullAd1");
                    }
                    if (subObj.has("fullAd2")) {
                        subObj.getString("fullAd2");
                    }
                    if (subObj.has("fullAdOn1")) {
                        data.fullAdOn1 = subObj.getString("fullAdOn1");
                    }
                    if (subObj.has("fullAdOn2")) {
                        subObj.getString("fullAdOn2");
                    }
                    if (subObj.has("nativeAd1")) {
                        subObj.getString("nativeAd1");
                    }
                    if (subObj.has("nativeAd2")) {
                        subObj.getString("nativeAd2");
                    }
                    if (subObj.has("nativeAdOn1")) {
                        subObj.getString("nativeAdOn1");
                    }
                    if (subObj.has("nativeAdOn2")) {
                        subObj.getString("nativeAdOn2");
                    }
                    if (subObj.has("baAd1")) {
                        data.baAd1 = subObj.getString("baAd1");
                    }
                    if (subObj.has("baAd2")) {
                        subObj.getString("baAd2");
                    }
                    if (subObj.has("baAdOn1")) {
                        data.baAdOn1 = subObj.getString("baAdOn1");
                    }
                    if (subObj.has("baAdOn2")) {
                        subObj.getString("baAdOn2");
                    }
                    if (subObj.has("fullGapTime")) {
                        data.fullGapTime = subObj.getLong("fullGapTime");
                    }
                    if (subObj.has("openGapTime")) {
                        data.openGapTime = subObj.getLong("openGapTime");
                    }
                    if (subObj.has("showContinueScreen")) {
                        data.showContinueScreen = subObj.getBoolean("showContinueScreen");
                    }
                    if (subObj.has("proxySelf")) {
                        data.proxySelf = subObj.getBoolean("proxySelf");
                    }
                    if (subObj.has("subsSku")) {
                        data.subsSku = subObj.getString("subsSku");
                    }
                    if (subObj.has("subsTxt")) {
                        data.subsTxt = subObj.getString("subsTxt");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Assigned even when the try above stopped partway, so the data may be only partly
                // filled.
                response.data = data;

            } else if (req.path.equals("/api/reset.json")
                    || req.path.equals("/api/setShareDone.json")
                    || req.path.equals("/api/connectionLog.json")
                    || req.path.equals("/api/smsLoginRegister.json")
                    || req.path.equals("/api/googleSignIn.json")
                    || req.path.equals("/api/payment/applyGooglePayment.json")
                    || req.path.equals("/api/payment/applyGoogleSubs.json")
                    || req.path.equals("/api/payment/applyRecoverPayment.json")
                    || req.path.equals("/api/speedStat.json")
                    || req.path.equals("/api/accountDeleteRequest.json")
            ) {
                // These account-related paths all turn the data object into a UserAccount. There
                // is no try here, so anything the constructor throws leaves parseResponse.
                JSONObject subObj = rootObj.getJSONObject("data");
                response.data = new UserAccount(subObj);

            } else if (req.path.equals("/api/location.json")) {
                // Same field-by-field pattern as the register branch. It also reads locations,
                // version, activity, notice, speed-stat and rating fields, and both lists start
                // out empty.
                JSONObject subObj = rootObj.getJSONObject("data");
                LocationData data = new LocationData();
                data.locations = new ArrayList<>();
                data.products = new ArrayList<>();
                try {
                    if (subObj.has("connectAd")) {
                        data.connectAd = subObj.getBoolean("connectAd");
                    }
                    if (subObj.has("connectAdShowAtOpen")) {
                        data.connectAdShowAtOpen = subObj.getBoolean("connectAdShowAtOpen");
                    }
                    if (subObj.has("splashAd")) {
                        data.splashAd = subObj.getBoolean("splashAd");
                    }
                    if (subObj.has("bannerAd1")) {
                        data.bannerAd1 = subObj.getBoolean("bannerAd1");
                    }
                    if (subObj.has("bannerAd1Size")) {
                        ((LocationData) data).bannerAd1Size = subObj.getString("bannerAd1Size");
                    }
                    if (subObj.has("bannerAd2")) {
                        data.bannerAd2 = subObj.getBoolean("bannerAd2");
                    }
                    if (subObj.has("bannerAd2Back")) {
                        data.bannerAd2Back = subObj.getBoolean("bannerAd2Back");
                    }
                    if (subObj.has("splashTime")) {
                        data.splashTime = subObj.getInt("splashTime");
                    }
                    if (subObj.has("checkingTime")) {
                        data.checkingTime = subObj.getInt("checkingTime");
                    }
                    if (subObj.has("user")) {
                        JSONObject userObj = subObj.getJSONObject("user");
                        data.user = new UserAccount(userObj);
                    }
                    if (subObj.has("locations")) {
                        JSONArray locationArray = subObj.getJSONArray("locations");
                        for (int i = 0; i < locationArray.length(); ++i) {
                            data.locations.add(new LocationInfo(locationArray.getJSONObject(i)));
                        }
                    }
                    if (subObj.has("products")) {
                        JSONArray productArray = subObj.getJSONArray("products");
                        for (int i = 0; i < productArray.length(); ++i) {
                            data.products.add(new ProductInfo(productArray.getJSONObject(i)));
                        }
                    }
                    if (subObj.has("version")) {
                        JSONObject versionObj = subObj.getJSONObject("version");
                        data.version = new VersionInfo(versionObj);
                    }
                    if (subObj.has("activity")) {
                        JSONObject activityObj = subObj.getJSONObject("activity");
                        data.activity = new ActivityInfo(activityObj);
                    }
                    if (subObj.has("notice")) {
                        data.noticeMessage = subObj.getString("notice");
                    }
                    // The JSON keys and field names differ here: noticeLink goes to noticeAppId
                    // and noticeType goes to noticeAction.
                    if (subObj.has("noticeLink")) {
                        data.noticeAppId = subObj.getString("noticeLink");
                    }
                    if (subObj.has("noticeType")) {
                        data.noticeAction = subObj.getString("noticeType");
                    }
                    if (subObj.has("sendSpeedStat")) {
                        data.sendSpeedStat = subObj.getBoolean("sendSpeedStat");
                    }
                    if (subObj.has("showContinueScreen")) {
                        data.showContinueScreen = subObj.getBoolean("showContinueScreen");
                    }
                    if (subObj.has("proxySelf")) {
                        data.proxySelf = subObj.getBoolean("proxySelf");
                    }
                    if (subObj.has("preferGw2")) {
                        data.preferGateway = subObj.getString("preferGw2");
                    }
                    if (subObj.has("adTitle")) {
                        data.adTitle = subObj.getString("adTitle");
                    }
                    if (subObj.has("adLink")) {
                        data.adLink = subObj.getString("adLink");
                    }
                    if (subObj.has("fullAd1")) {
                        data.fullAd1 = subObj.getString("fullAd1");
                    }
                    if (subObj.has("fullAd2")) {
                        subObj.getString("fullAd2");
                    }
                    if (subObj.has("fullAdOn1")) {
                        data.fullAdOn1 = subObj.getString("fullAdOn1");
                    }
                    if (subObj.has("fullAdOn2")) {
                        subObj.getString("fullAdOn2");
                    }
                    if (subObj.has("nativeAd1")) {
                        subObj.getString("nativeAd1");
                    }
                    if (subObj.has("nativeAd2")) {
                        subObj.getString("nativeAd2");
                    }
                    if (subObj.has("nativeAdOn1")) {
                        subObj.getString("nativeAdOn1");
                    }
                    if (subObj.has("nativeAdOn2")) {
                        subObj.getString("nativeAdOn2");
                    }
                    if (subObj.has("baAd1")) {
                        data.baAd1 = subObj.getString("baAd1");
                    }
                    if (subObj.has("baAd2")) {
                        subObj.getString("baAd2");
                    }
                    if (subObj.has("baAdOn1")) {
                        data.baAdOn1 = subObj.getString("baAdOn1");
                    }
                    if (subObj.has("baAdOn2")) {
                        subObj.getString("baAdOn2");
                    }
                    if (subObj.has("fullGapTime")) {
                        data.fullGapTime = subObj.getLong("fullGapTime");
                    }
                    if (subObj.has("openGapTime")) {
                        data.openGapTime = subObj.getLong("openGapTime");
                    }
                    if (subObj.has("subsSku")) {
                        data.subsSku = subObj.getString("subsSku");
                    }
                    if (subObj.has("subsTxt")) {
                        data.subsTxt = subObj.getString("subsTxt");
                    }
                    if (subObj.has("rateInit")) {
                        data.rateInit = subObj.getInt("rateInit");
                    }
                    if (subObj.has("rateStep")) {
                        data.rateStep = subObj.getInt("rateStep");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                response.data = data;

            } else if (req.path.equals("/api/speedTestData.json")) {
                JSONObject subObj = rootObj.getJSONObject("data");
                // The outer SpeedTestData holds the list. Each entry is a separate SpeedTestData
                // built from one element of the speedTest array.
                SpeedTestData data = new SpeedTestData();
                data.speedTests = new ArrayList<>();
                try {
                    if (subObj.has("speedTest")) {
                        JSONArray locationArray = subObj.getJSONArray("speedTest");
                        for (int i = 0; i < locationArray.length(); ++i) {
                            data.speedTests.add(new SpeedTestData(locationArray.getJSONObject(i)));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                response.data = data;

            } else if (req.path.equals("/api/acquire.json")) {
                JSONObject subObj = rootObj.getJSONObject("data");
                response.data = new AcquireData(subObj);

            } else if (req.path.equals("/api/ticket/listTicket.json")
                    || req.path.equals("/api/ticket/new.json")
                    || req.path.equals("/api/ticket/reply.json")
                    || req.path.equals("/api/ticket/ticketDetail.json")) {
                // All four ticket paths are read as a tickets array. If that key is absent, the
                // list stays empty instead of null.
                JSONObject subObj = rootObj.getJSONObject("data");
                TicketList data = new TicketList();
                data.tickets = new ArrayList<>();

                try {
                    if (subObj.has("tickets")) {
                        JSONArray ticketArray = subObj.getJSONArray("tickets");
                        for (int i = 0; i < ticketArray.length(); ++i) {
                            data.tickets.add(new TicketInfo(ticketArray.getJSONObject(i)));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                response.data = data;
            } else if (req.path.equals("/api/faq.json")
                    || req.path.equals("/api/privacy.json")
            ) {
                JSONObject subObj = rootObj.getJSONObject("data");
                ContentData data = new ContentData();
                try {
                    if (subObj.has("content")) {
                        subObj.getString("content");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                response.data = data;

            } else if (req.path.equals("/api/ticket/setViewed.json")) {
                // The setViewed answer is parsed as a UserAccount, like the account paths above.
                JSONObject subObj = rootObj.getJSONObject("data");
                response.data = new UserAccount(subObj);
            }
        }

        return response;
    }

    /**
     * Each call starts a new thread running ApiRunnable, so calls run in parallel and nothing in
     * this method limits how many run at once.
     */
    public static void sendAsync(ApiRequest request, ApiCallback callback) {
        Thread thread = new Thread(new ApiRunnable(5, request, callback));
        thread.start();
    }

    /** Answers of sendAsync are delivered through this main-thread handler. */
    public static void init() {
        // Bound to the main looper, so whatever is posted to it runs on the main thread, whichever
        // thread called init().
        handler = new Handler(Looper.getMainLooper());
    }

    /** The synchronous half of a call: sends the request, returns the decrypted answer or null. */
    public static String sign(ApiRequest request) {
        // Uses only the request's current hosts, with no host-list fallback.
        return sendRequest(request);
    }

    /** Parses the answer sign() gave for this request. */
    public static ApiResponse send(ApiRequest request, String res) throws JSONException {
        return parseResponse(request, res);
    }

    public static void testProxyConnection() {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1087));
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(3L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(3L, TimeUnit.SECONDS);
        clientBuilder.proxy(proxy);
        OkHttpClient client = clientBuilder.build();

        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url("https://www.google.com/gen_204");
        Request request = reqBuilder.build();
        try {
            // The response is closed at once and its status is not checked, so any answer that
            // arrives counts the same as any other.
            client.newCall(request).execute().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package unnamed;

import android.os.Handler;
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

public abstract class ApiClient {
    public static ug1 httpClient;
    public static ClientSettings clientSettings;
    public static Handler handler;

    public static final String primaryHost = CryptoUtil.decryptFromBase64("");
    public static final String backupHost = CryptoUtil.decryptFromBase64("");
    public static final String fallbackHost = CryptoUtil.decryptFromBase64("");

    public static final eb1 jsonMediaType;

    static {
        eb1 mediaType = null;
        try {
            mediaType = ab1.n("application/json; charset=utf-8");
        } catch (IllegalArgumentException e) {
            // stays null when the type can't be parsed
        }
        jsonMediaType = mediaType;
        try {
            ab1.n("text/html; charset=utf-8");
        } catch (IllegalArgumentException e) {
            // ignored
        }
    }

    public static synchronized ug1 getHttpClient() {
        if (httpClient == null) {
            httpClient = createHttpClient(3);
        }

        return httpClient;
    }

    public static ug1 createHttpClient(long timeout) {
        ug1 client = null;
        try {
            ClientSettings settings;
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
            tg1 clientBuilder = NetUtil.newClientBuilder(settings);
            clientBuilder.y = rp2.b(timeout, TimeUnit.SECONDS);
            clientBuilder.z = rp2.b(5L, TimeUnit.SECONDS);
            client = new ug1(clientBuilder);
        } catch (Exception e) {
            e.printStackTrace();

            tg1 clientBuilder = new tg1();
            clientBuilder.y = rp2.b(timeout, TimeUnit.SECONDS);
            clientBuilder.z = rp2.b(5L, TimeUnit.SECONDS);
            client = new ug1(clientBuilder);
        }
        return client;
    }

    public static String httpGet(String url) {
        String res;
        try {
            ug1 client = getHttpClient();
            zs1 reqBuilder = new zs1();
            reqBuilder.d(url);
            reqBuilder.a("Connection", "close");
            at1 request = new at1(reqBuilder);
            nu1 response = new wp1(client, request).e();
            if (response.p) {
                if (response.g != null) {
                    res = response.g.e();
                    return res;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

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
                    ug1 client = getHttpClient();
                    zs1 reqBuilder = new zs1();
                    reqBuilder.d("https://1.1.1.1/dns-query?name=address.service.example");
                    reqBuilder.a("Connection", "close");
                    reqBuilder.a("accept", "application/dns-json");
                    at1 request2 = new at1(reqBuilder);

                    nu1 response2 = new wp1(client, request2).e();
                    if (response2.p) {
                        if (response2.g != null) {
                            String strContent = response2.g.e();

                            JSONObject rootObj = new JSONObject(strContent);
                            JSONArray answers = rootObj.getJSONArray("Answer");
                            if (answers.length() > 0) {
                                JSONObject answer = answers.getJSONObject(0);
                                ip = answer.getString("data");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String[] ips = null;
            if (ip != null) {
                ips = ip.split("\n");
            }
            if (ips != null && ips.length > 0) {
                request.hosts = Collections.synchronizedList(new ArrayList<String>());
                for (String ipStr : ips) {
                    ((List<String>) request.hosts).add(ipStr);
                }
                res = sendRequest(request);
            }
        }

        return res;
    }

    public static String sendRequest(ApiRequest request) {
        List<String> failedHosts = (List<String>) request.failedHosts;
        String res = null;
        ug1 client = getHttpClient();
        CopyOnWriteArrayList<String> hosts = new CopyOnWriteArrayList<>((List<String>) request.hosts);
        for (String host : hosts) {
            try {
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
                    if (uri.getScheme() == null || uri.getHost() == null ||
                            (uri.getPort() != -1 && (uri.getPort() < 0 || uri.getPort() > 65535)))
                        continue;
                } catch (Exception ex) {
                    continue;
                }

                ct1 rb = dt1.c(jsonMediaType, encryptContent);
                zs1 reqBuilder = new zs1();
                reqBuilder.d(url);
                reqBuilder.a("Connection", "close");
                reqBuilder.c("POST", rb);
                at1 request2 = new at1(reqBuilder);

                nu1 response2 = new wp1(client, request2).e();
                if (!response2.p) {
                    failedHosts.add(host);
                    throw new IOException("status code: " + response2.d);
                }
                String strContent = response2.g.e();

                strContent = CryptoUtil.decryptFromBase64(strContent);
                if (strContent == null) {
                    throw new IOException("decryptFromBase64 error");
                } else {
                    res = strContent;
                    break;
                }
            } catch (Throwable ex) {
                failedHosts.add(host);
            }
        }

        return res;
    }

    public static ApiResponse parseResponse(ApiRequest req, String res) throws JSONException {
        ApiResponse response = new ApiResponse();
        JSONObject rootObj = new JSONObject(res);

        // status code
        response.status = rootObj.getInt("status");

        if (rootObj.has("msg")) {
            response.message = rootObj.getString("msg");
        }
        if (rootObj.has("data") && rootObj.getJSONObject("data") != null) {
            if (req.path.equals("/api/register.json")) {
                JSONObject subObj = rootObj.getJSONObject("data");
                RegisterData data = new RegisterData();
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
                        data.preferGw2 = subObj.getString("preferGw2");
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
                JSONObject subObj = rootObj.getJSONObject("data");
                response.data = new UserAccount(subObj);

            } else if (req.path.equals("/api/location.json")) {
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
                        data.notice = subObj.getString("notice");
                    }
                    if (subObj.has("noticeLink")) {
                        data.noticeLink = subObj.getString("noticeLink");
                    }
                    if (subObj.has("noticeType")) {
                        data.noticeType = subObj.getString("noticeType");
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
                        data.preferGw2 = subObj.getString("preferGw2");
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
                JSONObject subObj = rootObj.getJSONObject("data");
                response.data = new UserAccount(subObj);
            }
        }

        return response;
    }

    public static void sendAsync(ApiRequest request, ApiCallback callback) {
        Thread thread = new Thread(new ApiRunnable(5, request, callback));
        thread.start();
    }

    public static void testProxyConnection() {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1087));
        tg1 clientBuilder = new tg1();
        clientBuilder.y = rp2.b(3L, TimeUnit.SECONDS);
        clientBuilder.z = rp2.b(3L, TimeUnit.SECONDS);
        // a different proxy drops the state tied to the previous one
        if (!proxy.equals(clientBuilder.m)) {
            clientBuilder.D = null;
        }
        clientBuilder.m = proxy;
        ug1 client = new ug1(clientBuilder);

        zs1 reqBuilder = new zs1();
        reqBuilder.d("https://www.google.com/gen_204");
        at1 request = new at1(reqBuilder);
        try {
            new wp1(client, request).e().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

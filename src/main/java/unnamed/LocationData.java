/*
 * Plain holder with no logic and no constructor, so each field keeps Java's default (false, 0 or
 * null) until some code assigns it; a null object or zero number therefore also stands for a
 * setting the answer left out.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The answer of /api/location.json: locations, products, user, version, campaign, notice and the
 * ad and prompt settings ConfigHandler stores.
 */
public class LocationData {
    public boolean connectAd;
    public boolean connectAdShowAtOpen;
    public boolean splashAd;
    public boolean bannerAd1;
    public String bannerAd1Size;
    public boolean bannerAd2;
    public boolean bannerAd2Back;
    public int splashTime;
    public int checkingTime;
    public UserAccount user;
    /**
     * Raw list: nothing here fixes the element type, so each reader casts the entries itself.
     */
    public ArrayList locations;
    public ArrayList products;
    public VersionInfo version;
    public ActivityInfo activity;
    public String noticeMessage;
    public String noticeAction;
    public String noticeAppId;
    public boolean sendSpeedStat;
    public boolean showContinueScreen;
    public boolean proxySelf;
    public String preferGateway;
    public String adTitle;
    public String adLink;
    public String fullAd1;
    public String fullAdOn1;
    public String baAd1;
    public String baAdOn1;
    public long fullGapTime;
    public long openGapTime;
    public String subsSku;
    public String subsTxt;
    public int rateInit;
    public int rateStep;
}

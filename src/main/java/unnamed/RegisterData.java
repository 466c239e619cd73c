/*
 * Plain holder with no constructor; each field keeps its default (false, 0 or null) until set. Its
 * ad and prompt fields have the same names and types as those of LocationData.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The answer of /api/register.json: the new user, products and the ad settings.
 */
public class RegisterData {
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
     * Raw list: readers cast each entry themselves.
     */
    public ArrayList products;
    public String preferGateway;
    public String fullAd1;
    public String fullAdOn1;
    public String baAd1;
    public String baAdOn1;
    public long fullGapTime;
    public long openGapTime;
    public boolean showContinueScreen;
    public boolean proxySelf;
    public String subsSku;
    public String subsTxt;
}

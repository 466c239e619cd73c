/*
 * Turns one product between JSON and fields; the JSON constructor and toJson use the same four
 * keys, so a stored list reads back as written.
 */
package unnamed;

import org.json.JSONObject;

/**
 * A product of the shop, as the server lists it and KEY_PRODUCT_LIST stores it.
 */
public class ProductInfo {
    public String productId;
    public String name;
    public String desc;
    public String price;

    /**
     * Missing keys become null, not empty strings; price is the display text shown on the buy
     * button.
     */
    public ProductInfo(JSONObject obj) {
        this.productId = obj.optString("productId", null);
        this.name = obj.optString("name", null);
        this.desc = obj.optString("desc", null);
        this.price = obj.optString("price", null);
    }

    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("productId", productId);
            obj.put("name", name);
            obj.put("desc", desc);
            obj.put("price", price);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

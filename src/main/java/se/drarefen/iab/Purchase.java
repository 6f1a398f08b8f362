/*
 * Parses one purchase's JSON string in the constructor into final fields; malformed JSON or a
 * missing productId throws JSONException, so no half-built Purchase is ever handed out.
 */
package se.drarefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, parsed from the store's purchase data (JSON). The SKU is its "productId".
 */
public class Purchase {
    public final String sku;
    public final String orderId;
    public final String developerPayload;
    public final long purchaseTime;

    /**
     * Purchase data without a "productId" throws JSONException; other missing fields are empty
     * or 0.
     */
    public Purchase(final String purchaseData) throws JSONException {
        final JSONObject json = new JSONObject(purchaseData);
        this.sku = json.getString("productId");
        this.orderId = json.optString("orderId");
        this.developerPayload = json.optString("developerPayload");
        // optLong gives 0 both when purchaseTime is absent and when it cannot be read as a number.
        this.purchaseTime = json.optLong("purchaseTime");
    }
}

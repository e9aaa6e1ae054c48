package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the purchase data (JSON) that the billing service returns; its
 * signature has been verified by IabHelper before it is built.
 */
public class Purchase {
    private String originalJson;
    private String sku;
    private String developerPayload;

    public Purchase(String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        this.originalJson = purchaseData;
        // getString throws when productId is absent, so every Purchase has a SKU.
        this.sku = json.getString("productId");
        // A missing payload gives an empty string, not null.
        this.developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}

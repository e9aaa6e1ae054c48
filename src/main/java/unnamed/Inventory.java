/*
 * Holds the purchases queryPurchases verified, keyed by SKU in the order added; a later purchase
 * of one SKU replaces the earlier.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The verified purchases owned, by SKU.
 */
public class Inventory {
    private Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * A new list each call, so changing it leaves the map alone.
     */
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(purchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

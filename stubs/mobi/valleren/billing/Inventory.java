package mobi.valleren.billing;

import java.util.HashMap;
import java.util.Map;

/** Billing stand-in: the owned purchases and product details that a query found. */
public class Inventory {
  final Map<String, Purchase> purchases = new HashMap<>();
  final Map<String, SkuDetails> details = new HashMap<>();

  public Purchase getPurchase(String sku) { return purchases.get(sku); }
  public boolean hasDetails(String sku) { return details.containsKey(sku); }
  public SkuDetails getSkuDetails(String sku) { return details.get(sku); }
}

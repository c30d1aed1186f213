package mobi.valleren.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing stand-in for the store's in-app billing helper; no store is reached. It answers unpaid:
 * no owned purchase, no price, and a purchase flow that buys nothing. Only a test's own call to
 * the testSet* methods changes that.
 */
public class IabHelper {
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  private static final String TAG = "IabHelper";

  private static final Map<String, String> prices = new HashMap<>();
  private static final Map<String, Purchase> owned = new HashMap<>();
  private static boolean nextPurchaseCompletes;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  /** For tests only: lists a price for the sku, or none when price is null. */
  public static void testSetPrice(String sku, String price) {
    if (price == null) prices.remove(sku); else prices.put(sku, price);
  }

  /** For tests only: the store holds this owned purchase, or none when purchase is null. */
  public static void testSetOwned(Purchase purchase) {
    if (purchase == null) owned.clear(); else owned.put(purchase.getSku(), purchase);
  }

  /** For tests only: whether the next purchase flow completes. */
  public static void testSetNextPurchaseCompletes(boolean completes) {
    nextPurchaseCompletes = completes;
  }

  public IabHelper(Context context, String base64PublicKey) {
  }

  public void enableDebugLogging(boolean enable) {
  }

  public void startSetup(OnIabSetupFinishedListener listener) {
    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
  }

  public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                  QueryInventoryFinishedListener listener) {
    Inventory inventory = new Inventory();
    inventory.purchases.putAll(owned);
    if (querySkuDetails) {
      for (String sku : moreSkus) {
        if (prices.containsKey(sku)) {
          inventory.details.put(sku, new SkuDetails(prices.get(sku)));
        }
      }
    }
    listener.onQueryInventoryFinished(
        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
  }

  public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
    owned.remove(purchase.getSku());
    listener.onConsumeFinished(purchase,
        new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
  }

  public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                 OnIabPurchaseFinishedListener listener, String payload) {
    if (!nextPurchaseCompletes) {
      Log.i(TAG, "No store: purchase of " + sku + " not made");
      listener.onIabPurchaseFinished(new IabResult(
          BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
      return;
    }
    nextPurchaseCompletes = false;
    Purchase purchase = new Purchase(sku, payload, System.currentTimeMillis());
    owned.put(sku, purchase);
    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  public void dispose() {
  }
}

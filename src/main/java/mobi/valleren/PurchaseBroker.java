/*
 * Sells and tracks a single one-year in-app item through the billing helper. The constructor
 * starts helper setup, and on success queries the inventory. That query's callback records any
 * existing purchase in extraDryPurchased and reports the item price and any still-active expiry to
 * the QueryInventoryListener. purchase() consumes the recorded purchase first, if there is one,
 * and then doPurchase launches the purchase flow with a payload holding the new expiry time; the
 * outcome goes to a PurchaseListener. An owned purchase's expiry is read back from its payload by
 * purchaseExpiryMs. Purchase flow results reach the helper through handleActivityResult, and
 * dispose releases it.
 */
package mobi.valleren;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.valleren.billing.IabHelper;
import mobi.valleren.billing.IabResult;
import mobi.valleren.billing.Inventory;
import mobi.valleren.billing.Purchase;
import mobi.valleren.billing.SkuDetails;

public class PurchaseBroker {
  private static String TAG = "PurchaseBroker";

  private final QueryInventoryListener inventoryListener;

  private IabHelper billingHelper;
  private final Activity activity;

  private static String KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
  /**
   * 366 days, which is 366 × 86,400,000 = 31,622,400,000 ms, added to a start time to get an
   * expiry.
   */
  private static final long SUBSCRIPTION_DURATION_MS = TimeUnit.DAYS.toMillis(366);

  private static final int REQUEST_PURCHASE = 10001;

  private static final String SKU_EXTRADRY = "mobi.valleren.extradry.1year";

  interface QueryInventoryListener {
    void inventorySuccess(String price, long currentExpiryEpochMs);
    void inventoryFailed(String reason);
  }

  interface PurchaseListener {
    void success(long expiryMs);
    void failed(String reason);
    void aborted();
  }

  public PurchaseBroker(Activity activity, QueryInventoryListener inventoryListener) {
    this.activity = activity;
    this.inventoryListener = inventoryListener;
    billingHelper = new IabHelper(activity, KEY);
    billingHelper.enableDebugLogging(true);

    // When Play services are unavailable, setup never starts and neither inventoryListener
    // callback is ever called, so the caller hears nothing.
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
      // User can't access the store, so just ignore
      return;
    }

    billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {
        Log.i(TAG, "IAB setup finished: " + result);
        if (result.isSuccess()) {
          List<String> moreSkus = new ArrayList<>();
          moreSkus.add(SKU_EXTRADRY);
          // The true argument asks for item details too, which the inventory callback needs for
          // the price.
          billingHelper.queryInventoryAsync(true, moreSkus, onQueryInventoryFinished);
        } else {
          Crashlytics.log(Log.WARN, TAG, "Billing helper setup failed: " + result.getMessage());
          inventoryListener.inventoryFailed("Billing helper failed: " + result.getMessage());
        }
      }
    });
  }

  /**
   * Set only by the inventory callback; it stays null until that query succeeds and finds a
   * purchase, and purchase() then skips the consume step.
   */
  private Purchase extraDryPurchased;
  private IabHelper.QueryInventoryFinishedListener onQueryInventoryFinished =
      new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          Log.i(TAG, "onQueryInventoryFinished: " + result);
          if (result.isSuccess()) {
            extraDryPurchased = inventory.getPurchase(SKU_EXTRADRY);
            // -1 is passed on to inventorySuccess when no purchase exists or the purchase has
            // already expired.
            long expiryEpochMs = -1;

            if (extraDryPurchased != null) {
              Log.i(TAG, "Subscription already purchased");
              long purchaseExpiryEnforcedMs = purchaseExpiryMs(extraDryPurchased);
              // A purchase counts as active only while its expiry lies after the current time; an
              // expired one leaves expiryEpochMs at -1.
              boolean active = purchaseExpiryEnforcedMs > new Date().getTime();
              if (active) {
                expiryEpochMs = purchaseExpiryEnforcedMs;
              }
            }

            // Success is reported only when the item details are present, even if a purchase was
            // found; without details the listener gets inventoryFailed.
            if (inventory.hasDetails(SKU_EXTRADRY)) {
              SkuDetails subDetails = inventory.getSkuDetails(SKU_EXTRADRY);
              inventoryListener.inventorySuccess(subDetails.getPrice(), expiryEpochMs);
            } else {
              Crashlytics.log(Log.ERROR, TAG, "No details for sku " + SKU_EXTRADRY);
              inventoryListener.inventoryFailed("No details for sku");
            }
          } else {
            Crashlytics.log(Log.WARN, TAG, "Inventory query failed: " + result.getMessage());
            inventoryListener.inventoryFailed("Inventory failed: " + result.getMessage());
          }
        }
      };

  public void purchase(final long currentExpiryEpochMs, final PurchaseListener purchaseListener) {
    // The consume callback calls doPurchase whatever the consume result, so a failed consume still
    // leads into the purchase flow.
    if (extraDryPurchased != null) {
      // Can only have one purchase at the moment, so if there's one already, we
      // consume it and purchase a fresh one
      Log.i(TAG, "Consuming existing purchase before making a new one");
      IabHelper.OnConsumeFinishedListener consumeFinished =
          new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
              Log.i(TAG, "consumeFinished: " + result.getMessage());
              doPurchase(currentExpiryEpochMs, purchaseListener);
            }
          };

      billingHelper.consumeAsync(extraDryPurchased, consumeFinished);
    } else {
      Log.i(TAG, "No existing purchase");
      doPurchase(currentExpiryEpochMs, purchaseListener);
    }

  }

  private void doPurchase(final long currentExpiryEpochMs, final PurchaseListener purchaseListener) {
    // The payload carries the computed expiry, which purchaseExpiryMs later parses back from the
    // purchase.
    final String payload = generatePayload(currentExpiryEpochMs);
    IabHelper.OnIabPurchaseFinishedListener purchaseFinished =
        new IabHelper.OnIabPurchaseFinishedListener() {
          @Override
          public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.i(TAG, "Purchase finished: " + result);
            if (result.isSuccess()) {
              // A successful result without purchase info is reported as a verification failure.
              if (info == null) {
                Crashlytics.log(Log.ERROR, TAG, "Failed verifying new purchase");
                purchaseListener.failed("Verification failed");
              } else if (info.getSku().equals(SKU_EXTRADRY)) {
                purchaseListener.success(purchaseExpiryMs(info));
              } else {
                Crashlytics.log(Log.ERROR, TAG, "Purchased unknown sku! " + info.getSku());
                purchaseListener.failed("Unknown SKU");
              }
            } else if (result.getResponse() == -1005) {
              purchaseListener.aborted();
            } else {
              purchaseListener.failed(result.getMessage());
            }
          }
        };

    billingHelper.launchPurchaseFlow(
        activity, SKU_EXTRADRY, REQUEST_PURCHASE, purchaseFinished, payload);
  }

  /**
   * A payload of "abc" fails to parse and leaves expiryMs at 0, and so does "0", so both fall back
   * to purchase time plus 366 days; a null or empty payload skips parsing entirely.
   */
  private static long purchaseExpiryMs(Purchase purchase) {
    String payload = purchase.getDeveloperPayload();
    long expiryMs = 0;
    if (payload != null && !payload.isEmpty()) {
      try {
        expiryMs = Long.parseLong(payload);
      } catch (NumberFormatException e) {
        android.util.Log.w(TAG, "Malformed payload: " + payload);
      }
    }

    if (expiryMs == 0) {
      // If developer payload isn't an expiry time, just roll with it
      expiryMs = purchase.getPurchaseTime() + SUBSCRIPTION_DURATION_MS;
    }
    return expiryMs;
  }

  private String generatePayload(long currentExpiryEpochMs) {
    // Starting from the later of now and the current expiry stacks a renewal onto the remaining
    // time: with now = 1,000,000,000,000 and current expiry 1,010,000,000,000, the payload is
    // 1,010,000,000,000 + 31,622,400,000 = 1,041,622,400,000.
    long startTimeMs = Math.max(System.currentTimeMillis(), currentExpiryEpochMs);
    long expiryTimeMs = startTimeMs + SUBSCRIPTION_DURATION_MS;
    return Long.toString(expiryTimeMs);
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Returns the helper's answer on whether it consumed this activity result, so the caller can
    // handle any result it does not claim.
    return billingHelper.handleActivityResult(requestCode, resultCode, data);
  }
  
  public void dispose() {
    billingHelper.dispose();
  }

  private void toast(String message) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }
}

/*
 * Subscription screen. Time left on the current expiry picks one of three layouts: covered,
 * expiring soon, or not covered. A PurchaseBroker is created only when 30 days or less remain.
 * Price and an enabled purchase button appear once the inventory query succeeds. A completed
 * purchase stores the new expiry and redraws, and a separate button opens the store listing to
 * leave a review.
 */
package mobi.valleren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Main UI activity for purchases.
 */
public class PurchaseActivity extends Activity {

  private static String TAG = "PurchaseActivity";

  /* Intent action to launch the purchase activity. */
  private static final String ACTION_UPGRADE = "mobi.valleren.upgrade";

  private PurchaseBroker purchaseBroker;

  /**
   * At or below this much remaining coverage the screen offers a purchase; above it only the
   * covered layout is shown.
   */
  private static final long MAX_REMAINING_TO_PROMPT_PURCHASE =
               TimeUnit.DAYS.toMillis(30);

  /**
   * Price display, button enabling and the stored expiry all wait for the inventory query; until
   * it succeeds the button stays disabled.
   */
  private PurchaseBroker.QueryInventoryListener listener = new PurchaseBroker.QueryInventoryListener() {
    @Override
    public void inventorySuccess(String price, long expiryTimeMs) {
      ((TextView)findViewById(R.id.txtPrice)).setText(price);
      enableButton(R.id.btnPurchase, true);
      Storage.saveSubscriptionExpiryMs(expiryTimeMs, PurchaseActivity.this);
    }

    @Override
    public void inventoryFailed(String reason) {
      Instrumentation.t("inventory-failed", "reason", reason);
      toast("Failed to fetch inventory from Google");
    }
  };

  private View.OnClickListener onPurchaseClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Log.i(TAG, "Launching purchase");
      // The current expiry is passed in with the purchase.
      purchaseBroker.purchase(Configuration.extraDryExpiryMs(PurchaseActivity.this),
                              new PurchaseBroker.PurchaseListener() {
        @Override
        public void success(long expiryTimeMs) {
          Instrumentation.t("purchase-completed");
          toast("Thanks, and stay dry!");
          Storage.saveSubscriptionExpiryMs(expiryTimeMs, PurchaseActivity.this);
          // Redrawing with the new expiry picks the layout again; more than 30 days left shows the
          // covered layout and creates no new broker.
          displayUi(expiryTimeMs);
        }
        @Override
        public void aborted() {
          Instrumentation.t("purchase-aborted");
        }
        @Override
        public void failed(String reason) {
          Instrumentation.t("purchase-failed", "reason", reason);
          toast("Failed to complete purchase, please try again.");
        }
      });
    }
  };

  private View.OnClickListener onReviewClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Instrumentation.t("review-clicked");
      String appPackageName = getPackageName();
      Intent intent = new Intent(Intent.ACTION_VIEW,
                                 Uri.parse("market://details?id=" + appPackageName));
      intent.addFlags(
              Intent.FLAG_ACTIVITY_NO_HISTORY |
              Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      startActivity(intent); // NOT FINISHING
    }
  };

  public static Intent intentToLaunchPurchase(Context context) {
   Intent i = new Intent(context, PurchaseActivity.class);
   // SINGLE_TOP with CLEAR_TOP brings an existing instance to the front instead of stacking a
   // second one.
   i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
   i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   i.setAction(ACTION_UPGRADE);
   return i;
  }

  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "onCreate");

    super.onCreate(savedInstanceState);

    long expiryMs = Configuration.extraDryExpiryMs(this);
    displayUi(expiryMs);
    // Clamped at zero, so an expired subscription reports not covered and 0 days.
    long stillCovered = Math.max(expiryMs-System.currentTimeMillis(), 0);
    Instrumentation.t("purchase-foreground",
        "covered", stillCovered > 0,
        "days-remaining", TimeUnit.MILLISECONDS.toDays(stillCovered));
  }

  private void displayUi(long expiryTimeMs) {
    // Example: an expiry 2.5 days ahead gives about 216,000,000 ms remaining, so coverage is
    // active and under 30 days, and the soon layout is chosen.
    long timeRemainingMs = expiryTimeMs - System.currentTimeMillis();
    long stillCoveredMs = Math.max(timeRemainingMs, 0);
    boolean coverageActive = stillCoveredMs > 0;

    if (coverageActive) {

      if (stillCoveredMs > MAX_REMAINING_TO_PROMPT_PURCHASE) {
        setContentView(R.layout.activity_purchase_covered);
      } else {
        setContentView(R.layout.activity_purchase_soon);
      }
      
      SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
      sdf.setTimeZone(TimeZone.getDefault());
      String expiryDateStr = sdf.format(new Date(expiryTimeMs));
      // Adding one counts a partial day as a whole one: 2.5 days gives toDays 2, shown as 3.
      long extraDryDays = TimeUnit.MILLISECONDS.toDays(timeRemainingMs) + 1;

      TextView desc = (TextView) findViewById(R.id.coveredDesc);
      // The layout text is used as a format string, filled with the expiry date and then the day
      // count.
      desc.setText(String.format(desc.getText().toString(),
                                 expiryDateStr, extraDryDays));

    } else {
      setContentView(R.layout.activity_purchase);
    }

    // The button starts disabled and is enabled only by inventorySuccess.
    enableButton(R.id.btnPurchase, false);
    // Uses the unclamped remaining time, so an expired subscription (negative) also gets a broker.
    // 10 days left creates one; 45 days does not.
    if (timeRemainingMs <= MAX_REMAINING_TO_PROMPT_PURCHASE) {
      purchaseBroker = new PurchaseBroker(this, listener);
    }

    // handleButton and enableButton ignore ids the chosen layout lacks, since not every layout has
    // both buttons.
    handleButton(R.id.btnPurchase, onPurchaseClicked);
    handleButton(R.id.btnReview, onReviewClicked);
  }

  private void handleButton(int buttonId, View.OnClickListener onClick) {
    View button = findViewById(buttonId);
    if (button != null) {
      button.setOnClickListener(onClick);
    }
  }

  private void enableButton(int buttonId, boolean enable) {
    View button = findViewById(buttonId);
    if (button != null) {
      button.setEnabled(enable);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    if (purchaseBroker.handleActivityResult(requestCode, resultCode, data)) {
      Log.i(TAG, "onActivityResult handled by purchase broker.");
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "onDestroy");
    if (purchaseBroker != null) {
      // The broker is null when more than 30 days of coverage remained, so nothing needs
      // disposing.
      purchaseBroker.dispose();
    }
  }

  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }
}

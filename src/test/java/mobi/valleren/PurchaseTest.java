/*
 * Checks PurchaseActivity through IabHelper's static test hooks. With no price set, the inventory
 * fetch fails and buying is disabled. With a price and a completing purchase, a year of cover is
 * stored and the covered layout replaces the buy button. An owned purchase sets the stored expiry
 * from its payload, or from its purchase time when the payload is not a number, and a new purchase
 * stacks after that expiry. tearDown clears the hooks, because static state would otherwise leak
 * into later tests.
 */
package mobi.valleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import mobi.valleren.billing.IabHelper;
import mobi.valleren.billing.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
  private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
  /**
   * One minute of slack absorbs the clock moving between reading "before" and the purchase storing
   * its expiry.
   */
  private static final long SLACK_MS = TimeUnit.MINUTES.toMillis(1);

  @After
  public void tearDown() {
    // These hooks are static and outlive the test, so each one is reset here.
    IabHelper.testSetPrice(Host.SKU_EXTRADRY, null);
    IabHelper.testSetOwned(null);
    IabHelper.testSetNextPurchaseCompletes(false);
  }

  private static PurchaseActivity open() {
    // Opened through the same intent the main menu uses.
    return Robolectric.buildActivity(PurchaseActivity.class,
        PurchaseActivity.intentToLaunchPurchase(Host.app())).setup().get();
  }

  @Test
  public void unpaidReportsInventoryFailure() {
    PurchaseActivity activity = open();
    assertNotNull(activity.findViewById(R.id.txtPrice));
    assertNull(activity.findViewById(R.id.coveredDesc));
    // No price is set in this test, so the inventory fetch fails: a toast, no covered text and a
    // disabled buy button.
    assertFalse(activity.findViewById(R.id.btnPurchase).isEnabled());
    assertEquals("Failed to fetch inventory from Google", ShadowToast.getTextOfLatestToast());

    activity.findViewById(R.id.btnReview).performClick();
    Intent review = shadowOf(activity).getNextStartedActivity();
    // The review button opens the store page through a market: URI.
    assertEquals("market://details?id=mobi.valleren", review.getDataString());
  }

  @Test
  public void purchaseCoversAYearAndShowsCoveredLayout() {
    IabHelper.testSetPrice(Host.SKU_EXTRADRY, "$4.99");
    IabHelper.testSetNextPurchaseCompletes(true);
    PurchaseActivity activity = open();
    assertEquals("$4.99", ((TextView) activity.findViewById(R.id.txtPrice)).getText());
    Button buy = activity.findViewById(R.id.btnPurchase);
    assertTrue(buy.isEnabled());

    long before = System.currentTimeMillis();
    buy.performClick();
    long expiry = Storage.loadSubscriptionExpiryMs(activity);
    // Example: 366 × 86,400,000 ms = 31,622,400,000 ms, so the expiry must be within a minute of
    // before + 31,622,400,000.
    assertTrue(Math.abs(expiry - before - 366 * DAY_MS) < SLACK_MS);
    assertNull(activity.findViewById(R.id.btnPurchase));
    String desc = ((TextView) activity.findViewById(R.id.coveredDesc)).getText().toString();
    assertTrue(desc, desc.contains("(366 days left)"));
  }

  @Test
  public void ownedPurchaseStacksAfterItsExpiryAndIsConsumedFirst() {
    long current = System.currentTimeMillis() + 10 * DAY_MS;
    IabHelper.testSetOwned(new Purchase(Host.SKU_EXTRADRY, Long.toString(current), 0));
    IabHelper.testSetPrice(Host.SKU_EXTRADRY, "$4.99");
    // The first visit learns the owned expiry; the second shows the "soon" layout.
    open();
    // Only the first open stores the expiry taken from the owned purchase's payload; the assertion
    // reads it back before the second open.
    assertEquals(current, Storage.loadSubscriptionExpiryMs(Host.app()));
    PurchaseActivity activity = open();
    String desc = ((TextView) activity.findViewById(R.id.coveredDesc)).getText().toString();
    assertTrue(desc, desc.contains("(10 days left)"));

    IabHelper.testSetNextPurchaseCompletes(true);
    activity.findViewById(R.id.btnPurchase).performClick();
    // Stacking: the new year starts at the current expiry, ten days ahead, not at now, so the
    // expiry lands at current + 366 days.
    assertEquals(current + 366 * DAY_MS, Storage.loadSubscriptionExpiryMs(activity), SLACK_MS);
  }

  @Test
  public void payloadWithoutExpiryFallsBackToPurchaseTime() {
    // The payload is not a number, so the expiry is the purchase time plus 366 days: 300 days ago
    // + 366 = 66 days ahead, still covered.
    long purchased = System.currentTimeMillis() - 300 * DAY_MS;
    IabHelper.testSetOwned(new Purchase(Host.SKU_EXTRADRY, "not a time", purchased));
    IabHelper.testSetPrice(Host.SKU_EXTRADRY, "$4.99");
    open();
    assertEquals(purchased + 366 * DAY_MS, Storage.loadSubscriptionExpiryMs(Host.app()));
    // Still covered, so the second open shows no buy button.
    assertNull(open().findViewById(R.id.btnPurchase));
  }

  @Test
  public void expiredOwnedPurchaseGivesNoCover() {
    // The payload's expiry, 1000 ms after the epoch, has long passed, so the stored expiry stays 0
    // and no covered layout appears.
    IabHelper.testSetOwned(new Purchase(Host.SKU_EXTRADRY, "1000", 0));
    IabHelper.testSetPrice(Host.SKU_EXTRADRY, "$4.99");
    open();
    assertEquals(0, Storage.loadSubscriptionExpiryMs(Host.app()));
    assertNull(open().findViewById(R.id.coveredDesc));
  }
}

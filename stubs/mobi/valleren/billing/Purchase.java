package mobi.valleren.billing;

/** Billing stand-in: an owned product with the developer payload it was bought with. */
public class Purchase {
  private final String sku;
  private final String developerPayload;
  private final long purchaseTime;

  public Purchase(String sku, String developerPayload, long purchaseTime) {
    this.sku = sku;
    this.developerPayload = developerPayload;
    this.purchaseTime = purchaseTime;
  }

  public String getSku() { return sku; }
  public String getDeveloperPayload() { return developerPayload; }
  public long getPurchaseTime() { return purchaseTime; }
}

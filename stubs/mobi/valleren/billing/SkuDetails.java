package mobi.valleren.billing;

/** Billing stand-in: a product's listed price. */
public class SkuDetails {
  private final String price;

  SkuDetails(String price) {
    this.price = price;
  }

  public String getPrice() { return price; }
}

package se.drarefen.iab;
// SKELETON
public class Purchase {
    public String sku, orderId, developerPayload;
    public long purchaseTime;
}

// Stand-in for Myket's purchase record (see IabHelper).
package ir.myket.billingclient.util;

public class Purchase {

    private final String sku;

    private final String token;

    private final String orderId;

    /**
     * The fields are set directly here. Myket's Purchase instead parses them from the purchase
     * JSON the store returns.
     */
    public Purchase(String sku, String token, String orderId) {
        this.sku = sku;
        this.token = token;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }
}

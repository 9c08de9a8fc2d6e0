// Stand-in for the payment gateway SDK's payment request (ZarinPal-style, not served by any registry): the details of one payment.
package payment;

public class PaymentRequest {
    private String merchantId;
    private String callbackUrl;
    private long amount;
    private String description;

    PaymentRequest() {
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

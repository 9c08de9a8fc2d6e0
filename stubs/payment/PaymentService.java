// Stand-in for the payment gateway SDK (ZarinPal-style, not served by any registry): no gateway is reached, so every payment is reported as not paid.
package payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PaymentService {

    public interface OnCallbackRequestPaymentListener {
        void onCallbackResultPaymentRequest(int status, String authority, Uri paymentGatewayUri, Intent intent);
    }

    /** The status the gateway answers when the payment request could not be made. */
    private static final int STATUS_NOT_PAID = -1;

    private PaymentService() {
    }

    public static PaymentService getInstance(Context context) {
        return new PaymentService();
    }

    public static PaymentRequest createRequest() {
        return new PaymentRequest();
    }

    public void startPayment(PaymentRequest request, OnCallbackRequestPaymentListener listener) {
        listener.onCallbackResultPaymentRequest(STATUS_NOT_PAID, null, null, null);
    }
}

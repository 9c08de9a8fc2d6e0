/*
 * Lets a sales agent buy activation codes: the agent picks a subscription type and a count, sees
 * the total and pays through PaymentService. fetchPrices loads the per-type prices into the int
 * fields, and updatePrice turns the chosen type into unitPrice and shows unitPrice times the
 * count. Tapping the price starts the payment. A result code of 100 saves the authority in
 * G.paymentAuthority, and sendAuthority then reports it to the server together with the type and
 * count. When the server answers "successful", the intent returned by the payment is started. A
 * server "error" is resent once, guarded by retryPending, before a message is shown. The price
 * click listener is removed while a payment is running and put back when its result arrives.
 */
package beltenor.agent;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import app.main.BaseSupermarketActivity;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.HashMap;
import java.util.Map;

import payment.PaymentRequest;
import payment.PaymentService;

import old.adinapp.supermarket.G;

import org.json.JSONException;
import org.json.JSONObject;

import beltenor.AppUtils;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomSpinner;

import user.UserInfo;

public class ActivityBuyActivationCode extends BaseSupermarketActivity implements View.OnClickListener {

    Dialog progressDialog;
    MyCustomSpinner typeSpinner;
    MyCustomSpinner countSpinner;
    TextView priceView;
    MyCustomEditText nameEdit;
    SwipeRefreshLayout refreshLayout;
    View.OnClickListener priceClickListener;

    /**
     * unitPrice is replaced only when the type spinner's id is between 1 and 6. The per-type
     * prices stay 0 until the server answers, and a 0 price shows the screen as unavailable.
     */
    int unitPrice = 100000;
    int gold1Price = 0;
    int silver1Price = 0;
    int gold2Price = 0;
    int silver2Price = 0;
    int gold8Price = 0;
    int silver8Price = 0;

    /**
     * Set once in onCreate, so only the first "error" answer during the life of this screen is
     * resent automatically.
     */
    boolean retryPending;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_activation_code);
        typeSpinner = (MyCustomSpinner) findViewById(R.id.typeSpinner);
        countSpinner = (MyCustomSpinner) findViewById(R.id.countSpinner);
        title = "خرید کد فعال سازی";

        findViewById(R.id.txtList).setOnClickListener(this::openCodeList);

        retryPending = true;
        // Prices are requested before the spinners are filled. The total is shown only later, from
        // handlePricesResponse through updatePrice.
        fetchPrices();

        typeSpinner.setPopupTitle("نوع اشتراک");
        typeSpinner.setHintAndDescText("نوع اشتراک");
        typeSpinner.addItem(getString(R.string.one_year_silver_subscribe));
        typeSpinner.addItem(getString(R.string.two_year_silver_subscribe));
        typeSpinner.addItem(getString(R.string.unlimite_silver_subscribe));
        typeSpinner.addItem(getString(R.string.one_year_gold_subscribe));
        typeSpinner.addItem(getString(R.string.two_year_gold_subscribe));
        typeSpinner.addItem(getString(R.string.unlimite_gold_subscribe));

        countSpinner.setPopupTitle(getString(R.string.numbers));
        countSpinner.setHintAndDescText(getString(R.string.numbers));
        countSpinner.addItem("1");
        countSpinner.addItem("2");
        countSpinner.addItem("3");
        countSpinner.addItem("4");
        countSpinner.addItem("5");
        countSpinner.addItem("6");
        countSpinner.addItem("7");
        countSpinner.addItem("8");
        countSpinner.addItem("9");
        countSpinner.addItem("10");

        String text = getString(R.string.payer_name) + " (نماینده فروش) ";
        nameEdit = (MyCustomEditText) findViewById(R.id.edtName);
        nameEdit.setHintAndDescText(text);
        // The payer field only shows a hint naming the sales agent and cannot be edited.
        nameEdit.setEnabled(false);

        priceView = (TextView) findViewById(R.id.txtPrice);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);

        findViewById(R.id.trust).setOnClickListener(this);

        // The listener is kept in a field so the price view can be detached during a payment and
        // reattached afterwards, without creating a new listener.
        priceClickListener = this::onPriceClick;

        refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    private void openCodeList(View view) {
        Intent intent = new Intent(getActivity(), ActivityActivationCodeList.class);
        startActivity(intent);
    }

    private void onPriceClick(View view) {
        // A payment starts only when canUseDeviceId allows it, because the device id is sent with
        // the authority later.
        if (!AppUtils.canUseDeviceId(this))
            return;
        startPayment();
    }

    private void onRefresh() {
        fetchPrices();
    }


    void fetchPrices() {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
            return;
        }
        progressDialog = AppUtils.showWaitDialog(this);

        final String url = "https://www.vendor.example/app/supermarket/actions.php";

        Request<String> jsonObjectRequest = new StringRequest(Request.Method.POST, url,
                this::handlePricesResponse, this::handlePricesError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "prices_api_afghanestan");
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1f));
        G.getInstance().addToQueue(jsonObjectRequest, "");
    }

    private void handlePricesResponse(String s) {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);

        try {
            // getInt throws for any missing key, so a response without all six prices leaves the
            // earlier values and shows an error toast. Nothing is partly applied in that case,
            // because updatePrice is never reached.
            JSONObject jsonObject = new JSONObject(s);
            silver1Price = jsonObject.getInt("silver1");
            gold1Price = jsonObject.getInt("gold1");
            silver2Price = jsonObject.getInt("silver2");
            gold2Price = jsonObject.getInt("gold2");
            silver8Price = jsonObject.getInt("silver8");
            gold8Price = jsonObject.getInt("gold8");

            updatePrice();
        } catch (JSONException e) {
            AppUtils.showToastRes(R.string.error_try_again);
            AppUtils.dismissDialog(progressDialog);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
    }

    private void handlePricesError(VolleyError volleyError) {
        AppUtils.showVolleyError(volleyError);
        AppUtils.dismissDialog(progressDialog);
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }


    public void startPayment() {

        // The total here uses the count spinner's selected id, and anything under 100 is refused.
        // For example, a unit price of 50 with id 1 gives 50 and is rejected.
        if (unitPrice * (countSpinner.getSelectedId()) < 100) {
            AppUtils.showToast(getString(R.string.pay_under_100_imposible));
            return;
        }

        // Detaching the click listener stops a second tap from starting a second payment while
        // this one is open; onPaymentResult reattaches it.
        priceView.setOnClickListener(null);
        progressDialog = AppUtils.showWaitDialog(this);

        PaymentService paymentService = PaymentService.getInstance(this);
        PaymentRequest paymentRequest = PaymentService.createRequest();

        paymentRequest.setMerchantId("YOUR_MERCHANT_ID");
        paymentRequest.setCallbackUrl("https://www.vendor.example/app/supermarket/buy/verify_buy_code.php");
        paymentRequest.setAmount(unitPrice * (countSpinner.getSelectedId()));
        paymentRequest.setDescription(typeSpinner.getText() + " تعداد: " + countSpinner.getText());

        // The result callback forwards the gateway's values to onPaymentResult, where the dialog
        // opened above is closed on failure.
        paymentService.startPayment(paymentRequest, (resultCode, authority, gatewayUri, intent) -> onPaymentResult(resultCode, authority, gatewayUri, intent));
    }

    private void onPaymentResult(int resultCode, String authority, Uri gatewayUri, Intent intent) {


        priceView.setOnClickListener(priceClickListener);

        // Only result code 100 counts as a paid transaction. Any other code reattaches the
        // listener, closes the dialog and reports an error.
        if (resultCode == 100) {
            // The authority is kept in G so that getParams in sendAuthority reads it when the
            // request is built, including on the one automatic resend.
            G.paymentAuthority = authority;
            sendAuthority(intent);
        } else {
            AppUtils.showToast(getString(R.string.error_in_data_try_again));
            AppUtils.dismissDialog(progressDialog);
        }
    }


    void sendAuthority(Intent intent) {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            AppUtils.dismissDialog(progressDialog);
            return;
        }
        final String url = "https://www.vendor.example/app/supermarket/buy/actions.php";

        Request<String> jsonObjectRequest = new StringRequest(Request.Method.POST, url,
                (s) -> handleAuthorityResponse(intent, s),
                this::handleAuthorityError
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "addAuthorityActivation");
                params.put("authority", G.paymentAuthority);
                params.put("imei", AppUtils.getImei());
                params.put("name", UserInfo.agentName);
                params.put("shop_code", typeSpinner.getText() + " تعداد: " + countSpinner.getText());
                // amount is the unit price times the parsed count text, for example 50000 and "3"
                // give "150000". username packs the type id and count id, such as "4#3".
                params.put("amount", "" + (unitPrice * (AppUtils.parseIntSafe(countSpinner.getText()))));
                params.put("username", (typeSpinner.getSelectedId()) + "#" + (countSpinner.getSelectedId()));
                return params;
            }
        };

        // Same retry policy as the price request: a 45 s timeout and one retry with no backoff
        // growth.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1f));
        G.getInstance().addToQueue(jsonObjectRequest, "");

    }

    private void handleAuthorityResponse(Intent intent, String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            String result = AppUtils.getStringFromJson(jsonObject, "result");
            String message = AppUtils.getStringFromJson(jsonObject, "message");

            // On success the dialog is closed and the intent that came from the payment result is
            // launched.
            if (result != null && result.equals("successful")) {
                AppUtils.dismissDialog(progressDialog);
                startActivity(intent);
            } else if (result != null && result.equals("error")) {
                // The first error is retried once before it is shown
                if (retryPending) {
                    // The flag is cleared after sending again, so a second "error" falls to the
                    // branch below instead of looping.
                    sendAuthority(intent);
                    retryPending = false;
                } else {
                    // A server message longer than two characters is shown as it is; a shorter one
                    // is replaced by a generic retry message.
                    if (message.length() > 2)
                        AppUtils.showToast("" + message);
                    else
                        AppUtils.showToast(getString(R.string.error_try_again));
                    AppUtils.dismissDialog(progressDialog);
                }
            } else {
                AppUtils.showToast(getString(R.string.error_in_save_authorty_please_contact_by_suport));
                AppUtils.dismissDialog(progressDialog);
            }
        } catch (JSONException e) {
            AppUtils.showToast(getString(R.string.error_try_again));
            AppUtils.dismissDialog(progressDialog);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
    }

    private void handleAuthorityError(VolleyError volleyError) {
        AppUtils.showVolleyError(volleyError);
        AppUtils.dismissDialog(progressDialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 44 restarts the payment when the first requested permission is granted; a
        // denial does nothing.
        if (requestCode == 44) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                startPayment();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.trust) {
            AppUtils.openWebView(getActivity(), getString(R.string.zarinpal_trust_link));
        }
    }


    void updatePrice() {
        // The count comes from the spinner's text, so "3" gives 3, while startPayment uses the
        // selected id instead.
        int count = AppUtils.parseIntSafe(countSpinner.getText());

        // The item listeners are set again on each update; setting them again only replaces the
        // same lambdas, and each lambda calls updatePrice.
        typeSpinner.setOnItemClick(index -> onTypeSelected(index));
        countSpinner.setOnItemClick(index -> onCountSelected(index));

        // Spinner ids follow the order the subscription types were added in onCreate
        switch (typeSpinner.getSelectedId()) {
            // For example, with id 4 (one-year gold), a gold1 price of 50000 and a count of 3, the
            // view shows 150,000 with the currency and becomes tappable.
            case 1:
                unitPrice = silver1Price;
                break;
            case 2:
                unitPrice = silver2Price;
                break;
            case 3:
                unitPrice = silver8Price;
                break;
            case 4:
                unitPrice = gold1Price;
                break;
            case 5:
                unitPrice = gold2Price;
                break;
            case 6:
                unitPrice = gold8Price;
                break;
        }

        Animation animation = AnimationUtils.loadAnimation(ActivityBuyActivationCode.this, R.anim.fade_in_fast);

        // A unit price of 0, meaning no price from the server, hides the total and removes the
        // click listener, so no payment can start.
        if (unitPrice > 0) {
            String t = getString(R.string.pay) + "  " + AppUtils.boldHtml(G.getNumberFormat().format(unitPrice * count)) + "  " + getString(R.string.current_currency);
            priceView.setText(Html.fromHtml(t));
            priceView.setOnClickListener(priceClickListener);
        } else {
            priceView.setText(Html.fromHtml(AppUtils.boldHtml(getString(R.string.unavailable_now))));
            priceView.setOnClickListener(null);
        }
        priceView.startAnimation(animation);
    }


    /**
     * The index is ignored because updatePrice reads the selection back from both spinners.
     */
    private void onTypeSelected(int index) {
        updatePrice();
    }

    private void onCountSelected(int index) {
        updatePrice();
    }
}

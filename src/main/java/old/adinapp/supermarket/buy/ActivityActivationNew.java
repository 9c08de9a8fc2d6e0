/*
 * The subscription purchase screen: the user picks a silver or gold plan for one year, two years
 * or without end, sees its price and pays. loadPrices asks the server for the six prices
 * (PricesRequest), and in the store build also the store (Poolakey, PricesSkuDetailsCallback);
 * refreshPricesUiStatic redraws the price once they are in. A six-character
 * referral code typed in the code field is checked by MoarefTextWatcher (CheckMoarefRequest);
 * an accepted special code takes inventOffPercent off the shown price. Tapping the price starts
 * the payment through the server (BazzarPaymentRequest); the gateway link it answers with is
 * opened in the browser and the result comes back to ActivityBackFromActivationPay, which closes
 * this screen through isActive and instance. This screen never sets the paid state itself: that
 * is read back from the server by PremiumStatus.
 */
package old.adinapp.supermarket.buy;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import ir.cafebazaar.poolakey.Payment;

import ir.adinapp.supermarket.old.R;

import java.util.Arrays;

import kotlin.Unit;

import old.adinapp.supermarket.G;

import org.json.JSONException;
import org.json.JSONObject;

import payment.LocalSecurityCheck;
import payment.PaymentConfiguration;

import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;

import beltenor.AppUtils;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomSpinner;

public class ActivityActivationNew extends BaseSupermarketActivity {

    static final String buyUrl = "https://www.market-host.example/app/supermarket/buy/actions.php";

    /**
     * Set from when the screen starts until it is destroyed, so the payment-result screen can close it.
     */
    public static boolean isActive;
    public static ActivityActivationNew instance;

    public Dialog progressDialog;
    public SwipeRefreshLayout swipeLayout;
    MyCustomSpinner typeSpinner;
    TextView priceText;
    MyCustomEditText inventCodeEdit;
    /**
     * The referral code once the server accepted it; inventOffPercent is the discount it gives,
     * set only for a special code.
     */
    public String inventCode = "";
    public int inventOffPercent = 0;
    public boolean inventCodeEnabled = false;
    public TextView inventCodeIcon;
    public TextView inventCodeDesc;
    /**
     * Prices in toman; 0 until known, and a plan whose price is 0 cannot be paid.
     */
    public int silverPrice1, silverPrice1Desk, silverPrice2, silverPrice8;
    public int goldPrice1, goldPrice2, goldPrice8;
    /**
     * The store connection of the store build; null in the web build, whose prices come from the
     * server only.
     */
    Payment payment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_new);
        title = getString(R.string.buy_subscribe);

        swipeLayout = findViewById(R.id.swipe);
        swipeLayout.setOnRefreshListener(this::loadPrices);

        // Ids 1-3 are the silver plans, 4-6 the gold ones, each for one year, two years and no end.
        typeSpinner = findViewById(R.id.typeSpinner);
        typeSpinner.setPopupTitle(getString(R.string.subscribe_type));
        typeSpinner.setHintAndDescText(getString(R.string.subscribe_type));
        typeSpinner.addItemWithId(1, getString(R.string.one_year_silver_subscribe));
        typeSpinner.addItemWithId(2, getString(R.string.two_year_silver_subscribe));
        typeSpinner.addItemWithId(3, getString(R.string.unlimite_silver_subscribe));
        typeSpinner.addItemWithId(4, getString(R.string.one_year_gold_subscribe));
        typeSpinner.addItemWithId(5, getString(R.string.two_year_gold_subscribe));
        typeSpinner.addItemWithId(6, getString(R.string.unlimite_gold_subscribe));
        typeSpinner.setOnItemClick(id -> updatePriceText());

        priceText = findViewById(R.id.txtPrice);

        // The code field opens from the "have a referral code" row.
        TextView moarefText = findViewById(R.id.txtMoaref);
        moarefText.setText(getString(R.string.have_invent_code));
        View moarefLayout = findViewById(R.id.lytMoaref);
        moarefText.setOnClickListener(v -> moarefLayout.setVisibility(View.VISIBLE));

        inventCodeEdit = findViewById(R.id.edtMoaref);
        inventCodeEdit.setHintAndDescText(getString(R.string.invent_code));
        inventCodeEdit.setMaxLength(6);
        inventCodeIcon = moarefLayout.findViewById(R.id.txtInventIcon);
        inventCodeDesc = moarefLayout.findViewById(R.id.txtInventDesc);
        inventCodeIcon.setText(R.string.ic_help);
        inventCodeDesc.setText(R.string.invent_code_desc);
        inventCodeIcon.setOnClickListener(v -> PopupDialogs.showMessageDialog(getActivity(),
                getString(R.string.invent_code), getString(R.string.invent_code_desc)));
        inventCodeEdit.getEditText().addTextChangedListener(new MoarefTextWatcher(inventCodeEdit, this, moarefLayout));

        ActivityBackFromActivationPay.isActivationPayment = true;
        if (G.flavor.equals("bazzar"))
            payment = new Payment(this, new PaymentConfiguration(new LocalSecurityCheck.Enable("YOUR_PUBLIC_KEY"), true));
        updatePriceText();
        loadPrices();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            isActive = false;
            instance = null;
        }
    }

    void loadPrices() {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            if (swipeLayout != null)
                swipeLayout.setRefreshing(false);
            return;
        }
        progressDialog = AppUtils.showWaitDialog(this);
        PricesRequest request = new PricesRequest(buyUrl, this::onPricesResponse, this::onRequestError);
        request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
        G.getInstance().addToQueue(request, "");
        // The store build also asks the store for its own prices of the six products, which
        // replace the server's when they come.
        if (payment != null)
            payment.connect(new ConnectBazzarCallback(() -> {
                payment.getInAppSkuDetails(Arrays.asList("Silver1", "Silver2", "Silver8", "Gold1", "Gold2", "Gold8"),
                        new PricesSkuDetailsCallback(this));
                return Unit.INSTANCE;
            }));
    }

    /**
     * The reply holds the six prices in toman; a reply without all of them leaves the earlier
     * prices.
     */
    private void onPricesResponse(String response) {
        try {
            JSONObject prices = new JSONObject(response);
            silverPrice1 = prices.getInt("silver1");
            silverPrice2 = prices.getInt("silver2");
            silverPrice8 = prices.getInt("silver8");
            goldPrice1 = prices.getInt("gold1");
            goldPrice2 = prices.getInt("gold2");
            goldPrice8 = prices.getInt("gold8");
        } catch (JSONException e) {
            AppUtils.showToastRes(R.string.error_try_again);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
        refreshPricesUiStatic(this);
    }

    private void onRequestError(VolleyError error) {
        AppUtils.showVolleyError(error);
        AppUtils.dismissDialog(progressDialog);
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }

    /**
     * Called when prices arrived, from the server or from the store; may come from any thread.
     */
    public static void refreshPricesUiStatic(ActivityActivationNew activity) {
        activity.runOnUiThread(() -> {
            AppUtils.dismissDialog(activity.progressDialog);
            if (activity.swipeLayout != null)
                activity.swipeLayout.setRefreshing(false);
            activity.updatePriceText();
        });
    }

    int getSelectedPrice() {
        switch (typeSpinner.getSelectedId()) {
            case 1:
                return silverPrice1;
            case 2:
                return silverPrice2;
            case 3:
                return silverPrice8;
            case 4:
                return goldPrice1;
            case 5:
                return goldPrice2;
            case 6:
                return goldPrice8;
        }
        return 0;
    }

    /**
     * The price to pay for the chosen plan, less the referral discount when a code was accepted.
     * For example 200000 with 35 percent off gives 130000.
     */
    int getPayablePrice() {
        int price = getSelectedPrice();
        if (inventCodeEnabled && inventOffPercent > 0)
            price = price * (100 - inventOffPercent) / 100;
        return price;
    }

    public void updatePriceText() {
        Animation fadein = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);
        int price = getPayablePrice();
        if (price > 0) {
            String text = " پرداخت " + AppUtils.boldHtml(G.getNumberFormat().format(price)) + " " + getString(R.string.toman2);
            priceText.setText(Html.fromHtml(text));
            priceText.setOnClickListener(this::onPayClick);
        } else {
            priceText.setText(Html.fromHtml(AppUtils.boldHtml("درحال حاضر مقدور نیست.")));
            priceText.setOnClickListener(null);
        }
        if (inventCodeEnabled && inventOffPercent > 0)
            ((TextView) findViewById(R.id.txtInventOff)).setText(getString(R.string.invent_code_off, inventOffPercent));
        priceText.startAnimation(fadein);
    }

    private void onPayClick(View view) {
        if (!AppUtils.canUseDeviceId(this))
            return;
        startPayment();
    }

    void startPayment() {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }
        if (getPayablePrice() == 0)
            return;
        progressDialog = AppUtils.showWaitDialog(this);
        G.payForWhat = typeSpinner.getText();
        BazzarPaymentRequest request = new BazzarPaymentRequest(buyUrl, this::onPaymentResponse, this::onRequestError);
        request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
        G.getInstance().addToQueue(request, "");
    }

    /**
     * On "successful" the gateway link of the reply is opened; the payment's result then arrives
     * in ActivityBackFromActivationPay. Any other reply shows the server's message.
     */
    private void onPaymentResponse(String response) {
        AppUtils.dismissDialog(progressDialog);
        try {
            JSONObject j = new JSONObject(response);
            String result = AppUtils.getStringFromJson(j, "result");
            String message = AppUtils.getStringFromJson(j, "message");
            if (result != null && result.equals("successful")) {
                try {
                    Uri uri = Uri.parse(AppUtils.getStringFromJson(j, "link"));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    AppUtils.showToastRes(R.string.match_browser_not_found);
                }
            } else if (message != null && message.length() > 2) {
                AppUtils.showToast("" + message);
            } else {
                AppUtils.showToastRes(R.string.error_try_again);
            }
        } catch (JSONException e) {
            AppUtils.showToastRes(R.string.error_try_again);
        }
    }
}

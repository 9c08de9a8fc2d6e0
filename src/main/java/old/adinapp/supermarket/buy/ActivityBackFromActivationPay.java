/*
 * Shows the outcome of a payment when the app is reopened from a payment page. The Status, refID
 * and amount query parameters of the intent's data URI decide which message, icon, info card and
 * support button appear. Depending on the status it refreshes premium state through PremiumStatus.
 * On success it closes a still-open ActivityActivationNew or ActivityBuyMarketer through their
 * static instance fields. The support button opens contact options, and the copy label puts the
 * transaction code on the clipboard.
 */
package old.adinapp.supermarket.buy;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.login.ActivityViewAccount;
import old.adinapp.supermarket.marketer.buy.ActivityBuyMarketer;

import app.main.BaseSupermarketActivity;
import app.main.PremiumStatus;
import app.main.PopupDialogs;

import beltenor.AppUtils;

public class ActivityBackFromActivationPay extends BaseSupermarketActivity {

    TextView amountText;
    TextView imeiText;
    TextView payForWhatText;
    TextView paymentResultText;
    TextView paymentResultIconText;
    TextView payCodeText;
    Dialog loadingDialog;
    /**
     * Set only for a successful payment; before that, the copy action copies this empty default.
     */
    String transactionCode = "";
    String amount = "";
    /**
     * Static flag read in showPaymentResult; when it is false, the activity is told to finish.
     */
    public static boolean isActivationPayment = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_from_pay);

        title = getString(R.string.payment_information);

        amountText = (TextView) findViewById(R.id.txt_amount);
        imeiText = (TextView) findViewById(R.id.txtIMEI);
        payForWhatText = (TextView) findViewById(R.id.txtPayForWhat);
        payCodeText = (TextView) findViewById(R.id.txtPayCode);
        paymentResultText = (TextView) findViewById(R.id.txtPaymentResult);
        paymentResultIconText = (TextView) findViewById(R.id.txtPaymentResultIcon);

        // showPaymentResult runs after the views are looked up because every branch writes to
        // them.
        showPaymentResult();

        findViewById(R.id.btnSuport).setOnClickListener(this::openSupport);
        findViewById(R.id.txtCopy).setOnClickListener(this::copyTransactionCode);

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    private void openAccount() {
        Intent intent = new Intent(getActivity(), ActivityViewAccount.class);
        startActivity(intent);
    }

    private String formatAmount(String value) {
        try {
            return G.getNumberFormat().format(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return value == null ? "" : value;
        }
    }

    private void openSupport(View view) {
        PopupDialogs.openContactUs(this);
    }

    /**
     * The clipboard is written and the toast shown only when the clipboard service was obtained.
     */
    private void copyTransactionCode(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        //noinspection ConstantConditions
        ClipData clip = ClipData.newPlainText(getString(R.string.transaction_code), transactionCode);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            AppUtils.showToastRes(R.string.transaction_code_copied);
        }

    }

    /**
     * Reads the payment result from the launching intent's data URI and maps it to the screen's
     * state. A wait dialog is shown first and dismissed on every path. A missing URI, or a missing
     * Status or refID, is treated as a payment error.
     */
    void showPaymentResult() {
        if (!isActivationPayment) finish();

        loadingDialog = AppUtils.showWaitDialog(this);
        Intent data = getIntent();
        Uri uri = data.getData();
        if (uri != null) {
            //refID - Status
            //سیستم پرداخت به پذیرنده اعلام میکند که خرید در ترمینال انجام شده یا خیر
            final String StatusParameter = "Status";
            String Status = uri.getQueryParameter(StatusParameter);

            //شـمـاره پیگیری و رسید دیجیتالی
            //شماره – تراکنش
            final String TrackIdParameter = "refID";
            String TrackId = uri.getQueryParameter(TrackIdParameter);

            //مـبلغ
            final String amountParameter = "amount";
            amount = uri.getQueryParameter(amountParameter);

            payForWhatText.setText(G.payForWhat);

            // Without both a status and a tracking id there is nothing to show, so the screen
            // reports an error, shows the support button and returns.
            if (Status == null || TrackId == null) {
                //error in pay and have not result
                findViewById(R.id.cardInfo).setVisibility(View.VISIBLE);
                paymentResultText.setText(getText(R.string.payment_error));
                paymentResultIconText.setText(getText(R.string.ic_error));
                findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                AppUtils.showToast(getString(R.string.error_in_recived_data));
                AppUtils.dismissDialog(loadingDialog);
                return;

            }
            AppUtils.dismissDialog(loadingDialog);

            // Status strings are matched exactly, spelling included. Any other value falls to the
            // default branch, which shows an error without a premium check.
            switch (Status) {
                // The payment was already used, so no details are shown; instead the user is asked
                // to check the account, which the confirm action opens.
                case "payment_used":
                    findViewById(R.id.cardInfo).setVisibility(View.GONE);
                    findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                    paymentResultText.setText(getText(R.string.payment_use_before));
                    paymentResultIconText.setText(getText(R.string.tick));
                    AppUtils.dismissDialog(loadingDialog);
                    PremiumStatus.checkPremium(false, this);
                    PopupDialogs.showCustomConfirmDialog(getActivity(),
                            getString(R.string.attention),
                            getString(R.string.check_account_for_subscribe),
                            getString(R.string.goto_account_info), () -> openAccount());
                    break;
                case "payment_sucsesful":
                    // Only this branch stores the tracking id, so only here does copying give a
                    // real code.
                    transactionCode = TrackId;
                    findViewById(R.id.cardInfo).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnSuport).setVisibility(View.GONE);

                    // A whole-number amount is formatted; any other value is shown as received.
                    amountText.setText(formatAmount(amount) + getString(R.string.toman2));
                    imeiText.setText(AppUtils.getImei());
                    payCodeText.setText(transactionCode);
                    // While the activation screen is still open, premium status is refreshed, that
                    // screen is closed, and the method returns before the success text, icon and
                    // colour are set.
                    if (ActivityActivationNew.isActive) {
                        PremiumStatus.checkPremium(false, this);
                        if (ActivityActivationNew.instance != null) {
                            ActivityActivationNew.instance.finish();
                        }
                        return;
                    }

                    paymentResultText.setText(getText(R.string.payment_successful));
                    paymentResultIconText.setText(getText(R.string.tick));
                    paymentResultIconText.setTextColor(ContextCompat.getColor(this, R.color.green_light));
                    payCodeText.setText(transactionCode);
                    imeiText.setText(AppUtils.getImei());
                    amountText.setText(formatAmount(amount) + " " + getString(R.string.toman2));
                    AppUtils.dismissDialog(loadingDialog);
                    // Otherwise, a marketer purchase screen that is still open is closed, leaving
                    // this result screen on top.
                    if (ActivityBuyMarketer.isActive) {
                        if (ActivityBuyMarketer.instance != null)
                            ActivityBuyMarketer.instance.finish();
                    }
                    break;
                case "payment_cansel":
                    findViewById(R.id.cardInfo).setVisibility(View.GONE);
                    findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                    paymentResultText.setText(getText(R.string.cansel_by_user));
                    paymentResultIconText.setText(getText(R.string.ic_error));
                    AppUtils.dismissDialog(loadingDialog);
                    PremiumStatus.checkPremium(false, this);
                    break;
                case "payment_error":
                    findViewById(R.id.cardInfo).setVisibility(View.GONE);
                    findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                    paymentResultText.setText(getText(R.string.payment_error));
                    paymentResultIconText.setText(getText(R.string.ic_error));
                    AppUtils.dismissDialog(loadingDialog);
                    PremiumStatus.checkPremium(false, this);
                    break;
                default:
                    findViewById(R.id.cardInfo).setVisibility(View.GONE);
                    findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                    paymentResultText.setText(getText(R.string.payment_error));
                    paymentResultIconText.setText(getText(R.string.ic_error));
                    AppUtils.dismissDialog(loadingDialog);
                    break;
            }
        } else {
            // With no data URI there is no result to read, so a generic payment error is shown.
            AppUtils.dismissDialog(loadingDialog);
            paymentResultText.setText(getText(R.string.payment_error));
            paymentResultIconText.setText(getText(R.string.ic_error));
        }
    }
}

/*
 * Shows a signed-in user's sales-cooperation (referral) account: a list of commission and payout
 * transactions, the current balance, a copyable invite code, and the bank card used for
 * withdrawals. All traffic is form-encoded POSTs to one endpoint, chosen by the "action" parameter
 * and sent through the shared queue of G. loadTransactions fills the list and the card fields, and
 * requestWithdraw relies on those fields, so it does nothing until a load has succeeded. The card
 * dialog is opened from a bottom sheet, and a submitted card is kept locally as unchecked. Every
 * request shows a wait dialog, which its success or error callback dismisses.
 */
package old.adinapp.supermarket.login;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import de.hdodenhof.circleimageview.CircleImageView;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.CardNumberFormatter;
import app.main.PersianDate;
import app.main.PopupDialogs;

import beltenor.AppUtils;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyRecyclerView;

import bottomsheet.BottomSheetBuilder;

/**
 * Screen state lives in plain fields. The transaction list is shared with the inner adapter, and
 * the card and balance fields written by parseTransactions gate withdrawals and prefill the card
 * dialog.
 */
public class ActivitySalesCooperation extends BaseSupermarketActivity {

    /**
     * These values are compared with the server's "is_accept" integer, read into cardStatus.
     * Withdrawal goes ahead only when the status matches none of the other three values, such as
     * STATUS_CONFIRMED.
     */
    final int STATUS_NOT_REGISTERED = 0;
    final int STATUS_UNCHECKED = 1;
    final int STATUS_CONFIRMED = 2;
    final int STATUS_REJECTED = 3;
    /**
     * All three actions (readTransactions, askWithraw, applyCardInfo) are posted to this one
     * endpoint.
     */
    final String requestUrl = "https://www.shop.example/app/supermarket/actions.php";
    String inventCode;
    int cardStatus;
    String cardNumber;
    String ownerName;
    MyRecyclerView recyclerView;
    TransactionAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    TextView inventCodeText;
    TextView cashText;
    ArrayList<Transaction> transactions = new ArrayList<>();
    /**
     * cash and minWithdrawMoney stay 0 until a load succeeds, and requestWithdraw treats a zero
     * minimum as "not loaded yet".
     */
    long cash = 0;
    long minWithdrawMoney = 0;
    /**
     * Holds the most recent wait dialog. Each request overwrites it, and that request's callbacks
     * dismiss whatever it holds when they run.
     */
    Dialog progressDialog;
    private boolean fabDisabledByCardSubmit = false;

    /**
     * Wires the views, the withdraw FAB, pull-to-refresh and the header action to the bank-account
     * sheet, then starts the first load.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_cooperation);
        recyclerView = findViewById(R.id.recycler_view);
        inventCodeText = findViewById(R.id.txtInventCode);
        cashText = findViewById(R.id.txtCash);
        swipeRefresh = findViewById(R.id.swipe);

        title="همکاری در فروش";

        ((TextView) findViewById(R.id.txtFab)).setText(R.string.ic_account);
        findViewById(R.id.fab).setOnClickListener(this::onWithdrawClick);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TransactionAdapter();
        recyclerView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        findViewById(R.id.txtRight).setOnClickListener(this::onAddClick);
        loadTransactions();
    }

    /**
     * Handles the server's reply to a withdrawal request. Only "ok" and "error" produce a message,
     * but any reply stops the refresh spinner and closes the wait dialog.
     */
    private void onCardRequestResponse(String response) {
        switch (response) {
            case "ok":
                // After a successful request, the FAB is disabled and its listener removed so the
                // same withdrawal cannot be sent twice, and its icon changes to a tick.
                findViewById(R.id.fab).setEnabled(false);
                findViewById(R.id.fab).setOnClickListener(null);
                PopupDialogs.showMessageDialog(this, "ثبت درخواست", "درخواست شما برای تسویه حساب با موفقیت ثبت شد.");
                ((TextView) findViewById(R.id.txtFab)).setText(R.string.tick);
                break;
            case "error":
                PopupDialogs.showMessageDialog(this, "خطا در ثبت درخواست",
                        "درخواست  تسویه حساب با خطا مواجه شد.\nلطفا چند لحظه صبر کنید و دوباره اقدام کنید.");
                break;
        }
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * Network failure of the withdrawal request: it logs the error, closes the wait dialog, shows
     * Volley's error to the user and stops the spinner.
     */
    private void onCardRequestError(VolleyError volleyError) {
        Log.i("wevcwevcwe", "volleyError =" + volleyError.getMessage());
        volleyError.printStackTrace();
        AppUtils.dismissDialog(progressDialog);
        AppUtils.showVolleyError(volleyError);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Checks the card dialog's inputs before any network work; only input that passes both checks
     * reaches submitCardInfo.
     */
    private void validateAndSubmitCard(MyCustomEditText edtCardNum, MyCustomEditText edtCardName, Dialog dialog, View v) {
        // Persian digits are converted to ASCII and the dashes inserted by the card formatter are
        // removed. For example, "6037-9912-3456-7890" becomes a 16-character string.
        String cardNumber = AppUtils.toEnglishDigits(edtCardNum.getText()).replace("-", "");
        String cardName = edtCardName.getText();
        // Exactly 16 digits are required, and the holder name must have at least 4 characters.
        // Each failure shows its own toast and leaves the dialog open.
        if (cardNumber.length() != 16)
            AppUtils.showToast("لطفا شماره کارت را وارد کنید");
        else if (cardName.length() < 4)
            AppUtils.showToast("لطفا نام دارنده کارت را وارد کنید");
        else
            submitCardInfo(dialog, cardNumber, cardName);
    }

    private void onWithdrawClick(View v) {
        requestWithdraw();
    }

    private void onRefresh() {
        loadTransactions();
    }

    private void onAddClick(View v) {
        showBankAccountSheet();
    }

    /**
     * Copies the raw invite code, without the spacing added for display, and confirms with a
     * toast.
     */
    private void onInventCodeClick(View v) {
        AppUtils.copyToClipboard(this, inventCode);
        AppUtils.showToast(getString(R.string.invent_code_copy));
    }

    /**
     * Success callback of loadTransactions. It appends every server transaction to the list, which
     * loadTransactions has already cleared, then reads the balance, minimum withdrawal, invite
     * code and card info. Any JSONException skips the remaining steps and shows a server-error
     * toast, but the spinner and wait dialog are still closed.
     */
    private void parseTransactions(String str) {
        Log.i("wevcwevcwe", "string =" + str);
        try {
            JSONObject jsonObject = new JSONObject(str);
            JSONArray array = AppUtils.getJsonArrayFromJson(jsonObject, "transactions");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Transaction ch = new Transaction();
                ch.transactionId = AppUtils.getLongFromJson(o, "id");
                ch.amount = AppUtils.getLongFromJson(o, "amount");
                ch.trackingCode = AppUtils.getStringFromJson(o, "tracking_code");
                ch.isPayout = AppUtils.getIntFromJson(o, "is_payout") == 1;
                // The date field is split on the space into a date part and a time part. The time
                // part is kept as text and only the date part is converted.
                String dateTime[] = AppUtils.getStringFromJson(o, "date").split(" ");
                String date[] = dateTime[0].split("-");
                PersianDate d = new PersianDate();
                // The Gregorian year, month and day are parsed from the dash-separated date part,
                // and the converted year/month/day are then joined with slashes for display.
                d.setDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
                ch.date = d.getYear() + "/" + d.getMonth() + "/" + d.getDay();
                ch.time = dateTime[1];
                transactions.add(ch);
            }
            cash = AppUtils.getLongFromJson(jsonObject, "allCash");
            minWithdrawMoney = AppUtils.getLongFromJson(jsonObject, "min_withdraw_money");
            // The balance row is shown only for a non-zero balance.
            if (cash != 0) {
                findViewById(R.id.lytCash).setVisibility(View.VISIBLE);
                cashText.setText(G.getNumberFormat().format(cash));
            } else
                findViewById(R.id.lytCash).setVisibility(View.GONE);
            inventCode = AppUtils.getStringFromJson(jsonObject, "inventCode");

            //space out the characters of the invite code
            String s = "";
            // Puts a space before every character for display. For example, "AB3" becomes " A B
            // 3", which is then shown in bold.
            for (int i = 0; i < inventCode.length(); i++)
                s += " " + inventCode.substring(i, i + 1);

            inventCodeText.setText(Html.fromHtml(AppUtils.boldHtml(s)));
            findViewById(R.id.lytInventCode).setOnClickListener(this::onInventCodeClick);

            // These card fields prefill the card dialog and are compared in submitCardInfo to skip
            // unchanged submissions. cardStatus then decides whether requestWithdraw may proceed.
            JSONObject cardInfoJson = AppUtils.getJsonObjectFromJson(jsonObject, "card_info");
            cardNumber = AppUtils.getStringFromJson(cardInfoJson, "card_num");
            ownerName = AppUtils.getStringFromJson(cardInfoJson, "owner_name");
            cardStatus = AppUtils.getIntFromJson(cardInfoJson, "is_accept");
            if (fabDisabledByCardSubmit) {
                fabDisabledByCardSubmit = false;
                findViewById(R.id.fab).setEnabled(true);
                findViewById(R.id.fab).setOnClickListener(this::onWithdrawClick);
            }

            // Redraws the list only after all the fields are parsed. If the JSON fails partway,
            // the rows added so far stay in the list but are not refreshed here.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.i("wevcwevcwe", "e=" + e.getMessage());
            e.printStackTrace();
            AppUtils.showToast(getString(R.string.server_error));
        }

        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * Network failure of the transaction load: it logs, closes the wait dialog, reports the Volley
     * error and stops the spinner if there is one.
     */
    private void onTransactionsError(VolleyError volleyError) {
        Log.i("wevcwevcwe", "volleyError =" + volleyError.getMessage());
        volleyError.printStackTrace();
        AppUtils.dismissDialog(progressDialog);
        AppUtils.showVolleyError(volleyError);
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Handles the reply to a card submission. cardNumber and cardName are the values just sent,
     * captured by the request's listener lambda.
     */
    private void onCardInfoResponse(Dialog dialog, String cardNumber, String cardName, String response) {
        switch (response) {
            case "ok":
                findViewById(R.id.fab).setEnabled(false);
                findViewById(R.id.fab).setOnClickListener(null);
                fabDisabledByCardSubmit = true;
                PopupDialogs.showMessageDialog(this, "ثبت اطلاعات", "اطلاعات کارت بانکی با موفقیت ثبت شد.");

                //updating variables
                AppUtils.dismissDialog(dialog);
                // The submitted card becomes the local state without a reload, so reopening the
                // dialog shows it and an identical resubmission is skipped.
                this.cardNumber = cardNumber;
                this.ownerName = cardName;
                // New card data is treated as awaiting review, so requestWithdraw refuses until a
                // later load reports a different status from the server.
                this.cardStatus = STATUS_UNCHECKED;

                break;
            case "error":
                PopupDialogs.showMessageDialog(this, "خطا در ثبت اطلاعات",
                        "ثبت اطلاعات حساب بانکی با خطا مواجه شد.\nلطفا چند لحظه صبر کنید و دوباره اقدام کنید.");
                break;
        }
        swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * Network failure of the card submission: the card dialog stays open so the user can retry.
     */
    private void onCardInfoError(VolleyError volleyError) {
        Log.i("wevcwevcwe", "volleyError =" + volleyError.getMessage());
        volleyError.printStackTrace();
        AppUtils.dismissDialog(progressDialog);
        AppUtils.showVolleyError(volleyError);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Sends a withdrawal request after checks in a fixed order: loaded minimum, enough balance,
     * login, network, then card status. Each failed check returns before any wait dialog or
     * request is created.
     */
    void requestWithdraw() {

        //check minimum withdraw money
        if (minWithdrawMoney == 0)
            return;
        // For example, cash 40,000 with a minimum of 50,000 shows the formatted minimum in a toast
        // and stops.
        if (cash < minWithdrawMoney) {
            AppUtils.showToast("حداقل مبلغ برداشتی " + G.getNumberFormat().format(minWithdrawMoney) + " تومان میباشد");
            return;
        }

        //check whether user is logged in or not
        if (!AccountManager.isLoggedIn())
            return;

        //check internet connection
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        // Unchecked, rejected and unregistered cards each get their own toast. Any other status
        // value falls through to the request.
        if (cardStatus == STATUS_UNCHECKED) {
            AppUtils.showToast("شماره کارت شما بررسی نشده است.");
            return;
        } else if (cardStatus == STATUS_REJECTED) {
            AppUtils.showToast("شماره کارت شما تایید نشده است.");
            return;
        } else if (cardStatus == STATUS_NOT_REGISTERED) {
            AppUtils.showToast("شماره کارت ثبت نشده است.");
            return;
        }

        progressDialog = AppUtils.showWaitDialog(this);

        // The anonymous subclass supplies the form fields lazily through getParams. The
        // credentials come from AccountManager for the activity.
        StringRequest request = new StringRequest(Request.Method.POST, requestUrl, this::onCardRequestResponse, this::onCardRequestError) {


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("charset", "utf-8");
                params.put("action", "askWithraw");

                //Add account info
                params.put("userName", "" + AccountManager.getUserName(getActivity()));
                params.put("password", "" + AccountManager.getPassword(getActivity()));

                return params;
            }
        };

        //increase volley's timeout
        int socketTimeout = 45000;//45 seconds
        // Sets a 45-second socket timeout and allows one retry with a backoff multiplier of 1.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        request.setRetryPolicy(policy);

        // The request is queued with an empty tag on G's shared queue, and its callbacks run later
        // on the main thread.
        G.getInstance().addToQueue(request, "");
    }

    /**
     * Builds a title-less dialog with a transparent background for entering the card number and
     * holder name. The explanation text depends on the current cardStatus, and the fields are
     * prefilled from the last loaded or submitted values.
     */
    void showCardInfoDialog() {

        LayoutInflater inflater = getLayoutInflater();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View vi = inflater.inflate(R.layout.back_card_popup, null);

        dialog.setContentView(vi);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is not finishing, to avoid showing a window
        // for a closing activity. The views are configured after show().
        if (!isFinishing())
            dialog.show();

        TextView txtDesc = (TextView) vi.findViewById(R.id.txtDesc);
        MyCustomEditText edtCardNum = (MyCustomEditText) vi.findViewById(R.id.edtCardNum);
        MyCustomEditText edtCardName = (MyCustomEditText) vi.findViewById(R.id.edtCardName);
        switch (cardStatus) {
            case STATUS_UNCHECKED:
                txtDesc.setText("اطلاعات شما بررسی نشده است.\n" +
                        "لطفا تا بررسی اطلاعات خود صبر کنید.");
                break;
            case STATUS_CONFIRMED:
                txtDesc.setText("اطلاعات شما تایید شده است.\n" +
                        "در صورت تغییر باید تا تایید مجدد اطلاعات صبر کنید.");
                break;
            case STATUS_REJECTED:
                txtDesc.setText("اطلاعات شما تایید نشده است.\n" +
                        "لطفا اطلاعات خود را بررسی و مجدد اقدام کنید.");
                break;
            case STATUS_NOT_REGISTERED:
                txtDesc.setText("لطفا اطلاعات زیر را به دقت وارد کنید و منتظر تایید آن بمانید.\n" +
                        "سپس میتوانید موجودی خود را برداشت کنید.");
                break;
        }

        vi.findViewById(R.id.txtNo).setOnClickListener(view -> dialog.dismiss());
        // "Yes" validates the inputs and submits them. The dialog stays open until the server
        // answers "ok" or the data is unchanged.
        vi.findViewById(R.id.txtYes).setOnClickListener(view -> validateAndSubmitCard(edtCardNum, edtCardName, dialog, view));

        // The formatter is attached before the stored number is set, so a prefilled number is
        // formatted as well. validateAndSubmitCard removes the dashes again.
        CardNumberFormatter.addCardNumberFormatting(edtCardNum.getEditText());
        if (cardNumber != null && cardNumber.length() > 0)
            edtCardNum.setText(cardNumber);
        if (ownerName != null && ownerName.length() > 0)
            edtCardName.setText(ownerName);
        AppUtils.applyFontsRecursive((ViewGroup) vi);

    }

    /**
     * Reloads the whole screen from the server. Without a login it returns silently. Without a
     * network it stops the spinner and shows a toast, leaving the current list unchanged.
     */
    void loadTransactions() {
        if (!AccountManager.isLoggedIn())
            return;
        if (!AppUtils.isNetworkAvailable()) {
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }
        // The list is cleared before the request, because parseTransactions only appends. Without
        // this, each refresh would duplicate the rows.
        transactions.clear();
        adapter.notifyDataSetChanged();
        progressDialog = AppUtils.showWaitDialog(this);

        StringRequest request = new StringRequest(Request.Method.POST, requestUrl, this::parseTransactions, this::onTransactionsError) {


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("charset", "utf-8");
                params.put("action", "readTransactions");

                //Add account info
                params.put("userName", "" + AccountManager.getUserName(getActivity()));
                params.put("password", "" + AccountManager.getPassword(getActivity()));

                return params;
            }
        };

        //increase volley's timeout
        int socketTimeout = 45000;//45 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        request.setRetryPolicy(policy);

        G.getInstance().addToQueue(request, "");
    }

    /**
     * Sends the card number and holder name. The data has already passed the length checks in
     * validateAndSubmitCard, and it is checked here again for login, network, changes and the Luhn
     * checksum.
     */
    void submitCardInfo(Dialog dialog, String cardNumber, String cardName) {
        if (!AccountManager.isLoggedIn())
            return;
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }
        // If both values equal the stored ones, it only closes the dialog and sends no request.
        if (cardNumber.equals(this.cardNumber) && cardName.equals(this.ownerName)) {
            AppUtils.dismissDialog(dialog);
            return;
        }
        // A 16-digit number that fails the Luhn checksum is rejected locally with a toast, and the
        // dialog stays open.
        if (!AppUtils.isValidCardNumber(cardNumber)) {
            AppUtils.showToast("شماره کارت نامعتبر میباشد");
            return;
        }
        progressDialog = AppUtils.showWaitDialog(this);

        // The success lambda carries the submitted values through to onCardInfoResponse, which
        // stores them only on "ok".
        StringRequest request = new StringRequest(Request.Method.POST, requestUrl, s -> onCardInfoResponse(dialog, cardNumber, cardName, s), this::onCardInfoError) {


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("charset", "utf-8");
                params.put("action", "applyCardInfo");

                //Add account info
                params.put("userName", "" + AccountManager.getUserName(getActivity()));
                params.put("password", "" + AccountManager.getPassword(getActivity()));

                params.put("cardNum", "" + cardNumber);
                params.put("name", "" + cardName);

                return params;
            }
        };

        //increase volley's timeout
        int socketTimeout = 45000;//45 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        request.setRetryPolicy(policy);

        G.getInstance().addToQueue(request, "");
    }

    /**
     * Opens a bottom sheet with a single "bank account info" entry. The edit row is hidden, and
     * tapping the add row opens the card dialog.
     */
    void showBankAccountSheet() {
        BottomSheetBuilder builder = new BottomSheetBuilder(this);
        View inflate = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView circleImageView = (CircleImageView) inflate.findViewById(R.id.imgFab);
        ((TextView) inflate.findViewById(R.id.txtFab)).setText(getText(R.string.user));
        TextView textView1 = (TextView) inflate.findViewById(R.id.txt1);
        TextView textView2 = (TextView) inflate.findViewById(R.id.txtIcon1);
        textView1.setText("اطلاعات حساب بانکی");
        textView2.setText(getString(R.string.ic_account));
        inflate.findViewById(R.id.lyt_edit).setVisibility(View.GONE);
        inflate.findViewById(R.id.lyt_add_field).setOnClickListener(v -> onAddFieldClick(builder, v));
        // Style 2 with wrap-content height, cancelable, and 200 ms decelerating animations both in
        // and out.
        builder.setStyle(2).setContentView(inflate).setHeight(WindowManager.LayoutParams.WRAP_CONTENT).setCancelable(true).setInInterpolator(new DecelerateInterpolator()).setOutInterpolator(new DecelerateInterpolator()).setInDuration(200).setOutDuration(200).show();
        AppUtils.applyFontsRecursive((ViewGroup) inflate);
    }

    /**
     * Opens the card dialog first, then dismisses the sheet that launched it.
     */
    private void onAddFieldClick(BottomSheetBuilder builder, View view) {
        showCardInfoDialog();
        builder.dismiss();
    }

    /**
     * One row of the list, filled from a server transaction. isPayout comes from "is_payout" being
     * 1, and date and time are display strings already converted in parseTransactions.
     */
    static class Transaction {
        long transactionId;
        long amount;
        String trackingCode;
        String date;
        String time;
        boolean isPayout;
    }

    /**
     * Binds the activity's transactions list directly, so any change to that list must be followed
     * by notifyDataSetChanged, as in loadTransactions and parseTransactions.
     */
    public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

        @Override
        public TransactionAdapter.TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ActivitySalesCooperation.this).inflate(R.layout.cheque_view_single, parent, false);
            return new TransactionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TransactionViewHolder holder, final int position) {
            // Rows are recycled, so each branch sets both the visibility and the colours
            // explicitly instead of relying on what the previous row left.
            Transaction t = transactions.get(position);

            //customize UI based on income/outcome type
            if (t.isPayout) {
                // Payout rows show the amount, the tracking code and the darker colours.
                holder.payerNameView.setText(Html.fromHtml("واریز: " + "<b>" + G.getNumberFormat().format(t.amount) + "</b>" + " " + G.getCurrency()));
                holder.receiverNameView.setText(Html.fromHtml("کد رهگیری: " + AppUtils.boldHtml(t.trackingCode)));
                holder.colorView.setBackgroundColor(ContextCompat.getColor(ActivitySalesCooperation.this, R.color.colorPrimaryDark));
                holder.receiverNameView.setVisibility(View.VISIBLE);
                holder.dueDateView.setBackgroundColor(ContextCompat.getColor(ActivitySalesCooperation.this, R.color.bgVeryLight));
            } else {
                // Commission rows hide the tracking-code view and use the attention colour.
                holder.payerNameView.setText(Html.fromHtml("پورسانت: " + "<b>" + G.getNumberFormat().format(t.amount) + "</b>" + " " + G.getCurrency()));
                holder.colorView.setBackgroundColor(ContextCompat.getColor(ActivitySalesCooperation.this, R.color.colorAttention));
                holder.receiverNameView.setVisibility(View.GONE);
                holder.dueDateView.setBackgroundColor(ContextCompat.getColor(ActivitySalesCooperation.this, R.color.bgLight));
            }
            // The date and time are converted to Persian digits only here, at display time.
            holder.dueDateView.setText("تاریخ: " + AppUtils.toPersianDigits(t.date) + "  " + "ساعت: " + AppUtils.toPersianDigits(t.time));
        }

        @Override
        public int getItemCount() {
            return transactions.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }


        /**
         * Looks up the item views once per holder. The price view is always hidden, and the fonts
         * are applied once at creation rather than on every bind.
         */
        class TransactionViewHolder extends RecyclerView.ViewHolder {

            CardView rootView;
            TextView payerNameView;
            TextView receiverNameView;
            TextView dueDateView;
            TextView priceView;
            TextView colorView;

            TransactionViewHolder(View itemView) {
                super(itemView);
                rootView = (CardView) itemView.findViewById(R.id.lytRoot);
                payerNameView = (TextView) itemView.findViewById(R.id.txtPayerName);
                receiverNameView = (TextView) itemView.findViewById(R.id.txtRecevierName);
                dueDateView = (TextView) itemView.findViewById(R.id.txtDueDate);
                priceView = (TextView) itemView.findViewById(R.id.txtPrice);
                colorView = (TextView) itemView.findViewById(R.id.txtColor);

                priceView.setVisibility(View.GONE);

                AppUtils.applyFontsRecursive(rootView);
            }
        }
    }
}

/*
 * Shows the signed-in user's account profile. It posts a readMyAccount request with the stored
 * user name and password, then uses the JSON reply to rebuild the profile rows, record
 * subscription state in PremiumStatus and AccountManager, and add buttons for whichever tier is
 * active. loadAccount runs on every onResume and on swipe-to-refresh. Both request callbacks stop
 * the refresh spinner and dismiss the wait dialog. A bottom-sheet menu and a logout confirmation
 * dialog offer further actions, and confirming logout clears the account and closes the activity.
 */
package old.adinapp.supermarket.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.buy.ActivityActivationNew;
import old.adinapp.supermarket.marketer.ActivityMarketerList;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;
import app.main.PremiumStatus;

import beltenor.AppUtils;
import beltenor.my_selector.SelectorData;

import bottomsheet.BottomSheetBuilder;

import com.android.volley.toolbox.StringRequest;

public class ActivityViewAccount extends BaseSupermarketActivity {
    /**
     * Wait dialog created by loadAccount and dismissed by both request callbacks. It is kept and
     * reused while still showing, so overlapping loads do not stack dialogs.
     */
    Dialog progressDialog;

    /**
     * Endpoint that every account read is posted to; the action name travels as a form parameter
     * built in getParams.
     */
    final String serverUrl = "https://api.market-host.example/app/supermarket/login/action.php";

    /**
     * Container that rebuildProfileViews empties and refills on each reply.
     */
    LinearLayout contentLayout;
    /**
     * The text and avatar fields below are reassigned each time rebuildProfileViews runs, so they
     * stay null until the first reply reaches onAccountLoaded.
     */
    TextView shopNameView;
    TextView userNameView;
    TextView phoneView;
    TextView emailView;
    CircleImageView avatarView;
    /**
     * Read once in onCreate from AccountManager. It is sent with every request and shown in the
     * user-name row instead of any name from the reply.
     */
    String userName;
    SwipeRefreshLayout swipeRefresh;



    /**
     * For marketer accounts, the user folder is deleted using the name read before
     * AccountManager.logout runs, and G.database is cleared. finish then closes this screen after
     * the dialog is dismissed.
     */
    private void logout(Dialog dialog, View v) {
        if (AccountManager.isMarketer(getActivity())) {
            G.deleteUserFolder(AccountManager.getUserName(getActivity()));
            G.database = null;
        }
        AccountManager.logout(getActivity());

        dialog.dismiss();
        finish();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Same permission rule as onEditAccountClick: marketer accounts get a toast, and everyone else
     * opens the edit screen.
     */
    private void onFabClick(View v) {
        if (AccountManager.isMarketer(getActivity())) {
            AppUtils.showToastRes(R.string.no_permission);
        } else {
            //change account info
            Intent i = new Intent(getActivity(), ActivityEditMyAccount.class);
            startActivity(i);
        }
    }

    private void onMenuClick(View v) {
        showMenuSheet();
    }

    private void onRefresh() {
        loadAccount();
    }

    /**
     * Unlike onSalesCooperationSheetClick from the menu, this button checks connectivity first and
     * only shows a toast when offline.
     */
    private void onSalesCooperationClick(View v) {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }
        Intent i = new Intent(getActivity(), ActivitySalesCooperation.class);
        startActivity(i);
    }

    /**
     * Success callback for loadAccount. It reads name, email, mobile, sku, shop_code and three day
     * counts, stores the shop code and premium flags, and then picks one of four layouts: gold,
     * silver, marketer or no subscription.
     */
    private void onAccountLoaded(String string) {
        Log.i("safasfasfa", "string = " + string);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

        // The rows are rebuilt before parsing, so old rows are removed even when the reply is not
        // valid JSON; in that case only the empty profile rows remain.
        rebuildProfileViews();
        AppUtils.dismissDialog(progressDialog);
        try {
            JSONObject object = new JSONObject(string);
            String name = AppUtils.getStringFromJson(object, "name");
            String email = AppUtils.getStringFromJson(object, "email");
            String mobile = AppUtils.getStringFromJson(object, "mobile");
            String sku = AppUtils.getStringFromJson(object, "sku");
            String shopCode = AppUtils.getStringFromJson(object, "shop_code");
            int daysEndLocal = AppUtils.getIntFromJson(object, "day_end_local");
            int daysEndServer = AppUtils.getIntFromJson(object, "day_end_server");
            int daysEndMarketer = AppUtils.getIntFromJson(object, "day_end_marketer");
            AccountManager.setStoreCode(getActivity(), shopCode);
            // Server days take priority. When day_end_server is positive, the local flag is left
            // untouched; otherwise the server flag is cleared and the local flag follows
            // day_end_local. Example: server 0 and local 12 clears the server flag and sets the
            // local one.
            if (daysEndServer > 0) {
                PremiumStatus.setServerPremium(getActivity());
            } else {
                PremiumStatus.clearServerPremium(getActivity());
                if (daysEndLocal > 0) {
                    PremiumStatus.setLocalPremium(getActivity());
                } else {
                    PremiumStatus.clearLocalPremium(getActivity());
                }
            }

            // The subscription row is inflated on every reply, but only the gold, silver and
            // marketer branches add it; the no-subscription branch leaves it out.
            View layoutSubscribe = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView txtActive = layoutSubscribe.findViewById(R.id.edt);
            txtActive.setTextIsSelectable(false);
            TextView txtSubscribe = layoutSubscribe.findViewById(R.id.txtDesc);
            TextView subscribeLogo = layoutSubscribe.findViewById(R.id.txtIcon);
            subscribeLogo.setVisibility(View.VISIBLE);
            subscribeLogo.setText(getText(R.string.diamond));
            subscribeLogo.setAlpha(1f);

            userNameView.setText(userName);
            emailView.setText(email);
            shopNameView.setText(name);
            phoneView.setText(mobile);
            // Branches are tested in order: gold, silver, marketer, none. A reply with server 5
            // and local 20 days shows only the gold layout.
            if (daysEndServer > 0) {
                //gold
                subscribeLogo.setTextColor(ContextCompat.getColor(this, R.color.colorAttention));
                subscribeLogo.setOnClickListener(this::onGoldInfoClick);

                txtSubscribe.setText(getString(R.string.gold_subscribe));

                // An unlimited gold sku shows the unlimited text instead of a day count, sets the
                // unlimited flag and gets no extend button.
                if (sku.equals(getString(R.string.sku_gold_unlimite))) {
                    String activeUntil = getString(R.string.active_until) + " " + AppUtils.styleHtml(getString(R.string.unlimited), true, true) + " " + getString(R.string.after_dayes);
                    txtActive.setText(Html.fromHtml(activeUntil));
                    PremiumStatus.setServerUnlimited(getActivity());
                    contentLayout.addView(layoutSubscribe);
                } else {
                    PremiumStatus.clearServerUnlimited(getActivity());
                    // The day count is locale-formatted and styled, then placed between the
                    // active-until and after-days strings. For example, 30 server days appears as
                    // the styled number 30 inside that sentence.
                    String activeUntil = getString(R.string.active_until) + " " + AppUtils.styleHtml(G.getNumberFormat().format(daysEndServer), true, true) + " " + getString(R.string.after_dayes);
                    txtActive.setText(Html.fromHtml(activeUntil));

                    contentLayout.addView(layoutSubscribe);

                    View layoutExtend = getLayoutInflater().inflate(R.layout.button_buy, null);
                    ((TextView) layoutExtend.findViewById(R.id.txtTitle)).setText(R.string.extended_gold_subscribe);
                    contentLayout.addView(layoutExtend);
                    layoutExtend.setOnClickListener(this::onGoldExtendClick);
                }

                // The manage-workers button is added for every gold account, unlimited or not.
                View layoutWorkers = getLayoutInflater().inflate(R.layout.button_buy, null);
                TextView txtManageWorkers = layoutWorkers.findViewById(R.id.txtTitle);
                TextView txtWorkersLogo = layoutWorkers.findViewById(R.id.txtIcon);
                txtWorkersLogo.setText(getText(R.string.ic_peoples));
                txtManageWorkers.setText(R.string.manage_workers);
                contentLayout.addView(layoutWorkers);
                layoutWorkers.setOnClickListener(this::onGoldWorkersClick);
            } else if (daysEndLocal > 0) {
                //silver
                subscribeLogo.setOnClickListener(this::onSilverInfoClick);
                subscribeLogo.setTextColor(ContextCompat.getColor(this, R.color.silver));
                txtSubscribe.setText(getString(R.string.silver_subscribe));

                // Unlike gold, an unlimited silver account still gets the extend-or-change button
                // added below.
                if (sku.equals(getString(R.string.sku_silver_unlimite))) {
                    String activeUntil = getString(R.string.active_until) + " " + AppUtils.styleHtml(getString(R.string.unlimited), true, true) + " " + getString(R.string.after_dayes);
                    txtActive.setText(Html.fromHtml(activeUntil));
                    PremiumStatus.setLocalUnlimited(getActivity());
                } else {
                    PremiumStatus.clearLocalUnlimited(getActivity());
                    String activeUntil = getString(R.string.active_until) + " " + AppUtils.styleHtml(G.getNumberFormat().format(daysEndLocal), true, true) + " " + getString(R.string.after_dayes);
                    txtActive.setText(Html.fromHtml(activeUntil));
                }
                contentLayout.addView(layoutSubscribe);

                View layoutExtend = getLayoutInflater().inflate(R.layout.button_buy, null);
                ((TextView) layoutExtend.findViewById(R.id.txtTitle)).setText(R.string.extended_or_change_subscribe);
                contentLayout.addView(layoutExtend);
                layoutExtend.setOnClickListener(this::onSilverExtendClick);

            } else if (daysEndMarketer > 0) {
                //marketer
                ((View) emailView.getParent()).setVisibility(View.GONE);
                ((View) phoneView.getParent()).setVisibility(View.GONE);
                shopNameView.setText(AccountManager.getStoreName(getActivity()));
                txtSubscribe.setText(getString(R.string.employee));
                subscribeLogo.setOnClickListener(this::onEmployeeInfoClick);
                String activeUntil = getString(R.string.active_until) + " " + AppUtils.styleHtml(G.getNumberFormat().format(daysEndMarketer), true, true) + " " + getString(R.string.after_dayes);
                txtActive.setText(Html.fromHtml(activeUntil));
                AccountManager.setMarketerFlag(getActivity(), true);
                contentLayout.addView(layoutSubscribe);
                // Replaces the diamond icon set earlier with the people icon.
                subscribeLogo.setText(getString(R.string.ic_peoples));
            } else {
                //no subscribe
                View layoutBuy = getLayoutInflater().inflate(R.layout.button_buy, null);
                contentLayout.addView(layoutBuy);
                AppUtils.applyFontsRecursive((ViewGroup) layoutBuy);
                layoutBuy.setOnClickListener(this::onBuyClick);
            }

            // Sales cooperation is offered only to gold or silver accounts, not to marketer or
            // unsubscribed ones.
            if (daysEndServer > 0 || daysEndLocal > 0) {
                //if exist gold or silver, show salesCooperation
                View salesCooperation = getLayoutInflater().inflate(R.layout.button_invent, null);
                ((TextView) salesCooperation.findViewById(R.id.txtTitle)).setText(getString(R.string.sales_cooperation));
                contentLayout.addView(salesCooperation);
                salesCooperation.setOnClickListener(this::onSalesCooperationClick);
            }
            // Fonts are applied again because the rows added above are new views.
            AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showToast(getString(R.string.server_error));
            AppUtils.dismissDialog(progressDialog);
        }
    }

    /**
     * Failure callback for loadAccount. It clears the same UI state as the success path, and the
     * existing rows stay as they were.
     */
    private void onAccountError(VolleyError volleyError) {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
        AppUtils.showVolleyError(volleyError);
    }

    private void onGoldInfoClick(View v) {
        PopupDialogs.showMessageDialog(this, getString(R.string.gold_subscribe), getString(R.string.what_is_gold_version));
    }

    private void onGoldExtendClick(View v) {
        Intent i = new Intent(getActivity(), ActivityActivationNew.class);
        startActivity(i);
    }

    private void onGoldWorkersClick(View v) {
        Intent i = new Intent(this, ActivityMarketerList.class);
        startActivity(i);
    }

    private void onSilverInfoClick(View v) {
        PopupDialogs.showMessageDialog(this, getString(R.string.silver_subscribe), getString(R.string.what_is_silver_version));
    }

    private void onSilverExtendClick(View v) {
        Intent i = new Intent(getActivity(), ActivityActivationNew.class);
        startActivity(i);
    }

    private void onEmployeeInfoClick(View v) {
        PopupDialogs.showMessageDialog(this, getString(R.string.employee), getString(R.string.what_is_employee_version));
    }

    private void onBuyClick(View v) {
        Intent i = new Intent(getActivity(), ActivityActivationNew.class);
        startActivity(i);
    }

    private void onEditAccountClick(View v) {
        if (AccountManager.isMarketer(getActivity())) {
            AppUtils.showToastRes(R.string.no_permission);
        } else {
            Intent i = new Intent(getActivity(), ActivityEditMyAccount.class);
            startActivity(i);
        }
    }

    private void onManageWorkersClick(View v) {
        startActivity(new Intent(this, ActivityMarketerList.class));
    }

    private void onSalesCooperationSheetClick(View v) {
        Intent i = new Intent(getActivity(), ActivitySalesCooperation.class);
        startActivity(i);
    }

    /**
     * The confirmation dialog is opened before the sheet is dismissed.
     */
    private void onLogoutSheetClick(BottomSheetBuilder sheet, View v) {
        showLogoutDialog();
        sheet.dismiss();
    }

    private void onBuySubscribeClick(View v) {
        startActivity(new Intent(getActivity(), ActivityActivationNew.class));
    }

    /**
     * Rebuilds the fixed profile rows in order: avatar, shop name, user name, phone, email. It
     * also reassigns the view fields that onAccountLoaded fills and rebinds the floating button
     * each time.
     */
    void rebuildProfileViews() {
        contentLayout.removeAllViews();

        View userLayout = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        avatarView = userLayout.findViewById(R.id.img);
        TextView logo = userLayout.findViewById(R.id.txtImg);
        logo.setText(getText(R.string.user));
        contentLayout.addView(userLayout);
        AccountManager.loadProfileImage(this, avatarView, true);

        View shopName = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        shopNameView = shopName.findViewById(R.id.edt);
        shopNameView.setTextIsSelectable(false);
        TextView shopNamehead = shopName.findViewById(R.id.txtDesc);
        shopNamehead.setText(getString(R.string.shop_name));
        contentLayout.addView(shopName);

        View UserName = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        userNameView = UserName.findViewById(R.id.edt);
        userNameView.setTextIsSelectable(false);
        userNameView.setTag("en");
        TextView userNamehead = UserName.findViewById(R.id.txtDesc);
        userNamehead.setText(getString(R.string.user_name));
        contentLayout.addView(UserName);

        View phoneNumber = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        phoneView = phoneNumber.findViewById(R.id.edt);
        phoneView.setTextIsSelectable(false);
        TextView phoneNumberHeader = phoneNumber.findViewById(R.id.txtDesc);
        phoneNumberHeader.setText(getString(R.string.phone_number));
        contentLayout.addView(phoneNumber);

        // This local variable shadows the field of the same name, so the field is written through
        // this.
        View emailView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        this.emailView = emailView.findViewById(R.id.edt);
        this.emailView.setTextIsSelectable(false);
        TextView headEmail = emailView.findViewById(R.id.txtDesc);
        headEmail.setText(getString(R.string.email));
        contentLayout.addView(emailView);

        TextView logoViewAccount = findViewById(R.id.txtFab);
        logoViewAccount.setText(getText(R.string.ic_edit));
        findViewById(R.id.fab).setOnClickListener(this::onFabClick);

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Menu items come from the PremiumStatus flags that onAccountLoaded last wrote, so the menu
     * reflects the latest parsed reply. Order: edit, buy, manage workers if server premium, sales
     * cooperation if server or local premium, then logout.
     */
    void showMenuSheet() {
        BottomSheetBuilder sheet = new BottomSheetBuilder(this);
        View emptyLayout = getLayoutInflater().inflate(R.layout.empty_bottom_sheet, null);
        CircleImageView civ = emptyLayout.findViewById(R.id.imgFab);
        TextView txtFab = emptyLayout.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.user));
        AccountManager.loadProfileImage(getActivity(), civ, false);
        LinearLayout layout3 = emptyLayout.findViewById(R.id.lytAll);
        View editAccount = AppUtils.addBottomSheetItem(getActivity(), layout3, getString(R.string.edit_account_user), getString(R.string.ic_edit));
        View buySubscribe = AppUtils.addBottomSheetItem(getActivity(), layout3, getString(R.string.buy_subscribe), getString(R.string.diamond));

        editAccount.setOnClickListener(this::onEditAccountClick);
        if (PremiumStatus.isPremiumServer(getActivity())) {
            AppUtils.addBottomSheetItem(getActivity(), layout3, getString(R.string.manage_workers), getString(R.string.ic_peoples)).setOnClickListener(this::onManageWorkersClick);
        }
        if (PremiumStatus.isPremiumServer(getActivity()) || PremiumStatus.isPremiumLocal(getActivity())) {
            AppUtils.addBottomSheetItem(getActivity(), layout3, getString(R.string.sales_cooperation), getString(R.string.ic_percent)).setOnClickListener(this::onSalesCooperationSheetClick);
        }

        View logout = AppUtils.addBottomSheetItem(getActivity(), layout3, getString(R.string.log_out), getString(R.string.logout));
        // The lambda captures the sheet so the logout handler can dismiss it.
        logout.setOnClickListener(v -> onLogoutSheetClick(sheet, v));
        buySubscribe.setOnClickListener(this::onBuySubscribeClick);
        AppUtils.showPopup(sheet, emptyLayout);
        AppUtils.applyFontsRecursive((ViewGroup) emptyLayout);
    }

    /**
     * The dialog is only shown if the activity is not finishing; its views are filled in after
     * show.
     */
    public void showLogoutDialog() {

        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View layout = inflater.inflate(R.layout.popup, null);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);

        if (!isFinishing()) dialog.show();

        TextView txtTitle = layout.findViewById(R.id.txtTitle);
        TextView txtDesc = layout.findViewById(R.id.txtDesc);
        txtTitle.setText(R.string.log_out);
        txtDesc.setText(R.string.are_you_sure_want_to_log_out);

        TextView btnOff = layout.findViewById(R.id.txtNo);
        TextView btnLogout = layout.findViewById(R.id.txtYes);
        btnLogout.setText(getString(R.string.yes));
        btnOff.setText(getString(R.string.no));

        // Yes runs logout, and no just dismisses. Touching outside the dialog also cancels it,
        // because setCanceledOnTouchOutside is true.
        layout.findViewById(R.id.txtYes).setOnClickListener(v -> logout(dialog, v));
        layout.findViewById(R.id.txtNo).setOnClickListener(v -> dismissDialog(dialog, v));

        AppUtils.applyFontsRecursive((ViewGroup) layout);
    }

    /**
     * Starts an account read. When offline it stops the spinner, shows a toast and sends nothing,
     * so neither callback runs.
     */
    void loadAccount() {
        if (!AppUtils.isNetworkAvailable()) {
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        // A new wait dialog is shown only when none is currently showing.
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = AppUtils.showWaitDialog(this);

        Request<String> sr = new StringRequest(Request.Method.POST, serverUrl, this::onAccountLoaded, this::onAccountError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "readMyAccount");
                // Concatenating with an empty string turns a null value into the text null instead
                // of failing when the parameters are built.
                params.put("userName", userName + "");
                params.put("password", AccountManager.getPassword(getActivity()) + "");
                return params;
            }
        };
        // Allows 45 seconds per attempt, with Volley's default retry count and backoff multiplier.
        sr.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        G.getInstance().addToQueue(sr, "");
    }


    /**
     * Only wires up views and listeners; the first load happens in onResume, which follows
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        userName = AccountManager.getUserName(getActivity());
        // Screen title field inherited from the base activity.
        this.title = getString(R.string.view_profile);
        contentLayout = findViewById(R.id.lytAll);
        swipeRefresh = findViewById(R.id.swipe);
        contentLayout.setPadding(0, 20, 0, 0);

        findViewById(R.id.txtRight).setOnClickListener(this::onMenuClick);

        SelectorData.clearAll();

        swipeRefresh.setOnRefreshListener(this::onRefresh);
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Reloads on every return to the foreground, so coming back from the edit or purchase screens
     * refreshes the profile and premium flags.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadAccount();
    }
}

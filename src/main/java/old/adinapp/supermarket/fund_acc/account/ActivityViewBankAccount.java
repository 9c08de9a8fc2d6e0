/*
 * Shows one fund account's stored details and balance, and offers the actions that can be taken on
 * it. onCreate reads the account id from the intent, closes the screen when it is missing or
 * viewing is not allowed, and hands calculateTotals to a BackgroundTaskRunner, which sums the
 * deposit and withdrawal rows and stores them through FundAccountHelper. onResume calls
 * loadAccountDetails on every return, so the detail rows are always rebuilt from the fund_acc
 * table. The static sheet, delete and default-fund helpers take the host Activity as a parameter,
 * so ActivityFinancial can use them too, and they update that screen's static list when it is the
 * host.
 */
package old.adinapp.supermarket.fund_acc.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.AccountManager;
import app.fundacc.FundAccountHelper;
import app.main.BaseActivity;
import app.main.BaseSupermarketActivity;
import app.main.CardNumberFormatter;
import app.main.OptionStore;

import bottomsheet.BottomSheetBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.io.File;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.financial.ActivityDepositWithdrawalReport;
import old.adinapp.supermarket.financial.ActivityFinancial;
import old.adinapp.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit;
import old.adinapp.supermarket.fund_acc.deposit.ActivityDepositList;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityWithdrawalList;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.ImageLoader;
import beltenor.custom_views.MyCustomTextView;
import beltenor.my_selector.SelectorData;

/**
 * Implements OnClickListener so the fab, the menu text and the account image all report clicks to
 * the one onClick below.
 */
public class ActivityViewBankAccount extends BaseSupermarketActivity implements View.OnClickListener {

    /**
     * Parent of the detail rows; loadAccountDetails clears it and fills it again on each call.
     */
    LinearLayout detailsContainer;
    TextView fabText10;
    TextView menuText;
    /**
     * Zero means no id was passed, and onCreate finishes the screen in that case.
     */
    long accountId = 0;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Cleared after the first focus request, so focus moves to the image only once per activity
     * instance.
     */
    boolean needsFocus = true;
    CircleImageView accountImage;
    /**
     * balance is totalDeposit minus totalWithdrawal, taken from the columns loadAccountDetails
     * reads.
     */
    double totalWithdrawal = 0, totalDeposit = 0, balance = 0;
    TextView balanceText;
    /**
     * Static, so it holds the value from the last account loaded in any instance.
     */
    static long lastEditDate;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // accountImage is set in loadAccountDetails, which runs from onResume, so it is assigned
        // by the time the window first gains focus.
        super.onWindowFocusChanged(hasFocus);

        // request focus on the account image once the window is ready
        if (hasFocus && needsFocus) {
            accountImage.requestFocus();
            needsFocus = false;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first start and again after each edit, deposit or withdrawal screen returns,
        // so the rows show the current stored values.
        loadAccountDetails();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        // Same extra key that showOptionsSheet and the open helpers put on their intents.
        accountId = getIntent().getLongExtra("fund_acc_id", 0);
        if (accountId == 0) {
            AppUtils.showToastRes(R.string.account_not_found);
            // Finishing inside onCreate skips onStart and onResume, so loadAccountDetails never
            // runs against the views that are still unset here.
            finish();
            return;
        }

        //recalculate the account totals in the background, then show them
        new BackgroundTaskRunner(this::calculateTotals, this).setCallback(this::loadAccountDetails);

        title = getString(R.string.account_info);

        detailsContainer = findViewById(R.id.lytAll);
        fabText10 = findViewById(R.id.txtFab);
        menuText = findViewById(R.id.txtRight);
        // The fab opens the edit screen; txtRight opens the options sheet through onClick.
        findViewById(R.id.fab).setOnClickListener(this);
        menuText.setOnClickListener(this);

        findViewById(R.id.fab).setOnClickListener(this);
        fabText10.setText(getText(R.string.ic_edit));
        menuText.setText(getString(R.string.menu));
        // The menu text is turned a quarter turn.
        menuText.setRotation(90);

        swipeRefresh = findViewById(R.id.swipe);
        // Rows are rebuilt in onResume, so pull-to-refresh stays disabled.
        swipeRefresh.setEnabled(false);

        balanceText = findViewById(R.id.txtTitleBottom);

        // Only marketers are checked here: when they have no access to VIEW_FINANCIAL the screen
        // closes. Other users always pass.
        if (AccountManager.isMarketer(getActivity()) &&
                PermissionFlags.getPermissionState(PermissionFlags.VIEW_FINANCIAL) == PermissionFlags.DENIED) {

            AppUtils.showToastRes(R.string.no_permission);
            finish();
        }
    }

    void loadAccountDetails() {
        // Needed because this method runs on every resume; without it each return would add a
        // second set of rows.
        detailsContainer.removeAllViews();

        String accountTitle = "", ownerName = "", accountNumber = "";
        String cardNumber = "", shebaNumber = "", bankBranch = "";
        String moreInfo = "";

        // Rows flagged remove = 1 are left out, so a soft-deleted account is handled like a
        // missing one.
        Cursor cur = G.getDatabase().rawQuery(
                "select * from fund_acc where fund_acc_id = '"+ accountId +
                        "'  AND  remove = 0 ;", null);

        //Account did not exist
        if (cur.getCount() == 0) {
            AppUtils.showToast(getString(R.string.account_not_found));
            cur.close();
            finish();
            return;
        }

        // Only the first row is read; the fields keep their empty defaults if moveToFirst fails.
        if (cur.moveToFirst()){
            accountTitle = AppUtils.getStringColumn(cur, "name");
            ownerName = AppUtils.getStringColumn(cur, "owner_name");
            accountNumber = AppUtils.getStringColumn(cur, "account_number");
            cardNumber = AppUtils.getStringColumn(cur, "card_number");
            shebaNumber = AppUtils.getStringColumn(cur, "shaba_number");
            bankBranch = AppUtils.getStringColumn(cur, "bank_branch");

            moreInfo = AppUtils.getStringColumn(cur, "info");
            totalDeposit = AppUtils.getDoubleColumn(cur, "deposit");
            totalWithdrawal = AppUtils.getDoubleColumn(cur, "withdrawal");
            lastEditDate = AppUtils.getLongColumn(cur, "last_edit_date");

            // Example: deposit 1500 and withdrawal 2000 give a balance of -500, which the footer
            // shows as a deficit of 500.
            balance = AppUtils.addDecimals(totalDeposit, - totalWithdrawal);
        }
        cur.close();

        //setting account image
        View imgView = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        // The image view is inflated again on each load, so the field always points at the view
        // now shown in the container.
        accountImage = imgView.findViewById(R.id.img);
        accountImage.setOnClickListener(this);
        TextView txtImg = (TextView) imgView.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.ic_account));
        detailsContainer.addView(imgView);
        // The image is looked up under the key "fund_acc_" plus the id, with the last edit time
        // read from the row.
        new ImageLoader().loadImage(getActivity(), "fund_acc_"+ accountId,
                accountImage, lastEditDate);

        //setting account title
        MyCustomTextView txt = new MyCustomTextView(this);
        txt.setText(accountTitle +"");
        txt.setDescText(R.string.account_title);
        detailsContainer.addView(txt);

        //setting the deposit
        txt = new MyCustomTextView(this);
        // Uses the shared number format and currency suffix, the same as the withdrawal row and
        // the balance footer.
        txt.setText(G.getNumberFormat().format(totalDeposit)
                +" "+ G.getCurrency());
        txt.setDescText(R.string.all_deposit_to_acc);
        detailsContainer.addView(txt);

        //setting total withdrawal from this account
        txt= new MyCustomTextView(this);
        txt.setText(G.getNumberFormat().format(totalWithdrawal)
                +" "+ G.getCurrency());
        txt.setDescText(R.string.all_withdrawal_acc);
        detailsContainer.addView(txt);

        //setting owner name
        txt = new MyCustomTextView(this);
        txt.setText(ownerName +"");
        txt.setDescText(R.string.account_owner_name);
        detailsContainer.addView(txt);

        //setting account number
        txt = new MyCustomTextView(this);
        txt.setText(accountNumber +"");
        txt.setDescText(R.string.account_number);
        detailsContainer.addView(txt);

        //setting card number
        txt = new MyCustomTextView(this);
        // The formatter is attached before the text is set, so it is already in place when the
        // card number is assigned.
        CardNumberFormatter.addCardNumberFormatting(txt.getTextView());
        txt.setText(cardNumber +"");
        txt.setDescText(R.string.card_number);
        detailsContainer.addView(txt);

        //setting sheba number
        txt = new MyCustomTextView(this);
        txt.setText(shebaNumber +"");
        //show the IR prefix on the 2nd btn
        txt.getBtn2().setText("IR");
        txt.getBtn2().setTextColor(getResources().getColor(R.color.textDark));
        txt.setDescText(R.string.sheba_number);
        detailsContainer.addView(txt);

        //setting bank branch
        txt = new MyCustomTextView(this);
        txt.setText(bankBranch +"");
        txt.setDescText(R.string.bank_branch);
        detailsContainer.addView(txt);

        //setting moreInfo
        txt = new MyCustomTextView(this);
        txt.setText(moreInfo +"");
        txt.setDescText(getString(R.string.more_info));
        detailsContainer.addView(txt);

        // A zero balance takes the normal branch; only negative values switch to the deficit label
        // with the absolute amount.
        if (balance >= 0) {
            balanceText.setText(getString(R.string.account_balance) +" : "+
                    G.getNumberFormat().format(balance) +" "+
                    G.getCurrency());
        } else {
            // The deficit text is built as HTML, so the amount wrapped by styleHtml is shown
            // styled inside the label.
            balanceText.setText(Html.fromHtml(
                    getString(R.string.account_deficit) +" : "+ AppUtils.styleHtml(
                            G.getNumberFormat().format(Math.abs(balance)), true, true) +
                            " "+ G.getCurrency()));
        }

        // Runs after all rows are added so the app fonts reach the views that were just created.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtRight:
                // Opens the static sheet with BaseActivity.currentActivity as the host activity and this
                // screen's account id.
                showOptionsSheet(BaseActivity.currentActivity, accountId);
                break;

            case R.id.fab:
                Intent intent = new Intent(getActivity(), ActivityAddOrEditAccount.class);
                // editMode plus the same fund_acc_id key tells the add/edit screen to load this
                // account rather than start empty.
                intent.putExtra("editMode", true);
                intent.putExtra("fund_acc_id", accountId);
                startActivity(intent);
                break;
        }
    }

    /**
     * Static so other screens can open the same menu for any account id. It reuses the
     * customers_sheet layout: the sms and lyt_delet rows are hidden, and the remaining rows get
     * deposit, withdrawal, list, delete, default-fund and report labels and icons.
     */
    public static void showOptionsSheet(final Activity activity,
                                   final long accountId) {
        final BottomSheetBuilder sheet = new BottomSheetBuilder(activity);
        View sheetView = activity.getLayoutInflater().inflate(R.layout.customers_sheet, null);
        CircleImageView imgFab = sheetView.findViewById(R.id.imgFab);
        TextView txtFab = sheetView.findViewById(R.id.txtFab);
        txtFab.setText(activity.getText(R.string.ic_account));

        // G.getFundDir() plus the "fund_acc_" id name and a .jpg extension.
        final File file = new File(G.getFundDir()+
                "fund_acc_"+ accountId +".jpg");
        new ImageLoader().loadImage(BaseActivity.currentActivity, "fund_acc_"+ accountId,
                imgFab, getLastEditDate(accountId));
        sheetView.findViewById(R.id.lyt_sms).setVisibility(View.GONE);
        sheetView.findViewById(R.id.lyt_delet).setVisibility(View.GONE);

        LinearLayout addToCartLyt = sheetView.findViewById(R.id.lyt_add_to_cart);
        LinearLayout withdrawalLyt = sheetView.findViewById(R.id.lyt_new_pay);
        LinearLayout allBuyesLyt = sheetView.findViewById(R.id.lyt_all_buyes);
        LinearLayout allPaysLyt = sheetView.findViewById(R.id.lyt_pay);
        LinearLayout depositWithdrawalReportLyt = sheetView.findViewById(R.id.lyt_buy_pay_report);
        LinearLayout default_account_lyt = sheetView.findViewById(R.id.lyt_edit);
        // The delete action is placed on the lyt_phone row, because lyt_delet is hidden above.
        LinearLayout deleteLyt = sheetView.findViewById(R.id.lyt_phone);
        TextView txt1 = sheetView.findViewById(R.id.txt1);
        TextView txt2 = sheetView.findViewById(R.id.txt2);
        TextView txt3 = sheetView.findViewById(R.id.txt3);
        TextView txt4 = sheetView.findViewById(R.id.txt4);
        TextView txt5 = sheetView.findViewById(R.id.txt5);
        TextView txt6 = sheetView.findViewById(R.id.txt6);
        TextView txt8 = sheetView.findViewById(R.id.txt8);
        TextView txtIcon1 = sheetView.findViewById(R.id.txtIcon1);
        TextView txtIcon2 = sheetView.findViewById(R.id.txtIcon2);
        TextView txtIcon3 = sheetView.findViewById(R.id.txtIcon3);
        TextView txtIcon4 = sheetView.findViewById(R.id.txtIcon4);
        TextView txtIcon5 = sheetView.findViewById(R.id.txtIcon5);
        TextView txtIcon6 = sheetView.findViewById(R.id.txtIcon6);
        TextView txtIcon8 = sheetView.findViewById(R.id.txtIcon8);

        // Each text and icon pair here must match the listener set on the same row below.
        txt1.setText(activity.getString(R.string.add_new_deposit));
        txt2.setText(activity.getString(R.string.add_new_withdrawal));
        txt3.setText(activity.getString(R.string.view_all_deposit));
        txt4.setText(activity.getString(R.string.view_all_withdrawal));
        txt5.setText(activity.getString(R.string.delete_account));
        txt6.setText(activity.getString(R.string.set_as_def_fund));
        txt8.setText(activity.getString(R.string.deposit_withdrawal_report));

        txtIcon1.setText(activity.getString(R.string.ic_input));
        txtIcon2.setText(activity.getString(R.string.ic_output));
        txtIcon3.setText(activity.getString(R.string.list));
        txtIcon4.setText(activity.getString(R.string.list));
        txtIcon5.setText(activity.getString(R.string.ic_delete));
        txtIcon6.setText(activity.getString(R.string.ic_fund));
        txtIcon8.setText(activity.getString(R.string.list));

        depositWithdrawalReportLyt.setOnClickListener( v -> {
            openDepositWithdrawalReport(accountId, activity, v);
        });

        // lyt_add_to_cart now starts a new deposit, and lyt_new_pay starts a new withdrawal.
        addToCartLyt.setOnClickListener(v -> openAddDeposit(accountId, activity, v));

        withdrawalLyt.setOnClickListener(v -> openAddWithdrawal(accountId, activity, v));

        allBuyesLyt.setOnClickListener(v -> {
            openDepositList(accountId, activity, v);
        });

        allPaysLyt.setOnClickListener(v -> {
            openWithdrawalList(accountId, activity, v);
        });

        // The sheet is closed before the confirmation dialog opens.
        deleteLyt.setOnClickListener(v -> {
            dismissAndShowDeleteDialog(sheet, activity, accountId, v);
        });

        default_account_lyt.setOnClickListener(v -> {
            setDefaultFund(accountId, activity, sheet, v);
        });

        //ensure that the default fund lists are updated
        default_account_lyt.setOnClickListener(v -> {
            setDefaultFundAndUpdateList(accountId, activity, sheet, v);
        });

        sheet.setStyle(2)
                .setContentView(sheetView)
                .setHeight(-2)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        // Fonts are applied after show, over the whole inflated sheet view.
        AppUtils.applyFontsRecursive((ViewGroup) sheetView);
    }

    private static long getLastEditDate(long accountId) {
        Cursor c = G.getDatabase().rawQuery(
                "select last_edit_date from fund_acc where fund_acc_id = ? ;", new String[]{"" + accountId});
        long date = c.moveToFirst() ? AppUtils.getLongColumn(c, "last_edit_date") : 0;
        c.close();
        return date;
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void setDefaultFund(long id, Activity activity, final BottomSheetBuilder sheet,
                                       final View cv) {

        // The id is stored as a string under fundDefKey; choosing another account overwrites it,
        // so only one default exists.
        OptionStore.writeString(OptionStore.fundDefKey, id +"");
        AppUtils.showToast(activity.getString(R.string.fund_def_ok));
        sheet.dismiss();
    }
    /**
     * Does what setDefaultFund does, and when the host is ActivityFinancial it also moves the
     * default marker in that screen's static list.
     */
    private static void setDefaultFundAndUpdateList(long id, Activity activity, final BottomSheetBuilder sheet,
                                       final View cv) {

        OptionStore.writeString(OptionStore.fundDefKey, id +"");
        AppUtils.showToast(activity.getString(R.string.fund_def_ok));
        sheet.dismiss();

        if (activity instanceof ActivityFinancial) {
            // Either static being null means the list screen has no live list to edit, so only the
            // stored option changes.
            if (ActivityFinancial.adapter == null || ActivityFinancial.visibleItems == null)
                return;

            for (ActivityFinancial.FinancialItem item : ActivityFinancial.visibleItems) {
                // Items without a title are skipped, since the marker text is read from and added
                // to the title.
                if (item.title == null) continue;

                //remove from all, so there is only one;
                if (item.title.contains(activity.getString(R.string.def_fund)))
                    item.title = item.title.replace(activity.getString(R.string.def_fund), "");

                // Example: if "Cash" had the marker and the user picks the "Bank" id, Cash loses
                // it in the step above and Bank gets it here.
                if (item.itemId == id)
                    item.title += activity.getString(R.string.def_fund);

                //applying the change
                ActivityFinancial.adapter.notifyDataSetChanged();
            }
        }
    }

    private static void dismissAndShowDeleteDialog(final BottomSheetBuilder sheet,
                                               Activity activity,
                                               long accountId,
                                               View v) {
        // The sheet closes first, before the check that may return without showing the dialog.
        sheet.dismiss();
        ActivityViewBankAccount.showDeleteDialog(activity, accountId);
    }

    static void showDeleteDialog(Activity activity, long accountId){
        // Returns without a dialog when FundAccountHelper reports records linked to this account.
        if (FundAccountHelper.hasLinkedRecords(BaseActivity.currentActivity, accountId))
            return;

        final LayoutInflater inflater= activity.getLayoutInflater();
        final Dialog dialog= new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable drawable= new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(drawable);
        dialog.getWindow().getAttributes().windowAnimations= R.style.PauseDialogAnimation;
        View dialogView= inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        //checking marketer access
        if (AccountManager.isMarketer(activity) &&
                PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }

        // Skips showing on an activity that is finishing, since a dialog cannot be attached to a
        // window that is going away.
        if (!activity.isFinishing()) {
            dialog.show();
        }

        TextView title, desc, no, yes;
        // The views are filled after show; they belong to the dialog's content view, so the texts
        // and listeners still apply.
        title= dialogView.findViewById(R.id.txtTitle);
        desc= dialogView.findViewById(R.id.txtDesc);
        no= dialogView.findViewById(R.id.txtNo);
        yes= dialogView.findViewById(R.id.txtYes);

        title.setText(activity.getString(R.string.delet_account_title));
        desc.setText(activity.getString(R.string.delet_account_desc));
        yes.setText(activity.getString(R.string.yes));
        no.setText(activity.getString(R.string.no));

        // Only the yes button deletes; no, or a touch outside, just closes the dialog.
        yes.setOnClickListener(v->{removeAccount(accountId, dialog, activity, v);});

        no.setOnClickListener(v->{dismissDialog(dialog, v);});

        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    /**
     * Clears the cached account selections, removes the account through FundAccountHelper, closes
     * the dialog, and then refreshes whichever screen is the host.
     */
    private static void removeAccount(long accountId, Dialog dialog, Activity activity,
                                      View v) {
        //clear the cached account selections
        SelectorData.clearCashAccounts();

        FundAccountHelper.removeFundAcc(accountId, true);
        AppUtils.showToastRes(R.string.account_removed);
        dialog.dismiss();

        // When this detail screen is the host there is nothing left to show, so it is closed.
        if (activity instanceof ActivityViewBankAccount)
            activity.finish();
        else if (activity instanceof ActivityFinancial) {
            if (ActivityFinancial.adapter == null) return;
            if (ActivityFinancial.visibleItems == null) return;

            for (ActivityFinancial.FinancialItem item : ActivityFinancial.visibleItems) {
                if (item.itemId == accountId) {
                    // The method returns right after this removal, so the for-each loop never
                    // continues over the list it has just changed.
                    ActivityFinancial.visibleItems.remove(item);
                    ActivityFinancial.adapter.notifyDataSetChanged();
                    return;
                }
            }//for
        }//else if
    }

    /**
     * Each open helper starts its screen with the account id under the same "fund_acc_id" key.
     */
    private static void openDepositWithdrawalReport(long id, Activity activity, View view) {
        Intent intent1 = new Intent(BaseActivity.currentActivity, ActivityDepositWithdrawalReport.class);
        intent1.putExtra("fund_acc_id", id);
        activity.startActivity(intent1);
    }

    private static void openAddDeposit(long id, Activity activity, View view) {
        Intent intent1 = new Intent(BaseActivity.currentActivity, ActivityAddOrEditDeposit.class);
        intent1.putExtra("fund_acc_id", id);
        activity.startActivity(intent1);
    }

    private static void openAddWithdrawal(long id, Activity activity, View view) {
        Intent intent2 = new Intent(BaseActivity.currentActivity, ActivityAddOrEditWithdrawal.class);
        intent2.putExtra("fund_acc_id", id);
        activity.startActivity(intent2);
    }

    private static void openDepositList(long id, Activity activity, View view) {
        Intent intent = new Intent(BaseActivity.currentActivity, ActivityDepositList.class);
        intent.putExtra("fund_acc_id", id);
        activity.startActivity(intent);
    }

    private static void openWithdrawalList(long id, Activity activity, View view) {
        Intent intent = new Intent(BaseActivity.currentActivity, ActivityWithdrawalList.class);
        intent.putExtra("fund_acc_id", id);
        activity.startActivity(intent);
    }

    /**
     * Adds up the price of every non-removed deposit row and every non-removed withdrawal row for
     * this account and stores both sums. Example: deposits of 10.5 and 2.25 give 12.75, and with
     * no withdrawal rows the withdrawal total is 0.
     */
    void calculateTotals() {
        double total = 0;
        Cursor c = G.getDatabase().rawQuery(
                "select price from deposit " +
                        "where remove = 0 AND fund_acc_id = "+ accountId, null);

        while (c.moveToNext()) {
            // addDecimals is used for each step instead of plain double addition, the same as in
            // the balance calculation.
            total = AppUtils.addDecimals(total, AppUtils.getDoubleColumn(c, "price"));
        }
        c.close();

        // The deposit sum is copied out before total is reset and reused for the withdrawal rows.
        final double depositTotal = total;

        total= 0;

        c = G.getDatabase().rawQuery(
                "select price from withdrawal " +
                        "WHERE remove = 0 AND fund_acc_id = "+ accountId, null);

        while (c.moveToNext()) {
            total= AppUtils.addDecimals(total, AppUtils.getDoubleColumn(c, "price"));
        }
        c.close();

        // Both sums are stored only after both queries have finished; an account with no rows gets
        // zero for each.
        FundAccountHelper.setDeposit(accountId, depositTotal);
        FundAccountHelper.setWithdrawal(accountId, total);
    }

}

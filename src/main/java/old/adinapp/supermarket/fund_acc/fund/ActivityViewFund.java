/*
 * Shows one cash fund's stored details and balance, and offers the actions that can be taken on
 * it; the fund-type twin of ActivityViewBankAccount. onCreate reads the fund id from the intent,
 * closes the screen when it is missing or viewing is not allowed, and hands calculateTotals to a
 * BackgroundTaskRunner, which sums the deposit and withdrawal rows and stores them through
 * FundAccountHelper. onResume calls loadFundDetails on every return, so the detail rows are always
 * rebuilt from the fund_acc table. The static menu, delete and default-fund helpers take the host
 * Activity as a parameter, so ActivityFinancial can use them too, and they update that screen's
 * static list when it is the host.
 */
package old.adinapp.supermarket.fund_acc.fund;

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
import app.main.BaseSupermarketActivity;
import app.main.OptionStore;

import bottomsheet.BottomSheetBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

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

public class ActivityViewFund extends BaseSupermarketActivity implements View.OnClickListener {

    /**
     * Parent of the detail rows; loadFundDetails clears it and fills it again on each call.
     */
    LinearLayout detailsContainer;
    TextView fabText;
    TextView menuText;
    /**
     * Zero means no id was passed, and onCreate finishes the screen in that case.
     */
    long fundId = 0;
    SwipeRefreshLayout swipeRefresh;
    CircleImageView fundImage;
    double totalWithdrawal = 0, totalDeposit = 0, balance = 0;
    TextView balanceText;
    /**
     * Static, so showFundMenu can pass the last loaded value to ImageLoader for the sheet image.
     */
    static long lastEditDate;

    @Override
    protected void onResume() {
        super.onResume();
        loadFundDetails();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        fundId = getIntent().getLongExtra("fund_acc_id", 0);
        if (fundId == 0) {
            AppUtils.showToastRes(R.string.fund_or_acc_not_found);
            finish();
            return;
        }

        //recalculate the fund totals in the background, then show them
        new BackgroundTaskRunner(this::calculateTotals, this).setCallback(this::loadFundDetails);

        title = getString(R.string.fund);

        detailsContainer = findViewById(R.id.lytAll);
        fabText = findViewById(R.id.txtFab);
        menuText = findViewById(R.id.txtRight);
        // The fab opens the edit screen; txtRight opens the fund menu through onClick.
        findViewById(R.id.fab).setOnClickListener(this);
        menuText.setOnClickListener(this);

        fabText.setText(getText(R.string.ic_edit));
        menuText.setText(getString(R.string.menu));
        menuText.setRotation(90);

        swipeRefresh = findViewById(R.id.swipe);
        // Rows are rebuilt in onResume, so pull-to-refresh stays disabled.
        swipeRefresh.setEnabled(false);

        balanceText = findViewById(R.id.txtTitleBottom);

        if (AccountManager.isMarketer(getActivity()) &&
                PermissionFlags.getPermissionState(PermissionFlags.VIEW_FINANCIAL) == PermissionFlags.DENIED) {

            AppUtils.showToastRes(R.string.no_permission);
            finish();
        }
    }

    void loadFundDetails() {
        detailsContainer.removeAllViews();

        String fundName = "", moreInfo = "";

        // Rows flagged remove = 1 are left out, so a removed fund is handled like a missing one.
        Cursor cur = G.getDatabase().rawQuery(
                "select * from fund_acc where fund_acc_id = ? AND remove = 0 ;",
                new String[]{"" + fundId});

        if (cur.getCount() == 0) {
            AppUtils.showToast(getString(R.string.fund_or_acc_not_found));
            cur.close();
            finish();
            return;
        }

        if (cur.moveToFirst()) {
            fundName = AppUtils.getStringColumn(cur, "name");
            moreInfo = AppUtils.getStringColumn(cur, "info");
            totalDeposit = AppUtils.getDoubleColumn(cur, "deposit");
            totalWithdrawal = AppUtils.getDoubleColumn(cur, "withdrawal");
            lastEditDate = AppUtils.getLongColumn(cur, "last_edit_date");

            balance = AppUtils.addDecimals(totalDeposit, -totalWithdrawal);
        }
        cur.close();

        //setting fund image
        View imgView = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        fundImage = imgView.findViewById(R.id.img);
        TextView txtImg = (TextView) imgView.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.box));
        detailsContainer.addView(imgView);
        new ImageLoader().loadImage(getActivity(), "fund_acc_" + fundId,
                fundImage, lastEditDate);

        //setting fund name
        MyCustomTextView txt = new MyCustomTextView(this);
        txt.setText(fundName + "");
        txt.setDescText(R.string.fund_name);
        detailsContainer.addView(txt);

        //setting the deposit
        txt = new MyCustomTextView(this);
        txt.setText(G.getNumberFormat().format(totalDeposit)
                + " " + G.getCurrency());
        txt.setDescText(R.string.all_deposits);
        detailsContainer.addView(txt);

        //setting total withdrawal from this fund
        txt = new MyCustomTextView(this);
        txt.setText(G.getNumberFormat().format(totalWithdrawal)
                + " " + G.getCurrency());
        txt.setDescText(R.string.all_withdrawals);
        detailsContainer.addView(txt);

        //setting moreInfo
        txt = new MyCustomTextView(this);
        txt.setText(moreInfo + "");
        txt.setDescText(getString(R.string.more_info));
        detailsContainer.addView(txt);

        // A zero balance takes the normal branch; only negative values switch to the deficit label
        // with the absolute amount.
        if (balance >= 0) {
            balanceText.setText(getString(R.string.fund_balance) + " : " +
                    G.getNumberFormat().format(balance) + " " +
                    G.getCurrency());
        } else {
            balanceText.setText(Html.fromHtml(
                    getString(R.string.fund_deficit) + " : " + AppUtils.styleHtml(
                            G.getNumberFormat().format(Math.abs(balance)), true, true) +
                            " " + G.getCurrency()));
        }

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtRight:
                showFundMenu(this, fundId);
                break;

            case R.id.fab:
                Intent intent = new Intent(getActivity(), ActivityAddOrEditFund.class);
                intent.putExtra("editMode", true);
                intent.putExtra("fund_acc_id", fundId);
                startActivity(intent);
                break;
        }
    }

    /**
     * Static so the fund list of ActivityFinancial opens the same menu for any fund id. It reuses
     * the customers_sheet layout with deposit, withdrawal, list, delete, default-fund and report
     * rows.
     */
    public static void showFundMenu(final Activity activity, final long fundId) {
        final BottomSheetBuilder sheet = new BottomSheetBuilder(activity);
        View sheetView = activity.getLayoutInflater().inflate(R.layout.customers_sheet, null);
        CircleImageView imgFab = sheetView.findViewById(R.id.imgFab);
        TextView txtFab = sheetView.findViewById(R.id.txtFab);
        txtFab.setText(activity.getText(R.string.box));

        new ImageLoader().loadImage(activity, "fund_acc_" + fundId,
                imgFab, lastEditDate);
        sheetView.findViewById(R.id.lyt_sms).setVisibility(View.GONE);
        sheetView.findViewById(R.id.lyt_delet).setVisibility(View.GONE);

        LinearLayout addDepositLyt = sheetView.findViewById(R.id.lyt_add_to_cart);
        LinearLayout addWithdrawalLyt = sheetView.findViewById(R.id.lyt_new_pay);
        LinearLayout allDepositsLyt = sheetView.findViewById(R.id.lyt_all_buyes);
        LinearLayout allWithdrawalsLyt = sheetView.findViewById(R.id.lyt_pay);
        LinearLayout depositWithdrawalReportLyt = sheetView.findViewById(R.id.lyt_buy_pay_report);
        LinearLayout defaultFundLyt = sheetView.findViewById(R.id.lyt_edit);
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

        txt1.setText(activity.getString(R.string.add_new_deposit));
        txt2.setText(activity.getString(R.string.add_new_withdrawal));
        txt3.setText(activity.getString(R.string.view_all_deposit));
        txt4.setText(activity.getString(R.string.view_all_withdrawal));
        txt5.setText(activity.getString(R.string.remove_fund));
        txt6.setText(activity.getString(R.string.set_as_def_fund));
        txt8.setText(activity.getString(R.string.deposit_withdrawal_report));

        txtIcon1.setText(activity.getString(R.string.ic_input));
        txtIcon2.setText(activity.getString(R.string.ic_output));
        txtIcon3.setText(activity.getString(R.string.list));
        txtIcon4.setText(activity.getString(R.string.list));
        txtIcon5.setText(activity.getString(R.string.ic_delete));
        txtIcon6.setText(activity.getString(R.string.ic_fund));
        txtIcon8.setText(activity.getString(R.string.list));

        depositWithdrawalReportLyt.setOnClickListener(v -> openWithFundId(activity, ActivityDepositWithdrawalReport.class, fundId));
        addDepositLyt.setOnClickListener(v -> openWithFundId(activity, ActivityAddOrEditDeposit.class, fundId));
        addWithdrawalLyt.setOnClickListener(v -> openWithFundId(activity, ActivityAddOrEditWithdrawal.class, fundId));
        allDepositsLyt.setOnClickListener(v -> openWithFundId(activity, ActivityDepositList.class, fundId));
        allWithdrawalsLyt.setOnClickListener(v -> openWithFundId(activity, ActivityWithdrawalList.class, fundId));

        // The sheet is closed before the confirmation dialog opens.
        deleteLyt.setOnClickListener(v -> {
            sheet.dismiss();
            showDeleteDialog(activity, fundId);
        });

        defaultFundLyt.setOnClickListener(v -> setDefaultFund(fundId, activity, sheet));

        sheet.setStyle(2)
                .setContentView(sheetView)
                .setHeight(-2)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        AppUtils.applyFontsRecursive((ViewGroup) sheetView);
    }

    /**
     * Each screen of the menu is started with the fund id under the "fund_acc_id" key.
     */
    private static void openWithFundId(Activity activity, Class<?> screen, long fundId) {
        Intent intent = new Intent(activity, screen);
        intent.putExtra("fund_acc_id", fundId);
        activity.startActivity(intent);
    }

    /**
     * Stores the fund as the default one and, when the host is ActivityFinancial, moves the default
     * marker in that screen's static list.
     */
    private static void setDefaultFund(long id, Activity activity, final BottomSheetBuilder sheet) {
        OptionStore.writeString(OptionStore.fundDefKey, id + "");
        AppUtils.showToast(activity.getString(R.string.fund_def_ok));
        sheet.dismiss();

        if (activity instanceof ActivityFinancial) {
            if (ActivityFinancial.adapter == null || ActivityFinancial.visibleItems == null)
                return;

            for (ActivityFinancial.FinancialItem item : ActivityFinancial.visibleItems) {
                if (item.title == null) continue;

                if (item.title.contains(activity.getString(R.string.def_fund)))
                    item.title = item.title.replace(activity.getString(R.string.def_fund), "");

                if (item.itemId == id)
                    item.title += activity.getString(R.string.def_fund);
            }
            ActivityFinancial.adapter.notifyDataSetChanged();
        }
    }

    static void showDeleteDialog(Activity activity, long fundId) {
        // Returns without a dialog when FundAccountHelper reports records linked to this fund.
        if (FundAccountHelper.hasLinkedRecords(activity, fundId))
            return;

        //checking marketer access
        if (AccountManager.isMarketer(activity) &&
                PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }

        final LayoutInflater inflater = activity.getLayoutInflater();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        if (!activity.isFinishing()) {
            dialog.show();
        }

        TextView title = dialogView.findViewById(R.id.txtTitle);
        TextView desc = dialogView.findViewById(R.id.txtDesc);
        TextView no = dialogView.findViewById(R.id.txtNo);
        TextView yes = dialogView.findViewById(R.id.txtYes);

        title.setText(activity.getString(R.string.remove_fund));
        desc.setText(activity.getString(R.string.delet_fund_desc));
        yes.setText(activity.getString(R.string.yes));
        no.setText(activity.getString(R.string.no));

        yes.setOnClickListener(v -> removeFund(fundId, dialog, activity));
        no.setOnClickListener(v -> dialog.dismiss());

        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    /**
     * Clears the cached fund selections, removes the fund through FundAccountHelper, closes the
     * dialog, and then refreshes whichever screen is the host.
     */
    private static void removeFund(long fundId, Dialog dialog, Activity activity) {
        SelectorData.clearCashAccounts();

        FundAccountHelper.removeFundAcc(fundId, true);
        AppUtils.showToastRes(R.string.fund_removed);
        dialog.dismiss();

        if (activity instanceof ActivityViewFund)
            activity.finish();
        else if (activity instanceof ActivityFinancial) {
            if (ActivityFinancial.adapter == null) return;
            if (ActivityFinancial.visibleItems == null) return;

            for (ActivityFinancial.FinancialItem item : ActivityFinancial.visibleItems) {
                if (item.itemId == fundId) {
                    ActivityFinancial.visibleItems.remove(item);
                    ActivityFinancial.adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Adds up the price of every non-removed deposit and withdrawal row of this fund and stores
     * both sums.
     */
    void calculateTotals() {
        double total = 0;
        Cursor c = G.getDatabase().rawQuery(
                "select price from deposit where remove = 0 AND fund_acc_id = ?",
                new String[]{"" + fundId});
        while (c.moveToNext()) {
            total = AppUtils.addDecimals(total, AppUtils.getDoubleColumn(c, "price"));
        }
        c.close();

        final double depositTotal = total;
        total = 0;

        c = G.getDatabase().rawQuery(
                "select price from withdrawal where remove = 0 AND fund_acc_id = ?",
                new String[]{"" + fundId});
        while (c.moveToNext()) {
            total = AppUtils.addDecimals(total, AppUtils.getDoubleColumn(c, "price"));
        }
        c.close();

        FundAccountHelper.setDeposit(fundId, depositTotal);
        FundAccountHelper.setWithdrawal(fundId, total);
    }
}

/*
 * Shows one cost record read-only and offers edit and delete actions for it. onCreate checks the
 * marketer view permission and the "cost_id" extra, then wires the buttons. onResume rebuilds
 * every detail row from the cost table, so changes made in the edit screen appear on return. The
 * menu button opens a bottom sheet whose single option leads to a delete confirmation dialog.
 * Confirming soft-deletes the cost and its linked withdrawal, then either closes this screen or
 * drops the item from ActivityFinancial's shared list. The static lastEditDate is written when
 * details load and read by the static menu code for image loading.
 */
package old.adinapp.supermarket.cost;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bottomsheet.BottomSheetBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import idgenerator.IdGenerator;

import ir.adinapp.supermarket.old.R;

import java.io.File;

import app.fundacc.FundAccountHelper;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.financial.ActivityFinancial;

import withdrawal.WithdrawalRepository;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import beltenor.custom_views.MyCustomTextView;
import beltenor.AppUtils;
import beltenor.ImageLoader;

public class ActivityViewCost extends BaseSupermarketActivity implements View.OnClickListener {

    /**
     * Zero means no cost was passed; onCreate finishes the screen in that case.
     */
    long costId = 0;
    /**
     * Static so that showCostOptions, which receives only an activity and an id, can pass the same
     * image version to ImageLoader. It keeps its previous value when a load finds no row, and is 0
     * before any load.
     */
    static long lastEditDate;

    TextView titleBottomView, fabLabel, menuButton;
    CircleImageView costImage;
    SwipeRefreshLayout swipeRefresh;
    LinearLayout contentLayout;

    /**
     * Cleared after the first focus gain, so the image is focused once rather than every time the
     * window regains focus.
     */
    boolean focusPending = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        costId = getIntent().getLongExtra("cost_id", 0);

        // Only marketer accounts whose view flag is denied are turned away; every other account
        // passes. The return after finish stops the rest of onCreate from running.
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_FINANCIAL) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }

        // An intent without the "cost_id" extra yields the default 0 and is treated as a missing
        // cost.
        if (costId == 0) {
            AppUtils.showToastRes(R.string.cost_not_found);
            finish();
            return;
        }

        title = getString(R.string.cost_info);

        titleBottomView = (TextView) findViewById(R.id.txtTitleBottom);

        contentLayout = (LinearLayout) findViewById(R.id.lytAll);

        titleBottomView = (TextView) findViewById(R.id.txtTitleBottom);
        fabLabel = (TextView) findViewById(R.id.txtFab);
        menuButton = (TextView) findViewById(R.id.txtRight);
        findViewById(R.id.fab).setOnClickListener(this);

        menuButton.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        fabLabel.setText(getText(R.string.ic_edit));
        menuButton.setText(getString(R.string.menu));
        menuButton.setRotation(90);

        // Pull-to-refresh is turned off; the content is reloaded in onResume instead.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefresh.setEnabled(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first resume after onCreate and on every return to this screen. This assigns
        // costImage before the window first gains focus, which onWindowFocusChanged relies on.
        loadCostDetails();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && focusPending) {
            costImage.requestFocus();
            focusPending = false;
        }
    }

    void loadCostDetails() {

        // Clearing first keeps repeated resumes from stacking duplicate rows.
        contentLayout.removeAllViews();

        // These defaults remain if no row matches, so the rows are still built but show empty text
        // and a price of 0.
        String name = "", fromDate = "", toDate = "", info = "";
        // Only rows with remove = 0 match, so a soft-deleted cost yields no data. The id is
        // embedded in the SQL as a quoted literal.
        Cursor cursor = G.getDatabase().rawQuery("select * from cost where cost_id = '" + costId + "' " +
                " " + " and " + " remove = " + 0 + " ;", null);

        double price = 0;
        String insertByUser = "", modifyByUser = "";
        String dateStr = "";
        if (cursor.moveToFirst()) {
            name = AppUtils.getStringColumn(cursor, "name");
            fromDate = AppUtils.getStringColumn(cursor, "from_date");
            toDate = AppUtils.getStringColumn(cursor, "to_date");
            dateStr = AppUtils.getStringColumn(cursor, "add_date");
            info = AppUtils.getStringColumn(cursor, "info");
            price = AppUtils.getDoubleColumn(cursor, "price");
            modifyByUser = AppUtils.getStringColumn(cursor, "modify_by_user");
            insertByUser = AppUtils.getStringColumn(cursor, "insert_by_user");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
        }
        // The cursor is closed before any views are built; only the copied values are used
        // afterwards.
        cursor.close();


        //region view image picture
        View imgFab = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        costImage = (CircleImageView) imgFab.findViewById(R.id.img);
        costImage.setOnClickListener(this);
        TextView txtImg = (TextView) imgFab.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.ic_camera));
        contentLayout.addView(imgFab);

        // The image key is "cost_" plus the id, for example "cost_12" for id 12. lastEditDate from
        // the row is passed along as the version.
        new ImageLoader().loadImage(this, "cost_" + costId, costImage, lastEditDate);
        //endregion


        //region view name cost
        View nameBuyer = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView buyerName = (TextView) nameBuyer.findViewById(R.id.edt);
        TextView hintName = (TextView) nameBuyer.findViewById(R.id.txtDesc);
        TextView editEditor = (TextView) nameBuyer.findViewById(R.id.txtIcon);
        buyerName.setText("" + name);
        hintName.setText(R.string.cost_title);
        editEditor.setVisibility(View.GONE);
        contentLayout.addView(nameBuyer);
        //endregion

        //region view value price cost
        View priceCost = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView costPriceValue = (TextView) priceCost.findViewById(R.id.edt);
        TextView hintPrice = (TextView) priceCost.findViewById(R.id.txtDesc);
        TextView editPrice = (TextView) priceCost.findViewById(R.id.txtIcon);
        costPriceValue.setText("" + G.getNumberFormat().format(price));
        // The label gets the currency in parentheses after the price title, while the value is
        // formatted with the shared number format.
        hintPrice.setText(getString(R.string.cost_price) + " (" + G.getCurrency() + ")");
        editPrice.setVisibility(View.GONE);
        contentLayout.addView(priceCost);
        //endregion

        //region view cost from date
        View fromDateCost = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView costFromDate = (TextView) fromDateCost.findViewById(R.id.edt);
        TextView hintFrom = (TextView) fromDateCost.findViewById(R.id.txtDesc);
        TextView editFrom = (TextView) fromDateCost.findViewById(R.id.txtIcon);
        costFromDate.setText("" + fromDate);
        hintFrom.setText(getString(R.string.from_date));
        editFrom.setVisibility(View.GONE);
        contentLayout.addView(fromDateCost);
        //endregion

        //region cost to date
        View toDateCost = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView totextDate = (TextView) toDateCost.findViewById(R.id.edt);
        TextView hintTo = (TextView) toDateCost.findViewById(R.id.txtDesc);
        TextView editTo = (TextView) toDateCost.findViewById(R.id.txtIcon);
        totextDate.setText("" + toDate);
        hintTo.setText(getString(R.string.to_date));
        editTo.setVisibility(View.GONE);
        contentLayout.addView(toDateCost);
        //endregion

        //region view cost info
        View infoCost = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView costInfo = (TextView) infoCost.findViewById(R.id.edt);
        TextView hintInfo = (TextView) infoCost.findViewById(R.id.txtDesc);
        TextView editInfo = (TextView) infoCost.findViewById(R.id.txtIcon);
        costInfo.setText("" + info);
        // Long notes are limited to 1000 characters and 20 visible lines in this row.
        costInfo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        costInfo.setMaxLines(20);
        hintInfo.setText(getString(R.string.more_info));
        editInfo.setVisibility(View.GONE);
        contentLayout.addView(infoCost);
        //endregion

        long withdrawalId = WithdrawalRepository.getWithdrawalIdByCost(costId);
        // The fund or account is reached through the withdrawal linked to this cost. The row below
        // is added only when that id is positive.
        long fundAccId = WithdrawalRepository.getFundAccIdByWithdrawal(withdrawalId);
        int fundAccType = FundAccountHelper.getType(fundAccId);
        if (fundAccId > 0) {
            //region view fund or account the cost was withdrawn from
            View toSepFundCost = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView sepFundValue = (TextView) toSepFundCost.findViewById(R.id.edt);
            TextView hintSFund = (TextView) toSepFundCost.findViewById(R.id.txtDesc);
            TextView editSFund = (TextView) toSepFundCost.findViewById(R.id.txtIcon);
            sepFundValue.setText("" + info);
            // Tapping the row opens the details of that fund or account.
            toSepFundCost.setOnClickListener(view -> onLinkedItemClicked(fundAccId, view));
            // The account name is rendered through Html.fromHtml, so markup in the name shows as
            // styled text. It replaces the text set on the line above.
            sepFundValue.setText(Html.fromHtml(FundAccountHelper.getFundAccName(fundAccId)));
            // The hint depends on the account type; for any other type the layout's default hint
            // stays.
            if (fundAccType == FundAccountHelper.FUND_TYPE)
                hintSFund.setText(R.string.withdrawal_from_fund);
            else if (fundAccType == FundAccountHelper.ACCOUNT_TYPE)
                hintSFund.setText(R.string.withdrawal_from_account);
            editSFund.setVisibility(View.GONE);
            contentLayout.addView(toSepFundCost);
            //endregion
        }

        //region/ Cost insert date
        View insertDate = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView insertDateTxt = (TextView) insertDate.findViewById(R.id.edt);
        TextView hintInsertDate = (TextView) insertDate.findViewById(R.id.txtDesc);
        TextView editInsertDate = (TextView) insertDate.findViewById(R.id.txtIcon);
        insertDateTxt.setText("" + dateStr);
        hintInsertDate.setText(R.string.insert_date);
        editInsertDate.setVisibility(View.GONE);
        contentLayout.addView(insertDate);
        //endregion

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());


        // The employee rows appear only on a premium server and only for non-marketer accounts.
        if (PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())) {
            MyCustomTextView added = new MyCustomTextView(this);
            added.setHintAndDescText(getString(R.string.added_by_employee));
            added.setText(insertByUser);
            contentLayout.addView(added);
            AppUtils.applyFontsRecursive(added);

            // The editor row is added only when a modifier is recorded and differs from the
            // inserter. For example, if both are the same name, only the added-by row appears.
            if (modifyByUser.length() > 0 && !insertByUser.equals(modifyByUser)) {
                MyCustomTextView edited = new MyCustomTextView(this);
                edited.setHintAndDescText(getString(R.string.edited_by_employee));
                edited.setText(modifyByUser);
                contentLayout.addView(edited);
                AppUtils.applyFontsRecursive(edited);
            }
        }
    }

    /**
     * Delegates to FundAccountHelper; the clicked view is not used.
     */
    private void onLinkedItemClicked(long fundAccId, View view) {
        FundAccountHelper.openDetails(this, fundAccId);
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id. Clicks on costImage, which is also registered, reach the default
        // branch and do nothing.
        switch (v.getId()) {
            case R.id.txtRight:

                showCostOptions(this, costId);

                break;

            case R.id.fab:
                // Runs on every edit tap, before the edit screen is launched.
                CustomerBuyDao.createTable();
                Intent intent = new Intent(ActivityViewCost.this, ActivityAddOrEditCost.class);
                // The edit screen receives edit mode and the same id. On return, onResume reloads
                // the rows.
                intent.putExtra("editMode", true);
                intent.putExtra("cost_id", costId);

                startActivity(intent);

                break;

            default:
                break;
        }

    }

    /**
     * Static so other screens can show the same menu with only an activity and a cost id. The
     * header image uses the shared lastEditDate as its version.
     */
    public static void showCostOptions(Activity activity, long costId) {

        BottomSheetBuilder bottomSheet = new BottomSheetBuilder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView imgFab = (CircleImageView) view.findViewById(R.id.imgFab);

        TextView txtFab = (TextView) view.findViewById(R.id.txtFab);
        txtFab.setText(activity.getText(R.string.ic_costs));

        File imgFile = new File(G.getCostDir() + "cost_" + costId + ".jpg");

        new ImageLoader().loadImage(activity, "cost_" + costId, imgFab, lastEditDate);


        // The sheet's one action row is relabeled as remove cost, and the add-field row is hidden.
        TextView icon1 = (TextView) view.findViewById(R.id.icon1);
        TextView title1 = (TextView) view.findViewById(R.id.title1);
        title1.setText(R.string.remove_cost);
        icon1.setText(activity.getString(R.string.ic_delete));

        view.findViewById(R.id.lyt_add_field).setVisibility(View.GONE);

        // The lyt_edit container is the click target for the remove action.
        view.findViewById(R.id.lyt_edit).setOnClickListener(v -> {
            onRemoveOptionClicked(activity, costId, bottomSheet, v);
        });

        // The sheet uses style 2, wraps its content height, can be dismissed by touching outside,
        // and animates in and out over 200 ms. Fonts are applied after it is shown.
        bottomSheet.setStyle(2)
                .setContentView(view)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    /**
     * The confirmation dialog is created first, and the sheet is dismissed afterwards.
     */
    private static void onRemoveOptionClicked(Activity activity, long costId, BottomSheetBuilder bottomSheet, View v) {
        showDeleteConfirmation(activity, costId);
        bottomSheet.dismiss();
    }

    /**
     * Builds a yes/no popup for deleting a cost. The marketer delete permission is checked after
     * the dialog is built but before it is shown.
     */
    public static void showDeleteConfirmation(Activity activity, long costId) {

        LayoutInflater inflater = activity.getLayoutInflater();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // A denied marketer gets only a toast. The built dialog is never shown and its buttons are
        // never wired.
        if (AccountManager.isMarketer(activity) && PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        // Showing is skipped while the activity is finishing, but the views are still filled and
        // wired below.
        if (!activity.isFinishing())
            dialog.show();


        TextView info = (TextView) view.findViewById(R.id.txtTitle);
        TextView details = (TextView) view.findViewById(R.id.txtDesc);
        TextView btnNo = (TextView) view.findViewById(R.id.txtNo);
        TextView btnYes = (TextView) view.findViewById(R.id.txtYes);

        info.setText(activity.getString(R.string.delet_cost_title));
        details.setText(activity.getString(R.string.delet_cost_desc));
        btnYes.setText(activity.getString(R.string.yes));
        btnNo.setText(activity.getString(R.string.no));

        btnYes.setOnClickListener(v -> {
            onDeleteConfirmed(costId, dialog, activity, v);
        });

        btnNo.setOnClickListener(v -> {
            onDeleteCancelled(dialog, v);
        });


        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    /**
     * Performs a soft delete. The cost is flagged removed, then the withdrawal found by the cost
     * id is flagged removed too, so the query in loadCostDetails no longer finds the cost.
     */
    private static void onDeleteConfirmed(long costId, Dialog dialog, Activity activity, View v) {
        IdGenerator.deleteFromServer(costId, true);

        long withdrawalId = WithdrawalRepository.getWithdrawalIdByCost(costId);
        WithdrawalRepository.removeWithdrawal(withdrawalId, true);

        AppUtils.showToastRes(R.string.cost_removed);
        dialog.dismiss();
        // From this screen the activity simply closes. From ActivityFinancial the shared list and
        // adapter are updated in place. Any other caller gets only the toast.
        if (activity instanceof ActivityViewCost) {
            activity.finish();
            return;
        }
        if (activity instanceof ActivityFinancial) {
            // If the financial list or adapter has not been set up, there is nothing to update.
            if (ActivityFinancial.adapter == null)
                return;
            if (ActivityFinancial.visibleItems == null)
                return;
            // Only the first item whose itemId equals the cost id is removed. The return right
            // after removal ends the loop before the iterator advances over the changed list.
            for (ActivityFinancial.FinancialItem adapter : ActivityFinancial.visibleItems) {
                if (adapter.itemId == costId) {
                    ActivityFinancial.visibleItems.remove(adapter);
                    ActivityFinancial.adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Closes the dialog without changing any data.
     */
    private static void onDeleteCancelled(Dialog dialog, View v) {
        dialog.dismiss();
    }

}

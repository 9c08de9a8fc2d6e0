/*
 * Shows one withdrawal record from the local database as a vertical list of rows, links each row
 * to the record that created it, and offers editing and deletion. onCreate checks the
 * "withdrawal_id" extra and the view permission, then wires the edit button and the menu. onResume
 * calls refreshDetails, which rebuilds contentLayout from the database row and stores the linked
 * ids in fields. Those fields then drive the open* click handlers and the delete path (menu →
 * bottom sheet → confirmDelete → showDeleteDialog → removeWithdrawal). Deletion is refused while
 * the withdrawal is tied to a buy, pay, cost or cheque record.
 */
package old.adinapp.supermarket.fund_acc.withdrawal;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import app.main.PremiumStatus;

import bottomsheet.BottomSheetBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import deposit.DepositTable;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.cost.ActivityViewCost;
import old.adinapp.supermarket.product.input.ActivityViewInput;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;
import old.adinapp.supermarket.seller.pay.ActivityViewSellerPay;

import withdrawal.WithdrawalRepository;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.custom_views.MyCustomTextView;

public class ActivityViewWithdrawal extends BaseSupermarketActivity
        implements View.OnClickListener {

    //region ---------------------------------------- variables
    long withdrawalId = 0;
    TextView titleBottom;
    SwipeRefreshLayout swipeRefresh;
    LinearLayout contentLayout;
    CircleImageView image;
    /**
     * True until the window first gains focus; onWindowFocusChanged then moves focus to the image
     * once and clears this flag, so later focus changes leave focus where it is.
     */
    boolean firstFocus = true;
    /**
     * Ids of the records this withdrawal is linked to, filled by refreshDetails; 0 means no link.
     * They stay 0 until the first onResume, so the delete checks only see links after a refresh.
     */
    long sellerBuyId = 0;
    long sellerPayId = 0;
    long fundAccId = 0;
    long costId = 0;
    long chequeId = 0;
    long inputId = 0;
    /**
     * Last edit timestamp of the row, passed with the "withdrawal_<id>" key to
     * ImageLoader.loadImage both here and in the options sheet.
     */
    long lastEditDate = 0;
    double price = 0;
    /**
     * Employee names shown only for premium, non-marketer accounts; an empty modifyByUser, or one
     * equal to insertByUser, hides the "edited by" row.
     */
    String insertByUser = "";
    String modifyByUser = "";
    TextView fabText14;
    TextView rightMenu;
    //endregion

    //region ---------------------------------------- dismissDialog
    private static void dismissDialog(Dialog dialog, View v) {
        // Only closes the confirmation dialog; the withdrawal is left unchanged and the view
        // argument is not used.
        dialog.dismiss();

    }

    //endregion

    //region ---------------------------------------- removeWithdrawal
    private void removeWithdrawal(View v) {
        // Reached only from the Yes button of the confirmation dialog. The activity is finished
        // afterwards, so the removed record is never redrawn by onResume.
        WithdrawalRepository.removeWithdrawal(withdrawalId, true);
        AppUtils.showToastRes(R.string.withdrawal_removed);

        finish();
    }

    //endregion

    //region ---------------------------------------- openFundAccount
    private void openFundAccount(View v) {
        // Uses the fundAccId stored by refreshDetails, so this opens the account the withdrawal
        // was taken from.
        FundAccountHelper.openDetails(getActivity(), fundAccId);
    }

    //endregion

    //region ---------------------------------------- openSellerBuy
    private void openSellerBuy(View v) {
        // The detail screen reads the id from the "seller_buy_id" extra; the other open* methods
        // follow the same pattern with their own extra keys.
        Intent i = new Intent(getActivity(), ActivityViewSellerBuy.class);
        i.putExtra("seller_buy_id", sellerBuyId);
        startActivity(i);
    }


    //endregion

    //region ---------------------------------------- openSellerPay
    private void openSellerPay(View v) {
        Intent i = new Intent(getActivity(), ActivityViewSellerPay.class);
        i.putExtra("seller_pay_id", sellerPayId);
        startActivity(i);
    }

    //endregion

    //region ---------------------------------------- openCost
    private void openCost(View v) {
        Intent i = new Intent(getActivity(), ActivityViewCost.class);
        i.putExtra("cost_id", costId);
        startActivity(i);
    }

    //endregion

    //region ---------------------------------------- openCheque
    private void openCheque(View v) {
        Intent i = new Intent(getActivity(), ActivityViewCheque.class);
        i.putExtra("cheque_id", chequeId);
        startActivity(i);
    }


    //endregion

    //region ---------------------------------------- openInput
    private void openInput(View v) {
        Intent i = new Intent(getActivity(), ActivityViewInput.class);
        i.putExtra("input_id", inputId);
        startActivity(i);
    }

    //endregion

    //region ---------------------------------------- openAccount
    private void openAccount(long fundAccId, View v) {
        // The id comes in as a parameter, hiding the field of the same name. This lets the deposit
        // row open the deposit's account instead of this withdrawal's own account.
        FundAccountHelper.openDetails(getActivity(), fundAccId);
    }

    //endregion

    //region ---------------------------------------- openDepositDocument
    private void openDepositDocument(long depositId, View v) {
        DepositTable.openDepositView(getActivity(), depositId);
    }

    //endregion

    //region ---------------------------------------- confirmDelete
    private void confirmDelete(View v) {


        // Checks the links in order: buy, pay, cost, cheque. The first non-zero link shows its
        // message and stops the method. For example, with sellerBuyId 5 and chequeId 3, only the
        // buy message appears. Input and deposit links do not block deletion here.
        if (sellerBuyId > 0) {
            AppUtils.showToast(getString(R.string.withdrawal_delete_forbiden_set_from_buy));

            return;
        }

        if (sellerPayId > 0) {
            AppUtils.showToast(getString(R.string.withdrawal_delete_forbiden_set_from_pay));

            return;
        }

        if (costId > 0) {
            AppUtils.showToast(getString(R.string.withdrawal_delete_forbiden_set_from_cost));

            return;
        }

        if (chequeId > 0) {
            AppUtils.showToast(getString(R.string.withdrawal_delete_forbiden_set_from_cheque));

            return;
        }

        // Reached only when none of the four links is set.
        showDeleteDialog();

    }

    //endregion

    //region ---------------------------------------- showDeleteDialog
    void showDeleteDialog() {

        // Marketer accounts need ADD_EDIT_FINANCIAL access other than DENIED; all other accounts
        // skip this permission check.
        if ((AccountManager.isMarketer(getActivity()) &&
                (PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL) == PermissionFlags.DENIED))) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }

        // Checks the buy, pay and cheque links again. The cost link is checked only in
        // confirmDelete.
        if (sellerBuyId > 0) {
            AppUtils.showToast(getString(R.string.withdrawal_delete_forbiden_set_from_buy));

            return;
        }

        if (sellerPayId > 0) {
            AppUtils.showToast(getString(R.string.withdrawal_delete_forbiden_set_from_pay));

            return;
        }

        if (chequeId > 0) {
            AppUtils.showToast(getString(R.string.withdrawal_delete_forbiden_set_from_cheque));

            return;
        }


        final View titleView;
        final TextView txtTitle;
        final TextView txtNo;
        final TextView txtYes;
        final TextView txtDesc;

        LayoutInflater inflaterDlgGetTime = getLayoutInflater();
        // Builds a dialog with no title and a transparent window background, so only the popup
        // layout is visible, and uses the PauseDialogAnimation style for its window.
        final Dialog dialogGetTime = new Dialog(ActivityViewWithdrawal.this);
        dialogGetTime.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogGetTime.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialogGetTime.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        titleView = inflaterDlgGetTime.inflate(R.layout.popup, null);
        dialogGetTime.setContentView(titleView);
        dialogGetTime.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is not finishing. The views are still looked
        // up and filled below either way, because setContentView has already attached them.
        if (!isFinishing())
            dialogGetTime.show();

        // Fonts are applied after setContentView, so they reach every view inflated from the popup
        // layout.
        AppUtils.applyFontsRecursive((ViewGroup) titleView);
        txtTitle = (TextView) titleView.findViewById(R.id.txtTitle);
        txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
        txtNo = (TextView) titleView.findViewById(R.id.txtNo);
        txtYes = (TextView) titleView.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.withdrawal_delete_title));
        txtDesc.setText(getString(R.string.withdrawal_delete_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        // Yes deletes and finishes the activity; No only dismisses. Tapping outside also cancels,
        // because of setCanceledOnTouchOutside(true).
        txtYes.

                setOnClickListener(v -> {
                    dialogGetTime.dismiss();
                    removeWithdrawal(v);
                });

        txtNo.

                setOnClickListener(v -> dismissDialog(dialogGetTime, v));

    }

    //endregion

    //region ---------------------------------------- refreshDetails
    void refreshDetails() {
        // Runs on every onResume, so the old rows are removed first; without this, coming back
        // from the edit screen would add a second copy of every row.
        contentLayout.removeAllViews();


        // Selects the non-removed row with this id; the id is written into the SQL text as a
        // quoted value.
        String query = "select * from withdrawal where " +
                "withdrawal_id = '" + withdrawalId + "' " +
                "" +
                " AND " +
                " remove = 0 ;";
        Cursor c = G.getDatabase().rawQuery(query,
                null);

        String dateTime = "";
        String info = "";
        // Only the first row is read. If no row matches, the id fields keep their earlier values
        // and dateTime and info stay empty.
        if (c.moveToFirst()) {
            fundAccId = AppUtils.getLongColumn(c, "fund_acc_id");
            sellerBuyId = AppUtils.getLongColumn(c, "seller_buy_id");
            sellerPayId = AppUtils.getLongColumn(c, "seller_pay_id");
            costId = AppUtils.getLongColumn(c, "cost_id");
            chequeId = AppUtils.getLongColumn(c, "cheque_id");
            inputId = AppUtils.getLongColumn(c, "input_id");

            dateTime = AppUtils.getStringColumn(c, "date_time");
            info = AppUtils.getStringColumn(c, "info");
            price = AppUtils.getDoubleColumn(c, "price");
            modifyByUser = AppUtils.getStringColumn(c, "modify_by_user");
            insertByUser = AppUtils.getStringColumn(c, "insert_by_user");
            lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");

        }
        // The cursor is closed here, but its count is still used below to detect a missing record.
        c.close();

        View titleView = null;
        TextView txtImg;

        //region ---------------------------------------- add circle image
        titleView = getLayoutInflater().

                inflate(R.layout.img_circle_view, null);
        // The image field is replaced on each refresh and registered with this activity's onClick;
        // onWindowFocusChanged also requests focus on it.
        image = (CircleImageView) titleView.findViewById(R.id.img);
        image.

                setOnClickListener(this);

        txtImg = (TextView) titleView.findViewById(R.id.txtImg);
        txtImg.

                setText(getString(R.string.ic_camera));
        contentLayout.

                addView(titleView);


        //endregion

        ImageLoader imgLoader = new ImageLoader();
        // The key "withdrawal_<id>" is the same one used by the list screen and the options sheet,
        // so all three show the same picture.
        imgLoader.

                loadImage(getActivity(), "withdrawal_" + withdrawalId, image, lastEditDate);

        // When no matching row was found, shows "not found" and finishes. The image row has
        // already been added by this point.
        if (c.getCount() == 0) {
            AppUtils.showToastRes(R.string.withdrawal_not_found);
            finish();
            return;
        }

        TextView edt;
        TextView txtDesc;
        TextView txtIcon;

        //region ---------------------------------------- add fund account
        titleView = getLayoutInflater().

                inflate(R.layout.custom_text_view, null);
        edt = (TextView) titleView.findViewById(R.id.edt);
        txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
        txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);


        // Only a linked account gets its name and a click handler. With fundAccId 0 the row keeps
        // the layout's default text and its icon.
        if (fundAccId > 0) {
            edt.setText(FundAccountHelper.getFundAccName(fundAccId) + "");
            txtIcon.setVisibility(View.GONE);
            titleView.setOnClickListener(v -> openFundAccount(v));

        }

        contentLayout.addView(titleView);


        // The label depends on the account type: FUND_TYPE gives "withdrawal from fund" and any
        // other type gives "from account". This runs even when fundAccId is 0.
        if (FundAccountHelper.getType(fundAccId) == FundAccountHelper.FUND_TYPE)
            txtDesc.setText(getString(R.string.withdrawal_from_fund));
        else
            txtDesc.setText(getString(R.string.withdrawal_from_account));
        //endregion

        //region ---------------------------------------- add price
        titleView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) titleView.findViewById(R.id.edt);
        txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
        txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);


        // The amount uses the app-wide number format, and the currency is shown in brackets in the
        // label rather than next to the number.
        edt.setText(G.getNumberFormat().format(price) + "");
        txtDesc.setText(getString(R.string.widthrawal_amount) + " (" + G.getCurrency() + ")");
        txtIcon.setVisibility(View.GONE);

        contentLayout.addView(titleView);
        //endregion

        //region ---------------------------------------- add date
        titleView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) titleView.findViewById(R.id.edt);
        txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
        txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);


        edt.setText(dateTime + "");
        txtDesc.setText(R.string.withdrawal_date_time);
        txtIcon.setVisibility(View.GONE);

        contentLayout.addView(titleView);
        //endregion

        long depositId = WithdrawalRepository.getDepositId(withdrawalId);
        // At most one source row is shown: the first match in the order buy, pay, cost, cheque,
        // input, then a deposit found through the repository. For example, cost 4 with deposit 9
        // shows only the cost row.
        if (sellerBuyId > 0) {

            //region ---------------------------------------- add seller buy
            titleView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            edt = (TextView) titleView.findViewById(R.id.edt);
            txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
            txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);


            edt.setText(getString(R.string.withdrawal_insert_by_seller_buy));
            txtDesc.setText(getString(R.string.withrawal_document));
            txtIcon.setVisibility(View.GONE);

            contentLayout.addView(titleView);
            titleView.setOnClickListener(v -> openSellerBuy(v));
            //endregion

        } else if (sellerPayId > 0) {
            //region ---------------------------------------- add seller pay
            titleView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            edt = (TextView) titleView.findViewById(R.id.edt);
            txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
            txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);


            edt.setText(getString(R.string.withdrawal_insert_by_seller_pay));
            txtDesc.setText(getString(R.string.withrawal_document));
            txtIcon.setVisibility(View.GONE);

            contentLayout.addView(titleView);
            titleView.setOnClickListener(v -> openSellerPay(v));
            //endregion

        } else if (costId > 0) {
            //region ---------------------------------------- add cost
            titleView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            edt = (TextView) titleView.findViewById(R.id.edt);
            txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
            txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);


            edt.setText(getString(R.string.withdrawal_insert_by_cost));
            txtDesc.setText(getString(R.string.withrawal_document));
            txtIcon.setVisibility(View.GONE);

            contentLayout.addView(titleView);
            titleView.setOnClickListener(v -> openCost(v));
            //endregion
        } else if (chequeId > 0) {
            //region ---------------------------------------- add cheque
            titleView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            edt = (TextView) titleView.findViewById(R.id.edt);
            txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
            txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);


            edt.setText(getString(R.string.withdrawal_insert_by_cheque));
            txtDesc.setText(getString(R.string.withrawal_document));
            txtIcon.setVisibility(View.GONE);

            contentLayout.addView(titleView);
            titleView.setOnClickListener(v -> openCheque(v));
            //endregion
        } else if (inputId > 0) {
            //region ---------------------------------------- add input
            titleView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            edt = (TextView) titleView.findViewById(R.id.edt);
            txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
            txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);


            edt.setText(getString(R.string.withdrawal_insert_by_input));
            txtDesc.setText(getString(R.string.withrawal_document));
            txtIcon.setVisibility(View.GONE);

            contentLayout.addView(titleView);
            titleView.setOnClickListener(v -> openInput(v));
            //endregion
        } else if (depositId > 0) {
            //region ---------------------------------------- add deposit
            long fundAccId = DepositTable.getFundAccIdByDeposit(depositId);
            titleView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            edt = (TextView) titleView.findViewById(R.id.edt);
            txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
            txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);

            txtIcon.setVisibility(View.GONE);
            // This local fundAccId hides the field and holds the deposit's account, not the
            // withdrawal's. If it is 0, the row keeps the layout's default text and gets no click
            // handler.
            if (fundAccId > 0) {
                edt.setText(FundAccountHelper.getFundAccName(fundAccId) + "");
                final long finalFundAccId1 = fundAccId;
                titleView.setOnClickListener(v -> openAccount(finalFundAccId1, v));
                if (FundAccountHelper.getType(finalFundAccId1) == FundAccountHelper.FUND_TYPE)
                    txtDesc.setText(getString(R.string.deposit_to_fund));
                else
                    txtDesc.setText(getString(R.string.deposit_to_account));
            }


            contentLayout.addView(titleView);
            //endregion


            //region ---------------------------------------- add deposit document
            titleView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            edt = (TextView) titleView.findViewById(R.id.edt);
            txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
            txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);

            txtIcon.setVisibility(View.GONE);
            txtDesc.setText(R.string.withdrawal_documat);
            // depositId is effectively final, so the lambda can capture it directly.
            titleView.setOnClickListener(v -> openDepositDocument(depositId, v));


            // The document label depends on the type of the deposit's account, which is looked up
            // again through DepositTable.
            if (FundAccountHelper.getType(DepositTable.getFundAccIdByDeposit(depositId)) == FundAccountHelper.FUND_TYPE)
                edt.setText(R.string.view_withdrawal_cocument);
            else
                edt.setText(R.string.view_deposit_document);


            contentLayout.addView(titleView);
            //endregion
        }
        //region ---------------------------------------- add info
        titleView = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) titleView.findViewById(R.id.edt);
        txtDesc = (TextView) titleView.findViewById(R.id.txtDesc);
        txtIcon = (TextView) titleView.findViewById(R.id.txtIcon);


        edt.setText(info + "");
        txtDesc.setText(getString(R.string.more_info));
        txtIcon.setVisibility(View.GONE);

        contentLayout.addView(titleView);
        //endregion

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());


        // Employee names are added only on a premium server and never for marketer accounts.
        if (PremiumStatus.isPremiumServer(getActivity())) {
            if (!AccountManager.isMarketer(getActivity())) {


                MyCustomTextView myTextView;

                myTextView = new MyCustomTextView(ActivityViewWithdrawal.this);
                myTextView.setHintAndDescText(getString(R.string.added_by_employee));
                myTextView.setText(insertByUser);
                contentLayout.addView(myTextView);
                AppUtils.applyFontsRecursive(myTextView);


                // The "edited by" row is added only when the editor is known and differs from the
                // creator. For example, insert "a" with modify "a" shows one row, while modify ""
                // shows none.
                if (modifyByUser.length() > 0 && !insertByUser.equals(modifyByUser)) {
                    myTextView = new MyCustomTextView(ActivityViewWithdrawal.this);
                    myTextView.setHintAndDescText(getString(R.string.edited_by_employee));
                    myTextView.setText(modifyByUser);
                    contentLayout.addView(myTextView);
                    AppUtils.applyFontsRecursive(myTextView);
                }

            }
        }

    }

    //endregion

    //region ---------------------------------------- showOptionsSheet
    void showOptionsSheet() {
        // Reuses the add-customer sheet layout: the add-field entry is hidden, and the lyt_edit
        // entry is relabeled as "remove withdrawal".
        final BottomSheetBuilder bottomSheet = new BottomSheetBuilder(ActivityViewWithdrawal.this);


        View bottomSheetView = getLayoutInflater().

                inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView image = (CircleImageView) bottomSheetView.findViewById(R.id.imgFab);
        TextView txtImg = (TextView) bottomSheetView.findViewById(R.id.txtFab);

        txtImg.setText(getText(R.string.ic_output));
        ImageLoader imgLoader = new ImageLoader();
        imgLoader.loadImage(getActivity(), "withdrawal_" + withdrawalId, image, lastEditDate);


        TextView title1 = (TextView) bottomSheetView.findViewById(R.id.title1);
        TextView icon1 = (TextView) bottomSheetView.findViewById(R.id.icon1);

        title1.setText(R.string.remove_withdrawal);
        icon1.setText(getString(R.string.ic_delete));

        bottomSheetView.findViewById(R.id.lyt_add_field).setVisibility(View.GONE);


        // The remove entry goes through confirmDelete, so the link checks run before the
        // permission check in showDeleteDialog.
        bottomSheetView.findViewById(R.id.lyt_edit).

                setOnClickListener(this::confirmDelete);

        bottomSheet.setStyle(2).setContentView(bottomSheetView).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setCancelable(true).setInInterpolator(new DecelerateInterpolator()).setOutInterpolator(new DecelerateInterpolator()).setInDuration(200).setOutDuration(200).show();

        AppUtils.applyFontsRecursive((ViewGroup) bottomSheetView);

    }
    //endregion

    //region ---------------------------------------- onClick
    @Override
    public void onClick(View v) {
        // Only the menu button and the edit button are handled. Any other id, including the image,
        // falls through without action.
        switch (v.getId()) {
            case R.id.txtRight:
                showOptionsSheet();
                break;

            case R.id.fab:
                // Opens the editor in edit mode for the same id. Changes appear on return because
                // onResume calls refreshDetails again.
                Intent i = new Intent(getActivity(), ActivityAddOrEditWithdrawal.class);
                i.putExtra("editMode", true);
                i.putExtra("withdrawal_id", withdrawalId);
                startActivity(i);


                break;
        }
    }


    //endregion

    //region ---------------------------------------- onCreate
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        //region ---------------------------------------- check withdrawal
        withdrawalId = getIntent().getLongExtra("withdrawal_id", 0);
        // 0 is the default when the extra is missing, so a missing id and an explicit 0 are both
        // rejected before any view is set up.
        if (withdrawalId == 0) {
            AppUtils.showToastRes(R.string.withdrawal_not_found);
            finish();
            return;
        }

        // Marketer accounts need VIEW_FINANCIAL access other than DENIED; other accounts
        // always pass.
        if ((AccountManager.isMarketer(getActivity()) &&
                (PermissionFlags.getPermissionState(PermissionFlags.VIEW_FINANCIAL) == PermissionFlags.DENIED))) {
            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }
        //endregion

        title = getString(R.string.withdrawal_info);

        titleBottom = findViewById(R.id.txtTitleBottom);
        contentLayout = (LinearLayout) findViewById(R.id.lytAll);
        titleBottom = findViewById(R.id.txtTitleBottom);

        fabText14 = (TextView) findViewById(R.id.txtFab);
        rightMenu = (TextView) findViewById(R.id.txtRight);

        // The edit button and the menu button both go to onClick, which tells them apart by view
        // id.
        findViewById(R.id.fab).setOnClickListener(this);
        rightMenu.setOnClickListener(this);

        findViewById(R.id.fab).setOnClickListener(this);

        fabText14.setText(getText(R.string.ic_edit));

        rightMenu.setText(getString(R.string.menu));
        // The menu label is turned 90 degrees.
        rightMenu.setRotation(90);


        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // Swipe-to-refresh is turned off, so the content is rebuilt only by onResume.
        swipeRefresh.setEnabled(false);


    }

    //endregion

    //region ---------------------------------------- onResume
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate shows edits made in other screens when the user
        // comes back.
        refreshDetails();
    }

    //endregion

    //region ---------------------------------------- onWindowFocusChanged
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first focus gain. image is set by refreshDetails, which onResume has
        // already called by then.
        if (hasFocus && firstFocus) {
            image.requestFocus();
            firstFocus = false;
        }


    }

    //endregion
}

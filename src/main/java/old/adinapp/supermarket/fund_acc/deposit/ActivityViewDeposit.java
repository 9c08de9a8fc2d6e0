/*
 * Shows one deposit record read from the local database as a read-only list of labelled rows, and
 * lets the user move from it to linked records, edit it or delete it. onCreate checks the id and
 * the marketer permission, and onResume calls fillDetails, which fills the instance fields from
 * the deposit row and rebuilds every row of the page. The click handlers then read those same
 * fields: the floating button opens the edit screen, and the menu opens a bottom sheet. The
 * sheet's delete item runs onDeleteClicked, then showDeleteDialog, then deleteDeposit, and each
 * step can stop the flow with a toast. Because fillDetails runs on every resume, changes made on
 * the edit screen appear when the user comes back.
 */
package old.adinapp.supermarket.fund_acc.deposit;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bottomsheet.BottomSheetBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.pay.ActivityViewCustomerPay;
import old.adinapp.supermarket.product.output.ActivityViewOutput;

import withdrawal.WithdrawalRepository;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import beltenor.custom_views.MyCustomTextView;
import beltenor.AppUtils;
import beltenor.ImageLoader;

/**
 * Listens for clicks on two views only: the top-right menu text and the floating action button.
 * Every other row gets its own lambda listener inside fillDetails.
 */
public class ActivityViewDeposit extends BaseSupermarketActivity implements View.OnClickListener {

    TextView titleText, fabText11, menuText;
    CircleImageView imageView;
    LinearLayout contentLayout;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Each id is filled from the deposit row by fillDetails, and 0 means there is no link of that
     * kind. The link ids decide which source-document row is built and which deletions are
     * refused.
     */
    long depositId = 0, fundAccId = 0, customerBuyId = 0, customerPayId = 0, withdrawalId = 0, outputId = 0,
            chequeId = 0, lastEditDate = 0;
    /**
     * These start empty so the length and equals checks in fillDetails always have a value to work
     * on.
     */
    String modifyByUser = "" , insertByUser = "";
    /**
     * Limits the focus move in onWindowFocusChanged to the first time the window gains focus.
     */
    boolean needFocus = true;
    /**
     * Deposit amount as stored; it is shown through the app's number format.
     */
    double price = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        // A missing extra gives the default 0, which is treated as "not found" and closes the
        // screen before any view is looked up.
        depositId = getIntent().getLongExtra("deposit_id", 0);
        if (depositId == 0) {
            AppUtils.showToastRes(R.string.deposit_not_found);
            finish();
            return;
        }
        // title is a field set on the base activity; it is not declared in this class.
        title = getString(R.string.deposit_info);


        titleText = (TextView) findViewById(R.id.txtTitleBottom);
        contentLayout = (LinearLayout) findViewById(R.id.lytAll);
        titleText = (TextView) findViewById(R.id.txtTitleBottom);
        fabText11 = (TextView) findViewById(R.id.txtFab);

        menuText = (TextView) findViewById(R.id.txtRight);
        findViewById(R.id.fab).setOnClickListener(this);
        menuText.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        fabText11.setText(getText(R.string.ic_edit));
        menuText.setText(getString(R.string.menu));
        // menuText shows a glyph string, and rotating it 90 degrees changes which way the menu
        // icon points.
        menuText.setRotation(90);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // The shared activity_view layout contains a swipe container, but this screen has nothing
        // to refresh, so the gesture is turned off.
        swipeRefresh.setEnabled(false);

        // check if is marketer and  access to page or not?
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_FINANCIAL) == PermissionFlags.DENIED) {
            AppUtils.showToastRes( R.string.no_permission);
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are rebuilt from the database on every resume, not only on create, so values edited
        // on another screen show up on return.
        fillDetails();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // imageView is assigned by fillDetails on each resume. Focus moves to it the first time
        // the window gains focus and never again, because needFocus is cleared here.
        if (hasFocus && needFocus) {
            imageView.requestFocus();
            needFocus = false;
        }
    }

    void fillDetails() {
        // Clearing first is required because this runs on every resume; without it the rows would
        // pile up in duplicate.
        contentLayout.removeAllViews();
        // The remove = 0 condition makes a soft-removed deposit behave exactly like a missing one.
        final String query = "select * from deposit where deposit_id = '" + depositId + "'  AND  remove = 0 ;";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        String insertDate = "", info = "";
        // Only the first row is read, because deposit_id is expected to match a single record.
        if (cursor.moveToFirst()) {
            fundAccId = AppUtils.getLongColumn(cursor, "fund_acc_id");
            customerBuyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
            customerPayId = AppUtils.getLongColumn(cursor, "customer_pay_id");
            withdrawalId = AppUtils.getLongColumn(cursor, "withdrawal_id");
            chequeId = AppUtils.getLongColumn(cursor, "cheque_id");
            outputId = AppUtils.getLongColumn(cursor, "output_id");
            insertDate = AppUtils.getStringColumn(cursor, "date_time");
            info = AppUtils.getStringColumn(cursor, "info");
            price = AppUtils.getDoubleColumn(cursor, "price");
            modifyByUser = AppUtils.getStringColumn(cursor, "modify_by_user");
            insertByUser = AppUtils.getStringColumn(cursor, "insert_by_user");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
        }
        cursor.close();

        // image
        View imgCircleView = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        // The image view is kept in the field so onWindowFocusChanged can give it focus.
        imageView = (CircleImageView) imgCircleView.findViewById(R.id.img);
        imageView.setOnClickListener(this);
        ((TextView) imgCircleView.findViewById(R.id.txtImg)).setText(getString(R.string.ic_camera));
        contentLayout.addView(imgCircleView);

        // set deposit image
        ImageLoader imageLoader = new ImageLoader();
        // The image is looked up by the key "deposit_" plus the id, the same key the options sheet
        // uses, and lastEditDate is passed along with it.
        imageLoader.loadImage(getActivity(), "deposit_" + depositId, imageView, lastEditDate);

        // When no active row matched, the fields keep their defaults and the user sees a not-found
        // toast before the activity closes. Only the image row has been added by this point.
        if (cursor.getCount() == 0) {
            AppUtils.showToastRes(R.string.deposit_not_found);
            finish();
            return;
        }

        // fund or account
        View fundAccIdLayout = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView fundAccIdText = (TextView) fundAccIdLayout.findViewById(R.id.edt);
        TextView fundAccIdTitleText = (TextView) fundAccIdLayout.findViewById(R.id.txtDesc);
        TextView iconText = (TextView) fundAccIdLayout.findViewById(R.id.txtIcon);
        fundAccIdText.setText("" + FundAccountHelper.getFundAccName(fundAccId));
        // The label depends on the type of the target: a FUND_TYPE id reads "deposit to fund", and
        // any other type reads "deposit to account".
        if (FundAccountHelper.getType(fundAccId) == FundAccountHelper.FUND_TYPE)
            fundAccIdTitleText.setText(getString(R.string.deposit_to_fund));
        else
            fundAccIdTitleText.setText(getString(R.string.deposit_to_account));
        iconText.setVisibility(View.GONE);
        // Tapping the row opens the details of the fund or account in fundAccId.
        fundAccIdLayout.setOnClickListener(view -> openFundAccount(view));
        contentLayout.addView(fundAccIdLayout);

        // amount
        View amountLayout = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView amountText = (TextView) amountLayout.findViewById(R.id.edt);
        TextView amountTitleText = (TextView) amountLayout.findViewById(R.id.txtDesc);
        iconText = (TextView) amountLayout.findViewById(R.id.txtIcon);
        amountText.setText("" + G.getNumberFormat().format(price));
        // The currency symbol goes in the title, so the value line holds only the formatted
        // number.
        amountTitleText.setText(getString(R.string.deposit_amount) + " (" + G.getCurrency() + ")");
        iconText.setVisibility(View.GONE);
        contentLayout.addView(amountLayout);

        // input date
        View inputDateLayout = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView inputDateText = (TextView) inputDateLayout.findViewById(R.id.edt);
        TextView inputDateTitleText = (TextView) inputDateLayout.findViewById(R.id.txtDesc);
        iconText = (TextView) inputDateLayout.findViewById(R.id.txtIcon);
        inputDateText.setText("" + insertDate);
        inputDateTitleText.setText(R.string.deposit_date_time);
        iconText.setVisibility(View.GONE);
        contentLayout.addView(inputDateLayout);

        // At most one source-document row is built, and the first non-zero link wins in this
        // order: buy, pay, cheque, withdrawal, output. For example, with customerBuyId 5 and
        // chequeId 3, only the customer-buy row appears. With all links at 0, no row is built.
        if (customerBuyId > 0) {
            // set info of customer buy
            View customerBuyLayout = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView customerBuyText = (TextView) customerBuyLayout.findViewById(R.id.edt);
            TextView customerBuyTitleText = (TextView) customerBuyLayout.findViewById(R.id.txtDesc);
            iconText = (TextView) customerBuyLayout.findViewById(R.id.txtIcon);
            customerBuyText.setText(getString(R.string.deposit_insert_by_customer_buy));
            customerBuyTitleText.setText(getString(R.string.deposit_document));
            iconText.setVisibility(View.GONE);

            contentLayout.addView(customerBuyLayout);
            // Tapping opens the customer-buy screen for customerBuyId.
            customerBuyLayout.setOnClickListener(view -> openCustomerBuy(view));
        } else if (customerPayId > 0) {
            // set info of customer pay
            View customerPayLayout = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView customerPayText = (TextView) customerPayLayout.findViewById(R.id.edt);
            TextView customerPayTitleText = (TextView) customerPayLayout.findViewById(R.id.txtDesc);
            iconText = (TextView) customerPayLayout.findViewById(R.id.txtIcon);
            customerPayText.setText(getString(R.string.deposit_insert_by_customer_pay));
            customerPayTitleText.setText(getString(R.string.deposit_document));
            iconText.setVisibility(View.GONE);

            contentLayout.addView(customerPayLayout);
            // Tapping opens the customer-pay screen for customerPayId.
            customerPayLayout.setOnClickListener(view -> openCustomerPay(view));
        } else if (chequeId > 0) {
            // set info of cheque
            View chequeLayout = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView chequeText = (TextView) chequeLayout.findViewById(R.id.edt);
            TextView chequeTitleText = (TextView) chequeLayout.findViewById(R.id.txtDesc);
            iconText = (TextView) chequeLayout.findViewById(R.id.txtIcon);
            chequeText.setText(getString(R.string.deposit_insert_by_cheque));
            chequeTitleText.setText(getString(R.string.deposit_document));
            iconText.setVisibility(View.GONE);

            contentLayout.addView(chequeLayout);
            // Tapping opens the cheque screen for chequeId.
            chequeLayout.setOnClickListener(view -> openCheque(view));
        } else if (withdrawalId > 0) {
            // A deposit created from a withdrawal gets two rows. The first shows the fund or
            // account the withdrawal came from, and the second links to the withdrawal itself.
            // fundAccId2 is a local, so the lambda below captures this source id and not the
            // deposit's own fundAccId.
            long fundAccId2 = WithdrawalRepository.getFundAccIdByWithdrawal(withdrawalId);
            View fromLayout = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView fromText = (TextView) fromLayout.findViewById(R.id.edt);
            TextView fromTitleText = (TextView) fromLayout.findViewById(R.id.txtDesc);
            iconText = (TextView) fromLayout.findViewById(R.id.txtIcon);
            iconText.setVisibility(View.GONE);
            fromText.setText("" + FundAccountHelper.getFundAccName(fundAccId2));
            fromLayout.setOnClickListener(view -> openFundAccountOf(fundAccId2, view));
            // The if just below always overwrites this label, picking the fund or account wording
            // from the source's type.
            fromTitleText.setText(getString(R.string.withdrawal_from_fund));
            if (FundAccountHelper.getType(fundAccId2) == FundAccountHelper.FUND_TYPE)
                fromTitleText.setText(getString(R.string.withdrawal_from_fund));
            else
                fromTitleText.setText(getString(R.string.withdrawal_from_account));
            contentLayout.addView(fromLayout);

            // withdrawal
            View withdrawalLayout = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView withdrawalText = (TextView) withdrawalLayout.findViewById(R.id.edt);
            TextView withdrawalTitleText = (TextView) withdrawalLayout.findViewById(R.id.txtDesc);
            iconText = (TextView) withdrawalLayout.findViewById(R.id.txtIcon);
            iconText.setVisibility(View.GONE);
            withdrawalTitleText.setText(R.string.deposit_doc);
            withdrawalLayout.setOnClickListener(view -> openWithdrawal(view));
            // The withdrawal's fund id is looked up again here to choose between the fund-document
            // and account-document wording for the link row.
            if (FundAccountHelper.getType(WithdrawalRepository.getFundAccIdByWithdrawal(withdrawalId)) == FundAccountHelper.FUND_TYPE)
                withdrawalText.setText(R.string.view_deposit_fund_doc);
            else
                withdrawalText.setText(R.string.view_deposit_fund_acc);
            contentLayout.addView(withdrawalLayout);
        } else if (outputId > 0) {
            // output
            View outputLayout = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            // A deposit made by a product output gets a link row that opens the output screen with
            // outputId.
            TextView outputText = (TextView) outputLayout.findViewById(R.id.edt);
            TextView outputTitleText = (TextView) outputLayout.findViewById(R.id.txtDesc);
            iconText = (TextView) outputLayout.findViewById(R.id.txtIcon);
            outputText.setText(getString(R.string.deposit_insert_by_output));
            outputTitleText.setText(getString(R.string.withrawal_document));
            iconText.setVisibility(View.GONE);
            contentLayout.addView(outputLayout);
            outputLayout.setOnClickListener(view -> openOutput(view));
        }

        // info
        View infoLayout = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView infoText1 = (TextView) infoLayout.findViewById(R.id.edt);
        TextView infoTitleText1 = (TextView) infoLayout.findViewById(R.id.txtDesc);
        iconText = (TextView) infoLayout.findViewById(R.id.txtIcon);
        // The empty string is prepended so that the setText call gets a String.
        infoText1.setText("" + info);
        infoTitleText1.setText(getString(R.string.more_info));
        iconText.setVisibility(View.GONE);
        contentLayout.addView(infoLayout);

        // inserted by / modified by employee
        if (PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())) {
            MyCustomTextView textViewInsertByUser = new MyCustomTextView(this);
            textViewInsertByUser.setHintAndDescText(getString(R.string.added_by_employee));
            textViewInsertByUser.setText(insertByUser);
            contentLayout.addView(textViewInsertByUser);
            AppUtils.applyFontsRecursive(textViewInsertByUser);

            // modify by
            if (modifyByUser.length() > 0 && !insertByUser.equals(modifyByUser)) {
                MyCustomTextView textViewModifyByUser = new MyCustomTextView(this);
                textViewModifyByUser.setHintAndDescText(getString(R.string.edited_by_employee));
                textViewModifyByUser.setText(modifyByUser);
                contentLayout.addView(textViewModifyByUser);
                AppUtils.applyFontsRecursive(textViewModifyByUser);
            }
        }

        // Fonts are applied to the whole window once all rows exist, so views added above pick up
        // the app font.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

    }

    /**
     * Blocks deletion of deposits created by a customer buy or pay. Anything else goes on to
     * showDeleteDialog, which runs its own permission and link checks.
     */
    private void onDeleteClicked(View view) {
        if (customerBuyId > 0) {
            AppUtils.showToast( getString(R.string.deposit_delete_forbiden_set_from_buy));
        }else if (customerPayId > 0) {
            AppUtils.showToast( getString(R.string.deposit_delete_forbiden_set_from_pay));
        }else{

            showDeleteDialog();
        }

    }

    private void deleteDeposit(View view) {
        // The record is removed with the flag true. The screen then closes because its record no
        // longer exists, and a later resume would only show "not found".
        DepositTable.removeDeposit(depositId, true);
        AppUtils.showToastRes( R.string.deposit_removed);
        finish();
    }


    /**
     * The View parameter is there only to fit the click-lambda shape and is not used.
     */
    private static void dismissDialog(Dialog dialogDelete, View view) {
        dialogDelete.dismiss();
    }

    /**
     * Uses the fundAccId field that fillDetails loaded, so it shows the deposit's own target.
     */
    private void openFundAccount(View view) {
        FundAccountHelper.openDetails(this, fundAccId);
    }

    private void openCustomerBuy(View view) {
        Intent i = new Intent(ActivityViewDeposit.this, ActivityViewCustomerBuy.class);
        // The extra key must match the one ActivityViewCustomerBuy reads its id from.
        i.putExtra("customer_buy_id", customerBuyId);
        startActivity(i);
    }

    private void openCustomerPay(View view) {
        Intent i = new Intent(ActivityViewDeposit.this, ActivityViewCustomerPay.class);
        // The extra key must match the one ActivityViewCustomerPay reads its id from.
        i.putExtra("customer_pay_id", customerPayId);
        startActivity(i);
    }

    private void openCheque(View view) {
        Intent i = new Intent(ActivityViewDeposit.this, ActivityViewCheque.class);
        // The extra key must match the one ActivityViewCheque reads its id from.
        i.putExtra("cheque_id", chequeId);
        startActivity(i);
    }

    /**
     * Takes the id as a parameter because the withdrawal's source account differs from the
     * deposit's own fundAccId.
     */
    private void openFundAccountOf(long fundAccIdClicked, View view) {
        FundAccountHelper.openDetails(this, fundAccIdClicked);
    }

    private void openWithdrawal(View view) {
        // Opening the withdrawal screen is left to WithdrawalRepository, which receives the
        // withdrawal id.
        WithdrawalRepository.openWithdrawalView(this, withdrawalId);
    }

    private void openOutput(View view) {
        Intent i = new Intent(ActivityViewDeposit.this, ActivityViewOutput.class);
        // The extra key must match the one ActivityViewOutput reads its id from.
        i.putExtra("output_id", outputId);
        startActivity(i);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtRight:
                showOptionsSheet();
                break;
            case R.id.fab:
                // Opens the add/edit screen in edit mode with both the deposit id and its fund id.
                // On return, onResume reloads the record.
                Intent i = new Intent(ActivityViewDeposit.this, ActivityAddOrEditDeposit.class);
                i.putExtra("editMode", true);
                i.putExtra("deposit_id", depositId);
                i.putExtra("fund_acc_id", fundAccId);
                startActivity(i);
                break;
        }
    }

    /**
     * Reuses a bottom-sheet layout from another screen. Its first item is relabelled as "remove
     * deposit", the extra-field item is hidden, and the item's click is routed to the delete flow.
     */
    void showOptionsSheet() {
        BottomSheetBuilder bottomSheetDialog = new BottomSheetBuilder(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        //icon
        CircleImageView imageView = (CircleImageView) sheetView.findViewById(R.id.imgFab);
        TextView textView = (TextView) sheetView.findViewById(R.id.txtFab);
        ((TextView) textView).setText(getText(R.string.ic_input));

        // set image
        ImageLoader imageLoader = new ImageLoader();
        // Uses the same image key and lastEditDate as the details page, so the sheet header shows
        // the same picture.
        imageLoader.loadImage(this, "deposit_" + depositId, imageView, lastEditDate);

        // delete
        TextView txtDesc = (TextView) sheetView.findViewById(R.id.title1);
        TextView txtIcon = (TextView) sheetView.findViewById(R.id.icon1);
        txtDesc.setText(R.string.remove_deposit);
        txtIcon.setText(getString(R.string.ic_delete));

        // hide field item
        sheetView.findViewById(R.id.lyt_add_field).setVisibility(View.GONE);

        // onclick
        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(view -> onDeleteClicked(view));

        // Shows a cancelable sheet sized to its content, with 200 ms decelerating animations for
        // both entering and leaving.
        bottomSheetDialog
                .setStyle(2)
                .setContentView(sheetView)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        // Fonts are applied after show because the sheet's views were created outside the
        // activity's view tree.
        AppUtils.applyFontsRecursive((ViewGroup) sheetView);
    }

    /**
     * Checks run in this order: the marketer ADD_EDIT_FINANCIAL permission, then the customer-buy,
     * customer-pay and cheque links. Deposits from a withdrawal or an output, or with no link at
     * all, reach the confirmation dialog.
     */
    void showDeleteDialog() {
        // check if is marketer and  access to page or not?
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL) == PermissionFlags.DENIED) {
            AppUtils.showToastRes( R.string.no_permission);
            return;
        }
        if (customerBuyId > 0) {
            AppUtils.showToast( getString(R.string.deposit_delete_forbiden_set_from_buy));
            return;
        }
        if (customerPayId > 0) {
            AppUtils.showToast( getString(R.string.deposit_delete_forbiden_set_from_pay));
            return;
        }
        if (chequeId > 0) {
            AppUtils.showToast( getString(R.string.deposit_delete_forbiden_set_from_cheque));
            return;
        }

        //  custom dialog
        LayoutInflater myInflater = getLayoutInflater();
        final Dialog dialogDelete = new Dialog(this);
        // Feature 1 is Window.FEATURE_NO_TITLE, and ColorDrawable(0) is fully transparent, so only
        // the popup layout's own background is drawn.
        dialogDelete.requestWindowFeature(1);
        dialogDelete.getWindow().setBackgroundDrawable(new
                ColorDrawable(0));
        dialogDelete.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = myInflater.inflate(R.layout.popup, null);
        dialogDelete.setContentView(view);
        dialogDelete.setCanceledOnTouchOutside(true);
        // Showing a dialog on an activity that is finishing can fail because the window token is
        // gone, so the dialog is only shown while the activity is still live.
        if (!isFinishing())
            dialogDelete.show();
        AppUtils.applyFontsRecursive((ViewGroup) view);

        // The texts and listeners are set after show, which still works because these views belong
        // to the dialog that is already displayed.
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) view.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_deposit_title));
        txtDesc.setText(getString(R.string.delet_deposit_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        // Yes removes the deposit and finishes the activity; No only closes the dialog.
        txtYes.setOnClickListener(view1 -> {
            dialogDelete.dismiss();
            deleteDeposit(view1);
        });
        txtNo.setOnClickListener(view1 -> dismissDialog(dialogDelete, view1));
    }
}

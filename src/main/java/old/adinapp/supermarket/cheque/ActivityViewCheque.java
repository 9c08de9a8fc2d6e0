/*
 * Shows one stored cheque as a read-only detail screen and lets the user change its pass status,
 * assign a seller, delete it or open the edit screen. Each onResume rebuilds the whole view list
 * from the cheque row, caching the row's ids, price, type and status in fields. The status
 * selector and the static sheet and dialog helpers later read those fields. Choosing the passed
 * status opens a confirmation dialog, and confirming writes a deposit (for type 1) or a withdrawal
 * (for type 2) record. It also adds the price to the fund account's running total before storing
 * status 2. The static helpers take an Activity so other screens can open the options sheet and
 * delete flow for a cheque.
 */
package old.adinapp.supermarket.cheque;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bottomsheet.BottomSheetBuilder;

import cheque.ChequeDao;

import de.hdodenhof.circleimageview.CircleImageView;

import deposit.DepositTable;

import ir.adinapp.supermarket.old.R;

import app.fundacc.FundAccountHelper;

import java.io.File;
import java.util.ArrayList;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.pay.ActivityViewCustomerPay;
import old.adinapp.supermarket.financial.ActivityFinancial;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;
import old.adinapp.supermarket.seller.pay.ActivityViewSellerPay;
import old.adinapp.supermarket.seller.seller.SellerDb;

import withdrawal.WithdrawalRepository;

import app.account.AccountManager;

import app.main.NameValueItem;
import app.main.BaseActivity;
import app.main.BaseSupermarketActivity;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import app.localdb.RecordWriter;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.custom_views.MyCustomTextView;
import beltenor.custom_views.my_selector.MyCustomSelector;
import beltenor.my_selector.SelectLauncher;

/**
 * Detail screen for a single cheque, identified by the "cheque_id" intent extra and refreshed
 * every time it resumes.
 */
public class ActivityViewCheque extends BaseSupermarketActivity implements View.OnClickListener {

    LinearLayout container;
    SwipeRefreshLayout swipeRefresh;
    MyCustomSelector typeSelector, statusSelector;
    CircleImageView imageView;
    TextView fabText3;
    TextView titleBottomText;
    TextView rightMenuText;

    /**
     * Row id of the shown cheque; 0 means no id was passed, and onCreate closes the screen in that
     * case.
     */
    long chequeId = 0;
    /**
     * Stays true until the window first gains focus, so onWindowFocusChanged moves focus only
     * once.
     */
    boolean firstFocus = true;
    long transactionId = 0;
    /**
     * Cheque direction as read from the row: 2 is treated as a paid cheque (withdrawal side) and 1
     * as a received cheque (deposit side) throughout this class.
     */
    int type = 0;
    /**
     * Which kind of transaction the cheque is linked to: 1 to 4 map to customer buy, customer pay,
     * seller buy and seller pay screens in fillDetails.
     */
    int transactionType = 0;
    double price = 0;
    String dueDate = "";
    long sellerId = 0;
    long fundAccId = 0;
    long customerId = 0;
    /**
     * Static; it holds the value from the most recent fillDetails of any instance.
     */
    static long lastEditDate;

    /**
     * Pass status from the "is_passed" column: 1 waiting, 2 passed (locks the status selector and
     * seller edits), 3 not passed; 0 leaves the status selector without a preset selection.
     */
    int isPassed = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before any early finish so the activity always has content while it
        // closes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        // A missing extra yields 0, which is caught by the check below.
        chequeId = getIntent().getLongExtra("cheque_id", 0);

        if(chequeId==0){
            AppUtils.showToastRes(R.string.cheque_not_found);
            finish();
            return;
        }

        // Marketer accounts need the view permission; only an explicit denied state closes the
        // screen, any other state continues.
        if(AccountManager.isMarketer(getActivity())) {

            int permissionState = PermissionFlags.getPermissionState(PermissionFlags.VIEW_FINANCIAL);
            if(permissionState == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                finish();
                return;
            }

        }

        // The detail rows are not built here; onResume calls fillDetails, which also covers the
        // first display.
        title = getString(R.string.cheque_info);
        titleBottomText = findViewById(R.id.txtTitleBottom);
        container = findViewById(R.id.lytAll);
        titleBottomText = findViewById(R.id.txtTitleBottom);
        fabText3 = findViewById(R.id.txtFab);
        rightMenuText = findViewById(R.id.txtRight);

        findViewById(R.id.fab).setOnClickListener(this);
        rightMenuText.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        fabText3.setText(getText(R.string.ic_edit));
        rightMenuText.setText(getString(R.string.menu));
        // Rotating the menu label by 90 degrees turns it to stand vertically in the top bar.
        rightMenuText.setRotation(90);

        swipeRefresh = findViewById(R.id.swipe);
        // Pull-to-refresh is switched off; content is refreshed only through onResume.
        swipeRefresh.setEnabled(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here means edits made in the edit screen or in linked screens show up when
        // the user comes back.
        fillDetails();
    }

    /**
     * Reads the cheque row into the fields, then appends one view per attribute to the container
     * in a fixed top-to-bottom order. Several rows appear only under conditions on type,
     * transactionType and the linked ids. Click handlers attached here read the fields later, so
     * the fields must stay in step with what is shown.
     */
    void fillDetails(){

        // Clearing first keeps repeated onResume calls from stacking duplicate rows.
        container.removeAllViews();

        Cursor c = G.getDatabase().rawQuery(
                "select * from cheque where cheque_id = '" + chequeId + "'  AND  " + "remove = 0 ;", null);


        String payer_name = "";
        String receiver_name = "";
        String bank_name = "";
        String received_date = "";
        String cheque_number = "";
        String info = "";
        String modify_by_user = "";
        String insert_by_user = "";

        // If no live row matches (for example a removed cheque), the local strings stay empty. The
        // fields keep whatever they held before, which is 0 on the first call.
        if (c.moveToFirst()) {

            payer_name = AppUtils.getStringColumn(c, "payer_name");
            receiver_name = AppUtils.getStringColumn(c, "receiver_name");
            bank_name = AppUtils.getStringColumn(c, "bank_name");
            dueDate = AppUtils.getStringColumn(c, "due_date");
            received_date = AppUtils.getStringColumn(c, "received_date");
            cheque_number = AppUtils.getStringColumn(c, "cheque_number");
            info = AppUtils.getStringColumn(c, "info");
            price = AppUtils.getDoubleColumn(c, "cheque_price");
            type = AppUtils.getIntColumn(c, "type");
            isPassed = AppUtils.getIntColumn(c, "is_passed");
            transactionType = AppUtils.getIntColumn(c, "transaction_type");
            transactionId = AppUtils.getLongColumn(c, "transaction_id");
            sellerId = AppUtils.getLongColumn(c, "seller_id");
            customerId = AppUtils.getLongColumn(c, "customer_id");
            fundAccId = AppUtils.getLongColumn(c, "fund_acc_id");
            modify_by_user = AppUtils.getStringColumn(c, "modify_by_user");
            insert_by_user = AppUtils.getStringColumn(c, "insert_by_user");
            lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");


        }

        // The cursor is closed before any view work so it is not held open while the layout is
        // built.
        c.close();

        //image
        View img = getLayoutInflater().inflate(R.layout.img_circle_view, null);

        imageView = img.findViewById(R.id.img);
        imageView.setOnClickListener(this);

        TextView txtCamera = img.findViewById(R.id.txtImg);
        txtCamera.setText(getString(R.string.ic_camera));

        container.addView(img);
        // The image is looked up by the key "cheque_<id>"; lastEditDate is passed along with it to
        // the loader.
        new ImageLoader().loadImage(this, "cheque_" + chequeId, imageView, lastEditDate);

        //type
        typeSelector = new MyCustomSelector(this);
        typeSelector.setGravity(Gravity.CENTER);
        container.addView(typeSelector);
        typeSelector.addItem(getString(R.string.payed_cheque));
        typeSelector.addItem(getString(R.string.recived_cheque));


        // The type selector only displays the direction; it is disabled so the type cannot be
        // changed here.
        typeSelector.setEnaible(false);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) AppUtils.dimenToDp(R.dimen._24sdp), 0, 0);
        typeSelector.setLayoutParams(params);


        // Index 0 is the paid item; every other type value, including 0 when the row is missing,
        // selects the last item (received) once the view is about to draw.
        if(type == 2) {
            typeSelector.setSelectionByListner(0);
        }else{
            typeSelector.selectLastOnPreDraw();
        }

        //status
        statusSelector = new MyCustomSelector(this);
        statusSelector.setGravity(Gravity.CENTER);
        container.addView(statusSelector);
        // Each status item is wired to its handler, so touching an item writes the new status
        // straight away. Picking "passed" goes through a confirmation dialog first.
        statusSelector.addItem(getString(R.string.cheque_not_passed)).setAction(()->{
            setNotPassed();
        });
        statusSelector.addItem(getString(R.string.cheque_waiting)).setAction(()->{
            setWaiting();
        });
        statusSelector.addItem(getString(R.string.cheque_passed)).setAction(()->{
            onPassedSelected();
        });

        LinearLayout.LayoutParams params2 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.setMargins(0, (int) AppUtils.dimenToDp(R.dimen._24sdp), 0, 0);
        statusSelector.setLayoutParams(params2);

        // Preset without running the item handlers, so showing the screen does not write anything.
        // Mapping example: isPassed 1 selects index 1 (waiting), 2 selects index 2 (passed) and
        // disables the selector, 3 selects index 0 (not passed).
        if(isPassed == 1){
            statusSelector.setSelectionByListnerNoRunnable(1);
        }else if (isPassed == 2){
            statusSelector.setSelectionByListnerNoRunnable(2);
            statusSelector.setEnaible(false);
        }else if (isPassed == 3){
            statusSelector.setSelectionByListnerNoRunnable(0);
        }

        //withdrawal acc
        final long withdrawalId = WithdrawalRepository.getWithdrawalIdByCheque(chequeId);
        final long withdrawalAccId = WithdrawalRepository.getFundAccIdByWithdrawal(withdrawalId);
        if (type == 2 && withdrawalId > 0) {

            View custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

            TextView edt = custom.findViewById(R.id.edt);
            TextView txtDesc = custom.findViewById(R.id.txtDesc);
            TextView txtIcon = custom.findViewById(R.id.txtIcon);

            edt.setText("" + FundAccountHelper.getFundAccName(withdrawalAccId));
            txtDesc.setText(getString(R.string.withdrawal));
            txtIcon.setVisibility(View.GONE);

            container.addView(custom);

            // Tapping the row opens the withdrawal record itself; the id is captured as a final
            // local for the lambda.
            custom.setOnClickListener(v -> {
                openWithdrawalAccount(withdrawalId, v);
            });

        }

        //deposit acc
        final long depositId = DepositTable.getDepositIdByCheque(chequeId);
        final long depositAccId = DepositTable.getFundAccIdByDeposit(depositId);
        if (type == 1 && depositId > 0) {

            View custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

            TextView edt = custom.findViewById(R.id.edt);
            TextView txtDesc = custom.findViewById(R.id.txtDesc);
            TextView txtIcon = custom.findViewById(R.id.txtIcon);

            edt.setText("" + FundAccountHelper.getFundAccName(depositAccId));
            txtDesc.setText(R.string.deposit_to);
            txtIcon.setVisibility(View.GONE);

            container.addView(custom);

            custom.setOnClickListener(v -> {
                openDepositAccount(depositId, v);
            });

        }

        //fund_acc_id
        if (type == 2 && fundAccId > 0) {

            View custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

            TextView edt = custom.findViewById(R.id.edt);
            TextView txtDesc = custom.findViewById(R.id.txtDesc);
            TextView txtIcon = custom.findViewById(R.id.txtIcon);

            edt.setText(FundAccountHelper.getFundAccName(fundAccId));
            txtDesc.setText(getString(R.string.bank_acc) + " ");
            txtIcon.setVisibility(View.VISIBLE);

            container.addView(custom);

            // The icon is hidden for passed cheques, and the next line hides it in every case as
            // well.
            if(isPassed == 2)
                txtIcon.setVisibility(View.GONE);

            txtIcon.setVisibility(View.GONE);

            custom.setOnClickListener(v -> {

                openBankAccount(v);

            });

        }


        //payer
        View custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView edt = custom.findViewById(R.id.edt);
        TextView txtDesc = custom.findViewById(R.id.txtDesc);
        TextView txtIcon = custom.findViewById(R.id.txtIcon);

        edt.setText("" + payer_name);
        txtDesc.setText(R.string.payer);
        txtIcon.setVisibility(View.GONE);

        container.addView(custom);

        // The payer row is clickable only when the cheque is tied to a customer.
        if(customerId>0) {
            custom.setOnClickListener(v->openCustomerDetail(customerId, v));
        }

        //reciver
        custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = custom.findViewById(R.id.edt);
        txtDesc = custom.findViewById(R.id.txtDesc);
        txtIcon = custom.findViewById(R.id.txtIcon);

        edt.setText("" + receiver_name);
        txtDesc.setText(R.string.reciver);
        txtIcon.setVisibility(View.GONE);

        container.addView(custom);

        if(sellerId>0) {
            // The receiver row opens the seller stored in the sellerId field at click time.
            custom.setOnClickListener(this::openSellerDetail);
        }

        //assigned_by seller
        if (type == 1 && sellerId>0) {

            custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

            edt = custom.findViewById(R.id.edt);
            txtDesc = custom.findViewById(R.id.txtDesc);
            txtIcon = custom.findViewById(R.id.txtIcon);

            edt.setText(SellerDb.getSellerName(sellerId));
            txtDesc.setText(getString(R.string.assigned_to) + " ");
            txtIcon.setVisibility(View.VISIBLE);

            container.addView(custom);
            // edt and custom are reassigned for later rows, and a lambda may capture only
            // effectively final locals. These copies pin the views and id of this row.
            long assignedSellerId = sellerId;
            TextView assignedSellerEdt = edt;
            View assignedSellerView = custom;
            // Once passed, the clear icon is hidden; clearSellerAssignment also refuses to act in
            // that state.
            if(isPassed == 2)
                txtIcon.setVisibility(View.GONE);

            custom.setOnClickListener(v->openAssignedSeller(assignedSellerId, v));
            txtIcon.setOnClickListener(v->clearSellerAssignment(assignedSellerEdt, assignedSellerView, v));

        }

        //amount
        custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = custom.findViewById(R.id.edt);
        txtDesc = custom.findViewById(R.id.txtDesc);
        txtIcon = custom.findViewById(R.id.txtIcon);

        // Bold formatted amount followed by the currency, for example price 1500 becomes
        // "<b>1,500</b> " plus the currency if the number format groups thousands.
        edt.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(price) +"</b> " + G.getCurrency()));
        txtDesc.setText(getString(R.string.amount) + " (" + G.getCurrency() + ")");
        txtIcon.setVisibility(View.GONE);

        container.addView(custom);

        //due date
        custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = custom.findViewById(R.id.edt);
        txtDesc = custom.findViewById(R.id.txtDesc);
        txtIcon = custom.findViewById(R.id.txtIcon);

        edt.setText("" + dueDate);
        txtDesc.setText(R.string.due_date);
        txtIcon.setVisibility(View.GONE);

        container.addView(custom);


        //cheque_number
        custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = custom.findViewById(R.id.edt);
        txtDesc = custom.findViewById(R.id.txtDesc);
        txtIcon = custom.findViewById(R.id.txtIcon);

        edt.setText("" + cheque_number);
        txtDesc.setText(R.string.cheque_number);
        txtIcon.setVisibility(View.GONE);

        container.addView(custom);



        //bank_name
        custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = custom.findViewById(R.id.edt);
        txtDesc = custom.findViewById(R.id.txtDesc);
        txtIcon = custom.findViewById(R.id.txtIcon);

        edt.setText("" + bank_name);
        txtDesc.setText(R.string.cheque_bank);
        txtIcon.setVisibility(View.GONE);

        container.addView(custom);

        //received_date
        custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = custom.findViewById(R.id.edt);
        txtDesc = custom.findViewById(R.id.txtDesc);
        txtIcon = custom.findViewById(R.id.txtIcon);

        edt.setText("" + received_date);

        // The same received_date column is labelled as the pay date for paid cheques and as the
        // receive date otherwise.
        if(type == 2){
            txtDesc.setText(R.string.pay_date);
        }else {
            txtDesc.setText(R.string.resive_date);
        }

        txtIcon.setVisibility(View.GONE);

        container.addView(custom);

        //transaction_type
        if(transactionType > 0 && transactionId > 0) {
            custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

            edt = custom.findViewById(R.id.edt);
            txtDesc = custom.findViewById(R.id.txtDesc);
            txtIcon = custom.findViewById(R.id.txtIcon);

            edt.setText("" + received_date);

            if (transactionType == 1) {

                txtDesc.setText(R.string.relate_to_customer_buy);
                edt.setText(R.string.click_view_customerbuy);

                custom.setOnClickListener(this::openCustomerBuy);

            } else if (transactionType == 2) {

                txtDesc.setText(R.string.relate_customer_pay);
                edt.setText(R.string.click_view_customer_pay);

                custom.setOnClickListener(this::openCustomerPay);

            } else if (transactionType == 3) {

                txtDesc.setText(R.string.relate_seller_buy);
                edt.setText(R.string.click_view_seller_buy);

                custom.setOnClickListener(this::openSellerBuy);

            } else if (transactionType == 4) {

                txtDesc.setText(R.string.relate_seller_pay);
                edt.setText(R.string.click_view_seller_pay);

                custom.setOnClickListener(this::openSellerPay);

            }

            txtIcon.setVisibility(View.GONE);

            container.addView(custom);
        }

        //info
        custom = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = custom.findViewById(R.id.edt);
        txtDesc = custom.findViewById(R.id.txtDesc);
        txtIcon = custom.findViewById(R.id.txtIcon);

        // Caps the shown note at 1000 characters and 20 lines.
        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        edt.setMaxLines(20);
        edt.setText("" + info);
        txtDesc.setText(getString(R.string.more_info));
        txtIcon.setVisibility(View.GONE);

        container.addView(custom);

        // Fonts are applied to everything added so far. The employee rows below are added
        // afterwards and so get their own applyFontsRecursive calls.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

        // Who added or edited the cheque is shown only on premium server accounts and never to
        // marketers.
        if (PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())){
            //insert_by_user
            MyCustomTextView customTextView = new MyCustomTextView(this);
            customTextView.setHintAndDescText(getString(R.string.added_by_employee));
            customTextView.setText(insert_by_user);
            container.addView(customTextView);
            AppUtils.applyFontsRecursive(customTextView);

            //modify_by_user
            if(modify_by_user.length() > 0 && !insert_by_user.equals(modify_by_user)) {
                customTextView = new MyCustomTextView(this);
                customTextView.setHintAndDescText(getString(R.string.edited_by_employee));
                customTextView.setText(modify_by_user );
                container.addView(customTextView);
                AppUtils.applyFontsRecursive(customTextView);
            }
        }


    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, on the first focus gain after creation; later focus changes leave focus where
        // it is.
        if (hasFocus && firstFocus) {

            imageView.requestFocus();

            firstFocus = false;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtRight:

                showOptionsSheet(getActivity(), chequeId);

                break;

            case R.id.fab:

                // Runs before the edit screen is launched in edit mode for this cheque.
                CustomerBuyDao.createTable();

                Intent intent = new Intent(getActivity(), ActivityAddOrEditCheque.class);
                intent.putExtra("editMode", true);
                intent.putExtra("cheque_id", chequeId);
                startActivity(intent);


                break;
        }

    }

    private void openCustomerDetail(long customerId, View view) {
        CustomerData.openCustomerView(getActivity(), customerId);
    }

    private void openSellerDetail(View view) {
        SellerDb.openSellerView(getActivity(), sellerId);
    }

    private void openAssignedSeller(long assignedSellerId, View view) {
        SellerDb.openSellerPage(getActivity(), assignedSellerId);
    }

    /**
     * Removes the seller link from the stored cheque and fades out the "assigned to" row. The
     * other parameter names do not match what the caller passes: custom is the row view and
     * txtIcon is the clicked icon.
     */
    private void clearSellerAssignment(TextView edt, View custom, View txtIcon) {
        // A passed cheque keeps its assignment.
        if(isPassed == 2)
            return;

        ChequeDao.setSeller(chequeId,0);
        sellerId = 0;

        AppUtils.showToast(getString(R.string.edit_saved));
        edt.setText("");

        Animation animFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // The row is hidden before the fade-out starts, so the animation plays on a view that is
        // already marked gone.
        custom.setVisibility(View.GONE);
        custom.startAnimation(animFadeOut);
    }

    /**
     * The four link handlers open the matching screen with transactionId under a screen-specific
     * extra key; the key must match what each target screen reads.
     */
    private void openCustomerBuy(View view) {
        startActivity(new Intent(getActivity(), ActivityViewCustomerBuy.class).putExtra("customer_buy_id" , transactionId));
    }

    private void openCustomerPay(View view) {
        startActivity(new Intent(getActivity(), ActivityViewCustomerPay.class).putExtra("customer_pay_id" , transactionId));
    }

    private void openSellerBuy(View view) {
        startActivity(new Intent(getActivity(), ActivityViewSellerBuy.class).putExtra("seller_buy_id" , transactionId));
    }

    private void openSellerPay(View view) {
        startActivity(new Intent(getActivity(), ActivityViewSellerPay.class).putExtra("seller_pay_id" , transactionId));
    }

    /**
     * Status handlers write to the database immediately; 3 and 1 here match the codes decoded in
     * fillDetails.
     */
    private void setNotPassed() {
        ChequeDao.setPassed(chequeId, 3);
        isPassed = 3;
    }

    private void setWaiting() {
        ChequeDao.setPassed(chequeId, 1);
        isPassed = 1;
    }

    /**
     * Passing a cheque first asks whether to move the amount into an account. Type 2 goes to the
     * withdrawal flow, type 1 to the deposit flow, and any other type does nothing.
     */
    private void onPassedSelected() {

        if(type == 2){

            showApplyWithdrawalDialog();

        }else if(type==1){

            showApplyDepositDialog();

        }


    }

    private void openWithdrawalAccount(long withdrawalId, View view) {
        WithdrawalRepository.openWithdrawalView(this, withdrawalId);
    }

    private void openDepositAccount(long depositId, View view) {
        DepositTable.openDepositView(this, depositId);
    }

    private void openBankAccount(View view) {

        FundAccountHelper.openDetails(getActivity(), fundAccId);
    }

    /**
     * Deletes the cheque together with its withdrawal (type 2) or deposit (type 1). It then
     * updates whichever screen started the delete: this screen closes, and a financial list drops
     * the matching entry.
     */
    private static void onDeleteConfirmed(long chequeId, Dialog dialog, Activity activity, View view) {
        // The type is read again from storage because this static method has no access to an
        // instance's fields.
        int type = ChequeDao.getType(chequeId);
        if(type == 2){

            long withdrawalId = WithdrawalRepository.getWithdrawalIdByCheque(chequeId);
            WithdrawalRepository.removeWithdrawal(withdrawalId, true);

        }else if(type==1){

            long depositId = DepositTable.getDepositIdByCheque(chequeId);
            DepositTable.removeDeposit(depositId, true);

        }

        ChequeDao.deleteFromServer(chequeId, true);
        AppUtils.showToastRes(R.string.cheque_removed);

        dialog.dismiss();

        // Deleting from this screen closes it, since the cheque it shows no longer exists.
        if (activity instanceof ActivityViewCheque) {
            activity.finish();
            return;
        }

        // Other hosts need no further update; for the financial list, both the static adapter and
        // the item list must exist.
        if (!(activity instanceof ActivityFinancial)) {
            return;
        }

        if (ActivityFinancial.adapter == null) {
            return;
        }

        ArrayList<ActivityFinancial.FinancialItem> items = ActivityFinancial.visibleItems;
        if (items == null) {
            return;
        }

        // Only the first entry with this id is removed. Returning right after the removal matters
        // because continuing a for-each over an ArrayList after removing from it would throw
        // ConcurrentModificationException.
        for (ActivityFinancial.FinancialItem item : items) {
            if (item.itemId != chequeId) {
                continue;
            }

            ActivityFinancial.visibleItems.remove(item);
            ActivityFinancial.adapter.notifyDataSetChanged();

            return;
        }
    }

    private static void onDeleteCancelled(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Saves the seller picked from the list as the cheque's assignee. The seller already connected
     * to the cheque's customer is rejected with a message and nothing is written.
     */
    private static void saveSellerAssignment(long chequeId, Activity activity, long sellerId) {
        long connectedSellerId = CustomerData.getConnectedSeller(ChequeDao.getCustomerIdByCheque(chequeId + ""));
        if (connectedSellerId > 0 && sellerId == connectedSellerId) {
            AppUtils.showToast(activity.getString(R.string.cant_assigned_customer_seller_cheque_connected));

            return;
        }

        ChequeDao.setSeller(chequeId, sellerId);

        AppUtils.showToast(activity.getString(R.string.edit_saved));
    }

    private static void onAssignSellerClick(BottomSheetBuilder sheet, long chequeId, Activity activity, View view) {
        sheet.dismiss();

        // The picker is opened on BaseActivity.currentActivity, while messages and the save use the
        // activity passed in.
        new SelectLauncher().openSelectList(BaseActivity.currentActivity, "seller").setSingleListener(sellerId -> {
            saveSellerAssignment(chequeId, activity, sellerId);
        });
    }

    /**
     * Despite the name, this handler opens the delete confirmation and then closes the options
     * sheet.
     */
    private static void onEditClick(Activity activity, long chequeId, BottomSheetBuilder sheet, View view) {
        showDeleteDialog(activity, chequeId);

        sheet.dismiss();
    }

    /**
     * Static so any screen holding a cheque id can ask to delete it. Marketers without the delete
     * permission get a message and no dialog is shown.
     */
    public static void showDeleteDialog(Activity activity, long chequeId) {

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        // Setup custom dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View dialogView = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        if(AccountManager.isMarketer(activity)) {

            int permissionState = PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL);
            if(permissionState == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                return;
            }
        }

        // Showing is skipped while the activity is finishing, which avoids attaching a window to a
        // closing activity; the views are still filled in either way.
        if (!activity.isFinishing())
            dialog.show();

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
        TextView txtNo = dialogView.findViewById(R.id.txtNo);
        TextView txtYes = dialogView.findViewById(R.id.txtYes);

        txtTitle.setText(activity.getString(R.string.delet_cheque_title));
        txtDesc.setText(activity.getString(R.string.delet_cheque_desc));
        txtYes.setText(activity.getString(R.string.yes));
        txtNo.setText(activity.getString(R.string.no));

        // The yes handler performs the whole delete; the no handler only dismisses.
        txtYes.setOnClickListener(view -> onDeleteConfirmed(chequeId, dialog, activity, view));
        txtNo.setOnClickListener(view -> onDeleteCancelled(dialog, view));


        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    /**
     * Builds the options sheet (assign to seller, remove cheque) for any cheque id. It is static
     * so other screens can reuse it, and it reads the image edit date of the given cheque.
     */
    public static void showOptionsSheet(Activity activity, long chequeId) {
        final BottomSheetBuilder sheet = new BottomSheetBuilder(activity);
        final View modalbottomsheet = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView imgFab = modalbottomsheet.findViewById(R.id.imgFab);
        TextView txtFab = modalbottomsheet.findViewById(R.id.txtFab);
        txtFab.setText(activity.getText(R.string.bank_card));
        File imageFile = new File(G.getChequeDir() + "cheque_" + chequeId + ".jpg");
        // The image is loaded through BaseActivity.currentActivity rather than the activity parameter.
        new ImageLoader().loadImage(BaseActivity.currentActivity, "cheque_"+ chequeId, imgFab, ChequeDao.getLastEditDate(chequeId + ""));

        TextView txt1 = modalbottomsheet.findViewById(R.id.txt1);
        TextView txtIcon1 = modalbottomsheet.findViewById(R.id.txtIcon1);
        txt1.setText(R.string.assigned_cheque);
        txtIcon1.setText("\uEAC3");

        TextView title1 = modalbottomsheet.findViewById(R.id.title1);
        TextView icon1 = modalbottomsheet.findViewById(R.id.icon1);
        title1.setText(R.string.remove_cheque);
        icon1.setText(activity.getString(R.string.ic_delete));


        modalbottomsheet.findViewById(R.id.lyt_add_field).setOnClickListener(v -> onAssignSellerClick(sheet, chequeId, activity, v));
        // Assigning a seller is offered only for cheques that are neither paid (type 2) nor
        // already passed (status 2), matching the guards in fillDetails and clearSellerAssignment.
        if(ChequeDao.getType(chequeId) == 2 || ChequeDao.getPassedStatus(chequeId+"") == 2){
            modalbottomsheet.findViewById(R.id.lyt_add_field).setVisibility(View.GONE);
        }
        modalbottomsheet.findViewById(R.id.lyt_edit).setOnClickListener(v -> onEditClick(activity, chequeId, sheet, v));

        // Style 2, content-wrapping height and 200 ms decelerating show and hide animations.
        sheet.setStyle(2).setContentView(
                modalbottomsheet).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true).setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator()).setInDuration(200)
                .setOutDuration(200).show();

        AppUtils.applyFontsRecursive((ViewGroup) modalbottomsheet);

    }

    /**
     * Confirmation for passing a received cheque. The deposit, if any, goes to the default fund
     * account, which is resolved once when the dialog opens.
     */
    void showApplyDepositDialog() {

        LayoutInflater layoutInflater = getLayoutInflater();

        // Setup custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View dialogView = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        if (!isFinishing())
            dialog.show();

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
        TextView txtYes = dialogView.findViewById(R.id.txtYes);
        TextView txtNo = dialogView.findViewById(R.id.txtNo);

        txtTitle.setText(R.string.cheque_apply_deposit);
        txtDesc.setText(getString(R.string.cheque_apply_deposit_desc));

        long defaultFundAccId = FundAccountHelper.getDefaultFundAccId();

        txtYes.setOnClickListener(v -> onApplyDepositConfirmed(defaultFundAccId, dialog, v));
        txtNo.setOnClickListener(v -> onApplyDepositCancelled(dialog, v));

        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    /**
     * Writes a deposit record and raises the account's deposit total, then marks the cheque
     * passed. If a deposit already exists for this cheque, it returns at once without changing
     * status or closing the dialog.
     */
    private void onApplyDepositConfirmed(long defaultFundAccId, Dialog dialog, View view) {


        long depositId = DepositTable.getDepositIdByCheque(chequeId);
        if (depositId > 0) {

            return;
        }

        // Deposit records are written only for cheques not assigned to a seller; an assigned
        // cheque is still marked passed below, but no money moves.
        if (sellerId == 0) {

            // A zero or negative price skips both the record and the account update.
            if (price > 0) {
                ArrayList<NameValueItem> values = new ArrayList<>();

                values.add(new NameValueItem("fund_acc_id", defaultFundAccId + ""));
                values.add(new NameValueItem("price", price + ""));
                values.add(new NameValueItem("customer_id", customerId + ""));
                values.add(new NameValueItem("cheque_id", chequeId + ""));

                String mdate = "";
                // With a due date, the deposit is dated on the due date plus the current time,
                // joined by " - "; without one, it uses the current Persian date and time.
                if (dueDate.length() > 0) {
                    mdate = dueDate + " - " + AppUtils.getCurrentTime();
                } else {
                    mdate = AppUtils.getPersianDateTime();
                }

                values.add(new NameValueItem("date_time", mdate));

                // The inserted record carries the account, price, customer and cheque ids, so a
                // later delete can find it through getDepositIdByCheque.
                RecordWriter.insertRecord("deposit", values, true);
            }

            if (price > 0) {
                ArrayList<NameValueItem> values = new ArrayList<>();

                // The new account total is the price plus the account's current deposit total,
                // computed with AppUtils.addDecimals. Example: price 500 and an existing total of
                // 1200 store 1700.
                double newPrice = AppUtils.addDecimals(price, FundAccountHelper.getTotalDeposit(defaultFundAccId));

                values.add(new NameValueItem("deposit", newPrice + ""));

                RecordWriter.updateRecordById("fund_acc", values, new NameValueItem("fund_acc_id", "" + defaultFundAccId), false);
            }
        }


        // The selector is locked and status 2 stored whether or not a deposit was written.
        statusSelector.setEnaible(false);
        ChequeDao.setPassed(chequeId, 2);

        AppUtils.showToastRes(R.string.changes_saved);

        dialog.dismiss();


    }

    /**
     * Cancelling keeps a not-passed status (3), otherwise stores the waiting status (1), and
     * resets the selector to match.
     */
    private void onApplyDepositCancelled(Dialog dialog, View view) {
        restoreStatusAfterCancel();
        dialog.dismiss();
    }

    private void restoreStatusAfterCancel() {
        if (isPassed == 3) {
            statusSelector.setSelectionByListnerNoRunnable(0);
            return;
        }
        isPassed = 1;
        ChequeDao.setPassed(chequeId, 1);
        statusSelector.setSelectionByListnerNoRunnable(1);
    }

    /**
     * Confirmation for passing a paid cheque; the amount is taken from the cheque's own fund
     * account, not the default one.
     */
    void showApplyWithdrawalDialog() {

        LayoutInflater layoutInflater = getLayoutInflater();

        // Setup custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View dialogView = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        if (!isFinishing())
            dialog.show();

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
        TextView txtYes = dialogView.findViewById(R.id.txtYes);
        TextView txtNo = dialogView.findViewById(R.id.txtNo);

        txtTitle.setText(R.string.apply_withdrawal_price_to_account);
        txtDesc.setText(R.string.apply_withdrawal_price_to_account_desc);

        txtYes.setOnClickListener(v -> onApplyWithdrawalConfirmed(dialog, v));
        txtNo.setOnClickListener(v -> onApplyWithdrawalCancelled(dialog, v));

        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    /**
     * Writes a withdrawal record and raises the account's withdrawal total, then marks the cheque
     * passed. If a withdrawal already exists for this cheque, it returns without changing anything
     * or closing the dialog.
     */
    private void onApplyWithdrawalConfirmed(Dialog dialog, View view) {


        long withdrawalId = WithdrawalRepository.getWithdrawalIdByCheque(chequeId);
        if (withdrawalId > 0) {

            return;
        }

        if (price > 0) {
            ArrayList<NameValueItem> values = new ArrayList<>();

            values.add(new NameValueItem("fund_acc_id", fundAccId + ""));
            values.add(new NameValueItem("price", price + ""));
            values.add(new NameValueItem("seller_id", sellerId + ""));
            values.add(new NameValueItem("cheque_id", chequeId + ""));

            String mdate = "";
            // Unlike the deposit flow, the withdrawal date is the due date alone, with no time
            // appended.
            if (dueDate.length() > 0) {
                mdate = dueDate;
            } else {
                mdate = AppUtils.getPersianDateTime();
            }

            values.add(new NameValueItem("date_time", mdate));

            RecordWriter.insertRecord("withdrawal", values, true);
        }

        if (price > 0) {
            ArrayList<NameValueItem> values = new ArrayList<>();

            // Plain addition here. Example: price 300 and an existing withdrawal total of 1000
            // store 1300 in the fund_acc row for fundAccId.
            double newPrice = price + FundAccountHelper.getTotalWithdrawal(fundAccId);

            values.add(new NameValueItem("withdrawal", newPrice + ""));

            RecordWriter.updateRecordById("fund_acc", values, new NameValueItem("fund_acc_id", "" + fundAccId), false);
        }


        // As in the deposit flow, the selector is locked and status 2 stored even when the price
        // is not positive and nothing was written.
        statusSelector.setEnaible(false);
        ChequeDao.setPassed(chequeId, 2);

        AppUtils.showToastRes(R.string.changes_saved);

        dialog.dismiss();
    }

    /**
     * Cancelling keeps a not-passed status (3), otherwise stores the waiting status (1), and
     * resets the selector to match.
     */
    private void onApplyWithdrawalCancelled(Dialog dialog, View view) {
        restoreStatusAfterCancel();
        dialog.dismiss();
    }


}

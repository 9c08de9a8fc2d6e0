/*
 * Builds a form for recording a new customer buy or editing an existing one, keeps a live
 * remaining-balance estimate, and on save writes the customer_buy row along with its side effects:
 * customer totals, a customer_pay row, a deposit and fund account total, output rows with product
 * output totals, and cheque links. Each form field is registered as a FieldEntry pairing a view
 * with a customer_buy column, so a save can turn every field into name/value items, including
 * extra columns discovered in the table at runtime. The static shoppingList holds product lines
 * returned by the product picker, and chequeIds holds the linked cheques. Both feed
 * computeRemaining and the save methods. onCreate must finish initFields before any save. In edit
 * mode, initFields loads the stored record before the dynamic fields are added, and the fab calls
 * saveNewBuy or saveEditedBuy depending on the editMode extra.
 */
package old.adinapp.supermarket.customer.buy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import bottomsheet.BottomSheetBuilder;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.rey.material.widget.CheckBox;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import app.data.backfromsale.BackFromSaleDb;

import cheque.ChequeDao;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityAddOrEditCheque;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.pay.CustomerPay;
import old.adinapp.supermarket.invoice.ActivityAddInvoiceInfo;
import old.adinapp.supermarket.product.product.ProductUtils;

import org.json.JSONArray;
import org.json.JSONException;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.InputConstants;
import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.OptionStore;
import app.main.PopupDialogs;

import permission.PermissionFlags;

import app.localdb.HiddenColumnsTable;
import app.localdb.RecordWriter;

import beltenor.ActivityAddProductToList;
import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.custom_views.MyCustomDateView;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTextView;
import beltenor.custom_views.SimpleTextWatcher;
import beltenor.my_selector.SelectLauncher;

/**
 * A single screen serves both adding and editing; editMode, fixed from the intent in onCreate,
 * picks the title, the fab label, the save path and the back-button behaviour.
 */
public class ActivityAddOrEditCustomerBuy extends BaseSupermarketActivity implements View.OnClickListener {
    /**
     * Pairs an on-screen text view with the customer_buy column its text is saved to; both save
     * methods walk these entries in registration order to build the written values.
     */
    static class FieldEntry {
        TextView view;
        String column;
    }

    String customerName = "";
    /**
     * A customerId of 0 means no customer is chosen, and both saves stop with a toast.
     * customerBuyId comes from the intent and, after a new buy is inserted, is replaced with the
     * last buy id.
     */
    long customerId = 0, customerBuyId = 0;
    /**
     * The live amounts are refreshed from the inputs by computeRemaining or saveEditedBuy. The
     * original values are loaded in edit mode so customer totals can be shifted by the difference:
     * an original buy of 500 edited to 700 adds 200 to the customer's stored buy.
     */
    double buyAmount = 0, payAmount = 0, offAmount = 0,
            originalBuy = 0, originalPay = 0, originalOff = 0;
    EditText buyInput, payInput;
    MyCustomEditText offInput, offPercentInput;
    /**
     * Re-entry guards for the two discount watchers. Each watcher raises its own flag while it
     * writes into the other field, and the other watcher skips its recompute while that flag is
     * up, so the two fields do not keep rewriting each other.
     */
    boolean updatingOffPercent, updatingOffAmount;
    LinearLayout contentLayout;
    TextView estimateText, menuText, fabText5;
    CircleImageView avatar;
    MyCustomFlexView chequeList;
    MyCustomDateView dateView, timeView;
    EditText shoppingListInput;
    CheckBox gotoInvoiceCheck;
    InputFieldBuilder viewHelper;
    ArrayList<FieldEntry> fieldInputs;
    /**
     * Set after the add-field popup is shown; the next time the window regains focus, the newest
     * table column is appended as a field and the flag is cleared.
     */
    boolean pendingRefresh = false;
    boolean editMode;
    boolean saving;
    /**
     * On the first window focus, userTyping is reset, so values written into the fields during
     * setup do not count as user edits for the back-button prompt.
     */
    boolean firstFocus = true;
    /**
     * Set when a cheque tag is opened for editing, so onResume rebuilds every cheque tag from
     * chequeIds and shows any changed price.
     */
    boolean refreshOnResume;

    ArrayList<Long> chequeIds;
    PersianCalendar calendar;
    MyCustomTextView fundView;
    Bitmap photo;
    /**
     * Static, so it is shared by every instance; onCreate resets it to an empty array.
     * clearShoppingList sets it to null, which the saves treat as no list: the field text is
     * stored and, in edit mode, the list is compared as empty.
     */
    public static JSONArray shoppingList;
    /**
     * The list as loaded from the stored record; saveEditedBuy compares it with shoppingList to
     * decide which output rows to insert, update or remove.
     */
    JSONArray originalList;
    /**
     * Action codes handed to showNegativeDialog, so that confirming re-runs the right save:
     * actionSave re-runs saveNewBuy and actionExit re-runs saveEditedBuy.
     */
    final int actionSave = 0;
    final int actionExit = 1;
    /**
     * While true, a negative balance stops the save with a confirmation dialog; confirming sets it
     * to false, so the re-run save and any later save on this screen skip the check.
     */
    boolean confirmNegative = true;
    /**
     * The fund account credited with a payment. It starts from OptionStore's fundDefKey, falling
     * back to 1 when nothing is stored, and is replaced by the picker or, in edit mode, by the
     * account tied to the stored deposit.
     */
    long fundAccountId = 0;

    /**
     * Request codes that onActivityResult uses to tell the product picker result from the cheque
     * editor result; image results arrive under 1, 2 and UCrop.REQUEST_CROP.
     */
    int productRequestCode = 433;
    int chequeRequestCode = 478;

    /**
     * lastEditDate is passed to ImageLoader together with the image key for the buy. depositId and
     * payId are filled by loadCustomerBuy in edit mode.
     */
    long lastEditDate = 0, depositId = 0, payId = 0;

    /**
     * fieldInputs must exist before onCreate, because initFields and addDynamicField register into
     * it.
     */
    public ActivityAddOrEditCustomerBuy() {
        fieldInputs = new ArrayList<>();
    }

    /**
     * Date-picker callback; only the date part is shown, and a null date leaves the field
     * unchanged.
     */
    private void onBuyDateSet(int pos, String date, String time) {
        if (date != null) {
            dateView.setText(date);
        }
    }

    /**
     * Time-picker callback; it writes the time part into timeView and does nothing when the
     * callback's date argument is null.
     */
    private void onBuyTimeSet(int pos, String date, String time) {
        if (date != null) {
            timeView.setText(time);
        }
    }

    /**
     * Setup runs in a fixed order: storage check, intent extras, title and fab label, the marketer
     * permission gate, view binding, the invoice checkbox, then initFields. The checkbox is added
     * before initFields, so dynamic fields, which are inserted before the last child of
     * contentLayout, appear above it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_buy);

        // Without storage permission, the screen closes before any view is bound or any field is
        // registered.
        if (!AppUtils.hasStoragePermission(getActivity())) {
            AppUtils.showToastRes(R.string.app_need_storage_permition_to_save_data);
            finish();
            return;
        }

        fabText5 = findViewById(R.id.txtFab);
        viewHelper = new InputFieldBuilder();

        // Missing extras default to 0 or false, which means a new buy with no customer chosen yet;
        // the customer name is looked up from the id at once.
        customerId = getIntent().getLongExtra("customer_id", 0);
        customerName = CustomerData.getCustomerName(customerId);
        editMode = getIntent().getBooleanExtra("editMode", false);
        customerBuyId = getIntent().getLongExtra("customer_buy_id", 0);
        chequeIds = new ArrayList<>();
        // The static list is reset here so that a list left over from an earlier instance is not
        // saved with this buy.
        shoppingList = new JSONArray();

        if (editMode) {
            title = getString(R.string.edit_buy);
            fabText5.setText(getText(R.string.ic_save));
        } else {
            title = getString(R.string.customer_new_buy);
            fabText5.setText(getText(R.string.add_to_cart));
        }

        // Only marketer accounts are checked against permission flags: EDIT_BUY_PAY_CUSTOMER in edit mode and
        // ADD_BUY_PAY_CUSTOMER otherwise. A denial also clears ActivityCustomerList.shouldRefresh before
        // closing, since nothing was changed.
        if (AccountManager.isMarketer(getActivity())) {
            if (editMode) {
                if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_BUY_PAY_CUSTOMER)
                        == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }
            } else {
                if (PermissionFlags.getPermissionState(PermissionFlags.ADD_BUY_PAY_CUSTOMER)
                        == PermissionFlags.DENIED) {
                    AppUtils.showToastRes(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }
            }
        }

        contentLayout = findViewById(R.id.lytAll);
        estimateText = findViewById(R.id.txtTitleBottom);

        avatar = findViewById(R.id.img);
        avatar.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

        calendar = new PersianCalendar();
        calendar.setTimeZone(TimeZone.getDefault());

        // Every new screen starts by requiring confirmation for a negative balance.
        confirmNegative = true;

        menuText = findViewById(R.id.txtRight);
        menuText.setOnClickListener(this);
        menuText.setText(getString(R.string.menu));
        // The menu text is rotated a quarter turn; tapping it opens the bottom-sheet menu through
        // onClick.
        menuText.setRotation(90);

        addGotoInvoiceCheckbox();
        initFields();

        // Loaded with an edit date of 0 at first; in edit mode, loadCustomerBuy reloads the avatar
        // with the record's last_edit_date.
        new ImageLoader().loadImage(this,
                "customer_buy_" + customerBuyId,
                avatar,
                0);

        // Fonts are applied to the whole window only after every view, including the dynamic
        // fields, has been built.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back arrow is rebound on every resume and goes through showHelp, which follows the
        // same unsaved-changes rule as the back button.
        findViewById(R.id.txtBack).setOnClickListener(
                v -> showHelp(v)
        );

        if (refreshOnResume) {

            // Existing tags are cleared first, because addChequeView always adds a new tag view.
            // It skips ids already present in chequeIds, so looping over chequeIds here does not
            // grow the list.
            chequeList.resetView();

            for (Long chequeL : chequeIds) {
                addChequeView(chequeL);

            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus returns once the add-field popup closes; at that point the newly added column is
        // expected to be the last column of customer_buy.
        if (hasFocus && pendingRefresh) {
            addLastColumnField();
            pendingRefresh = false;
        }

        if (hasFocus && pendingRefresh) {
            addLastColumnField();
            pendingRefresh = false;
        }

        // Runs once, after setup and the edit-mode load have written into the fields, so only
        // later changes count as unsaved edits.
        if (hasFocus && firstFocus) {
            InputFieldBuilder.userTyping = false;
            firstFocus = false;
        }

    }

    /**
     * Appends without checking for duplicates; callers avoid registering a column twice:
     * addDynamicFields skips columns that are already registered, and addLastColumnField returns
     * early for them.
     */
    void registerField(TextView view, String col) {
        ActivityAddOrEditCustomerBuy.FieldEntry item = new ActivityAddOrEditCustomerBuy.FieldEntry();
        item.view = view;
        item.column = col;
        fieldInputs.add(item);
    }

    // Remaining balance: buy minus paid, discount and cheques
    double computeRemaining() {
        // Refreshes the amount fields as a side effect; saveNewBuy relies on this to set the buy,
        // pay and discount amounts it writes later. Example: buy 1000, pay 300, discount 100 and
        // one cheque of 200 give 400. If that cheque has type 2, it adds 200 instead, giving 800.
        buyAmount = AppUtils.getDoubleFromView(buyInput);
        payAmount = AppUtils.getDoubleFromView(payInput);
        offAmount = offInput.getDouble();
        double amountCheques = 0;

        for (Long i : chequeIds) {
            long chequeId = i;
            double price = ChequeDao.getPrice(chequeId);
            // A cheque of type 2 has its price negated, so subtracting it raises the remaining
            // balance.
            if (ChequeDao.getType(chequeId) == 2) {
                price = -price;
            }
            amountCheques += price;
        }

        return AppUtils.addFourDecimals(buyAmount, -payAmount, -offAmount, -amountCheques);
    }

    /**
     * Binds and registers each fixed field. loadCustomerBuy runs after all fixed fields exist,
     * because it writes into them by view id. addDynamicFields runs last, because it skips any
     * column already registered.
     */
    void initFields() {
        // Customer id
        View viewCustomerId = findViewById(R.id.edtId);
        viewCustomerId.findViewById(R.id.txtClear).setVisibility(View.GONE);
        TextView txtDesc = viewCustomerId.findViewById(R.id.txtDesc);
        EditText txtCustomerId = viewCustomerId.findViewById(R.id.edt);
        txtCustomerId.setEnabled(false);
        txtCustomerId.setText("" + customerId);
        txtDesc.setText(R.string.customer_code);

        // The customer id and name are registered only for new buys, so an edit never rewrites
        // customer_id or name on the stored row.
        if (!editMode) {
            registerField(txtCustomerId, "customer_id");
        }

        viewCustomerId.requestFocus();


        // Customer name
        View viewCustomerName = findViewById(R.id.edtName);
        TextView txtNameDesc = viewCustomerName.findViewById(R.id.txtDesc);
        TextView txtCustomerName = (TextView) viewCustomerName.findViewById(R.id.edt);
        txtCustomerName.setText("" + customerName);
        txtNameDesc.setText(R.string.customer_name);

        if (!editMode) {
            registerField(txtCustomerName, "name");
        }


        // With no customer in the intent, the id box is hidden and tapping the name opens a
        // customer picker; the choice goes through setCustomer, which also fills the hidden,
        // registered id box.
        if (customerId == 0) {
            viewCustomerId.setVisibility(View.GONE);
            viewCustomerName.setOnClickListener(v -> new SelectLauncher().openSelectList(
                    getActivity(),
                    "customer"
            ).setSingleListener((id) -> setCustomer(txtCustomerName, viewCustomerId, id)));
        }


        // Customer buy
        String stringBuy = getString(R.string.buy_amount) + " (" + G.getCurrency() + ")";

        MyCustomEditText customEditText = (MyCustomEditText) findViewById(R.id.edtBuy);
        customEditText.setBg_color(ContextCompat.getColor(this, R.color.bgLight));
        buyInput = customEditText.getEditText();
        customEditText.setInputType(InputConstants.priceInputType);
        customEditText.setHintAndDescText(stringBuy);
        customEditText.setMaxLength(
                getResources().getInteger(R.integer.edt_price_max_lenght)
        );
        customEditText.setSplitMode(true);
        // Saved under the buy column. Its watcher only refreshes the estimate; the discount
        // percent is not recomputed when the buy amount changes.
        registerField(buyInput, "buy");

        // add text watcher
        buyInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);


                updateEstimate();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });


        // Customer amount pay
        String stringPay = getString(R.string.payed) + " (" + G.getCurrency() + ")";

        View viewPay = findViewById(R.id.edtPay);
        TextView payDesc = viewPay.findViewById(R.id.txtDesc);
        payInput = (EditText) viewPay.findViewById(R.id.edt);
        payInput.setInputType(InputConstants.priceInputType);
        payInput.setHint(stringPay);
        payInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(
                        getResources().getInteger(R.integer.edt_price_max_lenght)
                )
        });
        payDesc.setText(stringPay);
        // A separate InputFieldBuilder with formatting enabled is bound to the pay field; the
        // builder kept in viewHelper is used for the list and info fields.
        new InputFieldBuilder().setFormatEnabled(true).bindView(this, viewPay);
        registerField(payInput, "pay");

        // add text watcher
        payInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);


                updateEstimate();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });


        // Customer Off
        offPercentInput = findViewById(R.id.offPercent);
        offInput = findViewById(R.id.edtOff);
        // Only the discount amount is registered under offs; the percentage is derived and never
        // saved.
        registerField(offInput.getEditText(), "offs");
        offInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // With no buy amount, a discount cannot be related to anything, so a non-zero
                // discount is cleared. Clearing re-fires this watcher with a zero discount, which
                // stops at the inner check.
                if (AppUtils.getDoubleFromView(buyInput) == 0) {

                    if (offInput.getDouble() != 0) {
                        offInput.setText("");
                        offPercentInput.setText("");
                    }


                    return;

                }


                // Skipped while the percent watcher is writing the amount, which would otherwise
                // start an endless back-and-forth.
                if (!updatingOffAmount) {


                    updatingOffPercent = true;

                    double amountOff = AppUtils.getDoubleFromView(offInput.getEditText());
                    double totalBuy = AppUtils.getDoubleFromView(buyInput);

                    double percent;

                    if (totalBuy > 0) {
                        // Example: a discount of 150 on a buy of 1000 gives 15 percent.
                        percent = (amountOff / totalBuy) * 100;
                    } else {
                        percent = 0;
                    }


                    // A discount larger than the buy is clamped: the percentage shows 100 and the
                    // amount is rewritten to the buy total, for example 1200 on 1000 becomes 1000.
                    // The rewrite fires this watcher again, which then sees a ratio of 100.
                    if (percent > 100) {
                        offPercentInput.setText("" + G.getNumberFormat().format(100));
                        offInput.setText("" + G.getNumberFormat().format(totalBuy));

                    } else if (percent == 0) {

                        offPercentInput.setText("0");

                    } else {
                        offPercentInput.setText("" + G.getNumberFormat().format(percent));
                    }

                    // The flag is cleared before the estimate is refreshed, so the user's next
                    // edit of the percentage is handled again.
                    updatingOffPercent = false;

                    updateEstimate();

                }


            }
        });


        offPercentInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


                if (AppUtils.getDoubleFromView(buyInput) == 0) {

                    if (offPercentInput.getDouble() != 0) {
                        offPercentInput.setText("");
                        offInput.setText("");
                    }


                    return;

                }


                // Skipped while the amount watcher is writing the percentage.
                if (!updatingOffPercent) {


                    updatingOffAmount = true;

                    double percent = AppUtils.getDoubleFromView(offPercentInput.getEditText());
                    double totalBuy = AppUtils.getDoubleFromView(buyInput);

                    // Example: 20 percent of a buy of 1000 gives a discount of 200.
                    double amountOff = (percent / 100) * totalBuy;

                    // This can only happen when the percentage is over 100: 120 percent of 1000
                    // gives 1200, so both fields are reset to 100 percent and 1000.
                    if (amountOff > totalBuy) {
                        offPercentInput.setText("" + G.getNumberFormat().format(100));
                        offInput.setText("" + G.getNumberFormat().format(totalBuy));

                    } else if (amountOff == 0) {

                        offInput.setText("0");

                    } else {
                        offInput.setText("" + G.getNumberFormat().format(amountOff));
                    }

                    updatingOffAmount = false;

                    updateEstimate();

                }


            }
        });


        // Cheques
        chequeList = findViewById(R.id.edtCheque);
        // Cheques appear as removable tags; the add button opens the cheque editor for a result
        // under chequeRequestCode.
        chequeList.setHintAndDescText(getString(R.string.recived_cheques));
        chequeList.setClearBtnVisibility(false);

        chequeList.findViewById(R.id.lytAdd).setOnClickListener(v -> addCheque(v));

        // Date
        String stringBuyDate = getString(R.string.buy_date);
        dateView = findViewById(R.id.edtDate);
        dateView.setHintAndDescText(stringBuyDate);
        dateView.hideClearIcon();
        // Registered under customer_buy_date and defaulted to today's Persian date string; in edit
        // mode, loadCustomerBuy overwrites it with the stored value.
        registerField(dateView.getTextView(), "customer_buy_date");
        dateView.setText(AppUtils.getPersianDateString());

        dateView.setTimeVisible(false)
                .setDateVisible(true)
                .setExtraText(AppUtils.getPersianDateString())
                .setDateListener((pos, date, time) -> onBuyDateSet(pos, date, time));

        // Time
        String stringBuyTime = getString(R.string.buy_hour);
        timeView = findViewById(R.id.edtTime);
        timeView.setHintAndDescText(stringBuyTime);
        timeView.hideClearIcon();
        // The time is registered separately under customer_buy_time and defaulted to the current
        // time.
        registerField(timeView.getTextView(), "customer_buy_time");
        timeView.setText(AppUtils.getCurrentTime());

        timeView.setDateVisible(false)
                .setTimeVisible(true)
                .setExtraText(AppUtils.getPersianDateString())
                .setDateListener((pos, date, time) -> onBuyTimeSet(pos, date, time));

        // Shopping list
        String stringList = getString(R.string.buy_list);
        View viewList = findViewById(R.id.edtList);
        TextView txtListDesc = viewList.findViewById(R.id.txtDesc);
        shoppingListInput = (EditText) viewList.findViewById(R.id.edt);
        shoppingListInput.setMaxLines(10);
        shoppingListInput.setSingleLine(false);
        shoppingListInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(1000)
        });
        txtListDesc.setText(stringList);
        shoppingListInput.setHint(stringList);
        viewHelper.bindView(this, viewList);
        // The list text is registered, but a save stores the JSON of shoppingList in its place
        // whenever that list is not null.
        registerField(shoppingListInput, "customer_shoping_list");

        // Typing is disabled: no key listener, input type 0 and not focusable. The list can only
        // change through the product picker opened by a tap, or through the clear button, which
        // empties the text and sets shoppingList to null.
        shoppingListInput.setKeyListener(null);
        shoppingListInput.setInputType(InputType.TYPE_NULL);
        shoppingListInput.setFocusable(false);
        viewList.findViewById(R.id.txtClear).setOnClickListener(v -> clearShoppingList(v));
        shoppingListInput.setOnClickListener(v -> editShoppingList(v));

        // More info.
        String stringInfo = getString(R.string.more_info);
        View viewInfo = findViewById(R.id.edtInfo);
        viewInfo.findViewById(R.id.txtClear).setVisibility(View.GONE);
        TextView txtInfoDesc = viewInfo.findViewById(R.id.txtDesc);
        TextView txtInfo = viewInfo.findViewById(R.id.edt);
        // Free-text notes are limited to 500 characters and shown on up to three lines.
        txtInfo.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(500)
        });
        txtInfo.setMaxLines(3);
        txtInfoDesc.setText(stringInfo);
        txtInfo.setHint(stringInfo);
        viewHelper.bindView(this, viewInfo);
        registerField(txtInfo, "info");

        // Fund
        String stringFund = getString(R.string.deposit_to_fund_account);
        fundView = (MyCustomTextView) findViewById(R.id.edtFund);
        fundView.setDescText(stringFund);
        fundView.setOnClickListener(v -> pickFundAccount(v));

        // The default fund account comes from OptionStore; the description starts with the generic
        // text and changes only when an account is picked.
        fundAccountId = OptionStore.readLong(
                OptionStore.fundDefKey,
                1L
        );
        fundView.setText(FundAccountHelper.getFundAccName(fundAccountId));

        // LOAD IN EDIT MODE
        if (editMode) {
            // The stored record is loaded before the dynamic fields are added, because those
            // fields read their own values from the record afterward.
            loadCustomerBuy();
        }

        addDynamicFields();
    }

    /**
     * Reads the column names of customer_buy and, for each column not already bound to a field,
     * takes that column's value in the row whose id is 0 as the field's label. For example, an
     * unbound column whose id-0 row holds Color becomes a field labelled Color. addDynamicField
     * itself drops columns that are hidden or whose names contain none of TEXT, PHONE or PRICE.
     */
    void addDynamicFields() {
        // Add dynamic fields
        ArrayList<String> additionalColumns = new ArrayList<>();

        // Collects the columns already registered, so fixed fields are not added a second time as
        // dynamic ones.
        for (ActivityAddOrEditCustomerBuy.FieldEntry item : fieldInputs) {
            additionalColumns.add(item.column);
        }

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM customer_buy", null);
        String[] colmuns = cursor.getColumnNames();

        for (String col : colmuns) {

            if (additionalColumns.contains(col)) {
                continue;
            }

            Cursor cursor2 = G.getDatabase().rawQuery(
                    "SELECT * FROM customer_buy WHERE id = 0", null);

            while (cursor2.moveToNext()) {
                addDynamicField(AppUtils.getStringColumn(cursor2, col), col);
            }

            cursor2.close();
        }

        cursor.close();
    }

    /**
     * Reads the stored buy by customer_buy_id and sets the original amounts, the original list and
     * the edit date. It then fills the form, rebuilds the cheque tags and chooses the fund
     * account. If several rows match, the loop keeps the values of the last one.
     */
    void loadCustomerBuy() {

        String name = "";
        String shoppingListString = "";
        // In edit mode a customer id is required; without one the screen closes before anything is
        // read.
        if (customerId == 0) {
            AppUtils.showToastRes(R.string.customer_not_found);
            finish();
            return;
        }
        Cursor cursor = G.getDatabase().rawQuery(
                "select * from customer_buy where customer_buy_id = '" + customerBuyId + "' ;", null);

        String info = "";
        String date = "";
        String time = "";
        String cheque = "";

        while (cursor.moveToNext()) {
            name = AppUtils.getStringColumn(cursor, "name");
            shoppingListString = AppUtils.getStringColumn(cursor, "customer_shoping_list");
            originalBuy = AppUtils.getDoubleColumn(cursor, "buy");
            originalPay = AppUtils.getDoubleColumn(cursor, "pay");
            originalOff = AppUtils.getDoubleColumn(cursor, "offs");
            info = AppUtils.getStringColumn(cursor, "info");
            date = AppUtils.getStringColumn(cursor, "customer_buy_date");
            time = AppUtils.getStringColumn(cursor, "customer_buy_time");
            cheque = AppUtils.getStringColumn(cursor, "cheque");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");

            try {
                // An empty stored list leaves shoppingList as the empty array set in onCreate and
                // originalList as null; saveEditedBuy later treats a null originalList as an empty
                // list.
                if (shoppingListString.length() > 0) {
                    shoppingList = new JSONArray(shoppingListString);
                    // Both fields point to the same array object, so they stay equal until the
                    // product picker returns and shoppingList is replaced with a new array.
                    originalList = shoppingList;
                }
            } catch (JSONException e) {
                // Unreadable list JSON is reported, and the lists keep the values they had before.
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }

        } // while

        // The avatar is reloaded with the stored last_edit_date, so ImageLoader receives the
        // record's own edit time.
        new ImageLoader().loadImage(this,
                "customer_buy_" + customerBuyId,
                avatar,
                lastEditDate);

        cursor.close();

        ((EditText) findViewById(R.id.edtId).findViewById(R.id.edt)).setText("" + customerId);
        ((TextView) findViewById(R.id.edtName).findViewById(R.id.edt)).setText(name + "");
        ((EditText) findViewById(R.id.edtBuy).findViewById(R.id.edt)).setText(
                "" +
                        G.getNumberFormat().format(originalBuy) + "");
        ((EditText) findViewById(R.id.edtPay).findViewById(R.id.edt)).setText(
                "" +
                        G.getNumberFormat().format(originalPay) + "");
        ((EditText) findViewById(R.id.edtOff).findViewById(R.id.edt)).setText(
                "" +
                        G.getNumberFormat().format(originalOff) + "");

        // List
        TextView list = findViewById(R.id.edtList).findViewById(R.id.edt);
        list.setMaxLines(10);
        list.setSingleLine(false);
        // The field shows the list in readable form through formatOrdersList, while the raw JSON
        // is kept in shoppingList for saving.
        list.setText("" + AppUtils.formatOrdersList(shoppingListString));

        ((EditText) findViewById(R.id.edtInfo).findViewById(R.id.edt)).setText(info + "");
        dateView.setText(date + "");
        timeView.setText(time + "");

        // Restore cheques
        for (String entry : ChequeDao.getExistingIds(cheque)) {
            // The cheque column holds ids separated by #, as the saves write it. Each entry is
            // parsed and re-added as a tag, which also refills chequeIds.
            long id = AppUtils.parseLongSafe(entry);
            addChequeView(id);
        }

        depositId = DepositTable.getFundAccIdByCustomerBuy(customerBuyId);
        payId = DepositTable.getDepositIdByCustomerBuy(customerBuyId);

        // The account tied to this buy's deposit is used when one is found; otherwise the default
        // fund account is shown and used.
        if (depositId > 0) {
            fundView.setText(FundAccountHelper.getFundAccName(depositId));
            fundAccountId = depositId;
        } else {

            depositId = FundAccountHelper.getDefaultFundAccId();
            fundView.setText(FundAccountHelper.getFundAccName(depositId));
            fundAccountId = depositId;

        }


        // In edit mode the fund account cannot be changed, because the tap listener is removed.
        fundView.setOnClickListener(null);

    }

    /**
     * Adds a form field for a user-defined column. The column name must contain TEXT, PHONE or
     * PRICE, checked in that order for the input type, and must not be in the hidden column list.
     * In edit mode the field is filled from the stored record. It is inserted just above the last
     * child of contentLayout.
     */
    void addDynamicField(String colNameString, String column) {

        boolean okTEXT = column.contains("TEXT");
        boolean okPHONE = column.contains("PHONE");
        boolean okPRICE = column.contains("PRICE");

        if (!okTEXT && !okPHONE && !okPRICE) {
            return;
        }

        // Hidden columns are neither shown nor registered, so saves leave their stored values
        // untouched.
        if (HiddenColumnsTable.loadHiddenColumns().contains(column)) {
            return;
        }


        View newView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView newDesc = newView.findViewById(R.id.txtDesc);
        TextView newEdt = (EditText) newView.findViewById(R.id.edt);

        newEdt.setSingleLine();

        // Registering before any text is set means the column is saved even when it is left empty.
        registerField(newEdt, column);

        if (okTEXT) {
            newEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            newEdt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(200)
            });

        } else if (okPHONE) {

            newEdt.setInputType(InputType.TYPE_CLASS_NUMBER);
            newEdt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(
                            getResources().getInteger(R.integer.edt_phone_max_lenght)
                    )
            });

        } else if (okPRICE) {


            newEdt.setInputType(InputConstants.priceInputType);
            newEdt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(
                            getResources().getInteger(R.integer.edt_price_max_lenght)
                    )
            });


            // Price fields get a formatting builder, so the typed number is shown with separators.
            new InputFieldBuilder()
                    .setFormatEnabled(true)
                    .bindView(this, newView);

        }

        if (editMode) {

            // A fresh query runs for each dynamic field; when no row matches, the field stays
            // empty.
            Cursor cursor = G.getDatabase().rawQuery(
                    "SELECT * FROM customer_buy WHERE customer_buy_id = " + customerBuyId + ";", null);

            String colValueString = "";
            if (cursor.moveToFirst()) {
                colValueString = AppUtils.getStringColumn(cursor, column);
            }

            cursor.close();

            // Prices are parsed and re-shown in the app's number format, matching how the fixed
            // amount fields are filled.
            if (column.contains("PRICE")) {
                double amount = AppUtils.parseDoubleNormalized(colValueString);
                newEdt.setText((G.getNumberFormat().format(amount)));
            } else {
                newEdt.setText(colValueString);
            }
        }


        newDesc.setText(colNameString);
        newEdt.setHint(colNameString);

        new InputFieldBuilder().bindView(this, newView);

        // Inserted before the last child, which is the after-save invoice checkbox added in
        // onCreate, so that checkbox always stays at the bottom.
        contentLayout.addView(newView, contentLayout.getChildCount() - 1);
    }

    /**
     * Only the last column of customer_buy is treated as the newly added one; if it is already
     * registered, nothing happens. Its label is read from the row whose id is 0, just as in
     * addDynamicFields.
     */
    public void addLastColumnField() {

        Cursor cursor = G.getDatabase().rawQuery(
                "SELECT * FROM customer_buy", null);
        String[] colmuns = cursor.getColumnNames();
        String column = colmuns[colmuns.length - 1];

        for (ActivityAddOrEditCustomerBuy.FieldEntry item : fieldInputs) {
            if (item.column.equals(column)) {
                cursor.close();
                return;
            }
        }

        Cursor cursor2 = G.getDatabase().rawQuery(
                "SELECT * FROM customer_buy WHERE id = 0", null);
        String colNameString = "";

        while (cursor2.moveToNext()) {
            colNameString = AppUtils.getStringColumn(cursor2, column);
        }

        addDynamicField(colNameString, column);

        cursor2.close();

        cursor.close();

        // Fonts are applied again so the new field matches the rest of the window.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    void addGotoInvoiceCheckbox() {
        // The margin is the _10sdp dimension divided by the screen density, and it is applied on
        // the left, top and right.
        int margin = (int) (getResources().getDimension(R.dimen._10sdp) / getResources().getDisplayMetrics().density);

        gotoInvoiceCheck = new CheckBox(this);
        gotoInvoiceCheck.setTypeface(G.fontLight);
        gotoInvoiceCheck.applyStyle(R.style.checkBox);
        gotoInvoiceCheck.setText(R.string.after_save_goto_invoice_menu);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(margin, margin, margin, 0);
        gotoInvoiceCheck.setLayoutParams(lp);
        // Added as the last child of contentLayout; addDynamicField depends on this when it
        // inserts before the last child.
        contentLayout.addView(gotoInvoiceCheck);
    }

    /**
     * Asks whether to save before leaving an edited buy: yes runs saveEditedBuy, no closes without
     * saving, and a tap outside cancels and stays on the screen.
     */
    void showSaveDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        @SuppressLint("InflateParams") View popup = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(popup);
        dialog.setCanceledOnTouchOutside(true);

        // The dialog is shown only while the activity is not finishing; the buttons are still
        // wired either way.
        if (!isFinishing()) {
            dialog.show();
        }

        TextView txtTitle = popup.findViewById(R.id.txtTitle);
        TextView txtDesc = popup.findViewById(R.id.txtDesc);
        TextView txtYes = popup.findViewById(R.id.txtYes);
        TextView txtNo = popup.findViewById(R.id.txtNo);

        txtTitle.setText(getText(R.string.save_befor_exis_title));
        txtDesc.setText(getText(R.string.save_befor_exis_desc));

        // Save changes
        txtYes.setOnClickListener(v -> onSaveDialogSave(dialog, v));

        // Exit without saving
        txtNo.setOnClickListener(v -> onSaveDialogExit(dialog, v));

        AppUtils.applyFontsRecursive((ViewGroup) popup);

    }

    /**
     * Saves a new buy in a fixed order. It validates first, then inserts the buy and reads its id,
     * then links cheques, updates customer totals, records the payment, writes output rows for the
     * shopping list and a deposit, and finally stores the photo. The new id must be known before
     * any row that refers to it is written.
     */
    void saveNewBuy() {

        // Once a save has started, further taps are ignored; the flag is never cleared, because
        // the screen then closes or moves to the invoice.
        if (saving) {
            return;
        }

        // When the storage check fails, the save stops; the user taps again once permission is
        // settled.
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            return;
        }


        if (customerId == 0) {
            AppUtils.showToastRes(R.string.customer_not_selected);
            return;
        }

        // Also refreshes buyAmount, payAmount and offAmount, which the customer totals, the
        // customer_pay row and the deposit use below.
        double remaining = computeRemaining();

        // A negative balance, such as a payment larger than the buy, asks for confirmation;
        // onNegativeConfirm clears the flag and calls this method again.
        if (confirmNegative && remaining < 0) {
            showNegativeDialog(actionSave);
            return;
        }

        // Set only after every check has passed, so a rejected attempt can be retried.
        saving = true;

        ActivityCustomerList.shouldRefresh = true;

        ArrayList<NameValueItem> nameValueItemArrayList = new ArrayList<>();

        for (ActivityAddOrEditCustomerBuy.FieldEntry entry : fieldInputs) {
            // When a list exists, the list column stores its JSON rather than the readable text
            // shown; after the list is cleared, the empty field text is stored instead.
            if (shoppingList != null && entry.column.equals("customer_shoping_list")) {
                nameValueItemArrayList.add(new NameValueItem(
                        entry.column,
                        shoppingList.toString()
                ));

            } else {
                nameValueItemArrayList.add(new NameValueItem(
                        entry.column,
                        AppUtils.getTextViewNumber(entry.view)
                ));
            }

        }

        // Cheques
        String chequeIdsString = "";

        // Example: cheques 5 and 9 are stored as 5#9#; loadCustomerBuy splits this back into ids.
        for (Long id : chequeIds) {
            chequeIdsString += id + "#";
        }

        nameValueItemArrayList.add(new NameValueItem("cheque", chequeIdsString));

        // insert to local database
        RecordWriter.insertRecord("customer_buy", nameValueItemArrayList, true);

        // The new row's id is taken as the last buy id straight after the insert, and every
        // dependent row below uses it.
        customerBuyId = Long.parseLong(CustomerBuyDao.getLastBuyId());

        // Cheque
        if (chequeIds.size() > 0) {

            // Links the cheques to this buy with transaction code 1. A cheque whose passed status
            // is 2 also gets a customer deposit through ChequeDao.
            ChequeDao.setTransactionForCheques(
                    chequeIds,
                    1,
                    customerBuyId
            );

            for (Long i : chequeIds) {
                if (ChequeDao.getPassedStatus("" + i) == 2) {
                    ChequeDao.addDepositForCustomer(
                            i,
                            customerId
                    );
                }

            }

        }

        // New customer totals are the stored totals plus this buy's amounts: a stored buy of 5000
        // and a new buy of 700 give 5700. The same applies to pay and discount.
        double[] buy_pay_offs = CustomerData.getBuyPayOffs(customerId);

        // update totals: customer table
        ArrayList<NameValueItem> customerValues = new ArrayList<>();
        customerValues.add(new NameValueItem("buy", "" + (buy_pay_offs[0] + buyAmount)));
        customerValues.add(new NameValueItem("pay", "" + (buy_pay_offs[1] + payAmount)));
        customerValues.add(new NameValueItem("offs", "" + (buy_pay_offs[2] + offAmount)));

        RecordWriter.updateRecordById(
                "customer",
                customerValues,
                new NameValueItem("customer_id", "" + customerId),
                false
        );

        AppUtils.showToastRes(R.string.new_buy_added);

        // A customer_pay row is written only when something was paid, and it carries the date,
        // time and customer name.
        if (payAmount > 0) {
            // Insert to CustomerPay table
            ArrayList<NameValueItem> payValues = new ArrayList<>();
            payValues.add(new NameValueItem("customer_id", "" + customerId));
            payValues.add(new NameValueItem("customer_buy_id", "" + customerBuyId));
            payValues.add(new NameValueItem("pay", "" + payAmount));
            payValues.add(new NameValueItem("name", "" + customerName));
            payValues.add(new NameValueItem("customer_pay_date", dateView.getText()));
            payValues.add(new NameValueItem("customer_pay_time", timeView.getText()));
            RecordWriter.insertRecord("customer_pay", payValues, true);

        }

        // Each list entry is an array whose index 0 is the product id, index 2 the count and index
        // 3 the price; saveEditedBuy reads index 1 as the unit. Every entry adds an output row and
        // raises the product's output total by its count: 12 plus 3 gives 15.
        if (shoppingList != null && shoppingList.length() > 0) {
            for (int i = 0; i < shoppingList.length(); i++) {
                JSONArray item = AppUtils.getJsonArrayAt(shoppingList, i);
                long productId = AppUtils.getLongFromArray(item, 0);
                double count = AppUtils.getDoubleFromArray(item, 2);
                double price = AppUtils.getDoubleFromArray(item, 3);

                // Insert to Output table
                ArrayList<NameValueItem> outputValues = new ArrayList<>();
                outputValues.add(new NameValueItem(
                        "info",
                        getString(R.string.relative_to_buy) + "\"" + customerName + "\""));
                outputValues.add(new NameValueItem("output_date", dateView.getText()));
                outputValues.add(new NameValueItem("output_time", timeView.getText()));
                outputValues.add(new NameValueItem("output_count", "" + count));
                outputValues.add(new NameValueItem("sell_price", "" + price));
                outputValues.add(new NameValueItem("product_id", "" + productId));
                outputValues.add(new NameValueItem("customer_buy_id", "" + customerBuyId));
                RecordWriter.insertRecord("output", outputValues, false);

                // Update total output in products table
                double lastTotal = ProductUtils.getOutputTotal("" + productId);
                double newTotal = lastTotal + count;

                ProductUtils.updateOutputTotal(productId, newTotal);

                // Update total count products
                ProductUtils.refreshProductTotalsAsync(productId);

            }
        }

        // The deposit is linked to the customer_pay row inserted above under the same payAmount >
        // 0 condition, found as the last pay id. The account's deposit total then rises by the
        // payment: 2000 plus 300 gives 2300.
        if (payAmount > 0) {

            // Insert deposit
            ArrayList<NameValueItem> depositValues = new ArrayList<>();
            depositValues.add(new NameValueItem("fund_acc_id", "" + fundAccountId));
            depositValues.add(new NameValueItem("price", "" + payAmount));
            depositValues.add(new NameValueItem("customer_buy_id", "" + customerBuyId));
            depositValues.add(new NameValueItem("customer_pay_id", "" + CustomerPay.getLastPayId()));
            depositValues.add(new NameValueItem("customer_id", "" + customerId));
            depositValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));
            RecordWriter.insertRecord("deposit", depositValues, true);

            // Update "deposit" of the fund account
            double d = FundAccountHelper.getTotalDeposit(fundAccountId);

            ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
            fundAccValues.add(new NameValueItem("deposit", "" + AppUtils.addDecimals(payAmount, d)));

            RecordWriter.updateRecordById(
                    "fund_acc",
                    fundAccValues,
                    new NameValueItem("fund_acc_id", "" + fundAccountId),
                    false
            );


        }

        try {
            // The photo file is named after the last buy id, which at this point is the row
            // inserted above.
            String lastId = CustomerBuyDao.getLastBuyId();
            if (photo != null) {
                AppUtils.saveBitmapJpeg(photo, G.getCustomerDir(), "customer_buy_" + lastId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        // Customer totals are recomputed in the background as a final step, after the direct
        // update above.
        CustomerData.updateTotalsAsync(customerId);
        // after save goto invoice is checked
        if (gotoInvoiceCheck != null && gotoInvoiceCheck.isChecked()) {
            goToInvoice();

            findViewById(R.id.fab).setOnClickListener(null);
        } else {
            finish();
        }
    }

    /**
     * A zero or positive result shows the remaining amount. A negative result shows its magnitude
     * followed by a minus sign and styled through styleHtml, so -250 appears as 250- before the
     * currency.
     */
    void updateEstimate() {
        double estimate = computeRemaining();

        if (estimate >= 0) {
            estimateText.setText(
                    getString(R.string.estimate_from_buy) + " " + G.getNumberFormat().format(estimate) + " " + G.getCurrency());

        } else {
            estimateText.setText(
                    Html.fromHtml(
                            getString(R.string.talabe_moshtari) + " " + AppUtils.styleHtml(
                                    G.getNumberFormat().format(Math.abs(estimate)) + "- ",
                                    false,
                                    true
                            ) + G.getCurrency()
                    )
            );

        }

    }

    /**
     * A bottom sheet with two entries: one opens the add-field popup and sets pendingRefresh, the
     * other opens ActivityEditField.
     */
    void showAddMenu() {
        BottomSheetBuilder b = new BottomSheetBuilder(this);
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View bottomSheetMenu = inflater.inflate(R.layout.bottom_sheet_add_customer, null);

        // Load Avatar Image in Fab
        CircleImageView imgFab = bottomSheetMenu.findViewById(R.id.imgFab);
        TextView txtFabName = bottomSheetMenu.findViewById(R.id.txtFab);
        txtFabName.setText(getText(R.string.ic_buy));

        // The sheet shows the same avatar image as the form, loaded with the current buy id and
        // edit date.
        new ImageLoader().loadImage(this,
                "customer_buy_" + customerBuyId,
                imgFab,
                lastEditDate);

        bottomSheetMenu.findViewById(R.id.lyt_add_field).setOnClickListener(
                v -> onAddFieldClick(b, v)
        );

        bottomSheetMenu.findViewById(R.id.lyt_edit).setOnClickListener(
                v -> onEditFieldClick(b, v)
        );

        b.setStyle(2)
                .setContentView(bottomSheetMenu)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        AppUtils.applyFontsRecursive((ViewGroup) bottomSheetMenu);

    }

    /**
     * Asks for confirmation before saving with a negative balance. Yes calls onNegativeConfirm
     * with the given action; no only closes the dialog and leaves confirmNegative set.
     */
    void showNegativeDialog(int action) {
        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        @SuppressLint("InflateParams") View popup = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(popup);
        dialog.setCanceledOnTouchOutside(true);

        if (!isFinishing()) {
            dialog.show();
        }

        AppUtils.applyFontsRecursive((ViewGroup) popup);

        TextView txtTitle = popup.findViewById(R.id.txtTitle);
        TextView txtDesc = popup.findViewById(R.id.txtDesc);
        TextView txtYes = popup.findViewById(R.id.txtYes);
        TextView txtNo = popup.findViewById(R.id.txtNo);

        txtTitle.setText(getString(R.string.minesValue_title));
        txtDesc.setText(getString(R.string.minesValue_desc));
        txtYes.setText(R.string.yes_apply);
        txtNo.setText(R.string.no);

        txtYes.setOnClickListener(v -> onNegativeConfirm(action, dialog, v));

        txtNo.setOnClickListener(v -> dismissDialog(dialog, v));

    }

    /**
     * Updates an existing buy and moves every dependent record by the difference from the loaded
     * values: customer totals, the customer_pay row, output rows with product totals, and the
     * deposit with its fund account. It returns early when the buy is referenced by a return
     * record, when no customer is set, or when the balance is negative and not yet confirmed.
     */
    void saveEditedBuy() {
        if (saving) {
            return;
        }

        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            return;
        }

        // A buy that already has a back-from-sale record only shows a warning and is left
        // unchanged.
        long idOfBack = BackFromSaleDb.findIdByCustomerBuy(customerBuyId);

        if (idOfBack > 0) {
            PopupDialogs.showMessageDialog(
                    this,
                    getString(R.string.attention),
                    getString(R.string.customer_buy_back_attention)
            );
            return;
        }

        if (customerId == 0) {
            AppUtils.showToastRes(R.string.customer_not_selected);
            return;
        }

        buyAmount = AppUtils.getDoubleFromView(buyInput);
        payAmount = AppUtils.getDoubleFromView(payInput);
        offAmount = offInput.getDouble();


        // This check leaves cheques out: buy 1000, pay 800 and discount 300 give -100, which asks
        // for confirmation, and confirming re-runs this method through actionExit.
        if (confirmNegative) {
            if (AppUtils.addThreeDecimals(buyAmount, -payAmount, -offAmount) < 0) {
                showNegativeDialog(actionExit);
                return;
            }
        }

        // Set only after the checks have passed; the screen then closes or moves to the invoice.
        saving = true;
        ActivityCustomerList.shouldRefresh = true;

        ArrayList<NameValueItem> nameValueItemArrayList = new ArrayList<>();
        for (ActivityAddOrEditCustomerBuy.FieldEntry entry : fieldInputs) {
            if (shoppingList != null && entry.column.equals("customer_shoping_list")) {
                nameValueItemArrayList.add(new NameValueItem(
                        entry.column,
                        shoppingList.toString()
                ));

            } else {
                nameValueItemArrayList.add(new NameValueItem(
                        entry.column,
                        AppUtils.getTextViewNumber(entry.view)
                ));
            }

        }

        // Cheques
        String chequeIdsString = "";
        for (Long id : chequeIds) {
            chequeIdsString += id + "#";
        }
        nameValueItemArrayList.add(new NameValueItem("cheque", chequeIdsString));

        // Update in local database
        RecordWriter.updateRecordById(
                "customer_buy",
                nameValueItemArrayList,
                new NameValueItem("customer_buy_id", customerBuyId + ""),
                true
        );

        // Cheque
        if (chequeIds.size() > 0) {

            // Cheques are re-linked to this buy with the same code as for a new buy;
            // passed-status-2 cheques get a customer deposit.
            ChequeDao.setTransactionForCheques(chequeIds, 1, customerBuyId);

            for (Long i : chequeIds) {
                if (ChequeDao.getPassedStatus("" + i) == 2) {
                    ChequeDao.addDepositForCustomer(i, customerId);
                }

            }

        }

        // Add/Update - customer pay in database
        long payId = CustomerPay.getPayIdByBuyId(customerBuyId + "");

        // An existing pay row is always updated, even when the new payment is zero. Without one, a
        // row is inserted only for a positive payment, and payId becomes that new row's id for the
        // deposit below.
        if (payId > 0) {
            // EDIT
            ArrayList<NameValueItem> payValues = new ArrayList<>();
            payValues.add(new NameValueItem("pay", "" + payAmount));
            payValues.add(new NameValueItem("customer_pay_date", "" + dateView.getText()));
            payValues.add(new NameValueItem("customer_pay_time", "" + timeView.getText()));
            RecordWriter.updateRecordById(
                    "customer_pay",
                    payValues,
                    new NameValueItem("customer_pay_id", payId + ""),
                    true
            );
            CustomerPay.updatePay(payId);

        } else if (payAmount > 0) {
            // INSERT
            ArrayList<NameValueItem> payValues = new ArrayList<>();
            payValues.add(new NameValueItem("pay", "" + payAmount));
            payValues.add(new NameValueItem("customer_buy_id", "" + customerBuyId));
            payValues.add(new NameValueItem("customer_pay_date", "" + dateView.getText()));
            payValues.add(new NameValueItem("customer_pay_time", "" + timeView.getText()));
            payValues.add(new NameValueItem("name", "" + customerName));
            payValues.add(new NameValueItem("customer_id", "" + customerId));
            RecordWriter.insertRecord("customer_pay", payValues, true);
            payId = AppUtils.parseLongSafe(CustomerPay.getLastPayId());

        }

        // update totals: customer table
        double[] buy_pay_offs = CustomerData.getBuyPayOffs(customerId);
        // Each total moves by the change from the loaded value: a stored customer pay of 4000, an
        // original pay of 300 and a new pay of 500 give 4200.
        double newBuy = buy_pay_offs[0] + AppUtils.addDecimals(buyAmount, -originalBuy);
        double newPay = buy_pay_offs[1] + AppUtils.addDecimals(payAmount, -originalPay);
        double newOff = buy_pay_offs[2] + AppUtils.addDecimals(offAmount, -originalOff);

        ArrayList<NameValueItem> customerValues = new ArrayList<>();
        customerValues.add(new NameValueItem("buy", "" + newBuy));
        customerValues.add(new NameValueItem("pay", "" + newPay));
        customerValues.add(new NameValueItem("offs", "" + newOff));

        RecordWriter.updateRecordById(
                "customer",
                customerValues,
                new NameValueItem("customer_id", "" + customerId),
                false
        );

        // Compare 2 lists
        if (originalList == null) {
            // Without a loaded list, every current item counts as new; a cleared list counts as
            // empty, so every original item counts as removed.
            originalList = new JSONArray();
        }
        if (shoppingList == null) {
            shoppingList = new JSONArray();
        }

        // listFix holds the current items and listOut the items as loaded; both are copied into
        // ListItem objects for matching by product id.
        ArrayList<AppUtils.ListItem> listFix = new ArrayList<>();
        ArrayList<AppUtils.ListItem> listOut = new ArrayList<>();

        for (int i = 0; i < shoppingList.length(); i++) {
            JSONArray item = AppUtils.getJsonArrayAt(shoppingList, i);
            long productId = AppUtils.getLongFromArray(item, 0);
            String unit = AppUtils.getTrimmedString(item, 1);
            double count = AppUtils.getDoubleFromArray(item, 2);
            double price = AppUtils.getDoubleFromArray(item, 3);

            AppUtils.ListItem item1 = new AppUtils.ListItem();
            item1.id = productId;
            item1.label = unit;
            item1.valueA = count;
            item1.valueB = price;

            listFix.add(item1);
        }

        for (int i = 0; i < originalList.length(); i++) {
            JSONArray item = AppUtils.getJsonArrayAt(originalList, i);
            long productId = AppUtils.getLongFromArray(item, 0);
            String unit = AppUtils.getTrimmedString(item, 1);
            double count = AppUtils.getDoubleFromArray(item, 2);
            double price = AppUtils.getDoubleFromArray(item, 3);

            AppUtils.ListItem item1 = new AppUtils.ListItem();
            item1.id = productId;
            item1.label = unit;
            item1.valueA = count;
            item1.valueB = price;

            listOut.add(item1);

        }

        // When the current list equals the loaded one, as it does when the picker was never used,
        // only the date and time of the matching output rows are rewritten, and is_send_to_server
        // is set to 1.
        if (shoppingList.equals(originalList) || !(shoppingList != null)) {
            try {
                for (AppUtils.ListItem item1 : listFix) {
                    long productId = item1.id;

                    // Only products that are also in the loaded list have output rows to update.
                    if (AppUtils.containsId(listOut, productId)) {
                        // Edit fields in Output table
                        ArrayList<NameValueItem> outputValues = new ArrayList<>();
                        outputValues.add(new NameValueItem("output_date", "" + dateView.getText()));
                        outputValues.add(new NameValueItem("output_time", timeView.getText()));

                        outputValues.add(new NameValueItem("is_send_to_server", "1"));
                        ArrayList<NameValueItem> outputWhere = new ArrayList<>();
                        outputWhere.add(new NameValueItem("product_id", "" + productId));
                        outputWhere.add(new NameValueItem("customer_buy_id", "" + customerBuyId));

                        RecordWriter.updateRecord(
                                "output",
                                outputValues,
                                outputWhere,
                                false
                        );

                    }

                }

            } catch (Exception e) {
            }

        } else {
            // actions to edit output

            // INSERT NEW
            for (AppUtils.ListItem item1 : listFix) {
                long productId = item1.id;
                double count = item1.valueA;
                double price = item1.valueB;

                // A product missing from the loaded list is new: it gets an output row, and its
                // output total rises by the count.
                if (!AppUtils.containsId(listOut, productId)) {
                    // Insert to Output table
                    ArrayList<NameValueItem> outputValues = new ArrayList<>();
                    outputValues.add(new NameValueItem(
                            "info",
                            getString(R.string.relative_to_buy) + "\"" + customerName + "\""
                    ));
                    outputValues.add(new NameValueItem("output_date", dateView.getText()));
                    outputValues.add(new NameValueItem("output_time", timeView.getText()));
                    outputValues.add(new NameValueItem("output_count", "" + count));
                    outputValues.add(new NameValueItem("sell_price", "" + price));
                    outputValues.add(new NameValueItem("product_id", "" + productId));
                    outputValues.add(new NameValueItem("customer_buy_id", "" + customerBuyId));
                    RecordWriter.insertRecord("output", outputValues, false);

                    // Update total count
                    double lastTotal = ProductUtils.getOutputTotal("" + productId);
                    double newTotal = lastTotal + count;
                    ProductUtils.updateOutputTotal(productId, newTotal);
                }

            }

            // EDIT
            for (AppUtils.ListItem item : listFix) {
                long productId = item.id;
                String unit = item.label;
                double count = item.valueA;
                double price = item.valueB;

                // For a product in both lists, the output row is rewritten, and the total moves by
                // the new count minus the old one. The old count comes from the last loaded item
                // with the same product id: a total of 20, an old count of 5 and a new count of 8
                // give 23.
                if (AppUtils.containsId(listOut, productId)) {
                    // Edit fields in database
                    double count_curent = 0 ;

                    for (AppUtils.ListItem item2 : listOut) {
                        if (item2.id == productId) {
                            count_curent = item2.valueA;
                        }
                    }

                    // Update output edited data
                    ArrayList<NameValueItem> outputValues = new ArrayList<>();
                    outputValues.add(new NameValueItem("output_count", "" + count));
                    outputValues.add(new NameValueItem("sell_price", "" + price));
                    outputValues.add(new NameValueItem("output_date", "" + dateView.getText()));
                    outputValues.add(new NameValueItem("output_time", timeView.getText()));

                    ArrayList<NameValueItem> outputWhere = new ArrayList<>();
                    outputWhere.add(new NameValueItem("customer_buy_id", "" + customerBuyId));
                    outputWhere.add(new NameValueItem("product_id", "" + productId));

                    RecordWriter.updateRecord(
                            "output",
                            outputValues,
                            outputWhere,
                            false
                    );

                    // Update total count
                    double lastTotal = ProductUtils.getOutputTotal("" + productId);
                    double newTotal = AppUtils.addThreeDecimals(lastTotal, -count_curent, count);
                    ProductUtils.updateOutputTotal(productId, newTotal);

                }

            }

            // REMOVE
            for (AppUtils.ListItem item : listOut) {
                long productId = item.id;
                double count = item.valueA;

                // A loaded product missing from the current list has its output rows marked
                // removed, and its count is taken back off the product total: 23 minus 8 gives 15.
                if (!AppUtils.containsId(listFix, productId)) {
                    ArrayList<NameValueItem> outputWhere = new ArrayList<>();
                    outputWhere.add(new NameValueItem("customer_buy_id", "" + customerBuyId));
                    outputWhere.add(new NameValueItem("product_id", "" + productId));

                    RecordWriter.markRemovedWhere("output", outputWhere, false);

                    double lastTotal = ProductUtils.getOutputTotal("" + productId);
                    double newTotal = AppUtils.addDecimals(lastTotal, -count);

                    ProductUtils.updateOutputTotal(productId, newTotal);
                }

            }

        } // if original equals shoping list

        // Update / Add - deposit and fund account
        long deposit_id = DepositTable.getDepositIdByCustomerBuy(customerBuyId);
        // The fund account adjusted is the one tied to the existing deposit. When a new deposit is
        // inserted below, the account chosen on this screen is used instead.
        long fundAccId = DepositTable.getFundAccIdByDeposit(deposit_id);
        boolean depositExists = DepositTable.exists(deposit_id);

        // A positive payment updates the existing deposit or inserts a new one linked to payId. A
        // zero payment removes the deposit found for this buy.
        if (payAmount > 0) {
            if (depositExists) {

                ArrayList<NameValueItem> depositValues = new ArrayList<>();
                depositValues.add(new NameValueItem("price", "" + payAmount));
                depositValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));

                RecordWriter.updateRecordById(
                        "deposit",
                        depositValues,
                        new NameValueItem("deposit_id", "" + deposit_id),
                        true
                );

            } else {
                ArrayList<NameValueItem> depositValues = new ArrayList<>();
                depositValues.add(new NameValueItem("fund_acc_id", "" + fundAccountId));
                depositValues.add(new NameValueItem("price", "" + payAmount));
                depositValues.add(new NameValueItem("customer_buy_id", "" + customerBuyId));
                depositValues.add(new NameValueItem("customer_pay_id", "" + payId));
                depositValues.add(new NameValueItem("customer_id", "" + customerId));
                depositValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));
                RecordWriter.insertRecord("deposit", depositValues, true);

                fundAccId = fundAccountId;
            }

            // Update deposit of the fund account
            double totalDeposit = AppUtils.addThreeDecimals(payAmount, FundAccountHelper.getTotalDeposit(fundAccId), -originalPay);
            ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
            fundAccValues.add(new NameValueItem("deposit", "" + totalDeposit));

            RecordWriter.updateRecordById(
                    "fund_acc",
                    fundAccValues,
                    new NameValueItem("fund_acc_id", "" + fundAccId),
                    false
            );


        } else {
            // no payment: remove the deposit
            DepositTable.removeDeposit(
                    deposit_id,
                    true
            );
        }

        AppUtils.showToastRes(R.string.buy_edited);

        // Save image
        try {
            // A newly cropped photo overwrites the image file for this buy; without a new photo,
            // the stored image is kept.
            if (photo != null) {
                AppUtils.saveBitmapJpeg(
                        photo,
                        G.getCustomerDir(),
                        "customer_buy_" + customerBuyId + ".jpg"
                );
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        // Customer totals are recomputed in the background, and the screen then moves to the
        // invoice or closes, as after a new buy.
        CustomerData.updateTotalsAsync(customerId);
        // after save goto invoice is checked
        if (gotoInvoiceCheck != null && gotoInvoiceCheck.isChecked()) {
            goToInvoice();

            findViewById(R.id.fab).setOnClickListener(null);

        } else {
            finish();
        }

    }

    /**
     * Opens the invoice screen for this buy and closes this one. For a new buy, the id is read
     * again as the last buy id, since it was not in the intent.
     */
    public void goToInvoice() {

        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            return;
        }

        if (!editMode) {
            customerBuyId = Long.parseLong(CustomerBuyDao.getLastBuyId());
        }

        Intent intent = new Intent(this, ActivityAddInvoiceInfo.class);
        intent.putExtra("customer_buy_id", customerBuyId);
        startActivity(intent);
        finish();
    }

    /**
     * Picker callback: stores the chosen id and writes both the name and the hidden id box. The id
     * box stays registered, so the chosen id is what a new buy saves under customer_id.
     */
    private void setCustomer(
            TextView txtCustomerName,
            View viewCustomerId,
            long id
    ) {
        customerId = id;

        txtCustomerName.setText(CustomerData.getCustomerName(id));

        ((TextView) viewCustomerId.findViewById(
                R.id.edt
        )).setText("" + customerId);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The fab saves through the path chosen by editMode, the avatar opens the image import
        // popup once storage permission is granted, and the rotated menu text opens the bottom
        // sheet.
        if (id == R.id.fab) {
            if (editMode) {
                saveEditedBuy();
            } else {
                saveNewBuy();
            }
        } else if (id == R.id.img) {
            if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
                PopupDialogs.showImportImagePopup(ActivityAddOrEditCustomerBuy.this);
            }
        } else if (id == R.id.txtRight) {
            showAddMenu();
        }
    }

    @Override
    public void onBackPressed() {

        // In edit mode with unsaved changes, the save prompt is shown and back does not leave the
        // screen.
        if (editMode) {
            if (InputFieldBuilder.userTyping) {
                showSaveDialog();
                return;
            }
            super.onBackPressed();
            return;
        }

        super.onBackPressed();
    }

    /*Events*/
    private void openCheque(long id, View v) {

        // Opens the cheque in the editor and sets refreshOnResume, so its tag is rebuilt when this
        // screen returns.
        Intent intent = new Intent(
                this,
                ActivityAddOrEditCheque.class);
        intent.putExtra(
                "cheque_id",
                id
        );
        intent.putExtra("editMode", true);
        refreshOnResume = true;
        startActivity(intent);

    }

    private void removeCheque(View item, long id, View v) {
        chequeList.removeItemView(item);
        // Long.valueOf makes this remove by value; a plain long would choose remove(int) and
        // remove by index.
        chequeIds.remove(Long.valueOf(id));

        // Besides dropping the tag and the id, the cheque is removed through ChequeDao, and the
        // estimate reflects the change.
        ChequeDao.removeCheque(id);
        updateEstimate();
    }

    private void pickFundAccount(View v) {
        // Picker callback: stores the chosen account and, according to its type, labels the field
        // as a deposit to a fund or to an account.
        new SelectLauncher().openSelectList(
                ActivityAddOrEditCustomerBuy.this,
                "fund_acc"
        ).setSingleListener((id) -> {

            fundAccountId = id;
            fundView.setText(FundAccountHelper.getFundAccName(fundAccountId));

            if (FundAccountHelper.getType(fundAccountId) == FundAccountHelper.FUND_TYPE) {
                fundView.setDescText(getString(R.string.deposit_to_fund));
            } else {
                fundView.setDescText(getString(R.string.deposit_to_account));
            }

        });

    }

    private void clearShoppingList(View v) {
        shoppingListInput.setText("");
        // A null list makes saves store the empty field text, and in edit mode the list is
        // compared as empty.
        shoppingList = null;
    }

    private void editShoppingList(View v) {
        Intent intent = new Intent(
                ActivityAddOrEditCustomerBuy.this,
                ActivityAddProductToList.class);
        intent.putExtra("activity", "customer_buy");

        // A non-empty list is passed as JSON with editMode, so the picker starts from the current
        // items; an empty or null list opens it empty.
        if (shoppingList != null && shoppingList.length() > 0) {
            intent.putExtra("editMode", true);
            intent.putExtra("jsonArray", shoppingList.toString());

        }

        startActivityForResult(intent, productRequestCode);
    }

    private void addCheque(View v) {
        Intent intent = new Intent(
                ActivityAddOrEditCustomerBuy.this,
                ActivityAddOrEditCheque.class);
        // The cheque editor receives this screen's class name and the customer id; a created
        // cheque comes back under chequeRequestCode.
        intent.putExtra("activity", getClass().getSimpleName());
        intent.putExtra("customer_id", customerId);
        startActivityForResult(intent, chequeRequestCode);
    }

    private void onSaveDialogSave(final Dialog dialog, View v) {
        dialog.dismiss();
        saveEditedBuy();
    }

    private void onSaveDialogExit(final Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    private void onAddFieldClick(BottomSheetBuilder dialog, View v) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {

            PopupDialogs.showAddFieldPopup(
                    ActivityAddOrEditCustomerBuy.this,
                    "customer_buy"
            );
            pendingRefresh = true;
        }

        dialog.dismiss();
    }

    private void onEditFieldClick(BottomSheetBuilder dialog, View v) {
        Intent intent = new Intent(ActivityAddOrEditCustomerBuy.this, ActivityEditField.class);
        startActivity(intent);
        dialog.dismiss();
    }

    private void onNegativeConfirm(int action, Dialog dialog, View v) {
        // Cleared before re-running the save so the negative check passes; it stays cleared for
        // the rest of the screen.
        confirmNegative = false;
        if (action == actionSave) {
            saveNewBuy();
        } else if (action == actionExit) {
            saveEditedBuy();
        }
        dialog.dismiss();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void showHelp(View v) {
        // Back-arrow handler with the same rule as the back button: an edited buy with changes
        // asks to save, anything else closes.
        if (editMode) {
            if (InputFieldBuilder.userTyping) {
                showSaveDialog();
            } else {
                finish();
            }

        } else {
            finish();
        }

    }
    /*Events*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code: a new cheque, the product list, image source 1 or 2
        // for cropping, or the crop result.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == chequeRequestCode) {
            if (resultCode == RESULT_OK) {
                // A missing cheque id arrives as 0, which addChequeView ignores.
                long id = data.getLongExtra("cheque_id", 0);
                addChequeView(id);
            }
        } else if (requestCode == productRequestCode) {
            if (resultCode == RESULT_OK) {

                // The picker returns the list JSON under list and its total under priceAll. The
                // total overwrites the buy amount, and the buy watcher refreshes the estimate.
                Bundle b = data.getExtras();
                String jsonString = b.getString("list");
                double totalPrice = data.getDoubleExtra("priceAll", 0);

                try {
                    shoppingList = new JSONArray(jsonString);
                } catch (JSONException e) {
                    // If the list JSON cannot be read, a long toast shows the error and
                    // shoppingList keeps its previous value.
                    AppUtils.showToastWithDuration("e=" + e.getMessage() + "", Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
                shoppingListInput.setMaxLines(10);
                shoppingListInput.setSingleLine(false);
                shoppingListInput.setText(AppUtils.formatOrdersList(shoppingList.toString()));
                buyInput.setText(
                        G.getNumberFormat().format(totalPrice) + ""
                );

                // In edit mode, a list change from the picker counts as an unsaved edit for the
                // back prompt.
                if (editMode) {
                    InputFieldBuilder.userTyping = true;
                }

            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                // Source 1 reads POST_IMAGE.jpg in the temp directory through the app's
                // FileProvider, with the authority set to the package name plus .provider. Both
                // image sources go into a square UCrop of at most 600 by 600 written to
                // CROP_IMAGE.jpg in the cache directory.
                File file = new File(G.tempDir, "POST_IMAGE.jpg");

                Uri uri = FileProvider.getUriForFile(
                        G.getAppContext(),
                        G.getAppContext().getApplicationContext().getPackageName() + ".provider",
                        file);

                UCrop uCrop = UCrop.of(
                        uri,
                        Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"))
                );

                uCrop.withAspectRatio(1, 1);
                uCrop.withMaxResultSize(600, 600);
                uCrop.start(ActivityAddOrEditCustomerBuy.this);

            }

        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // Source 2 supplies a file path under picturePath, which is cropped the same way.
                String imagePath = data.getStringExtra("picturePath");

                UCrop uCrop = UCrop.of(
                        Uri.fromFile(new File(imagePath)),
                        Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"))
                );
                uCrop.withAspectRatio(1, 1);
                uCrop.withMaxResultSize(600, 600);
                uCrop.start(ActivityAddOrEditCustomerBuy.this);

            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                // The cropped bitmap is shown at once but kept only in memory; a save writes it to
                // disk.
                Uri resultUri = UCrop.getOutput(data);

                try {
                    // If the bitmap cannot be read, the error is reported and the current avatar
                    // and photo stay unchanged.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    photo = bitmap;

                    avatar.setImageBitmap(bitmap);

                } catch (Exception e) {
                    AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
                }

            }

        }

    }


    void addChequeView(long id) {

        // An id of 0 means no cheque and is ignored; an id already present is not recorded again,
        // but a tag is still added for it.
        if (id == 0) return;

        if (!chequeIds.contains(id)) {
            chequeIds.add(id);
        }


        double price = ChequeDao.getPrice(id);
        double type = ChequeDao.getType(id);

        // A cheque of type 2 is shown as negative, for example 300- before the currency, which
        // matches how computeRemaining counts it.
        if (type == 2) {
            price = -price;
        }

        View chequeView;

        if (price >= 0) {
            chequeView = ChequeDao.createTagView(
                    ActivityAddOrEditCustomerBuy.this,
                    G.getNumberFormat().format(price) + " " + G.getCurrency()
            );

        } else {

            chequeView = ChequeDao.createTagView(
                    ActivityAddOrEditCustomerBuy.this,
                    G.getNumberFormat().format(Math.abs(price)) + "- " + G.getCurrency()
            );

        }


        // Tapping the tag opens the cheque for editing; the tag's icon removes the cheque.
        chequeView.setOnClickListener((view) -> openCheque(id, view));
        chequeList.addItemView(chequeView);

        View view = chequeView;

        chequeView.findViewById(R.id.txtIcon)
                .setOnClickListener(
                        v -> {
                            removeCheque(view, id, v);

                        }
                );

        // Each added cheque refreshes the estimate, which reads every cheque in chequeIds again.
        updateEstimate();

        AppUtils.applyFontsRecursive((ViewGroup) chequeView);
    }

}

/*
 * Collects everything an invoice needs on one screen and stores it as a JSON invoice, then shows a
 * confirmation or opens a printable preview. The screen covers customer and seller details,
 * product and cost rows, discount, payment, tax, previous debt, paper size, theme, and the logo,
 * sign and stamp images. onCreate binds the views and fills them from a customer purchase, a saved
 * invoice or a customer record. Text watchers make every edit to a row, discount or payment flow
 * through updateProductSum or updateCostSum into updateTotal. Saving runs saveInvoice on a
 * background runner, and onSaveFinished then decides between a toast and the preview. Image
 * picking, cropping, barcode scanning and signing go out to other activities and come back through
 * onActivityResult or onResume, with pendingImageView and pendingBarcodeRow remembering which
 * target started the request.
 */
package old.adinapp.supermarket.invoice;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caverock.androidsvg.SVG;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.time.RadialPickerLayout;
import com.mohamadamin.persianmaterialdatetimepicker.time.TimePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.rey.material.widget.CheckBox;
import com.yalantis.ucrop.UCrop;

import app.account.AccountManager;
import bottomsheet.BottomSheetBuilder;
import cheque.ChequeDao;
import colorpicker.ColorPickerPopup;
import invoicedb.InvoiceJson;
import ir.adinapp.supermarket.old.R;
import app.localdb.ExtraDataTable;
import app.localdb.RecordWriter;
import app.main.BaseSupermarketActivity;
import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.ObjectAutoCompleteAdapter;
import app.main.OptionStore;
import app.main.PopupDialogs;
import permission.PermissionFlags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.seller.SellerDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltenor.ActivityBarCodeScaner;
import beltenor.ActivitySowImageFullScreen;
import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.custom_views.CustomExpandableLayout;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomTextView;
import beltenor.custom_views.SimpleTextWatcher;
import beltenor.my_selector.SelectLauncher;
import beltenor.signaturepad.ActivitySign;

/**
 * Activity that acts as the click listener for the image, delete, add-row and save views, and
 * receives the Persian date and time picker callbacks through its methods b and a.
 */
public class ActivityAddInvoiceInfo extends BaseSupermarketActivity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * Request code for the barcode scanner; onActivityResult and the scan button compare against
     * the literal 45, so this value has to stay equal to it.
     */
    final int barcodeRequestCode = 45;
    CheckBox showLogoCheck;
    TextView deleteLogoText;
    LinearLayout themeContainer;
    RadioGroup orientationGroup, paperSizeGroup;
    /**
     * Ids taken from the launching intent; a positive customerBuyId loads that purchase, otherwise
     * a positive customerId only prefills the customer contact fields.
     */
    long customerBuyId, customerId;

    /**
     * Counts product rows added on this screen; it only grows, so row numbers show creation order
     * and are not renumbered when a row is cleared.
     */
    int productRowCount = 0;
    TextView productsSumText, sumText, costsSumText;
    LinearLayout productsContainer;
    /**
     * Modes passed to prepareSave and compared in onSaveFinished: actionSave, from the floating
     * button, opens the preview; actionPrint, from the bottom sheet, only confirms with a toast.
     */
    int actionPrint = 2;
    int actionSave = 1;
    /**
     * Id of the invoice after the last save, sent to the preview activity.
     */
    int savedInvoiceId = 0;
    /**
     * Set by saveInvoice only when it reaches its end; onSaveFinished does nothing while this is
     * false, which is how a validation stop inside saveInvoice cancels the follow-up step.
     */
    boolean invoiceSaved = false;
    /**
     * Set when the sign screen is started with startActivity, which returns no result, so onResume
     * uses this flag to know it must reload the sign file.
     */
    boolean returnedFromSign = false;
    /**
     * Stored name of the invoice passed to InvoiceJson on insert or update, separate from the
     * printed title field; when it is empty the bottom-sheet save asks for a name first.
     */
    String invoiceTitle = "";
    /**
     * -1 means no theme is checked, which prepareSave refuses; otherwise it holds the id of the
     * checked theme.
     */
    int selectedThemeId = -1;
    /**
     * Card colours of the checked theme, read in prepareSave and sent to the A4 preview; 0 when
     * the theme has no such card.
     */
    int themeColor1 = 0;
    int themeColor2 = 0;
    /**
     * Date and time chosen in the pickers; the time callback joins them as "date - time".
     */
    String selectedDate = "";
    String selectedTime = "";

    LinearLayout costsContainer;
    int costRowCount = 0;
    /**
     * Sum of count times price over all product rows, rebuilt by updateProductSum; it is also the
     * base for the discount percentage and the tax.
     */
    double listSum = 0;
    ArrayList<EditText> editList;
    /**
     * Picks which price a chosen product fills in: seller_buy uses the buy price and customer_buy
     * the sell price; onCreate sets customer_buy.
     */
    String invoiceType;
    /**
     * Sum of all cost row prices, rebuilt by updateCostSum.
     */
    double costSum = 0;

    /**
     * The logo, sign or stamp view that started the current image request; the crop result
     * compares against it by reference to choose the target file and widgets.
     */
    ImageView pendingImageView;

    CheckBox showSignCheck, hideOffCheck;
    CheckBox showStampCheck;
    /**
     * Created once in onCreate, so both pickers open at the date and time the screen was created,
     * not at the last choice made.
     */
    PersianCalendar calendar;
    MyCustomTextView dateTimeField;
    CheckBox previousDebtCheck;

    /**
     * Only the count and price fields of each row are kept here, for the running sums; saveInvoice
     * reads names and ids straight from the row views.
     */
    ArrayList<InvoiceRow> productRows = new ArrayList<>();
    ArrayList<InvoiceRow> costRows = new ArrayList<>();
    TextView deleteSignText, deleteStampText;
    RoundedImageView signImage, logoImage, stampImage;
    MyCustomEditText customerNameField,
            customerAddressField, customerEconomicNumberField,
            customerPostalCodeField, customerCodeField,
            customerPhoneField,
            sellerShopNameField, sellerPostalCodeField, sellerCodeField,
            sellerPhoneField, sellerEconomicaNumberField, sellerAddressField,
            offPriceField, paidField,
            invoiceTitleField, invoiceIdField, invoiceDescField, roundNumbersField;
    CheckBox taxCheck, productCodeCheck, productInfoCheck;
    MyCustomEditText previousDebtField, offPercentField;
    MyCustomTextView sumWithPreviousDebtText;
    CustomExpandableLayout logoLayout, signLayout, stampLayout, themeLayout;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Previous debt computed by loadCustomerBuy or read by loadSavedInvoice; written into the debt
     * field whenever the previous-debt box gets checked.
     */
    double previousDebtValue;
    /**
     * Guards for the two discount watchers: while one watcher rewrites the other field, the other
     * watcher sees this flag and does nothing, which stops them from feeding each other without
     * end.
     */
    boolean updatingOffPrice, updatingPercent;
    /**
     * Paper code computed in saveInvoice from size and orientation; the value 7 routes the preview
     * to the mini activity.
     */
    int paperSizeCode;
    /**
     * Positive when editing a saved invoice; saveInvoice replaces it with the new id after a first
     * insert, so later saves from this screen update that record instead of inserting again.
     */
    int invoiceId;

    /**
     * Row view whose scan button started the barcode scanner; findProductByBarcode reads it when
     * the result comes back.
     */
    View pendingBarcodeRow;

    /**
     * Every theme checkbox built by loadThemes, used to keep only one of them checked.
     */
    ArrayList<CheckBox> themeCheckBoxes;
    /**
     * Text of the rounding field just before the latest user edit, captured in beforeTextChanged
     * and used to strip the old digit from the new text.
     */
    String previousRoundText = "";

    /**
     * Time-picker callback: stores the picked time and shows it after the date chosen just before.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, String time) {
        selectedTime = time;
        dateTimeField.setText(selectedDate + " - " + selectedTime);

    }

    /**
     * Date-picker callback: stores and shows the date, then chains straight into a 24-hour time
     * picker seeded with the hour and minute held by calendar, so a date choice always goes on to
     * a time choice.
     */
    @Override
    public void onDateSet(DatePickerDialog view, String dateString) {
        selectedDate = dateString;
        dateTimeField.setText(dateString);
        TimePickerDialog tpd = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

        tpd.show(getFragmentManager(), "Datepickerdialog");

    }

    /**
     * Opens the Persian date picker at calendar's year, month and day; the view argument is not
     * used.
     */
    void showDatePicker(View view) {
        DatePickerDialog.newInstance(this, calendar.getPersianYear(), calendar.getPersianMonth(), calendar.getPersianDay())
                .show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Routes results from the scanner and the image activities. A barcode result fills the pending
     * row, request codes 1 and 2 hand the chosen picture to UCrop with a 1:1 ratio and at most 800
     * by 800 pixels, and the crop result is written as PNG to the logo, sign or stamp path chosen
     * by pendingImageView. Results with other codes, or not RESULT_OK, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 45 && resultCode == RESULT_OK) {
            // The scanner returns the code under the "barCode" extra.
            Bundle bundle = data.getExtras();
            String barcode = bundle.getString("barCode");
            findProductByBarcode(barcode);
        } else if (requestCode == 1 && resultCode == RESULT_OK) {

            // Request 1 takes the picture from POST_IMAGE.jpg in G.tempDir, exposed through the
            // app's ".provider" FileProvider authority so the crop activity can open it.
            File inputFile = new File(G.tempDir, "POST_IMAGE.jpg");

            Uri inputUri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext()
                    .getApplicationContext().getPackageName() + ".provider", inputFile);

            Uri outputUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop uCrop = UCrop.of(inputUri, outputUri);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(800, 800);
            // The crop activity returns here with UCrop.REQUEST_CROP, which the last branch
            // handles.
            uCrop.start(this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {

            // Request 2 receives a file path in the "picturePath" extra and crops it into a
            // PNG-format cache file.
            String selectedImage = data.getStringExtra("picturePath");
            Uri inputUri = Uri.fromFile(new File(selectedImage));
            Uri outputUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.png"));
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            UCrop uCrop = UCrop.of(inputUri, outputUri);
            uCrop.withOptions(options);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(800, 800);
            uCrop.start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // The crop output is loaded as a bitmap; an IOException here is logged, shown as an
            // error and sent as a crash report.
            final Uri resultUri = UCrop.getOutput(data);
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        getContentResolver(), resultUri);
                String path = "";
                File recPath = null;
                // The target is chosen by reference; if pendingImageView matches none of the three
                // views, recPath stays null and the method returns without writing anything.
                if (pendingImageView == logoImage) {
                    path = G.getShopLogoPath();
                    recPath = new File(path);
                    findViewById(R.id.iconLogo).setVisibility(View.GONE);
                } else if (pendingImageView == signImage) {
                    path = G.getSignPath();
                    recPath = new File(path);
                    findViewById(R.id.iconSign).setVisibility(View.GONE);
                } else if (pendingImageView == stampImage) {
                    path = G.getStampPath();
                    recPath = new File(path);
                    findViewById(R.id.iconStamp).setVisibility(View.GONE);
                }
                if (recPath == null)
                    return;
                // Creates the parent folders first so that the very first image can be written.
                recPath.getParentFile().mkdirs();
                try {
                    FileOutputStream fOut = new FileOutputStream(recPath);
                    // PNG is lossless, so the quality argument of 100 has no effect on the written
                    // file.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.close();
                    // The sign view is not given this bitmap; loadSignImage below reloads it from
                    // the sign file instead.
                    if (pendingImageView != null && pendingImageView != signImage)
                        pendingImageView.setImageBitmap(bitmap);
                    if (pendingImageView == logoImage) {
                        ((TextView) findViewById(R.id.txtLogo)).setText(getString(R.string.for_edit_log_press_image));
                        // After a new logo, the delete link and show box appear, matching what
                        // onCreate does when a logo file already exists.
                        deleteLogoText.setVisibility(View.VISIBLE);
                        showLogoCheck.setVisibility(View.VISIBLE);
                    } else if (pendingImageView == signImage) {
                        ((TextView) findViewById(R.id.txtSing)).setText(getString(R.string.for_edit_sign_press_image));
                        deleteSignText.setVisibility(View.VISIBLE);
                        showSignCheck.setVisibility(View.VISIBLE);
                        loadSignImage();
                    } else if (pendingImageView == stampImage) {
                        ((TextView) findViewById(R.id.txtStamp)).setText(getString(R.string.for_edit_stamp_press_image));
                        deleteStampText.setVisibility(View.VISIBLE);
                        showStampCheck.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e1) {
                    // A failure while writing leaves the image view unchanged and shows a generic
                    // error, without a crash report.
                    Log.i("vgrebreberber", "e1 = " + e1.getMessage());
                    AppUtils.showToastRes(R.string.error);
                }

            } catch (IOException e2) {
                Log.i("vgrebreberber", "e2 = " + e2.getMessage());
                AppUtils.showToastRes(R.string.error);
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e2);
            }
        }
    }

    /**
     * All actions that add or delete an image run only when storage permission is granted; the
     * pending target is set right after the picker or sign screen is launched.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtRight: {
                showBottomSheet();
                break;
            }
            case R.id.imgLogo: {
                // pendingImageView is set to the logo so that the later crop result writes to the
                // logo path and updates the logo widgets.
                if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
                    PopupDialogs.showImportImagePopup(this);
                    pendingImageView = logoImage;
                }
                break;
            }
            case R.id.imgSign: {
                if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
                    // The sign screen is started without a result; returnedFromSign makes onResume
                    // reload the sign when the user comes back.
                    startActivity(new Intent(getActivity(), ActivitySign.class));
                    returnedFromSign = true;
                    pendingImageView = signImage;
                }
                break;
            }
            case R.id.imgStamp: {
                if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
                    PopupDialogs.showImportImagePopup(this);
                    pendingImageView = stampImage;
                }
                break;
            }
            // Deleting removes the stored file and resets the card to its empty state: no image,
            // the add text, the icon shown, and the show checkbox hidden because there is nothing
            // to show.
            case R.id.txtDeleteLogo: {
                if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
                    logoImage.setImageDrawable(null);
                    File recPath = new File(G.getShopLogoPath());
                    recPath.delete();
                    deleteLogoText.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.txtLogo)).setText(getText(R.string.logoAdd));
                    findViewById(R.id.iconLogo).setVisibility(View.VISIBLE);
                    showLogoCheck.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.txtDeleteSign: {
                if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
                    signImage.setImageDrawable(null);
                    File recPath = new File(G.getSignPath());
                    recPath.delete();
                    deleteSignText.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.txtSing)).setText(getText(R.string.signAdd));
                    findViewById(R.id.iconSign).setVisibility(View.VISIBLE);
                    showSignCheck.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.txtDeleteStamp: {
                if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
                    stampImage.setImageDrawable(null);
                    File recPath = new File(G.getStampPath());
                    recPath.delete();
                    deleteStampText.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.txtStamp)).setText(getText(R.string.stampAdd));
                    findViewById(R.id.iconStamp).setVisibility(View.VISIBLE);
                    showStampCheck.setVisibility(View.GONE);
                }
                break;
            }
            // New rows start blank; a key of 0 and a zero count and price leave the id, count and
            // price fields empty.
            case R.id.addNewRow: {
                addProductRow(0, "", "", 0, 0);
                break;
            }
            case R.id.addNewCost: {
                addCostRow("", 0);
                break;
            }
            // The floating button saves and then opens the preview through actionSave.
            case R.id.fab: {
                prepareSave(actionSave);
                break;
            }
            default: {
                break;
            }
        }

    }

    /**
     * Builds the form. All views must be bound before any loader runs, because loadCustomerBuy and
     * loadSavedInvoice add rows and set fields whose watchers call updateTotal, and that reads the
     * tax, discount, paid, previous-debt and sum views.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_no_transparent);
        swipeRefreshLayout = findViewById(R.id.swipe);
        swipeRefreshLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
        // Intent extras default to 0, meaning no purchase, customer or saved invoice was passed.
        customerBuyId = getIntent().getLongExtra("customer_buy_id", 0);
        customerId = getIntent().getLongExtra("customer_id", 0);
        invoiceId = getIntent().getIntExtra("invoice_id", 0);
        // The inflated form replaces the refresh layout's children and pull-to-refresh is turned
        // off, so the layout only serves as a container.
        swipeRefreshLayout.removeAllViews();
        View v = getLayoutInflater().inflate(R.layout.activity_insert_invoice_info, null);
        swipeRefreshLayout.addView(v);
        swipeRefreshLayout.setEnabled(false);
        ((TextView) findViewById(R.id.txtFab)).setText(getString(R.string.ic_print));
        logoImage = findViewById(R.id.imgLogo);
        signImage = findViewById(R.id.imgSign);
        stampImage = findViewById(R.id.imgStamp);
        deleteSignText = findViewById(R.id.txtDeleteSign);
        deleteLogoText = findViewById(R.id.txtDeleteLogo);
        deleteStampText = findViewById(R.id.txtDeleteStamp);
        previousDebtField = findViewById(R.id.previousDebt);
        sumWithPreviousDebtText = findViewById(R.id.sumAllByPreviousDebt);
        previousDebtCheck = findViewById(R.id.chkPreviousDebt);

        paidField = findViewById(R.id.paid);
        offPriceField = findViewById(R.id.offPrice);
        offPercentField = findViewById(R.id.offPercent);
        stampLayout = findViewById(R.id.stampLyt);
        signLayout = findViewById(R.id.signLyt);
        logoLayout = findViewById(R.id.logoLyt);
        themeLayout = findViewById(R.id.themeLyt);
        roundNumbersField = findViewById(R.id.edtRoundNumbers);
        roundNumbersField.setSplitMode(false);
        roundNumbersField.getBtn2().setText(getString(R.string.ic_help));
        roundNumbersField.getBtn2().setVisibility(View.VISIBLE);
        roundNumbersField.getBtn2().setOnClickListener(view -> PopupDialogs.showMessageDialog(getActivity(),
                getString(R.string.help),
                getString(R.string.invoice_round_number_help)));
        // Restores the last rounding digit; the watcher below writes it back on every change.
        roundNumbersField.setText("" + OptionStore.readInt(OptionStore.invoiceRoundLastPriceKey, 0));
        previousDebtField.setSplitMode(false);

        // keeps the rounding field a single digit from 0 to 9
        roundNumbersField.getEditText().addTextChangedListener(new TextWatcher() {
            // Detaches itself while rewriting the text so its own setText calls don't re-enter it,
            // then reattaches and stores the result. Example: with previous text "3", typing 7
            // gives "37", replaceFirst removes the "3" and leaves "7". Pasting "45" into an empty
            // field strips nothing, and 45 is at least 10, so it becomes "0". A value like "00"
            // reads as 0 and is reset to one "0".
            public void afterTextChanged(Editable s) {
                roundNumbersField.getEditText().removeTextChangedListener(this);
                if (roundNumbersField.getText().length() > 0 && roundNumbersField.getLong() == 0)
                    roundNumbersField.setText("0");
                if (roundNumbersField.getText().length() > 1)
                    roundNumbersField.setText(roundNumbersField.getText().replaceFirst(previousRoundText, ""));
                if (roundNumbersField.getText().length() > 0 && roundNumbersField.getLong() == 0)
                    roundNumbersField.setText("0");
                if (roundNumbersField.getLong() >= 10)
                    roundNumbersField.setText("0");
                roundNumbersField.getEditText().addTextChangedListener(this);
                OptionStore.writeString(OptionStore.invoiceRoundLastPriceKey, "" + roundNumbersField.getLong());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not called for the watcher's own edits, since it is detached while making them,
                // so this always holds the text from before the user's edit.
                previousRoundText = roundNumbersField.getText();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        orientationGroup = findViewById(R.id.radioGroupOriation);
        paperSizeGroup = findViewById(R.id.radioGroupSize);
        ((RadioButton) findViewById(R.id.radioBtnA4)).setChecked(true);
        ((RadioButton) findViewById(R.id.radioBtnVertical)).setChecked(true);
        customerNameField = findViewById(R.id.customerName);
        customerEconomicNumberField = findViewById(R.id.customerEconomicaNumber);
        customerCodeField = findViewById(R.id.customerCodeSabt);
        customerPostalCodeField = findViewById(R.id.customerPostalCode);
        customerPhoneField = findViewById(R.id.customerPhone);
        customerAddressField = findViewById(R.id.customerAddress);

        sellerShopNameField = findViewById(R.id.sellerShopName);
        sellerEconomicaNumberField = findViewById(R.id.sellerEconomicaNumber);
        sellerCodeField = findViewById(R.id.sellerCodeSabt);
        sellerPostalCodeField = findViewById(R.id.sellerPostalCode);
        sellerPhoneField = findViewById(R.id.sellerPhone);
        sellerAddressField = findViewById(R.id.sellerAddress);
        invoiceTitleField = findViewById(R.id.invoiceTitle);
        invoiceIdField = findViewById(R.id.invoiceID);
        taxCheck = findViewById(R.id.chkTax);
        hideOffCheck = findViewById(R.id.chkHideOff);
        dateTimeField = findViewById(R.id.dateTime);
        invoiceDescField = findViewById(R.id.invoiceDesc);
        productCodeCheck = findViewById(R.id.chkProductCode);
        productInfoCheck = findViewById(R.id.chkProductInfo);
        // The product info and product code boxes start from the plain preference keys, without
        // the user name.
        productInfoCheck.setCheckedImmediately(G.getPrefs().getBoolean("chkProductInfo", false));
        productCodeCheck.setCheckedImmediately(G.getPrefs().getBoolean("chkProductCode", false));

        // A positive customerBuyId means an invoice for a recorded purchase, otherwise a
        // pre-invoice. Each kind has its own last-title key per user name, used only when it holds
        // more than one character; otherwise a default title is used, with the store name added
        // when logged in.
        if (customerBuyId > 0) {
            if (G.getPrefs().getString("lastInvoiceTitle" + AccountManager.getUserName(getActivity()), "").length() > 1) {
                invoiceTitleField.setText(G.getPrefs().getString("lastInvoiceTitle" + AccountManager.getUserName(getActivity()), ""));
            } else {
                if (AccountManager.isLoggedIn())
                    invoiceTitleField.setText(getString(R.string.sell_invoice_shop) + " " + AccountManager.getStoreName(getActivity()));
                else
                    invoiceTitleField.setText(getString(R.string.sell_invoice));
            }
        } else {
            if (G.getPrefs().getString("lastPreInvoiceTitle" + AccountManager.getUserName(getActivity()), "").length() > 1) {
                invoiceTitleField.setText(G.getPrefs().getString("lastPreInvoiceTitle" + AccountManager.getUserName(getActivity()), ""));
            } else {
                if (AccountManager.isLoggedIn())
                    invoiceTitleField.setText(getString(R.string.sell_preinvoice_shop) + " " + AccountManager.getStoreName(getActivity()));
                else
                    invoiceTitleField.setText(getString(R.string.preinvoice));
            }
        }
        stampLayout.findViewById(R.id.txtIcon).setOnClickListener(view -> {
            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.stamp_title), getString(R.string.stamp_help));
        });
        signLayout.findViewById(R.id.txtIcon).setOnClickListener(view -> {
            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.sign_title), getString(R.string.sign_help));
        });
        logoLayout.findViewById(R.id.txtIcon).setOnClickListener(view -> {
            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.logo_title), getString(R.string.logo_help));
        });
        themeLayout.findViewById(R.id.txtIcon).setOnClickListener(view -> {
            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.theme_guide), getString(R.string.theme_guide_desc));
        });

        invoiceTitleField.getEditText().setMaxLines(2);
        invoiceDescField.getEditText().setMaxLines(7);
        // The current Persian date and time is shown until a picker choice or a loaded record
        // replaces it.
        String currentDateTimeString = AppUtils.getPersianDateTime();
        dateTimeField.setText(currentDateTimeString);
        calendar = new PersianCalendar();
        dateTimeField.setOnClickListener(view -> showDatePicker(view));
        showSignCheck = findViewById(R.id.chkShowSign);

        showLogoCheck = findViewById(R.id.chkShowLogo);
        showStampCheck = findViewById(R.id.chkShowStamp);

        sumText = findViewById(R.id.sumAll).findViewById(R.id.edt);

        // Per-user seller keys are the plain key with the user name appended. When the per-user
        // value is empty, it is seeded from the plain key so that details stored under the plain
        // key carry over; for user name u, an empty sellerPhoneu is filled from sellerPhone.
        if (G.getPrefs().getString("sellerShopName" + AccountManager.getUserName(getActivity()), "").length() == 0) {
            G.getPrefs().edit().putString("sellerShopName" + AccountManager.getUserName(getActivity()), G.getPrefs().getString("sellerShopName", "")).apply();
        }
        if (G.getPrefs().getString("sellerEconomicaNumber" + AccountManager.getUserName(getActivity()), "").length() == 0) {
            G.getPrefs().edit().putString("sellerEconomicaNumber" + AccountManager.getUserName(getActivity()), G.getPrefs().getString("sellerEconomicaNumber", "")).apply();
        }
        if (G.getPrefs().getString("sellerCodeSabt" + AccountManager.getUserName(getActivity()), "").length() == 0) {
            G.getPrefs().edit().putString("sellerCodeSabt" + AccountManager.getUserName(getActivity()), G.getPrefs().getString("sellerCodeSabt", "")).apply();
        }
        if (G.getPrefs().getString("sellerPostalCode" + AccountManager.getUserName(getActivity()), "").length() == 0) {
            G.getPrefs().edit().putString("sellerPostalCode" + AccountManager.getUserName(getActivity()), G.getPrefs().getString("sellerPostalCode", "")).apply();
        }
        if (G.getPrefs().getString("sellerPhone" + AccountManager.getUserName(getActivity()), "").length() == 0) {
            G.getPrefs().edit().putString("sellerPhone" + AccountManager.getUserName(getActivity()), G.getPrefs().getString("sellerPhone", "")).apply();
        }
        if (G.getPrefs().getString("sellerAddress" + AccountManager.getUserName(getActivity()), "").length() == 0) {
            G.getPrefs().edit().putString("sellerAddress" + AccountManager.getUserName(getActivity()), G.getPrefs().getString("sellerAddress", "")).apply();
        }
        if (G.getPrefs().getString("invoiceDesc" + AccountManager.getUserName(getActivity()), "").length() == 0) {
            G.getPrefs().edit().putString("invoiceDesc" + AccountManager.getUserName(getActivity()), G.getPrefs().getString("invoiceDesc", "")).apply();
        }

        // The seller fields and the description always come from the per-user keys, which
        // saveInvoice writes back on every save.
        sellerShopNameField.setText(G.getPrefs().getString("sellerShopName" + AccountManager.getUserName(getActivity()), ""));
        sellerEconomicaNumberField.setText(G.getPrefs().getString("sellerEconomicaNumber" + AccountManager.getUserName(getActivity()), ""));
        sellerCodeField.setText(G.getPrefs().getString("sellerCodeSabt" + AccountManager.getUserName(getActivity()), ""));
        sellerPostalCodeField.setText(G.getPrefs().getString("sellerPostalCode" + AccountManager.getUserName(getActivity()), ""));
        sellerPhoneField.setText(G.getPrefs().getString("sellerPhone" + AccountManager.getUserName(getActivity()), ""));
        sellerAddressField.setText(G.getPrefs().getString("sellerAddress" + AccountManager.getUserName(getActivity()), ""));
        invoiceDescField.setText(G.getPrefs().getString("invoiceDesc" + AccountManager.getUserName(getActivity()), ""));

        logoImage.setOnClickListener(this);
        signImage.setOnClickListener(this);
        stampImage.setOnClickListener(this);
        stampImage.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        findViewById(R.id.txtRight).setOnClickListener(this);
        deleteSignText.setOnClickListener(this);
        deleteLogoText.setOnClickListener(this);
        deleteStampText.setOnClickListener(this);

        title = getString(R.string.input_invoice_informations);

        editList = new ArrayList<>();
        productsContainer = findViewById(R.id.lytList);
        productsSumText = findViewById(R.id.txtPriceAll);
        costsSumText = findViewById(R.id.txtCostAll);
        costsContainer = findViewById(R.id.lytOtherCosts);
        invoiceType = "customer_buy";
        if (paperSizeCode == 7) {
            customerPhoneField.setVisibility(View.GONE);
            customerAddressField.setVisibility(View.GONE);
        }
        productsSumText.setText(R.string.buy_list_empty_press_button);
        costsSumText.setText(R.string.cost_list_empty_press_button);

        // Each show checkbox stores its state under its own key as soon as it changes.
        showLogoCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            G.getPrefs().edit().putBoolean("showLogoInvoice", b).apply();
        });

        showSignCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            G.getPrefs().edit().putBoolean("showSignInvoice", b).apply();
        });

        showStampCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            G.getPrefs().edit().putBoolean("showStampInvoice", b).apply();
        });
        // These keys default to true, so a box is ticked when nothing has been stored yet.
        showLogoCheck.setChecked(G.getPrefs().getBoolean("showLogoInvoice", true));

        showSignCheck.setChecked(G.getPrefs().getBoolean("showSignInvoice", true));
        showStampCheck.setChecked(G.getPrefs().getBoolean("showStampInvoice", true));
        // Without storage permission none of the stored images is loaded and the image cards keep
        // their initial state.
        if (AppUtils.hasStoragePermission(getActivity())) {
            File recPath = new File(G.getShopLogoPath());
            if (recPath.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(recPath.getAbsolutePath());
                logoImage.setImageBitmap(bitmap);
                deleteLogoText.setVisibility(View.VISIBLE);
                findViewById(R.id.iconLogo).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txtLogo)).setText(R.string.for_edit_log_press_image);
                showLogoCheck.setVisibility(View.VISIBLE);
            } else {
                showLogoCheck.setVisibility(View.GONE);
            }

            // The sign file is rendered as SVG by loadSignImage rather than decoded as a bitmap.
            recPath = new File(G.getSignPath());
            if (recPath.exists()) {
                loadSignImage();
                deleteSignText.setVisibility(View.VISIBLE);
                findViewById(R.id.iconSign).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txtSing)).setText(R.string.for_edit_sign_press_image);
                showSignCheck.setVisibility(View.VISIBLE);
            } else {
                showSignCheck.setVisibility(View.GONE);
            }

            recPath = new File(G.getStampPath());
            if (recPath.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(recPath.getAbsolutePath());
                stampImage.setImageBitmap(bitmap);
                deleteStampText.setVisibility(View.VISIBLE);
                findViewById(R.id.iconStamp).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txtStamp)).setText(R.string.for_edit_stamp_press_image);
                showStampCheck.setVisibility(View.VISIBLE);
            } else {
                showStampCheck.setVisibility(View.GONE);
            }
        }

        // Paid amount and previous debt only affect the total, so their shared watcher just
        // recomputes it.
        TextWatcher textWatcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateTotal();
            }
        };

        paidField.getEditText().addTextChangedListener(textWatcher1);
        previousDebtField.getEditText().addTextChangedListener(textWatcher1);

        // Off-price watcher: recomputes the total, derives the percent from listSum and writes it
        // to the percent field while updatingOffPrice blocks the percent watcher. Example: listSum
        // 200000 and a discount of 50000 give 25. With listSum 0 the percent is 0, which avoids
        // dividing by zero. A discount of 300000 gives 150, so the percent is set to 100 and the
        // price to listSum, which runs this watcher once more with exactly 100 percent.
        offPriceField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!updatingPercent) {
                    updatingOffPrice = true;
                    double offPrice = AppUtils.getDoubleFromView(offPriceField.getEditText());
                    updateTotal();
                    double percent;
                    if (listSum > 0)
                        percent = (offPrice / listSum) * 100;
                    else
                        percent = 0;
                    if (percent > 100) {
                        offPercentField.setText("" + G.getNumberFormat().format(100));
                        offPriceField.setText("" + G.getNumberFormat().format(listSum));
                    } else {
                        if (percent == 0)
                            offPercentField.setText("0");
                        else
                            offPercentField.setText("" + G.getNumberFormat().format(percent));
                    }
                    updatingOffPrice = false;
                    updateTotal();
                }
            }
        });

        // Percent watcher: converts the percent into an amount of listSum and writes it to the
        // off-price field while updatingPercent blocks the reverse watcher. Example: 10 percent of
        // 250000 gives 25000; 120 percent would exceed listSum, so the fields are clamped to 100
        // percent and to listSum. A zero result is written as "0" rather than through the number
        // format.
        offPercentField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!updatingOffPrice) {
                    updateTotal();
                    updatingPercent = true;
                    double percent = AppUtils.getDoubleFromView(offPercentField.getEditText());
                    double offPrice = (percent / 100) * listSum;
                    if (offPrice > listSum) {
                        offPercentField.setText("" + G.getNumberFormat().format(100));
                        offPriceField.setText("" + G.getNumberFormat().format(listSum));
                    } else {
                        if (offPrice == 0)
                            offPriceField.setText("0");
                        else
                            offPriceField.setText("" + G.getNumberFormat().format(offPrice));
                    }
                    updatingPercent = false;
                    updateTotal();
                }
            }
        });

        offPriceField.setHintAndDescText(getString(R.string.off) + "( " + G.getCurrency() + " )");
        offPercentField.setHintAndDescText(getString(R.string.off) + "( " + getString(R.string.persent) + " )");
        paidField.setHintAndDescText(getString(R.string.payed) + "(" + G.getCurrency() + ")");
        findViewById(R.id.addNewCost).setOnClickListener(this);
        findViewById(R.id.addNewRow).setOnClickListener(this);

        TextView sumDesc = findViewById(R.id.sumAll).findViewById(R.id.txtDesc);
        sumDesc.setBackgroundColor(ContextCompat.getColor(this, R.color.bgVeryLight));
        sumDesc.setText(R.string.sum_all_invoice);
        // Toggling tax only changes the total; the hide-off box only stores its state under
        // hideOffWhenZero.
        taxCheck.setOnCheckedChangeListener((compoundButton, b) -> updateTotal());
        hideOffCheck.setCheckedImmediately(G.getPrefs().getBoolean("hideOffWhenZero", false));
        hideOffCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            G.getPrefs().edit().putBoolean("hideOffWhenZero", b).apply();
        });
        // Checking shows the debt section and writes previousDebtValue into the debt field, whose
        // watcher refreshes the sum with debt; unchecking hides the section and empties the field.
        previousDebtCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            updateTotal();
            findViewById(R.id.lytPreviousDebt).setVisibility(b ? View.VISIBLE : View.GONE);

            previousDebtField.getEditText().requestFocus();
            if (b)
                previousDebtField.setText(Html.fromHtml(G.getNumberFormat().format(previousDebtValue)));
            else
                previousDebtField.setText("");
        });
        // Only one source fills the form: a purchase first, else a saved invoice, else a customer
        // record; with none of them the form keeps its defaults.
        if (customerBuyId > 0) {
            loadCustomerBuy(customerBuyId);
        } else if (invoiceId > 0) {
            loadSavedInvoice(invoiceId);
        } else {
            if (customerId > 0) {
                loadCustomer();
            }
        }
        // Runs for every form that is not a saved invoice, purchase invoices included: it adds one
        // cost row with an empty price for each stored cost title and restores the last
        // orientation and paper size.
        if (invoiceId == 0) {//create new invoice

            // The stored titles are those whose cost row checkbox was ticked when an earlier
            // invoice was saved.
            ArrayList<String> extraValues = ExtraDataTable.loadValues();
            for (String title : extraValues) {
                addCostRow(title, 0);
            }

            boolean isVerticalMode = G.getPrefs().getBoolean("isVerticalMode", true);

            RadioButton radioB5 = findViewById(R.id.radioBtnVertical);
            RadioButton radioA4 = findViewById(R.id.radioBtnHorizontal);

            if (isVerticalMode) {
                radioB5.setChecked(true);
            } else
                radioA4.setChecked(true);
            // The last paper size defaults to A4. Mini also switches to the compact layout here,
            // because the radio listener is not attached yet and would not do it.
            String lastTemplate = G.getPrefs().getString("lastSelectedPaperSize", "A4");
            RadioButton radioA45 = findViewById(R.id.radioBtnA4);
            RadioButton radioA55 = findViewById(R.id.radioBtnA5);
            RadioButton radioB55 = findViewById(R.id.radioBtnB5);
            RadioButton radioB5Mini = findViewById(R.id.radioBtnMini);

            switch (lastTemplate) {
                case "A4":
                    radioA45.setChecked(true);
                    break;
                case "A5":
                    radioA55.setChecked(true);
                    break;
                case "B5":
                    radioB55.setChecked(true);
                    break;
                case "Mini":
                    radioB5Mini.setChecked(true);
                    setSellerSectionVisible(true);
                    orientationGroup.setVisibility(View.INVISIBLE);
                    break;
            }

        }
        // Attached after the initial radio choices, so those choices don't trigger it. From here
        // on Mini switches to the compact layout and hides the orientation choices, and the other
        // sizes restore the full layout.
        paperSizeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioBtnA4:
                case R.id.radioBtnA5:
                case R.id.radioBtnB5:
                    orientationGroup.setVisibility(View.VISIBLE);
                    setSellerSectionVisible(false);
                    break;
                case R.id.radioBtnMini:
                    setSellerSectionVisible(true);
                    orientationGroup.setVisibility(View.INVISIBLE);
                    break;
            }
        });
        // Themes load last, then one more updateTotal brings the sum in line with everything
        // loaded above.
        loadThemes();
        updateTotal();
    }

    /**
     * Adds a cost row at the top of the cost list, registers its price field in costRows and hooks
     * its watchers, so each price edit calls updateCostSum. A zero price leaves the field empty so
     * the hint shows, and a positive one is written formatted. The row's checkbox, which makes
     * saveInvoice remember the title for new invoices, appears only once the title has text.
     */
    void addCostRow(String title, double price) {
        View v = getLayoutInflater().inflate(R.layout.more_cost_single, null);
        new InputFieldBuilder().bindView(getActivity(), v);
        TextView edt = v.findViewById(R.id.edt);
        EditText edtPrice = v.findViewById(R.id.edtPrice);
        new InputFieldBuilder().bindTextFormatter(edtPrice);
        edtPrice.setHint(Html.fromHtml("<small>" + getString(R.string.cost_price) + "(" + G.getCurrency() + ")" + "</small>"));
        TextView desc = v.findViewById(R.id.txtDesc);
        TextView num = v.findViewById(R.id.txtRow);
        desc.setBackgroundColor(ContextCompat.getColor(this, R.color.bgVeryLight));
        v.setBackgroundColor(ContextCompat.getColor(this, R.color.bgVeryLight));
        // Cost rows are numbered in creation order and the count never decreases.
        costRowCount++;
        num.setText("" + costRowCount);
        AppUtils.applyFontsRecursive((ViewGroup) v);
        if (productsContainer.getChildCount() == 3)
            costsSumText.setText("");
        if (price == 0)
            edtPrice.setText("");
        else
            edtPrice.setText("" + G.getNumberFormat().format(price));
        // Added at index 0, so the newest row is on top; saveInvoice walks the children backwards
        // to get creation order.
        costsContainer.addView(v, 0);
        CheckBox chk = v.findViewById(R.id.chk);
        desc.setText(R.string.cost_title);
        edt.setHint(R.string.cost_title);
        edt.setSingleLine();
        if (price > 0)
            edtPrice.setText("" + G.getNumberFormat().format(price));
        // The title is set before its watcher is attached, so a prefilled title leaves the
        // checkbox hidden until the user edits it.
        edt.setText(title);
        chk.setVisibility(View.GONE);
        InvoiceRow td = new InvoiceRow();
        td.price = edtPrice;
        costRows.add(td);
        edt.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                if (edt.getText().toString().length() == 0)
                    chk.setVisibility(View.GONE);
                else
                    chk.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        edtPrice.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                updateCostSum();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });
        // Clearing empties the title and price but keeps the row and its entry in costRows.
        v.findViewById(R.id.txtClear).setOnClickListener(v1 -> {
            edt.setText("");
            edtPrice.setText("");
            updateCostSum();
        });
        edt.requestFocus();
        updateCostSum();
    }

    /**
     * Rebuilds costSum from scratch over all cost price fields, shows it only when it is positive
     * and then refreshes the total. Example: prices 15000 and 5000 give 20000.
     */
    void updateCostSum() {
        costSum = 0;
        for (InvoiceRow tableData : costRows) {
            double price = AppUtils.getDoubleFromView(tableData.price);
            costSum += price;
        }
        costsSumText.setText(costSum > 0 ? Html.fromHtml(getString(R.string.cost_sum) + " : <b>" + G.getNumberFormat().format(costSum) + "</b> " + G.getCurrency()) : "");
        updateTotal();
    }

    /**
     * Rebuilds listSum as the sum of count times price, taking an empty count as 1, while a typed
     * count of 0 adds nothing. Example: a row with no count at 5000 plus a row of 3 at 2000 gives
     * 5000 + 6000 = 11000.
     */
    void updateProductSum() {
        listSum = 0;
        for (InvoiceRow tableData : productRows) {
            double count = AppUtils.getDoubleFromView(tableData.count);
            double price = AppUtils.getDoubleFromView(tableData.price);
            if (tableData.count.getText().toString().length() == 0)
                count = 1;
            listSum += count * price;
        }
        productsSumText.setText(listSum > 0 ? Html.fromHtml(getString(R.string.list_sum) + " : <b>" + G.getNumberFormat().format(listSum) + "</b> " + G.getCurrency()) : "");
        updateTotal();
    }

    /**
     * The subtotal is costSum plus listSum, and the discount and paid amounts are passed in as
     * negative terms. Example: listSum 100000 and costSum 20000 with tax on give 120000 + 9000 =
     * 129000 before the discount and payment are taken off. A negative result shows a warning text
     * instead of an amount.
     */
    void updateTotal() {
        boolean isTax = taxCheck.isChecked();
        double subtotal = getSubtotal();
        // 9% tax applies to the product list only
        double totalSum = AppUtils.addThreeDecimals(isTax ? subtotal + listSum * 9 / 100 : subtotal,
                -offPriceField.getDouble(), -paidField.getDouble());
        if (totalSum >= 0) {
            sumText.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(totalSum) + "</b> " + G.getCurrency()));
            findViewById(R.id.sumAll).findViewById(R.id.txtDesc).setVisibility(View.VISIBLE);
        } else if (totalSum < 0) {
            sumText.setText(R.string.last_price_minus_please_check);
        } else {
            // Reached only when totalSum is NaN, since any other double is either at least 0 or
            // below it.
            findViewById(R.id.sumAll).findViewById(R.id.txtDesc).setVisibility(View.GONE);
            sumText.setHint(R.string.all_sum);
        }
        // The sum with previous debt is refreshed only while its box is checked; otherwise it
        // keeps its last text.
        if (previousDebtCheck.isChecked())
            sumWithPreviousDebtText.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(AppUtils.addDecimals(totalSum, previousDebtField.getDouble())) + "</b> " + G.getCurrency()));
    }

    /**
     * Passing true gives the compact layout used for Mini paper. It hides the seller card, most
     * customer fields, the product info, product code and tax boxes, and the sign, theme and stamp
     * cards, keeping only the logo card; false shows them all again.
     */
    void setSellerSectionVisible(boolean b) {
        if (b) {
            findViewById(R.id.sellerCardView).setVisibility(View.GONE);
            customerEconomicNumberField.setVisibility(View.GONE);
            customerCodeField.setVisibility(View.GONE);
            customerPostalCodeField.setVisibility(View.GONE);
            customerAddressField.setVisibility(View.GONE);
            customerPostalCodeField.setVisibility(View.GONE);
            productInfoCheck.setVisibility(View.GONE);
            productCodeCheck.setVisibility(View.GONE);
            taxCheck.setVisibility(View.GONE);

            findViewById(R.id.logoCardView).setVisibility(View.VISIBLE);
            findViewById(R.id.signCardView).setVisibility(View.GONE);
            findViewById(R.id.themeCardView).setVisibility(View.GONE);
            findViewById(R.id.stampCardView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sellerCardView).setVisibility(View.VISIBLE);
            customerEconomicNumberField.setVisibility(View.VISIBLE);
            customerCodeField.setVisibility(View.VISIBLE);
            customerPostalCodeField.setVisibility(View.VISIBLE);
            customerAddressField.setVisibility(View.VISIBLE);
            customerPostalCodeField.setVisibility(View.VISIBLE);
            productInfoCheck.setVisibility(View.VISIBLE);
            productCodeCheck.setVisibility(View.VISIBLE);
            taxCheck.setVisibility(View.VISIBLE);

            findViewById(R.id.logoCardView).setVisibility(View.VISIBLE);
            findViewById(R.id.signCardView).setVisibility(View.VISIBLE);
            findViewById(R.id.themeCardView).setVisibility(View.VISIBLE);
            findViewById(R.id.stampCardView).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Adds a product row at the top of the list, registers its count and price fields in
     * productRows, and wires autocomplete, the product picker, barcode scan and the clear action.
     * key, count and productPrice fill the id, count and price fields only when positive.
     */
    void addProductRow(long key, String productName, String unit, double count, double productPrice) {
        View v = getLayoutInflater().inflate(R.layout.popup_add_product_single, null);
        new InputFieldBuilder().bindView(getActivity(), v);
        AutoCompleteTextView edt = v.findViewById(R.id.edt);
        TextView edtId = v.findViewById(R.id.txtId);
        EditText edtCount = v.findViewById(R.id.edtCount);
        EditText edtPrice = v.findViewById(R.id.edtPrice);
        new InputFieldBuilder().bindTextFormatter(edtPrice);
        new InputFieldBuilder().bindTextFormatter(edtCount);
        edtPrice.setHint(Html.fromHtml("<small>" + getString(R.string.unit_price) + "(" + G.getCurrency() + ")" + "</small>"));
        TextView scanBarcodeTextView = v.findViewById(R.id.txtBtn2);
        TextView clearText = v.findViewById(R.id.txtClear);
        v.findViewById(R.id.chkUpdatePrice).setVisibility(View.GONE);
        // The autocomplete threshold grows with the number of products: below 70 it is 0, below
        // 200 it is 1 and below 400 it is 2, while at 400 or more the widget's own threshold is
        // kept. Example: 150 products give 1.
        long productSize = ProductUtils.getProductNames().size();
        if (productSize < 70) {
            edt.setThreshold(0);
        } else if (productSize < 200) {
            edt.setThreshold(1);
        } else if (productSize < 400) {
            edt.setThreshold(2);
        }
        View editPriceImg = v.findViewById(R.id.txtBtn3);
        TextView desc = v.findViewById(R.id.txtDesc);
        TextView num = v.findViewById(R.id.txtRow);
        desc.setBackgroundColor(ContextCompat.getColor(this, R.color.bgVeryLight));
        v.setBackgroundColor(ContextCompat.getColor(this, R.color.bgVeryLight));
        productRowCount++;
        num.setText("" + productRowCount);
        AppUtils.applyFontsRecursive((ViewGroup) v);
        if (productsContainer.getChildCount() == 3)
            productsSumText.setText("");
        productsContainer.addView(v, 0);
        if (key > 0)
            edtId.setText("" + key);
        CheckBox chk = v.findViewById(R.id.chk);
        edtCount.setHint(R.string.tedad);
        desc.setText(R.string.product_name);
        edt.setHint(R.string.product_name);
        edt.setSingleLine();
        if (count > 0)
            edtCount.setText("" + G.getNumberFormat().format(count));
        if (productPrice > 0)
            edtPrice.setText("" + G.getNumberFormat().format(productPrice));
        edt.setText(productName);
        // An empty name shows the barcode button and a filled one shows the clear button; the name
        // watcher keeps this in step as the text changes.
        if (productName.length() == 0) {
            scanBarcodeTextView.setVisibility(View.VISIBLE);
            clearText.setVisibility(View.GONE);
        } else {
            scanBarcodeTextView.setVisibility(View.GONE);
            clearText.setVisibility(View.VISIBLE);
        }
        // The name is set before its watcher is attached, so a prefilled row keeps the
        // add-as-product checkbox hidden.
        chk.setVisibility(View.GONE);
        InvoiceRow productRow = new InvoiceRow();

        productRow.count = edtCount;
        productRow.price = edtPrice;
        productRows.add(productRow);
        // Suggestions come from ProductUtils items in the drop_down_text_view layout; the
        // item click handler below reads the product id from that layout's txtId view.
        edt.setAdapter(new ObjectAutoCompleteAdapter(this, R.layout.drop_down_text_view, R.id.textAutoComplete, ProductUtils.getProductItems()));
        // When the typed name is not a known product, the add-as-product checkbox appears for
        // users who are not marketers or who have some product insert access; ticking it makes
        // saveInvoice insert the product. A known name hides and unticks the box.
        edt.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                String text = edt.getText().toString();
                if (text.length() > 0) {
                    scanBarcodeTextView.setVisibility(View.GONE);
                    clearText.setVisibility(View.VISIBLE);
                } else {
                    clearText.setVisibility(View.GONE);
                    scanBarcodeTextView.setVisibility(View.VISIBLE);
                }
                if (text.length() == 0) {
                    chk.setVisibility(View.GONE);
                    return;
                }
                if (ProductUtils.getProductNames().contains(text)) {
                    chk.setVisibility(View.GONE);
                    chk.setChecked(false);
                } else {
                    boolean adminLevelStorage = !AccountManager.isMarketer(ActivityAddInvoiceInfo.this.getActivity())
                            || PermissionFlags.getPermissionState(PermissionFlags.ADD_PRODUCT) != PermissionFlags.DENIED;
                    if (adminLevelStorage) {
                        chk.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });


        // One watcher serves both count and price, so any change reruns updateProductSum over all
        // rows.
        SimpleTextWatcher priceChangeWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                updateProductSum();

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        };
        editPriceImg.setVisibility(View.VISIBLE);

        // Opens the product selector; the chosen product fills the name, id and price, the price
        // being the buy price for seller_buy, the sell price for customer_buy, and 0 for any other
        // invoiceType.
        editPriceImg.setOnClickListener(v1 -> {
            new SelectLauncher().openSelectList(this, "product").setSingleListener(selectedItemId -> {

                long productId = selectedItemId;
                edt.setText(ProductUtils.getProductName(productId));
                edtId.setText("" + productId);
                double sellPrice = 0;
                if (invoiceType.equals("seller_buy"))
                    sellPrice = ProductUtils.getBuyPrice("" + productId);
                else if (invoiceType.equals("customer_buy"))
                    sellPrice = ProductUtils.getSellPrice("" + productId);

                edtPrice.setText(G.getNumberFormat().format(sellPrice));

            });
        });
        edtPrice.addTextChangedListener(priceChangeWatcher);
        edtCount.addTextChangedListener(priceChangeWatcher);
        // Takes the id from the picked suggestion and falls back to a lookup by name when that id
        // parses as 0. The price is filled only if the product exists, then focus moves to the
        // count.
        edt.setOnItemClickListener((parent, view, position, id) -> {
            long productId = AppUtils.parseLongSafe(((TextView) view.findViewById(R.id.txtId)).getText().toString());

            if (productId == 0)
                productId = ProductUtils.findProductIdByName(edt.getText().toString());
            edtId.setText("" + productId);
            if (ProductUtils.hasProduct("" + productId)) {
                double sellPrice = 0;
                if (invoiceType.equals("seller_buy"))
                    sellPrice = ProductUtils.getBuyPrice("" + productId);
                else if (invoiceType.equals("customer_buy"))
                    sellPrice = ProductUtils.getSellPrice("" + productId);

                edtPrice.setText(G.getNumberFormat().format(sellPrice));
            }

            edtCount.requestFocus();

        });
        // Clearing empties the name, count and price; the row stays, and the count and price
        // watcher updates the sum.
        v.findViewById(R.id.txtClear).setOnClickListener(v1 -> {
            edt.setText("");
            edtCount.setText("");
            edtPrice.setText("");
        });
        scanBarcodeTextView.setText(getString(R.string.ic_barcode));
        // The scan button needs camera permission; the row is remembered in pendingBarcodeRow so
        // the result, which arrives in onActivityResult, fills this row.
        scanBarcodeTextView.setOnClickListener(v1 -> {
            if (AppUtils.checkCameraPermission(this)) {
                Intent i = new Intent(this, ActivityBarCodeScaner.class);
                startActivityForResult(i, 45);
                pendingBarcodeRow = v;
            }
        });
        edt.requestFocus();
        updateProductSum();
    }

    /**
     * Looks up a scanned code and fills the pending row's name and sell price. A null pending row
     * is reported with a toast and nothing is filled. With several matches each overwrites the
     * previous one, so the last cursor row wins; with none the user sees a no-item toast.
     */
    void findProductByBarcode(String barcode) {

        if (pendingBarcodeRow == null) {
            AppUtils.showToastRes(R.string.memory_low);
            return;
        }

        AutoCompleteTextView edt = pendingBarcodeRow.findViewById(R.id.edt);
        EditText edtPrice = pendingBarcodeRow.findViewById(R.id.edtPrice);
        ArrayList<String> barcodeCol = ProductUtils.getBarcodeColumns();
        // the barcode is matched against every barcode column
        String q = "SELECT * FROM product WHERE ";
        String[] args = new String[barcodeCol.size()];
        int index = 0;
        // Builds one "col = ?" clause per column joined by OR, binding the same code to each.
        // Example: columns barcode and barcode2 give "SELECT * FROM product WHERE barcode = ? OR
        // barcode2 = ?;" once the trailing " OR " (four characters) is cut off.
        for (String col : barcodeCol) {
            q = q + col + " = ? OR ";
            args[index++] = String.valueOf(barcode);
        }
        q = q.substring(0, q.length() - 4) + ";";
        // The code is passed as bound arguments, so it never becomes part of the SQL text.
        Cursor cursor = G.getDatabase().rawQuery(q, args);
        while (cursor.moveToNext()) {
            String name = AppUtils.getStringColumn(cursor, "name");
            edt.setText(name);
            double sellPrice = AppUtils.getDoubleColumn(cursor, "sell_price");
            edtPrice.setText(G.getNumberFormat().format(sellPrice));
        }
        if (cursor.getCount() > 0) {
            edt.dismissDropDown();
        } else {
            AppUtils.showToastRes(R.string.no_item_found);
        }
        cursor.close();
    }

    double getSubtotal() {
        return costSum + listSum;
    }

    /**
     * Gathers the rows and settings into one JSON invoice and inserts or updates it; it runs on
     * the background runner started by prepareSave. A validation failure shows a toast and returns
     * before invoiceSaved is set, so onSaveFinished does nothing, though products ticked for
     * insertion in rows already read may have been written by then.
     */
    void saveInvoice() {

        ArrayList<String[]> productItems = new ArrayList<>();
        // Walks the children from last to first; rows are inserted at index 0, so this gives
        // creation order. An empty count is saved as 1 and rows without a name are skipped.
        for (int i = productsContainer.getChildCount() - 1; i >= 0; i--) {
            ViewGroup v = (ViewGroup) productsContainer.getChildAt(i);
            String name = ((EditText) v.findViewById(R.id.edt)).getText().toString();
            double price = AppUtils.getDoubleFromView((TextView) v.findViewById(R.id.edtPrice));
            double count = AppUtils.getDoubleFromView((TextView) v.findViewById(R.id.edtCount));
            long pId = AppUtils.getLongFromView((TextView) v.findViewById(R.id.txtId));
            boolean isChecked = ((CheckBox) v.findViewById(R.id.chk)).isChecked();
            if (((EditText) v.findViewById(R.id.edtCount)).getText().length() == 0) {
                count = 1;
            }
            if (name.length() != 0) {
                if (price > 0 && count > 0 && name.length() == 0) {
                    AppUtils.showToastRes(R.string.product_name_not_insert);
                    return;
                }
                if (price > 0 && count == 0) {
                    AppUtils.showToastRes(R.string.product_count_not_insert);
                    return;
                }

                // Each product is stored as strings in the order name, price, count, product id;
                // loadSavedInvoice reads them back in that order.
                productItems.add(new String[]{name, "" + price, "" + count, "" + pId});
                // Only the name and sell price are written for the new product.
                if (isChecked && !ProductUtils.getProductNames().contains(name)) {
                    ArrayList<NameValueItem> values = new ArrayList<>();
                    values.add(new NameValueItem("name", name));
                    values.add(new NameValueItem("sell_price", "" + price));
                    RecordWriter.insertRecord("product", values, true);
                }
            }
        }
        // Remembers the title as the default for this user's next invoice or pre-invoice, but only
        // when it has more than one character.
        if (customerBuyId > 0) {
            if (invoiceTitleField.getText().length() > 1) {
                G.getPrefs().edit().putString("lastInvoiceTitle" + AccountManager.getUserName(getActivity()), invoiceTitleField.getText()).apply();

            }
        } else {
            if (invoiceTitleField.getText().length() > 1) {
                G.getPrefs().edit().putString("lastPreInvoiceTitle" + AccountManager.getUserName(getActivity()), invoiceTitleField.getText()).apply();

            }

        }

        ArrayList<String[]> costItems = new ArrayList<>();
        for (int i = costsContainer.getChildCount() - 1; i >= 0; i--) {
            ViewGroup v = (ViewGroup) costsContainer.getChildAt(i);
            String name = ((EditText) v.findViewById(R.id.edt)).getText().toString();
            double price = AppUtils.getDoubleFromView((TextView) v.findViewById(R.id.edtPrice));
            boolean isChecked = ((CheckBox) v.findViewById(R.id.chk)).isChecked();
            // A cost with a price needs a title. Rows without a price are left out of the invoice,
            // but a ticked title is still added to the stored cost titles.
            if (price > 0 && name.length() == 0) {
                AppUtils.showToastRes(R.string.cost_title_not_insert);
                return;
            }
            if (price > 0)
                costItems.add(new String[]{name, "" + price});
            if (isChecked)
                ExtraDataTable.addValue(name);
        }


        // The orientation is stored for the next new invoice; with no radio checked it stays
        // vertical and nothing is stored.
        boolean isVerticalMode = true;
        int selectedId = orientationGroup.getCheckedRadioButtonId();
        switch (selectedId) {
            case R.id.radioBtnHorizontal:
                isVerticalMode = false;
                G.getPrefs().edit().putBoolean("isVerticalMode", false).apply();
                break;

            case R.id.radioBtnVertical:
                isVerticalMode = true;
                G.getPrefs().edit().putBoolean("isVerticalMode", true).apply();
                break;
        }


        // paper size codes: A4 1/2, A5 3/4, B5 5/6 (horizontal/vertical), mini 7
        selectedId = paperSizeGroup.getCheckedRadioButtonId();
        // Example: A5 with horizontal orientation gives 3. With no size checked, paperSizeCode
        // keeps its previous value.
        switch (selectedId) {
            case R.id.radioBtnA4:

                G.getPrefs().edit().putString("lastSelectedPaperSize", "A4").apply();
                if (isVerticalMode) {
                    paperSizeCode = 2;
                } else {
                    paperSizeCode = 1;
                }
                break;

            case R.id.radioBtnA5:
                G.getPrefs().edit().putString("lastSelectedPaperSize", "A5").apply();
                if (isVerticalMode) {
                    paperSizeCode = 4;
                } else {
                    paperSizeCode = 3;
                }

                break;
            case R.id.radioBtnB5:
                G.getPrefs().edit().putString("lastSelectedPaperSize", "B5").apply();
                if (isVerticalMode) {
                    paperSizeCode = 6;
                } else {
                    paperSizeCode = 5;
                }

                break;
            case R.id.radioBtnMini:

                G.getPrefs().edit().putString("lastSelectedPaperSize", "Mini").apply();
                paperSizeCode = 7;
                break;
        }
        // A failed put is only printed; the invoice is still saved with whatever keys were
        // written.
        JSONObject customerJson = new JSONObject();
        try {
            customerJson.put(InvoiceJson.CUSTOMER_NAME, customerNameField.getText());
            customerJson.put(InvoiceJson.CUSTOMER_PHONE, customerPhoneField.getText());
            customerJson.put(InvoiceJson.CUSTOMER_ADDRESS, customerAddressField.getText());
            customerJson.put(InvoiceJson.CUSTOMER_ECONOMIC_NUMBER, customerEconomicNumberField.getText());
            customerJson.put(InvoiceJson.CUSTOMER_CODE_SABT, customerCodeField.getText());
            customerJson.put(InvoiceJson.CUSTOMER_POSTAL_CODE, customerPostalCodeField.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject sellerJson = new JSONObject();
        try {
            sellerJson.put(InvoiceJson.SELLER_SHOP_NAME, sellerShopNameField.getText());
            sellerJson.put(InvoiceJson.SELLER_PHONE, sellerPhoneField.getText());
            sellerJson.put(InvoiceJson.SELLER_ADDRESS, sellerAddressField.getText());
            sellerJson.put(InvoiceJson.SELLER_ECONOMIC_NUMBER, sellerEconomicaNumberField.getText());
            sellerJson.put(InvoiceJson.SELLER_CODE_SABT, sellerCodeField.getText());
            sellerJson.put(InvoiceJson.SELLER_POSTAL_CODE, sellerPostalCodeField.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Seller details, the description and the two product boxes go to per-user keys so the
        // next form starts with them.
        G.getPrefs().edit().putString("sellerShopName" + AccountManager.getUserName(getActivity()), sellerShopNameField.getText()).apply();
        G.getPrefs().edit().putString("sellerPhone" + AccountManager.getUserName(getActivity()), sellerPhoneField.getText()).apply();
        G.getPrefs().edit().putString("sellerAddress" + AccountManager.getUserName(getActivity()), sellerAddressField.getText()).apply();
        G.getPrefs().edit().putString("sellerPostalCode" + AccountManager.getUserName(getActivity()), sellerPostalCodeField.getText()).apply();
        G.getPrefs().edit().putString("sellerCodeSabt" + AccountManager.getUserName(getActivity()), sellerCodeField.getText()).apply();
        G.getPrefs().edit().putString("sellerEconomicaNumber" + AccountManager.getUserName(getActivity()), sellerEconomicaNumberField.getText()).apply();
        G.getPrefs().edit().putString("invoiceDesc" + AccountManager.getUserName(getActivity()), invoiceDescField.getText()).apply();
        G.getPrefs().edit().putBoolean("chkProductInfo" + AccountManager.getUserName(getActivity()), productInfoCheck.isChecked()).apply();
        G.getPrefs().edit().putBoolean("chkProductCode" + AccountManager.getUserName(getActivity()), productCodeCheck.isChecked()).apply();


        JSONObject invoiceJson = new JSONObject();
        try {
            invoiceJson.put(InvoiceJson.TITLE, invoiceTitleField.getText());
            invoiceJson.put(InvoiceJson.DATE_TIME, dateTimeField.getText());
            // Amounts here are stored as numbers, while the product and cost row values are
            // strings.
            invoiceJson.put(InvoiceJson.PAID, paidField.getDouble());
            invoiceJson.put(InvoiceJson.OFF_PRICE, offPriceField.getDouble());
            invoiceJson.put(InvoiceJson.TAX, taxCheck.isChecked());
            invoiceJson.put(InvoiceJson.PREVIOUS_DEBT, previousDebtField.getDouble());
            invoiceJson.put(InvoiceJson.INVOICE_NUMBER, invoiceIdField.getText());
            invoiceJson.put(InvoiceJson.DESCRIPTION, invoiceDescField.getText());
            invoiceJson.put(InvoiceJson.PAPER_SIZE, paperSizeCode);
            invoiceJson.put(InvoiceJson.PRODUCT_CODE, productCodeCheck.isChecked());
            invoiceJson.put(InvoiceJson.PRODUCT_INFO, productInfoCheck.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The invoice object nests the seller, customer and invoice sections and holds the product
        // and cost rows as arrays of arrays.
        JSONObject invoice = new JSONObject();
        try {
            invoice.put(InvoiceJson.SELLER, sellerJson);
            invoice.put(InvoiceJson.CUSTOMER, customerJson);
            invoice.put(InvoiceJson.INVOICE, invoiceJson);
            JSONArray jsonArray = new JSONArray(productItems);
            if (jsonArray.toString().contains("Ljava.lang.String")) {
                // the String[] rows were serialised as object references, so the rows are written by hand
                String items = "[", row;
                // Each row becomes ["name","price","count","id"], and the trailing comma after the
                // last row is replaced by the closing bracket.
                for (String[] strings : productItems) {
                    row = "[\"";
                    row += strings[0] + "\",";//title
                    row += "\"" + strings[1] + "\",";//price
                    row += "\"" + strings[2] + "\",";//count
                    row += "\"" + strings[3] + "\"],";//p_id
                    items += row;
                }
                items = items.substring(0, items.length() - 1) + "]";
                invoice.put(InvoiceJson.PRODUCTS, new JSONArray(items));
            } else
                invoice.put(InvoiceJson.PRODUCTS, jsonArray);
            // Cost rows are passed to JSONArray directly as string arrays, without the check used
            // for products.
            invoice.put(InvoiceJson.COSTS, new JSONArray(costItems));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (invoiceId > 0) {//editing existing invoice
            InvoiceJson.updateInvoice(invoice, invoiceId, invoiceTitle);
            savedInvoiceId = invoiceId;
        } else {//insert new invoice
            // The new id is kept in invoiceId so that a later save from this screen updates the
            // same record.
            invoiceId = InvoiceJson.insertInvoice(invoice, invoiceTitle);
            savedInvoiceId = invoiceId;
        }
        invoiceSaved = true;
    }

    /**
     * Fills the form from a recorded purchase: its product list, discount and payments, the
     * customer's contact fields, and a previous debt worked out from the customer's balance.
     */
    void loadCustomerBuy(long customerBuyId) {
// Raw query
        Cursor cursor = G.getDatabase().rawQuery("select * from customer_buy where remove = 0 AND customer_buy_id = '" + customerBuyId + "';", null);

        String customerBuyDate = "";
        String customerBuyTime = "";
        String customerList = "";
        String chequeId = "";
        double buy = 0, pay = 0, offs = 0;
        String customerName = "";
        long customerId = 0;
        // If several rows match, the values of the last one are kept; with none, every value stays
        // at its empty default and customerId stays 0.
        while (cursor.moveToNext()) {
            // Use the cursor to process a row in the database.
            customerId = AppUtils.getLongColumn(cursor, "customer_id");
            AppUtils.getIntColumn(cursor, "id");
            customerName = AppUtils.getStringColumn(cursor, "name");
            buy = AppUtils.getDoubleColumn(cursor, "buy");
            pay = AppUtils.getDoubleColumn(cursor, "pay");
            offs = AppUtils.getDoubleColumn(cursor, "offs");
            customerBuyDate = AppUtils.getStringColumn(cursor, "customer_buy_date");
            customerBuyTime = AppUtils.getStringColumn(cursor, "customer_buy_time");
            customerList = AppUtils.getStringColumn(cursor, "customer_shoping_list");
            chequeId = AppUtils.getStringColumn(cursor, "cheque");
            AppUtils.getStringColumn(cursor, "insert_by_user");
        }

        cursor.close();
        // A non-empty name from the customer record takes precedence over the name stored on the
        // purchase.
        String saveName = CustomerData.getCustomerName(customerId);
        if (saveName.length() > 0)
            customerName = saveName;
        // The shopping list is an array of arrays in the order product id, name, count, price,
        // unlike saved invoice rows. A parse error stops adding rows at that point and keeps the
        // rows already added.
        if (customerList != null && customerList.length() > 0) {
            try {
                JSONArray arr = new JSONArray(customerList);
                for (int i = 0; i < arr.length(); i++) {
                    JSONArray task = arr.getJSONArray(i);
                    long productId = AppUtils.getLongFromArray(task, 0);
                    String name = AppUtils.getTrimmedString(task, 1);
                    double count = AppUtils.getDoubleFromArray(task, 2);
                    double price = AppUtils.getDoubleFromArray(task, 3);
                    addProductRow(productId, name, ProductUtils.getUnit("" + productId), count, price);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This purchase's cheques whose passed status is anything but 3 count as paid; their sum
        // goes into the paid field and into the previous-debt terms.
        ArrayList<String> chequeIds = ChequeDao.getExistingIds(chequeId);
        double chequePayedSum = 0;
        for (String id : chequeIds) {

            if (ChequeDao.getPassedStatus(id) != 3) {
                chequePayedSum += ChequeDao.getPriceByStringId(id);
            }

        }
        double previousDebt;// customer balance without this invoice's buy, payments, discount and cheques
        // Terms as passed: buy is subtracted, pay and offs are added, the customer's pending
        // cheques are subtracted, and the paid cheques of this purchase are added.
        previousDebt = AppUtils.addSixDecimals(CustomerData.getCustomerBalance(customerId),
                -buy,
                pay,
                offs,
                -ChequeDao.getPendingSumForCustomer("" + customerId),
                chequePayedSum);
        // When the customer is linked to a seller, that seller's cheque-adjusted balance is
        // subtracted as well.
        long sellerId = CustomerData.getConnectedSeller(customerId);
        if (sellerId > 0) {
            previousDebt = AppUtils.addDecimals(previousDebt, -SellerDb.getChequeAdjustedBalance(sellerId));
        }
        previousDebtValue = previousDebt;
        // The purchase id is used as the invoice number.
        invoiceIdField.setText("" + customerBuyId);
        // Appended rather than set, so it adds to whatever the name field already holds.
        customerNameField.getEditText().append(customerName);
        dateTimeField.setText(customerBuyDate + " - " + customerBuyTime);
        // Set after the product rows, so the discount watcher computes its percent against the
        // loaded listSum.
        offPriceField.setText("" + G.getNumberFormat().format(offs));
        paidField.setText("" + G.getNumberFormat().format(AppUtils.addDecimals(pay, chequePayedSum)));

        // Only the phone, address and postal code come from the customer record here.
        cursor = G.getDatabase().rawQuery("select * from customer where remove = 0 AND customer_id = '" + customerId + "';", null);


        while (cursor.moveToNext()) {
            String customerPhone = AppUtils.getStringColumn(cursor, "phone");
            String customerAddress = AppUtils.getStringColumn(cursor, "address");
            String customerCodePost = AppUtils.getStringColumn(cursor, "code_post");

            customerPhoneField.setText(customerPhone);
            customerAddressField.setText(customerAddress);
            customerPostalCodeField.setText(customerCodePost);
        }
        cursor.close();
    }

    /**
     * Fills the form from a saved invoice JSON. The field invoiceTitle receives the stored name,
     * while the local invoiceTitle declared below shadows it and holds the printed title for the
     * title field.
     */
    void loadSavedInvoice(int invoiceId) {
        invoiceTitle = InvoiceJson.getInvoiceName(invoiceId);
        JSONObject all = InvoiceJson.getInvoice(invoiceId);
        JSONObject customerJson = AppUtils.getJsonObjectFromJson(all, InvoiceJson.CUSTOMER);
        String customerName = AppUtils.getStringFromJson(customerJson, InvoiceJson.CUSTOMER_NAME);
        String customerPhone = AppUtils.getStringFromJson(customerJson, InvoiceJson.CUSTOMER_PHONE);
        String customerAddress = AppUtils.getStringFromJson(customerJson, InvoiceJson.CUSTOMER_ADDRESS);
        String customerEconomicNumber = AppUtils.getStringFromJson(customerJson, InvoiceJson.CUSTOMER_ECONOMIC_NUMBER);
        String customerCode = AppUtils.getStringFromJson(customerJson, InvoiceJson.CUSTOMER_CODE_SABT);
        String customerPostalCode = AppUtils.getStringFromJson(customerJson, InvoiceJson.CUSTOMER_POSTAL_CODE);

        JSONObject sellerJson = AppUtils.getJsonObjectFromJson(all, InvoiceJson.SELLER);
        String sellerShopName = AppUtils.getStringFromJson(sellerJson, InvoiceJson.SELLER_SHOP_NAME);
        String sellerPhone = AppUtils.getStringFromJson(sellerJson, InvoiceJson.SELLER_PHONE);
        String sellerAddress = AppUtils.getStringFromJson(sellerJson, InvoiceJson.SELLER_ADDRESS);
        String sellerEconomicNumber = AppUtils.getStringFromJson(sellerJson, InvoiceJson.SELLER_ECONOMIC_NUMBER);
        String sellerCodeSabt = AppUtils.getStringFromJson(sellerJson, InvoiceJson.SELLER_CODE_SABT);
        String sellerPostalCode = AppUtils.getStringFromJson(sellerJson, InvoiceJson.SELLER_POSTAL_CODE);

        JSONObject invoiceJson = AppUtils.getJsonObjectFromJson(all, InvoiceJson.INVOICE);
        String invoiceTitle = AppUtils.getStringFromJson(invoiceJson, InvoiceJson.TITLE);
        String invoiceNumber = AppUtils.getStringFromJson(invoiceJson, InvoiceJson.INVOICE_NUMBER);
        String invoiceDate = AppUtils.getStringFromJson(invoiceJson, InvoiceJson.DATE_TIME);
        String invoiceDesc = AppUtils.getStringFromJson(invoiceJson, InvoiceJson.DESCRIPTION);
        double pay = AppUtils.getDoubleFromJson(invoiceJson, InvoiceJson.PAID);
        double offs = AppUtils.getDoubleFromJson(invoiceJson, InvoiceJson.OFF_PRICE);
        boolean isTax = AppUtils.getBooleanFromJson(invoiceJson, InvoiceJson.TAX);
        double previousDept = AppUtils.getDoubleFromJson(invoiceJson, InvoiceJson.PREVIOUS_DEBT);
        int paperSize = AppUtils.getIntFromJson(invoiceJson, InvoiceJson.PAPER_SIZE);
        productInfoCheck.setChecked(AppUtils.getBooleanFromJson(invoiceJson, InvoiceJson.PRODUCT_INFO));
        productCodeCheck.setChecked(AppUtils.getBooleanFromJson(invoiceJson, InvoiceJson.PRODUCT_CODE));

        previousDebtValue = previousDept;
        // Reverses the paper code mapping of saveInvoice; code 7 checks Mini and hides the
        // orientation choices, and an unknown code leaves the defaults set in onCreate.
        switch (paperSize) {
            case 1: {
                ((RadioButton) findViewById(R.id.radioBtnA4)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnHorizontal)).setChecked(true);
                break;
            }
            case 2: {
                ((RadioButton) findViewById(R.id.radioBtnA4)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnVertical)).setChecked(true);
                break;
            }
            case 3: {
                ((RadioButton) findViewById(R.id.radioBtnA5)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnHorizontal)).setChecked(true);
                break;
            }
            case 4: {
                ((RadioButton) findViewById(R.id.radioBtnA5)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnVertical)).setChecked(true);
                break;
            }
            case 5: {
                ((RadioButton) findViewById(R.id.radioBtnB5)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnHorizontal)).setChecked(true);
                break;
            }
            case 6: {
                ((RadioButton) findViewById(R.id.radioBtnB5)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnVertical)).setChecked(true);
                break;
            }
            case 7: {
                ((RadioButton) findViewById(R.id.radioBtnMini)).setChecked(true);
                findViewById(R.id.radioGroupOriation).setVisibility(View.INVISIBLE);
                break;
            }
        }

        // Product rows are read as [name, price, count, id], with price and count as strings,
        // matching saveInvoice; a row that fails to parse or cast is skipped.
        JSONArray productArr = AppUtils.getJsonArrayFromJson(all, InvoiceJson.PRODUCTS);
        for (int i = 0; i < productArr.length(); i++) {
            String name;
            try {
                JSONArray content = (JSONArray) productArr.get(i);
                name = (String) content.get(0);
                double price = AppUtils.parseDoubleNormalized((String) content.get(1));
                double count = AppUtils.parseDoubleNormalized((String) content.get(2));
                long pId = AppUtils.getLongFromArray(content, 3);
                addProductRow(pId, name, ProductUtils.getUnitByName(name), count, price);
            } catch (Exception e) {
                continue;
            }

        }
        // Cost rows are read as [title, price]; a row that throws a JSONException is skipped.
        JSONArray costArray = AppUtils.getJsonArrayFromJson(all, InvoiceJson.COSTS);

        for (int i = 0; i < costArray.length(); i++) {
            try {
                JSONArray content = (JSONArray) costArray.get(i);
                String title = (String) content.get(0);
                double price = AppUtils.parseDoubleNormalized((String) content.get(1));
                addCostRow(title, price);
            } catch (JSONException e) {
                continue;
            }
        }
        customerNameField.setText(customerName);
        customerPhoneField.setText(customerPhone);
        customerAddressField.setText(customerAddress);
        customerEconomicNumberField.setText(customerEconomicNumber);
        customerCodeField.setText(customerCode);
        customerPostalCodeField.setText(customerPostalCode);

        sellerShopNameField.setText(sellerShopName);
        sellerEconomicaNumberField.setText(sellerEconomicNumber);
        sellerPhoneField.setText(sellerPhone);
        sellerAddressField.setText(sellerAddress);
        sellerCodeField.setText(sellerCodeSabt);
        sellerPostalCodeField.setText(sellerPostalCode);

        invoiceTitleField.setText(invoiceTitle);
        invoiceIdField.setText(invoiceNumber);
        dateTimeField.setText(invoiceDate);
        invoiceDescField.setText(invoiceDesc);
        paidField.setText("" + G.getNumberFormat().format(pay));
        // Set after the rows, so the discount watcher works from the loaded listSum.
        offPriceField.setText("" + G.getNumberFormat().format(offs));
        taxCheck.setChecked(isTax);
        // A non-zero debt checks the box, whose listener shows the section; the field is then set
        // to the stored value.
        if (previousDept != 0) {
            previousDebtCheck.setChecked(true);
            previousDebtField.setText("" + G.getNumberFormat().format(previousDept));
        } else
            previousDebtCheck.setChecked(false);
    }

    /**
     * Needs a checked theme and reads the two card colours of the checked theme row before saving.
     * The wait dialog is dismissed here when no theme is checked, otherwise by onSaveFinished,
     * which BackgroundTaskRunner calls back after saveInvoice.
     */
    void prepareSave(int mode) {
        Dialog dialog = AppUtils.showWaitDialog(this);
        if (selectedThemeId == -1) {
            AppUtils.showToast(getString(R.string.select_invoice_theme));
            AppUtils.dismissDialog(dialog);
            return;
        } else {
            // The colours are reset to 0 first, so a theme without a colour card sends 0.
            themeColor1 = themeColor2 = 0;
            if (themeContainer != null) {
                for (int i = 0; i < themeContainer.getChildCount(); i++) {
                    View childAt = themeContainer.getChildAt(i);
                    CheckBox chk = childAt.findViewById(R.id.chk);
                    if (chk.isChecked()) {
                        if (childAt.findViewById(R.id.color1) != null)
                            themeColor1 = ((CardView) childAt.findViewById(R.id.color1)).getCardBackgroundColor().getDefaultColor();
                        if (childAt.findViewById(R.id.color2) != null)
                            themeColor2 = ((CardView) childAt.findViewById(R.id.color2)).getCardBackgroundColor().getDefaultColor();
                    }
                }
            }
        }

        new BackgroundTaskRunner(() -> {
            saveInvoice();
        }, getActivity()).setCallback(() -> onSaveFinished(dialog, mode));

    }

    /**
     * Closes the wait dialog, then acts only if the save reached its end.
     */
    void onSaveFinished(Dialog dialog, int mode) {
        AppUtils.dismissDialog(dialog);
        if (!invoiceSaved)
            return;
        if (mode == actionPrint)
            AppUtils.showToast(getString(R.string.invoice_save_succsesful));
        else if (mode == actionSave) {
            openInvoicePreview();
        }
    }

    /**
     * Mini paper (code 7) opens the mini layout with only the invoice id; other sizes open the A4
     * layout with the paper code, theme id and colours. The form is finished either way.
     */
    void openInvoicePreview() {
        if (paperSizeCode == 7) {
            Intent i = new Intent(getActivity(), ActivityInvoiceMini.class);
            i.putExtra("invoice_id", savedInvoiceId);
            startActivity(i);
            finish();
        } else {
            Intent i = new Intent(getActivity(), ActivityInvoiceA4.class);
            i.putExtra("invoice_id", savedInvoiceId);
            i.putExtra("paper_size", paperSizeCode);
            i.putExtra("theme_id", selectedThemeId);
            i.putExtra("color1", themeColor1);
            i.putExtra("color2", themeColor2);
            startActivity(i);
            finish();
        }
    }

    /**
     * Reloads the sign after returning from the sign screen; the flag is cleared first so later
     * resumes don't reload it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (returnedFromSign) {
            returnedFromSign = false;
            File recPath = new File(G.getSignPath());
            if (recPath.exists()) {
                deleteSignText.setVisibility(View.VISIBLE);
                findViewById(R.id.iconSign).setVisibility(View.GONE);
                showSignCheck.setVisibility(View.VISIBLE);
                loadSignImage();
            } else {
                showSignCheck.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the sign file as SVG and draws it into a transparent ARGB bitmap of the document size
     * rounded up, so 300.4 by 120 becomes 301 by 120. A document with no width (-1) is not drawn,
     * and any read or parse error is printed and leaves the view unchanged.
     */
    void loadSignImage() {

        File file = new File(G.getSignPath());
        if (file.exists()) {
            try {


                InputStream inputStream = new FileInputStream(file);
                SVG svg;

                svg = SVG.getFromInputStream(inputStream);
                if (svg.getDocumentWidth() != -1) {

                    Bitmap newBM = Bitmap.createBitmap((int) Math.ceil(svg.getDocumentWidth()),
                            (int) Math.ceil(svg.getDocumentHeight()),
                            Bitmap.Config.ARGB_8888);

                    Canvas bmcanvas = new Canvas(newBM);

                    bmcanvas.drawColor(Color.TRANSPARENT);
                    svg.renderToCanvas(bmcanvas);
                    signImage.setImageBitmap(newBM);
                }


            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Bottom sheet with one save entry: without a stored name the user is asked for one first,
     * otherwise the invoice is saved at once with actionPrint, which only confirms with a toast.
     */
    void showBottomSheet() {

        BottomSheetBuilder builder = new BottomSheetBuilder(this);
        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        ((TextView) bottomSheetView.findViewById(R.id.txtFab)).setText(getText(R.string.invoice));
        TextView txt1 = bottomSheetView.findViewById(R.id.txt1);
        TextView txtIcon1 = bottomSheetView.findViewById(R.id.txtIcon1);
        txt1.setText(getString(R.string.save_invoice));
        txtIcon1.setText(getString(R.string.ic_save));
        bottomSheetView.findViewById(R.id.lyt_edit).setVisibility(View.GONE);
        bottomSheetView.findViewById(R.id.lyt_add_field).setOnClickListener(v -> {
            if (invoiceTitle == null || invoiceTitle.length() == 0) {
                showSaveDialog();
            } else {
                prepareSave(actionPrint);
            }
            builder.dismiss();
        });
        builder.setStyle(2).setContentView(bottomSheetView)
                .setHeight(-2).setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200).setOutDuration(200).show();
        AppUtils.applyFontsRecursive((ViewGroup) bottomSheetView);

    }


    /**
     * Asks for the invoice's stored name. An empty entry is refused with a toast and the dialog
     * stays open; otherwise the name is kept in invoiceTitle and the save starts.
     */
    void showSaveDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = layoutInflater.inflate(R.layout.popup_edittext, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is not shown while the activity is finishing.
        if (!isFinishing())
            dialog.show();

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtYes = view.findViewById(R.id.txtYes);
        MyCustomEditText txtEdittext = view.findViewById(R.id.myEditText);

        txtTitle.setVisibility(View.VISIBLE);
        txtDesc.setVisibility(View.VISIBLE);
        txtTitle.setText(R.string.save_invoice);
        txtDesc.setText(R.string.save_invoice_desc);
        txtYes.setText(R.string.save_invoice);
        txtEdittext.setHintAndDescText(getString(R.string.invoice_name));

        txtYes.setOnClickListener(v -> {
            String value = txtEdittext.getText();
            if (value.length() == 0) {
                AppUtils.showToast(getString(R.string.lenght_zero));
                return;
            }
            invoiceTitle = value;
            dialog.dismiss();
            prepareSave(actionPrint);
        });

        AppUtils.applyFontsRecursive((ViewGroup) view);

    }

    /**
     * Fills the name, address, postal code and phone from the customer row for customerId; the
     * last matching row wins, and no match leaves the fields unchanged.
     */
    void loadCustomer() {
        Cursor cursor = G.getDatabase().rawQuery("select * from customer where remove = 0 AND customer_id = '" + customerId + "';", null);
        while (cursor.moveToNext()) {
            String customerName = AppUtils.getStringColumn(cursor, "name");
            String customerAddress = AppUtils.getStringColumn(cursor, "address");
            String customerCodePost = AppUtils.getStringColumn(cursor, "code_post");
            String customerPhone = AppUtils.getStringColumn(cursor, "phone");

            customerNameField.setText(customerName);
            customerAddressField.setText(customerAddress);
            customerPostalCodeField.setText(customerCodePost);
            customerPhoneField.setText(customerPhone);
        }
        cursor.close();
    }

    /**
     * Opens a full-screen viewer on the theme's drawable through an android.resource URI built
     * from the package name and the resource id.
     */
    void showThemePreview(ThemeList.Theme theme, View v) {

        Intent i = new Intent(getActivity(), ActivitySowImageFullScreen.class);
        i.putExtra("address", "android.resource://" + getPackageName() + "/" + theme.drawableRes);
        startActivity(i);
    }

    /**
     * The id is reset first, so unchecking leaves no theme selected. On a check the other boxes
     * are unchecked before the id is set, because each of their listeners also resets
     * selectedThemeId to -1; setting it afterwards keeps the new choice. The choice is then stored
     * as the last theme.
     */
    void onThemeChecked(CheckBox chk, ThemeList.Theme theme, CompoundButton buttonView, boolean b) {
        selectedThemeId = -1;
        if (b) {
            uncheckOtherThemes(chk);
            OptionStore.writeString("invoice_last_theme", "" + theme.id);
            selectedThemeId = theme.id;
        }
    }

    /**
     * Does nothing before loadThemes has built the list.
     */
    void uncheckOtherThemes(CheckBox currentChk) {
        if (themeCheckBoxes == null)
            return;
        for (CheckBox chk : themeCheckBoxes) {
            if (chk != currentChk)
                chk.setChecked(false);
        }
    }

    /**
     * Builds one row per theme with a checkbox, two colour cards and a preview link. The last
     * saved theme is checked before its listener is attached, so selectedThemeId is set directly
     * here and not through onThemeChecked.
     */
    void loadThemes() {
        themeContainer = findViewById(R.id.lytThemeAll);
        themeCheckBoxes = new ArrayList<>();
        themeCheckBoxes.clear();
        int lastSelectedId = OptionStore.readInt("invoice_last_theme");
        for (ThemeList.Theme theme : ThemeList.getThemes()) {
            View v = getLayoutInflater().inflate(R.layout.theme_single, null);
            CheckBox chk = v.findViewById(R.id.chk);
            TextView txt = v.findViewById(R.id.txtViewImage);
            themeCheckBoxes.add(chk);
            if (theme.id == lastSelectedId) {
                selectedThemeId = theme.id;
                chk.setChecked(true);
            }
            chk.setOnCheckedChangeListener((buttonView, b) -> {
                onThemeChecked(chk, theme, buttonView, b);
            });

            CardView color1 = v.findViewById(R.id.color1);
            CardView color2 = v.findViewById(R.id.color2);
            // A theme colour of 0 hides that card. Otherwise the per-theme saved colour is used,
            // with a stored 0 read as nothing saved, in which case the theme's default is used.
            if (theme.primaryColor != 0) {
                int savedColor1 = OptionStore.readInt("invoice_theme_color_1_" + theme.id);
                if (savedColor1 != 0)
                    color1.setCardBackgroundColor(savedColor1);
                else
                    color1.setCardBackgroundColor(theme.primaryColor);
            } else
                color1.setVisibility(View.INVISIBLE);
            if (theme.secondaryColor != 0) {
                int savedColor2 = OptionStore.readInt("invoice_theme_color_2_" + theme.id);
                if (savedColor2 != 0)
                    color2.setCardBackgroundColor(savedColor2);
                else
                    color2.setCardBackgroundColor(theme.secondaryColor);
            } else
                color2.setVisibility(View.INVISIBLE);
            if (theme.name != null && theme.name.length() > 0)
                chk.setText(theme.name);
            // Picking a colour repaints the card and saves it under the per-theme key; prepareSave
            // later reads the card's colour, so the chosen value reaches the preview.
            color1.setOnClickListener(v15 -> {
                new ColorPickerPopup.Builder(this)
                        .initialColor(((CardView) color1).getCardBackgroundColor().getDefaultColor())
                        .enableBrightness(true)
                        .enableAlpha(true)
                        .showIndicator(true).build().show(v15, new ColorPickerPopup.ColorPickerObserver() {
                    @Override
                    public void onColorPicked(int color) {
                        ((CardView) color1).setCardBackgroundColor(color);
                        OptionStore.writeString("invoice_theme_color_1_" + theme.id, "" + color);
                    }
                });
            });
            color2.setOnClickListener(v14 -> {
                new ColorPickerPopup.Builder(this)
                        .initialColor(((CardView) color2).getCardBackgroundColor().getDefaultColor())
                        .enableBrightness(true)
                        .enableAlpha(true).showIndicator(true).build().show(v14, new ColorPickerPopup.ColorPickerObserver() {
                    @Override
                    public void onColorPicked(int color) {
                        OptionStore.writeString("invoice_theme_color_2_" + theme.id, "" + color);
                        ((CardView) color2).setCardBackgroundColor(color);
                    }
                });
            });
            txt.setOnClickListener(v13 -> {
                showThemePreview(theme, v13);
            });

            themeContainer.addView(v);
        }

    }

    /**
     * Holds a row's count and price fields for the running sums; cost rows set only price and
     * leave count null.
     */
    static class InvoiceRow {
        EditText price, count;
    }


}

/*
 * Builds the settings screen and saves each control to G.getPrefs(), OptionStore or an encrypted
 * preference store as soon as the user changes it, not when the screen closes. Heavier jobs
 * (backup export and import, bulk sell-price change, total recalculation, year close, history
 * clearing) show a wait dialog and run through BackgroundTaskRunner, whose callback closes that
 * dialog. The four removal flows share countdownSeconds, countdownCancelled and countdownThread. A
 * popup that cannot be dismissed sets them, a plain Thread ticks once per second posting label
 * updates with runOnUiThread, and at zero the action runs on the UI thread unless the popup's
 * button cancelled it.
 */
package old.adinapp.supermarket;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.Slider;

import cheque.ChequeDao;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.account.AccountManager;
import app.fundacc.FundAccountHelper;
import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;
import app.main.BackupHelper;
import app.main.BaseActivity;
import app.main.InputConstants;
import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.OptionStore;
import app.main.PopupDialogs;
import app.main.PremiumStatus;
import app.main.UriFileResolver;

import notifications.NotificationChannels;
import notificationstate.NotificationPermission;

import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.seller.SellerDb;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.ShopDataSync;
import beltenor.ServerSync;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomSpinner;
import beltenor.excel.ActivityImportCustomersFromExel;
import beltenor.excel.ActivityImportProductsFromExel;
import beltenor.my_selector.SelectorData;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

/**
 * Only the two help links use this class as their click listener; every other view gets a method
 * reference or a lambda, set in onCreate, onResume or a popup builder.
 */
public class ActivitySetting extends BaseActivity implements View.OnClickListener {

    /**
     * Result of the last backup compression. It is static because exportBackupFromActivity is
     * static and takes any Activity. It is reset to false before each export, set by
     * saveBackupToPath inside the runner task and read by shareExportedFile in the runner
     * callback.
     */
    public static boolean exportSucceeded;
    /**
     * onActivityResult only treats a returned Uri as a backup file to import when the request code
     * equals this value and the result is RESULT_OK.
     */
    public static int fileRequestCode = 63;
    /**
     * Text field of the password row. It shows a saved-password label rather than the password and
     * is relabelled after a successful change in the password popup.
     */
    TextView passwordView;
    /**
     * Currency as read from G when the screen opened. The currency watcher writes it back to prefs
     * whenever the user empties the field, so clearing the field stores this value instead of an
     * empty string.
     */
    String defaultCurrency;
    EditText currencyEdit;
    /**
     * Cached "loginpass" value from prefs; an empty string means no app password is set.
     * onAskPassChanged rereads it before use instead of trusting this copy.
     */
    String savedPassword;
    /**
     * Encrypted store that, within this class, holds only the app lock password under "loginpass";
     * every other setting goes to G.getPrefs() or OptionStore.
     */
    EncryptedPreferences prefs;
    /**
     * Wait dialog for the database check, price change, year close and server removal jobs. Each
     * of those jobs overwrites it when it starts, and its callback or error handler dismisses it.
     * Export and import use their own local dialogs instead.
     */
    Dialog progressDialog;
    /**
     * Seconds left in the active removal countdown. It is set to 10 or 6 on the UI thread and
     * decremented by countdownThread. The label formatters read it when their posted runnables
     * actually run.
     */
    int countdownSeconds;
    /**
     * Outcome of the last backup extraction, written by importFileFromDevice in the runner task
     * and read by onImportFinished in the callback.
     */
    boolean importSucceeded = false;
    /**
     * Text of the max-decimals field just before the latest edit. beforeTextChanged captures it
     * and afterTextChanged strips it out, so typing a digit replaces the old value instead of
     * extending it.
     */
    String previousAmountText = "";
    /**
     * Set by a countdown popup's cancel button and polled by the countdown loop at the top of each
     * tick and after the loop ends. Every countdown popup resets it to false before starting its
     * worker.
     */
    boolean countdownCancelled = false;
    /**
     * Whether clearAllTransactions succeeded after the server accepted remove_all_history. When
     * false, removeHistoryOnServerDone appends a local-error line to the popup title.
     */
    boolean removeLocalHistorySucceeded = false;
    /**
     * Worker running the current countdown. Cancel handlers interrupt it so a pending Thread.sleep
     * ends at once through InterruptedException instead of finishing its second.
     */
    Thread countdownThread;

    /**
     * Shows the matching help message for the export or import help link; a click from any other
     * view id does nothing.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id != R.id.txtExportHelp) {
            if (id == R.id.txtImportHelp) {
                PopupDialogs.showMessageDialog(this, getString(R.string.help_import), getString(R.string.import_help));
            }
        } else {
            PopupDialogs.showMessageDialog(this, getString(R.string.help_backup), getString(R.string.export_help));
        }
    }

    /**
     * Wires every control to its stored value and change handler. Checkbox, switch, slider and
     * text values are set before their listeners are attached, so filling the screen does not
     * write them back. The theme spinner is the exception: its item handler is attached before the
     * stored item is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        MyCustomSpinner spinViewAppTheme = findViewById(R.id.spinViewAppTheme);
        spinViewAppTheme.setOnItemClick(ActivitySetting::applyThemeMode);
        // Shows the stored theme index, 2 when none is stored; applyThemeMode maps 0, 1 and 2 to
        // the three night modes.
        spinViewAppTheme.setItemToShowByAction(G.getPrefs().getInt("app_theme", 2));

        findViewById(R.id.txtExportHelp).setOnClickListener(this);
        findViewById(R.id.txtImportHelp).setOnClickListener(this);

        // The remove-history card is shown only while an account is logged in.
        if (AccountManager.isLoggedIn()) {
            findViewById(R.id.cardRemoveAllHistory).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cardRemoveAllHistory).setVisibility(View.GONE);
        }

        TextView removeLocalDateTxt = findViewById(R.id.txtRemoveLocalDate);
        TextView removeServerDateTxt = findViewById(R.id.txtRemoveServerDate);

        // The link that removes both local and server data is offered only to premium-server
        // accounts.
        if (PremiumStatus.isPremiumServer(getActivity())) {
            removeServerDateTxt.setVisibility(View.VISIBLE);
        } else {
            removeServerDateTxt.setVisibility(View.GONE);
        }

        // Marketers lose all removal options here, but the later marketer check shows the
        // local-removal link again. For a marketer, only local removal stays visible.
        if (AccountManager.isMarketer(getActivity())) {
            removeServerDateTxt.setVisibility(View.GONE);
            removeLocalDateTxt.setVisibility(View.GONE);
            findViewById(R.id.cardRemoveAllHistory).setVisibility(View.GONE);
        }

        removeLocalDateTxt.setOnClickListener(this::onRemoveLocalDateClick);

        removeServerDateTxt.setOnClickListener(this::onRemoveServerDateClick);

        // A logged-in account gets its user name in the removal card title; without an account the
        // whole removal card is hidden.
        if (AccountManager.isLoggedIn()) {
            TextView removeDataTitle = findViewById(R.id.txtRemoveTitle);
            String text = getText(R.string.remove_data_for_account) + " : " + AccountManager.getUserName(getActivity());
            removeDataTitle.setText(text);

        } else {
            findViewById(R.id.cardRemoveData).setVisibility(View.GONE);
        }

        if (AccountManager.isMarketer(getActivity())) {
            removeLocalDateTxt.setVisibility(View.VISIBLE);
            removeServerDateTxt.setVisibility(View.GONE);
        }

        // Opens the encrypted store holding "loginpass". The same instance serves the ask-password
        // switch, the password popup and the save in onChangePasswordSubmit.
        this.prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword("dasdas65446").build();

        this.savedPassword = this.prefs.getString("loginpass", "");

        if (findViewById(R.id.txtTitle) != null) {
            ((TextView) findViewById(R.id.txtTitle)).setText(R.string.settings);
        }

        // The back link first just finishes the activity. onResume replaces this listener with
        // onBackButtonClick, which refuses to leave while the currency field is empty.
        if (findViewById(R.id.txtBack) != null) {
            ((TextView) findViewById(R.id.txtBack)).setText(getText(R.string.back));
            findViewById(R.id.txtBack).setOnClickListener(this::onBackClick);
        }

        findViewById(R.id.lytImportProdductExcel).setOnClickListener(this::onImportProductsClick);

        findViewById(R.id.lytImportCustomerExcel).setOnClickListener(this::onImportCustomersClick);

        defaultCurrency = G.getCurrency();

        String currencyLabel = getString(R.string.currency);
        View currencyFieldLayout = findViewById(R.id.edtCurency);

        this.currencyEdit = currencyFieldLayout.findViewById(R.id.edt);
        TextView currencyHint = currencyFieldLayout.findViewById(R.id.txtDesc);
        currencyHint.setBackgroundColor(ContextCompat.getColor(this, R.color.bgVeryLight));

        this.currencyEdit.setHint(currencyLabel);
        currencyHint.setText(currencyLabel);

        new InputFieldBuilder().bindView(this, currencyFieldLayout);

        // The watcher is attached after this fill, so showing the stored currency does not write
        // it back.
        this.currencyEdit.append(defaultCurrency);
        this.currencyEdit.addTextChangedListener(new TextWatcher() {
            // Saves each edit at once. An emptied field stores defaultCurrency instead and shows a
            // warning, but the field itself stays empty, and onBackPressed and onBackButtonClick
            // then block leaving until it is filled.
            public void afterTextChanged(Editable s) {
                String content = currencyEdit.getText().toString();
                if (content.length() > 0) {
                    G.getPrefs().edit().putString("currency", content).apply();
                } else {
                    G.getPrefs().edit().putString("currency", defaultCurrency).apply();
                    AppUtils.showToastRes(R.string.currency_cant_empty);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        findViewById(R.id.ltrIncreaseProductPrice).setOnClickListener(this::onIncreasePriceClick);

        String maxMonetaryLabel = getString(R.string.monetary_number_showable);
        View maxMonetaryFieldView = findViewById(R.id.edtMaxMonetary);

        EditText maxMonetaryEditText = maxMonetaryFieldView.findViewById(R.id.edt);

        // The decimals field accepts whole numbers of at most two characters. The watcher below
        // refuses values above 9, so only 0 to 9 is ever stored from here.
        maxMonetaryEditText.setInputType(InputConstants.wholeNumberInputType);
        maxMonetaryEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        maxMonetaryEditText.setSingleLine(true);

        TextView maxMonetaryDesc = maxMonetaryFieldView.findViewById(R.id.txtDesc);
        maxMonetaryDesc.setBackgroundColor(ContextCompat.getColor(this, R.color.bgVeryLight));

        maxMonetaryEditText.setHint(maxMonetaryLabel);
        maxMonetaryDesc.setText(maxMonetaryLabel);

        new InputFieldBuilder().bindView(this, maxMonetaryFieldView);

        int storedMax = OptionStore.readInt(OptionStore.maxMonetaryKey, 2);
        maxMonetaryEditText.setText("" + storedMax);
        maxMonetaryEditText.addTextChangedListener(new TextWatcher() {

            // Replaces instead of appends: the text held before this edit is removed from the new
            // text. Example: with "2" shown, typing 5 gives "25", replaceFirst drops "2" and "5"
            // remains. The watcher detaches around each setText so its own rewrites do not trigger
            // it again.
            public void afterTextChanged(Editable s) {
                maxMonetaryEditText.removeTextChangedListener(this);
                maxMonetaryEditText.setText(s.toString().replaceFirst(previousAmountText, ""));
                maxMonetaryEditText.addTextChangedListener(this);
                String content = maxMonetaryEditText.getText().toString();

                // A value above 9 is forced back to "9" with a toast. The method then returns
                // before the storing steps and the G.decimalFormat reset below.
                if (AppUtils.getIntFromEdit(maxMonetaryEditText) > 9) {
                    maxMonetaryEditText.removeTextChangedListener(this);
                    maxMonetaryEditText.setText("9");

                    maxMonetaryEditText.addTextChangedListener(this);

                    AppUtils.showToast(getString(R.string.max_9));
                    return;
                } else if (content.length() > 0) {
                    OptionStore.writeString(OptionStore.maxMonetaryKey, "" + AppUtils.getIntFromEdit(maxMonetaryEditText));
                } else {
                    maxMonetaryEditText.removeTextChangedListener(this);
                    maxMonetaryEditText.setText("0");
                    maxMonetaryEditText.addTextChangedListener(this);

                    OptionStore.writeString(OptionStore.maxMonetaryKey, "0");
                }

                // Clears the decimal formatter reference held in G after a stored change.
                G.decimalFormat = null;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captures the pre-edit text for the replace step in afterTextChanged.
                previousAmountText = s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        CheckBox chkShowGroup = findViewById(R.id.chkShowGroup);
        CheckBox chkShowInventory = findViewById(R.id.chkShowInventory);
        CheckBox chkShowBuyPrice = findViewById(R.id.chkShowBuyPrice);
        CheckBox chkShowSellPrice = findViewById(R.id.chkShowSellPrice);
        CheckBox chkShowExpireDate = findViewById(R.id.chkShowExpireDate);
        // When no value is stored, group and inventory are shown and buy price, sell price and
        // expiry date are hidden. Each box writes back to the same key it is read from.
        chkShowGroup.setChecked(G.getPrefs().getBoolean("chkShowGroup", true));
        chkShowInventory.setChecked(G.getPrefs().getBoolean("chkShowInventory", true));
        chkShowBuyPrice.setChecked(G.getPrefs().getBoolean("chkShowBuyPrice", false));
        chkShowSellPrice.setChecked(G.getPrefs().getBoolean("chkShowSellPrice", false));
        chkShowExpireDate.setChecked(G.getPrefs().getBoolean("chkShowExpireDate", false));
        chkShowGroup.setOnCheckedChangeListener(ActivitySetting::onShowGroupChanged);
        chkShowInventory.setOnCheckedChangeListener(ActivitySetting::onShowInventoryChanged);
        chkShowBuyPrice.setOnCheckedChangeListener(ActivitySetting::onShowBuyPriceChanged);
        chkShowSellPrice.setOnCheckedChangeListener(ActivitySetting::onShowSellPriceChanged);
        chkShowExpireDate.setOnCheckedChangeListener(ActivitySetting::onShowExpireDateChanged);
        findViewById(R.id.lytImport).setOnClickListener(this::onImportClick);

        findViewById(R.id.lytExport).setOnClickListener(this::exportBackupFromActivityClick);

        findViewById(R.id.lytIMEI).setOnClickListener(this::onCopyDeviceCodeClick);
        findViewById(R.id.lytStoreCode).setOnClickListener(this::onCopyShopCodeClick);

        // Fast mode defaults to off and is stored under "isFastMode" on each toggle.
        Switch switchFastModeView = findViewById(R.id.switchFastMode);
        switchFastModeView.setChecked(G.getPrefs().getBoolean("isFastMode", false));
        switchFastModeView.setOnCheckedChangeListener(ActivitySetting::onFastModeChanged);

        CheckBox chkCheckServerBeforSaveList = findViewById(R.id.chkCheckServerBeforSaveList);
        chkCheckServerBeforSaveList.setChecked(G.getPrefs().getBoolean("checkServerBeforSaveList", false));
        chkCheckServerBeforSaveList.setOnCheckedChangeListener(ActivitySetting::onCheckServerChanged);

        // The check-server-before-save option is hidden unless the account is premium-server or a
        // marketer. It is hidden through the checkbox's grandparent row, not the checkbox alone.
        if (!PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())) {
            ((View) chkCheckServerBeforSaveList.getParent().getParent()).setVisibility(View.GONE);
        }

        Switch switchAskPassView = findViewById(R.id.switchAskPass);
        switchAskPassView.setChecked(G.getPrefs().getBoolean("isAskPassOnOpenApp", false));
        // The lambda passes the switch itself to onAskPassChanged so the handler can turn it back
        // off when no password exists.
        switchAskPassView.setOnCheckedChangeListener((v, isChecked) -> onAskPassChanged(switchAskPassView, v, isChecked));

        // Text size is stored as a percent of the base size, 100 when unset.
        float textSize = G.getPrefs().getFloat("textSize", 100);
        Slider sliderView = findViewById(R.id.slider);
        sliderView.setValue(textSize, true);

        CheckBox chkFaNumbers = findViewById(R.id.chkFaNumbers);
        chkFaNumbers.setChecked(G.getPrefs().getBoolean("faNumbersInApp", true));
        chkFaNumbers.setOnCheckedChangeListener(ActivitySetting::onFaNumbersChanged);

        CheckBox chkShowAssistance = findViewById(R.id.chkShowAssistance);
        chkShowAssistance.setChecked(G.getPrefs().getBoolean("showAssistance", true));
        chkShowAssistance.setOnCheckedChangeListener(this::onAssistanceChanged);

        // Base sample size in sp. The dimension resource comes back in pixels, and dividing by
        // scaledDensity converts it to the unit TextView.setTextSize(float) expects. Example: 36
        // px at a scaledDensity of 3 gives 12 sp.
        float originalTextSize = this.getResources().getDimension(R.dimen._12sdp) / getResources().getDisplayMetrics().scaledDensity;

        TextView sampleTextView = findViewById(R.id.txtSample);
        // Each slider move rescales the sample text from this base and stores the new percent.
        sliderView.setOnPositionChangeListener((slider, dragged, startX, endX, currentStartValue, endValue) -> applyTextSize(sampleTextView, originalTextSize, slider, dragged, startX, endX, currentStartValue, endValue));

        String passwordLabel = getString(R.string.password);

        View passwordFieldView = findViewById(R.id.lytPass);

        passwordView = passwordFieldView.findViewById(R.id.edt);
        TextView passwordHint = passwordFieldView.findViewById(R.id.txtDesc);

        passwordHint.setText(passwordLabel);
        passwordView.setHint(passwordLabel);
        // The field only shows a status; password entry happens in the popup opened by tapping the
        // row.
        passwordView.setTextIsSelectable(false);

        passwordFieldView.setOnClickListener(this::onPasswordRowClick);

        // When a password is stored, the field shows a saved label, not the password.
        if (savedPassword.length() > 0) {
            passwordView.setText(R.string.password_saved);
        }

        // Resetting the server sync date is offered only to premium-server accounts.
        if (!PremiumStatus.isPremiumServer(getActivity())) {
            findViewById(R.id.lytResetServerSyncDate).setVisibility(View.GONE);
        }

        findViewById(R.id.txtResetServerSyncDate).setOnClickListener(this::onResetServerSyncClick);

        findViewById(R.id.lytCheckDB).setOnClickListener(this::onCheckDbClick);

        CheckBox chkShowProductAlerts = findViewById(R.id.chkShowProductAlerts);
        // The product alert option lives in OptionStore, not G.getPrefs(), and its handler writes
        // back there.
        chkShowProductAlerts.setCheckedImmediately(OptionStore.readBoolean(OptionStore.showProductInventoryExpireAlarmKey));
        chkShowProductAlerts.setOnCheckedChangeListener(ActivitySetting::onProductAlertsChanged);

        CheckBox chkShowStatusBar = findViewById(R.id.chkShowStatucBar);
        chkShowStatusBar.setCheckedImmediately(G.getPrefs().getBoolean("showStatusBar", true));
        chkShowStatusBar.setOnCheckedChangeListener(ActivitySetting::onStatusBarChanged);

        findViewById(R.id.txtRemoveAllHistory).setOnClickListener(this::onRemoveHistoryClick);

        // Year closing is hidden without an account. Its listener is still attached below but
        // cannot fire while the view is gone.
        if (!AccountManager.isLoggedIn()) {
            findViewById(R.id.txtCloseYear).setVisibility(View.GONE);
        }

        findViewById(R.id.txtCloseYear).setOnClickListener(this::onCloseYearClick);

        // Fonts are applied once, after every view above is set up, so the call reaches the fully
        // configured window tree.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Maps the spinner index to a night mode and stores the index under "app_theme". 0 sets
     * MODE_NIGHT_NO, 1 sets MODE_NIGHT_YES and 2 sets MODE_NIGHT_FOLLOW_SYSTEM. Any other index
     * changes and stores nothing.
     */
    private static void applyThemeMode(int themeIndex) {
        if (themeIndex != 0) {
            if (themeIndex != 1) {
                if (themeIndex == 2) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    G.getPrefs().edit().putInt("app_theme", 2).apply();
                }
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                G.getPrefs().edit().putInt("app_theme", 1).apply();
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            G.getPrefs().edit().putInt("app_theme", 0).apply();
        }
    }

    /**
     * Copies the device code only when AppUtils.canUseDeviceId allows it. Without a clipboard
     * service nothing is copied and no toast appears.
     */
    private void onCopyDeviceCodeClick(View view) {
        if (AppUtils.canUseDeviceId(this)) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String deviceCode = AppUtils.getImei();
            ClipData clip = ClipData.newPlainText(getString(R.string.device_code), deviceCode);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                AppUtils.showToastRes(R.string.device_code_copied);
            }
        }
    }

    /**
     * Copies the account's store code under the same device-id check. An empty code shows the
     * first_log_ig_try_again toast instead of copying.
     */
    private void onCopyShopCodeClick(View view) {
        if (AppUtils.canUseDeviceId(this)) {
            String shopCode = AccountManager.getStoreCode(getActivity());
            if (shopCode.length() > 0) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.shop_code), shopCode);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    AppUtils.showToastRes(R.string.shop_code_copied);
                }
            } else {
                AppUtils.showToastRes(R.string.first_log_ig_try_again);
            }
        }
    }

    /**
     * Local removal starts with a yes/no confirm, which itself first requires storage permission.
     */
    private void onRemoveLocalDateClick(View view) {
        showRemoveLocalConfirm();
    }

    /**
     * Local-and-server removal starts with its own yes/no confirm before any countdown.
     */
    private void onRemoveServerDateClick(View view) {
        showRemoveLocalAndServerConfirm();
    }

    private static void onFastModeChanged(CompoundButton buttonView, boolean isChecked) {
        G.getPrefs().edit().putBoolean("isFastMode", isChecked).apply();
    }

    private static void onCheckServerChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            G.getPrefs().edit().putBoolean("checkServerBeforSaveList", true).apply();
        } else {
            G.getPrefs().edit().putBoolean("checkServerBeforSaveList", false).apply();
        }
    }

    /**
     * Rereads the password from the encrypted store, since one may have been set in this screen
     * after onCreate cached it. With no password the switch is forced off and the user is told to
     * set one first. Otherwise the switch state is stored under "isAskPassOnOpenApp".
     */
    private void onAskPassChanged(Switch switchAskPass, CompoundButton switchName, boolean isChecked) {
        this.savedPassword = prefs.getString("loginpass", "");
        if (savedPassword.length() == 0) {
            switchAskPass.setChecked(false);
            AppUtils.showToastRes(R.string.first_set_passwotd);
        } else {
            if (isChecked) {
                G.getPrefs().edit().putBoolean("isAskPassOnOpenApp", true).apply();
            } else {
                G.getPrefs().edit().putBoolean("isAskPassOnOpenApp", false).apply();
            }
        }
    }

    private static void onFaNumbersChanged(CompoundButton buttonView, boolean isChecked) {
        G.getPrefs().edit().putBoolean("faNumbersInApp", isChecked).apply();
    }

    /**
     * Notification channels exist only from Android 8.0 (API 26), so on older versions this opens
     * nothing.
     */
    private void openChannelSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            i.putExtra(Settings.EXTRA_CHANNEL_ID, NotificationChannels.channelId);
            startActivity(i);
        }
    }

    /**
     * Stores the choice, then creates the channels before checking them, so the enabled check runs
     * against a channel that exists. Turning the option on while that channel is disabled offers a
     * shortcut to the channel's system settings.
     */
    private void onAssistanceChanged(CompoundButton buttonView, boolean isChecked) {
        G.getPrefs().edit().putBoolean("showAssistance", isChecked).apply();
        NotificationChannels.createChannels(this);

        if (isChecked && !NotificationPermission.isChannelEnabled(this, NotificationChannels.channelId)) {
            PopupDialogs.showCustomConfirmDialog(getActivity(), getString(R.string.attention), getString(R.string.need_to_enable_notifection_chanel), getString(R.string.goto_setting), this::openChannelSettings);
        }
    }

    /**
     * Uses the slider's end value as a percent of the base size and stores it. Example: a 12 sp
     * base and 80 give 12 × 0.8 = 9.6 sp for the sample.
     */
    private static void applyTextSize(TextView sample, float originalTextSize, Slider slider, boolean fromUser, float startX, float endX, int currentStartValue, int endValue) {
        float percent = endValue;
        sample.setTextSize(originalTextSize * (percent / 100.0F));
        G.getPrefs().edit().putFloat("textSize", percent).apply();
    }

    private void onPasswordRowClick(View passwordRow) {
        showChangePasswordDialog();
    }

    /**
     * Callback for ShopDataSync; it shows the same done toast whatever the boolean result.
     */
    private static void showDoneToast(boolean done) {
        AppUtils.showToastRes(R.string.done);
    }

    /**
     * Starts a ShopDataSync with the true flag once ServerSync reports back, so the two syncs run
     * one after the other.
     */
    private void startServerSyncReset() {
        new ShopDataSync().setCallback(ActivitySetting::showDoneToast).startSync(getActivity(), true);
    }

    /**
     * Clears the stored last-sync mark before anything runs, then starts ServerSync. Its listener
     * starts the ShopDataSync that ends with the done toast.
     */
    private void onResetServerSyncClick(View resetButton) {
        ShopDataSync.resetLastSync();
        new ServerSync().setListener(this::startServerSyncReset).startSync();
    }

    /**
     * Runner task for the database check. Without storage permission it returns at once and
     * changes nothing. Otherwise it runs database setup, then recomputes totals for customers,
     * sellers, products and fund accounts, in that order.
     */
    private void clearAllCaches() {
        if (!AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) return;
        DatabaseSetup.setupDatabase(getActivity());
        CustomerData.updateAllCustomerTotals();
        SellerDb.recalculateAllTotals();
        ProductUtils.recalculateAllProductTotals();
        FundAccountHelper.updateBalances();
    }

    /**
     * Runner callback for the database check: closes the wait dialog stored by onCheckDbClick and
     * confirms.
     */
    private void onDbCheckFinished() {
        AppUtils.dismissDialog(progressDialog);
        AppUtils.showToastRes(R.string.done);
    }

    /**
     * Shows a wait dialog and hands clearAllCaches to BackgroundTaskRunner; the callback set here
     * closes that dialog.
     */
    private void onCheckDbClick(View checkDbButton) {
        progressDialog = AppUtils.showWaitDialog(getActivity());

        Runnable clearCacheTask = this::clearAllCaches;

        new BackgroundTaskRunner(clearCacheTask, getActivity()).setCallback(this::onDbCheckFinished);
    }

    /**
     * Handles the server reply to remove_all_data by exact string match. On "successful" it
     * deletes the user's folder if one exists; otherwise it clears all data only when the account
     * stored in the database is the current user. It then turns the countdown popup into a success
     * notice. "error" and "user_not_found" only rewrite the popup; any other reply just closes the
     * wait dialog.
     */
    private void handleRemoveDataResponse(ViewGroup popupView, String response) {
        AppUtils.dismissDialog(progressDialog);
        switch (response) {
            case "successful": {
                File userFolder = new File(G.userDir + AccountManager.getUserName(getActivity()));

                if (userFolder.exists()) {
                    G.deleteUserFolder(AccountManager.getUserName(getActivity()));
                } else {
                    String loggedUser = AccountManager.readAccountUserNameFromDb();

                    if (loggedUser.equals(AccountManager.getUserName(getActivity()))) {
                        G.clearAllData();
                    }
                }

                ShopDataSync.resetLastSync(); //dublicate???

                ShopDataSync.resetLastSync();

                ((TextView) popupView.findViewById(R.id.txtTitle)).setText(getString(R.string.prosess_succsess));
                ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.ok);

                // Drops the database reference held in G once the data has been removed.
                G.database = null;

                // Below Android 6.0 (API 23) the app ends its own process here. On those versions
                // the countdown popup showed the after_prosec_end_open_app_again text beforehand.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    finish();
                    System.exit(0);
                }
                break;
            }
            // The popup's button is still wired to the countdown cancel handler. After a reply,
            // its relabelled OK button therefore dismisses the popup, and the cancel flag it sets
            // has no effect because the countdown has already ended.
            case "error":
                ((TextView) popupView.findViewById(R.id.txtTitle)).setText(getString(R.string.error_retry));
                ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.ok);
                break;
            case "user_not_found":
                ((TextView) popupView.findViewById(R.id.txtTitle)).setText(getString(R.string.account_not_found));
                ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.ok);
                break;
        }
    }

    /**
     * Shows the Volley error and closes the wait dialog; the countdown popup stays open with its
     * button.
     */
    private void onRemoveDataError(VolleyError error) {
        AppUtils.showVolleyError(error);
        AppUtils.dismissDialog(progressDialog);
    }

    private static void onProductAlertsChanged(CompoundButton buttonView, boolean isChecked) {
        OptionStore.writeBoolean(OptionStore.showProductInventoryExpireAlarmKey, isChecked);
    }

    private static void onStatusBarChanged(CompoundButton buttonView, boolean isChecked) {
        G.getPrefs().edit().putBoolean("showStatusBar", isChecked).apply();
    }

    /**
     * Passed as the second button action of the history warning; it runs nothing.
     */
    private static void onRemoveHistoryContinue() {
    }

    /**
     * Countdown end action for year closing: starts the archive job, then dismisses the countdown
     * popup.
     */
    private void confirmRemoveAllData(Dialog rt) {
        removeAllDataLocally();
        rt.dismiss();
    }

    /**
     * Cancel for the history countdown: dismisses the popup, sets the flag the loop polls and
     * interrupts the sleeping worker, so the server request is never sent.
     */
    private void onRemoveHistoryCountdownCancel(Dialog popupDialog, View view) {
        popupDialog.dismiss();
        countdownCancelled = true;
        if (countdownThread != null) countdownThread.interrupt();
    }

    /**
     * Countdown end for history removal: sends remove_all_history, whose reply handler later
     * rewrites this same popup.
     */
    private void onRemoveHistoryCountdownDone(View popupView) {

        ViewGroup popupViewGroup = (ViewGroup) popupView;
        removeHistoryOnServer(popupViewGroup);
    }

    /**
     * Label for the final seconds, below 4. The number goes through AppUtils.styleHtml instead of
     * boldHtml, so the last three seconds look different from the earlier ones.
     */
    private void formatHistoryCountdownFormatted(TextView countdownLabel) {
        countdownLabel.setText(Html.fromHtml(getString(R.string.remove_after_time) + " :   " + AppUtils.styleHtml("" + countdownSeconds, true, true) + "   " + getString(R.string.secound)));
    }

    /**
     * Label for 4 seconds and above, with the number passed through AppUtils.boldHtml.
     */
    private void formatHistoryCountdownPlain(TextView countdownLabel) {
        countdownLabel.setText(Html.fromHtml(getString(R.string.remove_after_time) + " :   " + AppUtils.boldHtml("" + countdownSeconds) + "   " + getString(R.string.secound)));
    }

    // counts down once per second on a worker thread, then runs the removal unless cancelled
    private void runRemoveHistoryCountdown(TextView titleView, View popupView) {
        // Trace from 10: the label shows 10, the thread sleeps, and the count drops to 9, and so
        // on. After the label shows 1 and the count reaches 0, the loop ends, so the action runs
        // about ten seconds after the popup opens. Only the values 3, 2 and 1 use the styled
        // label.
        try {
            while (true) {
                // A cancel that lands between ticks is seen here; one during the sleep interrupts
                // it instead and ends in the catch.
                if (countdownCancelled) {
                    break;
                }

                if (this.countdownSeconds < 4) {
                    this.runOnUiThread(() -> formatHistoryCountdownFormatted(titleView));
                } else {
                    this.runOnUiThread(() -> formatHistoryCountdownPlain(titleView));
                }

                Thread.sleep(1000);

                --countdownSeconds;

                if (countdownSeconds == 0) {
                    break;
                }
            }

            // Checked again because the flag can be set after the last decrement but before the
            // action is posted.
            if (countdownCancelled) {
                return;
            }

            // The removal touches views and starts a request, so it is posted to the UI thread
            // rather than run on this worker.
            this.runOnUiThread(() -> onRemoveHistoryCountdownDone(popupView));

        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Cancel for the local removal countdown; it takes the same steps as the other cancel
     * handlers.
     */
    private void onLocalRemoveCountdownCancel(Dialog fragement, View view) {
        fragement.dismiss();
        countdownCancelled = true;
        if (countdownThread != null) countdownThread.interrupt();
    }

    /**
     * Countdown end for local removal, run on the UI thread without any server request. It deletes
     * the user's folder if it exists; otherwise it clears all data only when the account stored in
     * the database matches the current user. It then turns the popup into a success notice.
     */
    private void onLocalRemoveDone(TextView titleView, View popupView) {
        File userFolder = new File(G.userDir + AccountManager.getUserName(getActivity()));

        if (userFolder.exists()) {
            G.deleteUserFolder(AccountManager.getUserName(getActivity()));
        } else {
            String loggedUser = AccountManager.readAccountUserNameFromDb();

            if (loggedUser.equals(AccountManager.getUserName(getActivity()))) {
                G.clearAllData();
            }
        }

        ShopDataSync.resetLastSync(); //dublicate???

        ShopDataSync.resetLastSync();

        titleView.setText(getString(R.string.prosess_succsess));
        ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.ok);

        G.database = null;

        // As after a server removal, versions below Android 6.0 finish the activity and exit the
        // process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            System.exit(0);
        }
    }

    private void formatLocalCountdownPlain(TextView countdownLabel) {
        countdownLabel.setText(Html.fromHtml(getString(R.string.remove_after_time) + " :   " + AppUtils.boldHtml("" + countdownSeconds) + "   " + getString(R.string.secound)));
    }

    private void formatLocalCountdownFormatted(TextView countdownLabel) {
        countdownLabel.setText(Html.fromHtml(getString(R.string.remove_after_time) + " :   " + AppUtils.styleHtml("" + countdownSeconds, true, true) + "   " + getString(R.string.secound)));
    }

    /**
     * Same loop as the history countdown, but the popup starts it at 6, so local removal runs
     * after about six seconds, with 3, 2 and 1 shown in the styled form.
     */
    private void runLocalRemoveCountdown(TextView titleView, View popupView) {
        try {
            while (true) {
                if (countdownCancelled) {
                    break;
                }

                if (this.countdownSeconds < 4) {
                    this.runOnUiThread(() -> formatLocalCountdownFormatted(titleView));
                } else {
                    this.runOnUiThread(() -> formatLocalCountdownPlain(titleView));
                }

                Thread.sleep(1000);

                --countdownSeconds;

                if (countdownSeconds == 0) {
                    break;
                }
            }

            if (countdownCancelled) {
                return;
            }

            // Posts onLocalRemoveDone, which performs the deletion on the UI thread with the title
            // label and popup captured here.
            this.runOnUiThread(() -> onLocalRemoveDone(titleView, popupView));

        } catch (InterruptedException ignored) {
        }
    }

    private void formatServerCountdownPlain(TextView countdownLabel) {
        countdownLabel.setText(Html.fromHtml(getString(R.string.remove_after_time) + " :   " + AppUtils.boldHtml("" + countdownSeconds) + "   " + getString(R.string.secound)));
    }

    private void formatServerCountdownFormatted(TextView countdownLabel) {
        countdownLabel.setText(Html.fromHtml(getString(R.string.remove_after_time) + " :   " + AppUtils.styleHtml("" + countdownSeconds, true, true) + "   " + getString(R.string.secound)));
    }

    /**
     * Countdown end for server removal: sends remove_all_data with this popup as the view its
     * reply handler rewrites.
     */
    private void onServerCountdownExpired(View resultLabel) {
        ViewGroup dialogView = (ViewGroup) resultLabel;
        removeAllDataOnServer(dialogView);
    }

    /**
     * Ten-second countdown for local-and-server removal, the same shape as the other loops; its
     * action is the remove_all_data request.
     */
    private void runServerRemoveCountdown(TextView titleView, View popupView) {
        try {
            while (true) {
                if (countdownCancelled) {
                    break;
                }

                if (this.countdownSeconds < 4) {
                    this.runOnUiThread(() -> formatServerCountdownFormatted(titleView));
                } else {
                    this.runOnUiThread(() -> formatServerCountdownPlain(titleView));
                }

                Thread.sleep(1000);

                --countdownSeconds;

                if (countdownSeconds == 0) {
                    break;
                }
            }

            if (countdownCancelled) {
                return;
            }

            this.runOnUiThread(() -> onServerCountdownExpired(popupView));

        } catch (InterruptedException ignored) {
        }
    }

    private void formatCountdownFormatted(TextView countdownLabel) {
        countdownLabel.setText(Html.fromHtml(getString(R.string.remove_after_time) + " :   " + AppUtils.styleHtml("" + countdownSeconds, true, true) + "   " + getString(R.string.secound)));
    }

    private void formatCountdownPlain(TextView countdownLabel) {
        countdownLabel.setText(Html.fromHtml(getString(R.string.remove_after_time) + " :   " + AppUtils.boldHtml("" + countdownSeconds) + "   " + getString(R.string.secound)));
    }

    /**
     * Ten-second countdown for year closing. At zero it posts confirmRemoveAllData with the popup
     * dialog, which starts the archive job and dismisses the popup.
     */
    private void runRemoveDataCountdown(TextView titleView, Dialog progressDialog) {
        try {
            while (true) {
                if (countdownCancelled) break;

                if (this.countdownSeconds < 4) {
                    this.runOnUiThread(() -> formatCountdownFormatted(titleView));
                } else {
                    this.runOnUiThread(() -> formatCountdownPlain(titleView));
                }

                Thread.sleep(1000);

                --countdownSeconds;

                if (countdownSeconds == 0) break;
            }

            if (countdownCancelled) return;
            this.runOnUiThread(() -> confirmRemoveAllData(progressDialog));

        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Cancel for the year-close countdown: dismiss, flag, interrupt, as in the other cancel
     * handlers.
     */
    private void onRemoveDataCountdownCancel(Dialog progressDialog, View b) {
        progressDialog.dismiss();
        countdownCancelled = true;
        if (countdownThread != null) countdownThread.interrupt();
    }

    private void onRemoveServerDataCountdownCancel(Dialog progressDialog, View b) {
        progressDialog.dismiss();
        countdownCancelled = true;
        if (countdownThread != null) countdownThread.interrupt();
    }

    /**
     * Passed as the second button action of the year-close warning; it runs nothing.
     */
    private static void onCloseYearContinue() {
    }

    /**
     * Runner task for a backup import: unzips the chosen file into G.externalStorageDir and
     * records the result. Any exception counts as failure and shows error code 5.
     */
    private void importFileFromDevice(File filex) {

        try {
            importSucceeded = BackupHelper.extractZip(filex, new File(G.externalStorageDir));
        } catch (Exception e) {
            importSucceeded = false;
            AppUtils.showToastRes(R.string.error_code_5);
        }
    }

    /**
     * Each display checkbox handler stores its state under the same key onCreate reads it from.
     */
    private static void onShowGroupChanged(CompoundButton buttonView, boolean isChecked) {
        G.getPrefs().edit().putBoolean("chkShowGroup", isChecked).apply();
    }

    private static void onShowInventoryChanged(CompoundButton buttonView, boolean isChecked) {
        G.getPrefs().edit().putBoolean("chkShowInventory", isChecked).apply();
    }

    private static void onShowBuyPriceChanged(CompoundButton buttonView, boolean isChecked) {
        G.getPrefs().edit().putBoolean("chkShowBuyPrice", isChecked).apply();
    }

    private static void onShowSellPriceChanged(CompoundButton buttonView, boolean isChecked) {
        G.getPrefs().edit().putBoolean("chkShowSellPrice", isChecked).apply();
    }

    private static void onShowExpireDateChanged(CompoundButton buttonView, boolean isChecked) {
        G.getPrefs().edit().putBoolean("chkShowExpireDate", isChecked).apply();
    }

    /**
     * Runner task for the price popup; it forwards both inputs to updateSellPricesWithPercent.
     */
    private void applyPercentPrice(double percent, long round) {
        updateSellPricesWithPercent(percent, round);
    }

    /**
     * Import callback: drops G's database reference and closes the wait dialog. On success it
     * shows BackupHelper's data-removal prompt and clears SelectorData; on failure it shows an
     * import error toast.
     */
    private void onImportFinished(Dialog dialog1) {
        G.database = null;
        AppUtils.dismissDialog(dialog1);

        if (importSucceeded) {
            AppUtils.showToastRes(R.string.data_saved_sucsesful);
            BackupHelper.showRemoveDataDialog(this);
            SelectorData.clearAll();
        } else {
            AppUtils.showToastRes(R.string.error_import_file);
        }
    }

    /**
     * Closes both the wait dialog and the price popup, then shows the finished message; the popup
     * stays open while the job runs.
     */
    private void onPriceIncreaseFinished(Dialog priseDialog) {
        AppUtils.dismissDialog(progressDialog);
        priseDialog.dismiss();
        PopupDialogs.showMessageDialog(ActivitySetting.this, getString(R.string.process_finish), getString(R.string.process_finish_desc));
    }

    // marks all transactions removed and re-enters each remaining balance as an opening record
    private static void archiveAndCarryBalances() {
        // The four total refreshes run before any transaction row is marked removed, so the
        // balance columns read further down come from the full history.
        CustomerData.updateAllCustomerTotals();
        SellerDb.recalculateAllTotals();
        ProductUtils.recalculateAllProductTotals();
        FundAccountHelper.updateBalances();
        // Marks only live rows (remove = 0) as removed and not sent to the server; rows that were
        // already removed keep their flags.
        G.getDatabase().execSQL("UPDATE customer_buy SET remove = '1' , is_send_to_server = '0' WHERE remove = 0 ");
        G.getDatabase().execSQL("UPDATE customer_pay SET remove = '1' , is_send_to_server = '0' WHERE remove = 0 ");
        G.getDatabase().execSQL("UPDATE seller_buy SET remove = '1' , is_send_to_server = '0' WHERE remove = 0 ");
        G.getDatabase().execSQL("UPDATE seller_pay SET remove = '1' , is_send_to_server = '0' WHERE remove = 0 ");
        G.getDatabase().execSQL("UPDATE input SET remove = '1' , is_send_to_server = '0' WHERE remove = 0 ");
        G.getDatabase().execSQL("UPDATE output SET remove = '1' , is_send_to_server = '0' WHERE remove = 0 ");
        G.getDatabase().execSQL("UPDATE deposit SET remove = '1' , is_send_to_server = '0' WHERE remove = 0 ");
        G.getDatabase().execSQL("UPDATE withdrawal SET remove = '1' , is_send_to_server = '0' WHERE remove = 0 ");
        G.getDatabase().execSQL("UPDATE cost SET remove = '1' , is_send_to_server = '0' WHERE remove = 0 ");
        G.getDatabase().execSQL("UPDATE back_from_sale SET remove = '1' , is_send_to_server = '0' WHERE remove = 0 ");

        // Date and time are read once, so every customer, seller and product opening row gets the
        // same stamp; fund rows take a fresh date-time each.
        String currentDate = AppUtils.getPersianDateString();
        String currentTime = AppUtils.getCurrentTime();

        Cursor customerCursor = G.getDatabase().rawQuery("select * from customer where remove = 0", null);

        while (customerCursor.moveToNext()) {
            long id = AppUtils.getLongColumn(customerCursor, "customer_id");
            double buy = AppUtils.getDoubleColumn(customerCursor, "buy");
            double pay = AppUtils.getDoubleColumn(customerCursor, "pay");
            double offs = AppUtils.getDoubleColumn(customerCursor, "offs");

            // Customer balance = buy − pay − offs − passed cheques. Example: buy 1000, pay 300,
            // offs 50 and passed cheques 150 give 500, written as a customer_buy of 500. A result
            // of −200 becomes a customer_pay of 200, and zero writes nothing.
            double remindBuyPrice = AppUtils.addDecimals(AppUtils.addThreeDecimals(buy, -pay, -offs), -ChequeDao.getPassedSumForCustomer(id));

            if (remindBuyPrice > 0) {
                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("customer_id", id + ""));
                list.add(new NameValueItem("buy", remindBuyPrice + ""));
                list.add(new NameValueItem("customer_buy_date", currentDate + ""));
                list.add(new NameValueItem("customer_buy_time", currentTime + ""));
                // Every opening row in this method carries the same fixed info text.
                list.add(new NameValueItem("info", "\u0627\u0632 \u0628\u0627\u0628\u062a \u0627\u0648\u0644 \u062f\u0648\u0631\u0647"));

                RecordWriter.insertRecord("customer_buy", list, true);
            } else if (remindBuyPrice < 0) {
                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("customer_id", id + ""));
                list.add(new NameValueItem("pay", Math.abs(remindBuyPrice) + ""));
                list.add(new NameValueItem("customer_pay_date", currentDate + ""));
                list.add(new NameValueItem("customer_pay_time", currentTime + ""));
                list.add(new NameValueItem("info", "\u0627\u0632 \u0628\u0627\u0628\u062a \u0627\u0648\u0644 \u062f\u0648\u0631\u0647"));

                RecordWriter.insertRecord("customer_pay", list, true);
            }
        }

        customerCursor.close();

        Cursor sellerCursor = G.getDatabase().rawQuery("select * from seller where remove = 0", null);

        while (sellerCursor.moveToNext()) {
            long id = AppUtils.getLongColumn(sellerCursor, "seller_id");
            double buy = AppUtils.getDoubleColumn(sellerCursor, "buy");
            double pay = AppUtils.getDoubleColumn(sellerCursor, "pay");
            double offs = AppUtils.getDoubleColumn(sellerCursor, "offs");

            // Seller balances follow the customer rule, using the seller tables and the seller
            // cheque sum.
            double remindBuyPrice = AppUtils.addDecimals(AppUtils.addThreeDecimals(buy, -pay, -offs), -ChequeDao.getPassedSumForSeller(id));

            if (remindBuyPrice > 0) {
                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("seller_id", id + ""));
                list.add(new NameValueItem("buy", remindBuyPrice + ""));
                list.add(new NameValueItem("seller_buy_date", currentDate + ""));
                list.add(new NameValueItem("seller_buy_time", currentTime + ""));
                list.add(new NameValueItem("info", "\u0627\u0632 \u0628\u0627\u0628\u062a \u0627\u0648\u0644 \u062f\u0648\u0631\u0647"));

                RecordWriter.insertRecord("seller_buy", list, true);
            } else if (remindBuyPrice < 0) {
                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("seller_id", id + ""));
                list.add(new NameValueItem("pay", Math.abs(remindBuyPrice) + ""));
                list.add(new NameValueItem("seller_pay_date", currentDate + ""));
                list.add(new NameValueItem("seller_pay_time", currentTime + ""));
                list.add(new NameValueItem("info", "\u0627\u0632 \u0628\u0627\u0628\u062a \u0627\u0648\u0644 \u062f\u0648\u0631\u0647"));

                RecordWriter.insertRecord("seller_pay", list, true);
            }
        }

        sellerCursor.close();

        ArrayList<NameValueItem> list1 = new ArrayList<>();
        list1.add(new NameValueItem("remove", "1"));

        // Cheque rows selected by is_passed = 2 are marked removed through RecordWriter rather
        // than by the plain SQL above.
        RecordWriter.updateRecordById("cheque", list1, new NameValueItem("is_passed", "2"), true);

        Cursor productCursor = G.getDatabase().rawQuery("select * from product where remove = 0", null);

        while (productCursor.moveToNext()) {
            long id = AppUtils.getLongColumn(productCursor, "product_id");
            double input = AppUtils.getDoubleColumn(productCursor, "input");
            double output = AppUtils.getDoubleColumn(productCursor, "output");

            // Stock = input − output. A positive count becomes an input row at the product's buy
            // price and a negative one an output row at its sell price. Example: input 40 and
            // output 55 give an output_count of 15.
            double products_count = AppUtils.addDecimals(input, -output);

            if (products_count > 0) {
                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("product_id", id + ""));
                list.add(new NameValueItem("input", products_count + ""));
                list.add(new NameValueItem("input_date", currentDate + ""));
                list.add(new NameValueItem("input_time", currentTime + ""));
                list.add(new NameValueItem("buy_price", ProductUtils.getBuyPrice(id + "") + ""));
                list.add(new NameValueItem("info", "\u0627\u0632 \u0628\u0627\u0628\u062a \u0627\u0648\u0644 \u062f\u0648\u0631\u0647"));

                RecordWriter.insertRecord("input", list, true);
            } else if (products_count < 0) {
                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("product_id", id + ""));
                list.add(new NameValueItem("output_count", Math.abs(products_count) + ""));
                list.add(new NameValueItem("output_date", currentDate + ""));
                list.add(new NameValueItem("output_time", currentTime + ""));
                list.add(new NameValueItem("sell_price", ProductUtils.getSellPrice(id + "") + ""));
                list.add(new NameValueItem("info", "\u0627\u0632 \u0628\u0627\u0628\u062a \u0627\u0648\u0644 \u062f\u0648\u0631\u0647"));

                RecordWriter.insertRecord("output", list, true);
            }
        }

        productCursor.close();

        Cursor cursor = G.getDatabase().rawQuery("select * from fund_acc where remove = 0", null);

        while (cursor.moveToNext()) {
            long id = AppUtils.getLongColumn(cursor, "fund_acc_id");
            double deposit = AppUtils.getDoubleColumn(cursor, "deposit");
            double withdrawal = AppUtils.getDoubleColumn(cursor, "withdrawal");

            // Fund balance = deposit − withdrawal, carried forward as a deposit when positive and
            // as a withdrawal of the absolute value when negative.
            double price = AppUtils.addDecimals(deposit, -withdrawal);

            if (price > 0) {
                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("fund_acc_id", id + ""));
                list.add(new NameValueItem("price", price + ""));
                list.add(new NameValueItem("date_time", "" + AppUtils.getPersianDateTime()));
                list.add(new NameValueItem("info", "\u0627\u0632 \u0628\u0627\u0628\u062a \u0627\u0648\u0644 \u062f\u0648\u0631\u0647"));

                RecordWriter.insertRecord("deposit", list, true);
            } else if (price < 0) {
                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("fund_acc_id", id + ""));
                list.add(new NameValueItem("price", Math.abs(price) + ""));
                list.add(new NameValueItem("date_time", "" + AppUtils.getPersianDateTime()));
                list.add(new NameValueItem("info", "\u0627\u0632 \u0628\u0627\u0628\u062a \u0627\u0648\u0644 \u062f\u0648\u0631\u0647"));

                RecordWriter.insertRecord("withdrawal", list, true);
            }
        }

        cursor.close();
    }

    /**
     * Validates the price popup: the percent must lie within −500..500, and at least one of
     * percent and rounding digits must be non-zero. Percent 0 with rounding 3 is allowed and only
     * rounds, so 12,345 becomes 12,000.
     */
    private void onPriceIncreaseSubmit(MyCustomEditText percentEditText, MyCustomEditText roundEditText, Dialog sorceDialog, View view) {
        double percentValue = percentEditText.getDouble();
        long roundValue = roundEditText.getLong();

        if (percentValue > 500 || percentValue < -500) {
            AppUtils.showToastRes(R.string.percent_under_500);
            return;
        }

        boolean isEmptyPercent = (percentValue == 0);
        boolean isEmptyRound = (roundValue == 0);
        // The non-short-circuit & on two booleans gives the same result as && here.
        boolean bothEmpty = isEmptyPercent & isEmptyRound;

        if (bothEmpty) {
            AppUtils.showToastRes(R.string.please_enter_values);
            return;
        }

        progressDialog = AppUtils.showWaitDialog(this);

        Runnable applyPercentTask = () -> applyPercentPrice(percentValue, roundValue);

        new BackgroundTaskRunner(applyPercentTask, ActivitySetting.this).setCallback(() -> onPriceIncreaseFinished(sorceDialog));
    }

    /**
     * Archive callback: recomputes totals again over the new opening rows, closes the wait dialog
     * and shows the finished message.
     */
    private void onRemoveDataDone() {
        CustomerData.updateAllCustomerTotals();
        SellerDb.recalculateAllTotals();
        ProductUtils.recalculateAllProductTotals();
        FundAccountHelper.updateBalances();

        AppUtils.dismissDialog(progressDialog);

        PopupDialogs.showMessageDialog(ActivitySetting.this, getString(R.string.process_finish), getString(R.string.process_finish_desc));
    }

    /**
     * Runner task for export: compresses G.rootDir into the target file and records success in the
     * static flag.
     */
    private static void saveBackupToPath(String savePath) {
        exportSucceeded = BackupHelper.compressPath(G.rootDir, savePath);
    }

    private void onBackClick(View b) {
        finish();
    }

    /**
     * Export callback: on success it opens the share dialog only if the file exists, so a reported
     * success with no file shows nothing.
     */
    private static void shareExportedFile(Dialog dialog, String savePath, Activity activity) {
        AppUtils.dismissDialog(dialog);
        if (exportSucceeded) {
            File file = new File(savePath);

            if (file.exists()) {
                BackupHelper.showShareDialog(activity, file);
            }
        } else {
            AppUtils.showToastRes(R.string.error_save_file);
        }
    }

    private void onImportProductsClick(View b) {
        startActivity(new Intent(this, ActivityImportProductsFromExel.class));
    }

    private void onImportCustomersClick(View b) {
        startActivity(new Intent(this, ActivityImportCustomersFromExel.class));
    }

    private void onIncreasePriceClick(View b) {
        showPriceIncreaseDialog();
    }

    /**
     * Public entry for backups, usable from any activity. Marketers are refused, and missing
     * storage permission stops it here. The file goes to G.docDir, named by a Persian timestamp
     * with the .sm extension, which is the extension importBackupFile accepts.
     */
    public static void exportBackupFromActivity(Activity activity) {
        if (AccountManager.isMarketer(activity)) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }

        if (!AppUtils.checkStoragePermission(activity, AppUtils.storageRequestCode)) {
            return;
        }

        exportSucceeded = false;

        final String savePath = G.docDir + AppUtils.getPersianTimestamp() + ".sm";

        Dialog progressDialog = AppUtils.showWaitDialog(activity);

        Runnable compressTask = () -> saveBackupToPath(savePath);

        new BackgroundTaskRunner(compressTask, activity).setCallback(() -> shareExportedFile(progressDialog, savePath, activity));
    }

    private void exportBackupFromActivityClick(View b) {
        exportBackupFromActivity(getActivity());
    }

    private static void onRemoveLocalNo(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * A confirmed local removal moves on to the six-second countdown popup.
     */
    private void onRemoveLocalYes(Dialog dialog, View view) {
        dialog.dismiss();
        showRemoveLocalDialog();
    }

    /**
     * A confirmed local-and-server removal moves on to the ten-second countdown popup.
     */
    private void onRemoveServerYes(Dialog dialog, View view) {
        dialog.dismiss();
        showRemoveServerDataDialog();
    }

    private static void onPriceIncreaseNo(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Warns first. Continuing opens the history countdown, which clears history on the server and
     * then deletes all local transactions.
     */
    private void onRemoveHistoryClick(View removeHistoryButton) {

        PopupDialogs.showTwoButtonDialog(getActivity(), getString(R.string.alert), getString(R.string.remove_all_history_popup_desc), getString(R.string.conttinue), getString(R.string.cansel), this::showRemoveHistoryDialog, ActivitySetting::onRemoveHistoryContinue);
    }

    /**
     * Warns first. Continuing opens the year-close countdown in showRemoveDataDialog, which
     * archives transactions and carries balances forward locally.
     */
    private void onCloseYearClick(View closeYearButton) {

        PopupDialogs.showTwoButtonDialog(getActivity(), getString(R.string.alert), getString(R.string.close_year_desc), getString(R.string.conttinue), getString(R.string.cansel), this::showRemoveDataDialog, ActivitySetting::onCloseYearContinue);
    }

    /**
     * Back link handler set in onResume. An empty currency field shakes its parent, shows a toast
     * and keeps the screen open; otherwise the activity finishes.
     */
    private void onBackButtonClick(View b) {
        String amount = currencyEdit.getText().toString();
        if (amount.length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            ((View) currencyEdit.getParent()).startAnimation(shake);
            AppUtils.showToastRes(R.string.currency_cant_empty);
            return;
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the plain finish listener set in onCreate, so the back link also enforces a
        // non-empty currency.
        findViewById(R.id.txtBack).setOnClickListener(this::onBackButtonClick);
        findViewById(R.id.lytIMEI).requestFocus();
    }

    /**
     * Year-close job: runs archiveAndCarryBalances under a wait dialog, finished by
     * onRemoveDataDone.
     */
    void removeAllDataLocally() {
        progressDialog = AppUtils.showWaitDialog(this);

        Runnable archiveTask = ActivitySetting::archiveAndCarryBalances;

        new BackgroundTaskRunner(archiveTask, this).setCallback(this::onRemoveDataDone);
    }

    /**
     * Builds the set-or-change password popup. Three masked numeric fields accept up to four
     * digits each, and the current-password field is hidden when no password is stored. The stored
     * password is read here once and passed to the submit handler; tapping the popup title
     * submits.
     */
    void showChangePasswordDialog() {
        LayoutInflater inflater = this.getLayoutInflater();
        Dialog popupDialog = new Dialog(this);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.popup_pass, null);

        popupDialog.setContentView(popupView);
        popupDialog.setCanceledOnTouchOutside(true);

        if (!this.isFinishing()) {
            popupDialog.show();
        }

        // Read fresh from the encrypted store, so a password set earlier in this screen is
        // recognised.
        String savedPassword = prefs.getString("loginpass", "");

        InputFieldBuilder inputBuilder = new InputFieldBuilder();

        String currentPwLabel = getString(R.string.current_password);
        View oldPassLayout = popupView.findViewById(R.id.oldPass);
        EditText currentPassword = oldPassLayout.findViewById(R.id.edt);

        currentPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        currentPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
        currentPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        currentPassword.setHintTextColor(ContextCompat.getColor(this, R.color.report_seprate_color));
        currentPassword.setTextColor(ContextCompat.getColor(this, R.color.textLight));

        // sets the cursor drawable through the private TextView field
        try {
            // Any exception from the field lookup or write is ignored, leaving the default cursor;
            // the same block repeats for the other two fields.
            Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorField.setAccessible(true);
            cursorField.set(currentPassword, R.drawable.white_cursor);
        } catch (Exception ignored) {
        }

        TextView currentPwTitle = oldPassLayout.findViewById(R.id.txtDesc);

        currentPwTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        currentPwTitle.setTextColor(ContextCompat.getColor(this, R.color.textLight));
        ((TextView) oldPassLayout.findViewById(R.id.txtClear)).setTextColor(ContextCompat.getColor(this, R.color.textLight));

        currentPwTitle.setText(currentPwLabel);
        currentPassword.setHint(currentPwLabel);
        inputBuilder.bindView(this, oldPassLayout);

        if (savedPassword.length() == 0) {
            oldPassLayout.setVisibility(View.GONE);
        }

        String newPwLabel = getString(R.string.new_password);
        View newPassLayout1 = popupView.findViewById(R.id.newPass1);
        EditText newPassword = newPassLayout1.findViewById(R.id.edt);

        newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
        newPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        newPassword.setHintTextColor(ContextCompat.getColor(this, R.color.report_seprate_color));
        newPassword.setTextColor(ContextCompat.getColor(this, R.color.textLight));

        try {
            Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorField.setAccessible(true);
            cursorField.set(newPassword, R.drawable.white_cursor);
        } catch (Exception ignored) {
        }

        TextView newPwTitle = newPassLayout1.findViewById(R.id.txtDesc);

        newPwTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        newPwTitle.setTextColor(ContextCompat.getColor(this, R.color.textLight));
        ((TextView) newPassLayout1.findViewById(R.id.txtClear)).setTextColor(ContextCompat.getColor(this, R.color.textLight));

        newPwTitle.setText(newPwLabel);
        newPassword.setHint(newPwLabel);
        inputBuilder.bindView(this, newPassLayout1);

        String repeatPwLabel = getString(R.string.repeat_new_password);
        View newPassLayout2 = popupView.findViewById(R.id.newPass2);
        EditText repeatPassword = newPassLayout2.findViewById(R.id.edt);

        repeatPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        repeatPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
        repeatPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        repeatPassword.setHintTextColor(ContextCompat.getColor(this, R.color.report_seprate_color));
        repeatPassword.setTextColor(ContextCompat.getColor(this, R.color.textLight));

        try {
            Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorField.setAccessible(true);
            cursorField.set(repeatPassword, R.drawable.white_cursor);
        } catch (Exception ignored) {
        }

        TextView repeatPwTitle = newPassLayout2.findViewById(R.id.txtDesc);

        repeatPwTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        repeatPwTitle.setTextColor(ContextCompat.getColor(this, R.color.textLight));
        ((TextView) newPassLayout2.findViewById(R.id.txtClear)).setTextColor(ContextCompat.getColor(this, R.color.textLight));

        repeatPwTitle.setText(repeatPwLabel);
        repeatPassword.setHint(repeatPwLabel);
        inputBuilder.bindView(this, newPassLayout2);
        TextView titleView = popupView.findViewById(R.id.txtTitle);
        if (savedPassword.length() > 0) {
            titleView.setText(R.string.change_password);
        } else {
            titleView.setText(R.string.set_new_password);
        }

        // The popup title acts as its submit button.
        titleView.setOnClickListener(v -> onChangePasswordSubmit(currentPassword, newPassword, repeatPassword, savedPassword, popupDialog, v));
        AppUtils.applyFontsRecursive((ViewGroup) popupView);
    }

    /**
     * Checks run in order: the current password (only when one is stored), a matching repeat, then
     * exactly four characters. Example: stored 1234, current 1234 and new and repeat 5678 store
     * 5678 and close the popup.
     */
    private void onChangePasswordSubmit(EditText oldPass, EditText newPass, EditText repeatPass, String savedPassword, Dialog popupDialog, View v) {
        String currentInput = oldPass.getText().toString();
        String newInput = newPass.getText().toString();
        String confirmInput = repeatPass.getText().toString();

        if (savedPassword.length() > 0) {
            if (!currentInput.equals(savedPassword)) {
                AppUtils.showToastRes(R.string.previos_password_incorrect);
                return;
            }
        }

        if (!newInput.equals(confirmInput)) {
            AppUtils.showToastRes(R.string.repeat_password_incorrect);
            return;
        }

        // Because the repeat already equals the new value, this check also rejects an empty new
        // password.
        if (confirmInput.length() != 4) {
            AppUtils.showToastRes(R.string.password_must_be_4_char);
            return;
        }

        this.prefs.edit().putString("loginpass", newInput).apply();

        popupDialog.dismiss();

        // The row label depends on whether a password existed before this change.
        if (savedPassword.length() > 0) {
            AppUtils.showToastRes(R.string.password_changed_sucsesful);
            passwordView.setText(R.string.password_save);
        } else {
            AppUtils.showToastRes(R.string.new_password_saved);
            passwordView.setText(R.string.password_saved);
        }

        if (newInput.length() == 0) {
            passwordView.setText("");
        }
    }

    void showPriceIncreaseHelp() {
        PopupDialogs.showMessageDialog(ActivitySetting.this, getString(R.string.increase_product_price), getString(R.string.increase_product_price_desc));
    }

    /**
     * Opens the bulk sell-price popup, which marketers are refused. The percent field accepts
     * signed decimals up to five characters, such as -12.5, and the rounding field up to two
     * digits.
     */
    void showPriceIncreaseDialog() {

        if (AccountManager.isMarketer(getActivity())) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }

        LayoutInflater inflater = this.getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.products_price_increase_popup, null);

        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(true);

        if (!this.isFinishing()) {
            dialog.show();
        }

        ((TextView) popupView.findViewById(R.id.txtTitle)).setText(R.string.increase_product_price);
        ((TextView) popupView.findViewById(R.id.txtDesc)).setText(R.string.increase_product_price_desc_minify);
        ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.submit);
        ((TextView) popupView.findViewById(R.id.txtNo)).setText(R.string.cansel);

        MyCustomEditText percentEditText = popupView.findViewById(R.id.edtPercent);
        MyCustomEditText roundEditText = popupView.findViewById(R.id.edtRound);
        percentEditText.setHintAndDescText(getString(R.string.price_increase_percent));
        roundEditText.setHintAndDescText(getString(R.string.number_of_round));
        percentEditText.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        roundEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        percentEditText.setMaxLength(5);
        roundEditText.setMaxLength(2);

        popupView.findViewById(R.id.txtHelp).setOnClickListener(v -> showPriceIncreaseHelp());
        popupView.findViewById(R.id.txtNo).setOnClickListener(v -> onPriceIncreaseNo(dialog, v));
        popupView.findViewById(R.id.txtYes).setOnClickListener(v -> onPriceIncreaseSubmit(percentEditText, roundEditText, dialog, v));
        AppUtils.applyFontsRecursive((ViewGroup) popupView);
    }

    /**
     * History countdown popup. It cannot be closed by touch or back, its description and No button
     * are hidden, and the Yes button is relabelled as cancel. Below Android 6.0 the description
     * returns with the after_prosec_end_open_app_again text.
     */
    void showRemoveHistoryDialog() {
        LayoutInflater inflater = this.getLayoutInflater();
        Dialog popupDialog = new Dialog(this);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.popup, null);

        popupDialog.setContentView(popupView);
        popupDialog.setCanceledOnTouchOutside(false);
        popupDialog.setCancelable(false);

        if (!this.isFinishing()) {
            popupDialog.show();
        }

        TextView title = popupView.findViewById(R.id.txtTitle);
        title.setTag("");

        popupView.findViewById(R.id.txtDesc).setVisibility(View.GONE);
        popupView.findViewById(R.id.cardNo).setVisibility(View.GONE);

        ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.cansel2);
        title.setText(R.string.remove_after_time);

        // Both shared countdown fields are reset before the worker starts, so a flag left set by
        // an earlier cancel does not stop this countdown.
        this.countdownCancelled = false;
        this.countdownSeconds = 10;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView desc = popupView.findViewById(R.id.txtDesc);
            desc.setText(R.string.after_prosec_end_open_app_again);
            desc.setVisibility(View.VISIBLE);
        }

        title.setGravity(Gravity.CENTER);
        // The worker gets the title label to update and the popup view that the later server reply
        // rewrites.
        countdownThread = new Thread(() -> runRemoveHistoryCountdown(title, popupView));
        countdownThread.start();

        popupView.findViewById(R.id.txtYes).setOnClickListener(b -> onRemoveHistoryCountdownCancel(popupDialog, b));

        AppUtils.applyFontsRecursive((ViewGroup) popupView);
    }

    /**
     * Local-and-server countdown popup, built like the history one, counting from 10 down to the
     * remove_all_data request.
     */
    void showRemoveServerDataDialog() {
        LayoutInflater inflater = this.getLayoutInflater();
        Dialog countdownDialog = new Dialog(this);
        countdownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        countdownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        countdownDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.popup, null);

        countdownDialog.setContentView(popupView);
        countdownDialog.setCanceledOnTouchOutside(false);
        countdownDialog.setCancelable(false);

        if (!this.isFinishing()) {
            countdownDialog.show();
        }

        TextView title = popupView.findViewById(R.id.txtTitle);
        title.setTag("");

        popupView.findViewById(R.id.txtDesc).setVisibility(View.GONE);
        popupView.findViewById(R.id.cardNo).setVisibility(View.GONE);

        ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.cansel2);
        title.setText(R.string.remove_after_time);

        this.countdownCancelled = false;
        this.countdownSeconds = 10;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView desc = popupView.findViewById(R.id.txtDesc);
            desc.setText(R.string.after_prosec_end_open_app_again);
            desc.setVisibility(View.VISIBLE);
        }

        title.setGravity(Gravity.CENTER);
        countdownThread = new Thread(() -> runServerRemoveCountdown(title, popupView));
        countdownThread.start();

        popupView.findViewById(R.id.txtYes).setOnClickListener(b -> onRemoveServerDataCountdownCancel(countdownDialog, b));

        AppUtils.applyFontsRecursive((ViewGroup) popupView);
    }

    /**
     * Yes/no confirm for local-and-server removal; it can also be closed by touching outside.
     */
    void showRemoveLocalAndServerConfirm() {

        LayoutInflater inflater = this.getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.popup, null);

        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(true);

        if (!this.isFinishing()) {
            dialog.show();
        }

        ((TextView) popupView.findViewById(R.id.txtTitle)).setText(R.string.alert);
        ((TextView) popupView.findViewById(R.id.txtDesc)).setText(R.string.alert_remove_local_server_data);
        ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.yes);

        popupView.findViewById(R.id.txtYes).setOnClickListener(d -> onRemoveServerYes(dialog, d));
        popupView.findViewById(R.id.txtNo).setOnClickListener(d -> onRemoveServerNo(dialog, d));
        AppUtils.applyFontsRecursive((ViewGroup) popupView);
    }

    /**
     * Yes/no confirm for local removal, shown only once storage permission is granted.
     */
    void showRemoveLocalConfirm() {

        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            return;
        }

        LayoutInflater inflater = this.getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.popup, null);

        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(true);

        if (!this.isFinishing()) {
            dialog.show();
        }

        ((TextView) popupView.findViewById(R.id.txtTitle)).setText(R.string.alert);
        ((TextView) popupView.findViewById(R.id.txtDesc)).setText(R.string.alert_remove_local_data);
        ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.yes);

        popupView.findViewById(R.id.txtYes).setOnClickListener(d -> onRemoveLocalYes(dialog, d));
        popupView.findViewById(R.id.txtNo).setOnClickListener(d -> onRemoveLocalNo(dialog, d));
        AppUtils.applyFontsRecursive((ViewGroup) popupView);
    }

    /**
     * Local removal countdown popup, the same shape as the others but counting from 6, with
     * onLocalRemoveDone as its action.
     */
    void showRemoveLocalDialog() {

        LayoutInflater inflater = this.getLayoutInflater();
        Dialog countdownDialog = new Dialog(this);
        countdownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        countdownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        countdownDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.popup, null);

        countdownDialog.setContentView(popupView);
        countdownDialog.setCanceledOnTouchOutside(false);
        countdownDialog.setCancelable(false);

        if (!this.isFinishing()) {
            countdownDialog.show();
        }

        TextView title = popupView.findViewById(R.id.txtTitle);
        title.setTag("");

        popupView.findViewById(R.id.txtDesc).setVisibility(View.GONE);
        popupView.findViewById(R.id.cardNo).setVisibility(View.GONE);

        ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.cansel2);
        title.setText(R.string.remove_after_time);

        this.countdownCancelled = false;
        this.countdownSeconds = 6;

        title.setGravity(Gravity.CENTER);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView desc = popupView.findViewById(R.id.txtDesc);
            desc.setText(R.string.after_prosec_end_open_app_again);
            desc.setVisibility(View.VISIBLE);
        }

        countdownThread = new Thread(() -> runLocalRemoveCountdown(title, popupView));
        countdownThread.start();

        popupView.findViewById(R.id.txtYes).setOnClickListener(b -> onLocalRemoveCountdownCancel(countdownDialog, b));
        AppUtils.applyFontsRecursive((ViewGroup) popupView);
    }

    /**
     * Runs after the local transactions were cleared following the server's success reply. It
     * resets the sync mark, closes the wait dialog and turns the popup into a success notice,
     * adding a local-error line when clearAllTransactions failed.
     */
    void removeHistoryOnServerDone(ViewGroup popupView) {
        ShopDataSync.resetLastSync();

        AppUtils.dismissDialog(progressDialog);

        ((TextView) popupView.findViewById(R.id.txtTitle)).setText(getString(R.string.prosess_succsess));
        ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.ok);

        G.database = null;

        if (removeLocalHistorySucceeded == false) {
            ((TextView) popupView.findViewById(R.id.txtTitle)).append("\n\n" + getString(R.string.remove_all_history_from_local_error));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            System.exit(0);
        }
    }

    /**
     * Runner task that stores the result of clearAllTransactions for removeHistoryOnServerDone.
     */
    void updateRemoveHistoryFlag() {
        boolean res = clearAllTransactions();
        this.removeLocalHistorySucceeded = res;
    }

    /**
     * Posts remove_all_data with the account's user name and password, the app version and the
     * device code as form parameters. The reply goes to handleRemoveDataResponse along with the
     * popup to rewrite.
     */
    void removeAllDataOnServer(ViewGroup popupView) {
        progressDialog = AppUtils.showWaitDialog(this);

        Request<String> sr = new StringRequest(Request.Method.POST, "https://www.shop-server.example/app/supermarket/API2.php", response -> handleRemoveDataResponse(popupView, response), this::onRemoveDataError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("work", "remove_all_data");
                params.put("username", "" + AccountManager.getUserName(ActivitySetting.this.getActivity()));
                params.put("password", "" + AccountManager.getPassword(ActivitySetting.this.getActivity()));
                params.put("version", "" + G.versionCode);
                params.put("device_IMEI", AppUtils.getImei());

                return params;
            }
        };

        // Uses a 45-second socket timeout with Volley's default retry count and backoff
        // multiplier, so a timed-out request can be sent again.
        int socketTimeout = 45000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        sr.setRetryPolicy(policy);
        G.getInstance().addToQueue(sr, "");
    }

    /**
     * Handles the reply to remove_all_history. On "successful" a new wait dialog covers the
     * clearing of local transactions before the popup is updated. "error" and "user_not_found"
     * only rewrite the popup, and any other reply leaves it as it was after the wait dialog
     * closes.
     */
    private void handleRemoveHistoryResponse(ViewGroup popupView, String response) {
        Log.i("ververveffrfgerg44543", response);

        AppUtils.dismissDialog(progressDialog);
        switch (response) {
            case "successful":
                progressDialog = AppUtils.showWaitDialog(getActivity());
                Runnable clearAllDataTask = this::updateRemoveHistoryFlag;
                new BackgroundTaskRunner(clearAllDataTask, getActivity()).setCallback(() -> removeHistoryOnServerDone(popupView));
                break;
            case "error":
                ((TextView) popupView.findViewById(R.id.txtTitle)).setText(getString(R.string.error_retry));
                ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.ok);
                break;
            case "user_not_found":
                ((TextView) popupView.findViewById(R.id.txtTitle)).setText(getString(R.string.account_not_found));
                ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.ok);
                break;
        }
    }

    private void onRemoveHistoryError(VolleyError error) {
        AppUtils.showVolleyError(error);
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * Deletes every row from the eleven transaction tables, cheque included, rather than
     * soft-removing them as the year close does, then recomputes totals. Any exception is logged
     * and returns false. The statements share no transaction, so tables emptied before a failure
     * stay empty.
     */
    boolean clearAllTransactions() {

        try {
            G.getDatabase().execSQL("Delete From customer_buy");
            G.getDatabase().execSQL("Delete From customer_pay");
            G.getDatabase().execSQL("Delete From seller_buy");
            G.getDatabase().execSQL("Delete From seller_pay");
            G.getDatabase().execSQL("Delete From input");
            G.getDatabase().execSQL("Delete From output");
            G.getDatabase().execSQL("Delete From cost");
            G.getDatabase().execSQL("Delete From cheque");
            G.getDatabase().execSQL("Delete From deposit");
            G.getDatabase().execSQL("Delete From withdrawal");
            G.getDatabase().execSQL("Delete From back_from_sale");

            CustomerData.updateAllCustomerTotals();
            SellerDb.recalculateAllTotals();
            ProductUtils.recalculateAllProductTotals();
            FundAccountHelper.updateBalances();

            return true;
        } catch (Exception e) {
            Log.i("efwefwefwe", "e= " + e.getMessage());
            return false;
        }
    }

    /**
     * Same request shape as removeAllDataOnServer, with work set to remove_all_history and
     * handleRemoveHistoryResponse as the reply handler.
     */
    void removeHistoryOnServer(ViewGroup popupView) {
        progressDialog = AppUtils.showWaitDialog(this);

        Request<String> sr = new StringRequest(Request.Method.POST, "https://www.shop-server.example/app/supermarket/API2.php", response -> handleRemoveHistoryResponse(popupView, response), this::onRemoveHistoryError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("work", "remove_all_history");
                params.put("username", "" + AccountManager.getUserName(ActivitySetting.this.getActivity()));
                params.put("password", "" + AccountManager.getPassword(ActivitySetting.this.getActivity()));
                params.put("version", "" + G.versionCode);
                params.put("device_IMEI", AppUtils.getImei());

                return params;
            }
        };

        int socketTimeout = 45000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        sr.setRetryPolicy(policy);
        G.getInstance().addToQueue(sr, "");
    }

    /**
     * Year-close countdown popup. It refuses to open while ServerSync.syncing is set and shows a
     * fixed message instead; otherwise it counts from 10 down to confirmRemoveAllData.
     */
    void showRemoveDataDialog() {
        if (ServerSync.syncing) {
            PopupDialogs.showMessageDialog(this, "\u062a\u0648\u062c\u0647", "\u0633\u06cc\u0633\u062a\u0645 \u062f\u0631\u062d\u0627\u0644 \u0647\u0645\u06af\u0627\u0645\u200c\u0633\u0627\u0632\u06cc \u0645\u06cc\u0628\u0627\u0634\u062f. \u0644\u0637\u0641\u0627 \u0628\u0639\u062f \u0627\u0632 \u0627\u062a\u0645\u0627\u0645 \u0641\u0631\u0627\u06cc\u0646\u062f \u0645\u062c\u062f\u062f \u0627\u0642\u062f\u0627\u0645 \u06a9\u0646\u06cc\u062f.");
            return;
        }
        LayoutInflater inflater = this.getLayoutInflater();
        Dialog countdownDialog = new Dialog(this);
        countdownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        countdownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        countdownDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.popup, null);

        countdownDialog.setContentView(popupView);
        countdownDialog.setCanceledOnTouchOutside(false);
        countdownDialog.setCancelable(false);

        if (!this.isFinishing()) {
            countdownDialog.show();
        }

        TextView titleLabel = popupView.findViewById(R.id.txtTitle);
        titleLabel.setTag("");

        popupView.findViewById(R.id.txtDesc).setVisibility(View.GONE);
        popupView.findViewById(R.id.cardNo).setVisibility(View.GONE);

        ((TextView) popupView.findViewById(R.id.txtYes)).setText(R.string.cansel2);
        titleLabel.setText(R.string.remove_after_time);

        this.countdownCancelled = false;
        this.countdownSeconds = 10;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView desc = popupView.findViewById(R.id.txtDesc);
            desc.setText(R.string.after_prosec_end_open_app_again);
            desc.setVisibility(View.VISIBLE);
        }

        titleLabel.setGravity(Gravity.CENTER);

        // Unlike the other loops, this one receives the popup dialog itself, because its action
        // dismisses the dialog rather than rewriting the view.
        countdownThread = new Thread(() -> runRemoveDataCountdown(titleLabel, countdownDialog));
        countdownThread.start();
        popupView.findViewById(R.id.txtYes).setOnClickListener(b -> onRemoveDataCountdownCancel(countdownDialog, b));

        AppUtils.applyFontsRecursive((ViewGroup) popupView);
    }

    /**
     * Resolves the picked file, checks that it is a .sm backup, then extracts it under a wait
     * dialog. The path taken from the Uri may not exist, so UriFileResolver is tried next. A path
     * still missing but inside a SuperMarket_doc folder is then looked up by name in G.docDir. If
     * the file is still missing, a crash report is sent and a toast is shown.
     */
    void importBackupFile(File files, Uri uri) {
        File file = files;

        if (!file.exists()) {
            try {
                file = UriFileResolver.getFile(this, uri);
            } catch (Exception ignored) {
            }
        }

        if (!file.exists() && file.getAbsolutePath().contains("SuperMarket_doc")) {
            file = new File(G.docDir + file.getName());
        }

        if (!file.exists()) {
            AppUtils.sendCrashReportNoImei(file.getPath(), new Exception());
            AppUtils.showToastRes(R.string.file_not_found);
            return;
        }

        String path = file.getAbsolutePath();
        // The extension is taken after the last dot of the full path, then retried from the file
        // name alone. Example: /docs/backup.sm gives "sm"; a name without any dot gives the whole
        // name and is refused.
        String fileExtention = path.substring(path.lastIndexOf(".") + 1);

        try {
            if (!fileExtention.equals("sm")) {
                String[] parts = file.getName().split("\\.");
                fileExtention = parts[parts.length - 1];
            }
        } catch (Exception ignored) {
        }

        if (!fileExtention.equals("sm")) {
            PopupDialogs.showMessageDialog(this, getString(R.string.extention_not_match), getString(R.string.extention_not_match_desc));

            return;
        }
        try {
            final Dialog dialog1 = AppUtils.showWaitDialog(this);

            File selectedFile = file;
            Runnable dataExtractTask = () -> importFileFromDevice(selectedFile);

            new BackgroundTaskRunner(dataExtractTask, ActivitySetting.this).setCallback(() -> onImportFinished(dialog1));

        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_export_file_3);
            e.printStackTrace();
        }
    }

    /**
     * System back applies the same empty-currency guard as the back link.
     */
    @Override
    public void onBackPressed() {
        String amount = currencyEdit.getText().toString();
        if (amount.length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            ((View) currencyEdit.getParent()).startAnimation(shake);
            AppUtils.showToastRes(R.string.currency_cant_empty);
            return;
        }

        super.onBackPressed();
    }

    /**
     * For every live product with a non-zero sell price, adds the given percent of the price and
     * optionally zeroes its last digits. Example: 12,000 at 10% becomes 13,200, and with rounding
     * 3 it becomes 13,000. Each row is written with the current time in milliseconds as
     * last_edit_date and is_send_to_server = 0.
     */
    public void updateSellPricesWithPercent(double percent, long onlyRoundNumbers) {
        Cursor c = G.getDatabase().rawQuery("select * from product WHERE remove = 0 ", null);

        while (c.moveToNext()) {
            long id = AppUtils.getLongColumn(c, "product_id");
            double sellPrice = AppUtils.getDoubleColumn(c, "sell_price");

            if (sellPrice == 0) {
                continue;
            }

            double newPrice = AppUtils.addDecimals(sellPrice, sellPrice * percent / 100);

            if (onlyRoundNumbers > 0) {
                // Rounding works on text: the formatted price with its thousands separators
                // removed.
                String str = "" + G.getNumberFormat().format(newPrice).replace(",", "");

                // Reads the decimals setting with 0 as the default when none is stored.
                int maxDecimalNum = OptionStore.readInt(OptionStore.maxMonetaryKey, 0);

                // pad the fraction with zeros up to the configured number of decimals
                if (maxDecimalNum > 0) {
                    if (!str.contains(".")) {
                        str += ".";
                    }

                    // Counts the digits after the point. Example: 13245.5 with two decimals
                    // configured has one, so one 0 is appended, giving 13245.50.
                    int decimalNumbers = (str.indexOf(".") + 1);
                    int maxDecimalNumShowable = str.length() - decimalNumbers;

                    if (maxDecimalNum > maxDecimalNumShowable) {
                        for (int i = 1; i <= maxDecimalNum - maxDecimalNumShowable; i++) {
                            str += "0";
                        }
                    }
                }

                // Rounds only when the number has more digits than the rounding count, so 850 with
                // rounding 3 stays 850. Example with two decimals: 13245.50 and rounding 3 zero
                // the two fraction digits, skip the point and zero the 5 before it, giving
                // 13240.00, which parses to 13240.
                if (str.replace(".", "").length() - onlyRoundNumbers > 0) {
                    // zero out the last digits, skipping the decimal point
                    long y = onlyRoundNumbers;
                    for (int i = 0; i < y; i++) {
                        String lastChar = String.valueOf(str.charAt(str.length() - i - 1));
                        if (!lastChar.equals(".")) {
                            str = AppUtils.replaceLast(str, lastChar, "0");
                        } else {
                            y += 1;
                        }
                    }

                    if (str.endsWith(".")) {
                        str = str.replace(".", "");
                    }

                    newPrice = AppUtils.parseDoubleNormalized(str);
                }
            }

            G.getDatabase().execSQL("UPDATE product SET sell_price = " + newPrice + " , last_edit_date = " + (System.currentTimeMillis())
                    + " , is_send_to_server = 0 WHERE product_id = " + id);
            G.database = null;
        }

        c.close();
    }

    /**
     * Only a successful pick with fileRequestCode is handled. The Uri's path is wrapped in a File
     * first, and importBackupFile falls back to UriFileResolver when that path does not exist.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*This is the activity resultCode received after selecting the file*/
        if (requestCode == fileRequestCode && resultCode == RESULT_OK) {
            Uri uri = data.getData();

            if (uri != null) {
                File file = new File(uri.getPath());

                importBackupFile(file, uri);

            } else {
                AppUtils.showToastRes(R.string.error_import_file);
            }
        }
    }

    /**
     * Import is refused for marketers; otherwise BackupHelper.openFilePicker is started with this
     * activity.
     */
    private void onImportClick(View importButton) {
        if (AccountManager.isMarketer(getActivity())) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        BackupHelper.openFilePicker(this);
    }

    private static void onRemoveServerNo(Dialog dialog, View view) {
        dialog.dismiss();
    }
}

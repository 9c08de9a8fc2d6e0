/*
 * Records a purchase from a seller, or edits an existing one, and spreads its effects over several
 * tables. onCreate reads the intent extras, and initViews builds the form. Each editable view is
 * registered in `fields` together with its seller_buy column key. In edit mode, loadBuy fills
 * those views from the stored row, and addExtraColumns adds views for any other marked columns.
 * Text watchers keep the discount amount and percent in step and refresh the balance estimate. A
 * save runs saveNewBuy or saveEditedBuy, which write the seller_buy row from `fields` and then
 * update the seller totals, seller_pay, input rows, product input totals, withdrawal and fund_acc
 * rows and the image, before finishing the activity.
 */
package old.adinapp.supermarket.seller.buy;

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
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import bottomsheet.BottomSheetBuilder;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import app.data.backfromsale.BackFromSaleDb;

import cheque.ChequeDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import app.fundacc.FundAccountHelper;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityAddOrEditCheque;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.pay.SellerPayDao;
import old.adinapp.supermarket.seller.seller.SellerDb;

import org.json.JSONArray;
import org.json.JSONException;

import withdrawal.WithdrawalRepository;

import app.account.AccountManager;

import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.InputConstants;
import app.main.BaseSupermarketActivity;
import app.main.OptionStore;
import app.main.PopupDialogs;

import permission.PermissionFlags;

import beltenor.ActivityAddProductToList;
import beltenor.custom_views.MyCustomDateView;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTextView;
import beltenor.custom_views.SimpleTextWatcher;
import beltenor.ImageLoader;
import beltenor.AppUtils;
import beltenor.AppUtils.ListItem;
import beltenor.my_selector.SelectLauncher;

import app.localdb.HiddenColumnsTable;
import app.localdb.RecordWriter;

/**
 * One activity serves both new and edit mode. It is its own click listener for the image, the save
 * fab and the rotated menu label; onClick tells them apart by view id.
 */
public class ActivityAddOrEditSellerBuy extends BaseSupermarketActivity implements View.OnClickListener {

	//Views and Widgets
	EditText buyAmountEdit, payAmountEdit, shoppingListEdit;
	/**
	 * The inner EditText of these two views is read and written by the paired discount watchers in
	 * initViews, and their getDouble values feed the balance and the saves.
	 */
	MyCustomEditText discountPercentEdit, discountAmountEdit;
	MyCustomTextView fundAccountView;
	MyCustomFlexView chequeView;
	MyCustomDateView dateView, timeView;
	LinearLayout fieldContainer;
	CircleImageView imageView;

	//Model data
	String sellerName = "";
	Bitmap pictureBitmap;
	/**
	 * loadBuy sets originalShoppingList to the same JSONArray instance as shoppingList. Only a
	 * product-picker result (a new array) or clearShoppingList (null) makes them differ, and
	 * saveEditedBuy uses that difference to choose between diffing input rows and only refreshing
	 * their dates.
	 */
	JSONArray shoppingList, originalShoppingList;
	/**
	 * Ids of the cheques attached to this buy. addChequeView keeps it free of duplicates.
	 * calculateBalance sums their prices, and the saves write them into the cheque column as ids
	 * each followed by '#'.
	 */
	ArrayList<Long> chequesList;
	PersianCalendar calendar;

	//background actions
	long sellerId = 0, id = 0;
	/**
	 * Request codes that onActivityResult compares against to route each returned result.
	 */
	int chequeRequestCode = 478, CROP_FROM_CAMERA = 1, SELECT_PHOTO = 2;
	/**
	 * The *_all values are refreshed from the form by calculateBalance and at the start of each
	 * save. The *_before values are loaded by loadBuy so that saveEditedBuy can apply only the
	 * difference to the seller and fund totals.
	 */
	double price_all = 0, pay_all = 0, offs_all = 0, buy_before = 0, pay_before = 0, offs_before = 0;
	/**
	 * chequeWarning is set when a cheque is opened for editing, so that onResume redraws the
	 * cheque tags. firstRun lets the first window focus clear InputFieldBuilder.userTyping.
	 */
	boolean chequeWarning = false, firstRun = true;
	/**
	 * last_edit_date is passed to ImageLoader together with the image key. old_fund_id and
	 * old_withdrawal_id are filled by loadBuy from the withdrawal linked to this buy.
	 */
	long last_edit_date = 0, old_fund_id = 0, old_withdrawal_id = 0;

	//other
	final int newBuyKey = 0;
	final int removeAndSaveKey = 1;
	boolean editMode = false;
	TextView fabText17, menuText, estimateText;
	/**
	 * Every entry becomes one column/value pair in the seller_buy insert or update, in
	 * registration order. addExtraColumns also uses the keys to find columns that have no view
	 * yet.
	 */
	ArrayList<FieldHandlerClass> fields = new ArrayList<>();
	/**
	 * While true, both saves refuse a negative buy minus pay minus discount and ask for
	 * confirmation instead. confirmSaveChoice sets it to false so that the retried save passes
	 * this check.
	 */
	boolean checkMojodi = true;
	InputFieldBuilder viewStyler;

	int productListRequestCode = 433;

	/**
	 * The early returns for a missing seller or missing permission come before any view setup, so
	 * initViews never runs on a screen that is about to close. The title and fab label are chosen
	 * first because they depend only on editMode.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_buy);
		fabText17 = findViewById(R.id.txtFab);
		viewStyler = new InputFieldBuilder();
		chequesList = new ArrayList<>();
		// These extras must be read before initViews, which writes sellerId and sellerName into
		// the form and calls loadBuy with id when editMode is set.
		sellerId = getIntent().getLongExtra("seller_id", 0);
		sellerName = getIntent().getStringExtra("seller_name");
		editMode = getIntent().getBooleanExtra("editMode", false);
		id = getIntent().getLongExtra("seller_buy_id", 0);
		if (editMode) {
			title = getString(R.string.edit_buy);
			fabText17.setText(getText(R.string.ic_save));
		} else {
			title = getString(R.string.new_buy_from_seller);
			fabText17.setText(getText(R.string.add_to_cart));
		}
		// A seller id of 0 means the extra was missing, and the buy cannot be tied to any seller.
		if (sellerId == 0) {
			AppUtils.showToast(getString(R.string.seller_not_found));
			finish();
			return;
		}
		// Only marketer accounts are checked; they are turned away when their level for
		// ADD_EDIT_SELLER is DENIED.
		if (AccountManager.isMarketer(getActivity())) {
			if (PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_SELLER) == PermissionFlags.DENIED) {
				AppUtils.showToastRes(R.string.no_permission);
				finish();
				return;
			}
		}
		fieldContainer = findViewById(R.id.lytAll);
		estimateText = findViewById(R.id.txtTitleBottom);
		imageView = findViewById(R.id.img);
		imageView.setOnClickListener(this);
		findViewById(R.id.fab).setOnClickListener(this);
		calendar = new PersianCalendar();
		calendar.setTimeZone(TimeZone.getDefault());
		// Runs after the calendar and the listeners above, and before menuText is set up; the font
		// pass at the end then covers every view initViews added.
		initViews();
		checkMojodi = true;
		menuText = findViewById(R.id.txtRight);
		menuText.setOnClickListener(this);
		menuText.setText(getString(R.string.menu));
		menuText.setRotation(90);
		AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
	}

	/**
	 * The back label is wired here to the same unsaved-changes logic as onBackPressed. When a
	 * cheque was opened for editing, its tag is rebuilt from chequesList so the shown price
	 * matches the stored cheque; addChequeView does not re-add ids that are already in the list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		findViewById(R.id.txtBack).setOnClickListener(view -> showHelp(view));
		if (chequeWarning) {
			chequeView.resetView();
			for (Long chequeId : chequesList) {
				addChequeView(chequeId);
			}
		}
	}

	/**
	 * Pairs a view with the seller_buy column it is saved into. Anything not registered is not
	 * written by either save.
	 */
	void registerField(TextView view, String key) {
		FieldHandlerClass entry = new FieldHandlerClass();
		entry.view = view;
		entry.key = key;
		fields.add(entry);
	}

	/**
	 * Besides returning the balance, this updates price_all, pay_all and offs_all as a side
	 * effect. Example: buy 1000, pay 300, discount 100 and one cheque of 200 give 1000 - 300 - 100
	 * - 200 = 400. Cheques count here but not in the save-time negative check.
	 */
	double calculateBalance() {
		price_all = AppUtils.getDoubleFromView(buyAmountEdit);
		pay_all = AppUtils.getDoubleFromView(payAmountEdit);
		offs_all = discountAmountEdit.getDouble();
		double totalCheque = 0;
		for (Long chequeId : chequesList) {
			totalCheque += ChequeDao.getPrice(chequeId);
		}
		return AppUtils.addFourDecimals(price_all, -pay_all, -offs_all, -totalCheque);
	}

	/**
	 * Re-entry guards for the two discount watchers. Each watcher writes into the other field,
	 * whose watcher would otherwise recompute and write back. The writer raises its own flag so
	 * the other watcher skips.
	 */
	boolean updatingFromPercent = false;
	boolean updatingFromAmount = false;

	/**
	 * An id of 0 is ignored. The list check lets onResume redraw tags straight from chequesList
	 * without duplicating entries. Each tag shows the formatted price with the currency; tapping
	 * the tag edits the cheque and its icon removes it.
	 */
	void addChequeView(long chequeId) {
		if (chequeId == 0) return;

		if (!chequesList.contains(chequeId)) chequesList.add(chequeId);

		double price = ChequeDao.getPrice(chequeId);
		String formattedPrice = G.getNumberFormat().format(price);
		View chequeBoxView = ChequeDao.createTagView(getActivity(), formattedPrice + " " + G.getCurrency());
		chequeBoxView.setOnClickListener(view -> editCheque(chequeId, view));

		chequeView.addItemView(chequeBoxView);
		View removeButton = chequeBoxView.findViewById(R.id.txtIcon);
		removeButton.setOnClickListener(view -> removeCheque(chequeBoxView, chequeId, view));

		updateEstimate();
		AppUtils.applyFontsRecursive((ViewGroup) chequeBoxView);
	}

	/**
	 * Setting chequeWarning makes the next onResume redraw all tags, since the edited cheque's
	 * price may have changed.
	 */
	private void editCheque(long chequeId, View view) {
		Intent intent = new Intent(getActivity(), ActivityAddOrEditCheque.class);
		intent.putExtra("cheque_id", chequeId);
		intent.putExtra("editMode", true);
		chequeWarning = true;
		startActivity(intent);
	}

	/**
	 * Removes the tag, the id from chequesList and the cheque record through ChequeDao, then
	 * refreshes the estimate so the balance no longer counts it.
	 */
	private void removeCheque(View chequeBoxView, long chequeId, View view) {
		chequeView.removeItemView(chequeBoxView);
		// Long.valueOf makes this call remove(Object); a plain long would pick remove(int) and
		// treat the id as a list index.
		chequesList.remove(Long.valueOf(chequeId));
		ChequeDao.removeCheque(chequeId);
		updateEstimate();
	}

	/**
	 * Confirm button of the insufficient-balance dialog. Setting warned makes the retried
	 * saveNewBuy skip the fund balance check.
	 */
	private void applyBalanceAndSave(Dialog popupDialog, View view) {
		warned = true;
		saveNewBuy();
		popupDialog.dismiss();
	}

	private static void dismissDialog(Dialog popupDialog, View view) {
		popupDialog.dismiss();
	}

	/**
	 * Confirm button of the negative-balance dialog. Clearing checkMojodi lets the retry get past
	 * the check that opened this dialog; mode decides which save runs again.
	 */
	private void confirmSaveChoice(int mode, Dialog popupDialog, View view) {
		checkMojodi = false;
		if (mode == newBuyKey) {
			saveNewBuy();
		} else if (mode == removeAndSaveKey) {
			saveEditedBuy();
		}
		popupDialog.dismiss();
	}

	private static void closeDialog(Dialog popupDialog, View view) {
		popupDialog.dismiss();
	}

	/**
	 * Handler for the back label. Like onBackPressed, it asks about unsaved changes only in edit
	 * mode and only when InputFieldBuilder.userTyping is set.
	 */
	private void showHelp(View view) {
		if (editMode) {
			if (InputFieldBuilder.userTyping) {
				showUnsavedDialog();
			} else {
				finish();
			}
		} else finish();
	}


	/**
	 * Opens the cheque editor for a new cheque tied to this seller. The new id comes back as the
	 * cheque_id extra under chequeRequestCode and is added by addChequeView.
	 */
	private void addChequeOrReward(View view) {
		Intent intent = new Intent(getActivity(), ActivityAddOrEditCheque.class);
		intent.putExtra("activity", getClass().getSimpleName());
		intent.putExtra("seller_id", sellerId);
		startActivityForResult(intent, chequeRequestCode);
	}


	/**
	 * Date-picker callback; only the date argument is written into dateView.
	 */
	private void setPickedDate(int type, String date, String time) {
		if (date != null) {
			dateView.setText(date);
		}
	}

	private void setPickedTime(int type, String date, String time) {
		if (date != null) {
			timeView.setText(time);
		}
	}

	/**
	 * With shoppingList null, the saves write the cleared text for the list column. saveEditedBuy
	 * turns null into an empty array, so every previous input row of this buy is marked removed.
	 */
	private void clearShoppingList(View view) {
		shoppingListEdit.setText("");
		shoppingList = null;
	}

	/**
	 * The current list is passed as JSON only when it has items, so the picker opens in edit mode
	 * with those items preselected. The result arrives under productListRequestCode.
	 */
	private void openProductList(View view) {
		Intent intent = new Intent(getActivity(), ActivityAddProductToList.class);
		intent.putExtra("activity", "seller_buy");
		if (shoppingList != null && shoppingList.length() > 0) {
			intent.putExtra("editMode", true);
			intent.putExtra("jsonArray", shoppingList.toString());
		}
		startActivityForResult(intent, productListRequestCode);
	}


	/**
	 * Fund or account the payment is withdrawn from. initViews seeds it from OptionStore, loadBuy
	 * replaces it in edit mode, and the picker changes it. saveNewBuy checks its balance and both
	 * saves write it into the withdrawal row.
	 */
	long fundAccId = 0;
	/**
	 * Set once the user accepts paying more than the fund balance, so saveNewBuy does not ask
	 * again.
	 */
	boolean warned = false;

	/**
	 * Stores the chosen id for the saves and sets the label by whether FundAccountHelper reports
	 * it as FUND_TYPE.
	 */
	private void setFundAccount(long fundAccountId) {
		fundAccId = fundAccountId;
		fundAccountView.setText(FundAccountHelper.getFundAccName(fundAccountId));
		if (FundAccountHelper.getType(fundAccountId) == FundAccountHelper.FUND_TYPE) {
			fundAccountView.setDescText(getString(R.string.withdrawal_from_fund));
		} else {
			fundAccountView.setDescText(getString(R.string.withdrawal_from_account));
		}
	}

	/**
	 * Opens the "fund_acc" single-choice list. In edit mode loadBuy removes this click listener,
	 * so the choice can only be made for a new buy.
	 */
	private void pickFundAccount(View view) {
		new SelectLauncher().openSelectList(getActivity(), "fund_acc").setSingleListener(fundAccountId -> {
			setFundAccount(fundAccountId);
		});
	}

	/**
	 * Yes button of the unsaved-changes dialog: dismisses it, runs the edit save and, if the save
	 * went ahead, closes the screen and shows the saved toast.
	 */
	private void saveAndExit(Dialog popupDialog, View view) {
		popupDialog.dismiss();
		saveEditedBuy();
		if (!saving) return;
		finish();
		AppUtils.showToastRes(R.string.edit_saved);
	}

	private void discardAndExit(Dialog popupDialog, View view) {
		popupDialog.dismiss();
		finish();
	}

	/**
	 * The popup runs only with storage permission. addNewField makes the next window focus call
	 * refreshNewColumn, so the column created through the popup appears as a field without
	 * reopening the screen.
	 */
	private void addCustomField(BottomSheetBuilder bottomSheet, View view) {
		if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
			PopupDialogs.showAddFieldPopup(getActivity(), "seller_buy");
			addNewField = true;
		}
		bottomSheet.dismiss();
	}

	/**
	 * Opens the field editor and closes the sheet; fields changed there are not reloaded into this
	 * open form.
	 */
	private void openFieldEditor(BottomSheetBuilder bottomSheet, View view) {
		startActivity(new Intent(getActivity(), ActivityEditField.class));
		bottomSheet.dismiss();
	}
	/**
	 * The local sellerName shadows the field, so the intent's seller name is kept for the saves
	 * while the stored name is only shown. If no row matches, the text values stay empty and the
	 * *_before values stay 0.
	 */
	void loadBuy() {
		if (sellerId == 0) {
			AppUtils.showToast(getString(R.string.seller_not_found));
			finish();
			return;
		}
		// Only rows not marked removed are read.
		String q = "select * from seller_buy where remove = 0 AND seller_buy_id = '" + id + "' ;";
		Cursor cursor = G.getDatabase().rawQuery(q, null);
		String sellerName = "";
		String shoppingListStr = "";
		String info = "";
		String seller_buy_date = "", seller_buy_time = "";
		String cheque = "";
		// With several matching rows, each pass overwrites the values, so the last row read wins.
		while (cursor.moveToNext()) {
			sellerName = AppUtils.getStringColumn(cursor, "name");
			shoppingListStr = AppUtils.getStringColumn(cursor, "seller_shoping_list");
			buy_before = AppUtils.getDoubleColumn(cursor, "buy");
			pay_before = AppUtils.getDoubleColumn(cursor, "pay");
			offs_before = AppUtils.getDoubleColumn(cursor, "offs");
			info = AppUtils.getStringColumn(cursor, "info");
			seller_buy_date = AppUtils.getStringColumn(cursor, "seller_buy_date");
			seller_buy_time = AppUtils.getStringColumn(cursor, "seller_buy_time");
			cheque = AppUtils.getStringColumn(cursor, "cheque");
			last_edit_date = AppUtils.getLongColumn(cursor, "last_edit_date");
		}
		cursor.close();
		// The image key "seller_buy_" + id is the same name the saves use for the JPEG file.
		new ImageLoader().loadImage(getActivity(), "seller_buy_" + id, imageView, last_edit_date);
		try {
			// An empty column leaves both lists null. A parse failure is reported and also leaves
			// them null, which saveEditedBuy later treats as empty arrays.
			if (shoppingListStr.length() > 0) {
				shoppingList = new JSONArray(shoppingListStr);
				// Same instance, not a copy, so the edit save sees the list as unchanged unless
				// the picker or the clear action replaced shoppingList.
				originalShoppingList = shoppingList;
			}
		} catch (JSONException e) {
			AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
		}
		((EditText) findViewById(R.id.edtId).findViewById(R.id.edt)).setText("" + sellerId);
		((EditText) findViewById(R.id.edtName).findViewById(R.id.edt)).setText("" + sellerName);
		((EditText) findViewById(R.id.edtBuy).findViewById(R.id.edt)).setText("" + G.getNumberFormat().format(buy_before));
		((EditText) findViewById(R.id.edtPay).findViewById(R.id.edt)).setText("" + G.getNumberFormat().format(pay_before));
		((EditText) findViewById(R.id.edtOff).findViewById(R.id.edt)).setText("" + G.getNumberFormat().format(offs_before));
		((EditText) findViewById(R.id.edtList).findViewById(R.id.edt)).setText("" + AppUtils.formatNumbersList(shoppingListStr));
		((EditText) findViewById(R.id.edtInfo).findViewById(R.id.edt)).setText("" + info);
		// These overwrite the current date and time that initViews put in as defaults.
		dateView.setText("" + seller_buy_date);
		timeView.setText("" + seller_buy_time);
		//addCheques
		ArrayList<String> chequeIds = ChequeDao.getExistingIds(cheque);
		for (String chequeId : chequeIds) {
			addChequeView(AppUtils.parseLongSafe(chequeId));
		}
		// A value above 0 means this buy already has a withdrawal. Otherwise the default fund
		// account is shown and used instead.
		old_fund_id = WithdrawalRepository.getFundAccIdBySellerBuy(id);
		old_withdrawal_id = WithdrawalRepository.getWithdrawalIdBySellerBuy(id);
		//addFundAcc
		if (old_fund_id > 0) {
			fundAccountView.setText(FundAccountHelper.getFundAccName(old_fund_id));
			fundAccId = old_fund_id;
		} else {
			old_fund_id = FundAccountHelper.getDefaultFundAccId();
			fundAccountView.setText(FundAccountHelper.getFundAccName(old_fund_id));
			fundAccId = old_fund_id;
		}
		// The account cannot be changed while editing. saveEditedBuy updates an existing
		// withdrawal's price and date but not its fund.
		fundAccountView.setOnClickListener(null);
	}

	/**
	 * Each field is an included layout with txtDesc (label) and edt (input). The order is fixed:
	 * all views are built and registered before loadBuy writes into them, and addExtraColumns runs
	 * last because it compares column names against the registered keys.
	 */
	void initViews() {
		//seller Id
		View sellerIdView = findViewById(R.id.edtId);
		sellerIdView.findViewById(R.id.txtClear).setVisibility(View.GONE);
		TextView sellerIdDescText = sellerIdView.findViewById(R.id.txtDesc);
		EditText sellerIdEdit = sellerIdView.findViewById(R.id.edt);
		sellerIdEdit.setEnabled(false);
		sellerIdEdit.setText("" + sellerId);
		sellerIdDescText.setText(R.string.seller_code);
		// The seller id and name columns are registered only for a new buy, so an edit never
		// rewrites them.
		if (!editMode) {
			registerField(sellerIdEdit, "seller_id");
		}
		sellerIdView.requestFocus();
		//seller Name
		View sellerNameView = findViewById(R.id.edtName);
		sellerNameView.findViewById(R.id.txtClear).setVisibility(View.GONE);
		TextView sellerNameDescText = sellerNameView.findViewById(R.id.txtDesc);
		EditText sellerNameEdit = sellerNameView.findViewById(R.id.edt);
		sellerNameEdit.setEnabled(false);
		sellerNameEdit.setText("" + sellerName);
		sellerNameDescText.setText(R.string.seller_name);
		if (!editMode) {
			registerField(sellerNameEdit, "name");
		}
		//Buy Amount
		String buyAmountDescStr = getString(R.string.buy_amount) + " (" + G.getCurrency() + ")";
		View buyAmountView = findViewById(R.id.edtBuy);
		TextView buyAmountDescText = buyAmountView.findViewById(R.id.txtDesc);
		buyAmountEdit = buyAmountView.findViewById(R.id.edt);
		buyAmountEdit.setInputType(InputConstants.priceInputType);
		buyAmountEdit.setHint(buyAmountDescStr);
		buyAmountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
		buyAmountDescText.setText(buyAmountDescStr);
		new InputFieldBuilder().setFormatEnabled(true).bindView(getActivity(), buyAmountView);
		// Any change to the buy amount, including the one made after the product picker returns,
		// empties both discount fields so an old discount is not kept against a new total.
		// Clearing them fires their watchers, which recompute from the empty value before the
		// estimate refreshes.
		buyAmountEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				super.afterTextChanged(editable);
				if (discountAmountEdit.getText().length() > 0) {
					discountAmountEdit.setText("");
				}
				if (discountPercentEdit.getText().length() > 0) {
					discountPercentEdit.setText("");
				}
				updateEstimate();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				super.beforeTextChanged(s, start, count, after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Saved under the buy column; calculateBalance and the saves read it through
		// AppUtils.getDoubleFromView.
		registerField(buyAmountEdit, "buy");
		//Pay Amount
		String payAmountDescStr = getString(R.string.payed) + " (" + G.getCurrency() + ")";
		View payAmountView = findViewById(R.id.edtPay);
		TextView payAmountDescText = payAmountView.findViewById(R.id.txtDesc);
		payAmountEdit = payAmountView.findViewById(R.id.edt);
		payAmountEdit.setInputType(InputConstants.priceInputType);
		payAmountEdit.setHint(payAmountDescStr);
		payAmountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
		payAmountDescText.setText(payAmountDescStr);
		new InputFieldBuilder().setFormatEnabled(true).bindView(getActivity(), payAmountView);
		registerField(payAmountEdit, "pay");
		// Paying affects only the balance, so this watcher just refreshes the estimate.
		payAmountEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				super.afterTextChanged(editable);
				updateEstimate();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				super.beforeTextChanged(s, start, count, after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		//cheque
		chequeView = findViewById(R.id.edtCheque);
		chequeView.setHintAndDescText(getString(R.string.payed_cheques));
		chequeView.setClearBtnVisibility(false);
		// Tapping the add area of the cheque box starts the cheque editor through
		// addChequeOrReward.
		chequeView.findViewById(R.id.lytAdd).setOnClickListener(view -> addChequeOrReward(view));

		discountPercentEdit = findViewById(R.id.offPercent);
		//offAmount
		discountAmountEdit = findViewById(R.id.edtOff);
		// The inner EditText is registered, so the offs column gets the amount, not the percent.
		// The percent field is not saved.
		registerField(discountAmountEdit.getEditText(), "offs");
		// Derives the percent from the amount. Example: buy 2000 and amount 500 give 25. An amount
		// of 2500 gives 125, so both fields are clamped to 100 and 2000. Writing the clamped
		// amount runs this watcher once more at exactly 100, which sets the same values.
		discountAmountEdit.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				double buy = AppUtils.getDoubleFromView(buyAmountEdit);
				// A percent cannot be derived from a zero buy amount, so any discount is wiped and
				// the estimate is not refreshed.
				if (buy == 0) {
					if (discountAmountEdit.getDouble() != 0) {
						discountAmountEdit.setText("");
						discountPercentEdit.setText("");
					}
					return;
				}
				// Skipped while the percent watcher is writing the amount. The flag raised here
				// makes the percent watcher skip the write below.
				if (!updatingFromPercent) {
					updatingFromAmount = true;
					double amount = AppUtils.getDoubleFromView(discountAmountEdit.getEditText());
					buy = AppUtils.getDoubleFromView(buyAmountEdit);
					double percent = 0;
					if (buy > 0) {
						percent = (amount / buy) * 100.0;
					}
					if (percent > 100) {
						discountPercentEdit.setText("" + G.getNumberFormat().format(100));
						discountAmountEdit.setText("" + G.getNumberFormat().format(buy));
					} else if (percent == 0) {
						discountPercentEdit.setText("" + 0);
					} else {
						discountPercentEdit.setText("" + G.getNumberFormat().format((percent)));
					}
					updatingFromAmount = false;
					updateEstimate();
				}
			}
		});
		//offPercent
		discountPercentEdit.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				double buy = AppUtils.getDoubleFromView(buyAmountEdit);
				// With no buy amount, any percent is wiped and the method returns before touching
				// the estimate.
				if (buy == 0) {
					if (discountPercentEdit.getDouble() != 0) {
						discountPercentEdit.setText("");
						discountAmountEdit.setText("");
					}
					return;
				}
				if (!updatingFromAmount) {
					updatingFromPercent = true;
					double percent = AppUtils.getDoubleFromView(discountPercentEdit.getEditText());
					buy = AppUtils.getDoubleFromView(buyAmountEdit);
					double amount = percent / 100.0 * buy;
					if (amount > buy) {
						discountPercentEdit.setText("" + G.getNumberFormat().format(100));
						discountAmountEdit.setText("" + G.getNumberFormat().format(buy));
					} else if (amount == 0) {
						discountAmountEdit.setText("" + 0);
					} else {
						discountAmountEdit.setText("" + G.getNumberFormat().format(amount));
					}
					updatingFromPercent = false;
					updateEstimate();
				}
			}
		});
		//BuyDate
		String buyDateStr = getString(R.string.buy_date);
		dateView = findViewById(R.id.edtDate);
		dateView.setHintAndDescText(buyDateStr);
		dateView.hideClearIcon();
		registerField(dateView.getTextView(), "seller_buy_date");
		// A new buy defaults to today's Persian date; loadBuy overwrites it when editing.
		dateView.setText(AppUtils.getPersianDateString());
		dateView.setTimeVisible(false).setDateVisible(true).setExtraText(AppUtils.getPersianDateString()).setDateListener((type, date, time) -> setPickedDate(type, date, time));
		//BuyTime
		String buyTimeDescStr = getString(R.string.buy_hour);
		timeView = findViewById(R.id.edtTime);
		timeView.setHintAndDescText(buyTimeDescStr);
		timeView.hideClearIcon();
		registerField(timeView.getTextView(), "seller_buy_time");
		// Defaults to the current time, again overwritten by loadBuy in edit mode.
		timeView.setText(AppUtils.getCurrentTime());
		timeView.setDateVisible(false).setTimeVisible(true).setExtraText(AppUtils.getPersianDateString()).setDateListener((type, date, time) -> setPickedTime(type, date, time));

		//Buy List
		String buyListStr = getString(R.string.buy_list);
		View shoppingListContainer = findViewById(R.id.edtList);
		shoppingListContainer.findViewById(R.id.txtClear).setVisibility(View.GONE);
		TextView shoppingDesc = shoppingListContainer.findViewById(R.id.txtDesc);
		shoppingListEdit = shoppingListContainer.findViewById(R.id.edt);
		shoppingListEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
		shoppingListEdit.setMaxLines(10);
		shoppingListEdit.setSingleLine(false);
		shoppingDesc.setText(buyListStr);
		shoppingListEdit.setHint(buyListStr);
		new InputFieldBuilder().bindView(getActivity(), shoppingListContainer);
		registerField(shoppingListEdit, "seller_shoping_list");
		// The list cannot be typed into; it is filled only from the product picker, which a tap on
		// it opens.
		shoppingListEdit.setKeyListener(null);
		shoppingListEdit.setInputType(InputType.TYPE_NULL);
		shoppingListEdit.setFocusable(false);

		shoppingListContainer.findViewById(R.id.txtClear).setOnClickListener(view -> clearShoppingList(view));
		shoppingListEdit.setOnClickListener(view -> openProductList(view));

		//Additional info
		String additionalInfoStr = getString(R.string.more_info);
		View extraInfoContainer = findViewById(R.id.edtInfo);
		extraInfoContainer.findViewById(R.id.txtClear).setVisibility(View.GONE);
		TextView extraInfoDescText = extraInfoContainer.findViewById(R.id.txtDesc);
		TextView extraInfoEditText = extraInfoContainer.findViewById(R.id.edt);
		// Free-text note limited to 500 characters and three lines, saved under the info column.
		extraInfoEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
		extraInfoEditText.setMaxLines(3);
		extraInfoDescText.setText(additionalInfoStr);
		extraInfoEditText.setHint(additionalInfoStr);
		new InputFieldBuilder().bindView(getActivity(), extraInfoContainer);
		registerField(extraInfoEditText, "info");
		//Fund Account
		String fundAccStr = getString(R.string.withdrawal_from_fund_acc);
		fundAccountView = findViewById(R.id.edtFund);
		fundAccountView.setDescText(fundAccStr);
		fundAccountView.setOnClickListener(view -> pickFundAccount(view));
		//set default fundAcc
		fundAccId = OptionStore.readLong(OptionStore.fundDefKey, 1);
		fundAccountView.setText(FundAccountHelper.getFundAccName(fundAccId));
		// Runs only after every view above exists, since loadBuy writes into them by id.
		if (editMode) {
			loadBuy();
		}
		addExtraColumns();
	}

	/**
	 * Each seller_buy column without a registered key gets the value of that column in the row
	 * whose id is 0, passed to addFieldView as the field's label. addFieldView builds views only
	 * for names containing TEXT, PHONE or PRICE, so other unregistered columns produce nothing.
	 */
	void addExtraColumns() {
		ArrayList<String> names = new ArrayList<>();
		for (FieldHandlerClass field : fields) {
			names.add(field.key);
		}
		String q2 = "SELECT * FROM seller_buy";
		Cursor cursor1 = G.getDatabase().rawQuery(q2, null);
		String[] columnNames = cursor1.getColumnNames();
		for (String s : columnNames) {
			if (!names.contains(s)) {
				String qqq = "SELECT * FROM seller_buy WHERE id = 0";
				Cursor cursor2 = G.getDatabase().rawQuery(qqq, null);
				while (cursor2.moveToNext()) {
					String columnName = s;
					String value = AppUtils.getStringColumn(cursor2, columnName);
					addFieldView(value, columnName);
				}
				cursor2.close();
			}
		}
		cursor1.close();
	}

	/**
	 * q is the column name and description its label. Hidden columns are skipped. The TEXT check
	 * comes first, so a name that also contains PRICE gets a text input. Registering the view
	 * makes both saves write it, and in edit mode its stored value is loaded, with PRICE values
	 * number-formatted.
	 */
	void addFieldView(String description, String q) {
		if ((q.contains("TEXT") || q.contains("PHONE") || q.contains("PRICE"))) {
			ArrayList<String> list = HiddenColumnsTable.loadHiddenColumns();
			if (list.contains(q)) return;
			View customHeightView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
			TextView descView = customHeightView.findViewById(R.id.txtDesc);
			TextView fieldView = customHeightView.findViewById(R.id.edt);
			fieldView.setSingleLine();
			registerField(fieldView, q);
			//for different attributes
			if (q.contains("TEXT")) {
				fieldView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
				fieldView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
			} else if (q.contains("PHONE")) {
				fieldView.setInputType(InputType.TYPE_CLASS_NUMBER);
				fieldView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
			} else if (q.contains("PRICE")) {
				fieldView.setInputType(InputConstants.priceInputType);
				fieldView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
				new InputFieldBuilder().setFormatEnabled(true).bindView(getActivity(), customHeightView);
			}
			String columnName = q;
			if (editMode) {
				String queryBuy = "SELECT * FROM seller_buy WHERE seller_buy_id = " + id + ";";
				Cursor c = G.getDatabase().rawQuery(queryBuy, null);
				String value = "";
				if (c.moveToFirst()) {
					value = AppUtils.getStringColumn(c, columnName);
				}
				c.close();
				// PRICE values are parsed and formatted so they match the formatting
				// InputFieldBuilder applies to typed prices.
				if (q.contains("PRICE")) {
					double priceValue = AppUtils.parseDoubleNormalized(value);
					fieldView.setText(G.getNumberFormat().format(priceValue));
				} else {
					fieldView.setText(value);
				}
			}
			descView.setText(description);
			fieldView.setHint(description);
			new InputFieldBuilder().bindView(getActivity(), customHeightView);
			fieldContainer.addView(customHeightView);
		}
	}

	boolean addNewField = false;

	/**
	 * Focus returns after the add-field popup closes, which is when the new column can be turned
	 * into a field. On the very first focus the changed flag is cleared, so values filled in
	 * during setup do not count as user edits for the unsaved-changes dialog.
	 */
	@Override
	public void onWindowFocusChanged(boolean b) {
		super.onWindowFocusChanged(b);
		if (b && addNewField) {
			refreshNewColumn();
			addNewField = false;
		}
		if (b && addNewField) {
			refreshNewColumn();
			addNewField = false;
		}
		if (b) {
			if (firstRun) {
				InputFieldBuilder.userTyping = false;
				firstRun = false;
			}
		}
	}

	/**
	 * The fab runs the save that matches the mode, and the rotated menu label opens the options
	 * sheet.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.img) {
			// The import popup opens only when storage permission is granted.
			if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
				PopupDialogs.showImportImagePopup(this);
			}
		} else if (viewId == R.id.fab) {
			if (editMode) {
				saveEditedBuy();
			} else {
				saveNewBuy();
			}
		} else if (viewId == R.id.txtRight) {
			showAddOptions();
		}
	}

	/**
	 * Shown on back in edit mode when something changed. Yes saves and exits, and no leaves
	 * without saving.
	 */
	void showUnsavedDialog() {
		LayoutInflater inflater = getLayoutInflater();
		final Dialog popupDialog = new Dialog(this);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
		wmlp.windowAnimations = R.style.PauseDialogAnimation;
		View dialogView = inflater.inflate(R.layout.popup, null);
		popupDialog.setContentView(dialogView);
		popupDialog.setCanceledOnTouchOutside(true);
		// Avoids showing a dialog over an activity that is already finishing.
		if (!isFinishing()) popupDialog.show();
		TextView titleView = dialogView.findViewById(R.id.txtTitle);
		TextView descView = dialogView.findViewById(R.id.txtDesc);
		TextView btnSave = dialogView.findViewById(R.id.txtYes);
		TextView btnDiscard = dialogView.findViewById(R.id.txtNo);
		titleView.setText(getText(R.string.save_befor_exis_title));
		descView.setText(getText(R.string.save_befor_exis_desc));
		btnSave.setOnClickListener(view -> saveAndExit(popupDialog, view));
		btnDiscard.setOnClickListener(view -> discardAndExit(popupDialog, view));
		AppUtils.applyFontsRecursive((ViewGroup) dialogView);
	}

	/**
	 * Set once a save has passed its checks and is about to write, and never reset, since each
	 * save ends with finish. A second tap therefore cannot write duplicate rows.
	 */
	boolean saving = false;

	/**
	 * The checks come first: the saving flag, storage permission, then the negative balance and
	 * fund balance checks, each of which may open a dialog whose confirm button calls this again.
	 * Then come the seller_buy insert, cheque links, seller totals, seller_pay, input rows,
	 * withdrawal, fund total and image.
	 */
	void saveNewBuy() {
		if (saving) return;
		if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
			return;
		price_all = AppUtils.getDoubleFromView(buyAmountEdit);
		pay_all = AppUtils.getDoubleFromView(payAmountEdit);
		offs_all = discountAmountEdit.getDouble();
		// Example: buy 1000, pay 800 and discount 300 give -100, so the dialog opens. Confirming
		// clears checkMojodi and retries.
		if (checkMojodi) {
			double mojt = AppUtils.addThreeDecimals(price_all, -pay_all, -offs_all);
			if (mojt < 0) {
				showNegativeBalanceDialog(newBuyKey);
				return;
			}
		}
		// Only when money is paid from a chosen account does its balance matter. Example: a
		// balance of 200 against a pay of 300 opens the dialog.
		if (!warned) {
			if (pay_all > 0) {
				if (fundAccId > 0) {
					double mojod = FundAccountHelper.getBalance(fundAccId);
					if (mojod < pay_all) {
						showInsufficientBalanceDialog();
						return;
					}
				}
			}
		}
		saving = true;
		ArrayList<NameValueItem> nvp = new ArrayList<>();
		// The list column stores the JSON array rather than the display text shown in the field.
		for (FieldHandlerClass field : fields) {
			if (shoppingList != null && field.key.equals("seller_shoping_list")) {
				nvp.add(new NameValueItem(field.key, shoppingList.toString()));
			} else {
				nvp.add(new NameValueItem(field.key, "" + AppUtils.getTextViewNumber(field.view)));
			}
		}
		// Example: cheques 12 and 15 give "12#15#". With no cheques the column gets an empty
		// string.
		String chequeListStr = "";
		for (long chequeId : chequesList) {
			chequeListStr += chequeId + "#";
		}
		nvp.add(new NameValueItem("cheque", chequeListStr));
		RecordWriter.insertRecord("seller_buy", nvp, true);
		// Must follow the insert, since every later row links to this id.
		id = Long.parseLong(SellerBuyStore.getLastBuyId());
		//add to Cheques
		if (chequesList.size() > 0) {
			ChequeDao.setTransactionForCheques(chequesList, 3, id);
			for (Long chequeId : chequesList) {
				if (ChequeDao.getPassedStatus("" + chequeId) == 2) {
					ChequeDao.setSeller(chequeId, sellerId);
				}
			}
		}

		// Indices 0, 1 and 2 are the seller's buy, pay and offs totals. Example: [5000, 2000, 0]
		// with buy 1000 and pay 300 become 6000, 2300 and 0.
		double[] sellerTotals = SellerDb.getSellerTotals(sellerId);
		ArrayList<NameValueItem> sellerValues = new ArrayList<>();
		sellerValues.add(new NameValueItem("buy", "" + (sellerTotals[0] + price_all)));
		sellerValues.add(new NameValueItem("pay", "" + (sellerTotals[1] + pay_all)));
		sellerValues.add(new NameValueItem("offs", "" + (sellerTotals[2] + offs_all)));
		RecordWriter.updateRecordById("seller", sellerValues, new NameValueItem("seller_id", "" + sellerId), false);
		AppUtils.showToastRes(R.string.new_buy_added);
		// This insert must come before the withdrawal below, which links to
		// SellerPayDao.getLastPayId.
		if (pay_all > 0) {
			ArrayList<NameValueItem> payValues = new ArrayList<>();
			payValues.add(new NameValueItem("seller_id", "" + sellerId));
			payValues.add(new NameValueItem("seller_buy_id", "" + id));
			payValues.add(new NameValueItem("pay", "" + pay_all));
			payValues.add(new NameValueItem("name", "" + sellerName));
			payValues.add(new NameValueItem("seller_pay_date", "" + dateView.getText()));
			payValues.add(new NameValueItem("seller_pay_time", "" + timeView.getText()));
			RecordWriter.insertRecord("seller_pay", payValues, true);
		}
		// Each entry is an array: index 0 is the product id, 2 the quantity and 3 the cost.
		// Example: a product with an input total of 40 bought 10 more times gets 50. A malformed
		// entry is reported and the loop goes on.
		if (shoppingList != null && shoppingList.length() > 0) {
			for (int i = 0; i < shoppingList.length(); i++) {
				try {
					JSONArray jsonArray = shoppingList.getJSONArray(i);
					long productId = AppUtils.getLongFromArray(jsonArray, 0);
					double quantity = AppUtils.getDoubleFromArray(jsonArray, 2);
					double cost = AppUtils.getDoubleFromArray(jsonArray, 3);
					ArrayList<NameValueItem> inputValues = new ArrayList<>();
					inputValues.add(new NameValueItem("info", getString(R.string.relative_to_buy_from) + "\"" + sellerName + "\""));
					inputValues.add(new NameValueItem("input_date", dateView.getText()));
					inputValues.add(new NameValueItem("input_time", timeView.getText()));
					inputValues.add(new NameValueItem("input", "" + quantity));
					inputValues.add(new NameValueItem("buy_price", "" + cost));
					inputValues.add(new NameValueItem("product_id", "" + productId));
					inputValues.add(new NameValueItem("seller_buy_id", "" + SellerBuyStore.getLastBuyId()));
					RecordWriter.insertRecord("input", inputValues, false);
					double previousInputTotal = ProductUtils.getInputTotal("" + productId);
					ProductUtils.updateInputTotal(productId, AppUtils.addDecimals(previousInputTotal, quantity));

				} catch (JSONException e) {
					AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
				}
			}
		}
		// Pay is read again from the field; it matches pay_all read at the start.
		double pay = AppUtils.getDoubleFromView(payAmountEdit);
		if (pay > 0) {
			ArrayList<NameValueItem> withdrawalValues = new ArrayList<>();
			withdrawalValues.add(new NameValueItem("fund_acc_id", "" + fundAccId));
			withdrawalValues.add(new NameValueItem("price", "" + pay));
			withdrawalValues.add(new NameValueItem("seller_buy_id", "" + id));
			withdrawalValues.add(new NameValueItem("seller_pay_id", "" + SellerPayDao.getLastPayId()));
			withdrawalValues.add(new NameValueItem("seller_id", "" + sellerId));
			withdrawalValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));
			RecordWriter.insertRecord("withdrawal", withdrawalValues, true);
			ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
			// The account's running withdrawal total grows by the payment. Example: 1000 plus 300
			// gives 1300.
			fundAccValues.add(new NameValueItem("withdrawal", "" + (AppUtils.addDecimals(pay, FundAccountHelper.getTotalWithdrawal(fundAccId)))));
			RecordWriter.updateRecordById("fund_acc", fundAccValues, new NameValueItem("fund_acc_id", "" + fundAccId), false);
		}
		// The file name matches the key ImageLoader uses, so the picture shows when the buy is
		// reopened.
		try {
			String imageName = SellerBuyStore.getLastBuyId();
			if (pictureBitmap != null) {
				AppUtils.saveBitmapJpeg(pictureBitmap, G.getSellerDir(), "seller_buy_" + imageName + ".jpg");
			}
		} catch (Exception e) {
			AppUtils.showToastRes(R.string.error_in_save_image);
		}
		finish();
	}

	/**
	 * A non-negative balance is shown as the estimate. A negative one is shown with the
	 * talabe_moshtari label and its absolute value followed by a styled minus. Example: -250 shows
	 * "250- ".
	 */
	void updateEstimate() {
		double balance = calculateBalance();
		if (balance >= 0) {
			estimateText.setText(getString(R.string.estimate_from_this_buy) + " " + G.getNumberFormat().format(balance) + " " + G.getCurrency());
		} else {
			estimateText.setText(Html.fromHtml(getString(R.string.talabe_moshtari) + " " + AppUtils.styleHtml(G.getNumberFormat().format(Math.abs(balance)) + "- ", false, true) + G.getCurrency()));
		}
	}

	/**
	 * Options sheet for adding a custom field or opening the field editor; it also shows this
	 * buy's image.
	 */
	void showAddOptions() {
		BottomSheetBuilder bottomSheet = new BottomSheetBuilder(this);
		View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

		CircleImageView imgFab = sheetView.findViewById(R.id.imgFab);
		TextView txtFab = sheetView.findViewById(R.id.txtFab);
		txtFab.setText(getText(R.string.empty_cart));

		new ImageLoader().loadImage(getActivity(), "seller_buy_" + id, imgFab, last_edit_date);

		sheetView.findViewById(R.id.lyt_add_field).setOnClickListener(view -> addCustomField(bottomSheet, view));
		sheetView.findViewById(R.id.lyt_edit).setOnClickListener(view -> openFieldEditor(bottomSheet, view));

		bottomSheet.setStyle(2)
				.setContentView(sheetView)
				.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT)
				.setCancelable(true)
				.setInInterpolator(new DecelerateInterpolator())
				.setOutInterpolator(new DecelerateInterpolator()).setInDuration(200).setOutDuration(200)
				.show();
		AppUtils.applyFontsRecursive((ViewGroup) sheetView);
	}

	/**
	 * Shown when the account balance is below the payment. Confirming marks the warning accepted
	 * and saves.
	 */
	void showInsufficientBalanceDialog() {
		LayoutInflater inflater = getLayoutInflater();
		final Dialog popupDialog = new Dialog(this);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams windowParams = popupDialog.getWindow().getAttributes();
		windowParams.windowAnimations = R.style.PauseDialogAnimation;
		View dialogView = inflater.inflate(R.layout.popup, null);
		popupDialog.setContentView(dialogView);
		popupDialog.setCanceledOnTouchOutside(true);
		if (!isFinishing()) popupDialog.show();
		AppUtils.applyFontsRecursive((ViewGroup) dialogView);
		TextView titleText = dialogView.findViewById(R.id.txtTitle);
		TextView descText = dialogView.findViewById(R.id.txtDesc);
		TextView confirmButton = dialogView.findViewById(R.id.txtYes);
		TextView cancelButton = dialogView.findViewById(R.id.txtNo);
		titleText.setText(getString(R.string.minesBalance_title));
		descText.setText(getString(R.string.minesBalance_desc));
		confirmButton.setText(getString(R.string.yes_apply));
		cancelButton.setText(getString(R.string.no));
		confirmButton.setOnClickListener(view -> applyBalanceAndSave(popupDialog, view));
		cancelButton.setOnClickListener(view -> dismissDialog(popupDialog, view));
	}

	/**
	 * mode is passed on to confirmSaveChoice so that the same dialog serves both new and edited
	 * buys.
	 */
	void showNegativeBalanceDialog(int mode) {
		LayoutInflater inflater = getLayoutInflater();
		final Dialog popupDialog = new Dialog(this);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams windowParams = popupDialog.getWindow().getAttributes();
		windowParams.windowAnimations = R.style.PauseDialogAnimation;
		View dialogView = inflater.inflate(R.layout.popup, null);
		popupDialog.setContentView(dialogView);
		popupDialog.setCanceledOnTouchOutside(true);
		if (!isFinishing()) {
			popupDialog.show();
		}
		AppUtils.applyFontsRecursive((ViewGroup) dialogView);
		TextView titleText = dialogView.findViewById(R.id.txtTitle);
		TextView descText = dialogView.findViewById(R.id.txtDesc);
		TextView confirmButton = dialogView.findViewById(R.id.txtYes);
		TextView cancelButton = dialogView.findViewById(R.id.txtNo);
		titleText.setText(getString(R.string.minesValue_title));
		descText.setText(getString(R.string.minesValue_desc));
		confirmButton.setText(getString(R.string.yes_apply));
		cancelButton.setText(getString(R.string.no));
		confirmButton.setOnClickListener(view -> confirmSaveChoice(mode, popupDialog, view));
		cancelButton.setOnClickListener(view -> closeDialog(popupDialog, view));
	}

	/**
	 * Editing is refused when back-from-sale records point to this buy. After the checks, it
	 * updates seller_buy and the cheque links, then seller_pay, the seller totals by difference,
	 * the input rows and product totals, the withdrawal and fund total, and the image.
	 */
	void saveEditedBuy() {
		if (saving) return;
		if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
			return;

		if (BackFromSaleDb.findIdBySellerBuy(id) > 0) {
			PopupDialogs.showMessageDialog(getActivity(), getString(R.string.alert), getString(R.string.edit_seller_buy_alert));
			return;
		}
		price_all = AppUtils.getDoubleFromView(buyAmountEdit);
		pay_all = AppUtils.getDoubleFromView(payAmountEdit);
		offs_all = discountAmountEdit.getDouble();
		if (checkMojodi) {
			double mojt = AppUtils.addThreeDecimals(price_all, -pay_all, -offs_all);
			if (mojt < 0) {
				showNegativeBalanceDialog(removeAndSaveKey);
				return;
			}
		}
		saving = true;
		ArrayList<NameValueItem> nvp = new ArrayList<>();
		for (FieldHandlerClass entry : fields) {
			if (shoppingList != null && entry.key.equals("seller_shoping_list")) {
				nvp.add(new NameValueItem(entry.key, shoppingList.toString()));
			} else {
				nvp.add(new NameValueItem(entry.key, "" + AppUtils.getTextViewNumber(entry.view)));
			}
		}

		String chequeIdsString = "";
		for (long chequeId : chequesList) {
			chequeIdsString += chequeId + "#";
		}
		nvp.add(new NameValueItem("cheque", chequeIdsString));
		RecordWriter.updateRecordById("seller_buy", nvp, new NameValueItem("seller_buy_id", "" + id), true);
		ChequeDao.setTransactionForCheques(chequesList, 3, id);
		//Add pay
		long currentPayId = SellerPayDao.findActivePayIdByBuyId("" + id);
		if (currentPayId > 0) {
			ArrayList<NameValueItem> payValues = new ArrayList<>();
			payValues.add(new NameValueItem("pay", "" + pay_all));
			payValues.add(new NameValueItem("seller_pay_date", "" + dateView.getText()));
			payValues.add(new NameValueItem("seller_pay_time", "" + timeView.getText()));
			RecordWriter.updateRecordById("seller_pay", payValues, new NameValueItem("seller_pay_id", "" + currentPayId), true);
			SellerPayDao.updatePay(currentPayId);
		} else if (pay_all > 0) {
			ArrayList<NameValueItem> payValues = new ArrayList<>();
			payValues.add(new NameValueItem("pay", "" + pay_all));
			payValues.add(new NameValueItem("seller_buy_id", "" + id));
			payValues.add(new NameValueItem("seller_pay_date", "" + dateView.getText()));
			payValues.add(new NameValueItem("seller_pay_time", "" + timeView.getText()));
			payValues.add(new NameValueItem("name", "" + sellerName));
			payValues.add(new NameValueItem("seller_id", "" + sellerId));
			RecordWriter.insertRecord("seller_pay", payValues, true);
			currentPayId = AppUtils.parseLongSafe(SellerPayDao.getLastPayId());
		}
		// Only the change is added. Example: a stored buy of 1000 edited to 1200, against a seller
		// total of 6000, gives 6200.
		double[] sellerTotals = SellerDb.getSellerTotals(sellerId);
		double q2a = sellerTotals[0] + AppUtils.addDecimals(AppUtils.getDoubleFromView(buyAmountEdit), -buy_before);
		double q2p = sellerTotals[1] + AppUtils.addDecimals(AppUtils.getDoubleFromView(payAmountEdit), -pay_before);
		double q2o = sellerTotals[2] + AppUtils.addDecimals(discountAmountEdit.getDouble(), -offs_before);
		ArrayList<NameValueItem> sellerValues = new ArrayList<>();
		sellerValues.add(new NameValueItem("buy", "" + q2a));
		sellerValues.add(new NameValueItem("pay", "" + q2p));
		sellerValues.add(new NameValueItem("offs", "" + q2o));
		RecordWriter.updateRecordById("seller", sellerValues, new NameValueItem("seller_id", "" + sellerId), false);
		//edit inputs
		if (originalShoppingList == null)
			originalShoppingList = new JSONArray();
		if (shoppingList == null)
			shoppingList = new JSONArray();
		ArrayList<ListItem> newItems = new ArrayList<>();
		ArrayList<ListItem> oldItems = new ArrayList<>();
		// Entries that fail to parse are skipped from the comparison.
		for (int i = 0; i < shoppingList.length(); i++) {
			try {
				JSONArray jsonArray = shoppingList.getJSONArray(i);
				long productId = AppUtils.getLongFromArray(jsonArray, 0);
				String productName = AppUtils.getTrimmedString(jsonArray, 1);
				double quantity = AppUtils.getDoubleFromArray(jsonArray, 2);
				double cost = AppUtils.getDoubleFromArray(jsonArray, 3);
				ListItem listItem = new ListItem();
				listItem.id = productId;
				listItem.label = productName;
				listItem.valueA = quantity;
				listItem.valueB = cost;
				newItems.add(listItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < originalShoppingList.length(); i++) {
			try {
				JSONArray jsonArray = originalShoppingList.getJSONArray(i);
				long productId = AppUtils.getLongFromArray(jsonArray, 0);
				String productName = AppUtils.getTrimmedString(jsonArray, 1);
				double quantity = AppUtils.getDoubleFromArray(jsonArray, 2);
				double cost = AppUtils.getDoubleFromArray(jsonArray, 3);
				ListItem listItem = new ListItem();
				listItem.id = productId;
				listItem.label = productName;
				listItem.valueA = quantity;
				listItem.valueB = cost;
				oldItems.add(listItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// JSONArray does not override equals, so this compares instances. The diff branch runs
		// only when shoppingList was replaced by the picker or cleared.
		if (!shoppingList.equals(originalShoppingList) && shoppingList != null) {
			// Products not in the old list get a new input row, and their quantity is added to the
			// product's input total.
			for (ListItem newItem : newItems) {
				long productId = newItem.id;
				double quantity = newItem.valueA;
				double cost = newItem.valueB;
				if (!AppUtils.containsId(oldItems, productId)) {
					ArrayList<NameValueItem> inputValues = new ArrayList<>();
					inputValues.add(new NameValueItem("info", getString(R.string.relative_to_buy_from) + "\"" + sellerName + "\""));
					inputValues.add(new NameValueItem("input_date", dateView.getText()));
					inputValues.add(new NameValueItem("input_time", timeView.getText()));
					inputValues.add(new NameValueItem("input", "" + quantity));
					inputValues.add(new NameValueItem("buy_price", "" + cost));
					inputValues.add(new NameValueItem("product_id", "" + productId));
					inputValues.add(new NameValueItem("seller_buy_id", "" + id));
					RecordWriter.insertRecord("input", inputValues, false);
					double previousInputTotal = ProductUtils.getInputTotal("" + productId);
					ProductUtils.updateInputTotal(productId, AppUtils.addDecimals(previousInputTotal, quantity));
				}
			}

			for (ListItem newItem : newItems) {
				long productId = newItem.id;
				String productName = newItem.label;
				double quantity = newItem.valueA;
				double cost = newItem.valueB;
				// For kept products, the old quantity is looked up by product id. The existing
				// input row is matched on buy id and product id. Example: old 10, new 15 and a
				// total of 40 give 45.
				if (AppUtils.containsId(oldItems, productId)) {
					//try to find it in oldList
					double oldQuantity = 0;
					for (ListItem oldItem : oldItems) {
						if (oldItem.id == productId) {
							oldQuantity = oldItem.valueA;
						}
					}
					//now update
					ArrayList<NameValueItem> inputValues = new ArrayList<>();
					inputValues.add(new NameValueItem("input", "" + quantity));
					inputValues.add(new NameValueItem("buy_price", "" + cost));
					inputValues.add(new NameValueItem("input_date", "" + dateView.getText()));
					inputValues.add(new NameValueItem("input_time", timeView.getText()));
					ArrayList<NameValueItem> nvpReplaceValues = new ArrayList<>();
					nvpReplaceValues.add(new NameValueItem("seller_buy_id", "" + id));
					nvpReplaceValues.add(new NameValueItem("product_id", "" + productId));
					RecordWriter.updateRecord("input", inputValues, nvpReplaceValues, false);
					double previousInputTotal = ProductUtils.getInputTotal("" + productId);
					ProductUtils.updateInputTotal(productId, AppUtils.addThreeDecimals(previousInputTotal, -oldQuantity, quantity));
				}
			}
			for (ListItem oldItem : oldItems) {
				String productName = oldItem.label;
				double oldQuantity = oldItem.valueA;
				long productId = oldItem.id;
				// Products dropped from the list have their input row marked removed, and their
				// old quantity is subtracted from the product total.
				if (!AppUtils.containsId(newItems, productId)) {
					//This would mark it as removed
					ArrayList<NameValueItem> nvpSelectValues = new ArrayList<>();
					nvpSelectValues.add(new NameValueItem("seller_buy_id", "" + id));
					nvpSelectValues.add(new NameValueItem("product_id", "" + productId));
					RecordWriter.markRemovedWhere("input", nvpSelectValues, false);
					double previousInputTotal = ProductUtils.getInputTotal("" + productId);
					ProductUtils.updateInputTotal(productId, AppUtils.addDecimals(previousInputTotal, -oldQuantity));
				}
			}
		} else {
			// The list instance is unchanged, so only the date and time of each existing input row
			// are refreshed, with is_send_to_server set to "1". Any exception here is ignored.
			try {
				for (ListItem newItem : newItems) {
					long productId = newItem.id;
					if (AppUtils.containsId(oldItems, productId)) {
						ArrayList<NameValueItem> nvpSetValues = new ArrayList<>();
						nvpSetValues.add(new NameValueItem("input_date", "" + dateView.getText()));
						nvpSetValues.add(new NameValueItem("input_time", timeView.getText()));
						nvpSetValues.add(new NameValueItem("is_send_to_server", "1"));
						ArrayList<NameValueItem> nvpReplaceValues = new ArrayList<>();
						nvpReplaceValues.add(new NameValueItem("seller_buy_id", "" + id));
						nvpReplaceValues.add(new NameValueItem("product_id", "" + productId));
						RecordWriter.updateRecord("input", nvpSetValues, nvpReplaceValues, false);
					}
				}
			} catch (Exception e) {
			}
		}
		// The existing withdrawal for this buy is looked up by buy id; a new one is inserted with
		// the current account only when none exists.
		long whId = WithdrawalRepository.getWithdrawalIdBySellerBuy(id);
		long withdrawalFundId = WithdrawalRepository.getFundAccIdByWithdrawal(whId);
		boolean status = WithdrawalRepository.exists(whId);
		if (pay_all > 0) {
			if (status) {
				ArrayList<NameValueItem> withdrawalValues = new ArrayList<>();
				withdrawalValues.add(new NameValueItem("price", "" + pay_all));
				withdrawalValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));
				RecordWriter.updateRecordById("withdrawal", withdrawalValues, new NameValueItem("withdrawal_id", "" + whId), true);
			} else {
				ArrayList<NameValueItem> withdrawalValues = new ArrayList<>();
				withdrawalValues.add(new NameValueItem("fund_acc_id", "" + fundAccId));
				withdrawalValues.add(new NameValueItem("price", "" + pay_all));
				withdrawalValues.add(new NameValueItem("seller_buy_id", "" + id));
				withdrawalValues.add(new NameValueItem("seller_pay_id", "" + currentPayId));
				withdrawalValues.add(new NameValueItem("seller_id", "" + sellerId));
				withdrawalValues.add(new NameValueItem("date_time", dateView.getText() + " - " + timeView.getText()));
				RecordWriter.insertRecord("withdrawal", withdrawalValues, true);
				withdrawalFundId = fundAccId;
			}
			ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
			// The account total is adjusted by the change in pay. Example: a total of 5000, a
			// previous pay of 300 and a new pay of 500 give 5200.
			fundAccValues.add(new NameValueItem("withdrawal", "" + AppUtils.addThreeDecimals(pay_all, FundAccountHelper.getTotalWithdrawal(withdrawalFundId), -pay_before)));
			RecordWriter.updateRecordById("fund_acc", fundAccValues, new NameValueItem("fund_acc_id", "" + withdrawalFundId), false);
		} else {
			// With nothing paid any more, the linked withdrawal is marked removed.
			WithdrawalRepository.removeWithdrawal(whId, true);
		}
		try {
			if (pictureBitmap != null) {
				AppUtils.saveBitmapJpeg(pictureBitmap, G.getSellerDir(), "seller_buy_" + id + ".jpg");
			}
		} catch (Exception e) {
			AppUtils.showToastRes(R.string.error_in_save_image);
		}
		AppUtils.showToastRes(R.string.buy_edited);
		finish();
	}

	/**
	 * Same logic as showHelp: in edit mode with changes, ask before leaving.
	 */
	@Override
	public void onBackPressed() {
		if (editMode) {
			if (InputFieldBuilder.userTyping) {
				showUnsavedDialog();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Takes the last column of seller_buy as the newly added one, since SQLite ALTER TABLE ADD
	 * COLUMN appends columns. If it is already registered nothing happens. Otherwise its label
	 * comes from the row whose id is 0, as in addExtraColumns.
	 */
	public void refreshNewColumn() {
		String q2 = "SELECT * FROM seller_buy";
		Cursor cursor1 = G.getDatabase().rawQuery(q2, null);
		String[] columnNames = cursor1.getColumnNames();
		String columnName = columnNames[columnNames.length - 1];
		for (FieldHandlerClass field : fields) {
			if (field.key.equals(columnName)) {
				cursor1.close();
				return;
			}
		}
		String qqq = "SELECT * FROM seller_buy WHERE id = 0";
		Cursor cursor2 = G.getDatabase().rawQuery(qqq, null);
		String value = "";
		while (cursor2.moveToNext()) {
			value = AppUtils.getStringColumn(cursor2, columnName);
		}
		addFieldView(value, columnName);
		cursor2.close();
		cursor1.close();
		AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
	}

	/**
	 * Cheque results go to addChequeView. A product-list result replaces shoppingList and sets the
	 * buy amount to priceAll, which also clears the discount fields through the buy watcher.
	 * Camera and gallery results go into a square UCrop of at most 600 px, and the cropped bitmap
	 * is held until a save writes it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == chequeRequestCode) {
			if (resultCode == RESULT_OK) {
				long chequeId = data.getLongExtra("cheque_id", 0);
				addChequeView(chequeId);

			}
		} else if (requestCode == productListRequestCode) {
			if (resultCode == RESULT_OK) {
				try {
					String list = data.getExtras().getString("list");
					double totalPrice = data.getDoubleExtra("priceAll", 0);
					shoppingList = new JSONArray(list);
					shoppingListEdit.setMaxLines(10);
					shoppingListEdit.setSingleLine(false);
					shoppingListEdit.setText(AppUtils.formatOrdersList(shoppingList.toString()));
					buyAmountEdit.setText("" + G.getNumberFormat().format(totalPrice));
				} catch (Exception e) {
					AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
				}
			}
		} else if (requestCode == CROP_FROM_CAMERA) {
			if (resultCode == RESULT_OK) {
				// The camera picture is read from POST_IMAGE.jpg in the temp folder through the
				// app's FileProvider authority.
				File tempFile = new File(G.tempDir, "POST_IMAGE.jpg");
				Uri source = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", tempFile);
				Uri dest = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
				UCrop uCrop = UCrop.of(source, dest);
				uCrop.withAspectRatio(1, 1);
				uCrop.withMaxResultSize(600, 600);
				uCrop.start(this);
			}
		} else if (requestCode == SELECT_PHOTO) {
			if (resultCode == RESULT_OK) {
				String source = data.getStringExtra("picturePath");
				Uri dest = Uri.fromFile(new File(source));
				Uri dest2 = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
				UCrop uCrop = UCrop.of(dest, dest2);
				uCrop.withAspectRatio(1, 1);
				uCrop.withMaxResultSize(600, 600);
				uCrop.start(this);
			}
		} else if (requestCode == UCrop.REQUEST_CROP) {
			if (resultCode == RESULT_OK) {
				final Uri resultUri = UCrop.getOutput(data);
				try {
					// Kept in memory only; it reaches disk when a save writes it as
					// seller_buy_<id>.jpg.
					pictureBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
					imageView.setImageBitmap(pictureBitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Pairs a form view with the seller_buy column key it is saved under.
	 */
	static class FieldHandlerClass {
		TextView view;
		String key;
	}

}

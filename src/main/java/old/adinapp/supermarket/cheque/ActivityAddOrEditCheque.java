/*
 * Screen for creating a new cheque record or editing an existing one: payer, receiver, bank,
 * number, price, due and receive dates, fund account, pass status and an optional photo. onCreate
 * reads the launch extras, checks marketer permissions and wires the inputs and selectors.
 * collectBindings then maps each input to a cheque column and, in edit mode, loadCheque fills the
 * inputs from the database row. The fab button sends those bindings to saveNewCheque or
 * updateCheque, which add the type and status codes and write the row through RecordWriter. A
 * picked or captured photo is cropped by uCrop, held in chequeImage and written as a JPEG only
 * when the cheque is saved.
 */
package old.adinapp.supermarket.cheque;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import bottomsheet.BottomSheetBuilder;

import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.ActivityAddOrEditCustomerBuy;
import old.adinapp.supermarket.customer.customer.ActivityEditField;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.pay.ActivityAddOrEditCustomerPay;
import old.adinapp.supermarket.financial.ActivityFinancial;
import old.adinapp.supermarket.seller.buy.ActivityAddOrEditSellerBuy;
import old.adinapp.supermarket.seller.pay.ActivityAddOrEditSellerPay;
import old.adinapp.supermarket.seller.seller.SellerDb;

import app.account.AccountManager;

import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.StringAutoCompleteAdapter;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;

import permission.PermissionFlags;

import app.localdb.RecordWriter;

import beltenor.custom_views.MyCustomDateView;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.my_selector.MyCustomSelector;
import beltenor.my_selector.SelectLauncher;
import beltenor.AppUtils;

public class ActivityAddOrEditCheque extends BaseSupermarketActivity implements View.OnClickListener {
	@NonNull LinearLayout rootLayout;
	@Nullable TextView menuButton;
	@Nullable TextView bottomTitle;
	TextView fabText2;
	MyCustomSelector typeSelector, passSelector;
	/**
	 * customerId and sellerId stay 0 unless the screen was opened for a customer or seller (or, in
	 * edit mode for a marketer, customerId is read from the cheque row). They decide how the payer
	 * and receiver names are prefilled and whether saving returns a result instead of showing a
	 * toast.
	 */
	long customerId = 0, sellerId;
	/**
	 * 0 in add mode. In edit mode it keys both the database row and the image file name
	 * cheque_<id>.jpg.
	 */
	long chequeId = 0;
	boolean editMode = false;
	boolean customerPermissionGranted = false;
	MyCustomEditText bankNameInput, chequeNumberInput;
	MyCustomEditText priceInput, moreInfoInput;
	MyCustomDateView dueDateView, receiveDateView;
	TextView receiverListButton, payerListButton, accountView;
	AutoCompleteTextView payerInput, receiverInput;
	/**
	 * 0 means no account chosen. saveNewCheque rejects values below 1 for a paid cheque marked as
	 * passed.
	 */
	long fundAccId;
	int chequeType;
	CircleImageView chequeImageView;
	String sourceActivity, savedChequeId;
	InputFieldBuilder pickerHelper;
	/**
	 * Static, so the list outlives a single screen instance. collectBindings clears it before
	 * refilling, and both save methods write exactly the columns registered here, so an input left
	 * out of this list is never stored.
	 */
	static ArrayList<ChequeField> bindings = new ArrayList<>();

	/**
	 * Called from the account picker. It stores the chosen id, shows its title (rendered as HTML)
	 * and reveals the helper title and the clear icon that clearAccount hides again.
	 */
	private void showAccount(TextView itemTitle, View itemIcon, long fundAccId) {
		this.fundAccId = fundAccId;
		accountView.setText(Html.fromHtml(FundAccountHelper.getDisplayTitle(fundAccId)));
		itemTitle.setVisibility(View.VISIBLE);
		itemIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * The chosen date goes into both the field text and its extra text, with the time part hidden.
	 * A null selection leaves the field as it was.
	 */
	private void setDueDate(int id, String str1, String str2) {
		if (str1 != null) {
			dueDateView.setText(str1);
			dueDateView.setTimeVisible(false).setExtraText(str1);
		}
	}

	private void setReceiveDate(int id, String str1, String str2) {
		if (str1 != null) {
			receiveDateView.setText(str1);
		}
	}

	/**
	 * Writes the selection as "start - end"; for example, str1 "A" and str2 "B" give "A - B". A
	 * null start leaves the field unchanged.
	 */
	private void setReceiveDateRange(int id, String str1, String str2) {
		if (str1 != null) {
			receiveDateView.setText(str1 + " - " + str2);
		}
	}

	private void pickAccount(TextView itemTitle, View itemIcon, View clickedView) {
		new SelectLauncher().openSelectList(this, "account").setSingleListener(selectedId -> showAccount(itemTitle, itemIcon, selectedId));
	}

	/**
	 * Resets fundAccId to 0, which the save methods write as-is and saveNewCheque treats as no
	 * account.
	 */
	private void clearAccount(View itemIcon, TextView itemTitle, View clickedView) {
		itemIcon.setVisibility(View.GONE);
		itemTitle.setVisibility(View.GONE);
		fundAccId = 0;
		accountView.setText("");
	}

	private void setReceiverSeller(long selectedId) {
		receiverInput.setText(SellerDb.getSellerName(selectedId));
	}

	private void pickSeller(View v) {
		new SelectLauncher().openSelectList(this, "seller").setSingleListener(selectedId -> setReceiverSeller(selectedId));
	}

	/**
	 * Runs when the first type item (paid cheque) is selected.
	 */
	private void showPayedMode() {
		// Names are prefilled only in add mode, so an edited cheque keeps the names loaded from
		// its row.
		if (!editMode) {
			// With a customer, the customer receives and the user pays. With a seller, the
			// seller's name goes in the payer box and the user becomes the receiver; for example,
			// sellerId 4 puts seller 4's name under payer.
			if (customerId > 0) {
				receiverInput.setText(CustomerData.getCustomerName(customerId));
				payerInput.setText(R.string.myself);
			} else if (sellerId > 0) {
				payerInput.setText(SellerDb.getSellerName(sellerId));
				receiverInput.setText(R.string.myself);
			} else {
				receiverInput.setText("");
				payerInput.setText(R.string.myself);
			}
			// Receiver suggestions come from seller names while the payer box has none. The
			// account field is shown because only a paid cheque is checked against an account
			// balance when saving.
			StringAutoCompleteAdapter adapter = new StringAutoCompleteAdapter(this,
					R.layout.drop_down_text_view, R.id.textAutoComplete, SellerDb.getSellerNames());
			receiverInput.setAdapter(adapter);
			payerInput.setAdapter(null);
			accountView.setVisibility(View.VISIBLE);
		}
		// The list buttons are switched in both modes, so only the receiver side offers the seller
		// picker here.
		receiverListButton.setVisibility(View.VISIBLE);
		receiverListButton.setOnClickListener(v -> pickSeller(v));
		payerListButton.setVisibility(View.GONE);
	}

	private void setCustomerName(long selectedId) {
		payerInput.setText(CustomerData.getCustomerName(selectedId));
	}

	private void pickCustomer(View v) {
		new SelectLauncher().openSelectList(this, "customer").setSingleListener(selectedId -> setCustomerName(selectedId));
	}

	/**
	 * Mirror of showPayedMode for the second type item (received cheque). Here the customer
	 * picker, customer-name suggestions and payer side are active, and the account field is
	 * hidden.
	 */
	private void showReceivedMode() {
		if (!editMode) {
			if (customerId > 0) {
				payerInput.setText(CustomerData.getCustomerName(customerId));
				receiverInput.setText(R.string.myself);
			} else if (sellerId > 0) {
				receiverInput.setText(SellerDb.getSellerName(sellerId));
				payerInput.setText(R.string.myself);
			} else {
				receiverInput.setText(R.string.myself);
				payerInput.setText("");
			}
			StringAutoCompleteAdapter adapter = new StringAutoCompleteAdapter(this,
					R.layout.drop_down_text_view, R.id.textAutoComplete, CustomerData.getAllCustomerNames());
			payerInput.setAdapter(adapter);
			receiverInput.setAdapter(null);
			accountView.setVisibility(View.GONE);
		}
		payerListButton.setVisibility(View.VISIBLE);
		payerListButton.setOnClickListener(v -> pickCustomer(v));
		receiverListButton.setVisibility(View.GONE);
	}

	/**
	 * The add-field popup opens and customerPermissionGranted is set only when storage permission
	 * is already held. The sheet is dismissed either way.
	 */
	private void onAddFieldClicked(BottomSheetBuilder x, View v) {
		if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
			PopupDialogs.showAddFieldPopup(this, "customer");
			customerPermissionGranted = true;
		}
		x.dismiss();
	}

	private void onEditFieldClicked(BottomSheetBuilder x, View v) {
		startActivity(new Intent(this, ActivityEditField.class));
		x.dismiss();
	}

	private void onSaveConfirmed(Dialog dialog, View view) {
		dialog.dismiss();
		updateCheque();
	}

	private void onDiscardConfirmed(Dialog dialog, View view) {
		dialog.dismiss();
		finish();
	}

	/**
	 * Handler for the back button set in onResume. Only edit mode with unsaved changes
	 * (InputFieldBuilder.userTyping, also set when a new photo is cropped) asks to save first.
	 * Every other case just closes.
	 */
	private void showHelp(View view) {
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

	/**
	 * Fills the form from the cheque row keyed by chequeId. Runs from collectBindings only in edit
	 * mode, after the views are bound.
	 */
	void loadCheque() {
		// The photo path is G.getChequeDir() followed by the file name; chequeId 15 gives
		// "cheque_15.jpg". The image view is left as it was when no file exists.
		File f = new File(G.getChequeDir() + "cheque_" + chequeId + ".jpg");
		if (f.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			chequeImageView.setImageBitmap(myBitmap);
		}
		String dueDate = "", receiveDate = "";
		SQLiteDatabase db = G.getDatabase();
		// At most one row is expected, so only the first row is read.
		Cursor c = db.rawQuery("select * from cheque where cheque_id = '" + chequeId + "' ;", null);
		if (c.moveToFirst()) {
			payerInput.setText(AppUtils.getStringColumn(c, "payer_name"));
			receiverInput.setText(AppUtils.getStringColumn(c, "receiver_name"));
			bankNameInput.setText(AppUtils.getStringColumn(c, "bank_name"));
			dueDate = AppUtils.getStringColumn(c, "due_date");
			receiveDate = AppUtils.getStringColumn(c, "received_date");
			chequeNumberInput.setText(AppUtils.getStringColumn(c, "cheque_number"));
			moreInfoInput.setText(AppUtils.getStringColumn(c, "info"));
			// The stored price is shown through G.getNumberFormat() rather than as a raw double.
			priceInput.setText(G.getNumberFormat().format(AppUtils.getDoubleColumn(c, "cheque_price")));
			chequeType = AppUtils.getIntColumn(c, "type");
			int isPass = AppUtils.getIntColumn(c, "is_passed");
			fundAccId = AppUtils.getIntColumn(c, "fund_acc_id");
			// A passed cheque cannot be edited: the screen shows a toast and closes before any
			// selector is touched.
			if (isPass == 2) { // 2 = pass
				AppUtils.showToastRes(R.string.edit_passed_cheque_unavailable);
				finish();
				return;
			}
			// Stored type 2 is the paid cheque, which is selector index 0. Any other type selects
			// the last item once the selector is drawn.
			if (chequeType == 2) {
				typeSelector.setSelectionByListner(0);
				accountView.setText(FundAccountHelper.getFundAccName(fundAccId));
			} else {
				typeSelector.selectLastOnPreDraw();
			}
			// Stored status codes map back to selector indexes: 1 to index 1 and 3 to index 0.
			// This is the reverse of the mapping in the save methods.
			if (isPass == 1) { // 1 means waiting
				passSelector.setSelectionByListner(1);
			} else if (isPass == 2) // 2 means passed
			{
				passSelector.setSelectionByListner(2);
			} else if (isPass == 3) // 3 means not passed
			{
				passSelector.setSelectionByListner(0);
			}
		}
		// Dates are copied only when non-empty, so an empty receive date keeps the current time
		// set in onCreate.
		if (dueDate != null & dueDate.length() > 0) {
			dueDateView.setText(dueDate);
		}
		if (receiveDate != null & receiveDate.length() > 0) {
			receiveDateView.setText(receiveDate);
		}
		c.close();
	}

	/**
	 * Pairs each input with its cheque column. The save methods read values back in this order and
	 * write them under these names.
	 */
	void collectBindings() {
		bindings.clear();
		bindings.add(new ChequeField(payerInput, "payer_name"));
		bindings.add(new ChequeField(receiverInput, "receiver_name"));
		bindings.add(new ChequeField(dueDateView.getTextView(), "due_date"));
		bindings.add(new ChequeField(receiveDateView.getTextView(), "received_date"));
		bindings.add(new ChequeField(priceInput.getEditText(), "cheque_price"));
		bindings.add(new ChequeField(bankNameInput.getEditText(), "bank_name"));
		bindings.add(new ChequeField(chequeNumberInput.getEditText(), "cheque_number"));
		bindings.add(new ChequeField(moreInfoInput.getEditText(), "info"));
		// Loading comes after the bindings so every bound view exists before it is filled.
		if (editMode) {
			loadCheque();
		}
	}

	/**
	 * Bottom sheet that previews the stored cheque photo, or shows no image if none is saved, and
	 * offers the add-field and edit-field actions. Fonts are applied after show so the inflated
	 * sheet's text views are covered.
	 */
	void showImageSheet() {
		BottomSheetBuilder x = new BottomSheetBuilder(this);
		LayoutInflater inflater = this.getLayoutInflater();
		final View ss = inflater.inflate(R.layout.bottom_sheet_add_customer, null);
		final CircleImageView imgFab = ss.findViewById(R.id.imgFab);
		TextView txtFab = ss.findViewById(R.id.txtFab);
		txtFab.setText(getText(R.string.user));
		File f = new File(G.getChequeDir() + "cheque_" + chequeId + ".jpg");
		if (f.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			imgFab.setImageBitmap(myBitmap);
		} else {
			imgFab.setImageBitmap(null);
		}
		ss.findViewById(R.id.lyt_add_field).setOnClickListener(v -> onAddFieldClicked(x, v));
		ss.findViewById(R.id.lyt_edit).setOnClickListener(v -> onEditFieldClicked(x, v));
		x.setStyle(2)
				.setContentView(ss)
				.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
				.setCancelable(true)
				.setInInterpolator(new DecelerateInterpolator())
				.setOutInterpolator(new DecelerateInterpolator())
				.setInDuration(200)
				.setOutDuration(200).show();
		AppUtils.applyFontsRecursive((ViewGroup) ss);
	}

	/**
	 * Asks whether to save before leaving. Yes runs updateCheque, which itself closes on success;
	 * no closes without saving.
	 */
	void showSaveDialog() {
		LayoutInflater li = getLayoutInflater();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		final View popupLayout = li.inflate(R.layout.popup, null);
		dialog.setContentView(popupLayout);
		dialog.setCanceledOnTouchOutside(true);
		// Shown only while the activity is not closing; the buttons are wired either way.
		if (!isFinishing()) {
			dialog.show();
		}
		final TextView popupTitle = popupLayout.findViewById(R.id.txtTitle);
		final TextView popupText = popupLayout.findViewById(R.id.txtDesc);
		final TextView txtYes = popupLayout.findViewById(R.id.txtYes);
		final TextView txtNo = popupLayout.findViewById(R.id.txtNo);
		popupTitle.setText(getText(R.string.save_befor_exis_title));
		popupText.setText(getText(R.string.save_befor_exis_desc));
		txtYes.setOnClickListener(v -> onSaveConfirmed(dialog, v));
		txtNo.setOnClickListener(v -> onDiscardConfirmed(dialog, v));

		AppUtils.applyFontsRecursive((ViewGroup) popupLayout);
	}

	/**
	 * Validates the form, inserts a new cheque row, then saves the pending photo under the new id.
	 */
	void saveNewCheque() {
		// Without storage permission nothing is saved. The check may prompt for it, and the user
		// must press save again.
		if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
			return;
		}
		if (priceInput.getText().length() < 1) {
			AppUtils.showToastRes(R.string.cheque_price_not_insert);
			return;
		}
		// Only a paid cheque marked passed needs an account with enough balance. For example, a
		// price of 500 against an account balance of 300 shows an error and saves nothing.
		if (typeSelector.getCurrentSelectedItem() == 0 && passSelector.getCurrentSelectedItem() == 2) {
			if (fundAccId < 1) {
				PopupDialogs.showMessageDialog(this, getString(R.string.error), getString(R.string.account_not_selected_cheque));
				return;
			}
			if (priceInput.getDouble() > FundAccountHelper.getBalance(fundAccId)) {
				PopupDialogs.showMessageDialog(this, getString(R.string.error), getString(R.string.account_balance_is_less_then_cheque));
				return;
			}
		}
		// One column per binding, read from its view with AppUtils.getTextViewNumber.
		ArrayList<NameValueItem> arl = new ArrayList<>();
		for (ChequeField f : bindings) {
			arl.add(new NameValueItem(f.columnName, AppUtils.getTextViewNumber(f.view)));
		}
		// Selector index 0 (paid) is stored as type 2, and index 1 (received) as type 1.
		if (typeSelector.getCurrentSelectedItem() == 0) // paid cheque
		{
			arl.add(new NameValueItem("type", "2"));
		} else {
			arl.add(new NameValueItem("type", "1"));
		}

		// When opened from a customer or seller screen, both ids are written as given, one of them
		// usually 0, together with the extra is_send_to_server and remove columns.
		if (customerId > 0 || sellerId > 0) {
			arl.add(new NameValueItem("customer_id", "" + customerId));
			arl.add(new NameValueItem("seller_id", "" + sellerId));
			arl.add(new NameValueItem("is_send_to_server", "" + 1));
			arl.add(new NameValueItem("remove", "" + 1));
		} else {
			// Otherwise the ids are looked up from the typed payer and receiver names.
			arl.add(new NameValueItem("customer_id", CustomerData.findCustomerIdByName(payerInput.getText().toString()) + ""));
			arl.add(new NameValueItem("seller_id", SellerDb.getSellerIdByName(receiverInput.getText().toString()) + ""));
		}


		// Selector index to status code: 0 gives 3 (not passed), 1 gives 1 (waiting) and 2 gives 2
		// (passed). For example, the default waiting selection stores 1.
		int tp = 1;
		if (passSelector.getCurrentSelectedItem() == 0) {
			tp = 3; // 3 means not passed
		} else if (passSelector.getCurrentSelectedItem() == 1) {
			tp = 1; // 1 means waiting
		} else if (passSelector.getCurrentSelectedItem() == 2) {
			tp = 2; // 2 means passed
		}
		arl.add(new NameValueItem("is_passed", tp + ""));
		arl.add(new NameValueItem("fund_acc_id", "" + fundAccId));
		RecordWriter.insertRecord("cheque", arl, true);
		// The new id is read back after the insert. It is used both for the returned result and
		// for the photo's file name.
		savedChequeId = ChequeDao.getLastChequeId();
		if (customerId > 0 || sellerId > 0) {
			Intent returnIntent = new Intent();
			// The caller receives the new id as a long under "cheque_id", parsed from the string
			// that ChequeDao returned.
			returnIntent.putExtra("cheque_id", AppUtils.parseLongSafe(savedChequeId));
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		} else {
			AppUtils.showToastRes(R.string.new_cheque_add);
			finish();
		}
		// finish() only schedules the close, so the photo is still written after it. A failed
		// write is reported and shown as a toast, but the row stays saved.
		try {
			if (chequeImage != null)
				AppUtils.saveBitmapJpeg(chequeImage, G.getChequeDir(), "cheque_" + savedChequeId + ".jpg");
		} catch (Exception ex) {
			AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), ex);
			AppUtils.showToastRes(R.string.error_in_save_image);
		}
	}

	/**
	 * Same validation and column building as saveNewCheque, minus the account and balance check
	 * and the customer and seller ids. The existing row is updated in place and the screen closes.
	 */
	void updateCheque() {
		if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
			return;
		}
		if (priceInput.getText().length() < 1) {
			AppUtils.showToastRes(R.string.cheque_price_not_insert);
			return;
		}
		ArrayList<NameValueItem> arl = new ArrayList<>();
		for (ChequeField f : bindings) {
			arl.add(new NameValueItem(f.columnName, "" + AppUtils.getTextViewNumber(f.view)));
		}
		if (typeSelector.getCurrentSelectedItem() == 0) // paid cheque
		{
			arl.add(new NameValueItem("type", "2"));
		} else {
			arl.add(new NameValueItem("type", "1"));
		}
		arl.add(new NameValueItem("fund_acc_id", "" + fundAccId));
		int tp = 1; // 1 means waiting
		if (passSelector.getCurrentSelectedItem() == 0) {
			tp = 3; // 3 means not passed
		} else if (passSelector.getCurrentSelectedItem() == 1) {
			tp = 1; // 1 means waiting
		} else if (passSelector.getCurrentSelectedItem() == 2) {
			tp = 2; // 2 means passed
		}
		arl.add(new NameValueItem("is_passed", tp + ""));
		// The row to update is chosen by cheque_id equal to chequeId.
		RecordWriter.updateRecordById("cheque", arl, new NameValueItem("cheque_id", "" + chequeId), true);
		try {
			// The photo overwrites cheque_<chequeId>.jpg only if a new one was cropped on this
			// visit.
			if (chequeImage != null)
				AppUtils.saveBitmapJpeg(chequeImage, G.getChequeDir(), "cheque_" + chequeId + ".jpg");
		} catch (Exception ex) {
			AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), ex);
			AppUtils.showToastRes(R.string.error_in_save_image);
		}
		AppUtils.showToastRes(R.string.cheque_edited);
		finish();
	}

	Bitmap chequeImage;

	/**
	 * Handles the image flow. Request 1 (camera) and 2 (gallery) each start a square crop limited
	 * to 800 by 800 into CROP_IMAGE.jpg in the cache dir, and the crop result then arrives as
	 * UCrop.REQUEST_CROP.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// The camera result is read from the fixed temp file POST_IMAGE.jpg, exposed through
			// the FileProvider authority package name + ".provider".
			File file = new File(G.tempDir, "POST_IMAGE.jpg");
			Uri imageUri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", file);
			Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
			UCrop uCrop = UCrop.of(imageUri, destinationUri);
			uCrop.withAspectRatio(1, 1);
			uCrop.withMaxResultSize(800, 800);
			uCrop.start(ActivityAddOrEditCheque.this);
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// The gallery picker returns a file path in the "picturePath" extra rather than a
			// content URI.
			String picturePath = data.getStringExtra("picturePath");
			Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
			UCrop uCrop = UCrop.of(Uri.fromFile(new File(picturePath)), destinationUri);
			uCrop.withAspectRatio(1, 1);
			uCrop.withMaxResultSize(800, 800);
			uCrop.start(ActivityAddOrEditCheque.this);
		} else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
			final Uri resultUri = UCrop.getOutput(data);
			try {
				// Marks the form as changed so leaving in edit mode asks to save. The bitmap is
				// kept in memory until a save writes it.
				InputFieldBuilder.userTyping = true;
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
				chequeImage = bitmap;
				chequeImageView.setImageBitmap(bitmap);
			} catch (IOException e) {
				AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
			}
		}
	}

	/**
	 * In edit mode with unsaved changes, the save dialog replaces the normal back action.
	 */
	@Override
	public void onBackPressed() {
		if (editMode) {
			if (InputFieldBuilder.userTyping) {
				showSaveDialog();
				return;
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The fab saves or updates depending on editMode. The image view opens the import popup only
	 * when permission is already granted.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.fab) {
			if (editMode) {
				updateCheque();
			} else {
				saveNewCheque();
			}
		} else if (id == R.id.txtRight) {
			showImageSheet();
		} else if (id == R.id.img) {
			if (AppUtils.checkStoragePermission(this, AppUtils.mode)) {
				PopupDialogs.showImportImagePopup(this);
			}
		}
	}

	/**
	 * Order matters here. The extras and permission check come first, then the views and
	 * selectors, then the mode-specific setup, and the bindings come last so loadCheque finds
	 * every view ready.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_or_edit_cheque);

		Intent intent = getIntent();
		editMode = intent.getBooleanExtra("editMode", false);
		chequeId = intent.getLongExtra("cheque_id", 0);
		sourceActivity = intent.getStringExtra("activity");
		// Only marketer accounts are restricted here, and only they take customerId from the
		// extras at this point.
		if (AccountManager.isMarketer(getActivity())) {
			customerId = intent.getLongExtra("customer_id", 0);
			if (editMode) {
				customerId = ChequeDao.getCustomerIdByCheque(chequeId + "");
			}
			// Access is refused only when general cheque access is denied and the customer route
			// does not apply. For example, customerId 0 with ADD_EDIT_FINANCIAL denied closes the screen,
			// while customerId 7 with ADD_BUY_PAY_CUSTOMER granted stays open even if ADD_EDIT_FINANCIAL is
			// denied.
			if ((customerId <= 0 || PermissionFlags.getPermissionState(PermissionFlags.ADD_BUY_PAY_CUSTOMER) != PermissionFlags.GRANTED)
					&& PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_FINANCIAL) == PermissionFlags.DENIED) {
				AppUtils.showToastRes(R.string.no_permission);
				finish();
				return;
			}
		}
		ActivityFinancial.returningFromEditor = true;
		rootLayout = findViewById(R.id.lytAll);
		fabText2 = findViewById(R.id.txtFab);
		bottomTitle = findViewById(R.id.txtTitleBottom);
		passSelector = findViewById(R.id.my_custom_seletor_is_pass);
		typeSelector = findViewById(R.id.my_custom_seletor);
		menuButton = findViewById(R.id.txtRight);
		chequeImageView = findViewById(R.id.img);
		chequeImageView.setOnClickListener(this);
		findViewById(R.id.fab).setOnClickListener(this);
		pickerHelper = new InputFieldBuilder();
		bankNameInput = (MyCustomEditText) findViewById(R.id.bankName);
		chequeNumberInput = (MyCustomEditText) findViewById(R.id.chequeNumber);
		dueDateView = (MyCustomDateView) findViewById(R.id.due_date);
		receiveDateView = (MyCustomDateView) findViewById(R.id.recive_date);
		priceInput = (MyCustomEditText) findViewById(R.id.price);
		moreInfoInput = (MyCustomEditText) findViewById(R.id.moreInfo);


		final String payerInputDesc = getString(R.string.payer);
		View payerInputView = findViewById(R.id.viewPayerName);
		payerInput = payerInputView.findViewById(R.id.edt);
		TextView payerInputHelper = payerInputView.findViewById(R.id.txtDesc);
		// Payer and receiver share one filter array, limiting each name to 100 characters.
		int max = 100;
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(max);
		payerInput.setFilters(fArray);
		payerInput.setHint(payerInputDesc);
		payerInputHelper.setText(payerInputDesc);
		pickerHelper.bindView(this, payerInputView);
		payerListButton = payerInputView.findViewById(R.id.txtBtn2);
		payerListButton.setText(getString(R.string.list));

		payerInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		final String receiverInputDesc = getString(R.string.reciver);
		View receiverInputView = findViewById(R.id.viewReciverName);
		receiverInput = receiverInputView.findViewById(R.id.edt);
		TextView receiverInputHelper = receiverInputView.findViewById(R.id.txtDesc);
		receiverInput.setFilters(fArray);
		receiverInput.setHint(receiverInputDesc);
		receiverInputHelper.setText(receiverInputDesc);
		pickerHelper.bindView(this, receiverInputView);
		receiverListButton = receiverInputView.findViewById(R.id.txtBtn2);
		receiverListButton.setText(getString(R.string.list));

		receiverInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		String accountTitle = getString(R.string.bank_acc);
		View accountLayout = findViewById(R.id.viewAccount);
		this.accountView = accountLayout.findViewById(R.id.edt);
		TextView accountInputHelper = accountLayout.findViewById(R.id.txtDesc);
		this.accountView.setHint(accountTitle);
		accountInputHelper.setText(accountTitle);
		final View bankItemIcon = accountLayout.findViewById(R.id.txtIcon);
		final TextView bankItemTitle = accountInputHelper;
		// The account title stays hidden until an account is picked. Tapping the row opens the
		// picker, and the icon clears the choice.
		accountInputHelper.setVisibility(View.GONE);
		accountLayout.setOnClickListener(view -> pickAccount(bankItemTitle, bankItemIcon, view));
		bankItemIcon.setOnClickListener(view -> clearAccount(bankItemIcon, bankItemTitle, view));

		receiverListButton.setRotation(180);
		payerListButton.setRotation(180);
		// A new cheque starts with the current date and time as its receive date.
		final String currentTime = AppUtils.getPersianDateTime();
		receiveDateView.setText(currentTime);

		findViewById(R.id.txtRight).setVisibility(View.GONE);

		fabText2.setText(getText(R.string.add_user));
		menuButton.setText(getString(R.string.menu));

		menuButton.setRotation(90);
		// Item order fixes the indexes used everywhere else: 0 is paid, handled by showPayedMode,
		// and 1 is received, handled by showReceivedMode.
		typeSelector.addItem(getString(R.string.payed_cheque)).setAction(new Runnable() {
			@Override
			public void run() {
				showPayedMode();
			}
		});
		typeSelector.addItem(getString(R.string.recived_cheque)).setAction(new Runnable() {
			@Override
			public void run() {
				showReceivedMode();
			}
		});

		// Indexes 0 not passed, 1 waiting and 2 passed, matching the status mapping in the save
		// methods and loadCheque.
		passSelector.addItem(getString(R.string.not_passed));
		passSelector.addItem(getString(R.string.waiting));
		passSelector.addItem(getString(R.string.passed));

		if (!editMode) {
			passSelector.setSelectionByListner(1);  // default -> 1
		}

		// In edit mode, type and status are locked, so updateCheque rewrites them with the values
		// loaded from the row. The suggestion adapters are chosen from the selection current at
		// this point.
		if (editMode) {
			title = getString(R.string.edit_cheque);
			fabText2.setText(getText(R.string.ic_save));
			typeSelector.setEnaible(false);
			passSelector.setEnaible(false);
			if (typeSelector.getCurrentSelectedItem() == 0) { // paid cheque selected
				StringAutoCompleteAdapter adaptr = new StringAutoCompleteAdapter(this,
						R.layout.drop_down_text_view, R.id.textAutoComplete, CustomerData.getAllCustomerNames());
				receiverInput.setAdapter(adaptr);
				payerInput.setAdapter(null);
			} else { // received cheque selected
				StringAutoCompleteAdapter adaptr = new StringAutoCompleteAdapter(this,
						R.layout.drop_down_text_view, R.id.textAutoComplete, SellerDb.getSellerNames());
				payerInput.setAdapter(adaptr);
				receiverInput.setAdapter(null);
			}
		} else {
			title = getString(R.string.add_new_cheque);
			fabText2.setText(getText(R.string.plus2));
			typeSelector.setEnaible(true);
		}
		// When opened from a buy or pay screen, the cheque type follows the caller and is locked.
		// Customer screens select the last item (received) with the account hidden; seller screens
		// select index 0 (paid) without running showPayedMode.
		if (sourceActivity != null && sourceActivity.length() > 1) {
			if (sourceActivity.equals(ActivityAddOrEditCustomerBuy.class.getSimpleName()) ||
					sourceActivity.equals(ActivityAddOrEditCustomerPay.class.getSimpleName())) {
				customerId = intent.getLongExtra("customer_id", 0);
				typeSelector.selectLastOnPreDraw();
				accountView.setVisibility(View.GONE);
			} else if (sourceActivity.equals(ActivityAddOrEditSellerBuy.class.getSimpleName())
					|| sourceActivity.equals(ActivityAddOrEditSellerPay.class.getSimpleName())) {
				sellerId = intent.getLongExtra("seller_id", 0);
				typeSelector.setSelectionByListnerNoRunnable(0);
				accountView.setVisibility(View.VISIBLE);
			}
			typeSelector.setEnaible(false);

		} else if (editMode) {
			typeSelector.selectLastOnPreDraw();
		} else {
			typeSelector.setSelectionLast(false);
		}
		// Prefills the counterpart's name, with the user on the other side, whenever an id was
		// passed in.
		if (customerId > 0) {
			payerInput.setText(CustomerData.getCustomerName(customerId));
			receiverInput.setText(R.string.myself);
		} else if (sellerId > 0) {
			receiverInput.setText(SellerDb.getSellerName(sellerId));
			payerInput.setText(R.string.myself);
		}

		// The due date has no time part and reports picks through setDueDate.
		dueDateView.setTimeVisible(false).setExtraText(AppUtils.getPersianDateString()).setDateListener(new MyCustomDateView.DateSelectListener() {
			@Override
			public void onDateSelected(int id, String str1, String str2) {
				setDueDate(id, str1, str2);
			}
		});
		receiveDateView.setTimeVisible(true).setExtraText(AppUtils.getPersianDateString()).setDateListener(new MyCustomDateView.DateSelectListener() {
			@Override
			public void onDateSelected(int id, String str1, String str2) {
				setReceiveDate(id, str1, str2);
			}
		});
		receiveDateView.setTimeVisible(true).setExtraText(AppUtils.getPersianDateString()).setExtraHint(AppUtils.getCurrentTime()).setDateListener(new MyCustomDateView.DateSelectListener() {
			@Override
			public void onDateSelected(int id, String str1, String str2) {
				setReceiveDateRange(id, str1, str2);
			}
		});

		// The storage permission is asked for here, but the bindings, and edit-mode loading, are
		// set up either way; saving asks again.
		AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode);
		collectBindings();
		AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Case 0 reopens the image import popup once storage access is granted, and otherwise
		// explains that the permission is needed to save the image.
		switch (requestCode) {
			case 0:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PopupDialogs.showImportImagePopup(this);
				} else {
					AppUtils.showToastRes(R.string.app_need_storage_permition_to_save_image);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The back button handler is attached on every resume, so it routes through showHelp's
		// unsaved-changes check.
		findViewById(R.id.txtBack).setOnClickListener(view -> showHelp(view));

	}

	/**
	 * Pairs an input view with the cheque column its text is saved to.
	 */
	static class ChequeField {
		TextView view;
		String columnName;

		ChequeField(TextView view, String columnName) {
			this.view = view;
			this.columnName = columnName;
		}
	}

}

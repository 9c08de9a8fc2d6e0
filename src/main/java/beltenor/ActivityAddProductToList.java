/*
 * Builds an editable list of products for a purchase, one row per product with name, count and
 * unit price, and returns it to the caller as a JSON array of [id, name, count, price] string rows
 * in the "list" extra, with the running total in "priceAll". Rows are inflated by addRow, which
 * wires autocomplete, a product picker, a barcode scanner and text watchers that keep the price,
 * the new-product and update-price checkboxes and the totals in step. The "activity" extra picks
 * whether stored buy prices ("seller_buy") or sell prices ("customer_buy") fill the rows, and in
 * edit mode the "jsonArray" extra preloads rows. saveAndFinish validates the rows and may stop at
 * a sync, unknown-product, duplicate or stock dialog; each dialog's confirm button sets a flag and
 * calls saveAndFinish again, so the save is re-entered until every check passes. A static helper
 * also shows a saved list read-only as a table.
 */
package beltenor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.rey.material.widget.CheckBox;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Set;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ActivityAddOrEditProduct;
import old.adinapp.supermarket.product.product.ProductUtils;

import org.json.JSONArray;
import org.json.JSONException;

import app.account.AccountManager;

import app.localdb.RecordWriter;

import app.main.BaseSupermarketActivity;
import app.main.InputFieldBuilder;
import app.main.NameValueItem;
import app.main.ObjectAutoCompleteAdapter;
import app.main.PopupDialogs;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import beltenor.custom_views.FixedFocusScrollView;
import beltenor.custom_views.SimpleTextWatcher;
import beltenor.custom_views.TouchEndView;

import beltenor.my_selector.SelectLauncher;
import beltenor.my_selector.SelectorData;

public class ActivityAddProductToList extends BaseSupermarketActivity {
	TextView addButton;
	LinearLayout rootLayout;
	LinearLayout addFieldLayout;
	FixedFocusScrollView scrollView;

	TouchEndView productList;

	TextView sumText;
	/**
	 * Both totals are rebuilt from scratch by updateTotals on every edit; totalSum is also what
	 * saveAndFinish returns as "priceAll".
	 */
	double totalSum;
	double totalCount;
	/**
	 * Rows collected by saveAndFinish as {id, name, count, price} strings; cleared at the start of
	 * each save attempt so a save re-entered after a dialog does not see the previous attempt's
	 * rows.
	 */
	ArrayList<String[]> resultRows = new ArrayList<String[]>();

	ObjectAutoCompleteAdapter suggestionAdapter;

	/**
	 * Counter for the label of each new row; it only grows, while renumberRows rewrites the labels
	 * by position after a drag.
	 */
	int rowNumber;
	/**
	 * False while onCreate builds the initial rows, so those rows skip the scroll-and-focus step
	 * that rows added later get.
	 */
	boolean ready;
	String sourceActivity;
	/**
	 * Set when the add-product screen is opened, so onResume rebuilds the suggestion adapter and a
	 * product created there can be found by name.
	 */
	boolean needsRefresh;
	/**
	 * Gates the optional server sync prompt in saveAndFinish; cleared once the user declines or
	 * the sync finishes, so the next pass goes straight to saving.
	 */
	boolean syncCheckEnabled = true;
	boolean editMode;
	/**
	 * Quantities already on the list being edited, per product id, which checkInventory counts as
	 * available stock.
	 */
	ArrayList<EditItem> editItems;
	/**
	 * Request code that onActivityResult matches to route the scanner result to onBarcodeScanned.
	 */
	final int barcodeRequestCode = 45;
	/**
	 * Row that started the last barcode scan; onBarcodeScanned writes the found product into it.
	 */
	View pendingBarcodeView;

	/**
	 * Editors of one row, kept in rowHolders so updateTotals and onResume can reach every row
	 * without searching the view tree.
	 */
	static final class RowHolder {
		EditText nameView;
		EditText priceView;
		EditText countView;
	}

	/**
	 * Product id (index 0) and quantity (index 2) of one row of the list passed in for editing.
	 */
	static final class EditItem {
		long productId;
		double quantity;

		EditItem(long productId, double quantity) {
			this.productId = productId;
			this.quantity = quantity;
		}
	}

	ArrayList<RowHolder> rowHolders = new ArrayList<ActivityAddProductToList.RowHolder>();

	/**
	 * Static row counter shared by showProductListPopup and addReadOnlyRow; reset to 1 per popup
	 * and used for both the row label and the alternating background.
	 */
	static int rowCounter;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_product_to_list);
		// This extra decides which stored price fills rows and which checks run on save; it is
		// compared against "seller_buy" and "customer_buy" throughout.
		sourceActivity = this.getIntent().getStringExtra("activity");
		editMode = this.getIntent().getBooleanExtra("editMode", false);
		backButtonText = getString(R.string.cross);
		title = getString(R.string.buy_list);
		trackOnResume = false;
		ready = false;
		rowNumber = 0;

		SelectorData.clearProducts();
		addButton = (TextView) findViewById(R.id.txt2);

		addButton.setVisibility(View.VISIBLE);
		addButton.setText(getString(R.string.ic_add));
		addButton.setOnClickListener(this::openAddProduct);
		rootLayout = (LinearLayout) findViewById(R.id.lytAll);
		scrollView = (FixedFocusScrollView) findViewById(R.id.scroll);
		addFieldLayout = (LinearLayout) findViewById(R.id.lytAddField);

		sumText = (TextView) findViewById(R.id.txtPriceAll);
		sumText.setVisibility(View.GONE);
		// The row container is created in code and added to the layout; its touch-end callback
		// renumbers the rows after a drag.
		productList = new TouchEndView(this);

		rootLayout.addView(productList);
		productList.setContainerScrollView(scrollView);
		productList.setOnTouchEnd(this::onContainerTouchEnd);
		ViewGroup.LayoutParams params = productList.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		productList.setLayoutParams(params);
		// A new list starts with three empty rows and focuses the first one after 300 ms, once the
		// views are attached, before forcing the keyboard open.
		if (!editMode) {
			addRow(null);
			addRow(null);
			addRow(null);
			new Handler().postDelayed(this::focusFirstRow, 300);
		} else {
			editItems = new ArrayList<EditItem>();
			String jsonArrayForEdit = this.getIntent().getStringExtra("jsonArray");
			try {
				// Each entry of the edit list is an array [id, name, count, price]; entries that
				// fail to parse are skipped one by one, while an unparsable whole string leaves
				// the list empty and falls through to the three empty rows below.
				JSONArray listJson = new JSONArray(jsonArrayForEdit);
				for (int i = 0; i < listJson.length(); i++) {
					try {
						JSONArray row = listJson.getJSONArray(i);
						addRow(row);
						// The original quantity is remembered per product so checkInventory can
						// add it back to stock when this list is edited.
						EditItem item = new EditItem(AppUtils.getLongFromArray(row, 0), AppUtils.getDoubleFromArray(row, 2));
						editItems.add(item);
					} catch (JSONException e) {

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (productList.getChildCount() < 1) {
				addRow(null);
				addRow(null);
				addRow(null);
			}
		}
		findViewById(R.id.txtYes).setOnClickListener(this::onSaveClicked);
		addFieldLayout.setOnClickListener(this::addEmptyRow);
		// Totals are computed once after all preloaded rows exist, and ready is set only
		// afterwards so the rows added so far do not scroll or take focus.
		updateTotals();
		ready = true;
		AppUtils.showKeyboard(this);
	}

	private void onSaveClicked(View view) {
		saveAndFinish();
	}

	private void addEmptyRow(View view) {
		addRow(null);
	}

	private void onContainerTouchEnd() {
		renumberRows();
	}

	/**
	 * Relies on at least one row existing, which the non-edit branch of onCreate ensures with its
	 * three empty rows.
	 */
	private void focusFirstRow() {
		View firstRow = productList.getChildAt(0);
		AutoCompleteTextView firstEdit = (AutoCompleteTextView) firstRow.findViewById(R.id.edt);
		firstEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	private void openAddProduct(View view) {
		startActivity(new Intent(getActivity(), ActivityAddOrEditProduct.class));
		needsRefresh = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needsRefresh) {
			needsRefresh = false;
			// A fresh adapter is built from the current product list and set on every row, because
			// all rows share a single adapter instance.
			suggestionAdapter = new ObjectAutoCompleteAdapter(getActivity(), R.layout.drop_down_text_view, R.id.textAutoComplete, ProductUtils.getProductItems());
			for (RowHolder holder : rowHolders) {
				((AutoCompleteTextView) holder.nameView).setAdapter(suggestionAdapter);
			}
		}
	}

	/**
	 * Rebuilds totals from every row with a non-empty name; a row whose count field is blank
	 * counts as 1, the same default saveAndFinish stores. For example, rows (price 2.5, count
	 * blank) and (price 4, count 3) give a count of 4 and a sum of 2.5 + 12 = 14.5.
	 */
	void updateTotals() {
		totalSum = 0;
		totalCount = 0;
		for (RowHolder holder : rowHolders) {
			int nameLength = holder.nameView.getText().toString().length();
			double price = AppUtils.getDoubleFromView(holder.priceView);
			double count = AppUtils.getDoubleFromView(holder.countView);
			if (nameLength > 0) {
				if (holder.countView.getText().length() == 0 && count == 0) {
					count = 1;
				}
				totalCount = AppUtils.addDecimals(totalCount, count);
				totalSum = totalSum + price * count;
			}
		}
		// The summary is shown only when the total price is positive, so rows with counts but no
		// prices show no summary.
		if (totalSum > 0) {
			sumText.setVisibility(View.VISIBLE);
			sumText.setText(getString(R.string.sum_list2) + " : " + G.getNumberFormat().format(totalSum) + " " + G.getCurrency() + "\n" + getString(R.string.number_of_products) + " : " + G.getNumberFormat().format(totalCount) + " "
					+ getString(R.string.item2));
		} else {
			sumText.setVisibility(View.GONE);
			sumText.setText("");
		}
	}

	/**
	 * Set when the user chooses to save despite low stock; checkInventory then passes at once on
	 * the re-entered save.
	 */
	boolean inventoryConfirmed = false;

	/**
	 * Returns true when every row's count fits the product's stock, otherwise shows a dialog
	 * listing the short products and returns false so the save stops. In edit mode the quantity
	 * already on the edited list is added to stock first: with stock 3, an original quantity 2 and
	 * a new count 4, the available amount is 5 and the row passes.
	 */
	boolean checkInventory(ArrayList<String[]> productsList) {
		if (inventoryConfirmed) {
			return true;
		}
		boolean found = true;
		LayoutInflater inflater = getLayoutInflater();
		final Dialog popup = new Dialog(this);

		popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		View popupView = inflater.inflate(R.layout.popup, null);

		popup.setContentView(popupView);
		popup.setCanceledOnTouchOutside(true);

		final LinearLayout productList = (LinearLayout) popupView.findViewById(R.id.lytAll);

		TextView title = (TextView) popupView.findViewById(R.id.txtTitle);
		TextView desc = (TextView) popupView.findViewById(R.id.txtDesc);

		title.setText(R.string.no_inventory);
		desc.setText(R.string.product_no_inventory_alert);
		for (String[] item : productsList) {
			// Each item is {id, name, count, price} as built by saveAndFinish.
			long id = AppUtils.parseLongSafe(item[0]);
			double rowCount = AppUtils.parseDoubleNormalized(item[2]);
			double currentInventory = ProductUtils.getStock(id + "");
			if(editMode) {
				if(editItems!=null) {
					for(EditItem editItem : editItems) {
						if(editItem.productId == id) {
							currentInventory = currentInventory + editItem.quantity;
							break;
						}
					}
				}
			}
			// A short product is listed with its name, current stock and unit, falling back to the
			// generic unit string when none is stored; tapping the line opens the product's
			// details.
			if (rowCount > currentInventory) {
				String unit = ProductUtils.getUnit(id + "");
				if (unit.length() < 1) {
					unit = getString(R.string.number);
				}
				TextView row = AppUtils.createHtmlTextView(getActivity(), ProductUtils.getProductName(id) + " " + AppUtils.smallHtml(getString(R.string.inventory2)) + " " + G.getNumberFormat().format(currentInventory) + " " + AppUtils.smallHtml(unit));
				row.setTextColor(getResources().getColor(R.color.textLight));
				row.setOnClickListener((view) -> {
					openRowProduct(id, view);
				});
				productList.addView(row);
				found = false;
			}
		}
		// The dialog is built on every call but shown only when at least one product is short and
		// the activity is not finishing.
		if (!this.isFinishing() && !found) {
			popup.show();
		}
		AppUtils.applyFontsRecursive((ViewGroup) popupView);
		popupView.findViewById(R.id.txtNo).setOnClickListener((v) -> {
			cancelInventoryDialog(popup, v);
		});

		((TextView) popupView.findViewById(R.id.txtYes)).setText(getString(R.string.save_it));
		// Saving anyway dismisses the dialog, sets inventoryConfirmed and runs saveAndFinish
		// again, which then skips this check.
		popupView.findViewById(R.id.txtYes).setOnClickListener((v) -> {
			confirmInventoryDialog(popup, v);
		});
		return found;
	}

	private void confirmInventoryDialog(Dialog popup, View v) {
		popup.dismiss();
		inventoryConfirmed = true;
		saveAndFinish();
	}

	private void cancelInventoryDialog(Dialog popup, View v) {
		inventoryConfirmed = false;
		popup.dismiss();
	}

	private void openRowProduct(long id, View view) {
		ProductUtils.openProductDetail(this.getActivity(), id);
	}

	/**
	 * Tells whether any row other than the one at index holds productId; a row's id comes from its
	 * hidden id field, or from a lookup by the typed name when that field is empty or 0.
	 */
	boolean isDuplicateInRows(int index, long productId) {
		boolean duplicate = false;
		for (int i = 0; i < productList.getChildCount(); i++) {
			if (i != index) {
				View childView = productList.getChildAt(i);
				AutoCompleteTextView nameEdit = (AutoCompleteTextView) childView.findViewById(R.id.edt);
				TextView txtId = (TextView) childView.findViewById(R.id.txtId);
				long id = AppUtils.parseLongSafe(txtId.getText().toString());
				if (id == 0) {
					id = ProductUtils.findProductIdByName(nameEdit.getText().toString());
				}
				if (id == productId) {
					duplicate = true;
					break;
				}
			}
		}
		return duplicate;
	}

	/**
	 * Same test as isDuplicateInRows but over all rows, the calling one included; used for the
	 * extra products of a multi-pick, where any existing row counts.
	 */
	boolean isProductInRows(long productId) {
		boolean duplicate = false;
		for (int i = 0; i < productList.getChildCount(); i++) {
			View childView = productList.getChildAt(i);
			AutoCompleteTextView nameEdit = (AutoCompleteTextView) childView.findViewById(R.id.edt);
			TextView txtId = (TextView) childView.findViewById(R.id.txtId);
			long id = AppUtils.parseLongSafe(txtId.getText().toString());
			if (id == 0) {
				id = ProductUtils.findProductIdByName(nameEdit.getText().toString());
			}
			if (id == productId) {
				duplicate = true;
				break;
			}
		}
		return duplicate;
	}

	/**
	 * Inflates one editable row and appends it to productList; row is null for an empty row or an
	 * array [id, name, count, price]. The stored product name is preferred over the name in the
	 * array, and any parse failure keeps the defaults read so far, so the row is still added,
	 * possibly empty.
	 */
	void addRow(JSONArray row) {
		long productId = 0;
		String nameText = "";
		double count = 0;
		double price = 0;
		if (row != null) {
			try {
				productId = AppUtils.getLongFromArray(row, 0);
				nameText = ProductUtils.getProductName(productId);
				if (nameText == null || nameText.length() < 1) {
					nameText = AppUtils.getTrimmedString(row, 1);
				}
				count = AppUtils.getDoubleFromArray(row, 2);
				price = AppUtils.getDoubleFromArray(row, 3);
			} catch (Exception e) {

			}
		}
		View popupView = getLayoutInflater().inflate(R.layout.popup_add_product_single, null);
		new InputFieldBuilder().bindView(this.getActivity(), popupView);
		AutoCompleteTextView edtName = (AutoCompleteTextView) popupView.findViewById(R.id.edt);
		TextView txtId = (TextView) popupView.findViewById(R.id.txtId);
		final EditText edtCount = (EditText) popupView.findViewById(R.id.edtCount);
		final EditText edtPrice = (EditText) popupView.findViewById(R.id.edtPrice);
		new InputFieldBuilder().bindTextFormatter(edtPrice);
		new InputFieldBuilder().bindTextFormatter(edtCount);
		edtPrice.setHint(Html.fromHtml("<small>" + getString(R.string.price_of_each) + "(" + G.getCurrency() + ")</small>"));

		TextView txtClear = (TextView) popupView.findViewById(R.id.txtBtn2);
		TextView txtSearch = (TextView) popupView.findViewById(R.id.txtBtn3);
		txtSearch.setRotation(180);
		txtSearch.setVisibility(View.VISIBLE);
		// The hidden id field is filled only for a known product; an empty field later means the
		// id is resolved by name.
		if(productId>0) {
			txtId.setText(productId+"");
		}
		txtSearch.setOnClickListener((v) -> showProductPicker(popupView, txtId, edtName, edtPrice, v));
		// The autocomplete threshold grows with the catalogue size, so larger catalogues need more
		// typed characters before suggestions appear: 50 products give 0, 150 give 1, 300 give 2
		// and 500 give 3.
		long listSize = ProductUtils.getProductNames().size();
		if (listSize < 70) {
			edtName.setThreshold(0);
		} else {
			if (listSize < 200) {
				edtName.setThreshold(1);
			} else {
				if (listSize < 400) {
					edtName.setThreshold(2);
				} else {
					edtName.setThreshold(3);
				}
			}
		}

		final TextView txtDesc = (TextView) popupView.findViewById(R.id.txtDesc);
		final TextView txtRow = (TextView) popupView.findViewById(R.id.txtRow);
		// The label is the running count of added rows, not the position; renumberRows corrects it
		// after a drag.
		rowNumber++;
		txtRow.setText(rowNumber + "");
		final CheckBox chkUpdatePrice = (CheckBox) popupView.findViewById(R.id.chkUpdatePrice);
		chkUpdatePrice.setVisibility(View.GONE);
		final CheckBox chk = (CheckBox) popupView.findViewById(R.id.chk);
		edtCount.setHint(getString(R.string.numbers));
		txtDesc.setText(getString(R.string.product_name));
		edtName.setHint(getString(R.string.product_name));
		edtName.setSingleLine();
		edtName.setText(nameText);
		if (nameText.length() == 0) {
			txtClear.setVisibility(View.VISIBLE);
		} else {
			txtClear.setVisibility(View.GONE);
		}
		chk.setVisibility(View.GONE);
		RowHolder holder = new RowHolder();
		holder.nameView = edtName;
		holder.countView = edtCount;
		holder.priceView = edtPrice;
		// The holder is registered before the count and price are set below, so the updateTotals
		// calls those settings trigger already include this row.
		rowHolders.add(holder);
		// All rows share one adapter; it is created with the first row and replaced in onResume.
		if (suggestionAdapter == null) {
			suggestionAdapter = new ObjectAutoCompleteAdapter(getActivity(), R.layout.drop_down_text_view, R.id.textAutoComplete, ProductUtils.getProductItems());
		}
		edtName.setAdapter(suggestionAdapter);
		TextWatcher textChangeListener = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				updateTotals();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		};
		// Shows the update-price checkbox when the entered price differs from the product's stored
		// buy or sell price, unless a marketer account is denied price updates; an equal price
		// hides and unchecks it. For example, with a stored sell price of 10, typing 12 shows the
		// box and retyping 10 hides it.
		TextWatcher priceWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				String txtName = edtName.getText().toString();
				double enteredPrice = AppUtils.getDoubleFromView(edtPrice);
				if (txtName.length() > 0) {
					long id = AppUtils.parseLongSafe(txtId.getText().toString());
					if (id == 0) {
						id = ProductUtils.findProductIdByName(txtName);
					}
					if (id > 0) {
						double productPrice = 0;
						if (sourceActivity.equals("seller_buy")) {
							productPrice = ProductUtils.getBuyPrice(id + "");
						} else if (sourceActivity.equals("customer_buy")) {
							productPrice = ProductUtils.getSellPrice(id + "");
						}
						if (enteredPrice != productPrice) {
							boolean checkEnabled = true;
							if (AccountManager.isMarketer(getActivity())) {
								if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_PRODUCT) == PermissionFlags.DENIED) {
									checkEnabled = false;
								}
							}
							if (checkEnabled) {
								chkUpdatePrice.setVisibility(View.VISIBLE);
							}

						} else {
							chkUpdatePrice.setVisibility(View.GONE);
							chkUpdatePrice.setChecked(false);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		};
		final AutoCompleteTextView edtNameClosure = edtName;
		// priceWatcher is added before the totals watcher, so on each price edit the checkbox is
		// updated before totals are recomputed.
		edtPrice.addTextChangedListener(priceWatcher);
		edtPrice.addTextChangedListener(textChangeListener);
		edtCount.addTextChangedListener(textChangeListener);
		// Count and price are set after the watchers are attached, so a preloaded row updates
		// totals and may show the update-price checkbox when its saved price differs from the
		// stored one. The name was set before the name watcher exists, so loading a row does not
		// replace its saved price.
		if (count > 0) {
			edtCount.setText(G.getNumberFormat().format(count) + "");
		}
		if (price > 0) {
			edtPrice.setText(G.getNumberFormat().format(price) + "");
		}
		if (productList != null) {
			productList.addView(popupView);
			productList.setViewDraggable(popupView, txtRow);
			AppUtils.applyFontsRecursive(rootLayout);
		}
		// On each name change, toggles the barcode button so it is visible only while the name is
		// empty, and resolves the product: a known product gets its id stored, its stored price
		// written into the price field and its unit as the count hint; an unknown name gets id 0
		// and shows the add-as-new-product checkbox, unless a marketer account is denied adding
		// products.
		edtName.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				String txtName = edtNameClosure.getText().toString();
				if (txtName.length() > 0) {
					txtClear.setVisibility(View.GONE);
				} else {
					txtClear.setVisibility(View.VISIBLE);
				}
				if (txtName.length() == 0) {
					chk.setVisibility(View.GONE);
				} else {
					// A stored id wins over the typed name, so the lookup by name runs only while
					// the id field is empty or 0.
					long id = AppUtils.parseLongSafe(txtId.getText().toString());
					if (id == 0) {
						id = ProductUtils.findProductIdByName(txtName);
					}
					if (id > 0) {
						txtId.setText(id + "");
						chk.setVisibility(View.GONE);
						chk.setChecked(false);
						txtId.setText(id + "");
						double productPrice = 0;
						if (sourceActivity.equals("seller_buy")) {
							productPrice = ProductUtils.getBuyPrice(id + "");
						} else if (sourceActivity.equals("customer_buy")) {
							productPrice = ProductUtils.getSellPrice(id + "");
						}

						edtPrice.setText(G.getNumberFormat().format(productPrice));
						String unit = ProductUtils.getUnit(id + "");
						if (unit != null && unit.length() > 0) {
							edtCount.setHint(unit);
						}
					} else {
						txtId.setText("0");
						boolean checkEnabled = true;
						if (AccountManager.isMarketer(getActivity())) {
							if (PermissionFlags.getPermissionState(PermissionFlags.ADD_PRODUCT) == PermissionFlags.DENIED) {
								checkEnabled = false;
							}
						}
						if (checkEnabled) {
							chk.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});
		// Picking a suggestion checks for duplicates and fills id and price; the txtClear view
		// wipes the whole row.
		edtNameClosure.setOnItemClickListener((parent, arg1, position, id) -> onSuggestionSelected(edtNameClosure, popupView, edtPrice, edtCount, txtId, parent, arg1, position, id));
		popupView.findViewById(R.id.txtClear).setOnClickListener((v) -> clearRow(chkUpdatePrice, edtNameClosure, edtCount, edtPrice, txtId, v));
		// The view held in txtClear (txtBtn2) becomes this row's barcode scan button; the separate
		// txtClear view found above is the one that clears the row.
		barcodeButtonSetup(txtClear, popupView, this);
		// Rows added after onCreate scroll the list to the bottom and focus their name field on
		// the first draw after a 100 ms delay; the listener removes itself so this happens once
		// per row.
		if (ready) {
			popupView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (popupView.getViewTreeObserver().isAlive()) {
						popupView.getViewTreeObserver().removeOnPreDrawListener(this);
					}
					new Handler().postDelayed(() -> focusAndScroll(edtName), 100);
					return true;
				}

				private void focusAndScroll(final AutoCompleteTextView followList) {
					if (scrollView != null) {
						scrollView.fullScroll(View.FOCUS_DOWN);
					}
					followList.requestFocus();
				}
			});
		}
	}

	/**
	 * Empties every field of the row, the hidden id included so the next name is resolved afresh,
	 * and hides the update-price checkbox before recomputing totals.
	 */
	private void clearRow(CheckBox chkUpdatePrice, AutoCompleteTextView edtNameClosure, EditText edtCount, EditText edtPrice, TextView txtId, View v) {
		chkUpdatePrice.setVisibility(View.GONE);
		chkUpdatePrice.setCheckedImmediately(false);
		edtNameClosure.setText("");
		edtPrice.setText("");
		edtCount.setText("");
		txtId.setText("");
		updateTotals();
	}

	/**
	 * Opens the multi-select product list; the chosen ids are placed starting at this row by
	 * fillRowFromSuggestions.
	 */
	private void showProductPicker(View popupView, TextView txtId, AutoCompleteTextView edtName, EditText edtPrice, View v) {
		new SelectLauncher().openMultiSelectList(getActivity(), "product", null).setMultiListener((list) -> {
			fillRowFromSuggestions(popupView, txtId, edtName, edtPrice, list);
		});
	}

	/**
	 * Takes the product id from the chosen dropdown item's id view, falling back to a lookup by
	 * the current name. A product already in another row empties this row and shows a toast;
	 * otherwise a stored product gets its id and source price, and focus moves to the count field.
	 */
	private void onSuggestionSelected(AutoCompleteTextView edtNameClosure, View popupView, EditText edtPrice, EditText edtCount, TextView txtId, AdapterView<?> parent, View arg1, int position, long id) {
		long productId = AppUtils.parseLongSafe(((TextView) arg1.findViewById(R.id.txtId)).getText().toString());
		if (productId == 0) {
			productId = ProductUtils.findProductIdByName(edtNameClosure.getText().toString());
		}
		if (isDuplicateInRows(productList.indexOfChild(popupView), productId)) {
			edtNameClosure.setText("");
			edtPrice.setText("");
			edtCount.setText("");
			AppUtils.showToastRes(R.string.this_product_added_before);
			return;
		}
		if (ProductUtils.hasProduct(productId + "")) {
			txtId.setText(productId + "");
			double productPrice = 0;
			if (sourceActivity.equals("seller_buy")) {
				productPrice = ProductUtils.getBuyPrice(productId + "");
			} else if (sourceActivity.equals("customer_buy")) {
				productPrice = ProductUtils.getSellPrice(productId + "");
			}
			edtPrice.setText(G.getNumberFormat().format(productPrice));
		} else {
			txtId.setText("0");
		}
		edtCount.requestFocus();
	}

	/**
	 * Puts the first chosen product into this row unless another row already has it, and places
	 * every other chosen product not yet in any row into the first empty-named row at or after
	 * this one, or else into a new appended row. For picks A, B, C where B is already listed and
	 * the next row is empty, A fills this row, B is skipped and C fills the next row.
	 */
	private void fillRowFromSuggestions(View popupView, TextView txtId, AutoCompleteTextView edtName, EditText edtPrice, ArrayList<Long> list) {
		if (list.size() > 0) {
			if (isDuplicateInRows(productList.indexOfChild(popupView), list.get(0))) {
				// The toast appears only for a single pick; with several picks a duplicate first
				// item is skipped silently and the rest are still placed.
				if (list.size() == 1) {
					AppUtils.showToastRes(R.string.this_product_added_before);
				}
			} else {
				txtId.setText(list.get(0) + "");
				edtName.setText(ProductUtils.getProductName(list.get(0)));
				if (sourceActivity.equals("seller_buy")) {
					edtPrice.setText(G.getNumberFormat().format(ProductUtils.getBuyPrice(list.get(0) + "")));
				} else {
					edtPrice.setText(G.getNumberFormat().format(ProductUtils.getSellPrice(list.get(0) + "")));
				}
			}
			for (Long item : list) {

				// The first item was already handled above.
				if (list.get(0) == item) {
					continue;
				}
				if (isProductInRows(item)) {
					continue;
				}

				boolean placed = false;
				for (int i = productList.indexOfChild(popupView); i < productList.getChildCount(); i++) {
					ViewGroup row = (ViewGroup) productList.getChildAt(i);
					AutoCompleteTextView rowEdtName = (AutoCompleteTextView) row.findViewById(R.id.edt);
					if (rowEdtName.getText().length() == 0) {
						// rowTxtName is the target row's price field, filled with the source's
						// stored price.
						TextView rowTxtName = (EditText) row.findViewById(R.id.edtPrice);
						TextView rowTxtId = (TextView) row.findViewById(R.id.txtId);
						rowTxtId.setText(item + "");
						rowEdtName.setText(ProductUtils.getProductName(item));
						if (sourceActivity.equals("seller_buy")) {
							rowTxtName.setText(G.getNumberFormat().format(ProductUtils.getBuyPrice(item + "")));
						} else {
							rowTxtName.setText(G.getNumberFormat().format(ProductUtils.getSellPrice(item + "")));
						}
						placed = true;
						break;
					}
				}
				// No empty row was left, so a new row is built as [id, name, "", price] and passed
				// to addRow, leaving its count blank.
				if (!placed) {
					try {
						String row = "";
						if (sourceActivity.equals("seller_buy")) {
							row = "[" + "\"" + item + "\",\"" + ProductUtils.getProductName(item) + "\",\"\",\"" + ProductUtils.getBuyPrice(item + "") + "\"]";
						} else {
							row = "[" + "\"" + item + "\",\"" + ProductUtils.getProductName(item) + "\",\"\",\"" + ProductUtils.getSellPrice(item + "") + "\"]";
						}
						addRow(new JSONArray(row));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Turns the given button into the row's scan button by setting its icon and routing clicks to
	 * scanBarcodeForRow.
	 */
	private void barcodeButtonSetup(TextView buttonTxt, View popupView, ActivityAddProductToList activity) {
		buttonTxt.setText(getString(R.string.ic_barcode));

		buttonTxt.setOnClickListener((v) -> {
			scanBarcodeForRow(popupView, v);
		});
	}

	/**
	 * The scan starts only when the camera permission check passes; the row is remembered in
	 * pendingBarcodeView so the result can be written back to it.
	 */
	private void scanBarcodeForRow(View popupView, View v) {
		if (AppUtils.checkCameraPermission(this)) {
			Intent intent = new Intent(this.getActivity(), ActivityBarCodeScaner.class);
			startActivityForResult(intent, barcodeRequestCode);
			pendingBarcodeView = popupView;
		}
	}

	/**
	 * Rewrites every row label as its 1-based position, so after dragging the third row to the top
	 * the labels read 1, 2, 3 again, and fades each label in.
	 */
	void renumberRows() {
		for (int i = 0; i < productList.getChildCount(); i++) {
			TextView txtRow = (TextView) productList.getChildAt(i).findViewById(R.id.txtRow);
			txtRow.setText((i + 1) + "");
			txtRow.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		}
	}

	/**
	 * Looks the code up across every barcode column with one OR query, binding the code once per
	 * column, and writes the matched product's name and source price into the pending row. With
	 * two barcode columns a and b the query reads SELECT * FROM product WHERE a = ? OR b = ?; and
	 * takes two arguments. When several products match, the last one read wins.
	 */
	void onBarcodeScanned(String barCode) {
		// When no row is recorded, a toast is shown and nothing is filled.
		if (pendingBarcodeView == null) {
			AppUtils.showToastRes(R.string.low_memory);
			return;
		}
		if (barCode != null) {
			// Line breaks are stripped so only the code itself is compared with the stored values.
			barCode = barCode.replace("\n", "").replace("\r", "");
		}
		AutoCompleteTextView edtName = (AutoCompleteTextView) pendingBarcodeView.findViewById(R.id.edt);
		EditText edtPrice = (EditText) pendingBarcodeView.findViewById(R.id.edtPrice);
		ArrayList<String> barcodeColumns = ProductUtils.getBarcodeColumns();
		// the scanned code is bound as an argument for every barcode column
		ArrayList<String> queryArgs = new ArrayList<String>();
		String query = "SELECT * FROM product WHERE ";
		for (String col : barcodeColumns) {
			query = query + col + " = ? OR ";
			queryArgs.add(String.valueOf(barCode));
		}
		// Drops the trailing " OR " (4 characters) and closes the statement.
		query = query.substring(0, query.length() - 4) + ";";
		Cursor count = G.getDatabase().rawQuery(query, queryArgs.toArray(new String[0]));
		while (count.moveToNext()) {
			edtName.setText(AppUtils.getStringColumn(count, "name"));
			if (sourceActivity.equals("seller_buy")) {
				double buyPrice = AppUtils.getDoubleColumn(count, "buy_price");
				edtPrice.setText(G.getNumberFormat().format(buyPrice));
			} else if (sourceActivity.equals("customer_buy")) {
				double sellPrice = AppUtils.getDoubleColumn(count, "sell_price");
				edtPrice.setText(G.getNumberFormat().format(sellPrice));
			}
		}
		// Setting the name fires the name watcher, which also resolves the id; the suggestion
		// dropdown that the new text may open is closed once a match was found.
		if (count.getCount() > 0) {
			edtName.dismissDropDown();
		} else {
			AppUtils.showToast(getString(R.string.no_item_found));
		}
		count.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for this request code is handled; a cancelled scan leaves the
		// row unchanged.
		if (requestCode == barcodeRequestCode && resultCode == RESULT_OK) {
			onBarcodeScanned(data.getExtras().getString("barCode"));
		}
	}

	/**
	 * Shows a saved list read-only as a table: a header, one row per [id, name, count, price]
	 * entry, and a sum row when there is more than one entry. For entries (count 2, price 5) and
	 * (count 1, price 3) the sum row reads count 3 and total 13. An unparsable or empty list shows
	 * a toast instead.
	 */
	public static void showProductListPopup(Activity activity, String jsonArray) {
		double count = 0;
		double priceAll = 0;
		// Reset so the first data row is labelled 1 and gets the bgVeryLight background,
		// alternating with bgLight from there.
		rowCounter = 1;
		JSONArray values = null;
		try {
			values = new JSONArray(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (values == null || values.length() < 1) {
			AppUtils.showToastRes(R.string.list_empty);
			return;
		}

		View popupView = activity.getLayoutInflater().inflate(R.layout.view_buy_product_list_popup, null);

		final AlertDialog popup = new AlertDialog.Builder(activity).create();
		popup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		popup.setView(popupView);
		if (!activity.isFinishing()) {
			popup.show();
		}

		final TableLayout tableView = (TableLayout) popupView.findViewById(R.id.tableView);

		View header = activity.getLayoutInflater().inflate(R.layout.view_product_list_single, null);

		TextView edtRow = (TextView) header.findViewById(R.id.edtRow);
		TextView edtName = (TextView) header.findViewById(R.id.edtName);
		TextView edtUnit = (TextView) header.findViewById(R.id.edtUnit);
		TextView edtCount = (TextView) header.findViewById(R.id.edtCount);
		TextView edtPrice = (TextView) header.findViewById(R.id.edtFee);
		TextView edtSum = (TextView) header.findViewById(R.id.edtSum);

		header.setBackgroundColor(ContextCompat.getColor(activity, R.color.bgLight));

		edtRow.setText(activity.getString(R.string.row));
		edtPrice.setText(Html.fromHtml("<small>" + activity.getString(R.string.price) + " (" + G.getCurrency() + ")</small>"));
		edtCount.setText(R.string.numbers);
		edtUnit.setText(R.string.unit);
		edtName.setText(activity.getString(R.string.product_name));
		edtSum.setText(Html.fromHtml("<small>" + activity.getString(R.string.row_sum) + "</small>"));

		tableView.addView(header);

		for (int i = 0; i < values.length(); i++) {
			try {
				JSONArray row = values.getJSONArray(i);

				double rowCount = AppUtils.getDoubleFromArray(row, 2);
				double rowPrice = AppUtils.getDoubleFromArray(row, 3);
				count = count + rowCount;
				priceAll = priceAll + rowPrice * rowCount;
				addReadOnlyRow(activity, tableView, row);
			} catch (JSONException e) {
				AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
			}
		}
		if (values.length() > 1) {
			View headerMain = activity.getLayoutInflater().inflate(R.layout.view_product_list_single, null);

			TextView edtRowMain = (TextView) headerMain.findViewById(R.id.edtRow);
			TextView edtNameMain = (TextView) headerMain.findViewById(R.id.edtName);
			TextView edtCountMain = (TextView) headerMain.findViewById(R.id.edtCount);
			TextView edtSumMain = (TextView) headerMain.findViewById(R.id.edtSum);

			edtRowMain.setText("-");
			edtCountMain.setText(G.getNumberFormat().format(count) + "");
			edtSumMain.setText(G.getNumberFormat().format(priceAll) + "");
			edtNameMain.setText(activity.getString(R.string.sum));

			tableView.addView(headerMain);
		}
		popupView.findViewById(R.id.txtNo).setOnClickListener((v) -> dismissDialog(popup, v));
		AppUtils.applyFontsRecursive((ViewGroup) popupView);
	}

	private static void dismissDialog(final AlertDialog popup, View v) {
		popup.dismiss();
	}

	/**
	 * Fills one table row from [id, name, count, price], preferring the stored product name over
	 * the saved one, and advances the shared rowCounter; tapping the row opens the product when
	 * its id is positive.
	 */
	private static void addReadOnlyRow(Activity activity, TableLayout tableView, JSONArray row) {
		long productId = AppUtils.getLongFromArray(row, 0);
		double count = AppUtils.getDoubleFromArray(row, 2);
		double price = AppUtils.getDoubleFromArray(row, 3);
		View popupView = activity.getLayoutInflater().inflate(R.layout.view_product_list_single, null);
		TextView txtRow = (TextView) popupView.findViewById(R.id.edtRow);
		TextView edtName = (TextView) popupView.findViewById(R.id.edtName);
		TextView edtCount = (TextView) popupView.findViewById(R.id.edtCount);
		TextView edtPrice = (TextView) popupView.findViewById(R.id.edtFee);
		TextView edtSum = (TextView) popupView.findViewById(R.id.edtSum);
		txtRow.setText("" + rowCounter);
		edtPrice.setText("" + G.getNumberFormat().format(price));
		edtCount.setText("" + G.getNumberFormat().format(count));
		edtSum.setText("" + G.getNumberFormat().format((price * count)));
		String productName = ProductUtils.getProductName(productId);
		if (productName != null && productName.length() > 0) {
			edtName.setText("" + productName);
		} else {
			edtName.setText("" + AppUtils.getTrimmedString(row, 1));
		}
		if (rowCounter % 2 == 0) {
			popupView.setBackgroundColor(ContextCompat.getColor(activity, R.color.bgLight));
		} else {
			popupView.setBackgroundColor(ContextCompat.getColor(activity, R.color.bgVeryLight));
		}
		rowCounter++;
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProductById(productId, activity, v);
			}

		});
		tableView.addView(popupView);
	}

	/**
	 * An id of 0 or less has no product to open, so a toast is shown instead.
	 */
	private static void openProductById(long productId, Activity activity, View v) {
		if (productId > 0) {
			ProductUtils.openProductDetail(activity, productId);
		} else {
			AppUtils.showToastRes(R.string.product_not_found);
		}
	}

	/**
	 * Asks whether to save although the named product is not in the catalogue; saving sets
	 * allowUnknownProduct and reruns saveAndFinish, while cancelling leaves the list open for
	 * editing.
	 */
	public void showProductNotFoundDialog(String product) {

		LayoutInflater inflater = getLayoutInflater();
		final Dialog popup = new Dialog(this);

		popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		View popupView = inflater.inflate(R.layout.popup, null);

		popup.setContentView(popupView);
		popup.setCanceledOnTouchOutside(true);

		if (!this.isFinishing()) {
			popup.show();
		}

		TextView title = (TextView) popupView.findViewById(R.id.txtTitle);
		TextView desc = (TextView) popupView.findViewById(R.id.txtDesc);
		TextView btnYes = (TextView) popupView.findViewById(R.id.txtYes);
		TextView btnNo = (TextView) popupView.findViewById(R.id.txtNo);

		title.setText(R.string.product_not_exist_in_inventory);
		desc.setText(getString(R.string.blew_product_not_found_in_onventory) + product);

		btnYes.setText(getString(R.string.save_it));
		btnNo.setText(getString(R.string.cansel2));

		btnYes.setOnClickListener((v) -> {
			confirmUnknownProduct(popup, v);
		});
		btnNo.setOnClickListener((v) -> {
			cancelUnknownProduct(popup, v);
		});
		AppUtils.applyFontsRecursive((ViewGroup) popupView);
	}

	/**
	 * Once set, stays true for this screen, so later save attempts keep rows with id 0 without
	 * asking again.
	 */
	boolean allowUnknownProduct;

	private void cancelUnknownProduct(Dialog popup, View v) {
		allowUnknownProduct = false;
		popup.dismiss();
	}

	private void confirmUnknownProduct(Dialog popup, View v) {
		allowUnknownProduct = true;
		popup.dismiss();
		saveAndFinish();
	}

	/**
	 * The save resumes with the sync prompt disabled whatever the outcome of the sync.
	 */
	private void onSyncChecked(boolean error) {
		syncCheckEnabled = false;
		saveAndFinish();
	}

	/**
	 * Second stage of the optional sync, started after ServerSync reports back; its callback
	 * resumes saving through onSyncChecked.
	 */
	private void runSyncTask() {
		new ShopDataSync().setCallback((error) -> {
			onSyncChecked(error);
		}).startSync(this.getActivity(), true);
	}

	/**
	 * Collects the rows into resultRows and returns them to the caller, stopping early whenever a
	 * dialog needs an answer; each dialog re-enters this method, and the flags syncCheckEnabled,
	 * allowUnknownProduct and inventoryConfirmed make a re-entered call skip the step already
	 * answered.
	 */
	void saveAndFinish() {
		// The sync prompt appears only for customer_buy lists with the checkServerBeforSaveList
		// preference on, a premium server account and the prompt not yet passed;
		// inventoryConfirmed is reset so the stock dialog can appear again on the resumed save.
		if (sourceActivity.equals("customer_buy") && G.getPrefs().getBoolean("checkServerBeforSaveList", false) && PremiumStatus.isPremiumServer(getActivity()) && syncCheckEnabled) {
			inventoryConfirmed = false;
			PopupDialogs.showTwoButtonDialog(getActivity(), getString(R.string.sync), getString(R.string.sync_befor_save), getString(R.string.yes), getString(R.string.no_save_it), () -> {
				new ServerSync().setListener(() -> runSyncTask()).startSync();
			}, () -> {
				syncCheckEnabled = false;
				saveAndFinish();
			});
			return;
		}
		resultRows.clear();
		for (int i = 0; i < productList.getChildCount(); i++) {
			View row = (View) productList.getChildAt(i);
			if (row.findViewById(R.id.edt) == null) {
				return;
			}
			EditText edtName = (AutoCompleteTextView) row.findViewById(R.id.edt);
			EditText edtCount = (EditText) row.findViewById(R.id.edtCount);
			EditText edtPrice = (EditText) row.findViewById(R.id.edtPrice);
			TextView txtId = (TextView) row.findViewById(R.id.txtId);
			CheckBox chk = (CheckBox) row.findViewById(R.id.chk);
			CheckBox chkUpdatePrice = (CheckBox) row.findViewById(R.id.chkUpdatePrice);
			double count = AppUtils.getDoubleFromView(edtCount);
			// A blank count is saved as 1, the same default updateTotals uses.
			if (edtCount.getText().length() == 0) {
				count = 1;
			}
			long id = AppUtils.parseLongSafe(txtId.getText().toString());
			double rowPrice = AppUtils.getDoubleFromView(edtPrice);
			if (edtName != null && edtName.getText().toString().length() > 0) {
				String nameValue = edtName.getText().toString().trim();
				// An unlisted name with the add-as-new checkbox ticked is inserted as a product
				// with its price under the source's price column, and the row then takes the id
				// returned by getLastProductIdLong.
				if (!ProductUtils.getProductNames().contains(nameValue) && chk.isChecked()) {
					boolean checkEnabled = true;
					if (AccountManager.isMarketer(getActivity())) {
						if (PermissionFlags.getPermissionState(PermissionFlags.ADD_PRODUCT) == PermissionFlags.DENIED) {
							checkEnabled = false;
						}
					}
					if (checkEnabled) {
						ArrayList<NameValueItem> nameValues = new ArrayList<NameValueItem>();
						nameValues.add(new NameValueItem("name", nameValue));
						if (sourceActivity.equals("seller_buy")) {
							nameValues.add(new NameValueItem("buy_price", AppUtils.getDoubleFromView(edtPrice) + ""));
						} else {
							if (sourceActivity.equals("customer_buy")) {
								nameValues.add(new NameValueItem("sell_price", AppUtils.getDoubleFromView(edtPrice) + ""));
							}
						}
						RecordWriter.insertRecord("product", nameValues, true);
					}
					id = ProductUtils.getLastProductIdLong();
				} else if (chkUpdatePrice.isChecked()) {
					boolean checkEnabled = true;
					if (AccountManager.isMarketer(getActivity())) {
						if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_PRODUCT) == PermissionFlags.DENIED) {
							checkEnabled = false;
						}
					}
					if (checkEnabled) {
						if (sourceActivity.equals("seller_buy")) {
							ProductUtils.updateBuyPrice(id + "", rowPrice, true);
						} else if (sourceActivity.equals("customer_buy")) {
							ProductUtils.updateSellPrice(id + "", rowPrice, true);
						}
					}
				}
				// A row still without an id is resolved by name; if that fails too the user is
				// asked, and the save restarts from the top after confirmation.
				if (id == 0) {
					id = ProductUtils.findProductIdByName(nameValue);
				}
				if (id == 0 && allowUnknownProduct == false) {
					showProductNotFoundDialog(nameValue);
					return;
				}
				// Count and price are passed through toEnglishDigits so the stored strings use
				// ASCII digits whatever the formatting produced.
				String[] productName = {id + "", "" + nameValue, AppUtils.toEnglishDigits(count + ""), AppUtils.toEnglishDigits(rowPrice + "")};
				// Two rows with the same positive id abort the save with a message; rows with id 0
				// are never treated as duplicates.
				for (String[] item : resultRows) {
					if (id > 0) {
						if (item[0].equals(id + "")) {
							PopupDialogs.showMessageDialog(getActivity(), getString(R.string.repit_product), getString(R.string.product2) + "'" + nameValue + "' " + getString(R.string.repit_product_alert));
							return;
						}
					}
				}
				resultRows.add(productName);
			}
		}
		// Stock is checked only for customer_buy lists and only after every row passed the checks
		// above.
		if (sourceActivity.equals("customer_buy") && !checkInventory(resultRows)) {
			return;
		}
		// When the JSON text holds the default toString of a String array instead of nested
		// arrays, the list is rebuilt by hand as an array of four-string arrays, such as
		// [["7","Tea","1.0","2.5"]].
		String resultJson = new JSONArray(resultRows).toString();
		if (resultJson.contains("Ljava.lang.String")) {
			String all = "[";
			for (String[] item : resultRows) {
				all = all + "[" + "\"" + item[0] + "\",\"" + item[1] + "\",\"" + item[2] + "\",\"" + item[3] + "\"],";
			}
			// The trailing comma is removed; resultRows is not empty here, because the marker only
			// appears once at least one row was serialized.
			all = all.substring(0, all.length() - 1) + "]";
			resultJson = all;
		}
		SelectorData.clearProducts();
		Intent intent = new Intent();
		// The caller receives the rows under "list" and the total last computed by updateTotals
		// under "priceAll".
		intent.putExtra("list", resultJson);
		intent.putExtra("priceAll", totalSum);
		setResult(RESULT_OK, intent);
		finish();
	}

}

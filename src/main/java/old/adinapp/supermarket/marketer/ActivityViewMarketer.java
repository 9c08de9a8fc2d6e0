/*
 * Shows one marketer's details and permission list as a read-only screen, using the add/edit
 * marketer form with its inputs disabled. onCreate inflates that form into the content container,
 * hides the controls that only matter for editing, and wires the refresh, edit and more buttons.
 * Each onResume, and each pull-to-refresh, calls loadMarketer, which posts LoadMarketer to the
 * shared request queue in G. A successful response reaches fillMarketerInfo, which fills the
 * fields and rebuilds the permission rows. The bottom sheet and the edit button depend on
 * marketerId and marketerUsername, which that response sets.
 */
package old.adinapp.supermarket.marketer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.AccountManager;

import bottomsheet.BottomSheetBuilder;

import com.android.volley.DefaultRetryPolicy;
import com.rey.material.widget.CheckBox;

import de.hdodenhof.circleimageview.CircleImageView;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;

import org.json.JSONException;
import org.json.JSONObject;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomSpinner;

import app.main.BaseSupermarketActivity;

public class ActivityViewMarketer extends BaseSupermarketActivity {

	/**
	 * Pull-to-refresh spinner. The success path, the error listener and the JSON failure path all
	 * turn it off; the no-network path finishes the screen before it is turned on.
	 */
	SwipeRefreshLayout refreshLayout;
	final String actionUrl = "https://www.shopapp.example/app/supermarket/actions.php";
	MyCustomEditText userNameEdit, nameEdit, passEdit, info;
	/**
	 * Starts as the "marketer_id" intent extra (0 when absent) and is sent to the server, then
	 * replaced by the id in the response, so the edit screens get the server's value.
	 */
	long marketerId;
	/**
	 * Never null after onCreate: a missing extra becomes "", so the request sends "" rather than
	 * "null".
	 */
	String intentUserName;
	/**
	 * Holds a fixed first child from the layout, followed by the permission rows and separators
	 * that fillMarketerInfo adds.
	 */
	LinearLayout permitionsLayout, contentLayout;
	/**
	 * Stays null until the first successful load, which is why openMarketerWorks refuses to open
	 * before then.
	 */
	String marketerUsername;
	MyCustomSpinner customerSpinner, customerBuySpinner;
	CheckBox addCustomerCheck, sellerCheck, viewProductsCheck, viewProductsInventoryCheck, viewProductsBuyPriceCheck, addProductCheck, addBuyPayCustomerCheck,
			editBuyPayCustomerCheck, addInOutPriceCheck, editInOutPriceCheck, addEditSellerCheck, viewFinancialCheck, addEditFinancialCheck;

	private void onMoreClick(View v) {
		showBottomSheet();
	}

	private void openMarketerWorks(BottomSheetBuilder bottomSheetBuilder, View view1) {
		// Blocks the works screen until a response has supplied a non-empty username, and shows a
		// retry toast instead.
		if (marketerUsername == null || marketerUsername.length() < 1) {
			AppUtils.showToastRes(R.string.error_try_again);
			return;
		}
		Intent intent = new Intent(getActivity(), ActivityViewMarketerWorks.class);
		intent.putExtra("marketer_user_name", marketerUsername);
		startActivity(intent);
		bottomSheetBuilder.dismiss();
	}

	private void openEditFromSheet(BottomSheetBuilder bottomSheetBuilder, View view) {
		Intent intent = new Intent(getActivity(), ActivityAddOrEditMarketer.class);
		intent.putExtra("editMode", true);
		intent.putExtra("marketer_id", marketerId);
		startActivity(intent);
		bottomSheetBuilder.dismiss();
	}

	/**
	 * Writes the real password, which was captured when the response arrived, into the masked
	 * field. It then hides the reveal button and the field's clear button, so the reveal only
	 * works once.
	 */
	private void showPassword(String pass, TextView textView, View view) {
		passEdit.setText("" + pass);
		textView.setVisibility(View.GONE);
		passEdit.getClearBtn().setVisibility(View.GONE);
	}

	private void fillMarketerInfo(String response) {
		try {
			// Stops the spinner before parsing, so it also stops when the response is not valid
			// JSON.
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
			JSONObject json = new JSONObject(response);
			marketerId = AppUtils.getLongFromJson(json, "id");
			String marketerName = AppUtils.getStringFromJson(json, "marketer_name");
			marketerUsername = AppUtils.getStringFromJson(json, "marketer_username");
			String marketerPass = AppUtils.getStringFromJson(json, "pass");
			String marketerPermissions = AppUtils.getStringFromJson(json, "permitions");
			String marketerInfo = json.getString("info");
			nameEdit.setText("" + marketerName);
			userNameEdit.setText("" + marketerUsername);
			// Shows a fixed mask; the real password stays in marketerPass and appears only through
			// showPassword.
			passEdit.setText("*******");
			info.setText(marketerInfo);
			userNameEdit.setEnabled(false);
			nameEdit.setEnabled(false);
			passEdit.setEnabled(false);
			info.setEnabled(false);
			// Reuses the field's second button as a reveal control. The lambda closes over this
			// response's password, so a later reload installs a new listener with the new value.
			TextView show = passEdit.getBtn2();
			show.setVisibility(View.VISIBLE);
			show.setText(getString(R.string.ic_view));
			show.setOnClickListener(v -> showPassword(marketerPass, show, v));
			// The "permitions" value is itself a JSON string, so it is parsed a second time; the
			// flag lookups below read this inner object.
			json = new JSONObject(marketerPermissions);
			// Keeps the first child, drops every row added by an earlier load, then puts the child
			// back, so a refresh does not duplicate rows.
			View view = permitionsLayout.getChildAt(0);
			permitionsLayout.removeAllViews();
			// Rows are appended in display order after the kept child. The first two rows use the
			// flag value as an index into a string array: a value of 2 shows the array's third
			// label and, being above 0, is drawn as granted.
			permitionsLayout.addView(view);
			//##################################### سرمشتری
			addPermissionRow(getResources().getStringArray(R.array.spin_customer)[AppUtils.getIntFromJson(json, PermissionFlags.VIEW_CUSTOMER)], AppUtils.getIntFromJson(json, PermissionFlags.VIEW_CUSTOMER));
			//##################################### خرید فروش مشتری
			addPermissionRow(getResources().getStringArray(R.array.spin_customer_buy)[AppUtils.getIntFromJson(json, PermissionFlags.VIEW_CUSTOMER_BUY)], AppUtils.getIntFromJson(json, PermissionFlags.VIEW_CUSTOMER_BUY));
			//##################################### افزودن مشتری
			addPermissionRow(getString(R.string.add_customer), AppUtils.getIntFromJson(json, PermissionFlags.ADD_CUSTOMER));
			addPermissionRow(getString(R.string.edit_customer), AppUtils.getIntFromJson(json, PermissionFlags.EDIT_CUSTOMER));
			//##################################### افزودن تغییر خرید فروش مشتری
			addPermissionRow(getString(R.string.add_buy_pay_customer), AppUtils.getIntFromJson(json, PermissionFlags.ADD_BUY_PAY_CUSTOMER));
			addPermissionRow(getString(R.string.edit_buy_pay_customer), AppUtils.getIntFromJson(json, PermissionFlags.EDIT_BUY_PAY_CUSTOMER));
			// Separators split the list into groups: customers, sellers, products, financial, then
			// reports.
			addSeparator();
			//##################################### فروشنده
			addPermissionRow(getString(R.string.view_seller), AppUtils.getIntFromJson(json, PermissionFlags.SELLER));
			addPermissionRow(getString(R.string.add_edit_seller), AppUtils.getIntFromJson(json, PermissionFlags.ADD_EDIT_SELLER));
			addSeparator();
			//##################################### کالا
			addPermissionRow(getString(R.string.view_products), AppUtils.getIntFromJson(json, PermissionFlags.VIEW_PRODUCTS));
			addPermissionRow(getString(R.string.view_products_inventory), AppUtils.getIntFromJson(json, PermissionFlags.VIEW_PRODUCTS_INVENTORY));
			addPermissionRow(getString(R.string.add_product), AppUtils.getIntFromJson(json, PermissionFlags.ADD_PRODUCT));
			addPermissionRow(getString(R.string.edit_products), AppUtils.getIntFromJson(json, PermissionFlags.EDIT_PRODUCT));
			addPermissionRow(getString(R.string.view_product_buy_price), AppUtils.getIntFromJson(json, PermissionFlags.VIEW_PRODUCTS_BUY_PRICE));
			addPermissionRow(getString(R.string.add_in_out_product), AppUtils.getIntFromJson(json, PermissionFlags.ADD_IN_OUT_PRICE));
			addPermissionRow(getString(R.string.edit_in_out_product), AppUtils.getIntFromJson(json, PermissionFlags.EDIT_IN_OUT_PRICE));
			addSeparator();
			//##################################### مالی
			addPermissionRow(getString(R.string.view_financial), AppUtils.getIntFromJson(json, PermissionFlags.VIEW_FINANCIAL));
			addPermissionRow(getString(R.string.add_edit_financial), AppUtils.getIntFromJson(json, PermissionFlags.ADD_EDIT_FINANCIAL));
			addSeparator();
			//##################################### گزارشات
			addPermissionRow(getString(R.string.view_reports), AppUtils.getIntFromJson(json, PermissionFlags.VIEW_REPORT));
			// The content was hidden by loadMarketer and is shown again only after every row has
			// been built.
			contentLayout.setVisibility(View.VISIBLE);
			// Runs after the rows are added so the newly inflated views also get the app fonts.
			AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
		} catch (JSONException e) {
			// A parse failure only toasts. The content stays hidden, and any rows already rebuilt
			// stay in place until the next load.
			AppUtils.showToast(getString(R.string.server_error));
		}
	}

	/**
	 * Inner class, so getParams reads marketerId and intentUserName at the moment Volley builds
	 * the body, not when the request is created. Success goes to fillMarketerInfo; the error
	 * listener stops the spinner and shows the Volley error.
	 */
	private class LoadMarketer extends StringRequest {
		LoadMarketer() {
			super(
					1 /* POST */,
					actionUrl,
					ActivityViewMarketer.this::fillMarketerInfo,
					error -> {
						if (ActivityViewMarketer.this.refreshLayout != null) {
							ActivityViewMarketer.this.refreshLayout.setRefreshing(false);
						}
						AppUtils.showVolleyError(error);
					});
		}

		@Override
		protected Map<String, String> getParams() {
			Map<String, String> params = new HashMap<>();
			params.put("charset", "utf-8");
			params.put("action", "readMarketer");
			params.put("marketer_id", "" + marketerId);
			params.put("marketer_user_name", "" + intentUserName);
			params.put("userName", "" + AccountManager.getUserName(getActivity()));
			params.put("password", "" + AccountManager.getPassword(getActivity()));
			return params;
		}
	}

	private void openEditMarketer(View view1) {
		Intent intent = new Intent(getActivity(), ActivityAddOrEditMarketer.class);
		intent.putExtra("editMode", true);
		intent.putExtra("marketer_id", marketerId);
		startActivity(intent);
	}

	/**
	 * Hides the content first so stale data is not shown while reloading. With no network it
	 * closes the screen, even when the call came from a pull-to-refresh.
	 */
	void loadMarketer() {
		contentLayout.setVisibility(View.INVISIBLE);
		if (!AppUtils.isNetworkAvailable()) {
			AppUtils.showToast(getString(R.string.noInternet));
			finish();
			return;
		}
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(true);
		}
		LoadMarketer request = new LoadMarketer();
		// Volley policy: 45 second timeout, one retry, backoff multiplier 1.0.
		request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");
	}

	/**
	 * Reuses the add-customer sheet layout and relabels its two rows: the lyt_add_field row opens
	 * the marketer's works and the lyt_edit row opens editing. Both handlers dismiss the sheet
	 * after starting the new screen.
	 */
	void showBottomSheet() {
		BottomSheetBuilder bottomSheetBuilder = new BottomSheetBuilder(this);
		View contentView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
		final CircleImageView imgFab = (CircleImageView) contentView.findViewById(R.id.imgFab);
		TextView txtFab = (TextView) contentView.findViewById(R.id.txtFab);
		txtFab.setText(getText(R.string.user));
		TextView row1txt = (TextView) contentView.findViewById(R.id.txt1);
		TextView row1icon = (TextView) contentView.findViewById(R.id.txtIcon1);
		row1txt.setText(getString(R.string.marketer_works));
		row1icon.setText(getString(R.string.user2));
		TextView add = (TextView) contentView.findViewById(R.id.title1);
		TextView addIcon = (TextView) contentView.findViewById(R.id.icon1);
		add.setText(getString(R.string.edit));
		addIcon.setText(getString(R.string.ic_edit));
		contentView.findViewById(R.id.lyt_add_field).setOnClickListener(v -> openMarketerWorks(bottomSheetBuilder, v));
		contentView.findViewById(R.id.lyt_edit).setOnClickListener(v -> openEditFromSheet(bottomSheetBuilder, v));
		bottomSheetBuilder
				.setStyle(2)
				.setContentView(contentView)
				.setHeight(-2)
				.setCancelable(true)
				.setInInterpolator(new DecelerateInterpolator())
				.setOutInterpolator(new DecelerateInterpolator())
				.setInDuration(200)
				.setOutDuration(200)
				.show();
		// Fonts are applied to the sheet's views after show(), which covers the relabelled texts.
		AppUtils.applyFontsRecursive((ViewGroup) contentView);
	}

	/**
	 * Only builds and wires the views; the first load happens in onResume, which also reloads
	 * after returning from the edit screen.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view);
		// Default 0 is used until the response supplies an id.
		marketerId = getIntent().getLongExtra("marketer_id", 0);
		intentUserName = getIntent().getStringExtra("marketer_user_name");
		if (intentUserName == null) {
			intentUserName = "";
		}
		contentLayout = (LinearLayout) findViewById(R.id.lytAll);
		// The add/edit marketer form is inflated into lytAll and then reused for display; the ids
		// found below come from that form.
		View view = getLayoutInflater().inflate(R.layout.add_or_edit_marketer, null);
		contentLayout.addView(view);
		permitionsLayout = (LinearLayout) findViewById(R.id.lyt1);
		title = getString(R.string.view_marketer_info);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
		refreshLayout.setOnRefreshListener(this::loadMarketer);
		userNameEdit = (MyCustomEditText) findViewById(R.id.edtUserName);
		nameEdit = (MyCustomEditText) findViewById(R.id.edtName);
		passEdit = (MyCustomEditText) findViewById(R.id.edtPass);
		info = (MyCustomEditText) findViewById(R.id.edtInfo);
		customerSpinner = (MyCustomSpinner) findViewById(R.id.spinViewCustomer);
		customerBuySpinner = (MyCustomSpinner) findViewById(R.id.spinViewCustomerBuy);
		addCustomerCheck = (CheckBox) findViewById(R.id.chkAddCustomer);
		sellerCheck = (CheckBox) findViewById(R.id.chkSeller);
		viewProductsCheck = (CheckBox) findViewById(R.id.chkViewProducts);
		viewProductsInventoryCheck = (CheckBox) findViewById(R.id.chkViewProductsInventory);
		viewProductsBuyPriceCheck = (CheckBox) findViewById(R.id.chkViewProductsBuyPrice);
		addProductCheck = (CheckBox) findViewById(R.id.chkAddProduct);
		viewFinancialCheck = (CheckBox) findViewById(R.id.chkViewFinancial);
		addEditFinancialCheck = (CheckBox) findViewById(R.id.chkAddEditFinancial);
		addEditSellerCheck = (CheckBox) findViewById(R.id.chkAddEditSeller);
		addBuyPayCustomerCheck = (CheckBox) findViewById(R.id.chkAddBuyPayCustomer);
		editBuyPayCustomerCheck = (CheckBox) findViewById(R.id.chkEditBuyPayCustomer);
		addInOutPriceCheck = (CheckBox) findViewById(R.id.chkAddInOutPrice);
		editInOutPriceCheck = (CheckBox) findViewById(R.id.chkEditInOutPrice);
		userNameEdit.getEditText().setTag("en");
		passEdit.getEditText().setTag("en");
		// Hides the editing controls (spinners, checkbox and extra cards), because permissions are
		// shown as rows in lyt1 instead.
		customerSpinner.setVisibility(View.GONE);
		customerBuySpinner.setVisibility(View.GONE);
		addCustomerCheck.setVisibility(View.GONE);
		findViewById(R.id.card2).setVisibility(View.GONE);
		findViewById(R.id.card3).setVisibility(View.GONE);
		findViewById(R.id.card4).setVisibility(View.GONE);
		findViewById(R.id.card5).setVisibility(View.GONE);
		findViewById(R.id.txt1).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title1)).setText(getString(R.string.marketer_permitions));
		((TextView) findViewById(R.id.txtFab)).setText(getString(R.string.ic_edit));
		// The fab reads marketerId at click time, so after a load it carries the server's id.
		findViewById(R.id.fab).setOnClickListener(this::openEditMarketer);
		findViewById(R.id.txtRight).setOnClickListener(this::onMoreClick);
	}

	/**
	 * Reloads on every resume, including the first, so changes made in the edit screen appear on
	 * return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadMarketer();
	}

	/**
	 * Inflates one row per permission. A value above 0 is shown as granted; 0 or a negative value
	 * is shown dimmed.
	 */
	void addPermissionRow(String permission, int value) {
		View permissionSingle = getLayoutInflater().inflate(R.layout.marketer_permition_single, null);
		TextView txtTitle = (TextView) permissionSingle.findViewById(R.id.txtTitle);
		TextView txtIcon = (TextView) permissionSingle.findViewById(R.id.txtIcon);
		txtTitle.setText(permission);
		if (value > 0) {
			txtTitle.setTextColor(getResources().getColor(R.color.textDark));
			txtIcon.setVisibility(View.VISIBLE);
		} else {
			txtTitle.setTextColor(getResources().getColor(R.color.textDark));
			// Dimmed to 40% opacity. The icon is set INVISIBLE rather than GONE so it keeps its
			// space and titles stay aligned.
			txtTitle.setAlpha(0.4f);
			txtIcon.setVisibility(View.INVISIBLE);
		}
		permitionsLayout.addView(permissionSingle);
	}

	/**
	 * Adds a divider row between permission groups; it has no data.
	 */
	void addSeparator() {
		View contentView = getLayoutInflater().inflate(R.layout.row_spliter_single, null);
		permitionsLayout.addView(contentView);
	}
}

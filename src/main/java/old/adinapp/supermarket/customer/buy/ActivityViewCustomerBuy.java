/*
 * Shows one stored customer buy, chosen by the "customer_buy_id" extra, as a column of detail
 * rows, and lets the user edit it, delete it, add an invoice or open its returns. onCreate turns
 * the user away for a zero id, a removed row or missing marketer permission, then wires the
 * buttons. onResume and swipe-to-refresh both end in loadDetails, which rebuilds contentLayout
 * from the customer_buy row, its cheques, deposit account and returns, and then calls loadColumns
 * for the template-driven extra fields. loadDetails fills fields such as customerId, customerName,
 * shoppingList, offsTotal and lastEditDate, and the click handlers, showBenefit and the action
 * sheet read them later, so they rely on loadDetails having run first.
 */
package old.adinapp.supermarket.customer.buy;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import app.data.backfromsale.BackFromSaleDb;

import cheque.ChequeDao;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import app.localdb.HiddenColumnsTable;
import app.localdb.RemovedRows;

import bottomsheet.BottomSheetBuilder;

import old.adinapp.supermarket.ActivityLists;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.back_from_sale.ActivityBackFromSale;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.invoice.ActivityAddInvoiceInfo;

import beltenor.ActivityAddProductToList;
import beltenor.AppUtils;
import beltenor.FifoProfitCalculator;
import beltenor.ImageLoader;
import beltenor.ServerSync;
import beltenor.ShopDataSync;
import beltenor.custom_views.MyCustomFlexView;
import beltenor.custom_views.MyCustomTextView;

public class ActivityViewCustomerBuy extends BaseSupermarketActivity implements View.OnClickListener {

	LinearLayout contentLayout;
	long customerId;
	String customerName;
	long customerBuyId;

	TextView fabText6;
	TextView menuText;

	CircleImageView imageView;

	SwipeRefreshLayout swipeRefresh;

	/**
	 * Totals read from the buy row (chequesTotal is summed from the cheques instead); they feed
	 * the remaining balance, e.g. buy 1000, pay 300, offs 50 and cheques 200 leave 450.
	 */
	double buyTotal = 0;
	double payTotal = 0;
	double offsTotal = 0;
	double chequesTotal = 0;
	/**
	 * Raw shopping list string, kept so the popup in openShoppingList can show it after loading.
	 */
	String shoppingList = "";
	/**
	 * Cheque ids joined with '#', e.g. "12#15", split apart again in loadDetails.
	 */
	String chequeIds = "";
	long lastEditDate = 0;

	/**
	 * One column of customer_buy: defaultValue is the template row's content, used as the row
	 * label, and value is this buy's content for the same column.
	 */
	static class BuyColumn {
		String defaultValue;
		String columnName;
		String value;
	}

	/**
	 * Refilled by loadColumns; loadDetails also clears it, so repeated reloads never pile up
	 * duplicate entries.
	 */
	ArrayList<BuyColumn> columns = new ArrayList<BuyColumn>();
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view);
		title = getString(R.string.view_previos_buy);

		// A missing extra yields the default 0, which is treated the same as an unknown buy.
		customerBuyId = getIntent().getLongExtra("customer_buy_id",0);

		if (customerBuyId == 0) {
			AppUtils.showToastRes(R.string.buy_not_found);
			finish();
			return;
		} else if (RemovedRows.isRemoved("customer_buy", customerBuyId)) {
			AppUtils.showToastRes(R.string.buy_not_found);
			finish();
			return;
		} else if (AccountManager.isMarketer(getActivity())) {
			// DENIED closes the screen and OWN checks the creator; any other access level
			// lets the marketer through.
			int access = PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER_BUY);
			if (access == PermissionFlags.DENIED) {
				AppUtils.showToastRes(R.string.no_permission);
				finish();
				return;
			} else if (access == PermissionFlags.OWN) {
				// Marketers with limited access may only view buys they inserted themselves
				String creatorUser = CustomerBuyDao.getInsertByUser(customerBuyId);
				String loggedInUser = AccountManager.getUserName(getActivity());
				if (!creatorUser.equals(loggedInUser)) {
					AppUtils.showToastRes(R.string.no_permission);
					finish();
					return;
				}
			}
		}

		contentLayout = (LinearLayout) findViewById(R.id.lytAll);

		fabText6 = (TextView) findViewById(R.id.txtFab);
		findViewById(R.id.fab).setOnClickListener(this);
		// The floating button opens the same edit form as the action sheet's edit entry.
		fabText6.setText(getText(R.string.ic_edit));

		menuText = (TextView) findViewById(R.id.txtRight);
		menuText.setText(getString(R.string.menu));
		menuText.setRotation(90);
		menuText.setOnClickListener(this);

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
		// A pull goes through the optional server sync before reloading; loadColumns turns the
		// spinner off at the end of a reload.
		swipeRefresh.setOnRefreshListener(() -> requestPermissionsAndLoad());

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume so that changes made in the edit, invoice or return screens show
		// up; loadDetails clears the layout first, so no rows are doubled.
		loadDetails();
	}

	/**
	 * Callback target of FifoProfitCalculator. It shows the profit with the currency; when both
	 * profit and offsTotal are positive it appends a small note with profit minus offs, e.g.
	 * profit 500 and offs 50 add 450. fadeOutIcon ends the loading state started in loadDetails.
	 */
	private void showBenefit(MyCustomTextView view, double buyProfit) {
		view.setText(G.getNumberFormat().format(buyProfit) + " " + G.getCurrency());
		if (buyProfit > 0 && offsTotal > 0) {
			view.getTextView().setText(Html.fromHtml(G.getNumberFormat().format(buyProfit) + " " + G.getCurrency() + " " + AppUtils.smallHtml("(" + getString(R.string.benefit_no_off) + " : " + G.getNumberFormat().format(AppUtils.addDecimals(buyProfit, -offsTotal)) + " " + G.getCurrency() + ")")));
		}
		view.fadeOutIcon(this);
	}

	/**
	 * Reloads the details only when the storage permission check passes.
	 */
	private void refreshIfGranted(boolean granted) {
		if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
			loadDetails();
		} else {
			swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Runs a ShopDataSync and reloads from its callback, so the screen shows data after the shop
	 * sync finishes.
	 */
	private void requestPermissionAndRefresh() {
		new ShopDataSync().setCallback(granted -> refreshIfGranted(granted))
				.startSync(getActivity(), false);
	}

	/**
	 * Needs storage permission first. When online, on a premium server and logged in, the chain is
	 * ServerSync, then ShopDataSync, then loadDetails; otherwise it reads the local database
	 * straight away.
	 */
	private void requestPermissionsAndLoad() {
		if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
			if (AppUtils.isNetworkAvailable() &&
					PremiumStatus.isPremiumServer(getActivity()) &&
					AccountManager.isLoggedIn()) {

				new ServerSync().setListener(() -> requestPermissionAndRefresh())
						.startSync();
			} else {
				loadDetails();
			}
		} else {
			swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Marketers whose EDIT_BUY_PAY_CUSTOMER access is DENIED get a toast and the sheet stays open; everyone
	 * else gets the confirmation dialog and the sheet closes.
	 */
	private void onDeleteOption(BottomSheetBuilder sheetBuilder,View view) {
		if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.EDIT_BUY_PAY_CUSTOMER) == PermissionFlags.DENIED) {
			AppUtils.showToastRes(R.string.no_permission);
		} else {
			showDeleteDialog();
			sheetBuilder.dismiss();
		}
	}

	/**
	 * Finishes this screen after starting the invoice screen, so going back from the invoice skips
	 * this view.
	 */
	private void addInvoice(View view) {
		Intent intent = new Intent(getActivity(),ActivityAddInvoiceInfo.class);
		intent.putExtra("customer_buy_id",customerBuyId);
		startActivity(intent);
		finish();
	}

	/**
	 * Same EDIT_BUY_PAY_CUSTOMER gate as deleting, applied before the return screen is opened for this buy.
	 */
	private void openBackFromSale(View view) {
		if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.EDIT_BUY_PAY_CUSTOMER) == PermissionFlags.DENIED) {
			AppUtils.showToastRes(R.string.no_permission);
		} else {
			Intent intent = new Intent(getActivity(), ActivityBackFromSale.class);
			intent.putExtra("customer_buy_id",customerBuyId);
			startActivity(intent);
		}
	}

	/**
	 * Passes customerId and customerName from the last loadDetails to the edit form; the sheet is
	 * dismissed even when the permission check fails and nothing opens.
	 */
	private void editBuy(BottomSheetBuilder sheetBuilder,View view) {
		if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
			CustomerBuyDao.createTable();
			Intent intent = new Intent(getActivity(), ActivityAddOrEditCustomerBuy.class);
			intent.putExtra("customer_id", customerId);
			intent.putExtra("customer_buy_id", customerBuyId);
			intent.putExtra("customer_name", customerName);
			intent.putExtra("editMode", true);
			startActivity(intent);
		}
		sheetBuilder.dismiss();
	}

	/**
	 * Adds a row only for columns whose name contains TEXT, PHONE or PRICE and that aren't in the
	 * hidden list; columns such as "customer_id" are skipped. The hidden list is read again for
	 * every row.
	 */
	void addDetailRow(String title, String value,String columnName) {


		if (columnName.contains("TEXT") == false
				&& columnName.contains("PHONE") == false
				&& columnName.contains("PRICE") == false) {
			return;
		}

		ArrayList<String> hidden = HiddenColumnsTable.loadHiddenColumns();
		if (hidden.contains(columnName)) {
			return;
		}

		View view = getLayoutInflater().inflate(R.layout.custom_text_view, null);

		TextView desc = (TextView) view.findViewById(R.id.txtDesc);
		TextView edt = (TextView) view.findViewById(R.id.edt);
		TextView txtIcon = (TextView) view.findViewById(R.id.txtIcon);

		// A label of "0" in the template row is replaced by CustomerData.customerCodeLabel.
		if (title.equals("0")) {
			desc.setText(CustomerData.customerCodeLabel);
		} else {
			desc.setText(title);
		}

		// An empty or null value shows "-" for text and phone columns and "0" for price columns,
		// and the method returns early.
		if (value == null || value.length() == 0) {

			if (columnName.contains("TEXT")
					|| columnName.contains("PHONE")) {
				edt.setText("-");
			} else {
				edt.setText("0");
			}
			contentLayout.addView(view);
			return;
		}

		if (columnName.contains("PRICE")) {
			// Only digit-only prices are parsed and formatted, e.g. "25000" becomes the formatted
			// number plus currency; a value like "12.5" is shown as stored plus currency.
			if (TextUtils.isDigitsOnly(value)) {
				long price = Long.parseLong(value);
				edt.setText(G.getNumberFormat().format(price) + " " + G.getCurrency());
			} else {
				edt.setText(value + " " + G.getCurrency());
			}
		} else if (columnName.contains("PHONE")) {
			edt.setText(value);

			// Phone rows show a phone icon, and tapping the icon is handled by
			// AppUtils.setPhoneClickListener with the number.
			txtIcon.setText(getText(R.string.ic_phone));
			txtIcon.setVisibility(View.VISIBLE);

			AppUtils.setPhoneClickListener(getActivity(), txtIcon, value);
		} else {
			edt.setText(value);
		}

			contentLayout.addView(view);
	}

	



	/**
	 * The View argument is ignored; only the dialog is closed.
	 */
	private static void dismissDialog(Dialog dialog,View v) {
		dialog.dismiss();
	}

	/**
	 * The dialog is shown only while the activity isn't finishing; its fonts and texts are set on
	 * the same view right after. Yes goes to deleteBuy and No only closes it.
	 */
	void showDeleteDialog()
	{
		final LayoutInflater inflater = getLayoutInflater();

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		View v = inflater.inflate(R.layout.popup,null);

		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(true);
		
		if (isFinishing() == false) {
			dialog.show();
		}

		AppUtils.applyFontsRecursive((ViewGroup) v);

		final TextView title6 = (TextView) v.findViewById(R.id.txtTitle);
		final TextView desc = (TextView) v.findViewById(R.id.txtDesc);
		final TextView txtNo = (TextView) v.findViewById(R.id.txtNo);
		final TextView txtYes = (TextView) v.findViewById(R.id.txtYes);

		title6.setText(getString(R.string.delet_customer_buy_title));
		desc.setText(getString(R.string.delet_customer_buy_desc));
		txtYes.setText(getString(R.string.yes));
		txtNo.setText(getString(R.string.no));


		txtYes.setOnClickListener(view -> deleteBuy(dialog,view));
		txtNo.setOnClickListener(view -> dismissDialog(dialog,view));
		
	}

	private void deleteBuy(Dialog dialog,View v) {
		// Ids are passed as strings; the buy is removed first, then the deposit linked to it is
		// looked up and removed as well.
		CustomerBuyDao.deleteBuy(customerId+"",customerBuyId+"",true);

		long id = DepositTable.getDepositIdByCustomerBuy(customerBuyId);
		DepositTable.removeDeposit(id,true);
		// Tells ActivityLists to reload when it resumes, so the deleted buy disappears from the
		// list.
		ActivityLists.refreshOnResume = true;

		// The dialog is dismissed before finish so it doesn't outlive the activity.
		dialog.dismiss();
		
		finish();
	}

	// Column labels come from the template row (id = '0'), values from this buy's row
	void loadColumns() {

		columns.clear();

		// The template row supplies one BuyColumn per column name, with its content as the label;
		// without a template row, columns stays empty and no extra rows are added.
		Cursor customerBuy = G.getDatabase().rawQuery("select * from customer_buy where id = '0';", null);

		String[] names = customerBuy.getColumnNames();

		while (customerBuy.moveToNext()) {

			for (String name : names) {
				BuyColumn buyColumn = new BuyColumn();
				buyColumn.defaultValue = AppUtils.getStringColumn(customerBuy, name);
				buyColumn.columnName = name;
				columns.add(buyColumn);
			}

		}

		customerBuy.close();


		// Fills each column's value from this buy's row; if more than one row matched, the last
		// one wins.
		customerBuy = G.getDatabase().rawQuery("select * from customer_buy where remove = 0 AND customer_buy_id = '" + customerBuyId + "' ;", null);

		while (customerBuy.moveToNext()) {
			for (BuyColumn column : columns) {
				column.value = AppUtils.getStringColumn(customerBuy,column.columnName);
			}
		}
		customerBuy.close();

		// Every column is offered to addDetailRow, which decides by column name and the hidden
		// list whether it is shown.
		for (BuyColumn column : columns) {
			addDetailRow(column.defaultValue,column.value,column.columnName);
		}

		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}

		// Fonts are applied to the whole window once all rows, including these extra ones, have
		// been added.
		AppUtils.applyFontsRecursive((ViewGroup)getWindow().getDecorView());
	}


	
	/**
	 * Rebuilds the entire detail list from the database; it runs on every resume and refresh, so
	 * it first clears the old views and columns.
	 */
	void loadDetails() {
		contentLayout.removeAllViews();

		columns.clear();

		// Reset so that, if no row matches, the code row shows 0 and the name stays empty unless
		// the customer table has one.
		customerId = 0;
		customerName = "";
		
		Cursor customerBuy = G.getDatabase().rawQuery("select * from customer_buy where remove = 0 AND customer_buy_id = '" + customerBuyId + "' ;", null);
		String info = "";
		String date = "";
		String time = "";
		String u_insert = "";
		String u_edit = "";
		// Copies the buy's fields into locals and into the fields that the handlers and
		// showBenefit use later.
		while (customerBuy.moveToNext()) {
			customerId = AppUtils.getIntColumn(customerBuy,"customer_id");
			customerName = AppUtils.getStringColumn(customerBuy,"name");
			buyTotal = AppUtils.getDoubleColumn(customerBuy,"buy");
			payTotal = AppUtils.getDoubleColumn(customerBuy,"pay");
			offsTotal = AppUtils.getDoubleColumn(customerBuy,"offs");
			info = AppUtils.getStringColumn(customerBuy,"info");
			date = AppUtils.getStringColumn(customerBuy,"customer_buy_date");
			time = AppUtils.getStringColumn(customerBuy,"customer_buy_time");
			shoppingList = AppUtils.getStringColumn(customerBuy,"customer_shoping_list");
			chequeIds = AppUtils.getStringColumn(customerBuy,"cheque");
			u_edit = AppUtils.getStringColumn(customerBuy,"modify_by_user");
			u_insert = AppUtils.getStringColumn(customerBuy,"insert_by_user");
			lastEditDate = AppUtils.getLongColumn(customerBuy,"last_edit_date");
		}
		customerBuy.close();

		// A non-empty name from the customer table takes precedence over the name stored on the
		// buy.
		String customerNameInCustomerTable = CustomerData.getCustomerName(customerId);
		if (customerNameInCustomerTable.length() > 0) {
			customerName = customerNameInCustomerTable;
		}


		View view = getLayoutInflater().inflate(R.layout.img_circle_view, null);
		imageView = (CircleImageView) view.findViewById(R.id.img);
		imageView.setOnClickListener(this);
		((TextView)view.findViewById(R.id.txtImg)).setText(getString(R.string.ic_camera));
		contentLayout.addView(view);
		// The image is keyed as "customer_buy_" plus the id, and lastEditDate goes with it to the
		// loader; the action sheet uses the same key.
		new ImageLoader().loadImage(getActivity(), "customer_buy_" + customerBuyId, imageView,lastEditDate);


		view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		
		TextView edt1 = (TextView) view.findViewById(R.id.edt);
		TextView desc1 = (TextView) view.findViewById(R.id.txtDesc);

		desc1.setText(CustomerBuyDao.customerCodeTitle);
		edt1.setText("" + customerId);
		contentLayout.addView(view);
		
		view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		
		edt1 = (TextView) view.findViewById(R.id.edt);
		desc1 = (TextView) view.findViewById(R.id.txtDesc);

		desc1.setText(CustomerBuyDao.customerNameTitle);
		edt1.setText("" + customerName);
		contentLayout.addView(view);

		// Tapping the name row opens the customer via customerId.
		view.setOnClickListener(v -> openCustomer(v));

		
		view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		 edt1 = (TextView) view.findViewById(R.id.edt);
		desc1 = (TextView) view.findViewById(R.id.txtDesc);

		desc1.setText(CustomerBuyDao.buyAmountTitle);
		edt1.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(buyTotal) + "</b> " + G.getCurrency()));
		
		contentLayout.addView(view);



		view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		 edt1 = (TextView) view.findViewById(R.id.edt);
		desc1 = (TextView) view.findViewById(R.id.txtDesc);

		desc1.setText(CustomerBuyDao.payAmountTitle);
		edt1.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(payTotal) + "</b> " + G.getCurrency()));
		contentLayout.addView(view);


		view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		 edt1 = (TextView) view.findViewById(R.id.edt);
		desc1 = (TextView) view.findViewById(R.id.txtDesc);

		desc1.setText(CustomerBuyDao.offTitle);
		edt1.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(offsTotal) + "</b> " + G.getCurrency()));
		contentLayout.addView(view);

		view = getLayoutInflater().inflate(R.layout.custom_text_view, null);

		edt1 = (TextView) view.findViewById(R.id.edt);
		edt1.setMaxLines(30);
		// The list text is capped at 1000 characters and 30 lines; the full list is shown in the
		// popup on tap.
		edt1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
		desc1 = (TextView) view.findViewById(R.id.txtDesc);

		desc1.setText(CustomerBuyDao.buyListTitle + getString(R.string.click_for_view));
		edt1.setText("" + AppUtils.formatOrdersList(shoppingList));
		contentLayout.addView(view);
		edt1.setTextIsSelectable(false);

		view.setOnClickListener(v -> openShoppingList(v));

		// Reset before summing so that reloads don't add the same cheques again.
		chequesTotal = 0;
		MyCustomFlexView chequesFlex = new MyCustomFlexView(this);
		chequesFlex.setDesc(getString(R.string.recived_cheques));
		chequesFlex.hideAddLayout();

		// Split on '#', e.g. "7##9" gives "7", "", "9"; empty pieces and ids for which ChequeDao
		// reports no cheque are skipped.
		String[] chequeIdsArr = chequeIds.split("#");

		for (String chequeId : chequeIdsArr) {

			if (chequeId != null && chequeId.length() > 0 && ChequeDao.chequeExists(chequeId)) {

				double price = ChequeDao.getPriceByStringId(chequeId);
				View flexView = ChequeDao.createSmallTagView(getActivity(),G.getNumberFormat().format(price) + " " + G.getCurrency(),ChequeDao.getStatusText(ChequeDao.getPassedStatus(chequeId)));


				// Each tag keeps its own chequeId, so tapping it opens that cheque.
				flexView.setOnClickListener(v -> openCheque(chequeId,v));

				chequesFlex.addItemView(flexView);

				// cheques with status 3 are not counted in the total
				if (ChequeDao.getPassedStatus(chequeId) != 3) {
					chequesTotal += price;
				}
			}
		}
		contentLayout.addView(chequesFlex);



		// The deposit account row appears only when something was paid; its label says fund or
		// account according to the account's type.
		if (payTotal > 0) {
			view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
			edt1 = (TextView) view.findViewById(R.id.edt);
			desc1 = (TextView) view.findViewById(R.id.txtDesc);

			long id = DepositTable.getFundAccIdByCustomerBuy(customerBuyId);
			edt1.setText(""+ FundAccountHelper.getFundAccName(id));
			contentLayout.addView(view);

			edt1.setText(""+ FundAccountHelper.getFundAccName(id));

			view.setOnClickListener(v -> openDepositAccount(id,v));
			if (FundAccountHelper.getType(id) == FundAccountHelper.FUND_TYPE) {
				desc1.setText(getString(R.string.deposit_to_fund));
			} else {
				desc1.setText(getString(R.string.deposit_to_account));
			}

		}
		
		view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		 edt1 = (TextView) view.findViewById(R.id.edt);
		desc1 = (TextView) view.findViewById(R.id.txtDesc);

		desc1.setText(CustomerBuyDao.moreInfoTitle);
		edt1.setText("" + info);
		contentLayout.addView(view);
		
		view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		 edt1 = (TextView) view.findViewById(R.id.edt);
		desc1 = (TextView) view.findViewById(R.id.txtDesc);

		desc1.setText(CustomerBuyDao.buyDateTitle);
		edt1.setText("" + date);
		contentLayout.addView(view);
		
		view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		 edt1 = (TextView) view.findViewById(R.id.edt);
		desc1 = (TextView) view.findViewById(R.id.txtDesc);

		desc1.setText(CustomerBuyDao.buyHourTitle);
		edt1.setText("" + time);
		contentLayout.addView(view);


		// The returns row is added only when BackFromSaleDb finds a return for this buy (id above
		// 0).
		long customerBuyIdInBackFromSale = BackFromSaleDb.findIdByCustomerBuy(customerBuyId);

		if (customerBuyIdInBackFromSale > 0) {

			view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
			edt1 = (TextView) view.findViewById(R.id.edt);
			desc1 = (TextView) view.findViewById(R.id.txtDesc);

			desc1.setText(R.string.back_from_sell);

			edt1.setMaxLines(2);
			edt1.setText(R.string.click_to_view_bach_from_sell);
			contentLayout.addView(view);

			view.setOnClickListener(v -> openBackFromSaleList(v));

		}

		// Remaining balance is buy minus pay, offs and counted cheques, e.g. 1000 - 300 - 50 - 200
		// = 450.
		double buyDiff = AppUtils.addFourDecimals(buyTotal, -payTotal, -offsTotal,-chequesTotal);

		((TextView) findViewById(R.id.txtTitleBottom)).setText(getString(R.string.estimate_from_buy) + " " + G.getNumberFormat().format(buyDiff) + " " + G.getCurrency());


		// Profit is shown only to non-marketers; it is computed through a callback, so the view
		// shows loading until showBenefit runs.
		if (AccountManager.isMarketer(getActivity()) == false) {
			MyCustomTextView profitView = new MyCustomTextView(this);
			profitView.setHintAndDescText(R.string.sell_benefit);
			contentLayout.addView(profitView);

			profitView.showLoading();
			new FifoProfitCalculator().setCallback(buyProfit -> showBenefit(profitView, buyProfit))
					.calculateBuyProfit(this,customerBuyId);
		}

		// Template columns are added after the fixed rows, and loadColumns also ends the refresh
		// spinner.
		loadColumns();

		// Creator and editor names appear only on a premium server and for non-marketers; the
		// editor row is added only when it is non-empty and differs from the creator.
		if (PremiumStatus.isPremiumServer(getActivity())
				&& AccountManager.isMarketer(getActivity()) == false) {

			final MyCustomTextView addedBy = new MyCustomTextView(this);
			addedBy.setHintAndDescText(getString(R.string.added_by_employee));
			addedBy.setText(u_insert);
			contentLayout.addView(addedBy);

			AppUtils.applyFontsRecursive(addedBy);

			if (u_edit.length() > 0 && u_insert.equals(u_edit) == false) {

				final MyCustomTextView editBy = new MyCustomTextView(this);
				editBy.setHintAndDescText(getString(R.string.edited_by_employee));
				editBy.setText(u_edit);
				contentLayout.addView(editBy);

				AppUtils.applyFontsRecursive(editBy);
			}
		}

	}

	private void openBackFromSaleList(View v) {
		Intent intent = new Intent(getActivity(), ActivityLists.class);
		intent.putExtra("table_name", "back_from_sale");
		intent.putExtra("customer_buy_id", customerBuyId);
		startActivity(intent);
	}

	private void openDepositAccount(long id,View view) {
		FundAccountHelper.openDetails(getActivity(),id);
	}

	private void openCheque(String chequeId,View view) {
		// The '#'-split string id is converted with parseLongSafe before it is passed to the
		// cheque screen.
		startActivity(new Intent(getActivity(), ActivityViewCheque.class).putExtra("cheque_id", AppUtils.parseLongSafe(chequeId)));
	}

	private void openShoppingList(View view) {
		ActivityAddProductToList.showProductListPopup(getActivity(), shoppingList);
	}

	private void openCustomer(View view) {
		CustomerData.openCustomerView(getActivity(),customerId);
	}

	/**
	 * Builds the bottom sheet with edit, delete, invoice and return entries. Each handler gets the
	 * builder so it can dismiss the sheet itself.
	 */
	void showActionSheet() {
		BottomSheetBuilder builder = new BottomSheetBuilder(this);


		final View view6 = getLayoutInflater().inflate(R.layout.bottom_sheet_view_customer_buy, null);


		CircleImageView imageFab = (CircleImageView) view6.findViewById(R.id.imgFab);

		TextView fabText = (TextView) view6.findViewById(R.id.txtFab);
		fabText.setText(getText(R.string.ic_buy));

		// Cleared before loading, so no earlier bitmap shows while this buy's image is fetched.
		imageFab.setImageBitmap(null);
		new ImageLoader().loadImage(getActivity(), "customer_buy_" + customerBuyId, imageFab,lastEditDate);

		view6.findViewById(R.id.lyt_edit).setOnClickListener(v -> editBuy(builder,v));
		view6.findViewById(R.id.lyt_delet).setOnClickListener(v -> onDeleteOption(builder,v));
		view6.findViewById(R.id.lyt_invoice).setVisibility(View.VISIBLE);
		view6.findViewById(R.id.lyt_invoice).setOnClickListener(v -> addInvoice(v));

		view6.findViewById(R.id.lyt_back_from_sell).setVisibility(View.VISIBLE);
		view6.findViewById(R.id.lyt_back_from_sell).setOnClickListener(v -> openBackFromSale(v));

		builder
				.setStyle(2)
				.setContentView(view6)
				.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
				.setCancelable(true)
				.setInInterpolator(new DecelerateInterpolator())
				.setOutInterpolator(new DecelerateInterpolator())
				.setInDuration(200)
				.setOutDuration(200)
				.show();
		AppUtils.applyFontsRecursive((ViewGroup)view6);
	}

	@Override
	public void onClick(View v) {
		// The floating button opens the edit form directly, like editBuy without a sheet; the
		// rotated menu text opens the action sheet.
		switch (v.getId()) {
			case R.id.fab: {
				if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
					CustomerBuyDao.createTable();
					Intent intent = new Intent(getActivity(), ActivityAddOrEditCustomerBuy.class);
					intent.putExtra("customer_id", customerId);
					intent.putExtra("customer_buy_id", customerBuyId);
					intent.putExtra("customer_name", customerName);
					intent.putExtra("editMode", true);
					startActivity(intent);
				}
				break;
			}
			case R.id.txtRight: {
				showActionSheet();
				break;
			}
			default:
				break;
		}
	}

}

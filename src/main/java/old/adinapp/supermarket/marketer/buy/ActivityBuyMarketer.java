/*
 * Lets a logged-in store pay for extra marketer seats. onCreate checks login, builds the buyer
 * name, email and phone inputs, and calls loadPrice; LoadMarketerPrice fetches the unit price into
 * price, and updatePriceText shows count × price. Editing the count recomputes the total through a
 * TextWatcher. Tapping the price text goes through onPayClick to startPayment, which posts the
 * order and, on a "successful" result, opens the returned link in a browser. The static instance
 * and isActive fields publish the running screen between onStart and onDestroy.
 */
package old.adinapp.supermarket.marketer.buy;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.AccountManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.buy.ActivityBackFromActivationPay;

import org.json.JSONException;
import org.json.JSONObject;

import beltenor.AppUtils;

import app.main.BaseSupermarketActivity;
import app.main.InputFieldBuilder;

public class ActivityBuyMarketer extends BaseSupermarketActivity implements View.OnClickListener {

	EditText nameEdit, emailEdit, phoneEdit, countEdit;
	TextView priceText;
	Dialog progressDialog;
	/**
	 * Unit price used until the server answers; a later price of 0 or less disables the pay tap.
	 */
	int price = 100_000;
	SwipeRefreshLayout refreshLayout;
	String username;
	/**
	 * Set in onStart and cleared in onDestroy only by the same instance.
	 */
	public static ActivityBuyMarketer instance;
	public static boolean isActive;
	/**
	 * Set only when the login check passes.
	 */
	boolean initialized;
	/**
	 * Attached to the price text only while price > 0, so the pay tap is removed when buying is
	 * unavailable.
	 */
	View.OnClickListener priceClickListener;

	/**
	 * The progress dialog is dismissed on every parsed outcome. "successful" opens the "link"
	 * value; "error" shows the server message if it is longer than 2 characters, otherwise a
	 * generic text; any other result shows a fixed message.
	 */
	private void handlePaymentResponse(String response) {
		try {
			JSONObject j = new JSONObject(response);
			String result = AppUtils.getStringFromJson(j, "result");
			String message = AppUtils.getStringFromJson(j, "message");
			AppUtils.dismissDialog(progressDialog);
			if (result != null && result.equals("successful")) {
				try {
					// A missing or unparsable link, or no app able to view it, lands in the catch
					// and shows the no-browser toast.
					Uri uri = Uri.parse(AppUtils.getStringFromJson(j, "link"));
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (Exception e) {
					AppUtils.showToastRes(R.string.match_browser_not_found);
				}
			} else if (result != null && result.equals("error")) {
				if (message.length() > 2) {
					AppUtils.showToast("" + message);
				} else {
					AppUtils.showToast("خطای غیر منتظره. دوباره تلاش کنید.");
				}
			} else {
				AppUtils.showToast("خطا در ذخیره اتوریتی. لطفا با پشتیبان مکاتبه نمایید.");
			}
		} catch (JSONException e) {
			AppUtils.showToast("خطای غیر منتظره. دوباره تلاش کنید. کد۲");
			AppUtils.dismissDialog(progressDialog);
			AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
		}
	}

	private void onPaymentError(VolleyError error) {
		AppUtils.showVolleyError(error);
		AppUtils.dismissDialog(progressDialog);
	}

	/**
	 * Stops the spinner and dialog before parsing. A response without an integer "price" keeps the
	 * previous price and reports a crash.
	 */
	private void onPriceResponse(String response) {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
		AppUtils.dismissDialog(progressDialog);
		try {
			JSONObject result = new JSONObject(response);
			price = result.getInt("price");
			updatePriceText();
		} catch (JSONException e) {
			AppUtils.showToast("خطای غیر منتظره. دوباره تلاش کنید.");
			AppUtils.dismissDialog(progressDialog);
			AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
		}
	}

	private void onPriceError(VolleyError error) {
		AppUtils.showVolleyError(error);
		AppUtils.dismissDialog(progressDialog);
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Payment starts only if AppUtils.canUseDeviceId allows it.
	 */
	private void onPayClick(View view) {
		if (!AppUtils.canUseDeviceId(this)) {
			return;
		}
		startPayment();
	}

	private void onRefresh() {
		loadPrice();
	}

	/**
	 * Inner request that only needs the action name; its listeners update price or report the
	 * error.
	 */
	private class LoadMarketerPrice extends StringRequest {
		LoadMarketerPrice() {
			super(
					1 /* POST */,
					"https://www.shopapp.example/app/supermarket/actions.php",
					ActivityBuyMarketer.this::onPriceResponse,
					ActivityBuyMarketer.this::onPriceError);
		}

		@Override
		protected Map<String, String> getParams() {
			Map<String, String> params = new HashMap<>();
			params.put("charset", "utf-8");
			params.put("action", "marketer_price");
			return params;
		}
	}

	/**
	 * Total = count × price, computed as a long. For example, a count of 3 at the default 100000
	 * gives 300000, which is formatted, made bold and shown with the toman label.
	 */
	void updatePriceText() {
		Animation fadein = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);
		if (price > 0) {
			long priceLong = AppUtils.getLongFromView(countEdit) * price;
			String priceText = " پرداخت " + AppUtils.boldHtml(G.getNumberFormat().format(priceLong)) + " " + getString(R.string.toman2);
			this.priceText.setText(Html.fromHtml(priceText));
			this.priceText.setOnClickListener(priceClickListener);
		} else {
			this.priceText.setText(Html.fromHtml(AppUtils.boldHtml("درحال حاضر مقدور نیست.")));
			// With no valid price a fixed bold message replaces the total and the click listener
			// is cleared.
			this.priceText.setOnClickListener(null);
		}
		// The fade-in replays on every count change as well as after each price load.
		this.priceText.startAnimation(fadein);
	}

	/**
	 * Recomputes the total from the current count; a zero total, from a count or price of 0,
	 * returns without a request or dialog.
	 */
	void startPayment() {
		if (!AppUtils.isNetworkAvailable()) {
			AppUtils.showToast(getString(R.string.noInternet));
			return;
		}
		long priceLong = AppUtils.getLongFromView(countEdit) * price;
		if (priceLong == 0) {
			return;
		}
		progressDialog = AppUtils.showWaitDialog(this);
		// The anonymous request captures priceLong, so the amount sent is the total computed here.
		StringRequest postStringRequest = new StringRequest(
				1 /* POST */,
				"https://www.shopapp.example/app/supermarket/buy/actions.php",
				this::handlePaymentResponse,
				this::onPaymentError) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("charset", "utf-8");
				params.put("action", "startPaymentBuyMarketer");
				params.put("imei", AppUtils.getImei());
				params.put("email", emailEdit.getText().toString());
				params.put("name", nameEdit.getText().toString());
				params.put("username", username);
				params.put("shop_code", AccountManager.getStoreCode(getActivity()));
				params.put("amount", "" + priceLong);
				params.put("phone", "" + phoneEdit.getText().toString());
				params.put("app_version", "" + G.versionCode);
				// Besides sending it, stores the "what is paid for" text, built from the current
				// count, in the static G.payForWhat.
				G.payForWhat = "افزودن " + AppUtils.getLongFromView(countEdit) + " کارمند";
				params.put("pay_for_what", "" + G.payForWhat);
				return params;
			}
		};
		// Same Volley policy as the price request: 45 seconds, one retry, multiplier 1.0.
		postStringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
		G.getInstance().addToQueue(postStringRequest, "");
	}

	/**
	 * Handles the Afghanistan channel button and the trust button, both registered in onCreate.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.afghanestanChannel:
				AppUtils.requestTelegramByCountry(getActivity(), "afganestan");
				break;

			case R.id.trust:
				AppUtils.openWebView(getActivity(), getString(R.string.zarinpal_trust_link));
				break;
		}
	}

	/**
	 * The count watcher is attached before the login check. A logged-out user gets a toast and the
	 * screen finishes before the other fields are set up.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_marketer);
		findViewById(R.id.afghanestanChannel).setOnClickListener(this);
		findViewById(R.id.card2card).setVisibility(View.GONE);
		countEdit = (EditText) findViewById(R.id.edtCount);
		countEdit.setTypeface(G.fontMedium);
		countEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updatePriceText();
			}
		});
		// The price is loaded right after the login check; its response is applied when the
		// request completes, through the priceText set further down.
		if (!AccountManager.isLoggedIn()) {
			AppUtils.showToastRes(R.string.first_login);
			finish();
			return;
		} else {
			initialized = true;
		}
		title = getString(R.string.increase_marketer);
		loadPrice();
		String hint = getString(R.string.buyer_name);
		View nameInput = findViewById(R.id.edtName);
		nameEdit = (EditText) nameInput.findViewById(R.id.edt);
		((TextView) nameInput.findViewById(R.id.txtDesc)).setText(hint);
		nameEdit.setHint(hint);
		new InputFieldBuilder().bindView(getActivity(), nameInput);
		nameEdit.setText(AccountManager.getStoreName(getActivity()));
		nameEdit.setTag("en");
		hint = getString(R.string.buyer_email_optional);
		View emailInput = findViewById(R.id.edtEmail);
		emailEdit = (EditText) emailInput.findViewById(R.id.edt);
		emailEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		((TextView) emailInput.findViewById(R.id.txtDesc)).setText(hint);
		emailEdit.setHint(hint);
		emailEdit.setTag("en");
		new InputFieldBuilder().bindView(getActivity(), emailInput);
		hint = getString(R.string.payer_phone_number);
		View phoneInput = findViewById(R.id.edtMobile);
		phoneEdit = (EditText) phoneInput.findViewById(R.id.edt);
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		((TextView) phoneInput.findViewById(R.id.txtDesc)).setText(hint);
		phoneEdit.setHint(hint);
		phoneEdit.setTag("en");
		new InputFieldBuilder().bindView(getActivity(), phoneInput);
		username = AccountManager.getUserName(getActivity());
		priceText = (TextView) findViewById(R.id.txtPrice);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
		findViewById(R.id.trust).setOnClickListener(this);
		priceClickListener = this::onPayClick;
		refreshLayout.setOnRefreshListener(this::onRefresh);
		// Sets the static activation-payment flag on ActivityBackFromActivationPay.
		ActivityBackFromActivationPay.isActivationPayment = true;
		// Shows the Afghanistan channel button only when the country code is "af".
		if (AppUtils.getCountryCode(this).equals("af")) {
			findViewById(R.id.afghanestanChannel).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.afghanestanChannel).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		countEdit.requestFocus();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
		instance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The identity check keeps an older instance being destroyed from clearing a newer one.
		if (instance == this) {
			isActive = false;
			instance = null;
		}
	}

	/**
	 * Without network it only stops the spinner. Otherwise it shows a wait dialog, which both
	 * price listeners dismiss.
	 */
	void loadPrice() {
		if (!AppUtils.isNetworkAvailable()) {
			AppUtils.showToast(getString(R.string.noInternet));
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
			return;
		}
		progressDialog = AppUtils.showWaitDialog(this);
		Request request = new ActivityBuyMarketer.LoadMarketerPrice();
		request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the first grant result is checked; if it is granted, the payment is started again.
		if (requestCode == 44) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startPayment();
			}
		}
	}
}

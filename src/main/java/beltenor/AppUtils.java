/*
 * Static helpers for an Android shop app. The number helpers turn Persian digits, Arabic
 * separators and quote marks into text that Java can parse, and return 0 or an empty value instead
 * of throwing. Date helpers read and build Persian dates as "yyyy/MM/dd" strings or yyyyMMdd
 * numbers. UI helpers draw toasts, wait dialogs and showcase overlays, and set typefaces and text
 * size from the shared preferences in G. The permission checks keep first-time flags in those
 * preferences and open PopupDialogs. Many catch blocks send the error through sendCrashReport, and
 * several contact helpers post to one endpoint and open the dialer, a chat app, a browser or
 * e-mail with the reply.
 */
package beltenor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import bottomsheet.BottomSheetBuilder;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.thefinestartist.finestwebview.FinestWebView;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ProductUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.main.BaseActivity;
import app.main.InputConstants;
import app.main.PopupDialogs;

import saman.zamani.persiandate.PersianDate;

import app.main.PersianMonthUtils;

public class AppUtils {
	public static int mode = 1;

	/**
	 * Gives the day difference between two yyyyMMdd numbers, such as 14010105, and returns 0 when
	 * either is 0 or shorter than eight digits. Each date is reduced to a day count: year*365,
	 * plus PersianMonthUtils.monthLength for indices 0 to month-1 (fixed second argument 2), plus
	 * day. Both dates use the same formula, so 14010105 to 14010110 gives 5, and a later second
	 * date gives a positive result.
	 */
	public static long daysBetweenPersianDates(long first, long second) {
		if (first == 0 || second == 0)
			return 0;
		int firstTime = 0;
		String timeFirst = "" + first;
		if (timeFirst.length() < 8)
			return 0;

		// Positions 0-4, 4-6 and 6-8 are read as year, month and day. Any digits after the eighth
		// are ignored.
		int firstYear = parseIntSafe(timeFirst.substring(0, 4));
		int firstMonth = parseIntSafe(timeFirst.substring(4, 6));
		int firstDay = parseIntSafe(timeFirst.substring(6, 8));

		String timeSecond = "" + second;
		if (timeSecond.length() < 8)
			return 0;

		int secondTime = 0;

		int secondYear = parseIntSafe(timeSecond.substring(0, 4));
		int secondMonth = parseIntSafe(timeSecond.substring(4, 6));
		int secondDay = parseIntSafe(timeSecond.substring(6, 8));

		int count = 0;
		// The loop runs i from 1 to month and passes i - 1, so indices 0 through month-1 are
		// summed. Leap years are not counted.
		for (int i = 1; i <= firstMonth; i++) {
			firstTime += PersianMonthUtils.monthLength(i - 1, 2);
		}
		firstTime += firstYear * 365 + firstDay;

		for (int i = 1; i <= secondMonth; i++) {
			secondTime += PersianMonthUtils.monthLength(i - 1, 2);
		}
		secondTime += secondYear * 365 + secondDay;

		// The difference of the two day counts is the result. It is negative when the first date
		// is later.
		count = secondTime - firstTime;

		return count;
	}

	/**
	 * Returns 0 for null, empty or the text "null", and for anything Integer.parseInt rejects
	 * after digit conversion, such as "12.5" or a value beyond int range.
	 */
	public static int parseIntSafe(String value) {
		try {
			if (value == null || value.length() == 0 || value.equals("null")) {
				return 0;
			}
			// toEnglishDigits maps Persian digits to ASCII and also turns '/' into '.', so "۱۲"
			// parses as 12 and "1/2" fails and gives 0.
			value = AppUtils.toEnglishDigits(value.trim());
			return Integer.parseInt(value);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Same day-count formula as daysBetweenPersianDates, but each date is a "yyyy/MM/dd" string.
	 * Input with fewer than three '/'-separated parts throws ArrayIndexOutOfBoundsException, which
	 * the catch turns into 0. Example: "1401/01/05" to "1401/02/05" is the value that
	 * monthLength(1, 2) returns.
	 */
	public static long persianDateDiffDays(String fromDate, String toDate) {
		try {
			if (fromDate == null || toDate == null || fromDate.length() == 0 || toDate.length() == 0)
				return 0;

			int firstTime = 0;

			String[] fromParts = fromDate.split("/");
			int firstYear = parseIntSafe(fromParts[0]);
			int firstMonth = parseIntSafe(fromParts[1]);
			int firstDay = parseIntSafe(fromParts[2]);

			String[] toParts = toDate.split("/");
			int secondYear = parseIntSafe(toParts[0]);
			int secondMonth = parseIntSafe(toParts[1]);
			int secondDay = parseIntSafe(toParts[2]);

			int secondTime = 0;

			int count = 0;

			for (int i = 1; i <= firstMonth; i++) {
				firstTime += PersianMonthUtils.monthLength(i - 1, 2);
			}
			firstTime += firstYear * 365 + firstDay;

			for (int i = 1; i <= secondMonth; i++) {
				secondTime += PersianMonthUtils.monthLength(i - 1, 2);
			}
			secondTime += secondYear * 365 + secondDay;

			count = secondTime - firstTime;

			return count;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Long version of parseIntSafe: null, empty, "null" or unparsable text gives 0, and Persian
	 * digits are converted first.
	 */
	public static long parseLongSafe(String value) {
		long result = 0;
		try {
			if (value != null && value.length() != 0 && !value.equals("null")) {
				value = AppUtils.toEnglishDigits(value.trim());
				result = Long.parseLong(value);
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Puts a comma after every three integer digits, counted from the right, and keeps the
	 * fraction. Trace for "1234567.89": the tokens are "1234567" and "89"; the digits are grouped
	 * from the right into "567", "234," and "1,", and joining them and appending the scale gives
	 * "1,234,567.89". Only the first two '.'-separated tokens are used.
	 */
	public static String formatThousandsSeparator(String amount) {

		StringTokenizer tkn = new StringTokenizer(amount, ".");
		String realAmount = amount;
		String scale = "";
		if (tkn.countTokens() > 1) {
			realAmount = tkn.nextToken();
			scale = tkn.nextToken();
		}

		StringBuilder x = new StringBuilder();
		int mod3 = 0;

		StringBuilder final_amount_rial = new StringBuilder();
		int len = realAmount.length() - 1;
		// A trailing '.' with no fraction (for example "1500.") gives only one token. The dot is
		// kept at the end and left out of the grouping, which gives "1,500.".
		if (realAmount.length() > 0 && realAmount.charAt(len) == '.') {
			final_amount_rial.append(".");
			len--;
		}
		for (int i = len; i >= 0; i--) {
			// Once three digits have collected in x, they move to the front of the output and x
			// restarts with a comma, so that comma lands before the next, higher group.
			if (mod3 == 3) {
				final_amount_rial.insert(0, x.toString());
				x.delete(0, x.length());
				x.append(",");
				mod3 = 0;
			}
			x.insert(0, realAmount.charAt(i));
			mod3++;
		}
		// When there is a fraction, the integer part is put in front and then ".scale" is added.
		// When there is none, only the grouped digits are returned.
		if (scale.length() > 0) {
			if (x.length() > 0)
				final_amount_rial.insert(0, x.toString());
			final_amount_rial.append(".");
			final_amount_rial.append(scale);
		} else
			final_amount_rial.insert(0, x.toString());

		return final_amount_rial.toString();
	}

	/**
	 * Both private wrappers only hand the activity to PopupDialogs. checkStoragePermission calls
	 * them on the UI thread.
	 */
	private static void showStoragePermissionRationale(final Activity activity) {
		PopupDialogs.showSaveImageStoragePermissionRequest(activity);
	}

	private static void showStoragePopup(final Activity activity) {
		PopupDialogs.showStoragePermissionPopup(activity);
	}

	/**
	 * Converts a dimension resource from px to dp by dividing by the display density. For example,
	 * 48 px at density 3.0 gives 16. BaseActivity.currentActivity must be set.
	 */
	public static float dimenToDp(int id) {
		return (float) (BaseActivity.currentActivity.getResources().getDimension(id) / BaseActivity.currentActivity.getResources().getDisplayMetrics().density);
	}

	public static float getDimensionPx(int id) {
		return BaseActivity.currentActivity.getResources().getDimension(id);
	}

	/**
	 * Does nothing when no view has focus, because the window token comes from the focused view.
	 */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * SHOW_IMPLICIT asks for the keyboard without forcing it. Any failure, such as a null focused
	 * view, is silently ignored.
	 */
	public static void showKeyboard(Activity activity) {
		try {
			View view = activity.getCurrentFocus();

			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {

		}
	}

	/**
	 * Each double is turned into its shortest decimal text before it becomes a BigDecimal, so
	 * binary rounding error is not carried over. For example, 0.1 + 0.2 returns 0.3, not
	 * 0.30000000000000004. The add helpers for three to six values below do the same thing with
	 * more terms.
	 */
	public static double addDecimals(double a, double b) {
		return new BigDecimal(Double.toString(a)).add(new BigDecimal(Double.toString(b))).doubleValue();
	}

	public static double addThreeDecimals(double a, double b, double c) {
		BigDecimal a1 = new BigDecimal(Double.toString(a));
		BigDecimal b1 = new BigDecimal(Double.toString(b));
		BigDecimal c1 = new BigDecimal(Double.toString(c));
		return a1.add(b1).add(c1).doubleValue();
	}

	public static double addFourDecimals(double a, double b, double c, double d) {
		BigDecimal a1 = new BigDecimal(Double.toString(a));
		BigDecimal b1 = new BigDecimal(Double.toString(b));
		BigDecimal c1 = new BigDecimal(Double.toString(c));
		BigDecimal d1 = new BigDecimal(Double.toString(d));
		return a1.add(b1).add(c1).add(d1).doubleValue();
	}

	public static double addFiveDecimals(double a, double b, double c, double d, double e) {
		BigDecimal a1 = new BigDecimal(Double.toString(a));
		BigDecimal b1 = new BigDecimal(Double.toString(b));
		BigDecimal c1 = new BigDecimal(Double.toString(c));
		BigDecimal d1 = new BigDecimal(Double.toString(d));
		BigDecimal e1 = new BigDecimal(Double.toString(e));
		return a1.add(b1).add(c1).add(d1).add(e1).doubleValue();
	}

	public static double addSixDecimals(double a, double b, double c, double d, double e, double f) {
		BigDecimal a1 = new BigDecimal(Double.toString(a));
		BigDecimal b1 = new BigDecimal(Double.toString(b));
		BigDecimal c1 = new BigDecimal(Double.toString(c));
		BigDecimal d1 = new BigDecimal(Double.toString(d));
		BigDecimal e1 = new BigDecimal(Double.toString(e));
		BigDecimal f1 = new BigDecimal(Double.toString(f));
		return a1.add(b1).add(c1).add(d1).add(e1).add(f1).doubleValue();
	}

	/**
	 * Posts a big-text notification that opens intent when tapped. It always uses the same channel
	 * id and notification id 2, so a new call replaces the previous notification instead of adding
	 * a second one.
	 */
	public static void showNotification(Context context, Intent intent, String title, String text, String ticker) {
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_larg);
		// CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target activity
		// and clears the activities above it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. createNotificationChannel is safe to
		// repeat, and a later call does not change a channel that already exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("46553342", "\u06cc\u0627\u062f\u0622\u0648\u0631", NotificationManager.IMPORTANCE_LOW);
			if (manager != null) {
				channel.enableLights(true);
				channel.setLightColor(Color.RED);
				channel.enableVibration(false);
				manager.createNotificationChannel(channel);
			}
		}
		Notification notification = new NotificationCompat.Builder(context, "46553342")
				.setSmallIcon(R.drawable.icon_larg)
				.setLargeIcon(largeIcon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentIntent(pendingIntent)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentText(text)
				.setAutoCancel(true)
				.build();
		if (manager != null) {
			manager.notify(2, notification);
		}
	}

	/**
	 * Unlike the int and long column helpers, this one has no guard: a missing column gives index
	 * -1, and getDouble then throws.
	 */
	public static double getDoubleColumn(Cursor cursor, String key) {
		return cursor.getDouble(cursor.getColumnIndex(key));
	}

	/**
	 * The smsto: URI with ACTION_SENDTO opens a messaging app with the number and the "sms_body"
	 * text filled in, so no send permission is needed. When no app handles it, a toast is shown
	 * and a crash report is sent.
	 */
	public static void sendSms(Context context, String phone, String body) {
		try {
			Uri uri = Uri.parse("smsto:" + phone);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", body);
			context.startActivity(intent);
		} catch (Exception e) {
			AppUtils.showToastRes(R.string.no_application_found_for_send_sms);
			sendCrashReport(AppUtils.getCallerMethodName(), e);
		}
	}

	/**
	 * The element must be a JSON string. A number stored as a JSON number fails the cast and
	 * returns 0, just as unparsable text does.
	 */
	public static double getDoubleFromArray(JSONArray jArray, int i) {
		try {
			return Double.parseDouble(normalizeNumberString((String) jArray.get(i)));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Shows anchor as a cancelable bottom sheet whose open and close animations both decelerate
	 * over 200 ms.
	 */
	public static void showPopup(BottomSheetBuilder builder, View anchor) {
		builder.setStyle(2)
				.setContentView(anchor)
				.setHeight(-2)
				.setCancelable(true)
				.setInInterpolator(new DecelerateInterpolator())
				.setOutInterpolator(new DecelerateInterpolator())
				.setInDuration(200)
				.setOutDuration(200)
				.show();
	}

	/**
	 * Picks the largest unit that applies to the time since time, in epoch milliseconds, using
	 * 30-day months and 365-day years. Examples: 45 days gives months=1 and weeks=6, so "1" plus
	 * the month text; 7 days gives "1" plus the week text; 29 days gives "4" weeks; 364 days gives
	 * "12" months. Less than a minute gives the moment text alone.
	 */
	public static String getTimeAgo(long time) {
		long now = System.currentTimeMillis();
		String result;
		try {
			long minutes = (now - time) / 60000;
			long hours = minutes / 60;
			long days = hours / 24;
			long weeks = days / 7;
			long months = days / 30;
			long years = days / 365;
			// Each branch also needs the next smaller unit to be large enough. For example, the
			// week branch needs days >= 6, although weeks != 0 already means at least 7 days.
			if (years != 0 && months >= 12)
				result = years + " " + G.getAppContext().getString(R.string.years_ago) + " ";
			else if (months != 0 && weeks >= 4)
				result = months + " " + G.getAppContext().getString(R.string.mounth_ago) + " ";
			else if (weeks != 0 && days >= 6)
				result = weeks + " " + G.getAppContext().getString(R.string.week_ago) + " ";
			else if (days != 0)
				result = days + " " + G.getAppContext().getString(R.string.day_ago) + " ";
			else if (hours != 0)
				result = hours + " " + G.getAppContext().getString(R.string.hour_ago) + " ";
			else if (minutes != 0)
				result = minutes + " " + G.getAppContext().getString(R.string.minuts_ago) + " ";
			else
				result = G.getAppContext().getString(R.string.moment_ago);
		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
			result = "";
		}
		return result;
	}

	/**
	 * Returns 0 for null or empty input and for text that normalizeNumberString cannot make
	 * parsable. Separators and Persian digits are handled first, so "۱٬۲۳۴" gives 1234.
	 */
	public static double parseDoubleLenient(String value) {
		double result = 0;
		if (value != null && value.length() >= 1) {
			String s = normalizeNumberString(value);
			try {
				result = Double.parseDouble(s);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * A missing column (index -1), a null cell (toEnglishDigits gives "") or non-integer text all
	 * fall into the catch and give 0.
	 */
	public static int getIntColumn(Cursor cursor, String key) {
		int result = 0;

		try {
			String s = cursor.getString(cursor.getColumnIndex(key));
			s = toEnglishDigits(s);
			s = s.trim();
			result = Integer.parseInt(s);
		} catch (Exception e) {
			result = 0;
		}

		return result;
	}

	public static long getLongColumn(Cursor cursor, String key) {
		long result = 0;

		try {
			String s = cursor.getString(cursor.getColumnIndex(key));
			s = toEnglishDigits(s);
			s = s.trim();
			result = Long.parseLong(s);
		} catch (Exception e) {
			result = 0;
		}

		return result;
	}

	/**
	 * Null and the literal text "null" both become "". Persian digits become ASCII, and '/'
	 * becomes '.', which is how callers read a Persian decimal slash, so "۱/۵" becomes "1.5".
	 */
	public static String toEnglishDigits(String value) {

		if (value == null)
			return "";
		if (value.equals("null"))
			return "";

		return value
				.replace("۰", "0")
				.replace("۱", "1")
				.replace("۲", "2")
				.replace("۳", "3")
				.replace("۴", "4")
				.replace("۵", "5")
				.replace("۶", "6")
				.replace("۷", "7")
				.replace("۸", "8")
				.replace("/", ".")
				.replace("۹", "9");
	}
	/**
	 * Reverse of toEnglishDigits for digits only. Null gives "", and slashes and dots are left as
	 * they are.
	 */
	public static String toPersianDigits(String value)
	{
		if (value == null)
			return "";
		return value
				.replace("0","۰")
				.replace("1","۱")
				.replace("2","۲")
				.replace("3","۳")
				.replace("4","۴")
				.replace("5","۵")
				.replace("6","۶")
				.replace("7","۷")
				.replace("8","۸")
				.replace("9","۹");

	}
	/**
	 * Same mapping as toPersianDigits, but value must not be null, because the first replace is
	 * called on it directly.
	 */
	public static String toPersianDigitsAlt(String value) {

		value = value.replace("1", "۱");
		value = value.replace("2", "۲");
		value = value.replace("3", "۳");
		value = value.replace("4", "۴");
		value = value.replace("5", "۵");
		value = value.replace("6", "۶");
		value = value.replace("7", "۷");
		value = value.replace("8", "۸");
		value = value.replace("9", "۹");
		value = value.replace("0", "۰");
		return value;
	}

	/**
	 * Removes ASCII commas and the Arabic thousands separator, then every non-digit, so "1,234"
	 * gives 1234 and "-12.5" gives 125. Null view or empty text gives 0.
	 */
	public static long getLongFromView(TextView txt) {
		if (txt == null)
			return 0;
		String s = txt.getText().toString();
		if (s.contains(","))
			s = s.replace(",", "");
		if (s.contains("٬"))
			s = s.replace("٬", "");
		s = s.trim().replaceAll("\\D+", "");

		if (txt.getText().toString().length() > 0
				&& TextUtils.isDigitsOnly(s))
			return Long.parseLong(s);
		return 0;
	}

	/**
	 * Normalizes the text with normalizeNumberString and parses it as a double. Empty text or a
	 * lone "." gives 0, and parse failures are also sent as crash reports.
	 */
	public static double getDoubleFromView(TextView txt) {
		if (txt == null)
			return 0;

		if (txt.getText().toString().length() < 1)
			return 0;

		String s = txt.getText().toString();

		s = normalizeNumberString(s);

		if (s.length() > 0)
			try {
				if (s.length() > 0 && !s.equals(".")) {

					return Double.parseDouble(s);
				}
			} catch (Exception e) {
				sendCrashReport(AppUtils.getCallerMethodName(), e);
			}

		return 0;
	}

	/**
	 * Builds the same normalization as normalizeNumberString inline: removes separators and quote
	 * marks, turns '/' and the Arabic decimal sign into '.', and converts digits. Empty text or a
	 * lone "." gives 0.
	 */
	public static float getFloatFromEdit(EditText edtDiscount) {
		if (edtDiscount == null || edtDiscount.getText().toString().length() < 1)
			return 0;
		String s = edtDiscount.getText().toString();
		if (s.contains(","))
			s = s.replace(",", "");
		if (s.contains("٬"))
			s = s.replace("٬", "");
		if (s.length() > 0)
			try {
				if (s.contains("\""))
					s = s.replace("\"", "");
				if (s.contains("&quot"))
					s = s.replace("&quot", "");
				s = toEnglishDigits(s.replace("/", ".").replace("٫", "."));
				s = s.trim();
				if (s.length() > 0 && !s.equals("."))
					return Float.parseFloat(s);
			} catch (Exception e) {
				sendCrashReport(AppUtils.getCallerMethodName(), e);
			}
		return 0;

	}

	/**
	 * Only commas are removed. Any other non-digit, such as a minus sign or a decimal point, fails
	 * isDigitsOnly and gives 0. A value beyond int range throws from parseInt, because nothing
	 * here catches it.
	 */
	public static int getIntFromEdit(EditText edtDiscount) {

		if (edtDiscount == null)
			return 0;
		String s = edtDiscount.getText().toString();
		if (s.contains(","))
			s = s.replace(",", "");
		if (edtDiscount.getText().toString().length() > 0 && TextUtils.isDigitsOnly(s)) {
			return Integer.parseInt(s);
		} else
			return 0;
	}

	/**
	 * A missing key or a JSON null gives 0, because isNull is true for both. getString also turns
	 * a JSON number into text, so 12 and "12" both give 12, while "12.5" fails parseIntSafe and
	 * gives 0.
	 */
	public static int getIntFromJson(JSONObject jObj, String key) {
		try {

			if (!jObj.isNull(key)) {
				return parseIntSafe(jObj.getString(key));
			}

		} catch (Exception e) {

		}

		return 0;
	}

	/**
	 * The value is normalized twice: once here and once inside parseDoubleNormalized. The second
	 * pass finds nothing left to change, so "1,250/5" gives 1250.5.
	 */
	public static double getDoubleFromJson(JSONObject jObj, String key) {
		try {

			if (!jObj.isNull(key)) {
				String s = jObj.getString(key);

				return parseDoubleNormalized(normalizeNumberString(s));
			}
			return 0;

		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
			if (e.getMessage() != null)
				Log.i("error_JsonObject", "error in getStringFromJsonObject = " + e.getMessage());
		}
		return 0;
	}

	/**
	 * The key, not the value, goes through toEnglishDigits, so a key containing '/' is looked up
	 * with '.' instead. getLong accepts JSON numbers and numeric strings, and other values go to
	 * the catch and give 0.
	 */
	public static long getLongFromJson(JSONObject jObj, String key) {
		try {
			key = AppUtils.toEnglishDigits(key);
			if (!jObj.isNull(key)) {
				return jObj.getLong(key);
			}

		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
			if (e.getMessage() != null)
				Log.i("error_JsonObject", "error in getStringFromJsonObject = " + e.getMessage());
		}
		return 0;
	}

	/**
	 * A person-name input type yields "-" and a number input type yields "0" only when the text is
	 * literally "null". For the configured number input type, separators are removed and digits
	 * converted to ASCII.
	 */
	public static String getTextViewNumber(TextView txt) {
		// Null view gives "". When the text is "null" and the input type is neither of the two
		// checked above, the code falls through to the checks below.
		if (txt == null)
			return "";

		String s = txt.getText().toString();
		if (s == null || s.equals("null")) {
			if (txt.getInputType() == InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
				return "-";
			else if (txt.getInputType() == InputType.TYPE_CLASS_NUMBER)
				return "0";
		}
		// Only for this input type are separators removed and digits converted. For every other
		// type, only the surrounding whitespace is trimmed.
		if (txt.getInputType() == InputConstants.priceInputType) {
			s = s.replace("٬", "");
			s = toEnglishDigits(s);
			return s.replace(",", "");
		} else
			return s.trim();
	}

	/**
	 * Returns "" instead of null for a missing column, a SQL NULL cell or the text "null". Other
	 * values are trimmed.
	 */
	public static String getStringColumn(Cursor cursor, String key) {
		String result = "";
		try {
			if (cursor.getColumnIndex(key) == -1)
				return result;
			result = cursor.getString(cursor.getColumnIndex(key));
			if (result != null)
				result = result.trim();
			if (result == null || result.equals("null"))
				result = "";

		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
			result = "";
		}

		return result;
	}

	/**
	 * A null cell becomes "0" through normalizeNumberString and gives 0. An empty string after
	 * normalization also gives 0.
	 */
	public static float getFloatColumn(Cursor cursor, String key) {
		float result = 0;

		try {
			String s = cursor.getString(cursor.getColumnIndex(key));
			s = normalizeNumberString(s);

			if (s.length() > 0)
				result = Float.parseFloat(s);
		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
		}

		return result;
	}

	/**
	 * Missing keys and JSON nulls give "". getString turns numbers and booleans into their text
	 * form.
	 */
	public static String getStringFromJson(JSONObject jObj, String key) {
		try {

			String result = "";
			if (!jObj.isNull(key)) {
				result = jObj.getString(key);
			}
			if (result == null)
				result = "";
			return result;
		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
			return "";
		}

	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
	 * needed. An empty number shows a toast instead.
	 */
	public static void dialPhone(Context context, String phone) {
		if (phone.length() < 1) {
			AppUtils.showToastRes(R.string.number_not_insert);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_DIAL);
		Uri data = Uri.parse("tel:" + phone);
		intent.setData(data);
		context.startActivity(intent);
	}

	/**
	 * A negative amount is shown as its absolute value followed by " - ", in bold red. For
	 * example, -1500 becomes the formatted 1500 plus " - ", wrapped in <b> and then in a red
	 * <font> tag.
	 */
	public static String formatMoneyHtml(double d) {
		if (d >= 0) {
			return AppUtils.boldHtml(G.getNumberFormat().format(d));
		}
		return AppUtils.styleHtml(G.getNumberFormat().format(Math.abs(d)) + " - ", true, true);
	}

	public static String boldHtml(String s) {
		return "<b>" + s + "</b>";
	}

	public static String greenHtml(String s) {
		return "<font color='#388e3c'>" + s + "</font>";
	}

	public static String redHtml(String s) {
		return "<font color='#EE2222'>" + s + "</font>";
	}

	public static String smallHtml(String s) {
		return "<small>" + s + "</small>";
	}

	/**
	 * Bold is applied first, so when both flags are set the <b> tag sits inside the <font> tag.
	 */
	public static String styleHtml(String s, boolean bold, boolean red) {
		if (bold)
			s = "<b>" + s + "</b>";
		if (red)
			s = "<font color='#EE2222'>" + s + "</font>";
		return s;
	}

	/**
	 * Parses with Double.parseDouble only, so Persian digits or thousands separators give false. A
	 * null string throws inside the try and also gives false.
	 */
	public static boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	
	/**
	 * An explicit app-wide AppCompat night mode wins. Only for other modes, such as follow-system,
	 * is the current configuration's uiMode checked.
	 */
	public static boolean isNightMode(Context context) {
		int nightMode = AppCompatDelegate.getDefaultNightMode();
		if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
			return true;
		} else if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
			return false;
		}
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Computes darkness as 1 minus the weighted luminance divided by 255, and returns true when
	 * darkness is at least 0.35. Black has darkness 1 and gives true; white has darkness 0 and
	 * gives false. The cut-off is a luminance of about 165.75.
	 */
	public static boolean isLightColor(int color) {
		double darkness = (1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255);
		if (darkness < 0.35)
			return false;
		else
			return true;
	}

	/**
	 * Before API 23, permissions are granted at install time, so true is returned without a check.
	 */
	public static boolean hasStoragePermission(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			return true;

		return false;
	}

	/**
	 * Request code that checkStoragePermission compares against: a call passing this value opens
	 * showStorageSettings on the first attempt. It is 0 until it is set.
	 */
	public static int storageRequestCode;

	/**
	 * Must be called while BaseActivity.currentActivity is set, because the toast is posted to
	 * that activity's UI thread. From API 29 a custom layout toast is used, and below that the
	 * default toast view is restyled.
	 */
	public static void showToast(final String text) {

		if (Build.VERSION.SDK_INT >= 29) {
			BaseActivity.currentActivity.runOnUiThread(() -> showCustomToastShort(text));
		} else {

			(BaseActivity.currentActivity).runOnUiThread(() -> showStyledToast(text));
		}

	}

	/**
	 * Restyles the view of the default text toast: background, font, centering and color. After
	 * show, the text is rescaled by the "textSize" preference, a percentage with default 100. For
	 * example, 120 gives a factor of 1.2: the current px size is turned into sp with
	 * scaledDensity, multiplied and set again.
	 */
	private static void showStyledToast(final String text) {
		Toast toast = Toast.makeText(G.getAppContext(), text, Toast.LENGTH_SHORT);
		ViewGroup group = (ViewGroup) toast.getView();
		group.setBackgroundResource(R.drawable.toast_bg);
		TextView messageTextView = ((TextView) group.getChildAt(0));
		messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				G.getAppContext().getResources().getDimension(R.dimen._12sdp));

		messageTextView.setTypeface(G.fontLight);
		messageTextView.setGravity(Gravity.CENTER);
		messageTextView.setTextColor(Color.parseColor("#eeeeee"));
		toast.show();
		float textSize = messageTextView.getTextSize();
		float toastSize = G.getPrefs().getFloat("textSize", 100.0f) / 100.0f;
		if (toastSize != 1) {
			messageTextView.setTextSize(
					toastSize * (textSize / G.getAppContext().getResources().getDisplayMetrics().scaledDensity));
		}

	}

	/**
	 * From API 30 the custom long toast is used, and duration is ignored there. Below that the
	 * default toast is restyled and shown for the given duration.
	 */
	public static void showToastWithDuration(final String text, final int duration) {
		if (Build.VERSION.SDK_INT >= 30) {
			BaseActivity.currentActivity.runOnUiThread(() -> showCustomToastLong(text));
		} else {
			BaseActivity.currentActivity.runOnUiThread(() -> showStyledToastWithDuration(text, duration));

		}
	}

	private static void showStyledToastWithDuration(final String text, final int duration) {
		Toast toast = Toast.makeText(G.getAppContext(), text, duration);
		ViewGroup group = (ViewGroup) toast.getView();
		group.setBackgroundResource(R.drawable.toast_bg);
		TextView messageTextView = ((TextView) group.getChildAt(0));
		messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				G.getAppContext().getResources().getDimension(R.dimen._12sdp));
		messageTextView.setTypeface(G.fontLight);
		messageTextView.setGravity(Gravity.CENTER);
		messageTextView.setTextColor(Color.parseColor("#eeeeee"));
		toast.show();
		float textSize = messageTextView.getTextSize();
		float toastSize = G.getPrefs().getFloat("textSize", 100.0f) / 100.0f;
		if (toastSize != 1) {
			messageTextView.setTextSize(toastSize * (textSize / G.getAppContext().getResources().getDisplayMetrics().scaledDensity));
		}
	}

	/**
	 * Inflates R.layout.toast, applies the app fonts and text scaling, and shows it as a short
	 * toast. Any custom_toast_container found in the current activity is passed as the inflate
	 * root.
	 */
	private static void showCustomToastShort(String text) {
		LayoutInflater inflater = BaseActivity.currentActivity.getLayoutInflater();

		ViewGroup viewGroup = BaseActivity.currentActivity.findViewById(R.id.custom_toast_container);
		View layout = inflater.inflate(R.layout.toast, viewGroup);
		applyFontsRecursive((ViewGroup) layout);

		TextView textTv = layout.findViewById(R.id.text);

		textTv.setText(text);
		Toast toast = new Toast(G.getAppContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Same as showCustomToastShort except for the LENGTH_LONG duration.
	 */
	private static void showCustomToastLong(String text) {
		LayoutInflater inflater = BaseActivity.currentActivity.getLayoutInflater();

		ViewGroup viewGroup = BaseActivity.currentActivity.findViewById(R.id.custom_toast_container);
		View layout = inflater.inflate(R.layout.toast, viewGroup);
		applyFontsRecursive((ViewGroup) layout);

		TextView textTv = layout.findViewById(R.id.text);

		textTv.setText(text);
		Toast toast = new Toast(G.getAppContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	public static void showToastRes(int id) {
		showToast(G.getAppContext().getString(id));
	}

	/**
	 * Returns true only when WRITE_EXTERNAL_STORAGE is already granted or the API is below 23.
	 * Otherwise it opens a dialog and returns false, so the caller has to run its action again
	 * after the user responds. The "first time" preference is cleared only in the branch where the
	 * system says a rationale should be shown.
	 */
	public static boolean checkStoragePermission(Activity activity, final int requestCode) {
		boolean firstTime = G.getPrefs().getBoolean("checkStoragePermissionFirstTime", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasWriteContactsPermission = ContextCompat.checkSelfPermission(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {

				// shouldShowRequestPermissionRationale is false both before the first request and
				// after "don't ask again", so the stored flag tells these cases apart.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

					if (firstTime) {
						// On the first attempt, a call with the shared storageRequestCode opens
						// the request dialog, and any other code opens the save-image rationale.
						if (requestCode == storageRequestCode)
							activity.runOnUiThread(() -> showStorageSettings(activity));
						else
							activity.runOnUiThread(() -> showStoragePermissionRationale(activity));
					} else
						activity.runOnUiThread(() -> showStoragePopup(activity));
					return false;
				}
				G.getPrefs().edit().putBoolean("checkStoragePermissionFirstTime", false).apply();
				PopupDialogs.showStoragePermissionRequest(activity);
				return false;
			}
		}
		return true;

	}

	public static boolean canUseDeviceId(Activity activity) {
		return true;
	}

	/**
	 * Tries, in order: the telephony device id, then the Wi-Fi MAC address, then ANDROID_ID when
	 * the MAC is empty or equals the fixed value checked below. Failures in the first two steps
	 * are ignored.
	 */
	private static String getDeviceId2(Activity activity) {
		if (canUseDeviceId(activity)) {
			String rawDeviceId = "";
			try {
				rawDeviceId = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Exception e) {

			}
			if (rawDeviceId == null || rawDeviceId.equals("")) {
				try {
					WifiManager wifiMan = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					rawDeviceId = wifiMan.getConnectionInfo().getMacAddress();
				} catch (Exception e) {

				}
				if (rawDeviceId == null || rawDeviceId.equals("") || rawDeviceId.equals("02:00:00:00:00:00")) {
					rawDeviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}
			// When the result still equals this fixed id value or is empty, the telephony id is
			// read again. This last call is outside any try, so an exception from it reaches the
			// caller, and getImei catches it.
			if ("9774d56d682e549c".equals(rawDeviceId) || rawDeviceId == null || rawDeviceId.equals(""))
				return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			else {
				return rawDeviceId;
			}
		} else {
			return null;
		}
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is the app name, and the text is copied as plain text.
		ClipData clip = ClipData.newPlainText(""+context.getString(R.string.app_name), text);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Uses the measured size, so the view must have been measured. Before layout the rectangle has
	 * zero width and height at the view's screen position.
	 */
	public static RectF getScreenRect(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new RectF(location[0], location[1], location[0] + view.getMeasuredWidth(),
				location[1] + view.getMeasuredHeight());
	}

	/**
	 * Spaces are removed from the number before the click listener captures it. The number is
	 * checked only when the view is clicked.
	 */
	public static void setPhoneClickListener(Activity activity, View view, String phone) {
		if (phone.contains("+"))
			phone = phone.replace("", "");
		phone = phone.replace(" ", "");

		String finalPhone = phone.replace(" ", "");
		view.setOnClickListener(v -> dialIfValid(finalPhone, activity, v));
	}

	/**
	 * The number must pass isGlobalPhoneNumber and be non-empty. Only then is the dialer opened,
	 * and each failure shows its own toast.
	 */
	private static void dialIfValid(String finalPhone, Activity activity, View v) {
		if (!PhoneNumberUtils.isGlobalPhoneNumber(finalPhone)) {
			AppUtils.showToastRes(R.string.number_incorrect);
			return;
		}
		if (finalPhone.length() < 1) {
			AppUtils.showToastRes(R.string.number_not_insert);
			return;
		}
		AppUtils.dialPhone(activity, finalPhone);

	}

	public static void setImageClickListener(Activity activity, View view, String address, String imgName, long timeMilli) {
		view.setOnClickListener(v -> openImageFullScreen(activity, address, imgName, timeMilli, v));
	}

	/**
	 * The extra keys "address", "imgName" and "timeMilli" are the ones the full-screen image
	 * activity has to read.
	 */
	private static void openImageFullScreen(Activity activity, String address, String imgName, long timeMilli, View v) {
		Intent i = new Intent(activity, ActivitySowImageFullScreen.class);
		i.putExtra("address", address);
		i.putExtra("imgName", imgName);
		i.putExtra("timeMilli", timeMilli);
		activity.startActivity(i);
	}

	/**
	 * Opens a mail-app chooser addressed to emailAddress, with the fixed subject "Subject" and a
	 * body that gives the app version from G.versionName.
	 */
	public static void sendEmail(Activity activity, String emailAddress) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
		emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.send_from_shop_manager_app_version) + " : " + G.versionName);
		activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email)));
	}

	/**
	 * Same flow as checkStoragePermission, but for CAMERA and its own first-time flag. True only
	 * when the permission is granted or the API is below 23.
	 */
	public static boolean checkCameraPermission(final Activity activity) {
		boolean firstTime = G.getPrefs().getBoolean("checkCameraPermissionFirstTime", true);
		if (Build.VERSION.SDK_INT >= 23) {

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
					if (firstTime)
						PopupDialogs.showCameraPermissionRequest(activity);
					else
						PopupDialogs.showCameraPermissionPopup(activity);
					return false;
				}

				G.getPrefs().edit().putBoolean("checkCameraPermissionFirstTime", false).apply();
				PopupDialogs.showCameraPermissionRequest(activity);

				return false;
			}

		}
		return true;
	}

	/**
	 * Same flow for READ_CONTACTS. On the first attempt, showContactsSettings runs, which opens
	 * the contact permission request; after that, the contact popup runs.
	 */
	public static boolean checkContactsPermission(final Activity activity) {
		boolean firstTime = G.getPrefs().getBoolean("checkContactPermissionFirstTime", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

				if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.READ_CONTACTS)) {

					if (firstTime)
						(activity).runOnUiThread(() -> showContactsSettings(activity));
					else
						(activity).runOnUiThread(() -> showContactsRationale(activity));

					return false;
				}
				G.getPrefs().edit().putBoolean("checkContactPermissionFirstTime", false).apply();
				PopupDialogs.showContactPermissionRequest(activity);

				return false;
			}
		}
		return true;
	}

	private static void showContactsRationale(final Activity activity) {
		PopupDialogs.showContactPermissionPopup(activity);
	}

	private static void showStorageSettings(final Activity activity) {
		PopupDialogs.showStoragePermissionRequest(activity);
	}

	private static void showContactsSettings(final Activity activity) {
		PopupDialogs.showContactPermissionRequest(activity);
	}

	/**
	 * Same flow for ACCESS_FINE_LOCATION, keyed by the "checkLocationPermission" flag. Only the
	 * fine-location permission is checked.
	 */
	public static boolean checkLocationPermission(final Activity activity) {
		boolean firstTime = G.getPrefs().getBoolean("checkLocationPermission", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.ACCESS_FINE_LOCATION)) {

					if (firstTime)
						PopupDialogs.showLocationPermissionRequest(activity);
					else
						PopupDialogs.showPhonePermissionPopup(activity);
					return false;
				}
				G.getPrefs().edit().putBoolean("checkLocationPermission", false).apply();
				PopupDialogs.showLocationPermissionRequest(activity);

				return false;
			}
		}
		return true;
	}

	/**
	 * From API 26 a one-shot effect with the given duration is used. Below that, duration is
	 * ignored and a fixed 5 ms pulse is used.
	 */
	public static void vibrate(Activity activity, int duration) {
		Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			v.vibrate(5);
		}
	}

	public static void startViewAnimation(Context context, View view, int animId) {
		final Animation animation = AnimationUtils.loadAnimation(context, animId);

		view.startAnimation(animation);
	}

	/**
	 * Returns "" without READ_PHONE_STATE or when any step throws. Otherwise it returns
	 * getDeviceId2 as text, so a null id becomes "null".
	 */
	public static String getImei() {
		String id = "";
		try {
			int hasReadPhonePermission = ContextCompat.checkSelfPermission(G.getAppContext(),
					Manifest.permission.READ_PHONE_STATE);
			if (hasReadPhonePermission != PackageManager.PERMISSION_GRANTED)
				return "";

			String dd = getDeviceId2(BaseActivity.currentActivity);

			id = "" + dd;

		} catch (Exception e) {

		}
		return id;

	}

	/**
	 * Copies the file in one transferTo call. Errors are only logged, and the streams are
	 * closed in every case.
	 */
	public static void copyFile(File src, File dst) {
		// Both streams are in the try-with-resources header, so they are closed even when
		// transferTo throws. The explicit close calls below close them a second time, which has no
		// effect.
		try (FileInputStream inStream = new FileInputStream(src);
				FileOutputStream outStream = new FileOutputStream(dst)) {
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			inStream.close();
			outStream.close();

		} catch (Exception e) {
			Log.i("erwwrevewrer", "e = " + e.getMessage());
		}
	}

	// approximate serialized size of the object in kilobytes
	public static int getObjectSizeKb(Object object) {
		// Serialization writes the full object graph. Integer division by 1024 means anything
		// under 1 KB gives 0, and a non-Serializable object throws NotSerializableException, an
		// IOException, which also gives 0.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			new ObjectOutputStream(stream).writeObject(object);
			byte[] bytes = stream.toByteArray();
			stream.close();
			return bytes.length / 1024;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}


	/**
	 * Returns an empty array instead of null when index i is missing or is not an array, so
	 * callers can loop without checks.
	 */
	public static JSONArray getJsonArrayAt(JSONArray jArray, int i) {
		try {
			jArray = jArray.getJSONArray(i);
			return jArray;
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/**
	 * A missing key, a JSON null or a value that is not an array all give a new empty array.
	 */
	public static JSONArray getJsonArrayFromJson(JSONObject jObj, String key) {
		try {

			if (!jObj.isNull(key)) {
				return jObj.getJSONArray(key);
			}

		} catch (Exception e) {

		}

		return new JSONArray();
	}

	/**
	 * Like getJsonArrayFromJson, but failures are also logged and sent as crash reports. A missing
	 * key or a null value gives an empty object without a report.
	 */
	public static JSONObject getJsonObjectFromJson(JSONObject jObj, String key) {
		try {

			if (!jObj.isNull(key)) {
				return jObj.getJSONObject(key);
			}

		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
			if (e.getMessage() != null)
				Log.i("error_JsonObject", "error in getStringFromJsonObject = " + e.getMessage());
		}

		return new JSONObject();
	}

	/**
	 * Turns a Persian "yyyy/MM/dd" date into epoch milliseconds at local midnight, using
	 * PersianDate.toGregorian. Calendar months are 0-based, hence the minus 1. The millisecond
	 * field is not cleared, so it keeps the current time's milliseconds.
	 */
	public static long persianDateToMillis(String date) {
		String[] parts = date.split("/");
		int[] gregorian = new PersianDate()
				.toGregorian(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(gregorian[0], gregorian[1] - 1, gregorian[2], 0, 0, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * With "yyy", SimpleDateFormat prints the full year, because only exactly two y's shorten it.
	 * The result looks like "2023/04/09", in the default time zone and locale.
	 */
	public static String formatDate(long time) {
		DateFormat format = new SimpleDateFormat("yyy/MM/dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return format.format(calendar.getTime());
	}

	/**
	 * The element must be a JSON string. A number, a nested value or a missing index goes to the
	 * catch, which sends a crash report and returns "".
	 */
	public static String getTrimmedString(JSONArray jArray, int i) {
		try {
			String s = (String) jArray.get(i);

			return s.trim();
		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
			return "";
		}
	}

	/**
	 * Only string elements are parsed, after digit conversion and trimming. A JSON number element
	 * fails the cast and, like any other failure, gives 0.
	 */
	public static long getLongFromArray(JSONArray jArray,int i) {
		try {
			String s = (String) jArray.get(i);
			s = toEnglishDigits(s).trim();
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The radius comes from getDimensionPx, in px as GradientDrawable expects. The eight values
	 * are x and y for each of the four corners.
	 */
	public static GradientDrawable roundedBackground(int color) {
		// The radius is read through BaseActivity.currentActivity, so that activity must be set.
		final float radius = AppUtils.getDimensionPx(R.dimen._20sdp);
		GradientDrawable draw = new GradientDrawable();
		draw.setShape(GradientDrawable.RECTANGLE);
		draw.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
		draw.setColor(color);
		return draw;
	}

	/**
	 * Returns the current time as zero-padded "HH:mm" from a PersianCalendar, so 9:05 gives
	 * "09:05".
	 */
	public static String getCurrentTime() {

		Calendar calendar = new PersianCalendar();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String s = "" + hour;
		if (hour < 10)
			s = "0" + hour;

		String s2 = "" + minute;
		if (minute < 10)
			s2 = "0" + minute;
		return s + ":" + s2;
	}

	/**
	 * Multiplies each RGB channel by factor, rounds, and caps it at 255, keeping alpha. For
	 * example, (200,100,50) times 1.5 gives (255,150,75), and a factor below 1 darkens the color.
	 */
	public static int scaleColor(int color, float factor) {
		int a = Color.alpha(color);
		int r = Math.round(Color.red(color) * factor);
		int g = Math.round(Color.green(color) * factor);
		int b = Math.round(Color.blue(color) * factor);
		return Color.argb(a,
				Math.min(r, 255),
				Math.min(g, 255),
				Math.min(b, 255));
	}

	/**
	 * Adds the decimal digits recursively: 16 gives 1 + 6 = 7. Values below 10, including
	 * negatives, are returned unchanged.
	 */
	public static int sumDigits(int number) {
		if (number < 10)
			return number;
		return number % 10 + sumDigits(number / 10);
	}

	/**
	 * Replaces only the last occurrence of target. For example, replaceLast("a.b.c", ".", "-")
	 * gives "a.b-c", and text without target is returned unchanged.
	 */
	public static String replaceLast(String text, String target, String replacement) {
		int index = text.lastIndexOf(target);
		if (index > -1)
			return text.substring(0, index) + replacement + text.substring(index + target.length());
		return text;
	}

	// Persian date (yyyy/MM/dd) minus days, using 365-day years and 30-day months; returns yyyyMMdd
	public static int subtractDaysFromPersianDate(String date, int days) {
		// Non-numeric parts throw NumberFormatException to the caller, because nothing here
		// catches it.
		String[] parts = date.split("/");
		int year = Integer.parseInt(parts[0]);
		int month = Integer.parseInt(parts[1]);
		int day = Integer.parseInt(parts[2]);
		// Whole years come off first, then whole 30-day months, then the remaining days, with a
		// borrow from month and year when needed. Trace "1401/02/05" minus 40: 0 years; 1 month
		// gives month 1 and 10 days left; day 5-10 is -5, so month becomes 0, then 12 of year
		// 1400, and day becomes 25, giving 14001225.
		int years = days / 365;
		if (years > 0) {
			year -= years;
			days -= years * 365;
		}
		int months = days / 30;
		if (months > 0) {
			month -= months;
			days -= months * 30;
			if (month < 1) {
				month += 12;
				year--;
			}
		}
		if (days > 0) {
			day -= days;
			if (day < 1) {
				month--;
				day += 30;
				if (month < 1) {
					month += 12;
					year--;
				}
			}
		}
		// The result is built as text and parsed, so month and day are padded to two digits. An
		// eight-digit yyyyMMdd value fits in an int.
		String s = "" + year;
		return Integer.parseInt(s + (month > 9 ? "" + month : "0" + month)
				+ (day > 9 ? "" + day : "0" + day));
	}

	// Persian date (yyyy/MM/dd) plus days, using 365-day years and 30-day months; returns yyyyMMdd
	public static int addDaysToPersianDate(String date, int days) {
		String[] parts = date.split("/");
		int year = Integer.parseInt(parts[0]);
		int month = Integer.parseInt(parts[1]);
		int day = Integer.parseInt(parts[2]);
		// Mirror of subtractDaysFromPersianDate with carries instead of borrows. Trace
		// "1401/11/25" plus 40: 1 month gives month 12 and 10 days left; day 35 is over 30, so
		// month 13 wraps to 1 of year 1402 and day becomes 5, giving 14020105.
		int years = days / 365;
		if (years > 0) {
			year += years;
			days -= years * 365;
		}
		int months = days / 30;
		if (months > 0) {
			month += months;
			days -= months * 30;
			if (month > 12) {
				month -= 12;
				year++;
			}
		}
		if (days > 0) {
			day += days;
			if (day > 30) {
				month++;
				day -= 30;
				if (month > 12) {
					month -= 12;
					year++;
				}
			}
		}
		String s = "" + year;
		return Integer.parseInt(s + (month > 9 ? "" + month : "0" + month)
				+ (day > 9 ? "" + day : "0" + day));
	}

	// returns name, or name(n) with the first n for which no such pdf exists in dir
	public static String getUniquePdfName(String dir, String name, int index) {
		// dir is joined directly to the name, so it must end with a path separator. When
		// "report.pdf" and "report(1).pdf" exist, the recursion returns "report(2)", without the
		// ".pdf" ending.
		File file = index == 0 ? new File(dir + name + ".pdf") : new File(dir + name + "(" + index + ").pdf");
		if (file.exists())
			return getUniquePdfName(dir, name, index + 1);
		if (index == 0)
			return name;
		return name + "(" + index + ")";
	}

	/**
	 * Creates the folder when needed and replaces an existing file of the same name with a JPEG at
	 * quality 60. On failure, a toast is shown and a crash report is sent.
	 */
	public static void saveBitmapJpeg(Bitmap bitmap, String dirPath, String fileName) {
		File dir = new File(dirPath);
		dir.mkdirs();
		File file = new File(dir, fileName);
		if (file.exists())
			file.delete();
		try {
			FileOutputStream stream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
			stream.flush();
			stream.close();
		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
			AppUtils.showToastRes(R.string.error_save_image);
			sendCrashReport(AppUtils.getCallerMethodName(), e);
		}
	}

	/**
	 * Releases a wake lock that is still held; a null lock or one already released or timed out is
	 * left alone.
	 */
	public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
		// isHeld is checked first because releasing a wake lock that is no longer held throws a
		// RuntimeException.
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
	}

	/**
	 * Deletes depth-first, so a folder is emptied before it is removed. Only the final delete
	 * decides the result, and failures on child files are not reported.
	 */
	public static boolean deleteRecursive(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null)
				for (File child : files) {
					deleteRecursive(child);
				}
		}
		return file.delete();
	}

	/**
	 * Null, empty or "null" gives 0. Otherwise the value goes through normalizeNumberString, so
	 * "۱۲٬۵۰۰" gives 12500.0 and unparsable text gives 0.
	 */
	public static double parseDoubleNormalized(String value) {
		if (value == null || value.length() == 0 || value.equals("null"))
			return 0;

		try {
			return Double.parseDouble(normalizeNumberString(value));
		} catch (Exception e) {

		}
		return 0;
	}

	/**
	 * Keeps only ASCII digits, so "-12.5" gives 125 and "12:30" gives 1230. Text with no digits,
	 * or more digits than a long can hold, fails the parse and gives 0, with a log message.
	 */
	public static long parseDigitsLong(String value) {
		long result = 0;
		try {
			if (value == null || value.length() < 1)
				return 0;
			value = value.replaceAll("-", "").trim().replaceAll("\\D+", "");
			result = Long.parseLong(value);

		} catch (Exception e) {
			Log.i("csdvdsv", "e=" + e.getMessage());
		}
		return result;
	}

	/**
	 * Only text containing '-' is parsed. Slashes are removed and the part before the first dash
	 * is read: "1397/11/27-105555" gives 13971127. Text without a dash gives 0.
	 */
	public static long parseLongBeforeDash(String value) {
		if (value == null || value.length() == 0)
			return 0;
		if (value.contains("-")) {
			final String[] split = value.replace("/", "").split("-");
			if (split.length > 0)
				return parseLongSafe(split[0]);
		}
		return 0;
	}

	// strips '/', '-', ':' and spaces, e.g. 13971127-105555-1706
	public static long parseDigitsOnlyLong(String value) {
		// The example becomes 139711271055551706, 18 digits, which is still below the long limit
		// of about 9.22e18. Other characters are left in place and make parseLongSafe return 0.
		if (value == null || value.length() == 0)
			return 0;

		value = value.replace("/", "").replace("-", "").replace(":", "").replace(" ", "");
		return parseLongSafe(value);
	}

	/**
	 * Keeps only the part before the first '-', then removes colons and other non-digits:
	 * "10:55:55-1706" gives 105555. Input of one character or less gives 0.
	 */
	public static long parseTimeLong(String value) {
		long result = 0;
		try {
			if (value == null || value.length() <= 1)
				return 0;
			if (value.contains("-")) {
				final String[] split = value.split("-");
				final String s = split[0];
				value = s;
			}
			value = value.replaceAll("-", "").trim().replaceAll(":", "").replaceAll("\\D+", "");
			result = Long.parseLong(value);

		} catch (Exception e) {
			Log.i("csdvdsv", "e=" + e.getMessage());
		}
		return result;
	}

	/**
	 * One step of the showSpots tour: the view to highlight and the title and description shown
	 * next to it.
	 */
	public static class SpotItem {
		View view;
		String title;
		String desc;


		public SpotItem(View view, String title, String desc) {
			this.view = view;
			this.title = title;
			this.desc = desc;
		}
	}

	/**
	 * The keyboard is hidden first so that it does not cover the views being highlighted. The
	 * queue shows one showcase at a time in list order, and each closes on touch, which moves on
	 * to the next.
	 */
	public static void showSpots(Activity activity, ArrayList<SpotItem> items) {
		hideKeyboard(activity);
		FancyShowCaseQueue queue = new FancyShowCaseQueue();
		for (SpotItem item : items) {
			queue.add(new FancyShowCaseView.Builder(activity)
					.focusOn(item.view)
					.customView(R.layout.custom_spot_line, view -> bindSpotView(item, view))
					.closeOnTouch(true)
					.build());
		}
		queue.show();
	}

	/**
	 * Fills the custom_spot_line layout for one step, then applies the app fonts and text scaling
	 * to it.
	 */
	private static void bindSpotView(SpotItem item, View view) {
		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
		txtTitle.setText(item.title);
		txtDesc.setText(item.desc);
		applyFontsRecursive((ViewGroup) view);
	}

	/**
	 * Sets a typeface on each TextView from its String tag: "icon", "l", "m" or "en",
	 * case-insensitive, and the light font for anything else. Text size is not changed. A tag of
	 * another type throws ClassCastException.
	 */
	public static void applyIconFonts(ViewGroup rootView) {
		int count = rootView.getChildCount();

		for (int i = 0; i < count; i++) {
			View v = rootView.getChildAt(i);
			if (v instanceof ViewGroup)
				applyIconFonts((ViewGroup) v);
			else if (v instanceof TextView) {
				TextView tv = (TextView) v;
				String typefaceType = (String) tv.getTag();

				if (typefaceType != null && typefaceType.equalsIgnoreCase("icon")) {
					tv.setTypeface(G.iconFont);
				} else if (typefaceType != null && typefaceType.equalsIgnoreCase("l")) {
					tv.setTypeface(G.fontLight);
				} else if (typefaceType != null && typefaceType.equalsIgnoreCase("m")) {
					tv.setTypeface(G.fontMedium);
				} else if (typefaceType != null && typefaceType.equalsIgnoreCase("en")) {
					tv.setTypeface(G.fontLightNum);
				} else {

					tv.setTypeface(G.fontLight);
				}
			}

		}
	}
	/**
	 * Like applyIconFonts, but "faNumbersInApp" (default true) chooses between the regular and the
	 * number/English font variants. Every scaled view has its text size multiplied by the
	 * "textSize" percentage, and icon views are not scaled. For example, 14 sp at 110 becomes 15.4
	 * sp.
	 */
	public static void applyFontsRecursive(ViewGroup rootView) {
		boolean normalFont = G.getPrefs().getBoolean("faNumbersInApp", true);
		int count = rootView.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = rootView.getChildAt(i);
			if (v instanceof ViewGroup)
				applyFontsRecursive((ViewGroup) v);
			else if (v instanceof TextView) {
				TextView tv = (TextView) v;
				String typefaceType = (String) tv.getTag();
				float currentSize = tv.getTextSize() / G.getAppContext().getResources().getDisplayMetrics().scaledDensity;
				float textSize = G.getPrefs().getFloat("textSize", 100.0f) / 100.0f;
				if (typefaceType != null && typefaceType.equalsIgnoreCase("icon")) {
					tv.setTypeface(G.iconFont);
				} else if (typefaceType != null && typefaceType.equalsIgnoreCase("l")) {
					if (normalFont)
						tv.setTypeface(G.fontLight);
					else
						tv.setTypeface(G.fontLightNum);
					if (textSize != 1) {
						tv.setTextSize(textSize * currentSize);
						// Changing the tag to "set" marks the view as already scaled, so a later
						// pass over the same tree hits the "set" branch and does not multiply the
						// size again. The original tag value is lost.
						v.setTag("set");
					}
				} else if (typefaceType != null && typefaceType.equalsIgnoreCase("m")) {
					if (normalFont)

						tv.setTypeface(G.fontMedium);
					else
						tv.setTypeface(G.fontMediumEn);
					if (textSize != 1) {
						tv.setTextSize(textSize * currentSize);
						v.setTag("set");
					}
				} else if (typefaceType != null && typefaceType.equalsIgnoreCase("en")) {
					tv.setTypeface(G.fontLightNum);
					if (textSize != 1) {
						tv.setTextSize(textSize * currentSize);
						v.setTag("set");
					}
				} else if (typefaceType != null && typefaceType.equalsIgnoreCase("set")) {
					// already scaled
				} else {
					if (normalFont)
						tv.setTypeface(G.fontLight);
					else
						tv.setTypeface(G.fontLightNum);
					if (textSize != 1) {
						tv.setTextSize(textSize * currentSize);
						v.setTag("set");
					}
				}
			}
		}
	}

	/**
	 * Same flow as the other permission checks, for SEND_SMS and its "checkSmsPermission" flag.
	 */
	public static boolean checkSmsPermission(final Activity activity) {
		boolean firstTime = G.getPrefs().getBoolean("checkSmsPermission", true);
		if (Build.VERSION.SDK_INT >= 23) {

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)) {
					if (firstTime)
						PopupDialogs.showSmsPermissionPopupAsync(activity);
					else
						PopupDialogs.showSmsSettingsPopupOnUi(activity);
					return false;
				}
				G.getPrefs().edit().putBoolean("checkSmsPermission", false).apply();
				PopupDialogs.showSmsPermissionPopupAsync(activity);
				return false;
			}

			return true;
		}

		return true;

	}

	/**
	 * context must be an Activity, because it is cast without a check. The dialog is shown only
	 * while the activity is not finishing, but it is returned either way, so callers can pass it
	 * to dismissDialog. Text, when given, is shown as HTML under the pulsing card.
	 */
	public static Dialog showWaitDialogWithText(Context context, boolean cancelable, String text) {
		Activity act = (Activity) context;
		LayoutInflater layoutInflater = G.getLayoutInflater();
		ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.wait, null);
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		try {
			Window window = dialog.getWindow();
			window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.CENTER);
		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
		}
		if (!act.isFinishing())
			dialog.show();
		final Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.pulse);

		View card = view.findViewById(R.id.card);
		card.startAnimation(myAnim);
		if (text != null && text.length() > 0) {
			view.findViewById(R.id.txt).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.txt)).setText(Html.fromHtml(text));

		}

		applyFontsRecursive(view);
		return dialog;
	}

	/**
	 * Converts bitmap to a Base64-encoded String
	 */
	public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
		// Base64.DEFAULT breaks the output into lines, so the string contains newlines. Use
		// NO_WRAP where a single line is needed.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(compressFormat, quality, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	/**
	 * Expects a JSON array of arrays, where element 1 is a name and element 2 is a quantity stored
	 * as a JSON string. It makes one line per item. A JSONException ends the loop and keeps the
	 * lines built so far, but a non-string element 2 throws ClassCastException to the caller.
	 */
	public static String formatNumbersList(String numbersList) {

		String result = "";

		if (numbersList != null && numbersList.length() > 1)
			try {
				JSONArray jArray = new JSONArray(numbersList);
				for (int i = 0; i < jArray.length(); i++) {

					JSONArray array = jArray.getJSONArray(i);
					final Object name = array.get(1);
					final String fee = (String) array.get(2);
					result += name + " " + G.getAppContext().getString(R.string.numbers) + " : " + G.getNumberFormat().format(parseDoubleNormalized(fee));
					result += "\n";
				}

			} catch (JSONException e) {

			}
		return result.trim();
	}

	/**
	 * Each item array holds a product id (0), a fallback name (1), a quantity (2) and a price (3),
	 * with the last three as JSON strings. The name comes from ProductUtils by id, and element 1
	 * is used only when that lookup gives an empty name.
	 */
	public static String formatOrdersList(String ordersList) {

		String result = "";
		if (ordersList != null && ordersList.length() > 1)
			try {
				JSONArray jArray = new JSONArray(ordersList);
				for (int i = 0; i < jArray.length(); i++) {
					JSONArray cItem = jArray.getJSONArray(i);

					String productName = ProductUtils.getProductNameById((String) cItem.get(0));
					final String productNo = (String) cItem.get(2);
					String productMainPrice = (String) cItem.get(3);

					if (productName.length() < 1)
						productName = (String) cItem.get(1);

					result += productName + " " + G.getAppContext().getString(R.string.numbers) + " : " +
							G.getNumberFormat().format(parseDoubleNormalized(productNo));
					result += " " + G.getAppContext().getString(R.string.fee) + " : " +
							G.getNumberFormat().format(parseDoubleNormalized(productMainPrice)) + " " + G.getCurrency();
					result += "\n";
				}

			} catch (JSONException e) {


			}
		return result.trim();
	}

	// the list label as it stands in a share text, without trailing spaces and line breaks
	public static String formatListLabel(String label) {
		return label.trim();
	}

	public static boolean isValidEmail(CharSequence target) {
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();

	}

	/**
	 * A missing share target is caught and shown as a toast.
	 */
	public static void shareImage(Activity activity, Uri uri) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_image)));
		} catch (Exception e) {
			showToast(activity.getString(R.string.no_application_found));
		}

	}

	public static void shareFile(Activity activity, String filePath) {
		Intent share = new Intent(Intent.ACTION_SEND);

		share.setType("application/pdf");

		// The authority packageName + ".provider" has to match the FileProvider declared in the
		// app manifest. The URI is built before the file's existence is checked, and only the
		// existence check decides whether the share happens.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(filePath));
		if (new File(filePath).exists()) {

			share.putExtra(Intent.EXTRA_STREAM, uri);
			activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_file)));
		} else
			showToast(activity.getString(R.string.file_not_found));

	}

	public static void shareText(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_text)));
	}

	/**
	 * Linear scan comparing each item's id with number. Null or empty lists give false.
	 */
	public static boolean containsId(ArrayList<AppUtils.ListItem> items, long number) {
		if (items == null)
			return false;
		if (items.size() == 0)
			return false;
		for (AppUtils.ListItem item : items) {
			if (item.id == number)
				return true;
		}
		return false;
	}

	/**
	 * Returns "Class.method Line Number = n" for the frame at index 3 of the current thread's
	 * stack trace, with the package removed from the class name. The index counts the frames of
	 * getStackTrace and of this method, so moving this call into another helper changes which
	 * frame is reported.
	 */
	public static String getCallerMethodName(){
		try {
			StackTraceElement element = Thread.currentThread().getStackTrace()[3];
			String className = element.getClassName();
			return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName()
					+ " Line Number = " + element.getLineNumber();
		} catch (Exception e) {
			return "error in getCurrentClassAndMethodNames";
		}
	}

	/**
	 * Plain holder with a label, an id and two numeric values. containsId matches on id.
	 */
	public static class ListItem {
		public String label;
		public long id = 0;
		public double valueA = 0;
		public double valueB = 0;
	}

	/**
	 * Rounds by formatting with G.getNumberFormat and then parsing the text back.
	 * normalizeNumberString removes the grouping separators, so the result keeps only the fraction
	 * digits that the format prints.
	 */
	public static double formatDouble(double value) {
		try {
			return parseDoubleNormalized(G.getNumberFormat().format(value));
		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
			return 0;
		}
	}

	/**
	 * Turns a yyyyMMdd number into "yyyy/MM/dd": 14010105 gives "1401/01/05". Fewer than eight
	 * digits gives "".
	 */
	public static String formatCompactDate(long value) {
		String s = "" + value;
		if (s.length() < 8)
			return "";
		String date = s.substring(0, 4) + "/" + s.substring(4, 6) + "/" + s.substring(6, 8);
		return date;
	}

	/**
	 * size is in pixels, not sp. Text is aligned right and vertically centered, with a minimum
	 * height of the _30sdp dimension.
	 */
	public static TextView createTextView(Activity activity, String text, int color, float size) {
		TextView textView = new TextView(activity);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				size);

		textView.setTypeface(G.fontLight);
		textView.setTextColor(color);
		{
			textView.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._30sdp));
		}
		textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		return textView;
	}

	public static TextView createHtmlTextView(Activity activity, String htmlText) {
		TextView textView = new TextView(activity);
		textView.setText(Html.fromHtml(htmlText));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				activity.getResources().getDimension(R.dimen._12sdp));
		textView.setTypeface(G.fontLight);
		textView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryHalfAlpha));
		{
			textView.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._30sdp));
		}
		textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		return textView;
	}

	/**
	 * Adds an inflated row with a label and an icon to lytSheetItem, and returns the inner lyt
	 * view rather than the inflated root.
	 */
	public static View addBottomSheetItem(Activity activity, LinearLayout lytSheetItem, String label, String icon) {
		View userItem = activity.getLayoutInflater().inflate(R.layout.empty_bottom_sheet_single, null);
		TextView text = userItem.findViewById(R.id.txtTitle);
		TextView txtIcon = userItem.findViewById(R.id.txtIcon);
		LinearLayout lyt = userItem.findViewById(R.id.lyt);
		text.setText(label);
		txtIcon.setText(icon);
		lytSheetItem.addView(userItem);
		return lyt;
	}

	/**
	 * Opens url in FinestWebView in right-to-left mode, with app colors, string resources and
	 * fonts loaded by asset file name.
	 */
	public static void openWebView(Context context, String url) {
		int menuTextSize = (int) context.getResources().getDimension(R.dimen._12sdp);
		new FinestWebView.Builder(context)
				.rtl(true)
				.statusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
				.statusBarColorRes(R.color.colorPrimaryDark)
				.toolbarColor(ContextCompat.getColor(context, R.color.textDark))
				.iconDefaultColor(ContextCompat.getColor(context, R.color.white))
				.stringResRefresh(R.string.web_refresh)
				.stringResShareVia(R.string.web_share)
				.stringResCopyLink(R.string.web_copy_link)
				.stringResOpenWith(R.string.web_open_whit)
				.menuTextGravity(Gravity.CENTER)
				.titleFont("iran_m.ttf")
				.titleColor(ContextCompat.getColor(context, R.color.white))
				.menuTextFont("iran_l.ttf")
				.menuTextSize(menuTextSize)
				.stringResCopiedToClipboard(R.string.web_copeid)
				.show(url);
	}

	/**
	 * Null becomes "0". The bidi control marks U+202C and U+202D, ASCII commas, the Arabic
	 * thousands separator and quote marks are removed; digits become ASCII; and '/' and the Arabic
	 * decimal separator become '.'. So "۱٬۲۳۴/۵" becomes "1234.5".
	 */
	public static String normalizeNumberString(String s) {
		if (s == null)
			return "0";

		s = s.replace("\u202c", "");
		s = s.replace("\u202d", "");
		s = s.replace(",", "");
		s = s.replace("\u066c", "");
		s = s.replace("\"", "");
		s = s.replace("&quot", "");
		s = AppUtils.toEnglishDigits(s).trim().replace("/", ".").replace("\u066b", ".");
		return s;

	}

	/**
	 * Sends nothing unless the "crash_send" preference is true. The POST is queued with a
	 * 45-second timeout, one retry and a backoff multiplier of 1.0, and the results are discarded.
	 */
	public static void sendCrashReport(final String methodName, Exception e) {

		if (!G.getPrefs().getBoolean("crash_send", false))
			return;

		Log.i("sdsdgsdgsd", "sendException = " + e);
		final String error = (e != null && e.getMessage() != null) ? e.getMessage() : "";
		StringRequest request = new StringRequest(
				Request.Method.POST,
				"https://www.shop.example/app/supermarket/actions.php",
				(String response) -> onCrashSent(response),
				error1 -> onCrashError(error1)) {

			@Override
			protected Map<String, String> getParams() {
				// Volley calls getParams only when it builds the request body, so getImei and the
				// version are read then, not when sendCrashReport is called.
				Map<String, String> params = new HashMap<>();
				params.put("charset", "utf-8");
				params.put("action", "crash_send");
				params.put("error", error);
				params.put("methodName", methodName);
				params.put("imei", AppUtils.getImei());
				params.put("app_version", "" + G.versionName);

				return params;
			}

		};

		request.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");

	}

	private static void onCrashSent(String response) {

	}

	private static void onCrashError(VolleyError error) {

	}

	/**
	 * Sends the same request as sendCrashReport but without the "imei" field, and does not check
	 * the "crash_send" preference.
	 */
	public static void sendCrashReportNoImei(final String methodName, Exception e) {
		final String error = (e != null && e.getMessage() != null) ? e.getMessage() : "";
		StringRequest request = new StringRequest(
				Request.Method.POST,
				"https://www.shop.example/app/supermarket/actions.php",
				(String response) -> onCrashSentAlt(response),
				error1 -> onCrashErrorAlt(error1)) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("charset", "utf-8");
				params.put("action", "crash_send");
				params.put("error", error);
				params.put("methodName", methodName);
				params.put("app_version", "" + G.versionName);

				return params;
			}

		};

		request.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");

	}

	private static void onCrashErrorAlt(VolleyError error1) {

	}

	private static void onCrashSentAlt(String response) {

	}

	/**
	 * Null is ignored, and an exception from dismiss, for example after the window has been
	 * detached, is caught and reported instead of crashing.
	 */
	public static void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				sendCrashReport(AppUtils.getCallerMethodName(), e);
			}
		}
	}

	public static void showVolleyError(VolleyError error) {
		// ""+ turns a null message into the text "null". A certificate-path validation failure in
		// the message is checked before the error type and leads to a toast about the date
		// settings.
		String message = error != null ? "" + error.getMessage() : "";
		if (message.contains("ExtCertPathValidatorException")) {
			AppUtils.showToastRes(R.string.please_check_date_settings);
			return;
		}
		// Volley's NoConnectionError is a subclass of NetworkError, so it has to be checked before
		// the NetworkError branch, or it would get the generic connection message.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			AppUtils.showToastRes(R.string.no_internet_connection_try_again);
		} else if (error instanceof AuthFailureError) {
			AppUtils.showToastRes(R.string.request_block_in_network);
		} else if (error instanceof ServerError) {
			AppUtils.showToastRes(R.string.error_in_server_code2);
			if (error != null && error.getMessage() != null)
				Log.i("supermar21334", error.getMessage());
		} else if (error instanceof NetworkError) {
			AppUtils.showToastRes(R.string.error_in_connection_try_again);
		} else if (error instanceof ParseError) {
			AppUtils.showToastRes(R.string.recived_data_incorrect_try_again);
		} else {
			try {
				AppUtils.showToastRes(R.string.connection_unexpected);
			} catch (Exception e) {
			}
		}
	}

	public static void requestTelegramByCountry(Context context,String countryId) {
		final Dialog pl2 = AppUtils.showWaitDialog(context);
		StringRequest request = new StringRequest(
				Request.Method.POST,
				"https://www.shop.example/app/supermarket/actions.php",
				(String response) -> openTelegramContact(pl2, context,response),
				error -> handleAfghanContactError(pl2,error)) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("charset", "utf-8");
				if (countryId.equals("afganestan"))
					params.put("key", SocialKeys.telegramChannelAfghanistan);
				else
					params.put("key", SocialKeys.telegramChannel);
				params.put("action", "getContactUs");
				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");
	}

	private static void handleAfghanContactError(Dialog pl2, VolleyError error) {
		showVolleyError(error);
		dismissDialog(pl2);
	}

	/**
	 * Asks the endpoint for the "phone" contact value. A reply longer than one character is opened
	 * in the dialer, and otherwise a message dialog is shown.
	 */
	public static void requestContactByKey(Context context) {
		final Dialog pl2 = AppUtils.showWaitDialog(context);
		StringRequest request = new StringRequest(
				Request.Method.POST,
				"https://www.shop.example/app/supermarket/actions.php",
				(String response) -> handleContactUsResponse(pl2,context,response),
				error -> handleContactUsError(pl2,error)) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("charset", "utf-8");
				params.put("action", "getContactUs");
				params.put("key", "phone");
				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");
	}

	private static void handleContactUsError(Dialog pl2, VolleyError error) {
		showVolleyError(error);
		dismissDialog(pl2);
	}

	private static void handleContactUsResponse(Dialog pl2,Context context, String response) {
		dismissDialog(pl2);

		if (response != null && response.length() > 1)
			AppUtils.dialPhone(context, response);
		else
			PopupDialogs.showMessageDialog((Activity) context, context.getString(R.string.voice_call), context.getString(R.string.voice_call_desc));
	}

	private static void handleTelegramError(Dialog pl2, VolleyError error) {
		showVolleyError(error);
		dismissDialog(pl2);
	}

	private static void handleWhatsappError(Dialog pl2, VolleyError error) {
		showVolleyError(error);
		dismissDialog(pl2);
	}

	private static void openTelegramContact(Dialog pl2, Context context, String response) {
		dismissDialog(pl2);
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + response)));

		} catch (final Exception e) {
			dismissDialog(pl2);
			AppUtils.showToastRes(R.string.telegram_not_found);
		}
	}

	/**
	 * Same as requestTelegramByCountry with the SocialKeys.telegramId key, but a failure to open
	 * the link is also logged and reported.
	 */
	public static void requestContactTelegram(Context context) {
		final Dialog pl2 = AppUtils.showWaitDialog(context);
		StringRequest request = new StringRequest(
				Request.Method.POST,
				"https://www.shop.example/app/supermarket/actions.php",
				(String response) -> openTelegramWithLog(pl2,context,response),
				error -> handleTelegramError(pl2,error)) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("charset", "utf-8");
				params.put("key", SocialKeys.telegramId);
				params.put("action", "getContactUs");
				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");
	}

	private static void openTelegramWithLog(Dialog pl2, Context context, String response) {
		dismissDialog(pl2);
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + response)));

		} catch (final Exception e) {
			Log.i("dvsdvrebf", "e = " + e.getMessage());
			sendCrashReport(getCallerMethodName(), e);
			dismissDialog(pl2);
			AppUtils.showToastRes(R.string.telegram_not_found);
		}
	}

	/**
	 * Fetches the value stored under SocialKeys.whatsappNumber and opens the web send link with
	 * the reply as the phone parameter.
	 */
	public static void requestContactWhatsapp(Context context) {
		final Dialog pl2 = AppUtils.showWaitDialog(context);
		StringRequest request = new StringRequest(
				Request.Method.POST,
				"https://www.shop.example/app/supermarket/actions.php",
				(String response) -> openWhatsapp(pl2,context,response),
				error -> handleWhatsappError(pl2,error)) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("charset", "utf-8");
				params.put("key", SocialKeys.whatsappNumber);
				params.put("action", "getContactUs");
				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");
	}

	private static void openWhatsapp(Dialog pl2, Context context, String response) {
		dismissDialog(pl2);
		try {
			String url = "https://api.whatsapp.com/send?phone=" + response;
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);

		} catch (final Exception e) {
			sendCrashReport(getCallerMethodName(), e);


			dismissDialog(pl2);
			AppUtils.showToastRes(R.string.whatsapp_not_found);
		}
	}

	/**
	 * Fetches the website address. A reply shorter than two characters shows a toast instead of
	 * opening a browser.
	 */
	public static void requestLinkInfo(Context context) {
		final Dialog pl2 = AppUtils.showWaitDialog(context);
		StringRequest request = new StringRequest(
				Request.Method.POST,
				"https://www.shop.example/app/supermarket/actions.php",
				(String response) -> openLinkOrWarn(pl2,context,response),
				error -> handleInfoLinkError(pl2,error)) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("charset", "utf-8");
				params.put("action", "getContactUs");
				params.put("key", SocialKeys.website);
				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");
	}

	private static void handleInfoLinkError(Dialog pl2, VolleyError error) {
		showVolleyError(error);
		dismissDialog(pl2);
	}

	private static void openLinkOrWarn(Dialog pl2, Context context, String response) {
		dismissDialog(pl2);
		if(response.length() < 2)
		{
			AppUtils.showToastRes(R.string.under_construction);
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(response));
		context.startActivity(i);
	}

	/**
	 * Fetches the support e-mail address. An empty reply falls back to a fixed address, and both
	 * paths end in sendEmail.
	 */
	public static void requestEmailSupport(Activity context) {
		final Dialog pl2 = AppUtils.showWaitDialog(context);
		StringRequest request = new StringRequest(
				Request.Method.POST,
				"https://www.shop.example/app/supermarket/actions.php",
				(String response) -> sendEmailTo(pl2,context,response),
				error -> handleEmailSupportError(pl2,error)) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("charset", "utf-8");
				params.put("action", "getContactUs");
				params.put("key", SocialKeys.email);
				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");
	}

	private static void handleEmailSupportError(Dialog pl2, VolleyError error) {
		showVolleyError(error);
		dismissDialog(pl2);
	}

	private static void sendEmailTo(Dialog pl2, Activity context, String response) {
		dismissDialog(pl2);
		if(response.length() > 0)
			sendEmail(context, ""+response);
		else
			sendEmail(context, "support@shop.example");

	}

	public static void doHeavyWork() {
		String s = "r";
		for (int i = 0; i < 4000; i++) {
			s = s + "34rfdefsdfds34rfdefsdfds34rfdefsd4rfdefsdfds";
			Log.i("doHeavyWork", "i=" + i);
		}
	}

	/**
	 * Unlike the other contact requests, there is no wait dialog and errors are dropped without a
	 * message. The reply is opened as a URI.
	 */
	public static void requestDownloadLink(Activity context) {

		StringRequest request = new StringRequest(
				Request.Method.POST,
				"https://www.shop.example/app/supermarket/actions.php",
				(String response) -> openLink(context, response),
				error -> ignoreVolleyError(error)) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("charset", "utf-8");
				params.put("action", "getContactUs");
				params.put("key", "google_download_link");
				return params;
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, 1, 1.0f));
		G.getInstance().addToQueue(request, "");
	}
	public static boolean isAudioDevice(BluetoothDevice device)
	{
		// True only when the BluetoothClass hashCode has every bit of the fixed mask set.
		return (device.getBluetoothClass().hashCode() & 263808) == 263808;
	}

	// Luhn checksum over the digits, ignoring '-' and spaces
	public static boolean isValidCardNumber(String number) {
		if (number == null)
			return false;
		// Dashes and spaces are removed first, so "4111-1111 1111-1111" is checked as 16 digits.
		number = number.replace("-", "").replace(" ", "");
		// TextUtils.isDigitsOnly treats an empty string as digits only, so empty input is
		// rejected separately.
		if (number.length() == 0 || !TextUtils.isDigitsOnly(number))
			return false;
		long sum = 0;
		// Counting from the leftmost digit as position 1, odd positions are doubled and their
		// digits added. For "4111111111111111", the odd positions give 8 + 7×2 = 22, the even
		// positions give 8, and the total 30 is divisible by 10, so the number is valid.
		for (int i = 1; i <= number.length(); i++) {
			sum += i % 2 == 0
					? sumDigits(parseIntSafe(number.substring(i - 1, i)))
					: sumDigits(parseIntSafe(number.substring(i - 1, i)) * 2);
		}
		return sum % 10 == 0;
	}

	/**
	 * True when the active network is connected or still connecting. No ConnectivityManager or no
	 * active network gives false.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) G.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo;
		if (manager != null)
			networkInfo = manager.getActiveNetworkInfo();
		else
			networkInfo = null;
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	private static void ignoreVolleyError(VolleyError error) {

	}

	/**
	 * A failure to start the view intent, such as an unparsable reply or no app for it, shows a
	 * toast.
	 */
	private static void openLink(Activity context, String response) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(response));
				context.startActivity(i);

			} catch (final Exception e) {
				showToast(context.getString(R.string.no_application_found));
			}
	}

	/**
	 * Same wait dialog as showWaitDialogWithText but without text. It always allows cancelling
	 * with back and uses the activity's own inflater. context must be an Activity.
	 */
	public static Dialog showWaitDialog(Context context) {
		Activity act = (Activity) context;
		LayoutInflater layoutInflater = act.getLayoutInflater();
		ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.wait, null);
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		try {
			Window window = dialog.getWindow();
			window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.CENTER);
		} catch (Exception e) {
			sendCrashReport(AppUtils.getCallerMethodName(), e);
		}
		if (!act.isFinishing())
			dialog.show();
		final Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.pulse);

		View card = view.findViewById(R.id.card);
		card.startAnimation(myAnim);

		applyFontsRecursive(view);

		return dialog;
	}

	/**
	 * A missing key or a JSON null gives false without a report. Values that getBoolean cannot
	 * read as a boolean are reported and also give false.
	 */
	public static boolean getBooleanFromJson(JSONObject jObj, String key) {
		try {

			if (!jObj.isNull(key)) {
				return jObj.getBoolean(key);
			}

		} catch (Exception e) {

			sendCrashReport(AppUtils.getCallerMethodName(), e);
		}
		return false;
	}

	/**
	 * Returns the current Persian date and time as "yyyy/MM/dd - HH:mm", such as "1401/01/05 -
	 * 09:07". getPersianMonth is 0-based, so 1 is added.
	 */
	public static String getPersianDateTime() {
		PersianCalendar persianCalendar = new PersianCalendar();
		int year = persianCalendar.getPersianYear();
		int month = persianCalendar.getPersianMonth() + 1;
		int day = persianCalendar.getPersianDay();
		int hour = persianCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = persianCalendar.get(Calendar.MINUTE);
		String s1 = "" + month;
		String s2 = "" + day;
		String s3 = "" + hour;
		String s4 = "" + minute;


		return year + "/"
				+ ((month < 10) ? ("0" + month) : (s1)) + "/"
				+ ((day < 10) ? ("0" + day) : (s2)) + " - "
				+ ((hour < 10) ? ("0" + hour) : (s3)) + ":" + ((minute < 10) ? ("0" + minute) : (s4));
	}

	/**
	 * Same values as getPersianDateTime, with the time placed first: "09:07 - 1401/01/05".
	 */
	public static String getPersianDateTimeAlt() {
		PersianCalendar persianCalendar = new PersianCalendar();
		int year = persianCalendar.getPersianYear();
		int month = persianCalendar.getPersianMonth() + 1;
		int day = persianCalendar.getPersianDay();
		int hour = persianCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = persianCalendar.get(Calendar.MINUTE);
		String s1 = "" + month;
		String s2 = "" + day;
		String s3 = "" + hour;
		String s4 = "" + minute;


		return ((hour < 10) ? ("0" + hour) : (s3)) + ":" + ((minute < 10) ? ("0" + minute) : (s4))
				+ " - " +
				year + "/"
				+ ((month < 10) ? ("0" + month) : (s1)) + "/"
				+ ((day < 10) ? ("0" + day) : s2);

	}

	/**
	 * Today's Persian date as the yyyyMMdd number, such as 14010105, which daysBetweenPersianDates
	 * and formatCompactDate read.
	 */
	public static long getPersianDateNumber() {
		PersianCalendar persianCalendar = new PersianCalendar();
		int year = persianCalendar.getPersianYear();
		int month = persianCalendar.getPersianMonth() + 1;
		int day = persianCalendar.getPersianDay();
		String s1 = "" + month;
		String s2 = "" + day;
		return Long.parseLong(year + ""
				+ ((month < 10) ? ("0" + month) : (s1))
				+ ((day < 10) ? ("0" + day) : (s2)));
	}

	/**
	 * Today's Persian date as "yyyy/MM/dd". getPersianDateParts splits it into year, month and day
	 * strings.
	 */
	public static String getPersianDateString() {
		PersianCalendar persianCalendar = new PersianCalendar();
		int year = persianCalendar.getPersianYear();
		int month = persianCalendar.getPersianMonth() + 1;
		int day = persianCalendar.getPersianDay();
		String s1 = "" + month;
		String s2 = "" + day;
		return year + "/"
				+ ((month < 10) ? ("0" + month) : (s1)) + "/"
				+ ((day < 10) ? ("0" + day) : (s2));
	}

	public static String[] getPersianDateParts() {
		return getPersianDateString().split("/");
	}

	/**
	 * The Gregorian date uses the default locale and time zone. The result is split on '-' into
	 * year, month and day, or joined with '/' in getGregorianDate.
	 */
	public static String[] getGregorianDateParts() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()).split("-");
	}

	public static String getGregorianDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()).replace("-", "/");
	}

	/**
	 * Builds yyyyMMdd_HHmm with the seconds added unpadded. At 09:07:05 on 1401/01/05 this gives
	 * "14010105_09075", so the length changes with the seconds.
	 */
	public static String getPersianTimestamp() {
		PersianCalendar persianCalendar = new PersianCalendar();
		int year = persianCalendar.getPersianYear();
		int month = persianCalendar.getPersianMonth() + 1;
		int day = persianCalendar.getPersianDay();
		int hour = persianCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = persianCalendar.get(Calendar.MINUTE);
		int second = persianCalendar.get(Calendar.SECOND);
		String s1 = "" + month;
		String s2 = "" + day;
		String s3 = "" + hour;
		String s4 = "" + minute;

		return year +
				((month < 10) ? ("0" + month) : (s1)) +
				((day < 10) ? ("0" + day) : (s2)) +
				"_" +
				((hour < 10) ? ("0" + hour) : (s3)) +
				((minute < 10) ? ("0" + minute) : (s4)) +
				second;

	}

	/**
	 * Prefers a two-letter SIM country and falls back to the network country only when the phone
	 * type is not CDMA. The code is lower-cased with Locale.US, and "" is returned when neither is
	 * found or a call throws.
	 */
	public static String getCountryCode(Context context) {
		String countryId = "";
		try {
			final TelephonyManager systemService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountryIso = systemService.getSimCountryIso();
			if (simCountryIso != null && simCountryIso.length() == 2) {
				countryId = simCountryIso.toLowerCase(Locale.US);
			} else if (systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				String countryCodeValue = systemService.getNetworkCountryIso();
				if (countryCodeValue != null && countryCodeValue.length() == 2) {
					countryId = countryCodeValue.toLowerCase(Locale.US);
				}
			}
		} catch (Exception e) {

		}
		return countryId;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed. That case
	 * returns false, and a crash report is also sent.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			sendCrashReport(getCallerMethodName(), e);
		}
		return false;
	}

}

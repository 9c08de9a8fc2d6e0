package old.adinapp.supermarket.product;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.AppTestBase;

import org.junit.Before;

/** The product list as the drawer opens it, and the taps and reads the product tests share. */
public abstract class ProductTestBase extends AppTestBase {

    @Before
    public void openProducts() {
        list = drawer(R.id.lytInventory);
    }

    /** The text of a view of the latest dialog ("" when it has none). */
    static String inDialogText(int id) {
        View v = dialog().findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** The form field whose hint is this label. */
    static EditText field(Activity a, String hint) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof EditText && ((EditText) v).getHint() != null && hint.equals(((EditText) v).getHint().toString()))
                return (EditText) v;
        throw new AssertionError("no field " + hint + " in\n" + AppStart.dump(a.getWindow().getDecorView(), ""));
    }

    /** Types into the fields named by their labels: label, text, label, text... */
    static void type(Activity a, String... labelsAndTexts) {
        for (int i = 0; i < labelsAndTexts.length; i += 2)
            field(a, labelsAndTexts[i]).setText(labelsAndTexts[i + 1]);
    }

    /** The rows of the product list, as their name lines. */
    List<View> rows() {
        layout(list.findViewById(R.id.recycler_view));
        ViewGroup rv = list.findViewById(R.id.recycler_view);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(rv.getChildAt(i));
        return out;
    }

    /** The row sheet of the product at this list position. */
    void rowMenu(int position) {
        tap(rows().get(position).findViewById(R.id.txtMenu2));
    }

    /** The product names as the list shows them, in order. */
    String names() {
        StringBuilder sb = new StringBuilder();
        for (View row : rows()) {
            String t = ((TextView) row.findViewById(R.id.txtName)).getText().toString();
            sb.append(t.substring(t.indexOf(':') + 2)).append(';');
        }
        return sb.toString();
    }

    static final String CODE = s(R.string.product_code), NAME = s(R.string.product_name),
            STOCK = s(R.string.first_inventory), UNIT = s(R.string.count_unit),
            BUY = s(R.string.buy_price) + s(R.string.each_one), SELL = s(R.string.sell_price) + s(R.string.each_one),
            BARCODE = s(R.string.barcode), INFO = s(R.string.more_info),
            EXPIRE_ALERT = s(R.string.if_expire_date_less_alert_me), STOCK_ALERT = s(R.string.if_inventory_less_alert_me);

    /** The user picks a date in the form's date field (the date picker dialog). */
    static void pickDate(Activity form, int year, int month, int day) {
        for (View v : all(form.findViewById(R.id.lytAll)))
            if (v instanceof beltenor.custom_views.MyCustomDateView) tap(v);
        ((beltenor.custom_views.MyCustomEditText) dialog().findViewById(R.id.year)).setText("" + year);
        ((beltenor.custom_views.MyCustomEditText) dialog().findViewById(R.id.mounth)).setText("" + month);
        ((beltenor.custom_views.MyCustomEditText) dialog().findViewById(R.id.day)).setText("" + day);
        inDialog(R.id.cardOk);
    }

    /** The user allows the camera and taps a scan button; the scanner reads the code and closes. */
    void scan(View button, String code) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        tap(button);
        ((beltenor.ActivityBarCodeScaner) next()).handleResult(new com.google.zxing.Result(code, null, null, com.google.zxing.BarcodeFormat.EAN_13));
        back();
    }

    /** The user adds a product from the list's add button; back on the list. Returns its id. */
    long addProduct(String code, String name, String stock, String buy, String sell) {
        tap(list, R.id.fab);
        Activity add = next();
        type(add, CODE, code, NAME, name, STOCK, stock, UNIT, "عدد", BUY, buy, SELL, sell);
        tap(add, R.id.fab);
        back();
        return Long.parseLong(db("SELECT product_id FROM product WHERE name = ? AND remove = 0", name));
    }
}

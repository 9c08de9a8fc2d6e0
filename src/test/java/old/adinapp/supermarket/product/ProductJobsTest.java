/*
 * Walks the product list through its main jobs and checks the database rows, toasts and dialogs
 * each one leaves. Each job is adding, copying, editing, deleting, viewing, sharing, sorting,
 * searching and filtering by group. Every step opens a screen with tap and next(), fills its
 * fields by their hint labels, saves with the floating button and returns with back(). The list is
 * then read through names() or rows(). addGroup builds product groups inside the category picker.
 * Free-plan limits are checked by expecting the login popup and no started activity.
 */
package old.adinapp.supermarket.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import beltenor.custom_views.MyCustomEditText;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.category.ActivityChooseCategory;
import old.adinapp.supermarket.product.product.ActivityAddOrEditProduct;

import org.junit.Test;

public class ProductJobsTest extends ProductTestBase {

    /** In the group picker: adds a group at the given "add group" row (0 main, 1 sub, 2 hashtag once a main is checked) and checks it. */
    static void addGroup(Activity pick, int addRow, String name) {
        // seen counts the "add group" rows met so far; the post-increment compares the old count,
        // so addRow 0 takes the first such row, 1 the second, and so on.
        int seen = 0;
        for (View v : all(pick.findViewById(R.id.lytAll)))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(s(R.string.add_group)) && seen++ == addRow) {
                View c = v;
                while (!c.hasOnClickListeners()) c = (View) c.getParent();
                tap(c);
                break;
            }
        ((MyCustomEditText) dialog().findViewById(R.id.myEditText)).setText(name);
        inDialog(R.id.txtYes);
        // Tapping the new group's name checks it, which also makes the next level's add row appear
        // for the following call.
        tapText(pick.findViewById(R.id.lytAll), name);
    }

    @Test
    public void addProduct() throws Exception {
        tap(list, R.id.fab);
        Activity add = next();
        assertEquals(ActivityAddOrEditProduct.class, add.getClass());
        type(add, CODE, "101", NAME, "شیر پرچرب", STOCK, "10", UNIT, "بطری", BUY, "20000", SELL, "25000",
                BARCODE, "6260001", INFO, "یخچال", EXPIRE_ALERT, "5", STOCK_ALERT, "3");
        tapText(add.findViewById(R.id.lytAll), s(R.string.product_group));
        Activity pick = next();
        assertEquals(ActivityChooseCategory.class, pick.getClass());
        addGroup(pick, 0, "لبنیات");
        addGroup(pick, 1, "شیر");
        addGroup(pick, 2, "تازه");
        tap(pick, R.id.fab);
        back();
        // Month 2 and day 3 are stored zero-padded, giving 1410/02/03 in the expected row below.
        pickDate(add, 1410, 2, 3);
        pickPhoto(add);
        tap(add, R.id.fab);
        assertEquals(s(R.string.new_product_added), toast());
        assertTrue(add.isFinishing());
        String id = db("SELECT product_id FROM product WHERE name = 'شیر پرچرب'");
        // Each checked group is stored with a "&&" prefix and a digit: 1 for the main group, 2 for
        // the sub group and 0 for the hashtag, in the order they were added.
        assertEquals("101|10|بطری|20000|25000|6260001|یخچال|1410/02/03|5|3|&&1لبنیات&&2شیر&&0تازه", db("SELECT product_code||'|'||input||'|'||unit||'|'||buy_price||'|'||sell_price||'|'||bar_code"
                + "||'|'||info||'|'||expiry_date||'|'||expiry_date_alert_count||'|'||inventory_alert||'|'||gruop FROM product WHERE product_id = ?", id));
        // The first stock also becomes an input row, at the buy price and labelled as first
        // inventory.
        assertEquals("10|20000|" + s(R.string.first_inventory), db("SELECT input||'|'||buy_price||'|'||info FROM input WHERE product_id = ?", id));
        assertTrue("photo saved", new File(G.getInventoryDir() + "product_" + id + ".jpg").length() > 0);
        back();
        assertEquals("شیر پرچرب;", names());
        // The row shows the group path as main and sub joined by " > ".
        assertTrue(texts(list.findViewById(R.id.recycler_view)).contains("لبنیات > شیر"));
    }

    @Test
    public void addProductRules() {
        addProduct("1", "شیر", "", "", "");
        addProduct("2", "نان", "", "", "");
        addProduct("3", "برنج", "", "", "");
        tap(list, R.id.fab);
        Activity add = next();
        type(add, STOCK, "5");
        tap(add, R.id.fab);
        // A stock without a buy price first raises a warning dialog; tapping save again after
        // dismissing it moves on to the empty-name check.
        assertEquals(s(R.string.alert_input_price_zero), inDialogText(R.id.txtDesc));
        dialog().dismiss();
        tap(add, R.id.fab);
        assertEquals(s(R.string.product_name_cant_empty), toast());
        type(add, NAME, "شیر");
        tap(add, R.id.fab);
        // A repeated name is refused outright with a toast.
        assertEquals(s(R.string.product_exist_by_this_name), toast());
        type(add, NAME, "ماست", CODE, "1");
        tap(add, R.id.fab);
        // A repeated code only asks for confirmation; the form stays open until Yes, and saving
        // then leaves two live products with code 1.
        assertEquals(s(R.string.product_code_duplicate_desc), inDialogText(R.id.txtDesc));
        assertTrue(!add.isFinishing());
        inDialog(R.id.txtYes);
        assertTrue(add.isFinishing());
        assertEquals("2", db("SELECT count(*) FROM product WHERE product_code = '1' AND remove = 0"));
        back();
        // the free plan keeps four products: the add button opens the buy popup (a login popup while logged out)
        tap(list, R.id.fab);
        // With four products saved, the add button shows the login popup and starts no screen.
        assertEquals(s(R.string.please_login_title), inDialogText(R.id.txtTitle));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void listSearchSortAndBarcode() {
        addProduct("1", "نان", "5", "1000", "1500");
        addProduct("2", "شیر", "20", "1000", "1500");
        addProduct("3", "برنج", "12", "1000", "1500");
        G.getDatabase().execSQL("UPDATE product SET bar_code = '6260002' WHERE name = 'شیر'");
        G.getDatabase().execSQL("UPDATE product SET expiry_date = '1450/01/01' WHERE name = 'نان'");
        G.getDatabase().execSQL("UPDATE product SET expiry_date = '1420/01/01' WHERE name = 'برنج'");
        // The default order lists the newest product first, the same as the last sort in the table
        // below.
        assertEquals("برنج;شیر;نان;", names());
        int[] sorts = {R.id.lytOldToNew, R.id.lytAlphabet, R.id.lytDebit, R.id.lytExpireDate, R.id.lytNewToOld};
        // Each order matches the sort at the same index. Stock sorting puts 20, 12, 5 first to
        // last. The expiry sort puts 1420 before 1450, and the product with no expiry date comes
        // last.
        String[] orders = {"نان;شیر;برنج;", "برنج;شیر;نان;", "شیر;برنج;نان;", "برنج;نان;شیر;", "برنج;شیر;نان;"};
        for (int i = 0; i < sorts.length; i++) {
            tap(list, R.id.txtSort);
            inDialog(sorts[i]);
            assertEquals("sort " + i, orders[i], names());
        }
        ((EditText) list.findViewById(R.id.edtSearch)).setText("نا");
        assertEquals("نان;", names());
        ((EditText) list.findViewById(R.id.edtSearch)).setText("");
        assertEquals("برنج;شیر;نان;", names());
        // the barcode button opens the scanner; the code it reads is searched for
        scan(list.findViewById(R.id.txtSearch), "6260002");
        assertEquals("شیر;", names());
    }

    @Test
    public void filterByGroupAndPickerRules() {
        tap(list, R.id.fab);
        Activity add = next();
        type(add, NAME, "ماست");
        tapText(add.findViewById(R.id.lytAll), s(R.string.product_group));
        Activity pick = next();
        addGroup(pick, 0, "لبنیات");
        addGroup(pick, 1, "شیر");
        tapText(pick.findViewById(R.id.lytAll), s(R.string.add_group));
        ((MyCustomEditText) dialog().findViewById(R.id.myEditText)).setText("لبنیات");
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.group_exists), toast());
        ((MyCustomEditText) dialog().findViewById(R.id.myEditText)).setText(" ");
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.lenght_zero), toast());
        dialog().dismiss();
        // a long press deletes a group
        text(pick.findViewById(R.id.lytAll), "شیر").performLongClick();
        inDialog(R.id.txtYes);
        assertTrue(!texts(pick.findViewById(R.id.lytAll)).contains("شیر"));
        tap(pick, R.id.fab);
        back();
        tap(add, R.id.fab);
        back();
        // A product without a group, so that the group filter below has something to leave out.
        addProduct("", "نان", "", "", "");
        assertEquals("نان;ماست;", names());
        tap(list, R.id.txtFilter);
        pick = next();
        String shown = texts(pick.findViewById(R.id.lytAll));
        // Opened from the list's filter, the picker shows the groups but none of its add rows.
        assertTrue(shown.contains("لبنیات") && !shown.contains(s(R.string.add_group)));
        tapText(pick.findViewById(R.id.lytAll), "لبنیات");
        tap(pick, R.id.fab);
        back();
        assertEquals("ماست;", names());
        // The chosen group is written into the search box, and the list is filtered by it.
        assertTrue(((EditText) list.findViewById(R.id.edtSearch)).getText().toString().contains("لبنیات"));
    }

    @Test
    public void copyEditAndDeleteProduct() {
        addProduct("7", "چای", "10", "50000", "60000");
        rowMenu(0);
        inDialog(R.id.lyt_copy);
        Activity copy = next();
        // The copy form starts from the source product's values; only the name and code are
        // changed before saving.
        assertEquals("چای", field(copy, NAME).getText().toString());
        type(copy, NAME, "چای سبز", CODE, "8");
        tap(copy, R.id.fab);
        back();
        // The copy is newest, so it lists first and the original moves to row 1, which the
        // following rowMenu(1) calls rely on.
        assertEquals("چای سبز;چای;", names());
        assertEquals("8|10|50000|60000|عدد", db("SELECT product_code||'|'||input||'|'||buy_price||'|'||sell_price||'|'||unit FROM product WHERE name = 'چای سبز'"));
        rowMenu(1);
        inDialog(R.id.lyt_edit);
        Activity edit = next();
        type(edit, SELL, "65000");
        tapText(edit.findViewById(R.id.lytAll), s(R.string.product_group));
        Activity pick = next();
        addGroup(pick, 0, "نوشیدنی");
        tap(pick, R.id.fab);
        back();
        tap(edit, R.id.fab);
        back();
        assertEquals("10|65000|&&1نوشیدنی", db("SELECT input||'|'||sell_price||'|'||gruop FROM product WHERE name = 'چای'"));
        // editing again, the picker starts from the product's group
        rowMenu(1);
        inDialog(R.id.lyt_edit);
        // Tapping the group's label on the edit form reopens the picker, which must show that
        // group already checked.
        tapText(next().findViewById(R.id.lytAll), "نوشیدنی");
        pick = next();
        assertTrue(((CompoundButton) text(pick.findViewById(R.id.lytAll), "نوشیدنی")).isChecked());
        back();
        back();
        rowMenu(1);
        inDialog(R.id.lyt_delet);
        inDialog(R.id.txtYes);
        assertEquals(s(R.string.product_removed), toast());
        assertEquals("چای سبز;", names());
        // Deleting only marks the row as removed, leaving it in the table while the list hides it.
        assertEquals("1", db("SELECT remove FROM product WHERE name = 'چای'"));
        // from its view screen: an edit, then a delete, show on the list on return
        tap(rows().get(0).findViewById(R.id.lytRoot));
        tap(next(), R.id.txtRight);
        inDialog(R.id.lyt_edit);
        edit = next();
        type(edit, NAME, "چای ترش");
        tap(edit, R.id.fab);
        back();
        back();
        assertEquals("چای ترش;", names());
        tap(rows().get(0).findViewById(R.id.lytRoot));
        tap(next(), R.id.txtRight);
        inDialog(R.id.lyt_delet);
        inDialog(R.id.txtYes);
        back();
        assertEquals("", names());
    }

    @Test
    public void viewProductAndFreeRowLimit() {
        for (int i = 1; i <= 6; i++) {
            // Premium is set again before each add so the four-product free limit does not stop
            // the six adds.
            app.main.PremiumStatus.setLocalPremium(list);
            addProduct("" + i, "کالا " + i, "" + (10 + i), "1000", "1500");
        }
        app.main.PremiumStatus.clearLocalPremium(list);
        tap(rows().get(0).findViewById(R.id.lytRoot));
        Activity view = next();
        String shown = texts(view.findViewById(R.id.lytAll));
        // Row 0 is the newest product, number 6: stock 10 + 6 = 16, shown with its unit, and the
        // sell price grouped as 1,500.
        assertTrue(shown, shown.contains("کالا 6") && shown.contains("16 عدد") && shown.contains("1,500"));
        back();
        // on the free plan only the first five rows open
        tap(rows().get(5).findViewById(R.id.lytRoot));
        assertEquals(s(R.string.please_login_title), inDialogText(R.id.txtTitle));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void shareProduct() throws Exception {
        long id = addProduct("9", "قهوه", "3", "100000", "150000");
        rowMenu(0);
        inDialog(R.id.lyt_share);
        inDialog(R.id.txtYes);
        // The share intent is sent later, so the scheduler is run before reading the started
        // activity.
        AppStart.idle(1500);
        // The started activity is a chooser, and the actual send intent is the one inside its
        // EXTRA_INTENT.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the labelled name, the code and the grouped price, with no label left
        // empty (": :").
        assertTrue(text, text.contains(s(R.string.product_title) + " : قهوه") && !text.contains(": :") && text.contains(": 9") && text.contains("150,000"));
        // with the product's picture on the phone, the picture goes with the text
        try (FileOutputStream out = new FileOutputStream(G.getInventoryDir() + "product_" + id + ".jpg")) {
            // A picture saved under the product's id in the inventory folder is the one the share
            // picks up.
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        rowMenu(0);
        inDialog(R.id.lyt_share);
        inDialog(R.id.txtYes);
        send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Once a picture exists, the share switches to a JPEG stream that still carries the text.
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null && send.getStringExtra(Intent.EXTRA_TEXT).contains("قهوه"));
    }
}

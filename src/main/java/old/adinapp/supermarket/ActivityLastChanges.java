/*
 * Builds one feed of recent additions, edits and removals across the store's tables and shows it
 * as a clickable list. reload clears the shared items list and hands a call to fillAdapter to a
 * BackgroundTaskRunner, with afterLoading set as its callback. fillAdapter queries each table,
 * turns every row into a ChangeItem and sorts all of them by timestamp, newest first.
 * ChangesAdapter binds rows from that same list and, on a click, uses the item's type string to
 * pick the detail screen to open. Loading starts from onCreate only if the storage permission
 * check passes, and again each time the user pulls to refresh.
 */
package old.adinapp.supermarket;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import app.fundacc.FundAccountHelper;
import app.main.BaseSupermarketActivity;
import old.adinapp.supermarket.back_from_sale.ActivityBackFromSale;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.cost.ActivityViewCost;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;
import old.adinapp.supermarket.customer.pay.ActivityViewCustomerPay;
import old.adinapp.supermarket.fund_acc.deposit.ActivityViewDeposit;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal;
import old.adinapp.supermarket.product.input.ActivityViewInput;
import old.adinapp.supermarket.product.output.ActivityViewOutput;
import old.adinapp.supermarket.product.product.ActivityViewProduct;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;
import old.adinapp.supermarket.seller.pay.ActivityViewSellerPay;
import old.adinapp.supermarket.seller.seller.ActivityViewSeller;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.ImageLoader;
import beltenor.custom_views.MyRecyclerView;

/**
 * The screen keeps no per-table state. Every reload rebuilds the whole feed from the database into
 * items, so a change made on another screen appears only after the next reload.
 */
public class ActivityLastChanges extends BaseSupermarketActivity {
    /**
     * Hidden during a load and shown again in afterLoading, so a half-filled list is never
     * visible.
     */
    MyRecyclerView recyclerView;
    /**
     * May be null-checked by the loading code, but onCreate uses it directly, so the layout must
     * contain R.id.swipe.
     */
    SwipeRefreshLayout swipeRefresh;

    /**
     * Created once in onCreate. It holds no data of its own and reads the outer items list on
     * every bind and count.
     */
    ChangesAdapter adapter;
    /**
     * Swapped in by fillAdapter on the UI thread and read by ChangesAdapter. reload clears it and
     * notifies the adapter before a new fill starts, so the adapter never reports rows left over
     * from an older load.
     */
    ArrayList<ChangeItem> items = new ArrayList<>();

    /**
     * One feed row, which can come from any source table. type selects the detail screen and the
     * image key, timestamp is the only sort key, and dateText is the display text made from a date
     * column.
     */
    static class ChangeItem {
        /**
         * Taken from the table's own <table>_id column, such as customer_id, not from the id
         * column used in the WHERE filter. Detail screens receive this value as their extra.
         */
        long id;
        /**
         * A string resource the adapter shows in the small label beside the image. Tables of the
         * same kind share one, for example both buy tables use R.string.buy2.
         */
        int titleRes;
        /**
         * title starts with the add, edit or remove string for the row. openItem later searches
         * this text to decide whether a row can be opened.
         */
        String title, type, imagePath, dateText;
        /**
         * The epoch value read from in5ert_date or last_edit_date, depending on the branch taken.
         * Only this field decides the feed order.
         */
        long timestamp;
    }

    /**
     * Sorts newest first by swapping the arguments to Long.compare. With a.timestamp = 100 and
     * b.timestamp = 200 the result is positive, so b (200) comes before a. Equal timestamps
     * compare as 0.
     */
    private static int compareItemsDesc(ChangeItem a, ChangeItem b) {
        return Long.compare(b.timestamp, a.timestamp);
    }

    // Runs on a background thread; collects changes from all tables, newest first, into its own
    // list and hands it to the adapter on the UI thread
    private void fillAdapter(String cusImgPath, String sellerImgPath, String prodImgPath, String costImgPath, String chequeImgPath, String fundAccImgPath) {
        ArrayList<ChangeItem> items = new ArrayList<>();
        // type, chequePrice and chPrice are used only by the cheque loop. They are declared here
        // and overwritten for each cheque row.
        Cursor cursor;
        int type;
        double chequePrice;
        String chPrice;

        // The same pattern repeats for every table. Rows with id at or below 0 are skipped. For
        // each row, remove == 1 takes priority. Otherwise, if in5ert_date and last_edit_date hold
        // the same text, the row has never been edited and is shown as new. Otherwise it is shown
        // as edited. For example, insert 1000 and last edit 1000 gives "new" with timestamp 1000,
        // and insert 1000 with last edit 1500 gives "edit" with timestamp 1500.
        cursor = G.getDatabase().rawQuery("SELECT * FROM customer " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            // The detail screen opened from this row is keyed by this id, so it must be the
            // table's own customer_id.
            item.id = AppUtils.getLongColumn(cursor, "customer_id");
            item.type = "customer";
            item.titleRes = R.string.user;
            // Builds the directory plus a type prefix plus the id plus .jpg. For example, customer
            // 7 gives customerDir + "customer_7.jpg". The adapter loads the image by the key
            // type_id instead.
            item.imagePath = cusImgPath + "customer_" + item.id + ".jpg";

            // Checked before the date comparison, so a removed row that was never edited is still
            // listed as a removal.
            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_customer) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                // A removal has no date column of its own, so the last edit time stands in as the
                // moment the row was removed.
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.add_new_customer) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_customer) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            // Rows are appended in table order. The query's ORDER BY in5ert_date only sets the
            // order before the final sort at the end of the method.
            items.add(item);
        }
        // Each cursor is closed before the variable is reassigned to the next query. Otherwise the
        // earlier cursor could no longer be reached to close it.
        cursor.close();

        // Customer purchases. The title shows the row's own name column, and the image path uses
        // the customer directory with the customer_buy_ prefix.
        cursor = G.getDatabase().rawQuery("SELECT * FROM customer_buy " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "customer_buy_id");
            item.titleRes = R.string.buy2;
            item.type = "customer_buy";
            // The prefix keeps purchase images apart from customer images in the same directory.
            // For example, customer 5 and purchase 5 map to customer_5.jpg and customer_buy_5.jpg.
            item.imagePath = cusImgPath + "customer_buy_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_customer_buy) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else {
                item.title = getString(R.string.edit_customer_buy) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Customer payments. They share the bank_card label resource with seller payments and
        // cheques, so only the title and type tell them apart.
        cursor = G.getDatabase().rawQuery("SELECT * FROM customer_pay " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "customer_pay_id");
            item.titleRes = R.string.bank_card;
            item.type = "customer_pay";
            item.imagePath = cusImgPath + "customer_pay_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_customer_pay) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.customer_new_pay) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_customer_pay) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Sellers are handled like customers but use the seller directory and the seller_id
        // column.
        cursor = G.getDatabase().rawQuery("SELECT * FROM seller " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "seller_id");
            item.titleRes = R.string.user;
            item.type = "seller";
            item.imagePath = sellerImgPath + "seller_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_seller) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.add_new_seller) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_seller) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Seller purchases. The type seller_buy sends a click to ActivityViewSellerBuy with the
        // seller_buy_id extra.
        cursor = G.getDatabase().rawQuery("SELECT * FROM seller_buy " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "seller_buy_id");
            item.titleRes = R.string.buy2;
            item.type = "seller_buy";
            item.imagePath = sellerImgPath + "seller_buy_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_seller_buy) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_seller_buy) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_seller_buy) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Seller payments. The new, edit and remove titles each use their own seller-payment
        // string.
        cursor = G.getDatabase().rawQuery("SELECT * FROM seller_pay " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "seller_pay_id");
            item.titleRes = R.string.bank_card;
            item.type = "seller_pay";
            item.imagePath = sellerImgPath + "seller_pay_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_seller_pay) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_pay_seller) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_seller_pay) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Products. Images come from the inventory directory returned for productImgPath in
        // reload.
        cursor = G.getDatabase().rawQuery("SELECT * FROM product " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "product_id");
            item.titleRes = R.string.box;
            item.type = "product";
            item.imagePath = prodImgPath + "product_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_product) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_product) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_product) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Stock input rows have no name column. The new and edit titles look up the product's name
        // from product_id through ProductUtils, once for each row.
        cursor = G.getDatabase().rawQuery("SELECT * FROM input " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "input_id");
            item.titleRes = R.string.ic_input;
            item.type = "input";
            item.imagePath = prodImgPath + "input_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_input) + " : " +
                        ProductUtils.getProductName(AppUtils.getLongColumn(cursor, "product_id"));
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_input) + " : " +
                        ProductUtils.getProductName(AppUtils.getLongColumn(cursor, "product_id"));
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_input) + " : " +
                        ProductUtils.getProductName(AppUtils.getLongColumn(cursor, "product_id"));
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Stock output rows use the same product_id lookup as input rows. Their images share the
        // inventory directory under the output_ prefix.
        cursor = G.getDatabase().rawQuery("SELECT * FROM output " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "output_id");
            item.titleRes = R.string.ic_output;
            item.type = "output";
            item.imagePath = prodImgPath + "output_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_output) + " : " +
                        ProductUtils.getProductName(AppUtils.getLongColumn(cursor, "product_id"));
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_output) + " : " +
                        ProductUtils.getProductName(AppUtils.getLongColumn(cursor, "product_id"));
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_output) + " : " +
                        ProductUtils.getProductName(AppUtils.getLongColumn(cursor, "product_id"));
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Cost rows are titled with their own name column and use the cost directory.
        cursor = G.getDatabase().rawQuery("SELECT * FROM cost " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "cost_id");
            item.titleRes = R.string.ic_costs;
            item.type = "cost";
            item.imagePath = costImgPath + "cost_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_cost) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_cost) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_cost) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Cheques have no name to show, so the title shows the formatted amount. Whether the row
        // is paid or received decides which amount label goes in front.
        cursor = G.getDatabase().rawQuery("SELECT * FROM cheque " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "cheque_id");
            item.titleRes = R.string.bank_card;
            item.type = "cheque";
            item.imagePath = chequeImgPath + "cheque_" + item.id + ".jpg";

            // remove, price and type are read once, before the branches, because the amount text
            // is needed by all three titles.
            int remove = AppUtils.getIntColumn(cursor, "remove");
            chequePrice = AppUtils.getDoubleColumn(cursor, "cheque_price");
            type = AppUtils.getIntColumn(cursor, "type");

            // type 2 is a paid cheque, anything else a received one
            if (type == 2)
                chPrice = getString(R.string.payment_amount) + " : " +
                        G.getNumberFormat().format(chequePrice) + " " + G.getCurrency();
            else
                chPrice = getString(R.string.recive_amount) + " : " +
                        G.getNumberFormat().format(chequePrice) + " " +
                        G.getCurrency();

            // Every branch adds the same chPrice text after its prefix, so an add, an edit and a
            // removal of one cheque show the same amount.
            if (remove == 1) {
                item.title = getString(R.string.remove_cheque) + " : " + chPrice;
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_cheque) + " : " + chPrice;
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_cheque) + " : " + chPrice;
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // fund_acc holds two kinds of rows told apart by type. This query takes only rows whose
        // type matches FundAccountHelper.FUND_TYPE, and the constant is pasted into the SQL text
        // directly.
        cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc " +
                " WHERE id > 0  AND type = " + FundAccountHelper.FUND_TYPE + " ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "fund_acc_id");
            item.titleRes = R.string.ic_fund;
            // Fund and account rows share the type fund_acc, so a click on either goes through
            // FundAccountHelper.openDetails. Only titleRes and the title strings differ.
            item.type = "fund_acc";
            item.imagePath = fundAccImgPath + "fund_acc_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_fund) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_fund) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_fund) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // This is the second pass over fund_acc, taking only ACCOUNT_TYPE rows. Rows whose type is
        // neither constant never reach the feed.
        cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc " +
                " WHERE id > 0  AND type = " + FundAccountHelper.ACCOUNT_TYPE + " ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "fund_acc_id");
            // ic_account here, against ic_fund in the pass above, is what gives the two kinds of
            // fund_acc row different labels.
            item.titleRes = R.string.ic_account;
            item.type = "fund_acc";
            item.imagePath = fundAccImgPath + "fund_acc_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_account) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_Account) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_account) + " : " +
                        AppUtils.getStringColumn(cursor, "name");
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Deposits are titled with the name FundAccountHelper gives for the row's fund_acc_id, not
        // with a name column of their own.
        cursor = G.getDatabase().rawQuery("SELECT * FROM deposit " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "deposit_id");
            item.titleRes = R.string.ic_deposit;
            item.type = "deposit";
            item.imagePath = fundAccImgPath + "deposit_" + item.id + ".jpg";

            // The helper is called once for each deposit row, before the branch, and its result is
            // shared by all three titles.
            int remove = AppUtils.getIntColumn(cursor, "remove");
            String fundName = FundAccountHelper.getTypeName(
                    AppUtils.getLongColumn(cursor, "fund_acc_id"));

            if (remove == 1) {
                item.title = getString(R.string.remove_deposit) + " : " + fundName;
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_deposit) + " : " + fundName;
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_deposit) + " : " + fundName;
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Withdrawals mirror deposits, but the helper is called inside whichever branch runs. Each
        // row still calls it exactly once.
        cursor = G.getDatabase().rawQuery("SELECT * FROM withdrawal " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            item.id = AppUtils.getLongColumn(cursor, "withdrawal_id");
            item.titleRes = R.string.ic_withdrawal;
            item.type = "withdrawal";
            item.imagePath = fundAccImgPath + "withdrawal_" + item.id + ".jpg";

            // Read before the branches so the id is taken from the cursor only once for each row.
            int remove = AppUtils.getIntColumn(cursor, "remove");
            long fundAccId = AppUtils.getLongColumn(cursor, "fund_acc_id");

            if (remove == 1) {
                item.title = getString(R.string.remove_withdrawal) + " : " +
                        FundAccountHelper.getTypeName(fundAccId);
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_withdrawal) + " : " +
                        FundAccountHelper.getTypeName(fundAccId);
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_withdrawal) + " : " +
                        FundAccountHelper.getTypeName(fundAccId);
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // Product returns are titled by passing the product_id column as text to
        // ProductUtils.getProductNameById.
        cursor = G.getDatabase().rawQuery("SELECT * FROM back_from_sale " +
                " WHERE id > 0 ORDER BY in5ert_date desc ", null);

        while (cursor.moveToNext()) {
            ChangeItem item = new ChangeItem();
            // openItem passes this value under the key back_from_sell_id, which differs from the
            // type string back_from_sale.
            item.id = AppUtils.getLongColumn(cursor, "back_from_sale_id");
            item.titleRes = R.string.ic_back_from_sell;
            item.type = "back_from_sale";
            item.imagePath = fundAccImgPath + "back_from_sale_" + item.id + ".jpg";

            if (AppUtils.getIntColumn(cursor, "remove") == 1) {
                item.title = getString(R.string.remove_back_from_sell) + " : " +
                        ProductUtils.getProductNameById(AppUtils.getStringColumn(cursor, "product_id"));
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            } else if (AppUtils.getStringColumn(cursor, "in5ert_date")
                    .equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                item.title = getString(R.string.new_back_from_sell) + " : " +
                        ProductUtils.getProductNameById(AppUtils.getStringColumn(cursor, "product_id"));
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "in5ert_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "in5ert_date");
            } else {
                item.title = getString(R.string.edit_back_from_sell) + " : " +
                        ProductUtils.getProductNameById(AppUtils.getStringColumn(cursor, "product_id"));
                item.dateText = AppUtils.getTimeAgo(
                        AppUtils.getLongColumn(cursor, "last_edit_date"));
                item.timestamp = AppUtils.getLongColumn(cursor, "last_edit_date");
            }

            items.add(item);
        }
        cursor.close();

        // This is the only ordering that reaches the screen. The sort is stable, so rows with
        // equal timestamps keep their append order: by table first, then by in5ert_date descending
        // within a table. For example, a customer and a product both at 1000 keep the customer
        // first.
        Collections.sort(items, ActivityLastChanges::compareItemsDesc);
        runOnUiThread(() -> { this.items.clear(); this.items.addAll(items); adapter.notifyDataSetChanged(); });
    }

    /**
     * The callback given to BackgroundTaskRunner in reload, run after fillAdapter returns. It
     * stops the refresh spinner, shows the list again and issues one notifyDataSetChanged for the
     * whole rebuilt list.
     */
    private void afterLoading() {
        if (swipeRefresh != null)
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

        // This undoes the INVISIBLE set at the start of reload, so the list reappears only once
        // items is complete and sorted.
        recyclerView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The base class runs its own setup before this screen's layout and views are set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recycle_view);

        // title is a field of the base activity. It is set here only, before any loading starts.
        title = getString(R.string.last_changes);

        swipeRefresh = findViewById(R.id.swipe);
        recyclerView = findViewById(R.id.recycler_view);
        // Fixed size is declared because adding or removing rows is not meant to change the
        // RecyclerView's own bounds.
        recyclerView.setHasFixedSize(true);

        WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(wrapContentLinearLayoutManager);

        // The adapter is attached before the permission check. If permission is refused, the list
        // stays attached but empty and no load ever starts.
        adapter = new ChangesAdapter();
        recyclerView.setAdapter(adapter);

        // If permission is missing, onCreate returns early, so the refresh listener is never set
        // and reload is never called. That leaves the screen empty until it is created again.
        boolean allow = AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode);
        if (!allow)
            return;

        swipeRefresh.setEnabled(true);
        // A pull gesture calls reload directly. The spinner is then already running, which is why
        // reload checks isRefreshing before starting it.
        swipeRefresh.setOnRefreshListener(this::reload);

        reload();
    }

    /**
     * Must run on the thread that owns the views, because it hides the list and notifies the
     * adapter before starting the background fill. Calling it again rebuilds the feed from
     * scratch.
     */
    void reload() {
        recyclerView.setVisibility(View.INVISIBLE);

        // Clearing and notifying before the task starts keeps the adapter's count in step with the
        // emptied list while fillAdapter builds the new one.
        items.clear();
        adapter.notifyDataSetChanged();

        // The spinner is started only when it is not already running. A pull gesture has already
        // started it, so only the first load from onCreate turns it on here.
        if (swipeRefresh != null && !swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(true);

        // All directory paths are read here, on the calling thread, and passed into fillAdapter as
        // arguments. The background code then only builds strings from them.
        String customerImgPath = G.getCustomerDir();
        String sellerImgPath = G.getSellerDir();
        String productImgPath = G.getInventoryDir();
        String fundAccImgPath = G.getFundDir();
        String costImgPath = G.getCostDir();
        String chequeImgPath = G.getChequeDir();

        // The argument order follows fillAdapter's signature (customer, seller, product, cost,
        // cheque, fund). This differs from the order of the locals above, so the order must be
        // checked whenever the list changes.
        new BackgroundTaskRunner(() -> fillAdapter(customerImgPath, sellerImgPath, productImgPath, costImgPath, chequeImgPath, fundAccImgPath),
                getActivity()).setCallback(this::afterLoading);
    }

    /**
     * Inner, not static, so it can read the outer items list and call getString, startActivity and
     * getActivity directly.
     */
    public class ChangesAdapter extends RecyclerView.Adapter<ChangesAdapter.ChangeViewHolder> {

        /**
         * Holds the views of one single_last_change row, looked up once when the holder is
         * created.
         */
        class ChangeViewHolder extends RecyclerView.ViewHolder {
            LinearLayout root;
            TextView title, date;
            CircleImageView image;
            TextView imageLabel;

            ChangeViewHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.lytRoot);
                title = itemView.findViewById(R.id.txtTitle);
                date = itemView.findViewById(R.id.txtDate);
                image = itemView.findViewById(R.id.img);
                imageLabel = itemView.findViewById(R.id.txtImg);
                // Fonts are applied once when the holder is created, not on each bind, because the
                // row's views are reused as the list scrolls.
                AppUtils.applyFontsRecursive(root);
            }
        }

        // Opens the detail screen of the item unless it was removed
        private void openItem(ChangeItem item, View v) {
            // Dispatch uses the type strings set in fillAdapter, so a new type added there needs a
            // matching case here or its rows do nothing when clicked. Every case first checks
            // whether the title contains the R.string.remove text, so removed rows, and any row
            // whose name contains that text, never open.
            switch (item.type) {
                case "customer":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewCustomer.class);
                        // Each detail screen receives the row's own id under its own extra key, as
                        // a long.
                        i.putExtra("customer_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "customer_buy":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewCustomerBuy.class);
                        i.putExtra("customer_buy_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "customer_pay":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewCustomerPay.class);
                        i.putExtra("customer_pay_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "seller":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewSeller.class);
                        i.putExtra("seller_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "seller_buy":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewSellerBuy.class);
                        i.putExtra("seller_buy_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "seller_pay":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewSellerPay.class);
                        i.putExtra("seller_pay_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "product":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewProduct.class);
                        i.putExtra("product_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "input":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewInput.class);
                        i.putExtra("input_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "output":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewOutput.class);
                        i.putExtra("output_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "cost":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewCost.class);
                        i.putExtra("cost_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "cheque":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewCheque.class);
                        i.putExtra("cheque_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "fund_acc":
                    // Both the fund and the account passes land in this case, and the helper
                    // chooses the screen from the id alone.
                    if (!item.title.contains(getString(R.string.remove)))
                        FundAccountHelper.openDetails(getActivity(), item.id);
                    break;
                case "deposit":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewDeposit.class);
                        i.putExtra("deposit_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "withdrawal":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityViewWithdrawal.class);
                        i.putExtra("withdrawal_id", item.id);
                        startActivity(i);
                    }
                    break;
                case "back_from_sale":
                    if (!item.title.contains(getString(R.string.remove))) {
                        Intent i = new Intent(getActivity(), ActivityBackFromSale.class);
                        // The extra key is back_from_sell_id, not back_from_sale_id, and it must
                        // match what ActivityBackFromSale reads.
                        i.putExtra("back_from_sell_id", item.id);
                        startActivity(i);
                    }
                    break;
            }
        }

        @Override
        public void onBindViewHolder(final ChangeViewHolder holder, int position) {
            // Reads the shared list by position, so items must not change without a notify call.
            // reload and afterLoading provide those calls.
            ChangeItem item = items.get(position);

            holder.title.setText(item.title);
            holder.date.setText(item.dateText);
            // titleRes is a resource id, so this uses the setText overload that takes a string
            // resource.
            holder.imageLabel.setText(item.titleRes);
            // A recycled holder may still show the previous row's picture. Clearing it first means
            // the old image never stays while the new one loads.
            holder.image.setImageBitmap(null);

            // The image key is type + "_" + id, for example "cheque_12". The row's timestamp is
            // passed along with it.
            new ImageLoader().loadImage(getActivity(), item.type + "_" + item.id, holder.image, item.timestamp);

            // A new listener is set on every bind and captures this bind's item. A recycled row
            // therefore always opens the item it currently shows.
            holder.root.setOnClickListener(v -> openItem(item, v));
        }

        @Override
        public ChangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is inflated with the parent but not attached to it (false), because
            // RecyclerView attaches item views itself.
            View view = LayoutInflater.from(ActivityLastChanges.this)
                    .inflate(R.layout.single_last_change, parent, false);
            return new ChangeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // The count is the live size of the shared list. It is 0 right after reload clears it
            // and stays 0 until afterLoading notifies the adapter.
            return items.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            // Adds nothing beyond the RecyclerView.Adapter default.
            super.onAttachedToRecyclerView(recyclerView);
        }
    }

}

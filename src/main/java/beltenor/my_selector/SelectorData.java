/*
 * Builds the rows of the selection list from the database for products, customers, sellers and two
 * kinds of fund accounts. Each row holds an id, an HTML title, an optional subtitle and an image
 * timestamp; product rows also hold a sort amount. Results are kept in static lists shared by all
 * instances, and the clear methods set those lists to null. Only the product loader reuses its
 * list, returning it while it is non-null and non-empty; the other loaders rebuild theirs from a
 * fresh query on each call.
 */
package beltenor.my_selector;

import android.database.Cursor;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import app.account.AccountManager;
import app.fundacc.FundAccountHelper;
import app.main.OptionStore;
import permission.PermissionFlags;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.category.CategoryDao;

import beltenor.AppUtils;

public class SelectorData
{

    /**
     * Starts empty, so the first loadProducts call queries; clearProducts sets it to null, which
     * also forces a query on the next call.
     */
    static ArrayList<ActivitySelectList.SelectItem> productCache = new ArrayList<>();

    static ArrayList<ActivitySelectList.SelectItem> customerCache = new ArrayList<>();

    static ArrayList<ActivitySelectList.SelectItem> sellerCache = new ArrayList<>();

    static ArrayList<ActivitySelectList.SelectItem> bankAccountCache = new ArrayList<>();

    static ArrayList<ActivitySelectList.SelectItem> cashAccountCache = new ArrayList<>();

    /**
     * After this, products are queried again on the next load; the other loaders query every time
     * regardless.
     */
    public static void clearAll()
    {
        clearProducts();
        clearBankAccounts();
        clearCashAccounts();
        clearCustomers();
        clearSellers();
    }

    /**
     * The arguments are swapped in the compare so larger amounts sort first; amounts 5, -2 and 8
     * end up as 8, 5, -2.
     */
    private static int compareByAmountDesc(ActivitySelectList.SelectItem a, ActivitySelectList.SelectItem b) {

        return Double.compare(b.amount, a.amount);
    }


    public static void clearCashAccounts()
    {

        cashAccountCache = null;
    }


    public static void clearBankAccounts()
    {

        bankAccountCache = null;
    }

    public static void clearCustomers()
    {

        customerCache = null;
    }



    public static void clearSellers()
    {

        sellerCache = null;
    }

    public static void clearProducts()
    {

        productCache = null;
    }







    /**
     * Lists the non-removed fund accounts of type FundAccountHelper.ACCOUNT_TYPE, each titled with
     * its name and balance.
     */
    ArrayList<ActivitySelectList.SelectItem> loadCashAccounts()
    {

        cashAccountCache = null;

        cashAccountCache = new ArrayList<>();

        String query = "SELECT * FROM fund_acc WHERE remove = 0 AND type = " + FundAccountHelper.ACCOUNT_TYPE;

        Cursor res = G.getDatabase().rawQuery(query,null);

        while (res.moveToNext())
        {

            ActivitySelectList.SelectItem selectItem = new ActivitySelectList.SelectItem();

            selectItem.itemId = AppUtils.getLongColumn(res,"fund_acc_id");

            // Rows whose id reads as 0 are left out of the list.
            if(selectItem.itemId == 0) continue;

            selectItem.title = AppUtils.boldHtml(AppUtils.getStringColumn(res,"name"));

            double deposit = AppUtils.getDoubleColumn(res,"deposit");
            double withdrawal = AppUtils.getDoubleColumn(res,"withdrawal");
            // Balance is deposit minus withdrawal through addDecimals; deposit 500 and withdrawal
            // 120 give 380, shown with the app's number format and currency.
            double x = AppUtils.addDecimals(deposit,-withdrawal);

            selectItem.title +=  " " + G.getAppContext().getString(R.string.balance) + " ( "  + G.getNumberFormat().format(x) + " " + G.getCurrency() + ")";

            selectItem.imageTimestamp = AppUtils.getLongColumn(res,"last_edit_date");

            cashAccountCache.add(selectItem);

        }

        res.close();


        return cashAccountCache;
    }


    /**
     * Rebuilds the customer list from every non-removed row; the subtitle joins address and phone
     * with a space.
     */
    ArrayList<ActivitySelectList.SelectItem> loadCustomers()
    {

        customerCache = null;

        customerCache = new ArrayList<>();

        String query = "SELECT * FROM customer WHERE remove = 0;";

        Cursor res = G.getDatabase().rawQuery(query,null);


        while (res.moveToNext())
        {

            ActivitySelectList.SelectItem selectItem = new ActivitySelectList.SelectItem();

            selectItem.itemId = AppUtils.getLongColumn(res,"customer_id");

            if(selectItem.itemId == 0) continue;

            selectItem.title = AppUtils.boldHtml(AppUtils.getStringColumn(res,"name"));


            selectItem.subtitle = AppUtils.getStringColumn(res,"address") + " " +
                    AppUtils.getStringColumn(res,"phone");

            selectItem.imageTimestamp = AppUtils.getLongColumn(res,"last_edit_date");

            customerCache.add(selectItem);

        }

        res.close();


        return customerCache;
    }


    /**
     * Same as loadCashAccounts but for type FundAccountHelper.FUND_TYPE, with the results going to
     * bankAccountCache.
     */
    ArrayList<ActivitySelectList.SelectItem> loadBankAccounts()
    {

        bankAccountCache = null;

        bankAccountCache = new ArrayList<>();

        String query = "SELECT * FROM fund_acc WHERE remove = 0 AND type = " + FundAccountHelper.FUND_TYPE;

        Cursor res = G.getDatabase().rawQuery(query,null);

        while (res.moveToNext())
        {

            ActivitySelectList.SelectItem selectItem = new ActivitySelectList.SelectItem();

            selectItem.itemId = AppUtils.getLongColumn(res,"fund_acc_id");

            if(selectItem.itemId == 0) continue;

            selectItem.title = AppUtils.boldHtml(AppUtils.getStringColumn(res,"name"));

            double deposit = AppUtils.getDoubleColumn(res,"deposit");
            double withdrawal = AppUtils.getDoubleColumn(res,"withdrawal");
            double x = AppUtils.addDecimals(deposit,-withdrawal);

            selectItem.title +=  " " + G.getAppContext().getString(R.string.balance) +" ( "  + G.getNumberFormat().format(x) + " " + G.getCurrency() + ")";

            selectItem.imageTimestamp = AppUtils.getLongColumn(res,"last_edit_date");

            bankAccountCache.add(selectItem);

        }

        res.close();


        return bankAccountCache;
    }


    /**
     * The inventory flag and the sort option are read before the cache check but only used while
     * rows are built and sorted, so a cached list keeps the formatting and order it was built
     * with.
     */
    public ArrayList<ActivitySelectList.SelectItem> loadProducts()
    {

        // Stock lines are shown unless the user is a marketer whose inventory permission state is
        // DENIED.
        boolean inventory = true;

        if(AccountManager.isMarketer(G.getAppContext()))
        {

            if(PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_INVENTORY) == PermissionFlags.DENIED)
            {

                inventory = false;
            }
        }


        // Defaults to "inventory" when nothing is stored, so products are ordered by stock unless
        // another value has been saved.
        String sortProduct = OptionStore.readString(OptionStore.activitySelectListProductKey,"inventory");

        // An empty cache counts as missing, so a table with no products is queried on every call.
        if(productCache != null && productCache.size() != 0) return productCache;

        productCache = new ArrayList<>();



        // Rows come back ordered by name; that order is kept unless the stock sort below replaces
        // it.
        String query = "SELECT " +
                "product_id , " +
                "name , " +
                "input , " +
                "sell_price , " +
                "output , " +
                "product_code , " +
                "gruop , " +
                "last_edit_date , " +
                "unit " +
                "FROM product WHERE remove = 0 " +
                "ORDER BY name;";

        Cursor res = G.getDatabase().rawQuery(query,null);


        while (res.moveToNext())
        {

            ActivitySelectList.SelectItem selectItem = new ActivitySelectList.SelectItem();

            selectItem.itemId = AppUtils.getLongColumn(res,"product_id");

            if(selectItem.itemId == 0) continue;

            selectItem.title = AppUtils.boldHtml(AppUtils.getStringColumn(res,"name"));


            selectItem.subtitle = CategoryDao.toDisplayText(AppUtils.getStringColumn(res,"gruop")) + " " +
                    AppUtils.getStringColumn(res,"product_code") ;


            double inputQuantity = AppUtils.getDoubleColumn(res,"input");

            double outputQuantity = AppUtils.getDoubleColumn(res,"output");

            // Remaining stock is input minus output; input 10 and output 12 give -2.
            double remainQuantity = AppUtils.addDecimals(inputQuantity,-outputQuantity);


            if(inventory)
            {

                // Zero or more prints an inventory line; below zero prints the deficit label with
                // the absolute value styled, so -2 shows as 2.
                if(remainQuantity >= 0)
                {

                    selectItem.title +=  "<br>" + G.getAppContext().getString(R.string.inventory) + " ( "  + G.getNumberFormat().format(remainQuantity)
                            + " " + AppUtils.getStringColumn(res,"unit") + ")  | " ;

                } else
                {

                    selectItem.title +=  "<br>" + G.getAppContext().getString(R.string.deficit) + " ( "  + AppUtils.styleHtml
                            (G.getNumberFormat().format(Math.abs(remainQuantity)),false,true)
                            + " " + AppUtils.getStringColumn(res,"unit") + ")  | " ;

                }
            }


            double sel_price = AppUtils.getDoubleColumn(res,"sell_price");
            // The sell price line is added whether or not stock is shown.
            selectItem.title +=  "<small>" + G.getAppContext().getString(R.string.sell_price)  + " : "
                    + G.getNumberFormat().format(sel_price) + " " + G.getCurrency() + "</small>";



            // Kept as the raw remainder, negative values included, so items in deficit sort after
            // every item in stock.
            selectItem.amount = remainQuantity;
            selectItem.imageTimestamp = AppUtils.getLongColumn(res,"last_edit_date");

            productCache.add(selectItem);

        }

        res.close();



        // highest remaining quantity first
        if(sortProduct.equals("inventory"))
        {

            Collections.sort(productCache, (a, b) -> compareByAmountDesc(a,b));
        }


        return productCache;
    }


    /**
     * Rebuilds the seller list the same way loadCustomers does, from the seller table.
     */
    ArrayList<ActivitySelectList.SelectItem> loadSellers()
    {

        sellerCache = null;

        sellerCache = new ArrayList<>();

        String query = "SELECT * FROM seller WHERE remove = 0;";

        Cursor res = G.getDatabase().rawQuery(query,null);


        while (res.moveToNext())
        {

            ActivitySelectList.SelectItem selectItem = new ActivitySelectList.SelectItem();

            selectItem.itemId = AppUtils.getLongColumn(res,"seller_id");

            if(selectItem.itemId == 0) continue;

            selectItem.title = AppUtils.boldHtml(AppUtils.getStringColumn(res,"name"));


            selectItem.subtitle = AppUtils.getStringColumn(res,"address") + " " +
                    AppUtils.getStringColumn(res,"phone");

            selectItem.imageTimestamp = AppUtils.getLongColumn(res,"last_edit_date");

            sellerCache.add(selectItem);

        }

        res.close();


        return sellerCache;
    }




}

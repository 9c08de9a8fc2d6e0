/*
 * Lists one customer's undeleted purchases, newest first, in a RecyclerView. onCreate reads the
 * customer from the launching Intent and sets up the list. Each onResume that passes the storage
 * permission check calls loadBuys, which reads customer_buy rows, works out each row's debt and
 * sort key, filters by the marketer's permission level and refills the shared buys list.
 * BuyListAdapter renders buys by position, and its rows open the purchase view, a share popup or
 * the invoice screen for that purchase's id.
 */
package old.adinapp.supermarket.customer.buy;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.invoice.ActivityAddInvoiceInfo;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.SharePopup;

import permission.PermissionFlags;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.AppUtils;
import beltenor.ImageLoader;

public class ActivityCustomerBuyList extends BaseSupermarketActivity {

    MyRecyclerView buyList;
    BuyListAdapter adapter;
    /**
     * Shared between loadBuys, which rebuilds it, and BuyListAdapter, which reads it by position,
     * so every change to it must be followed by notifyDataSetChanged.
     */
    ArrayList<BuyRecord> buys = new ArrayList<>();
    /**
     * Zero means no customer_id extra was supplied, and onCreate then closes the screen.
     */
    long customerId;
    String customerName;


    /**
     * The arguments are passed to Long.compare in reverse so the larger timestamp sorts first,
     * e.g. a record with 900 comes before one with 500; Long.compare also avoids the overflow a
     * subtraction could hit.
     */
    private static int compareByTimeDesc(BuyRecord first, BuyRecord second) {
        return Long.compare(second.timestamp, first.timestamp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        customerName = getIntent().getStringExtra("customer_name");
        if (customerName != null) {
            title = getString(R.string.buy_of) + " \"" + customerName + "\"";
        } else {
            title = getString(R.string.buyed_product_list);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);

        // گرفتن ID مشتری از Intent
        customerId = getIntent().getLongExtra("customer_id", 0);

        // Calling finish() inside onCreate makes Android skip onStart and onResume, so loadBuys
        // never runs against the adapter that this early return leaves null.
        if (customerId == 0) {
            AppUtils.showToastRes(R.string.customer_not_found);
            finish();
            return;
        }
        buyList = (MyRecyclerView) findViewById(R.id.recycler_view);
        buyList.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new WrapContentLinearLayoutManager(this);
        buyList.setLayoutManager(mLayoutManager);
        adapter = new BuyListAdapter();
        buyList.setAdapter(adapter);
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so returning from the purchase or invoice screen
        // shows fresh data; if the permission check fails, the list is left as it was, which is
        // empty on first open.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            loadBuys();
        }
    }

    /**
     * Rebuilds buys from scratch on the main thread. It clears and notifies first so the
     * RecyclerView never binds stale positions, then reads, filters and sorts all rows, and
     * notifies once more at the end.
     */
    void loadBuys() {
        buys.clear();
        adapter.notifyDataSetChanged();

        // گرفتن نام کاربر جاری برای فیلتر
        String userName = AccountManager.getUserName(getActivity());

        // فقط خریدهایی که remove=0 هستند (حذف‌نشده)
        String query = "select * from customer_buy " +
                "WHERE " +
                " remove = 0 " +
                " AND customer_id = " + customerId;
        // Only rows with remove = 0 for this customer are read; if none match, the loop does not
        // run and the list stays empty.
        Cursor result = G.getDatabase().rawQuery(query, null);

        while (result.moveToNext()) {
            BuyRecord buy = new BuyRecord();
            buy.customerBuyId = AppUtils.getLongColumn(result, "customer_buy_id");
            buy.shoppingList = AppUtils.getStringColumn(result, "customer_shoping_list");
            buy.buyDate = AppUtils.getStringColumn(result, "customer_buy_date");
            buy.buyTime = AppUtils.getStringColumn(result, "customer_buy_time");
            buy.buyAmount = AppUtils.getDoubleColumn(result, "buy");
            buy.payAmount = AppUtils.getDoubleColumn(result, "pay");
            buy.offAmount = AppUtils.getDoubleColumn(result, "offs");
            buy.lastEditDate = AppUtils.getLongColumn(result, "last_edit_date");
            String cheque = AppUtils.getStringColumn(result, "cheque");
            // Debt is buy minus pay, discount and the row's cheque total. For example, buy 1000,
            // pay 600, offs 100 and cheques 200 give 100 owed, while pay 900 gives -200, which the
            // adapter shows as the customer's credit.
            double chequeAmount = ChequeDao.getTotalPrice(cheque);
            // محاسبه مبلغ بدهی
            buy.debtAmount = AppUtils.addFourDecimals(buy.buyAmount, -buy.payAmount, -buy.offAmount, -chequeAmount);

            // تاریخ و زمان به digits برای محاسبه timestamp
            String dateDigits = buy.buyDate;
            String timeDigits = buy.buyTime;
            // The date text followed by the time text gives the number used only for ordering;
            // rows with equal values keep their query order because Collections.sort is stable.
            buy.timestamp = AppUtils.parseDigitsLong(dateDigits + timeDigits);

            // فیلتر سطح دسترسی
            if (AccountManager.isMarketer(getActivity())) {
                // A marketer with GRANTED sees every buy, and one with OWN sees only buys whose
                // insert_by_user matches the current user. Any other level sees none.
                // Non-marketers always see every buy.
                if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER_BUY) == PermissionFlags.GRANTED) {
                    buys.add(buy);
                } else if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER_BUY) == PermissionFlags.OWN) {
                    // The creator name is read from the current cursor row, so this check has to
                    // happen before moveToNext advances the cursor.
                    if (userName.equals(AppUtils.getStringColumn(result, "insert_by_user"))) {
                        buys.add(buy);
                    }
                }
            } else {
                buys.add(buy);
            }
        }
        result.close();

        // مرتب کردن: جدیدترین بالاترین
        java.util.Collections.sort(buys, (o1, o2) -> compareByTimeDesc(o1, o2));

        // This second notification makes the adapter re-read the now sorted list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Plain holder for one customer_buy row plus two derived values: debtAmount, where positive
     * means the customer owes and negative means credit, and timestamp, the sort key.
     */
    static class BuyRecord {
        long customerBuyId;
        String shoppingList;
        String buyDate;
        String buyTime;
        double buyAmount;
        double payAmount;
        double offAmount;
        double debtAmount;
        /**
         * Passed to ImageLoader together with the id-based image key when the row image is loaded.
         */
        long lastEditDate;
        long timestamp; // برای مرتب‌سازی
    }

    public class BuyListAdapter extends RecyclerView.Adapter<BuyListAdapter.BuyViewHolder> {

        public BuyListAdapter() {
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public BuyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ActivityCustomerBuyList.this).inflate(R.layout.customer_buy_list_single, parent, false);
            BuyViewHolder buyViewHolder = new BuyViewHolder(v);
            return buyViewHolder;
        }

        @Override
        public void onBindViewHolder(BuyViewHolder holder, int position) {
            // position indexes the sorted buys list, so row numbers run 1, 2, 3 starting from the
            // newest purchase.
            BuyRecord buy = buys.get(position);

            holder.txtRow.setText(String.valueOf(position + 1));

            holder.txtShopList.setText(AppUtils.formatNumbersList(buy.shoppingList));

            // نمایش تاریخ و زمان
            if (buy.buyDate.length() > 0) {
                // An empty date hides the date line entirely; otherwise the date and time are
                // shown in Persian digits.
                holder.txtDate.setText(getString(R.string.date) + ": " + AppUtils.toPersianDigits(buy.buyDate) + " " + getString(R.string.hour) + " : " + AppUtils.toPersianDigits(buy.buyTime));
                holder.txtDate.setVisibility(View.VISIBLE);
            } else {
                holder.txtDate.setVisibility(View.GONE);
            }

            // نمایش مبلغ خرید و بدهی
            String msg = getString(R.string.buy_amount) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(buy.buyAmount)) + " " + G.getCurrency() + "<br>";
            // Zero debt falls into the else branch and is shown as a debt of 0. A negative debt is
            // negated so credit always prints as a positive red amount, e.g. -200 shows as 200.
            if (buy.debtAmount < 0) {
                // بستانکار
                holder.txtDebit.setText(Html.fromHtml(msg + getString(R.string.talabe_moshtari) + "<font color='#EE2222'><b>" + G.getNumberFormat().format(-buy.debtAmount) + "</b></font> " + G.getCurrency()));
            } else {
                // بدهکار
                holder.txtDebit.setText(Html.fromHtml(msg + getString(R.string.debt_from_this_buy) + ": " + "<b>" + G.getNumberFormat().format(buy.debtAmount) + "</b> " + G.getCurrency()));
            }

            // بارگذاری تصویر
            holder.imgImg.setImageBitmap(null);
            // The bitmap is cleared just above because holders are recycled; without that, a
            // previous row's image could stay visible until this row's image arrives.
            holder.txtImg.setText(getText(R.string.ic_buy));
            // The image key is "customer_buy_" plus the purchase id, e.g. customer_buy_42, with
            // lastEditDate passed alongside it.
            new ImageLoader().loadImage(getActivity(), "customer_buy_" + buy.customerBuyId, holder.imgImg, buy.lastEditDate);

            // کلیک روی آیتم - باز کردن ActivityViewCustomerBuy
            holder.lytRoot.setOnClickListener((View view) -> {
                // Listeners are reassigned on every bind and capture this position's buy, so a
                // recycled holder always opens the purchase it currently shows.
                Intent intent = new Intent(getActivity(), ActivityViewCustomerBuy.class);
                intent.putExtra("customer_buy_id", buy.customerBuyId);
                startActivity(intent);
            });

            // دکمه اشتراک‌گذاری پنهان
            holder.txtShare.setVisibility(View.GONE);

            // کلیک روی ارسال SMS
            holder.txtSms.setOnClickListener((View view) -> {
                // Both ids are passed to the share popup as strings.
                new SharePopup(getActivity()).showCustomerBuyPopup(
                        customerId + "",
                        buy.customerBuyId + "",
                        1);
            });

            // نمایش دکمه فاکتور
            holder.txtInvoice.setVisibility(View.VISIBLE);

            // کلیک روی دکمه فاکتور - باز کردن صفحه ایجاد فاکتور
            holder.txtInvoice.setOnClickListener((View view) -> {
                // The invoice screen receives the same customer_buy_id extra as the purchase view.
                Intent intent = new Intent(getActivity(), ActivityAddInvoiceInfo.class);
                intent.putExtra("customer_buy_id", buy.customerBuyId);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            // The count comes straight from buys, which is why every change to that list is paired
            // with notifyDataSetChanged.
            return buys.size();
        }

        /**
         * Looks up the row's views once, when the holder is created. Fonts are applied here rather
         * than in onBindViewHolder, so each recycled row is styled only once.
         */
        class BuyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout lytRoot;
            TextView txtShopList;
            TextView txtDate;
            TextView txtDebit;
            de.hdodenhof.circleimageview.CircleImageView imgImg;
            TextView txtImg;
            TextView txtSms;
            TextView txtShare;
            TextView txtRow;
            TextView txtInvoice;

            BuyViewHolder(View itemView) {
                super(itemView);

                lytRoot = (LinearLayout) itemView.findViewById(R.id.lytRoot);
                txtShopList = (TextView) itemView.findViewById(R.id.txtShopList);
                txtDate = (TextView) itemView.findViewById(R.id.txtDate);
                txtDebit = (TextView) itemView.findViewById(R.id.txtDebit);
                imgImg = (de.hdodenhof.circleimageview.CircleImageView) itemView.findViewById(R.id.img);
                txtImg = (TextView) itemView.findViewById(R.id.txtImg);
                txtSms = (TextView) itemView.findViewById(R.id.txtSms);
                txtShare = (TextView) itemView.findViewById(R.id.txtShare);
                txtInvoice = (TextView) itemView.findViewById(R.id.txtInvoice);
                txtRow = (TextView) itemView.findViewById(R.id.txtRow);

                // نمایش شماره ردیف
                txtRow.setVisibility(View.VISIBLE);

                AppUtils.applyFontsRecursive(lytRoot);

            }
        }
    }

}

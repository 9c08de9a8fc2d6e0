/*
 * Lists the stock inputs recorded for one product, newest first, in a RecyclerView. onCreate reads
 * the product id and name from the intent, sends marketers without inventory permission back, sets
 * up the adapter and loads the product's unit. On every resume where the storage permission check
 * passes, loadInputs rereads the input table, sorts the rows into allInputs and copies them into
 * shownInputs, which the adapter reads. Tapping a row opens ActivityViewInput for that input, and
 * the fab opens ActivityAddOrEditInput.
 */
package old.adinapp.supermarket.product.input;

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

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ActivityListProduct;
import old.adinapp.supermarket.product.product.ProductUtils;

import app.account.AccountManager;

import permission.PermissionFlags;

import app.main.BaseSupermarketActivity;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.AppUtils;
import beltenor.ImageLoader;

public class ActivityListInput extends BaseSupermarketActivity implements View.OnClickListener {

    MyRecyclerView recyclerView;
    InputAdapter adapter;
    /**
     * allInputs holds every loaded row; shownInputs is what the adapter shows, filled as a full
     * copy of allInputs.
     */
    ArrayList<InputItem> allInputs = new ArrayList<>();
    ArrayList<InputItem> shownInputs = new ArrayList<>();
    /**
     * Unit text appended to each amount; loaded once in onCreate.
     */
    String unit = "";
    long productId;
    String productName;

    private static int compareByTimeDesc(InputItem o1, InputItem o2) {
        // Arguments are swapped so larger timestamps come first, and Long.compare avoids the
        // overflow that subtracting two longs could cause.
        return Long.compare(o2.timestamp, o1.timestamp);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.fab) {
            // Opens the add or edit screen with no extras.
            startActivity(new Intent(getActivity(), ActivityAddOrEditInput.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);

        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);

        // Marketers without inventory access are sent back at once; ready is cleared on the product
        // list before finishing, and return stops the rest of setup.
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_INVENTORY) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                ActivityListProduct.ready = false;
                finish();
                return;
            }
        }

        // Defaults to 0 when the extra is missing, and loadInputs then queries product_id = 0.
        productId = getIntent().getLongExtra("product_id", 0);
        productName = getIntent().getStringExtra("product_name");
        title = (getString(R.string.input_of) + " \"" + productName + "\"");

        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new InputAdapter();
        recyclerView.setAdapter(adapter);

        // The unit is looked up by the product id passed as text.
        unit = ProductUtils.getUnit(productId + "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows changes made on screens opened from here; nothing loads
        // while checkStoragePermission returns false.
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            loadInputs();
        }
    }

    void loadInputs() {

        // Both lists are cleared first, so repeated resumes do not duplicate rows.
        allInputs.clear();
        shownInputs.clear();

        // Only rows not marked removed, for this product; the id order is replaced by the sort
        // below.
        Cursor c = G.getDatabase().rawQuery("select * " +
                "from input " +
                "where remove = 0 AND product_id = " + productId + " " +
                "order by id desc;", null);
        while (c.moveToNext()) {
            InputItem inputItem = new InputItem();
            inputItem.id = AppUtils.getLongColumn(c, "input_id");
            // Rows whose input_id is 0 are left out of the list.
            if (inputItem.id == 0) {
                continue;
            }
            inputItem.amount = AppUtils.getDoubleColumn(c, "input");
            inputItem.date = AppUtils.getStringColumn(c, "input_date");
            inputItem.price = AppUtils.getDoubleColumn(c, "buy_price");
            inputItem.time = AppUtils.getStringColumn(c, "input_time");
            inputItem.lastEditDate = AppUtils.getLongColumn(c, "last_edit_date");
            // The date text followed by the time text is turned into one long by parseDigitsLong;
            // it is used only as the sort key.
            inputItem.timestamp = AppUtils.parseDigitsLong(inputItem.date + inputItem.time);
            allInputs.add(inputItem);
        }
        c.close();
        Collections.sort(allInputs, (o1, o2) -> compareByTimeDesc(o1, o2));
        shownInputs.addAll(allInputs);

        // Full refresh, because both lists were rebuilt.
        adapter.notifyDataSetChanged();

    }

    /**
     * One row of the list as read from the input table.
     */
    static class InputItem {
        long id;
        double amount;
        String date;
        String time;
        double price;
        long timestamp;
        long lastEditDate;
    }

    public class InputAdapter extends RecyclerView.Adapter<InputAdapter.InputViewHolder> {

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        private void openInput(InputItem item, View view) {
            Intent intent = new Intent(getActivity(), ActivityViewInput.class);
            intent.putExtra("input_id", item.id);
            intent.putExtra("product_name", productName + "");
            ActivityListInput.this.startActivity(intent);
        }

        @Override
        public void onBindViewHolder(InputViewHolder holder, int position) {
            // getItemCount uses the same list, so positions always match.
            InputItem item = shownInputs.get(position);
            holder.amountText.setText(
                    Html.fromHtml(getString(R.string.amount_input_product) + " : "
                            + AppUtils.styleHtml(G.getNumberFormat().format(item.amount) + "", true, false) +
                            " " + unit)
            );
            holder.dateText.setText(
                    Html.fromHtml(getString(R.string.input_date) + " : "
                            + AppUtils.styleHtml(item.date, true, false) + " "
                            + getString(R.string.hour) + " : "
                            + AppUtils.styleHtml(item.time, true, false))
            );
            // Marketers see the buy price only when VIEW_PRODUCTS_BUY_PRICE is granted; other
            // accounts always see it.
            if (AccountManager.isMarketer(getActivity())) {
                if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_BUY_PRICE) == PermissionFlags.GRANTED) {
                    holder.priceText.setText(
                            Html.fromHtml(getString(R.string.buy_price) +
                                    " : <b>" + G.getNumberFormat().format(item.price) + "</b>"
                                    + " " + G.getCurrency())
                    );
                }
            } else {
                holder.priceText.setText(
                        Html.fromHtml(getString(R.string.buy_price) +
                                " : <b>" + G.getNumberFormat().format(item.price) + "</b>"
                                + " " + G.getCurrency())
                );
            }
            // Clears the bitmap and sets the icon text before loading, so a recycled holder does
            // not keep the previous row's picture.
            holder.image.setImageBitmap(null);
            holder.imageText.setText(getText(R.string.ic_input));
            // The image key is "input_" plus the input id, passed together with the row's last
            // edit date.
            new ImageLoader()
                    .loadImage(getActivity(),
                            "input_" + item.id,
                            holder.image,
                            item.lastEditDate);
            // The listener is rebound on every bind, so a recycled holder opens its current item.
            holder.root.setOnClickListener(view -> openInput(item, view));
        }

        @Override
        public InputViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the view itself.
            View view = LayoutInflater.from(ActivityListInput.this).inflate(R.layout.input_output_single, parent, false);
            return new InputViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return shownInputs.size();
        }

        class InputViewHolder extends RecyclerView.ViewHolder {

            TextView dateText;
            TextView inputLabel;
            TextView amountText;
            TextView priceText;
            LinearLayout root;
            CircleImageView image;
            TextView imageText;

            InputViewHolder(View view) {
                super(view);
                root = (LinearLayout) view.findViewById(R.id.lytRoot);
                dateText = (TextView) view.findViewById(R.id.txtDate);
                inputLabel = (TextView) view.findViewById(R.id.txtInput);
                amountText = (TextView) view.findViewById(R.id.txtAmoung);
                priceText = (TextView) view.findViewById(R.id.txtPrice);
                image = (CircleImageView) view.findViewById(R.id.img);
                imageText = (TextView) view.findViewById(R.id.txtImg);
                // Fonts are applied once, when the holder is created, not on every bind.
                AppUtils.applyFontsRecursive(root);
            }
        }
    }
}

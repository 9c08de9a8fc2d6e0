/*
 * Shows the account's marketers in a list fetched from the server and lets the user open one, add
 * one, or open the activity view. loadMarketers clears the shared marketers list and posts a
 * request. onListResponse refills the list, records the server's marketer limit and only then
 * wires the add button, whose handler compares the list size against that limit. MarketerAdapter
 * reads the marketers list directly by position, so each change to the list is followed by
 * notifyDataSetChanged. The first onCreate, pull-to-refresh and onResume after an add all go
 * through loadMarketers.
 */
package old.adinapp.supermarket.marketer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import bottomsheet.BottomSheetBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import old.adinapp.supermarket.G;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;
import app.main.PersianDate;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.AppUtils;

public class ActivityMarketerList extends BaseSupermarketActivity {

    SwipeRefreshLayout swipeRefresh;

    Dialog progressDialog;

    /**
     * Limit sent by the server as "max"; it stays 0 until a list response parses.
     */
    int maxMarketers;
    final String url = "https://www.shop-server.example/app/supermarket/actions.php";

    MyRecyclerView recyclerView;
    MarketerAdapter adapter;
    /**
     * Owned by the activity and read by the adapter. It is cleared at the start of each load and
     * filled only in onListResponse.
     */
    ArrayList<MarketerItem> marketers = new ArrayList<>();

    View.OnClickListener addClickListener;

    /**
     * Set when the add screen is launched and never cleared, so from then on every return to this
     * screen reloads the list.
     */
    boolean reloadOnResume = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        title = getString(R.string.workers_list);

        swipeRefresh = findViewById(R.id.swipe);
        swipeRefresh.setEnabled(true);


        ((TextView) findViewById(R.id.txtFab)).setText(getString(R.string.plus2));

        findViewById(R.id.scroll).setPadding(0, 0, 0, 100);
        recyclerView = new MyRecyclerView(this);
        ((LinearLayout) findViewById(R.id.lytAll)).addView(recyclerView);
        recyclerView.setHasFixedSize(true);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new MarketerAdapter();
        recyclerView.setAdapter(adapter);

        findViewById(R.id.txtRight).setOnClickListener(this::onRightClick);

        swipeRefresh.setOnRefreshListener(this::loadMarketers);

        // Built here but attached to the fab only in onListResponse, after maxMarketers has been
        // set. The limit check in onAddClick is therefore reached through this listener only with
        // the server's value.
        addClickListener = v -> onAddClick(v);


        loadMarketers();
    }

    private void onAddClick(View v) {
        // Example: with max 3 and three marketers loaded, the popup shows the limit and no add
        // screen opens. The add screen also handles a "max" reply from the server on its own.
        if (marketers.size() >= maxMarketers) {
            PopupDialogs.showMarketerLimitPopup(getActivity(), maxMarketers);
            return;
        }

        reloadOnResume = true;
        // Opened with no extras, so the add screen starts in add mode with marketer id 0.
        startActivity(new Intent(getActivity(), ActivityAddOrEditMarketer.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reloadOnResume)
            loadMarketers();

    }


    private void onRightClick(View view) {
        showOptionsSheet();
    }


    void loadMarketers() {

        if (!AppUtils.isNetworkAvailable()) {
            // Stops the pull-to-refresh spinner here, since no response will arrive to stop it.
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            AppUtils.showToast(getString(R.string.noInternet));

            return;
        }
        // Shows a new wait dialog only when none is visible, so a reload during a load does not
        // stack a second one.
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = AppUtils.showWaitDialog(this);

        // Clearing before the request leaves the list empty while loading, and the response then
        // appends to an empty list instead of duplicating rows.
        marketers.clear();
        adapter.notifyDataSetChanged();


        Request<String> request = new StringRequest(Request.Method.POST, url,
                this::onListResponse, this::onListError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "readMyMarketer");
                params.put("userName", AccountManager.getUserName(getActivity()) + "");
                params.put("password", AccountManager.getPassword(getActivity()) + "");
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0F));
        G.getInstance().addToQueue(request, "");

    }


    void showOptionsSheet() {

        BottomSheetBuilder builder = new BottomSheetBuilder(this);
        View content = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView fabImage = content.findViewById(R.id.imgFab);
        ((TextView) content.findViewById(R.id.txtFab)).setText(getText(R.string.user));

        TextView txtTitle1 = content.findViewById(R.id.txt1);
        TextView txtIcon1 = content.findViewById(R.id.txtIcon1);
        txtTitle1.setText(getString(R.string.marketer_works));
        txtIcon1.setText(getString(R.string.user2));

        TextView txtTitle2 = content.findViewById(R.id.title1);
        TextView txtIcon2 = content.findViewById(R.id.icon1);
        txtTitle2.setText(getString(R.string.view_marketers_activities));
        txtIcon2.setText(getString(R.string.ic_peoples));


        // Hides the add row so the sheet offers only the marketer-activities entry wired below.
        content.findViewById(R.id.lyt_add_field).setVisibility(View.GONE);

        content.findViewById(R.id.lyt_edit).setOnClickListener(v -> onViewWorksClick(builder, v));


        builder
                .setStyle(2)
                .setContentView(content)
                .setHeight(-2)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        // Applies fonts to the whole inflated tree, including the texts set above.
        AppUtils.applyFontsRecursive((ViewGroup) content);
    }

    /**
     * Starts the activity view, then dismisses the sheet so none is left open on return.
     */
    private void onViewWorksClick(BottomSheetBuilder builder, View v) {
        startActivity(new Intent(getActivity(), ActivityViewMarketerWorks.class));
        builder.dismiss();
    }

    private void onListResponse(String str) {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
        Log.i("dsfsdfsdfsdfsde", "string = " + str);

        try {
            JSONObject obj = new JSONObject(str);
            JSONArray resultArray = AppUtils.getJsonArrayFromJson(obj, "array");
            // getInt throws when "max" is missing or not numeric. That lands in the catch with a
            // server-error toast, and the fab is never wired.
            maxMarketers = obj.getInt("max");

            findViewById(R.id.fab).setOnClickListener(addClickListener);


            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject info = resultArray.getJSONObject(i);

                MarketerItem item = new MarketerItem();
                item.id = AppUtils.getLongFromJson(info, "id");
                item.name = AppUtils.getStringFromJson(info, "name");
                item.userName = AppUtils.getStringFromJson(info, "marketer_username");
                // Stores the fully formatted label, so the adapter only renders it.
                item.lastSeen = getString(R.string.last_seen) + " : " + formatLastSeen(AppUtils.getStringFromJson(info, "last_seen"));
                marketers.add(item);
            }
            adapter.notifyDataSetChanged();


        } catch (JSONException e) {
            AppUtils.showToast(getString(R.string.server_error));
            AppUtils.dismissDialog(progressDialog);
        }


    }

    // Shows "today" with the time, or the time with the Persian date of a "yyyy-MM-dd time" value
    String formatLastSeen(String str) {

        // Any unusable input gives an empty string: null, empty, no space, or a zeroed date. So
        // does any parse failure caught below, such as a trailing space that leaves split with no
        // second element.
        if (str == null) return "";
        try {

            if (str.length() == 0) return "";
            if (!str.contains(" ")) return "";

            String date = str.split(" ")[0];
            String time = str.split(" ")[1];

            // A date part containing "0000" is treated as never seen.
            if (date.contains("0000")) return "";

            // Locale.US keeps the formatted digits ASCII. The server's dash-separated date, with
            // dashes replaced by slashes, can then match it text for text.
            String todayGregorian = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());

            if (date.replace("-", "/").equals(todayGregorian))
                return getString(R.string.today) + " " + time;

            PersianDate pDate = new PersianDate();

            // The three dash-separated parts go in as year, month and day. The result puts the
            // time first, so a date other than today reads as "time - year/month/day".
            pDate.setDate(Integer.parseInt(date.split("-")[0]), Integer.parseInt(date.split("-")[1]), Integer.parseInt(date.split("-")[2]));

            return time + " - " + pDate.getYear() + "/" + pDate.getMonth() + "/" + pDate.getDay();


        } catch (Exception exp) {
            return "";
        }
    }

    private void onListError(VolleyError error) {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
        AppUtils.showVolleyError(error);
    }


    public class MarketerAdapter extends RecyclerView.Adapter<MarketerAdapter.MarketerViewHolder> {


        class MarketerViewHolder extends RecyclerView.ViewHolder {

            LinearLayout root;
            TextView nameText, userNameText, imageText, sellerText;

            MarketerViewHolder(View itemView) {
                super(itemView);

                root = itemView.findViewById(R.id.lytRoot);

                // Uses the views of the shared row layout back_from_sale_single: txtDebit shows
                // the name, txtDate the username and txtShopList the last-seen label.
                nameText = itemView.findViewById(R.id.txtDebit);
                userNameText = itemView.findViewById(R.id.txtDate);
                imageText = itemView.findViewById(R.id.txtImg);
                imageText.setText(getString(R.string.user));
                sellerText = itemView.findViewById(R.id.txtShopList);

                AppUtils.applyFontsRecursive(root);
            }

        }

        @Override
        public void onBindViewHolder(MarketerViewHolder holder, int position) {

            // The item is captured by the click lambda, so a tap opens the marketer bound to this
            // row at bind time.
            final MarketerItem item = marketers.get(position);

            holder.nameText.setText(Html.fromHtml(getString(R.string.marketer_name) + " : " + AppUtils.boldHtml(item.name)));
            holder.userNameText.setText(Html.fromHtml(getString(R.string.user_name) + " : " + AppUtils.boldHtml(item.userName)));
            holder.sellerText.setText(Html.fromHtml(item.lastSeen));


            holder.root.setOnClickListener(v -> onItemClick(item, v));

        }

        private void onItemClick(MarketerItem item, View v) {
            Intent intent = new Intent(getActivity(), ActivityViewMarketer.class);

            // Only the id is passed to the detail screen, under "marketer_id".
            intent.putExtra("marketer_id", item.id);
            startActivity(intent);
        }

        @Override
        public MarketerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against parent without attaching, because RecyclerView adds the row view
            // itself.
            View v = LayoutInflater.from(ActivityMarketerList.this)
                    .inflate(R.layout.back_from_sale_single, parent, false);
            return new MarketerViewHolder(v);
        }

        @Override
        public int getItemCount() {

            return marketers.size();

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }
    }

    /**
     * Row data filled once per entry in onListResponse; lastSeen already holds display text.
     */
    static class MarketerItem {
        long id;
        String name;
        String userName;
        String lastSeen;

    }

}

/*
 * Shows the activation codes the current agent has bought, fetched from the server and listed in a
 * RecyclerView. fetchCodes runs on every onResume and on each swipe-to-refresh, and it clears the
 * shared codes list before posting the request. handleCodesResponse fills the list with
 * ActivationCode items and labels each one, and the inner adapter reads that same list to bind
 * rows. Tapping a row copies its code to the clipboard. The progress dialog and the refresh
 * spinner are shared between the request and both of its callbacks, which close them when the
 * request ends.
 */
package beltenor.agent;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import app.main.BaseSupermarketActivity;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltenor.AppUtils;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;

import user.UserInfo;

/**
 * Only the codes field is shared between the network callbacks and CodeListAdapter; the adapter
 * keeps no copy of its own, so every change to codes must be followed by a notify call.
 */
public class ActivityActivationCodeList extends BaseSupermarketActivity {

    CodeListAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    MyRecyclerView recyclerView;
    Dialog progressDialog;
    ArrayList<ActivationCode> codes = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        title = "لیست کدهای خریداری شده";

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        adapter = new CodeListAdapter();
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this::refresh);
        refreshLayout.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list every time the screen comes to the foreground, including the first time
        // after onCreate and on return from another screen.
        fetchCodes();
    }

    void fetchCodes() {
        // With no network the list is left as it was and the refresh spinner is stopped, so a
        // pull-to-refresh does not spin forever.
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
            return;
        }
        if (!AppUtils.canUseDeviceId(this))
            return;

        // The list is emptied before the request is sent, so a failed or empty response leaves an
        // empty list instead of stale rows.
        codes.clear();
        adapter.notifyDataSetChanged();

        progressDialog = AppUtils.showWaitDialog(this);

        final String url = "https://www.vendor.example/app/supermarket/actions.php";

        Request<String> jsonObjectRequest = new StringRequest(Request.Method.POST, url,
                this::handleCodesResponse, this::handleCodesError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "get_buyed_codes");
                params.put("agent_name", UserInfo.agentName);
                params.put("imei", AppUtils.getImei());
                return params;
            }
        };

        // Volley's DefaultRetryPolicy takes a 45000 ms timeout, one retry and a backoff multiplier
        // of 1, so the retry waits just as long as the first attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1f));
        G.getInstance().addToQueue(jsonObjectRequest, "");
    }


    private void handleCodesResponse(String s) {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
        try {
            // A body of null or the literal text "null" means there are no codes; the list was
            // already cleared in fetchCodes, so it stays empty.
            if (s == null || s.equals("null"))
                return;

            JSONArray jsonArray = new JSONArray(s);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                ActivationCode code = new ActivationCode();
                code.code = AppUtils.getStringFromJson(jsonObject, "code");

                // A code with none of the known markers keeps its raw text as the label, for
                // example "x9abc" is shown as "x9abc".
                code.displayText = code.code;

                // "used" marks a spent code; otherwise the prefix tells the subscription type
                if (code.code.contains("used")) {
                    // The "used" check comes first, so a spent code never gets a type label even
                    // if it starts with a type prefix. For example, "s1abcused" becomes code
                    // "s1abc" and is shown with the spent label in front of "s1abc". Only the
                    // cleaned code is copied on tap.
                    code.code = code.code.replace("used", "");
                    code.displayText = AppUtils.styleHtml(" (مصرف شده) ", false, true) + code.code;
                } else if (code.code.startsWith("s1")) {
                    code.displayText = AppUtils.styleHtml(" (نقره\u200cای یکساله) ", false, false) + code.code;
                } else if (code.code.startsWith("s2")) {
                    code.displayText = AppUtils.styleHtml(" (نقره\u200cای دوساله) ", false, false) + code.code;
                } else if (code.code.startsWith("s3")) {
                    code.displayText = AppUtils.styleHtml(" (نقره\u200cای نامحدود) ", false, false) + code.code;
                } else if (code.code.startsWith("g1")) {
                    code.displayText = AppUtils.styleHtml(" (طلایی یکساله) ", false, false) + code.code;
                } else if (code.code.startsWith("g2")) {
                    code.displayText = AppUtils.styleHtml(" (طلایی دوساله) ", false, false) + code.code;
                } else if (code.code.startsWith("g3")) {
                    code.displayText = AppUtils.styleHtml(" (طلایی نامحدود) ", false, false) + code.code;
                }

                codes.add(code);
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            AppUtils.showToastRes(R.string.error_try_again);
            AppUtils.dismissDialog(progressDialog);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
    }

    private void handleCodesError(VolleyError volleyError) {
        AppUtils.showVolleyError(volleyError);
        AppUtils.dismissDialog(progressDialog);
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }


    private void refresh() {
        fetchCodes();
    }

    /**
     * The adapter binds rows straight from the outer codes list, so its size and contents always
     * follow that list.
     */
    public class CodeListAdapter extends RecyclerView.Adapter<CodeListAdapter.CodeViewHolder> {

        private void copyCode(ActivationCode code, View view) {
            // code.code is copied rather than displayText, so the clipboard never holds the HTML
            // label or the "used" marker.
            AppUtils.copyToClipboard(getActivity(), code.code);
            AppUtils.showToastRes(R.string.copied);
        }

        @Override
        public void onBindViewHolder(final CodeViewHolder holder, final int position) {

            final ActivationCode code = codes.get(position);
            // displayText may hold HTML from styleHtml, so it is rendered through Html.fromHtml
            // rather than set as plain text.
            holder.titleView.setText(Html.fromHtml(code.displayText));

            // The listener is set again on each bind because holders are reused for different
            // positions, and each listener captures that position's code.
            holder.root.setOnClickListener((view) -> copyCode(code, view));
        }

        @Override
        public CodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View convertView = LayoutInflater.from(ActivityActivationCodeList.this).inflate(R.layout.single_last_change, parent, false);

            return new CodeViewHolder(convertView);
        }

        @Override
        public int getItemCount() {
            return codes.size();
        }


        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        class CodeViewHolder extends RecyclerView.ViewHolder {

            LinearLayout root;
            TextView titleView;

            /**
             * The shared row layout is trimmed here: the date view and the lyt view are hidden so
             * that only the title shows, left-aligned.
             */
            CodeViewHolder(View v) {
                super(v);
                root = (LinearLayout) v.findViewById(R.id.lytRoot);
                titleView = (TextView) v.findViewById(R.id.txtTitle);
                titleView.setTag("en");
                titleView.setGravity(Gravity.LEFT);
                v.findViewById(R.id.txtDate).setVisibility(View.GONE);
                v.findViewById(R.id.lyt).setVisibility(View.GONE);
                AppUtils.applyFontsRecursive(root);
            }
        }
    }

    /**
     * code holds the value to copy, with any "used" marker removed, and displayText holds the HTML
     * label plus the code for display.
     */
    static class ActivationCode {
        String code;
        String displayText;
    }
}

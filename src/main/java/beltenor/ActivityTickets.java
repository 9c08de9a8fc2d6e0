/*
 * Support chat screen that lists the user's tickets, each a comment with an optional admin answer,
 * and posts new comments to the backend through Volley POST requests. onResume and pull to refresh
 * call loadTickets, which clears the list and sends the "read_tickets" action; onTicketsLoaded
 * builds one view per JSON object, toggles the empty view and scrolls to the bottom. sendComment
 * sends the "user_comment" action, removes the send listener while the request is pending, and
 * onCommentSent or onCommentError restores it. The draft text is saved in preferences under
 * "lastWritedComment" on every edit and restored on create. progressDialog is shared by both
 * requests and dismissed by whichever callback ends them.
 */
package beltenor;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.luseen.autolinklibrary.AutoLinkOnClickListener;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.PersianDate;

public class ActivityTickets extends BaseSupermarketActivity {
    LinearLayout ticketsContainer;
    EditText commentInput;
    TextView sendButton;
    SwipeRefreshLayout refreshLayout;
    NestedScrollView scrollView;
    LinearLayout emptyView;
    /**
     * Kept in a field so the send button can be detached while a comment request is pending and
     * reattached by either comment callback.
     */
    View.OnClickListener sendClickListener;
    /**
     * Holds the most recently shown wait dialog; both request flows dismiss it through
     * AppUtils.dismissDialog.
     */
    Dialog progressDialog;

    private void openLink(AutoLinkMode autoLinkMode, String matchedText) {
        String link = matchedText;
        if (link == null || link.equals("") || link.length() < 1) {
            return;

        } else {
            if (!link.contains("http://") && !link.contains("https://")) {
                link = "http://" + link;

            }
            AppUtils.openWebView(getActivity(), link);
        }
    }

    /**
     * Returning false leaves the long click unconsumed.
     */
    private boolean copyAnswer(String answer, View v) {
        AppUtils.copyToClipboard(getActivity(), answer);
        AppUtils.showToastRes(R.string.copied);
        return false;
    }

    /**
     * Same behaviour as copyAnswer, applied to the user's own comment text.
     */
    private boolean copyComment(String comment, View v) {
        AppUtils.copyToClipboard(getActivity(), comment);
        AppUtils.showToastRes(R.string.copied);
        return false;
    }

    private void onSendClicked(View v) {
        sendComment();
    }

    private void onRefresh() {
        loadTickets(true);
    }

    private void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Called with the raw response body of the read request; the refresh spinner is stopped first
     * on every path.
     */
    private void onTicketsLoaded(String response) {

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        // A null response, the literal text "null" or one shorter than two characters counts as no
        // tickets; "[]" has length 2, parses to an empty array and also shows the empty view.
        if ((response != null && !response.equals("null")) && response.length() >= 2) {
            try {
                JSONArray ticketsArray = new JSONArray(response);

                for (int i = 0; i < ticketsArray.length(); i++) {
                    addTicketView((JSONObject) ticketsArray.get(i));
                }

                if (ticketsArray.length() > 0)
                    emptyView.setVisibility(View.GONE);
                else
                    emptyView.setVisibility(View.VISIBLE);
            } catch (JSONException e) {

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);


                AppUtils.dismissDialog(progressDialog);
                AppUtils.showToastRes(R.string.error_try_again);
            }
            // The scroll waits 500 ms, after the ticket views added above are in place, so the
            // newest ticket at the end is shown.
            new Handler().postDelayed(() -> {
                scrollToBottom();
            }, 500);
            AppUtils.dismissDialog(progressDialog);


        } else {
            AppUtils.dismissDialog(progressDialog);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Network or server failure: stops the spinner, shows the Volley error and closes the dialog.
     */
    private void onTicketsError(VolleyError error) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        AppUtils.showVolleyError(error);
        AppUtils.dismissDialog(progressDialog);
    }

    private void onCommentSent(String response) {
        // The send listener is restored first, whatever the response turns out to be.
        sendButton.setOnClickListener(sendClickListener);
        // An empty input is refilled from the stored draft.
        if (commentInput.length() == 0)
            commentInput.append(G.getPrefs().getString("lastWritedComment", ""));
        // The server answers with plain text; "successful" and "error" are handled, and any other
        // reply only closes the dialog.
        if ((response != null && response.equals("successful"))) {

            // Reloads without showing a new dialog; the one opened by sendComment is still in
            // progressDialog, so the reload's callback is what dismisses it.
            loadTickets(false);
            AppUtils.showToastWithDuration(getString(R.string.your_comment_sent),1);
           if (sendButton != null)
            sendButton.setVisibility(View.GONE);
        if (commentInput != null)
            commentInput.setText("");
        } else if (response != null && response.equals("error")) {
            AppUtils.showToastRes(R.string.error_try_again);

            AppUtils.dismissDialog(progressDialog);

        } else {
            AppUtils.dismissDialog(progressDialog);
        }

    }

    /**
     * Restores the send listener so the user can try again after the Volley error is shown.
     */
    private void onCommentError(VolleyError error) {
        AppUtils.dismissDialog(progressDialog);
        sendButton.setOnClickListener(sendClickListener);
        AppUtils.showVolleyError(error);
    }

    /**
     * Builds one ticket row from a JSON object and appends it to the list. The five strings have
     * length() called on them, so they must not be null. Each bubble is hidden when its text is
     * empty, both texts turn URLs into links handled by openLink, and a long press copies the
     * text.
     */
    void addTicketView(JSONObject ticketObj) {
        String userComment, adminComment, adminDate, userDate,userName ;
        userComment = AppUtils.getStringFromJson(ticketObj, "comment");
        adminComment = AppUtils.getStringFromJson(ticketObj, "answer");
        adminDate = AppUtils.getStringFromJson(ticketObj, "admin_date");
        userDate = AppUtils.getStringFromJson(ticketObj, "user_date");
        userName = AppUtils.getStringFromJson(ticketObj, "name");
        View ticketView = getLayoutInflater().inflate(R.layout.ticket_singel, null);

        AutoLinkTextView txtCommentUser = (AutoLinkTextView) ticketView.findViewById(R.id.txtCommentUser);
        AutoLinkTextView txtCommentAdmin = (AutoLinkTextView) ticketView.findViewById(R.id.txtCommentAdmin);
        TextView txtDateUser = (TextView) ticketView.findViewById(R.id.txtDateUser);
        TextView txtDateAdmin = (TextView) ticketView.findViewById(R.id.txtDateAdmin);
        TextView txtUserName = (TextView) ticketView.findViewById(R.id.txtUserName);
        CircleImageView userImg = (CircleImageView) ticketView.findViewById(R.id.userImg);

        if (userName.length() > 0){
            txtUserName.setText(userName);
      }

        // The image shown is the logged-in account's profile picture, the same for every ticket
        // row.
        if (AccountManager.isLoggedIn()){
            AccountManager.loadProfileImage(getActivity(), userImg, false);
        }


        // Both dates go through formatDate even when the admin bubble is hidden, so each needs the
        // format formatDate expects.
        txtDateUser.setText(formatDate(userDate));
        txtDateAdmin.setText(formatDate(adminDate));
        if (adminComment.length() < 1)
            ticketView.findViewById(R.id.lytAdmin).setVisibility(View.GONE);
        else
            ticketView.findViewById(R.id.lytAdmin).setVisibility(View.VISIBLE);
        if (userComment.length() < 1)
            ticketView.findViewById(R.id.lytUser).setVisibility(View.GONE);
        else
            ticketView.findViewById(R.id.lytUser).setVisibility(View.VISIBLE);



        // One link listener is shared by the user and admin text views.
        AutoLinkOnClickListener autoModeOnClickListener =
                (autoLinkMode, matchedText) ->
                        openLink(autoLinkMode, matchedText);

        txtCommentUser.addAutoLinkMode(AutoLinkMode.MODE_URL);
        txtCommentUser.setUrlModeColor(ContextCompat.getColor(this, R.color.blue_pressed));
        txtCommentUser.setAutoLinkOnClickListener(autoModeOnClickListener);
        txtCommentUser.setAutoLinkText(userComment);
        txtCommentAdmin.addAutoLinkMode(AutoLinkMode.MODE_URL);
        txtCommentAdmin.setUrlModeColor(ContextCompat.getColor(this, R.color.blue_pressed));
        txtCommentAdmin.setAutoLinkOnClickListener(autoModeOnClickListener);
        txtCommentAdmin.setAutoLinkText(adminComment);


        AppUtils.applyFontsRecursive((ViewGroup) ticketView);
        txtCommentAdmin.setOnLongClickListener(v -> copyAnswer(adminComment, v));
        txtCommentUser.setOnLongClickListener(v -> copyComment(userComment, v));
        ticketsContainer.addView(ticketView);

    }

    /**
     * When offline, the spinner is stopped and the current list is kept. Otherwise the list is
     * cleared before the request is sent, so the response rebuilds it from scratch; showProgress
     * false skips the wait dialog.
     */
    void loadTickets(boolean showProgress) {
        if (!AppUtils.isNetworkAvailable()) {

            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }
        ticketsContainer.removeAllViews();


        if (showProgress) {
            progressDialog = AppUtils.showWaitDialog(this);
        }


        // Both responses and errors are routed to this activity's handlers; getParams supplies the
        // form fields of the POST body.
        Request<String> request = new StringRequest(Request.Method.POST, "http://www.shop-backend.example/app/supermarket/actions.php", response -> onTicketsLoaded(response), error -> onTicketsError(error)) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("charset", "utf-8");
                params.put("action", "read_tickets");
                params.put("imei", AppUtils.getImei());

                return params;
            }
        };
        // 45 second timeout, one retry, and a backoff multiplier of 1.0, so the retry gets the
        // same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(
                45000,
                1,
                1.0f));
        // Queued through the shared G instance with an empty tag.
        G.getInstance().addToQueue(request, "");

    }

    void sendComment() {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        // At least 10 characters, counted on the raw text including spaces, so a short "hello" is
        // rejected before anything is sent.
        if (commentInput.getText().toString().length() < 10) {
            AppUtils.showToastRes(R.string.enter_desc_atlest_10_char);
            return;
        }

        progressDialog = AppUtils.showWaitDialog(this);
        // Removing the listener stops repeat taps from posting the same comment twice until a
        // callback reattaches it.
        sendButton.setOnClickListener(null);


        Request<String> request = new StringRequest(Request.Method.POST, "http://www.shop-backend.example/app/supermarket/actions.php", response -> onCommentSent(response), error -> onCommentError(error)) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("charset", "utf-8");
                params.put("action", "user_comment");

                params.put("name", AccountManager.getStoreName(getActivity()));
                params.put("user_contact", "send from tiket");
                // The description is read from the input when Volley builds the body, not when
                // sendComment was called.
                params.put("description", commentInput.getText().toString());
                params.put("user_name", AccountManager.getUserName(getActivity()));
                params.put("imei", AppUtils.getImei());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                45000,
                1,
                1.0f));

        G.getInstance().addToQueue(request, "");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);
        ticketsContainer = (LinearLayout) findViewById(R.id.lytAll);
        commentInput = (EditText) findViewById(R.id.edtComment);
        sendButton = (TextView) findViewById(R.id.txtSend);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        scrollView = (NestedScrollView) findViewById(R.id.scroll);
        sendButton.setVisibility(View.GONE);
        title = getString(R.string.chat_app_suport);
        emptyView = (LinearLayout) findViewById(R.id.lytEmpty);

        emptyView.setVisibility(View.GONE);
        scrollView.setSmoothScrollingEnabled(true);
        // Stores the listener in sendClickListener and attaches it in one expression, so later
        // code can restore the same instance.
        sendButton.setOnClickListener(sendClickListener = v -> onSendClicked(v));
        refreshLayout.setOnRefreshListener(() -> onRefresh());
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit overwrites the saved draft, so text survives leaving the screen.
                G.getPrefs().edit().putString("lastWritedComment", commentInput.getText().toString()).apply();


                // Both checks look at the current visibility, so the fade animations run only when
                // the input changes between empty and non-empty.
                if (sendButton.getVisibility() == View.GONE && commentInput.getText().toString().length() > 0) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.startAnimation(animation);
                }
                if (sendButton.getVisibility() == View.VISIBLE && commentInput.getText().toString().length() == 0) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    sendButton.setVisibility(View.GONE);
                    sendButton.startAnimation(animation);
                }

            }
        });
        // Restoring the draft after the watcher is attached fires it, which re-saves the draft and
        // shows the send button when the draft is not empty; the button starts hidden for this
        // reason.
        commentInput.append(G.getPrefs().getString("lastWritedComment", ""));

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen clears and rebuilds the list.
        loadTickets(true);
    }

    /**
     * Expects a date, a space and a time, with the date in year-month-day order separated by
     * dashes; the date part is converted through PersianDate and the time is appended after " - ".
     * Input without a space, or with fewer than three numeric date parts, throws.
     */
    String formatDate(String sqlDate) {

        String parts[] = sqlDate.split(" ")[0].split("-");

        PersianDate persianDate = new PersianDate();
        persianDate.setDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        return persianDate.toString() + " - " + sqlDate.split(" ")[1];


    }
}

/*
 * Shows a help screen built from fixed help sections and, when the device is online, an
 * education-video section fetched from the server with a form-encoded POST. onCreate builds the
 * fixed sections at once and then calls loadEducationVideos, which pull-to-refresh calls again. On
 * a successful response showEducationVideos empties the container, rebuilds the fixed sections and
 * puts the video section at index 0 if the server sent any entries. sendUserComment posts a user
 * message with its own wait dialog. Its response and error handlers both detach the listener of
 * the view with id send.
 */
package old.adinapp.supermarket;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;

import beltenor.ActivityWatchVideo;
import beltenor.AppUtils;

public class ActivityHelp extends BaseSupermarketActivity implements View.OnClickListener {

    /**
     * Parent of every help block; showEducationVideos empties it and fills it again on each
     * successful load.
     */
    LinearLayout container;
    SwipeRefreshLayout refreshLayout;
    /**
     * Read by onClick for validation and cleared after a successful send; handleSendResponse
     * null-checks each one before clearing it.
     */
    EditText nameInput, contactInput, descriptionInput;

    /**
     * Error listener for the video request: it only stops the spinner, so whatever the container
     * already holds stays on screen and no message is shown.
     */
    private void stopRefreshOnError(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    private void openGooglePlay(View view) {
        AppUtils.requestDownloadLink(ActivityHelp.this);
    }

    private void openWebsite(View view) {
        AppUtils.requestLinkInfo(ActivityHelp.this);
    }

    private void openSupport(View view) {
        PopupDialogs.openContactUs(ActivityHelp.this);
    }

    /**
     * Volley calls this on the main thread. The body must be exactly "successful" or "error" to
     * give a toast; any other text, or null, shows nothing and leaves the inputs as typed. The
     * send listener is removed in every case, so another send needs it set again.
     */
    private void handleSendResponse(Dialog dialog, String response) {
        AppUtils.dismissDialog(dialog);

        if (findViewById(R.id.send) != null) {
            findViewById(R.id.send).setOnClickListener(null);
        }

        if (response != null && response.equals("successful")) {
            AppUtils.showToastRes(R.string.your_message_send_successfully);

            if (nameInput != null) {
                nameInput.setText("");
            }
            if (contactInput != null) {
                contactInput.setText("");
            }
            if (descriptionInput != null) {
                descriptionInput.setText("");
            }
        } else if (response != null && response.equals("error")) {
            AppUtils.showToastRes(R.string.error_try_again);
        }
    }

    /**
     * Detaches the send listener just as a completed response does, then lets AppUtils report the
     * Volley error.
     */
    private void handleSendError(VolleyError error) {
        if (findViewById(R.id.send) != null) {
            findViewById(R.id.send).setOnClickListener(null);
        }
        AppUtils.showVolleyError(error);

    }

    private void openVideo(String link, String text, View view) {
        // A link shorter than two characters, such as an empty string, counts as not yet
        // available: a toast is shown and no player screen opens.
        if (link.length() < 2) {
            AppUtils.showToastRes(R.string.under_construction);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityWatchVideo.class);
        intent.putExtra("link", link);
        intent.putExtra("description", text);
        startActivity(intent);
    }

    /**
     * Expects a JSON array of objects, each with "link" and "description". A non-array body or a
     * missing key throws, and the catch below stops the spinner and files a crash report without
     * touching the container.
     */
    private void showEducationVideos(String response) {
        try {
            refreshLayout.setRefreshing(false);
            JSONArray array = new JSONArray(response);
            // The video block is built in full before the container is cleared, so a parse failure
            // partway through leaves the previous content in place.
            View v = getLayoutInflater().inflate(R.layout.single_help_subgroup, null);

            LinearLayout lytRoot = v.findViewById(R.id.lytRoot);
            lytRoot.setBackgroundColor(ContextCompat.getColor(this, R.color.bgLight));
            ((TextView) v.findViewById(R.id.txtTitle)).setText(R.string.edu_videos);
            lytRoot.setPadding(0, 20, 0, 20);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                String link = object.getString("link");
                String text = object.getString("description");
                View view = getLayoutInflater().inflate(R.layout.video_player_single, null);
                TextView txt = view.findViewById(R.id.txt);
                txt.setText(text);
                txt.setTextIsSelectable(false);

                // link and text are new locals on each pass, so each row's listener opens its own
                // video.
                view.setOnClickListener(v1 -> openVideo(link, text, v1));

                lytRoot.addView(view);
            }
            // Emptying the container before rebuilding keeps refreshes from stacking duplicate
            // copies of the fixed sections. With three videos the container ends as the video
            // block followed by the four fixed blocks.
            container.removeAllViews();

            buildHelpSections();


            // the video section goes on top of the static help sections
            if (array.length() > 0) {
                container.addView(v, 0);
            }

            // The views just inflated missed the font pass that onCreate ran, so it is repeated on
            // the container.
            AppUtils.applyFontsRecursive(container);
        } catch (Exception e) {
            refreshLayout.setRefreshing(false);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
    }

    /**
     * Appends four blocks in fixed order: the about text, the FAQ with entry 2 placed above entry
     * 1, a links block with store and web rows, and the contact block. It only appends, so the
     * container must be empty first; onCreate calls it on a fresh layout and showEducationVideos
     * clears the container beforehand.
     */
    void buildHelpSections() {

        View v = getLayoutInflater().inflate(R.layout.single_help_subgroup, null);
        LinearLayout lytRoot = v.findViewById(R.id.lytRoot);
        TextView txtTitle = v.findViewById(R.id.txtTitle);

        txtTitle.setText(getString(R.string.help_about_app_title));

        // The empty title makes createHelpItem hide the title view, so only the description shows.
        lytRoot.addView(createHelpItem("", getString(R.string.help_about_app_desc)));
        container.addView(v);

        v = getLayoutInflater().inflate(R.layout.single_help_subgroup, null);
        lytRoot = v.findViewById(R.id.lytRoot);
        txtTitle = v.findViewById(R.id.txtTitle);

        txtTitle.setText(R.string.FAQ);

        lytRoot.addView(createHelpItem(getString(R.string.help_qa_2_title), getString(R.string.help_qa_2_desc)));
        lytRoot.addView(createHelpItem(getString(R.string.help_qa_1_title), getString(R.string.help_qa_1_desc)));

        container.addView(v);


        v = getLayoutInflater().inflate(R.layout.single_help_subgroup, null);
        lytRoot = v.findViewById(R.id.lytRoot);
        lytRoot.setBackgroundColor(ContextCompat.getColor(this, R.color.bgLight));
        txtTitle = v.findViewById(R.id.txtTitle);

        txtTitle.setText(R.string.help_to_recive_application);
        lytRoot.setPadding(0, 20, 0, 20);

        View view = getLayoutInflater().inflate(R.layout.video_player_single, null);
        TextView txt = view.findViewById(R.id.txt);
        TextView txtIcon = view.findViewById(R.id.txtIcon);
        txt.setText(R.string.our_page_in_google_play);
        txtIcon.setText(getString(R.string.googleplay));
        txt.setTextIsSelectable(false);
        view.setOnClickListener(this::openGooglePlay);
        lytRoot.addView(view);

        view = getLayoutInflater().inflate(R.layout.video_player_single, null);
        txt = view.findViewById(R.id.txt);
        txtIcon = view.findViewById(R.id.txtIcon);
        txt.setText(R.string.our_web_page);
        txtIcon.setText(getString(R.string.web));
        txt.setTextIsSelectable(false);
        view.setOnClickListener(this::openWebsite);
        lytRoot.addView(view);

        container.addView(v);

        v = getLayoutInflater().inflate(R.layout.contact_us2, null);
        // In this block the send button opens the support popup instead of sending a message.
        v.findViewById(R.id.send).setOnClickListener(this::openSupport);

        container.addView(v);
    }

    /**
     * The description is rendered as HTML after each newline becomes <br>, so "a\nb" shows on two
     * lines. A title of length 0 hides the title view.
     */
    View createHelpItem(String title, String desc) {
        View v = getLayoutInflater().inflate(R.layout.single_help, null);
        TextView txtTitle = v.findViewById(R.id.txtTitle);
        TextView txtDesc = v.findViewById(R.id.txtDesc);
        txtTitle.setText(title);
        txtDesc.setText(Html.fromHtml(desc.replace("\n", "<br>")));

        if (title.length() < 1)
            txtTitle.setVisibility(View.GONE);

        return v;
    }

    void sendUserComment(String name, String phone, String description) {
        // When offline, only a toast is shown; no wait dialog is opened and nothing is queued.
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }
        // The response handler dismisses this dialog once the server answers.
        Dialog dialog = AppUtils.showWaitDialog(this);
        String url = "https://www.appmaker.example/app/supermarket/actions.php";
        Request<String> nr = new StringRequest(Request.Method.POST,
                url,
                response -> handleSendResponse(dialog, response),
                this::handleSendError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "user_comment");
                params.put("name", name);
                params.put("user_contact", phone);
                params.put("description", description);
                params.put("user_name", AccountManager.getUserName(getActivity()));
                params.put("imei", AppUtils.getImei());
                params.put("install_from", G.flavor);

                return params;
            }
        };
        // A 45 s timeout with one retry. A multiplier of 1.0 adds 100% of the timeout for the
        // retry, so the attempts wait 45 s and then 90 s.
        nr.setRetryPolicy(new DefaultRetryPolicy(45 * 1000,
                1,
                1.0F));

        G.getInstance().addToQueue(nr, "");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.send) {
            // Checks run in order: the device-id check, then the name, then the description. Each
            // failure returns while the send listener is still attached, so the user can correct
            // the input and tap again.
            if (!AppUtils.canUseDeviceId(this))
                return;
            Animation an = AnimationUtils.loadAnimation(this, R.anim.shake);
            // A name needs at least 4 characters (3 is rejected, 4 passes), and a description at
            // least 15.
            if (nameInput.getText().toString().length() < 4) {
                AppUtils.showToastRes(R.string.please_enter_your_name_atlest_5_char);
                nameInput.startAnimation(an);
                return;
            }
            if (descriptionInput.getText().toString().length() < 15) {
                AppUtils.showToastRes(R.string.enter_your_desc_atlest_15_char);
                descriptionInput.startAnimation(an);
                return;
            }

            // The listener is detached before the request is queued, so repeated taps cannot queue
            // duplicate messages.
            if (findViewById(R.id.send) != null) {
                findViewById(R.id.send).setOnClickListener(null);
            }
            sendUserComment(nameInput.getText().toString(), contactInput.getText().toString(), descriptionInput.getText().toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        container = findViewById(R.id.lytAll);
        refreshLayout = findViewById(R.id.swipe);
        title = getString(R.string.help);
        findViewById(R.id.bottomBar).setVisibility(View.GONE);

        // The fixed sections are built before any network call, so the screen has content even
        // when offline.
        buildHelpSections();

        refreshLayout.setOnRefreshListener(this::loadEducationVideos);
        loadEducationVideos();
        // Fonts are applied over the whole window here, and showEducationVideos applies them again
        // to views it adds later.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

    }

    /**
     * Offline, the spinner is stopped, so the static content stays as built in onCreate.
     */
    void loadEducationVideos() {
        if (!AppUtils.isNetworkAvailable()) {
            refreshLayout.setRefreshing(false);
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }
        // The spinner is stopped by showEducationVideos on success or failure, and by
        // stopRefreshOnError on a network error.
        refreshLayout.setRefreshing(true);
        String url = "https://www.appmaker.example/app/supermarket/actions.php";
        Request<String> nr = new StringRequest(Request.Method.POST,
                url,
                this::showEducationVideos,
                this::stopRefreshOnError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "getEducationVideos");
                params.put("install_from", G.flavor);

                return params;
            }
        };
        // Same retry policy as the comment request: 45 s, then one retry at 90 s.
        nr.setRetryPolicy(new DefaultRetryPolicy(45 * 1000,
                1,
                1.0F));

        G.getInstance().addToQueue(nr, "");

    }
}

/*
 * Shows the URL from the launching intent's "link" extra in an in-app WebView with
 * swipe-to-reload, a progress bar and a header showing the page title or address. A WebViewClient
 * keeps http and https pages in the view, hands other schemes to the system, puts the title in the
 * header when a page finishes, and asks the user whether to go on past certificate errors. A
 * WebChromeClient drives the progress bar and stops the refresh spinner at 100. The static
 * currentActivity points at this screen between onStart and onStop.
 */
package beltenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.adinapp.supermarket.old.R;

public class MyWebView extends Activity {
    /**
     * Set in onStart and cleared in onStop, so it is non-null only while this screen is started.
     */
    public static Activity currentActivity;
    /**
     * Address from the launching intent; the first load and every swipe refresh both use it, not
     * the page last shown.
     */
    String linkUrl;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    WebView webView;
    TextView titleText;

    private void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        titleText = findViewById(R.id.txtWeb);
        swipeRefresh = findViewById(R.id.swipe);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        // The same color is repeated for every step of the refresh spinner animation.
        int colorRes = MyWebView.this.getResources().getColor(R.color.textDark);
        swipeRefresh.setColorSchemeColors(colorRes, colorRes, colorRes);

        titleText.clearFocus();
        webView.requestFocus();

        findViewById(R.id.txtBack).setOnClickListener(MyWebView.this::onBackClick);

        // The header shows the raw link until a page title or the loaded URL replaces it.
        try {
            linkUrl = getIntent().getStringExtra("link");
            titleText.setText(linkUrl);
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
        // The spinner runs from the start of the first load; onProgressChanged turns it off at
        // 100.
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);

        // Enables DOM storage and JavaScript; wide viewport plus overview mode zooms out to fit
        // the page width, and built-in zoom allows pinch zoom while the on-screen zoom buttons
        // stay hidden.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The empty-string concatenation makes a null title appear as the word null.
                String title = webView.getTitle();
                titleText.setText("" + title);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            // Holds the load until the user chooses: OK calls handler.proceed and the page loads
            // despite the error, Cancel calls handler.cancel. The message names the primary error
            // for the four listed types and keeps the generic text for any other.
            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MyWebView.this);
                AlertDialog alertDialog = builder.create();

                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " Do you want to continue anyway?";

                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                alertDialog.show();
            }

            // Returning false lets the WebView load http and https itself; any other scheme, such
            // as a mail or phone link, goes to an ACTION_VIEW intent and true stops the WebView
            // from loading it. If no app takes it, the failure is reported and a toast is shown.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http:")|| url.startsWith("https:"))
                    return false;

                // Otherwise allow the OS to handle it
                else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
                        AppUtils.showToastRes(R.string.match_browser_not_found);
                    }

                    return true;
                }
            }
        });

        webView.loadUrl(linkUrl);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100; while loading, the header follows the current URL,
                // ignoring a null URL or one of at most one character.
                progressBar.setProgress(progress);

                String url = webView.getUrl();

                if (url != null && url.length() > 1)
                    titleText.setText(url);

                if (progress == 100)
                    if (swipeRefresh != null)
                        swipeRefresh.setRefreshing(false);

            }

        });

        // Reloads the original link; the spinner is turned off again when onProgressChanged
        // reaches 100. The header is set from getUrl right away, which can still be the address
        // shown before the reload.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.loadUrl(linkUrl);

                String url = webView.getUrl();
                titleText.setText("" + url);
            }
        });

        // Runs AppUtils.applyFontsRecursive over the whole window view tree once every view above
        // is set up.
        AppUtils.applyFontsRecursive((ViewGroup) this.getWindow().getDecorView());
    }

    @Override
    protected void onStart() {
        currentActivity = this;

        super.onStart();
    }

    @Override
    protected void onStop() {
        currentActivity = null;

        super.onStop();
    }
}

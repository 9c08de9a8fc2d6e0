/*
 * Builds and shows the app's modal popups (rating prompts, permission explanations, backup and
 * subscription offers, lists of shortcuts, generic message and confirm dialogs, and the
 * add-custom-field form) as static helpers that take the calling Activity. Most popups inflate the
 * shared popup layout, fill its title, description and yes/no views, then route each button to a
 * small private handler that dismisses the dialog and starts an activity, requests a permission,
 * writes a preference or runs a caller-supplied Runnable. Shared state lives in the
 * SharedPreferences returned by G.getPrefs, whose flags decide whether some popups appear again.
 * The permission and activity-result request codes passed here must match what the calling
 * Activity handles in its result callbacks.
 */
package app.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.account.AccountManager;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import old.adinapp.supermarket.ActivityLastChanges;
import old.adinapp.supermarket.ActivityLists;
import old.adinapp.supermarket.ActivitySetting;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.buy.ActivityActivationNew;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.pay.CustomerPay;
import old.adinapp.supermarket.draft.ActivityMakeDraft;
import old.adinapp.supermarket.invoice.ActivityAddInvoiceInfo;
import old.adinapp.supermarket.invoice.ActivityInvoiceList;
import old.adinapp.supermarket.login.ActivityLogIn;
import old.adinapp.supermarket.login.ActivitySignIn;
import old.adinapp.supermarket.marketer.buy.ActivityBuyMarketer;
import old.adinapp.supermarket.product.input.InputTable;
import old.adinapp.supermarket.product.output.OutputData;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.SellerBuyStore;
import old.adinapp.supermarket.seller.pay.SellerPayDao;
import old.adinapp.supermarket.seller.seller.SellerDb;

import permission.PermissionFlags;

import beltenor.ActivityContactUs;
import beltenor.AppUtils;
import beltenor.GalleryUtil;

/**
 * Stateless holder of static dialog helpers; every method needs an Activity because dialogs attach
 * to an activity window and several handlers start activities or finish the caller.
 */
public class PopupDialogs {


    /**
     * Second step of the rating flow, reached from onNotLikeApp, offering to open the contact
     * screen; both answers record the same version-scoped flag so the rating prompt is treated as
     * answered.
     */
    public static void showSendProblemPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        // The title feature must be requested before setContentView, otherwise the window refuses
        // the feature change; this order repeats in every Dialog built below.
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the rounded card drawn by the inflated layout show
        // without the default dialog frame around it.
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        // Showing a dialog on an activity that is already finishing can fail with a bad window
        // token, so show is skipped then; the views below are still filled because the content
        // view already exists.
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) buyView.findViewById(R.id.txtNo);
        txtTitle.setText(context.getText(R.string.send_us_problem_title));
        txtDesc.setText(context.getText(R.string.send_us_problem_desc));
        txtYes.setText(context.getText(R.string.ok));
        txtNo.setText(context.getText(R.string.maybe_later));
        // The lambdas capture the dialog and activity so each private handler can dismiss the
        // popup and act on the caller.
        txtYes.setOnClickListener(v -> onSendProblemOk(buyPopup, context, v));
        txtNo.setOnClickListener(v -> onMaybeLater(buyPopup, context, v));
        // Fonts are applied after all texts are set, walking the whole inflated tree, so every
        // TextView including the buttons gets the app font.
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Records the answered flag, then opens the contact screen on top of the caller; unlike
     * onMaybeLater the calling activity is left running.
     */
    private static void onSendProblemOk(
            Dialog buyPopup,
            Activity context,
            View v
    ) {
        buyPopup.dismiss();
        SharedPreferences sharedPref = G.getPrefs();
        SharedPreferences.Editor ed = sharedPref.edit();
        // The key appends G.versionCode, so the flag is per app version: for version 42 the key
        // becomes getUserLike42 and a later version starts with no flag set.
        ed.putBoolean("getUserLike" + G.versionCode, true).apply();
        openContactUs(context);
    }

    /**
     * Declining records the same flag as agreeing, so the prompt is marked answered either way,
     * and then the calling activity is closed.
     */
    private static void onMaybeLater(
            Dialog buyPopup,
            Activity context,
            View v
    ) {
        buyPopup.dismiss();
        SharedPreferences sharedPref = G.getPrefs();
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean("getUserLike" + G.versionCode, true).apply();
        // Finishing the caller here means the popup was shown as a last step before leaving that
        // screen; removing this would leave the user on the screen that asked.
        context.finish();
    }

    /**
     * Starts the contact screen with a plain explicit intent and no extras; callable on its own
     * without any popup.
     */
    public static void openContactUs(Activity context) {
        Intent contactUsIntent = new Intent(context, ActivityContactUs.class);
        context.startActivity(contactUsIntent);
    }

    /**
     * Entry of the rating flow: a positive answer goes to onUserLikesApp and a negative answer
     * chains into showSendProblemPopup instead of closing.
     */
    public static void showLikeAppPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) buyView.findViewById(R.id.txtNo);
        txtTitle.setText(context.getText(R.string.user_like_app_title));
        txtDesc.setText(context.getText(R.string.user_like_app_desc));
        txtYes.setText(context.getText(R.string.excellent));
        txtNo.setText(context.getText(R.string.Not_good));
        // Yes and No are wired to different outcomes here, unlike most popups in this class where
        // No only dismisses.
        txtYes.setOnClickListener(v -> onUserLikesApp(buyPopup, context, v));
        txtNo.setOnClickListener(v -> onNotLikeApp(buyPopup, context, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Marks the rating as answered, dismisses, asks AppUtils for the download link, shows a toast
     * inviting a review, and finishes the caller; the flag is written first so it persists even if
     * a later call throws.
     */
    private static void onUserLikesApp(
            Dialog buyPopup,
            Activity context,
            View v
    ) {
        SharedPreferences sharedPref = G.getPrefs();
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean("getUserLike" + G.versionCode, true).apply();
        buyPopup.dismiss();
        // The toast is queued right after the link request, so it is visible while the caller
        // finishes on the next line.
        AppUtils.requestDownloadLink(context);
        AppUtils.showToastRes(R.string.please_insert_your_opinion);
        context.finish();
    }

    /**
     * The first dialog is dismissed before the second is built so two popups never stack; no
     * preference is written here, the follow-up popup records it.
     */
    private static void onNotLikeApp(
            Dialog buyPopup,
            Activity context,
            View v
    ) {
        buyPopup.dismiss();
        showSendProblemPopup(context);
    }

    /**
     * Reminds a user to export a backup, shown at most once per distinct value of
     * AppUtils.getPersianDateNumber and only under the three account conditions checked first.
     */
    public static void showBackupPopup(Activity context) {
        if (!AccountManager.isLoggedIn()) {
            return;
        }
        // Three guards in order: the user must be logged in, must hold the local premium state,
        // and must not hold the server premium state; failing any one returns with nothing shown
        // or saved.
        if (!PremiumStatus.isPremiumLocal(context)) {
            return;
        }
        if (PremiumStatus.isPremiumServer(context)) {
            return;
        }
        SharedPreferences sharedPref = G.getPrefs();
        // Zero is the default when the key was never written, so the first call always differs
        // from the current number and proceeds.
        long lastShowTime = sharedPref.getLong("lastShowBackUpAlertDate", 0);
        long currentTime = AppUtils.getPersianDateNumber();
        // An equal stored number means the reminder was already shown for this value; for example
        // a stored 14020510 and a current 14020510 return here, while 14020511 shows it again.
        if (lastShowTime == currentTime) {
            return;
        }
        SharedPreferences.Editor ed = sharedPref.edit();
        // The new value is saved before the dialog is built, so a skipped show on a finishing
        // activity still counts as shown for this value.
        ed.putLong("lastShowBackUpAlertDate", currentTime).apply();
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // Setting windowAnimations on the window attributes before show applies the
        // PauseDialogAnimation style to the enter and exit transitions.
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) buyView.findViewById(R.id.txtNo);
        txtTitle.setText(R.string.back_up);
        txtDesc.setText(R.string.you_have_silver_subscribe_get_back_up_file);
        txtYes.setText(R.string.get_back_up);
        txtNo.setText(R.string.not_now);
        txtTitle.setTextColor(ContextCompat.getColor(context, R.color.red));
        // Yes starts the backup export from the settings code, No only dismisses; the title is
        // tinted red above to mark the reminder as a warning.
        txtYes.setOnClickListener(v -> openSettingsScreen(context, buyPopup, v));
        txtNo.setOnClickListener(v -> dismissCancelDialog(buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);

    }

    /**
     * Exports the backup first and dismisses afterwards, so the export call still runs with the
     * dialog on screen.
     */
    private static void openSettingsScreen(Activity context, Dialog buyPopup, View v) {
        ActivitySetting.exportBackupFromActivity(context);
        buyPopup.dismiss();
    }

    /**
     * Plain dismiss used by the backup reminder's second button; it takes the clicked view only to
     * fit the listener signature.
     */
    private static void dismissCancelDialog(Dialog buyPopup, View v) {
        buyPopup.dismiss();
    }

    /**
     * Shows the join-channel popup once per app version and keeps its icon moving in a repeating
     * three-leg path until the dialog closes or the activity finishes.
     */
    public static void showJoinUsPopup(Activity context) {
        // The flag key ends in G.versionCode, so a new version code shows the popup once more even
        // if an older version already did.
        if (G.getPrefs().getBoolean("showJoinUsPopup" + G.versionCode, false)) {
            return;
        }
        // The flag is set before showing, so the popup counts as seen even when the activity is
        // finishing and the show is skipped.
        G.getPrefs().edit().putBoolean("showJoinUsPopup" + G.versionCode, true).apply();
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        View buyView = inflater.inflate(R.layout.join_telegram_channel_popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        // Fonts are applied before show here, unlike most helpers; the view tree is complete
        // either way so the order does not change the result.
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        // Below API 21 CardView adds padding to keep content out of rounded corners; turning that
        // off keeps both cards the same size as on newer releases.
        if (Build.VERSION.SDK_INT < 21) {
            CardView cardView = (CardView) buyView.findViewById(R.id.cardView);
            CardView cardView2 = (CardView) buyView.findViewById(R.id.cardView2);
            cardView.setPreventCornerOverlap(false);
            cardView2.setPreventCornerOverlap(false);
        }
        // The click listener sits on the whole root view, so a tap anywhere on the popup content
        // dismisses it and opens the channel.
        buyView.setOnClickListener(v -> onJoinUsClicked(buyPopup, context, v));
        ImageView imgTelegram = (ImageView) buyView.findViewById(R.id.telegram_img);
        // The dimension is divided by density to turn pixels back into a dp count; if _120sdp
        // resolved to 240 px at density 2.0, size would be 120.
        int size = (int) (BaseActivity.currentActivity.getResources().getDimension(R.dimen._120sdp)
                / BaseActivity.currentActivity.getResources().getDisplayMetrics().density);
        // The divisions are done in int before widening to float: with size 120, firstX is -30,
        // firstY is 30, secondX is 120 and secondY is -120; with size 122, -size/4 gives -30, not
        // -30.5.
        float firstX = -size / 4;
        float firstY = size / 4;
        float secondX = size;
        float secondY = -size;
        ObjectAnimator moveX1 = ObjectAnimator.ofFloat(imgTelegram, "x", 0, firstX);
        ObjectAnimator moveY1 = ObjectAnimator.ofFloat(imgTelegram, "y", 0, firstY);
        ObjectAnimator moveX2 = ObjectAnimator.ofFloat(imgTelegram, "x", firstX, secondX);
        ObjectAnimator moveY2 = ObjectAnimator.ofFloat(imgTelegram, "y", firstY, secondY);
        ObjectAnimator moveX3 = ObjectAnimator.ofFloat(imgTelegram, "x", secondX, 0);
        ObjectAnimator moveY3 = ObjectAnimator.ofFloat(imgTelegram, "y", secondY, 0);
        moveX1.setInterpolator(new OvershootInterpolator());
        moveY1.setInterpolator(new OvershootInterpolator());
        moveX3.setInterpolator(new OvershootInterpolator());
        moveY3.setInterpolator(new OvershootInterpolator());
        AnimatorSet animatorSet = new AnimatorSet();
        // The first leg waits 500 ms, then the icon moves from its origin to (firstX, firstY);
        // each leg animates x and y together so the path is diagonal.
        animatorSet.play(moveX1).with(moveY1).after(500L);
        animatorSet.play(moveX2).with(moveY2).after(moveX1);
        // Each leg starts after the x animator of the previous leg, chaining three legs: a small
        // overshoot, a long diagonal jump, and a return to the origin with overshoot.
        animatorSet.play(moveX3).with(moveY3).after(moveX2);
        // setDuration on the set applies to every child, so each leg takes 400 ms and one pass
        // lasts about 500 + 3 × 400 = 1700 ms before onAnimationEnd fires.
        animatorSet.setDuration(400L);
        // replay the whole set after a pause, so the icon keeps moving
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // The Handler binds to the looper of the thread calling onAnimationEnd, the
                    // animation thread, so the restart runs there 1600 ms later.
                    new Handler().postDelayed(() -> {
                        // The replay checks that the dialog is still shown and the activity is
                        // alive, which ends the loop once either goes away instead of animating a
                        // detached view forever.
                        if (buyPopup.isShowing() && !context.isFinishing()) {
                            animation.start();
                        }
                    }, 1600L);
                } catch (Exception ignored) {
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Dismisses before opening the channel link; the country argument is a fixed value passed to
     * AppUtils.
     */
    private static void onJoinUsClicked(Dialog buyPopup, Activity context, View v) {
        buyPopup.dismiss();
        AppUtils.requestTelegramByCountry(context, "iran");
    }

    /**
     * Warns once about an active tun0 interface; the default of true means the check runs until
     * the user presses the button that turns it off.
     */
    public static void checkVpnConnection(Activity context) {
        boolean checkUserUseVPN = G.getPrefs()
                .getBoolean("checkUserUseVPN", true);
        if (!checkUserUseVPN) {
            return;
        }
        List<String> interfaceList = new ArrayList<>();
        try {
            // Only interfaces that are up are collected by name, so a configured but inactive
            // tunnel is not counted.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isUp())
                    interfaceList.add(intf.getName());
            }
        } catch (Exception e) {
            // A failure while listing interfaces is reported and swallowed; the names gathered
            // before the failure are still checked below, and an empty list means no warning.
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
        // The warning appears only when an up interface is named exactly tun0; any other tunnel
        // name passes unnoticed.
        if (!(checkUserUseVPN && interfaceList.contains("tun0"))) {
            return;
        }
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        View cardNo = buyView.findViewById(R.id.cardNo);
        // Hiding cardNo removes the second button so the dialog has a single acknowledging action.
        cardNo.setVisibility(View.GONE);
        txtTitle.setText(context.getText(R.string.use_vpn_title));
        txtDesc.setText(context.getText(R.string.use_vpn_desc));
        txtYes.setText(R.string.ok_dont_show_again);
        txtYes.setOnClickListener(v -> disableVpnCheck(buyPopup, v));
    }

    /**
     * Writes false to the same key read at the top of checkVpnConnection, so no later call shows
     * the warning again until that preference is cleared.
     */
    private static void disableVpnCheck(
            Dialog buyPopup,
            View v
    ) {
        G.getPrefs().edit()
                .putBoolean("checkUserUseVPN", false).apply();
        buyPopup.dismiss();
    }

    /**
     * Generic one-button message dialog; it is returned so callers can add listeners or dismiss it
     * themselves.
     */
    public static Dialog showMessageDialog(Activity context, String title, String desc) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        // A null or empty title or description leaves whatever text the popup layout already
        // contains.
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        }
        if (desc != null && desc.length() > 0) {
            // Newlines are turned into <br> before HTML parsing, since fromHtml treats a raw
            // newline as whitespace; "a\nb" renders on two lines, and the text may also carry HTML
            // tags.
            txtDesc.setText(Html.fromHtml(desc.replace("\n", "<br>")));
        }
        txtYes.setOnClickListener(v -> dismissOkDialog(buyPopup, v));
        // The dialog is returned even when show was skipped for a finishing activity, so callers
        // must not assume it is visible.
        return buyPopup;
    }

    private static void dismissOkDialog(Dialog buyPopup, View v) {
        buyPopup.dismiss();
    }

    /**
     * Starts the draft composer before dismissing the popup that offered it.
     */
    private static void openMakeDraft(Activity context, Dialog dialog, View v) {
        Intent intent = new Intent(context, ActivityMakeDraft.class);
        context.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Shortcut popup built from the empty layout with two list rows added in code: the first opens
     * the draft composer, the second shows a notice instead of a feature.
     */
    public static void showMessagePopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        View buyView = inflater.inflate(R.layout.popup_empty, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtFab = (TextView) buyView.findViewById(R.id.txtFab);
        txtFab.setText(context.getString(R.string.ic_message));
        LinearLayout lytAll = (LinearLayout) buyView.findViewById(R.id.lytAll);
        // 1
        View view = context.getLayoutInflater().inflate(R.layout.popup_list_single, null);
        // Each row is a separate inflation of popup_list_single filled with HTML text: the main
        // label, a line break, then a smaller note from AppUtils.smallHtml.
        TextView txt = (TextView) view.findViewById(R.id.txt);
        TextView txtIcon = (TextView) view.findViewById(R.id.txtIcon);
        txt.setText(Html.fromHtml(context.getString(R.string.send_message)
                + "<br>" + AppUtils.smallHtml("(مانده حساب مشتری و ...)")));
        txtIcon.setText(context.getString(R.string.ic_message));
        lytAll.addView(view);
        view.setOnClickListener(v -> {
            openMakeDraft(context, buyPopup, v);
        });
        // The cast works only after addView, because a view inflated with a null root has no
        // layout params until the LinearLayout gives it default LinearLayout.LayoutParams.
        LinearLayout.LayoutParams lytParams = (LinearLayout.LayoutParams)
                view.getLayoutParams();
        // The bottom margin spaces the first row from the second; the second row keeps the default
        // margins.
        int bottom = (int) AppUtils.dimenToDp(R.dimen._24sdp);
        lytParams.setMargins(0, 0, 0, bottom);
        view.setLayoutParams(lytParams);
        // 2
        view = context.getLayoutInflater().inflate(R.layout.popup_list_single, null);
        txt = (TextView) view.findViewById(R.id.txt);
        txtIcon = (TextView) view.findViewById(R.id.txtIcon);
        txt.setText(Html.fromHtml(context.getString(R.string.send_messages)
                + "<br>" + AppUtils.smallHtml("(تبریک عید و ...)")));
        txtIcon.setText(context.getString(R.string.ic_messages));
        lytAll.addView(view);
        view.setOnClickListener(v -> {
            showNotAvailableNotice(context, v);
        });
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Reuses showMessageDialog with fixed Persian title and body, so the notice gets the same
     * one-button layout and newline handling.
     */
    private static void showNotAvailableNotice(Activity activity, View v) {
        PopupDialogs.showMessageDialog(
                activity,
                "توجه",
                "این قابلیت در این نسخه فعال نمیباشد. " +
                        "برای کسب اطلاعات بیشتر با ما مکاتبه نمایید."
        );
    }

    /**
     * Asks the user to log in; the hidden cardNo removes the second button, so the cancel text set
     * below is never visible.
     */
    public static void showPleaseLoginPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        // cardNo is hidden first, so txtNo is set up later but not shown; only the OK path is
        // reachable by tapping.
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) buyView.findViewById(R.id.txtNo);
        txtTitle.setText(context.getString(R.string.please_login_title));
        txtDesc.setText(context.getString(R.string.please_login_desc));
        txtYes.setText(context.getString(R.string.ok));
        txtNo.setText(context.getString(R.string.cansel));
        txtYes.setOnClickListener(v -> onLoginRequired(context, buyPopup, v));
        txtNo.setOnClickListener(v -> dismissDialog(buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Re-checks the login state when OK is tapped instead of trusting the state when the popup
     * opened.
     */
    private static void onLoginRequired(
            Activity context,
            Dialog buyPopup,
            View v
    ) {
        // Only a logged-out user is sent to the login-or-sign-in chooser and the popup dismissed;
        // if a login happened meanwhile, the tap does nothing and the popup stays open.
        boolean result = AccountManager.isLoggedIn();
        if (!result) {
            PopupDialogs.showLoginOrSignInPopup(context);
            buyPopup.dismiss();
        }
    }

    /**
     * Plain dismiss for the login prompt's second button, kept so each popup routes its clicks
     * through a named handler.
     */
    private static void dismissDialog(
            Dialog buyPopup,
            View v
    ) {
        buyPopup.dismiss();
    }

    /**
     * Explains that the contacts permission must be enabled in system settings and offers a single
     * button to open this app's detail page there.
     */
    public static void showContactPermissionPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.go_to_setting_contact_permission_button_title));
        txtDesc.setText(
                context.getString(R.string.go_to_setting_contact_permission_button_desc));
        txtYes.setText(context.getString(R.string.goto_setting));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        // The button opens the settings screen and then dismisses; the result of the user's choice
        // is not observed here.
        txtYes.setOnClickListener(v -> openPackageSettings(context, buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Builds a package: URI from the app's own package name so ACTION_APPLICATION_DETAILS_SETTINGS
     * opens this app's page; the same pattern is used by the other settings handlers below.
     */
    private static void openPackageSettings(
            Activity context,
            Dialog buyPopup,
            View v
    ) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task instead of on top of
        // the app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        buyPopup.dismiss();
    }

    /**
     * Explains why contacts access is needed before the system prompt; both the No view and its
     * card are hidden so OK is the only action.
     */
    public static void showContactPermissionRequest(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.request_contact_permission_button_title));
        txtDesc.setText(context.getString(R.string.request_contact_permission_button_desc));
        txtYes.setText(context.getString(R.string.ok));
        // Hiding txtNo and cardNo both make sure no part of the second button remains; OK text is
        // set twice, which has the same effect as once.
        View txtNo = buyView.findViewById(R.id.txtNo);
        txtNo.setVisibility(View.GONE);
        txtYes.setText(context.getString(R.string.ok));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> requestContactsPermission(buyPopup, context, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Dismisses first, then asks the system for READ_CONTACTS with request code 4, which the
     * caller's permission result callback must match.
     */
    private static void requestContactsPermission(
            Dialog buyPopup,
            Activity context,
            View v
    ) {
        buyPopup.dismiss();
        // Runtime permission requests exist from API 23; on older releases nothing is requested,
        // since permissions are granted at install there.
        if (Build.VERSION.SDK_INT >= 23) {
            context.requestPermissions
                    (new String[]{Manifest.permission.READ_CONTACTS}, 4);
        }
    }

    /**
     * Explains location use before the system prompt, with a single OK action leading to
     * requestLocationPermission.
     */
    public static void showLocationPermissionRequest(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.request_location_permission_button_title));
        txtDesc.setText(context.getString(R.string.request_location_permission_button_desc));
        txtYes.setText(context.getString(R.string.ok));
        View txtNo = buyView.findViewById(R.id.txtNo);
        txtNo.setVisibility(View.GONE);
        txtYes.setText(context.getString(R.string.ok));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> requestLocationPermission(buyPopup, context, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Requests ACCESS_FINE_LOCATION with request code 3 after dismissing; below API 23 only the
     * dismiss happens.
     */
    private static void requestLocationPermission(
            Dialog buyPopup,
            Activity context,
            View v
    ) {
        buyPopup.dismiss();
        if (Build.VERSION.SDK_INT >= 23) {
            context.requestPermissions
                    (new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        }
    }

    /**
     * Private because callers use showSmsPermissionPopupAsync, which moves the dialog work onto
     * the UI thread.
     */
    private static void showSmsPermissionPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.request_sms_permission_button_title));
        txtDesc.setText(context.getString(R.string.request_sms_permission_button_desc));
        txtYes.setText(context.getString(R.string.ok));
        View txtNo = buyView.findViewById(R.id.txtNo);
        txtNo.setVisibility(View.GONE);
        txtYes.setText(context.getString(R.string.ok));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> requestSmsPermission(buyPopup, context, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Requests SEND_SMS with request code 1; the caller tells this result apart from the others by
     * that code.
     */
    private static void requestSmsPermission(
            Dialog buyPopup,
            Activity context,
            View v
    ) {
        buyPopup.dismiss();
        if (Build.VERSION.SDK_INT >= 23) {
            context.requestPermissions
                    (new String[]{Manifest.permission.SEND_SMS}, 1);
        }
    }

    /**
     * Tells the user to enable the camera permission in settings; used when the system prompt can
     * no longer be shown.
     */
    public static void showCameraPermissionPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.go_to_setting_camera_permission_button_title));
        txtDesc.setText(context.getString(R.string.go_to_setting_camera_permission_button_desc));
        txtYes.setText(context.getString(R.string.goto_setting));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> openAppDetailsSettings(context, buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Opens this app's details page in system settings in a new task, then dismisses the popup.
     */
    private static void openAppDetailsSettings(
            Activity context,
            Dialog buyPopup,
            View v
    ) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        buyPopup.dismiss();
    }

    /**
     * Same settings redirect as the camera one, with text about the phone permission.
     */
    public static void showPhonePermissionPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.go_to_setting_phone_permission_button_title));
        txtDesc.setText(context.getString(R.string.go_to_setting_phone_permission_button_desc));
        txtYes.setText(context.getString(R.string.goto_setting));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> openPhoneSettings(context, buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Opens the app details screen for the phone permission case; the steps match the other
     * settings handlers.
     */
    private static void openPhoneSettings(
            Activity context,
            Dialog buyPopup,
            View v
    ) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        buyPopup.dismiss();
    }

    /**
     * Can be called from any thread: the popup is built inside runOnUiThread because views and
     * dialogs may only be touched on the main thread.
     */
    public static void showSmsPermissionPopupAsync(Activity context) {
        context.runOnUiThread(() -> showSmsPermissionPopup(context));
    }

    /**
     * Thread-safe entry for the SMS settings popup, posting the build to the UI thread or running
     * it at once when already there.
     */
    public static void showSmsSettingsPopupOnUi(Activity context) {
        context.runOnUiThread(() -> showSmsSettingsPopup(context));
    }

    /**
     * Private so that callers go through showSmsSettingsPopupOnUi; the popup points the user to
     * settings to enable SMS.
     */
    private static void showSmsSettingsPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.go_to_setting_sms_permission_button_title));
        txtDesc.setText(context.getString(R.string.go_to_setting_sms_permission_button_desc));
        txtYes.setText(context.getString(R.string.goto_setting));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> openAppDetailsSettingsPage(context, buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Opens this app's system details page for the SMS case, then dismisses.
     */
    private static void openAppDetailsSettingsPage(
            Activity context,
            Dialog buyPopup,
            View v
    ) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        buyPopup.dismiss();
    }

    /**
     * Explains camera use before the system prompt, with OK leading to requestCameraPermission.
     */
    public static void showCameraPermissionRequest(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.request_camera_permission_title));
        txtDesc.setText(context.getString(R.string.request_camera_permission_desc));
        txtYes.setText(context.getString(R.string.ok));
        View txtNo = buyView.findViewById(R.id.txtNo);
        txtNo.setVisibility(View.GONE);
        txtYes.setText(context.getString(R.string.ok));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> requestCameraPermission(context, buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Unlike most permission handlers, the request is made before dismissing the popup; both run
     * within the same click.
     */
    private static void requestCameraPermission(
            Activity context,
            Dialog buyPopup,
            View v
    ) {
        // Camera uses request code 0, the same code as the storage requests below, so the caller
        // must read the returned permission names to tell them apart.
        if (Build.VERSION.SDK_INT >= 23) {
            context.requestPermissions(
                    new String[]{Manifest.permission.CAMERA}, 0);
        }
        buyPopup.dismiss();
    }

    /**
     * Sends the user to system settings to enable storage access.
     */
    public static void showStoragePermissionPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.go_to_setting_storage_permission_button_title));
        txtDesc.setText(context.getString(R.string.go_to_setting_storage_permission_button_desc));
        txtYes.setText(context.getString(R.string.goto_setting));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> openAppInfoScreen(context, buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Opens this app's details page in system settings, then dismisses.
     */
    private static void openAppInfoScreen(
            Activity context,
            Dialog buyPopup,
            View v
    ) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        buyPopup.dismiss();
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE and CAMERA in one system request with code 0; the result
     * arrays list both in that order.
     */
    private static void requestStorageAndCameraPermission(
            Activity context,
            Dialog buyPopup,
            View v
    ) {
        if (Build.VERSION.SDK_INT >= 23) {
            context.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, 0);
        }
        buyPopup.dismiss();
    }

    /**
     * Explains storage use before the system prompt; OK leads to requestStoragePermission.
     */
    public static void showStoragePermissionRequest(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.request_storage_permission_button_title));
        txtDesc.setText(context.getString(R.string.request_storage_permission_button_desc));
        txtYes.setText(context.getString(R.string.ok));
        View txtNo = buyView.findViewById(R.id.txtNo);
        txtNo.setVisibility(View.GONE);
        txtYes.setText(context.getString(R.string.ok));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> requestStoragePermission(buyPopup, context, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Dismisses, then requests WRITE_EXTERNAL_STORAGE alone with request code 0.
     */
    private static void requestStoragePermission(
            Dialog buyPopup,
            Activity context,
            View v
    ) {
        buyPopup.dismiss();
        if (Build.VERSION.SDK_INT >= 23) {
            context.requestPermissions
                    (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Storage prompt for saving images; its OK asks for storage and camera together rather than
     * storage alone.
     */
    public static void showSaveImageStoragePermissionRequest(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(context.getString(R.string.request_storage_permission_for_save_image_title));
        txtDesc.setText(context.getString(R.string.request_storage_permission_for_save_image_desc));
        txtYes.setText(context.getString(R.string.ok));
        View txtNo = buyView.findViewById(R.id.txtNo);
        txtNo.setVisibility(View.GONE);
        txtYes.setText(context.getString(R.string.ok));
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> requestStorageAndCameraPermission(context, buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Subscription offer; a logged-out user gets the login prompt instead and no offer is built.
     */
    public static void showBuyPopup(Activity context) {
        // The login check comes first because the activation screen reached from this popup needs
        // an account.
        if (!AccountManager.isLoggedIn()) {
            PopupDialogs.showPleaseLoginPopup(context);
            return;
        }
        AlertDialog.Builder mBuilder =
                new AlertDialog.Builder(context);
        View mView = context.getLayoutInflater().inflate(R.layout.popup_buy_new, null);
        mBuilder.setView(mView);
        AlertDialog buyPopup = mBuilder.create();
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtFab = (TextView) mView.findViewById(R.id.txtFab);
        // The diamond glyph is measured so the gradient spans exactly its width.
        String diamond = context.getString(R.string.diamond);
        float width = txtFab.getPaint().measureText(diamond);
        // The gradient runs from the top-left corner to (width, textSize) with two colors and
        // CLAMP, so pixels past the end keep the last color.
        Shader textShader = new LinearGradient(
                0, 0, width, txtFab.getTextSize(),
                new int[]{
                        Color.parseColor("#e53935"),
                        Color.parseColor("#344955"),
                }, null, Shader.TileMode.CLAMP
        );
        txtFab.getPaint().setShader(textShader);
        TextView txtTitle = (TextView) mView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) mView.findViewById(R.id.txtDesc);
        txtFab.setText(context.getText(R.string.diamond));
        // The text size comes from a scaled dimension converted by AppUtils.dimenToDp and is set
        // after the shader was built.
        float txtSize = AppUtils.dimenToDp(R.dimen._24sdp);
        txtFab.setTextSize(txtSize);
        txtTitle.setText(context.getText(R.string.increase_accessablity));
        // The branches are tested in order and the first match wins: local premium, then server
        // premium, then unlimited local, else the default offer; a user with both local and server
        // premium gets the change-subscription text.
        if (PremiumStatus.isPremiumLocal(context)) {
            txtDesc.setText(context.getText(R.string.buy_popup_title_change_subscribe));
        } else if (PremiumStatus.isPremiumServer(context)) {
            txtDesc.setText(context.getText(R.string.buy_popup_title_gold_extend));
        } else if (PremiumStatus.isPremiumLocalUnlimited(context)) {
            txtDesc.setText(context.getText(R.string.buy_popup_title_silver_to_gold));
        } else {
            txtDesc.setText(context.getText(R.string.buy_popup_title));
        }
        TextView txtYes = (TextView) mView.findViewById(R.id.txtYes);
        txtYes.setOnClickListener(v -> onBuyActivation(context, buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) mView);
    }

    /**
     * Opens the activation screen when device id access is allowed, and dismisses only in that
     * case.
     */
    private static void onBuyActivation(Activity context, AlertDialog buyPopup, View v) {
        if (!AccountManager.isLoggedIn()) {
            PopupDialogs.showPleaseLoginPopup(context);
        }
        // When AppUtils.canUseDeviceId returns false, nothing is started and the offer stays open.
        if (AppUtils.canUseDeviceId(context)) {
            Intent intent = new Intent(context, ActivityActivationNew.class);
            context.startActivity(intent);
            buyPopup.dismiss();
        }
    }

    /**
     * Lets the user choose how to update: the Yes label leads to rateApp and the No label to
     * openGooglePlay.
     */
    public static void showUpdatePopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) buyView.findViewById(R.id.txtNo);
        txtTitle.setText(context.getText(R.string.update));
        txtDesc.setText(context.getText(R.string.for_update_select_belw));
        txtYes.setText(context.getText(R.string.direct));
        txtNo.setText(context.getText(R.string.google_play));
        // Neither handler dismisses the dialog, so it stays open behind whatever the link request
        // opens.
        txtYes.setOnClickListener(v -> rateApp(context, v));
        txtNo.setOnClickListener(v -> openGooglePlay(context, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Delegates to AppUtils.requestLinkInfo with the calling activity; the view argument is
     * unused.
     */
    private static void rateApp(Activity context, View v) {
        AppUtils.requestLinkInfo(context);
    }

    /**
     * Delegates to AppUtils.requestDownloadLink, the same call used by the positive rating answer.
     */
    private static void openGooglePlay(Activity context, View v) {
        AppUtils.requestDownloadLink(context);
    }

    /**
     * After a file is saved, offers to share it or open it as a PDF; the path is captured by both
     * click handlers.
     */
    public static void showFileSavedPopup(Activity context, String filePath) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) buyView.findViewById(R.id.txtNo);
        txtTitle.setText(R.string.file_saved);
        txtDesc.setText(R.string.file_saved_select_blow_items);
        txtYes.setText(R.string.share);
        txtNo.setText(R.string.show_file);
        txtYes.setOnClickListener(v -> shareFile(context, filePath, v));
        txtNo.setOnClickListener(v -> openPdfFile(context, filePath, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Passes the path straight to AppUtils.shareFile; the dialog is not dismissed.
     */
    private static void shareFile(Activity context, String filePath, View v) {
        AppUtils.shareFile(context, filePath);
    }

    /**
     * Opens the saved file in an external PDF viewer through a content URI.
     */
    private static void openPdfFile(Activity context, String filePath, View v) {
        try {
            // The authority must equal the package name plus .provider as declared for the
            // FileProvider; a path outside its configured roots makes getUriForFile throw, which
            // ends in the catch below.
            final Uri uriForFile = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", new File(filePath));
            Intent intentOpen = new Intent(Intent.ACTION_VIEW);
            intentOpen.setDataAndType(uriForFile, "application/pdf");
            // setFlags replaces any flags with the read grant, letting the receiving viewer open
            // the content URI without file access of its own.
            intentOpen.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intentOpen);
        } catch (Exception e) {
            // Any failure, including no installed app that handles application/pdf, shows one
            // toast and leaves the dialog open.
            AppUtils.showToastRes(R.string.no_application_found_to_show_pdf);
        }
    }

    /**
     * General two-button dialog with caller-supplied texts and actions; both Runnables must be
     * non-null because each handler calls run without a check.
     */
    public static void showTwoButtonDialog(
            Activity context,
            String title,
            String desc,
            String yesBtnTitle,
            String noBtnTitle,
            Runnable onYes,
            Runnable onNo
    ) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            // show is posted through runOnUiThread, so when called from a worker thread it runs
            // later on the main thread; on the main thread it runs at once.
            context.runOnUiThread(buyPopup::show);
        }
        // Every dismissal, by a button, back or a tap outside, triggers the expiring-products
        // check, since all of them fire the dismiss listener.
        buyPopup.setOnDismissListener(dialogInterface -> {
            onBuyPopupDismissed(context, dialogInterface);
        });
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtYes.setText(yesBtnTitle);
        TextView txtNo = (TextView) buyView.findViewById(R.id.txtNo);
        txtNo.setText(noBtnTitle);
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        }
        if (desc != null && desc.length() > 0) {
            // The description goes through the same newline-to-br conversion as showMessageDialog,
            // so multi-line text and HTML tags both render.
            txtDesc.setText(Html.fromHtml(desc.replace("\n", "<br>")));
        }
        txtYes.setOnClickListener(v -> dismissAndRunOnYes(buyPopup, onYes, v));
        txtNo.setOnClickListener(v -> dismissAndRunOnNo(buyPopup, onNo, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Dismisses before running, so the Runnable can safely open another dialog or screen without
     * this popup in the way; a null Runnable throws after the dismiss.
     */
    private static void dismissAndRunOnYes(
            Dialog dialog,
            Runnable runnable,
            View v
    ) {
        dialog.dismiss();
        runnable.run();
    }

    /**
     * Same order as the Yes handler; the dismiss listener's product check runs as part of dismiss,
     * before this Runnable.
     */
    private static void dismissAndRunOnNo(
            Dialog dialog,
            Runnable runnable,
            View v
    ) {
        dialog.dismiss();
        runnable.run();
    }

    /**
     * Dismiss listener of showTwoButtonDialog; checks expiring products with the activity that
     * showed the dialog.
     */
    private static void onBuyPopupDismissed(
            Activity context,
            DialogInterface dialog
    ) {
        ProductUtils.checkExpiringProducts(context);
    }

    /**
     * One-button confirm dialog that runs onConfirm after dismissing; closing it without the
     * button still runs the dismiss listener but not onConfirm.
     */
    public static void showConfirmDialog(
            Activity context,
            String title,
            String desc,
            Runnable onConfirm
    ) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        // The listener is set after show, which still catches every later dismissal, including the
        // one from the confirm button.
        buyPopup.setOnDismissListener(dialogInterface -> {
            onPopupDismissedRefresh(context, dialogInterface);
        });
        LinearLayout lytAll = (LinearLayout) buyView.findViewById(R.id.lytAll);
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        }
        if (desc != null && desc.length() > 0) {
            txtDesc.setText(Html.fromHtml(desc.replace("\n", "<br>")));
        }
        txtYes.setOnClickListener(v -> dismissAndRunOnConfirm(buyPopup, onConfirm, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Like showConfirmDialog but with caller-chosen button text; onConfirm runs only when that
     * button is tapped.
     */
    public static void showCustomConfirmDialog(
            Activity context,
            String title,
            String desc,
            String confirmText,
            Runnable onConfirm
    ) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        // Dismissal by any route runs the same expiring-products check as the other generic
        // dialogs.
        buyPopup.setOnDismissListener(dialogInterface -> {
            onSmsPopupDismissed(context, dialogInterface);
        });
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        // confirmText replaces the layout's default button label; a null value would clear the
        // label.
        txtYes.setText(confirmText);
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        }
        if (desc != null && desc.length() > 0) {
            txtDesc.setText(Html.fromHtml(desc.replace("\n", "<br>")));
        }
        txtYes.setOnClickListener(v -> dismissAndRunOnOk(buyPopup, onConfirm, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Dismisses, then runs the confirm action; the Runnable must not be null.
     */
    private static void dismissAndRunOnConfirm(
            Dialog dialog,
            Runnable runnable,
            View v
    ) {
        dialog.dismiss();
        runnable.run();
    }

    /**
     * Handler for showCustomConfirmDialog's button, in the same dismiss-then-run order.
     */
    private static void dismissAndRunOnOk(
            Dialog dialog,
            Runnable runnable,
            View v
    ) {
        dialog.dismiss();
        runnable.run();
    }

    /**
     * Dismiss listener of showCustomConfirmDialog; it performs the same product check as the other
     * dismiss listeners.
     */
    private static void onSmsPopupDismissed(
            Activity context,
            DialogInterface dialog
    ) {
        ProductUtils.checkExpiringProducts(context);
    }

    /**
     * Dismiss listener of showConfirmDialog, calling ProductUtils.checkExpiringProducts with the
     * same activity.
     */
    private static void onPopupDismissedRefresh(
            Activity context,
            DialogInterface dialog
    ) {
        ProductUtils.checkExpiringProducts(context);
    }

    /**
     * Invoice shortcuts popup, shown only once storage permission is available.
     */
    public static void showInvoiceGroupPopup(Activity context) {
        boolean checkRequestStoragePermission = AppUtils.checkStoragePermission(
                context, AppUtils.storageRequestCode);
        // When AppUtils.checkStoragePermission returns false nothing is shown; the user must call
        // this again after the permission result.
        if (!checkRequestStoragePermission) {
            return;
        }
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        View buyView = inflater.inflate(R.layout.invoice_group_popup, null);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        // The FAB label is optional in invoice_group_popup, so the lookup is null-checked before
        // casting and setting its text.
        if (buyView.findViewById(R.id.txtFab) != null) {
            TextView txtFab = (TextView) buyView.findViewById(R.id.txtFab);
            txtFab.setText(context.getString(R.string.invoice));
        }
        View view = buyView.findViewById(R.id.invoiceList);
        view.setOnClickListener(v -> openInvoiceList(context, buyPopup, v));
        view = buyView.findViewById(R.id.txtPreInvoice);
        view.setOnClickListener(v -> openAddInvoice(context, buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Starts the invoice list, then dismisses the shortcut popup.
     */
    private static void openInvoiceList(Activity context, Dialog dialog, View v) {
        Intent intent = new Intent(context, ActivityInvoiceList.class);
        context.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Opens the invoice form with zeroed ids and paper size, which it receives as its starting
     * values rather than an existing customer or purchase.
     */
    private static void openAddInvoice(Activity context, Dialog dialog, View v) {
        Intent intent = new Intent(context, ActivityAddInvoiceInfo.class);
        // The extras are int zeros; the receiving screen must read them with an int getter or it
        // gets its own default instead.
        intent.putExtra("customer_id", 0);
        intent.putExtra("customer_buy_id", 0);
        intent.putExtra("paper_size", 0);
        context.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * List shortcuts popup with four rows built in code, each opening a screen after the access
     * checks in its handler.
     */
    public static void showListPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        View buyView = inflater.inflate(R.layout.popup_empty, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtFab = (TextView) buyView.findViewById(R.id.txtFab);
        txtFab.setText(context.getString(R.string.list));
        // Rotating the FAB glyph by 180 degrees flips the list icon, giving it a different look
        // from other popups using the same glyph.
        txtFab.setRotation(180);
        LinearLayout lytAll = (LinearLayout) buyView.findViewById(R.id.lytAll);
        // 1
        View view = context.getLayoutInflater().inflate(R.layout.popup_list_single, null);
        TextView txt = (TextView) view.findViewById(R.id.txt);
        TextView txtIcon = (TextView) view.findViewById(R.id.txtIcon);
        txt.setText(context.getString(R.string.last_changes));
        txtIcon.setText(context.getString(R.string.ic_last_changes));
        lytAll.addView(view);
        view.setOnClickListener(v -> openLastChanges(context, buyPopup, v));
        // 2
        view = context.getLayoutInflater().inflate(R.layout.popup_list_single, null);
        txt = (TextView) view.findViewById(R.id.txt);
        txtIcon = (TextView) view.findViewById(R.id.txtIcon);
        txt.setText(context.getString(R.string.back_product));
        txtIcon.setText(context.getString(R.string.ic_back_from_sell));
        // Setting the listener before or after addView makes no difference; the listener is bound
        // to the view object.
        view.setOnClickListener(v -> openBackFromSaleList(context, buyPopup, v));
        lytAll.addView(view);
        // 3
        view = context.getLayoutInflater().inflate(R.layout.popup_list_single, null);
        txt = (TextView) view.findViewById(R.id.txt);
        txtIcon = (TextView) view.findViewById(R.id.txtIcon);
        txt.setText(context.getString(R.string.customer_buy_list));
        txtIcon.setText(context.getString(R.string.list));
        view.setOnClickListener(v -> openCustomerBuyList(context, buyPopup, v));
        lytAll.addView(view);
        // 4
        view = context.getLayoutInflater().inflate(R.layout.popup_list_single, null);
        txt = (TextView) view.findViewById(R.id.txt);
        txtIcon = (TextView) view.findViewById(R.id.txtIcon);
        txt.setText(context.getString(R.string.seller_buy_list));
        txtIcon.setText(context.getString(R.string.list));
        view.setOnClickListener(v -> openSellerBuyList(context, buyPopup, v));
        lytAll.addView(view);
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Marketer accounts are refused outright; the popup stays open after the refusal toast so
     * another row can be chosen.
     */
    private static void openLastChanges(Activity context, Dialog dialog, View v) {
        // marketer?
        if (AccountManager.isMarketer(context)) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        Intent intent = new Intent(context, ActivityLastChanges.class);
        context.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Opens the returns list, reusing ActivityLists with a table name extra that tells it which
     * data to show.
     */
    private static void openBackFromSaleList(Activity context, Dialog dialog, View v) {
        if (AccountManager.isMarketer(context)) {
            // A marketer may open this list only when both flags hold: VIEW_CUSTOMER_BUY is granted
            // and SELLER is granted. Non-marketers skip the check entirely.
            boolean allowed = PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER_BUY) == PermissionFlags.GRANTED
                    && PermissionFlags.getPermissionState(PermissionFlags.SELLER) == PermissionFlags.GRANTED;
            if (!allowed) {
                AppUtils.showToastRes(R.string.no_permission);
                return;
            }
        }
        // The dialog is dismissed only after the access check passes, so a refused marketer keeps
        // the popup open.
        dialog.dismiss();
        Intent intent = new Intent(context, ActivityLists.class);
        intent.putExtra("table_name", "back_from_sale");
        context.startActivity(intent);
    }

    /**
     * Opens ActivityLists for customer purchases, gated for marketers by the view flag checked
     * below.
     */
    private static void openCustomerBuyList(Activity context, Dialog dialog, View v) {
        if (AccountManager.isMarketer(context)) {
            // A marketer needs VIEW_CUSTOMER_BUY in its granted state. Any other state, including
            // unset, blocks the list.
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_CUSTOMER_BUY) != PermissionFlags.GRANTED) {
                AppUtils.showToastRes(R.string.no_permission);
                return;
            }
        }
        dialog.dismiss();
        Intent intent = new Intent(context, ActivityLists.class);
        intent.putExtra("table_name", "customer_buy");
        context.startActivity(intent);
    }

    /**
     * Opens ActivityLists for seller purchases; non-marketers skip the flag check.
     */
    private static void openSellerBuyList(Activity context, Dialog dialog, View v) {
        if (AccountManager.isMarketer(context)) {
            // This check is looser than the others: only an explicit denied state blocks a
            // marketer. Any other value of the SELLER flag lets the list open.
            if (PermissionFlags.getPermissionState(PermissionFlags.SELLER) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                return;
            }
        }
        dialog.dismiss();
        Intent intent = new Intent(context, ActivityLists.class);
        intent.putExtra("table_name", "seller_buy");
        context.startActivity(intent);
    }

    /**
     * Dialog for adding a custom column to one of the supported tables; tableName picks the texts
     * here and the storage call in saveNewField, and a null tableName makes the switch throw.
     */
    public static void showAddFieldPopup(Activity context, String tableName) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        View mView = context.getLayoutInflater().inflate(R.layout.add_field_popup, null);
        mBuilder.setView(mView);
        final AlertDialog alertDialog = mBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            alertDialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) mView);
        TextView txtTitle = (TextView) mView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) mView.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) mView.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) mView.findViewById(R.id.txtYes);
        txtYes.setText(R.string.add);
        txtNo.setText(context.getString(R.string.cansel2));
        // A tableName not listed in the cases leaves the layout's default title and description;
        // saving it later stores nothing but still closes the dialog.
        switch (tableName) {
            case "output":
                txtTitle.setText(context.getText(R.string.add_new_output_popup_title));
                txtDesc.setText(context.getText(R.string.add_new_output_popup_desc));
                break;
            case "seller":
                txtTitle.setText(context.getText(R.string.add_new_seller_popup_title));
                txtDesc.setText(context.getText(R.string.add_new_seller_popup_desc));
                break;
            case "product":
                // Only the product table offers a barcode field type, so that radio button is
                // shown only in this case.
                View txtBarCode = mView.findViewById(R.id.radioBtnBarCode);
                txtBarCode.setVisibility(View.VISIBLE);
                txtTitle.setText(context.getText(R.string.add_new_inventory_popup_title));
                txtDesc.setText(context.getText(R.string.add_new_inventory_popup_desc));
                break;
            case "input":
                txtTitle.setText(context.getText(R.string.add_new_input_popup_title));
                txtDesc.setText(context.getText(R.string.add_new_input_popup_desc));
                break;
            case "seller_buy":
                txtTitle.setText(context.getText(R.string.add_new_seller_buy_popup_title));
                txtDesc.setText(context.getText(R.string.add_new_seller_buy_popup_desc));
                break;
            case "seller_pay":
                txtTitle.setText(context.getText(R.string.add_new_seller_pay_popup_title));
                txtDesc.setText(context.getText(R.string.add_new_seller_pay_popup_desc));
                break;
            case "customer":
                txtTitle.setText(context.getText(R.string.add_new_customer_popup_title));
                txtDesc.setText(context.getText(R.string.add_new_customer_popup_desc));
                break;
            case "customer_buy":
                txtTitle.setText(context.getText(R.string.add_new_customer_buy_popup_title));
                txtDesc.setText(context.getText(R.string.add_new_customer_buy_popup_desc));
                break;
            case "customer_pay":
                txtTitle.setText(context.getText(R.string.add_new_customer_pay_popup_title));
                txtDesc.setText(context.getText(R.string.add_new_customer_pay_popup_desc));
                break;
        }
        View view = mView.findViewById(R.id.edtFieldName);
        EditText edt = (EditText) view.findViewById(R.id.edt);
        TextView txtHint = (TextView) view.findViewById(R.id.txtDesc);
        txtHint.setText(R.string.new_field_title);
        edt.setHint(R.string.new_field_title);
        // InputFieldBuilder prepares the name field view; its hint and caption are set just before
        // it is bound.
        new InputFieldBuilder().bindView(context, view);
        RadioGroup radioBtnGroup = (RadioGroup) mView.findViewById(R.id.radioBtnGroup);
        AppCompatRadioButton radioBtnString =
                (AppCompatRadioButton) mView.findViewById(R.id.radioBtnString);
        AppCompatRadioButton radioBtnPrice =
                (AppCompatRadioButton) mView.findViewById(R.id.radioBtnPrice);
        AppCompatRadioButton radioBtnPhone =
                (AppCompatRadioButton) mView.findViewById(R.id.radioBtnPhone);
        AppCompatRadioButton radioBtnBarCode =
                (AppCompatRadioButton) mView.findViewById(R.id.radioBtnBarCode);
        View btnAdd = mView.findViewById(R.id.add);
        // All views the save step needs are passed in explicitly, so saveNewField reads the
        // current input and checked state at tap time.
        btnAdd.setOnClickListener(v -> saveNewField(
                edt,
                context,
                view,
                radioBtnString,
                radioBtnPrice,
                radioBtnPhone,
                radioBtnBarCode,
                radioBtnGroup,
                tableName,
                alertDialog,
                v
        ));
        View btnCansel = mView.findViewById(R.id.cansel);
        btnCansel.setOnClickListener(v -> dismissAlertDialog(alertDialog, v));
    }

    /**
     * Validates the name and type, stores the new column through the table's data class, then
     * closes the dialog; a failed check shakes the offending view and keeps the dialog open.
     */
    private static void saveNewField(
            EditText edt,
            Activity context,
            View view,
            AppCompatRadioButton radioBtnString,
            AppCompatRadioButton radioBtnPrice,
            AppCompatRadioButton radioBtnPhone,
            AppCompatRadioButton radioBtnBarCode,
            RadioGroup radioBtnGroup,
            String tableName,
            AlertDialog alertDialog,
            View v
    ) {
        // The length check reads the trimmed text, so a name of only spaces is rejected here.
        if (edt.getText().toString().trim().length() < 1) {
            AppUtils.showToastRes(R.string.inserted_name_is_short);
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
            return;
        } else if (!radioBtnString.isChecked()
                && !radioBtnPrice.isChecked()
                && !radioBtnPhone.isChecked()
                && !radioBtnBarCode.isChecked()
        ) {
            // No type chosen shows a toast and shakes the radio group; this is checked only after
            // the name passes.
            AppUtils.showToastRes(R.string.select_field_type);
            radioBtnGroup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
            return;
        } else {
            // The empty string is never stored, because the else branch is reached only when at
            // least one radio is checked.
            String newFieldType = "";
            // The first checked button in this order wins; within one RadioGroup only one can be
            // checked, but the order also covers a barcode button outside the group.
            if (radioBtnString.isChecked()) {
                newFieldType = "TEXT";
            } else if (radioBtnPrice.isChecked()) {
                newFieldType = "PRICE";
            } else if (radioBtnPhone.isChecked()) {
                newFieldType = "PHONE";
            } else if (radioBtnBarCode.isChecked()) {
                newFieldType = "BARCODE";
            }
            String title = edt.getText().toString();
            title = title.trim();
            // Single quotes are doubled as in SQL string literals, so the name it's becomes it''s
            // before it reaches the storage call.
            title = title.replace("'", "''");
            // The table names match the cases in showAddFieldPopup; a name with no case skips
            // storage but the dialog still closes.
            switch (tableName) {
                case "output":
                    OutputData.addColumn(newFieldType, title);
                    break;
                case "seller":
                    SellerDb.addColumn(newFieldType, title);
                    break;
                case "product":
                    ProductUtils.addProductColumn(newFieldType, title);
                    break;
                case "input":
                    InputTable.addColumn(newFieldType, title);
                    break;
                case "seller_buy":
                    SellerBuyStore.addField(newFieldType, title);
                    break;
                case "seller_pay":
                    SellerPayDao.addColumn(newFieldType, title);
                    break;
                case "customer":
                    CustomerData.addColumn(newFieldType, title);
                    break;
                case "customer_buy":
                    CustomerBuyDao.addColumn(newFieldType, title);
                    break;
                case "customer_pay":
                    CustomerPay.addColumn(newFieldType, title);
                    break;
            }
            // Dismissal happens only on this successful path, after the storage call returns.
            alertDialog.dismiss();
        }
    }

    private static void dismissAlertDialog(AlertDialog alertDialog, View v) {
        alertDialog.dismiss();
    }

    /**
     * Lets the user pick an image source: camera or gallery, each handled by an activity result
     * the caller must process.
     */
    public static void showImportImagePopup(Activity context) {
        AppUtils.getCallerMethodName();
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        View mView = context.getLayoutInflater().inflate(R.layout.import_image_popup, null);
        mBuilder.setView(mView);
        final AlertDialog alertDialog = mBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            alertDialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) mView);
        View view;
        view = mView.findViewById(R.id.lytCamera);
        view.setOnClickListener(v ->
                launchCamera(context, alertDialog, v));
        view = mView.findViewById(R.id.lytGalery);
        view.setOnClickListener(v ->
                pickFromGallery(context, alertDialog, v));
    }

    /**
     * Without camera access the dialog just closes; AppUtils.checkCameraPermission decides and may
     * prompt on its own.
     */
    private static void launchCamera(Activity context, AlertDialog dialog, View v) {
        boolean hasCameraPermission = AppUtils.checkCameraPermission(context);
        if (!hasCameraPermission) {
            dialog.dismiss();
            return;
        }
        dialog.dismiss();
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The photo always goes to one fixed file in G.tempDir, so each capture replaces the
            // previous one and the result handler reads it from that path.
            File photo = new File(G.tempDir, "POST_IMAGE.jpg");
            Uri pictureUri = FileProvider.getUriForFile(G.getAppContext(),
                    G.getAppContext().getApplicationContext().getPackageName()
                            + ".provider", photo);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
            // Request code 1 marks a camera capture in the caller's onActivityResult; a missing
            // camera app or a provider error lands in the catch and shows a toast.
            context.startActivityForResult(intent, 1);
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.no_activity_found);
        }
    }

    /**
     * Checks storage access with AppUtils.mode as the request code; without it the dialog closes
     * and nothing is picked.
     */
    private static void pickFromGallery(Activity context, AlertDialog dialog, View v) {
        boolean hasStoragePermission = AppUtils.checkStoragePermission(context, AppUtils.mode);
        if (!hasStoragePermission) {
            dialog.dismiss();
            return;
        }
        dialog.dismiss();
        Intent galleryIntent = new Intent(context, GalleryUtil.class);
        // Request code 2 marks a gallery pick, telling it apart from the camera's code 1 in the
        // caller's result handler.
        context.startActivityForResult(galleryIntent, 2);
    }

    /**
     * Offers a choice between sign-in and log-in screens, both started for a result with the same
     * request code.
     */
    public static void showLoginOrSignInPopup(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.login_or_signin_popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        TextView txtFab = (TextView) buyView.findViewById(R.id.txtFab);
        txtFab.setText(context.getText(R.string.singin));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
        View lytSignIn = buyView.findViewById(R.id.lytSignIn);
        lytSignIn.setOnClickListener(v -> openSignIn(buyPopup, context, v));
        View lytLogIn = buyView.findViewById(R.id.lytLogIn);
        lytLogIn.setOnClickListener(v -> openLogIn(buyPopup, context, v));
    }

    /**
     * Dismisses and starts the sign-in screen with request code 68, the same as log-in, so the
     * caller handles either outcome in one branch.
     */
    private static void openSignIn(Dialog buyPopup, Activity context, View v) {
        buyPopup.dismiss();
        Intent intent = new Intent(context, ActivitySignIn.class);
        context.startActivityForResult(intent, 68);
    }

    /**
     * Dismisses and starts the log-in screen for a result with request code 68.
     */
    private static void openLogIn(Dialog buyPopup, Activity context, View v) {
        buyPopup.dismiss();
        Intent intent = new Intent(context, ActivityLogIn.class);
        context.startActivityForResult(intent, 68);
    }

    /**
     * Tells a user the marketer limit is reached and offers to buy more; the limit is inserted
     * into the description text.
     */
    public static void showMarketerLimitPopup(Activity context, int limit) {
        LayoutInflater inflater = context.getLayoutInflater();
        final Dialog buyPopup = new Dialog(context);
        buyPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyPopup.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        buyPopup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View buyView = inflater.inflate(R.layout.popup, null);
        buyPopup.setContentView(buyView);
        buyPopup.setCanceledOnTouchOutside(true);
        if (!context.isFinishing()) {
            buyPopup.show();
        }
        LinearLayout lytAll = (LinearLayout) buyView.findViewById(R.id.lytAll);
        TextView txtTitle = (TextView) buyView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) buyView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) buyView.findViewById(R.id.txtYes);
        txtTitle.setText(R.string.marketer_limitation);
        String desc = context.getString(R.string.marketer_limitation_desc);
        // Every percent sign in the text is replaced, not only the first: with limit 5, a text
        // reading up to % marketers becomes up to 5 marketers.
        desc = desc.replace("%", "" + limit);
        txtDesc.setText(desc);
        txtYes.setText(R.string.increase_marketers);
        View cardNo = buyView.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        txtYes.setOnClickListener(v -> openMarketerBuy(context, buyPopup, v));
        AppUtils.applyFontsRecursive((ViewGroup) buyView);
    }

    /**
     * Starts the marketer purchase screen, then dismisses the limit popup.
     */
    private static void openMarketerBuy(Activity context, Dialog buyPopup, View v) {
        Intent intent = new Intent(context, ActivityBuyMarketer.class);
        context.startActivity(intent);
        buyPopup.dismiss();
    }
}

/*
 * Abstract base activity that puts each main screen of the app into one shared root layout, which
 * holds a side drawer, a header bar and a floating-button label. onCreate inflates the subclass's
 * own content into a ViewStub chosen by its runtime type, wires the drawer entries and header to
 * click handlers, and animates the drawer's section entries. onResume refreshes the account area,
 * premium badge, marketer check and update entry each time the screen comes back. Switching
 * sections works the same way whether the user taps a drawer entry or makes a fast horizontal
 * swipe caught in dispatchTouchEvent: the code records this activity in G.currentActivity, starts
 * the target with no transition and finishes the current screen, so it is replaced rather than
 * stacked. Two flags shared across methods shape input: drawerSwitching blocks swipes while the
 * drawer settles, and exitPending drives the double-back-to-exit.
 */
package app.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.io.File;

import old.adinapp.supermarket.ActivityHelp;
import old.adinapp.supermarket.ActivitySetting;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.buy.ActivityActivationNew;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;
import old.adinapp.supermarket.financial.ActivityFinancial;
import old.adinapp.supermarket.login.ActivityViewAccount;
import old.adinapp.supermarket.product.product.ActivityListProduct;
import old.adinapp.supermarket.report.ActivityReport;
import old.adinapp.supermarket.seller.seller.ActivitySellerList;

import app.account.AccountManager;

import beltenor.custom_views.CustomExpandableLayout;
import beltenor.AppUtils;
import beltenor.ServerSync;

public abstract class MainDrawerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned in onCreate; dispatchTouchEvent still checks it for null before use.
     */
    public DrawerLayout drawerLayout;
    public ServerSync serverSync;

    //header
    TextView backButton;
    TextView titleText;

    /**
     * Floating-button label whose text animateFloatingButtons picks per screen type; for
     * ActivityFinancial it is left as the layout defines it.
     */
    TextView fabText;


    /**
     * Title and body for the help dialog opened from the premium icon; onResume fills them by
     * subscription or marketer status, and they stay empty (or keep earlier values) when the
     * account has neither status.
     */
    String dialogTitle = "";
    String dialogDescription = "";


    /**
     * Placeholder in the root layout that inflateStub replaces with the screen's own content;
     * showForbiddenDataDialog hides it so no data shows behind the dialog.
     */
    ViewStub stubLayout;

    //load time
    private long createdTime = 0;
    /**
     * createdTime is taken at the very start of onCreate and resumedTime on each focus change;
     * this flag lets only the first focus change log the difference, e.g. created at 1000 ms and
     * first focused at 1350 ms logs 350.
     */
    private boolean loadTimeLogged = false;
    private long resumedTime = 0;

    /**
     * Drawer entries for the five main sections; onCreate makes each navigate to its screen, and
     * animateFloatingButtons zooms them to mark the previous and current section.
     */
    LinearLayout customersLayout;
    LinearLayout sellersLayout;
    LinearLayout inventoryLayout;
    LinearLayout financialLayout;
    LinearLayout reportLayout;


    /**
     * navigation drawer methods **************************************************************************************************************************************
     */
    private void navigateToFinancial(View v) {
        // The type check makes tapping the section already shown a no-op instead of restarting it.
        // G.currentActivity is set before the start so the new screen's animateFloatingButtons can
        // zoom out this section's entry; the zero transition plus finish() swaps screens without
        // animation and without leaving this one behind.
        if (!(MainDrawerActivity.this instanceof ActivityFinancial)) {

            G.currentActivity = MainDrawerActivity.this;
            Intent intent = new Intent(this, ActivityFinancial.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

    }

    private void navigateToProducts(View v) {
        // Same replace-in-place pattern as navigateToFinancial, aimed at the product list.
        if (!(MainDrawerActivity.this instanceof ActivityListProduct)) {
            G.currentActivity = MainDrawerActivity.this;
            Intent intent = new Intent(this, ActivityListProduct.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();

        }

    }

    private void navigateToSellers(View v) {
        if (!(MainDrawerActivity.this instanceof ActivitySellerList)) {
            G.currentActivity = MainDrawerActivity.this;
            Intent intent = new Intent(this, ActivitySellerList.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

    }

    private void navigateToCustomers(View v) {
        if (!(MainDrawerActivity.this instanceof ActivityCustomerList)) {

            G.currentActivity = MainDrawerActivity.this;
            Intent intent = new Intent(this, ActivityCustomerList.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    private void navigateToReport(View v) {
        if (!(MainDrawerActivity.this instanceof ActivityReport)) {

            G.currentActivity = MainDrawerActivity.this;
            Intent intent = new Intent(this, ActivityReport.class);
            startActivity(intent);

            overridePendingTransition(0, 0);
            finish();
        }
    }

    ////////////////////////////////////////////

    private void selectSecondAccount(int[] loggedUsers, View view) {
        // loggedUsers comes from AccountManager.getLoggedSlots in onResume; this handler is
        // attached only when that array has at least one slot, so index 0 is in range.
        AccountManager.switchAccount(MainDrawerActivity.this, loggedUsers[0]);
    }

    private void selectThirdAccount(int[] loggedUsers, View view) {
        // Attached only when loggedUsers has at least two slots, so index 1 is in range.
        AccountManager.switchAccount(MainDrawerActivity.this, loggedUsers[1]);
    }

    private void addAccount(View view) {
        // Offline, only a toast is shown; the login/sign-up popup opens only when a network is
        // available.
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
        } else {
            PopupDialogs.showLoginOrSignInPopup(MainDrawerActivity.this);
        }
    }

    /**
     * True only while the drawer is settling and isDrawerOpen(Gravity.START) reports false, as set
     * by the second drawer listener in onCreate; swipeToScreen ignores swipes while it is set.
     */
    boolean drawerSwitching = false;

    private void openContact(View view) {
        PopupDialogs.openContactUs(MainDrawerActivity.this);
    }

    private void clearDataAndRestart(View v) {
        // Deletes the whole database directory recursively, asks the user by toast to start the
        // app again and finishes this screen; it does not relaunch anything itself.
        G.deleteRecursive(new File(G.getDbDir()));

        AppUtils.showToastWithDuration(getString(R.string.start_app_again), Toast.LENGTH_LONG);
        finish();

    }

    private void showHelp(View v) {
        // Shows whatever dialogTitle and dialogDescription onResume last set for the account's
        // status.
        PopupDialogs.showMessageDialog(MainDrawerActivity.this, dialogTitle, dialogDescription);

    }

    /**
     * Set by the first back press and cleared by resetExitPending 2000 ms later; a second press
     * while it is set lets the activity exit.
     */
    boolean exitPending = false;

    private void resetExitPending() {
        exitPending = false;
    }

    /**
     * swipe methods ********************************************************************************************************************************************
     */
    // moves to the next (swipeRight) or previous main screen, unless the drawer is settling
    public void swipeToScreen(boolean swipeRight) {
        // A swipe that arrives while the drawer is settling is dropped so the two gestures don't
        // both act.
        if (drawerSwitching) {
            return;
        }
        // Screens run in the order customers, sellers, products, financial, report; a right swipe
        // moves one step forward and a left swipe one step back. Report has no forward target and
        // customers no backward one, so swipes past either end do nothing, e.g. a right swipe on
        // ActivityReport matches no branch.
        if (swipeRight) {
            if (this instanceof ActivityCustomerList) {
                G.currentActivity = MainDrawerActivity.this;
                Intent intent = new Intent(this, ActivitySellerList.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
            if (this instanceof ActivitySellerList) {
                G.currentActivity = MainDrawerActivity.this;
                Intent intent = new Intent(this, ActivityListProduct.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
            if (this instanceof ActivityListProduct) {
                G.currentActivity = MainDrawerActivity.this;
                Intent intent = new Intent(this, ActivityFinancial.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
            if (this instanceof ActivityFinancial) {
                G.currentActivity = MainDrawerActivity.this;
                Intent intent = new Intent(this, ActivityReport.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        } else {
            // Mirror of the forward chain: each screen type starts the one before it, using the
            // same replace-without-transition steps.
            if (this instanceof ActivitySellerList) {
                G.currentActivity = MainDrawerActivity.this;
                Intent intent = new Intent(this, ActivityCustomerList.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
            if (this instanceof ActivityListProduct) {
                G.currentActivity = MainDrawerActivity.this;
                Intent intent = new Intent(this, ActivitySellerList.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
            if (this instanceof ActivityFinancial) {
                G.currentActivity = MainDrawerActivity.this;
                Intent intent = new Intent(this, ActivityListProduct.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
            if (this instanceof ActivityReport) {
                G.currentActivity = MainDrawerActivity.this;
                Intent intent = new Intent(this, ActivityFinancial.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    /**
     * stub layout methods ********************************************************************************************************************************************
     */

    void inflateStub() {
        // Picks the content layout from the subclass type; the customer, seller and product lists
        // share one layout. onCreate calls this right after finding the stub. For a subclass that
        // matches none of these types, no resource is set here before inflate().
        if (this instanceof ActivityCustomerList) {
            stubLayout.setLayoutResource(R.layout.activity_first);
        } else if (this instanceof ActivitySellerList) {
            stubLayout.setLayoutResource(R.layout.activity_first);
        } else if (this instanceof ActivityListProduct) {
            stubLayout.setLayoutResource(R.layout.activity_first);
        } else if (this instanceof ActivityFinancial) {
            stubLayout.setLayoutResource(R.layout.activity_financial);
        } else if (this instanceof ActivityReport) {
            stubLayout.setLayoutResource(R.layout.activity_report2);
        }
        stubLayout.inflate();
    }

    /**
     * fab methods ********************************************************************************************************************************************
     */
    void animateFloatingButtons() {
        // The floating button fades in only if the inflated content has one.
        Animation fabZoomInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_by_alpha);

        if (findViewById(R.id.fab) != null) {
            findViewById(R.id.fab).startAnimation(fabZoomInAnim);
        }

        Animation zoomInFast = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out_fast);
        Animation zoomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
        Animation zoomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);

        // startAnimation on a view replaces any animation already running on it, so order matters.
        // Every entry first gets the fast zoom, then the previous screen's entry gets zoom_out and
        // this screen's entry gets zoom_in, which wins. For example, going from sellers to
        // products, sellersLayout ends on zoom_out and inventoryLayout on zoom_in.
        customersLayout.startAnimation(zoomInFast);
        sellersLayout.startAnimation(zoomInFast);
        inventoryLayout.startAnimation(zoomInFast);
        financialLayout.startAnimation(zoomInFast);
        reportLayout.startAnimation(zoomInFast);

        // G.currentActivity was set by the screen that started this one, so here it names the
        // previous section, not this activity.
        Activity currentActivity = G.currentActivity;
        if (currentActivity instanceof ActivityCustomerList) {
            customersLayout.startAnimation(zoomOut);
        } else if (currentActivity instanceof ActivitySellerList) {
            sellersLayout.startAnimation(zoomOut);
        } else if (currentActivity instanceof ActivityListProduct) {
            inventoryLayout.startAnimation(zoomOut);
        } else if (currentActivity instanceof ActivityFinancial) {
            financialLayout.startAnimation(zoomOut);
        } else if (currentActivity instanceof ActivityReport) {
            reportLayout.startAnimation(zoomOut);
        }

        if (this instanceof ActivityCustomerList) {
            customersLayout.startAnimation(zoomIn);
            fabText.setText(getText(R.string.add_users));
        } else if (this instanceof ActivitySellerList) {
            sellersLayout.startAnimation(zoomIn);
            fabText.setText(getText(R.string.add_user));
        } else if (this instanceof ActivityListProduct) {
            inventoryLayout.startAnimation(zoomIn);
            fabText.setText(getText(R.string.add_to_cart));
        } else if (this instanceof ActivityFinancial) {
            financialLayout.startAnimation(zoomIn);
        } else if (this instanceof ActivityReport) {
            fabText.setText(getText(R.string.add_to_cart));
            reportLayout.startAnimation(zoomIn);
        }

    }

    /**
     * dialog methods ********************************************************************************************************************************************
     */
    void showForbiddenDataDialog() {
        // Hides the screen content and shows a dialog that the user cannot dismiss by touching
        // outside or pressing back, so one of its two actions must be chosen. Contact opens the
        // contact popup and leaves the dialog up; remove-data wipes the database and finishes the
        // activity.
        stubLayout.setVisibility(View.INVISIBLE);
        final TextView txtTitle;
        TextView txtDesc;
        final TextView txtYes;
        final TextView txtNo;

        LayoutInflater li = getLayoutInflater();

        Dialog pauseDialog = new Dialog(this);
        pauseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pauseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pauseDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View diagView = li.inflate(R.layout.popup, null);
        pauseDialog.setContentView(diagView);
        pauseDialog.setCanceledOnTouchOutside(false);
        pauseDialog.setCancelable(false);

        // The dialog is shown only while the activity is not finishing, so no window is added for
        // a screen that is going away; the views are still filled in either way.
        if (!this.isFinishing()) {
            pauseDialog.show();
        }

        AppUtils.applyFontsRecursive((ViewGroup) diagView);
        txtTitle = diagView.findViewById(R.id.txtTitle);
        txtDesc = diagView.findViewById(R.id.txtDesc);
        txtYes = diagView.findViewById(R.id.txtYes);
        txtNo = diagView.findViewById(R.id.txtNo);
        txtTitle.setText(dialogTitle);
        txtYes.setText(getText(R.string.contact_suport));
        txtNo.setText(getText(R.string.remove_data));

        // These texts replace the title set from dialogTitle just above, so the dialog always
        // shows the forbidden-data wording.
        txtTitle.setText(getText(R.string.use_forbiden_data));
        txtDesc.setText(getText(R.string.use_forbiden_data_desc));

        txtYes.setOnClickListener(this::openContact);
        txtNo.setOnClickListener(this::clearDataAndRestart);

    }

    /**
     * lifecycle methods ********************************************************************************************************************************************
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Timestamp taken before super.onCreate so the logged load time covers the base class
        // setup too.
        createdTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // The root layout holds the drawer, the header and the stub; the lookups below depend on
        // it being set first.
        setContentView(R.layout.root);
        stubLayout = findViewById(R.id.layout_stub);

        drawerLayout = findViewById(R.id.drawerLayout);


        inflateStub();

        //navigation drawer
        customersLayout = findViewById(R.id.lytCustomers);
        sellersLayout = findViewById(R.id.lytSellers);
        inventoryLayout = findViewById(R.id.lytInventory);
        financialLayout = findViewById(R.id.lytFinancial);
        reportLayout = findViewById(R.id.lytReport);


        //header
        fabText = findViewById(R.id.txtFab);
        titleText = findViewById(R.id.txtTitle);
        backButton = findViewById(R.id.txtBack);
        //set action bar feautures
        backButton.setText(getString(R.string.menu));
        backButton.setOnClickListener(this);
        findViewById(R.id.lytLogIn).setOnClickListener(this);
        findViewById(R.id.lytSetting).setOnClickListener(this);
        findViewById(R.id.lytbuy).setOnClickListener(this);

        findViewById(R.id.lytContact).setOnClickListener(this);
        findViewById(R.id.lytViewSize).setOnClickListener(this);
        findViewById(R.id.lytMessageCenter).setOnClickListener(this);
        findViewById(R.id.lyt_invoice).setOnClickListener(this);

        findViewById(R.id.lytDownload).setOnClickListener(this);
        findViewById(R.id.lytHelp).setOnClickListener(this);
        findViewById(R.id.lytList).setOnClickListener(this);

        // Accounts with unlimited server premium never see the buy entry; onClick hides it again
        // if that status turns up later.
        if (PremiumStatus.isPremiumServerUnlimited(getActivity())) {
            findViewById(R.id.lytbuy).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lytbuy).setVisibility(View.VISIBLE);
        }


        /**
         *navigation drawer methods ***************************************************************************************************************************************
         */
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Screen size is stored for the swipe thresholds in dispatchTouchEvent, e.g. a
        // 1080-pixel-wide screen needs more than 270 pixels of horizontal travel.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // On close, the other-accounts section is collapsed so the drawer always reopens with it
        // folded.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                ((CustomExpandableLayout) drawerView.findViewById(R.id.lytOtherAccounts)).collapse();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // Recomputed on every state change, so the flag clears as soon as the drawer
                // reaches an idle or dragging state or is reported open.
                drawerSwitching = (newState == DrawerLayout.STATE_SETTLING) && (!drawerLayout.isDrawerOpen(Gravity.START));
            }
        });


        customersLayout.setOnClickListener(this::navigateToCustomers);
        sellersLayout.setOnClickListener(this::navigateToSellers);
        inventoryLayout.setOnClickListener(this::navigateToProducts);
        financialLayout.setOnClickListener(this::navigateToFinancial);
        reportLayout.setOnClickListener(this::navigateToReport);
        findViewById(R.id.lytLogIn).setOnClickListener(this);

        TextView versionCode = findViewById(R.id.txtVersionCode);
        // The drawer shows the version name from G after a localized label.
        versionCode.setText(getString(R.string.version) + " :  " + G.versionName + " ");

        if (findViewById(R.id.actionBar) != null) {
            ViewCompat.setElevation(findViewById(R.id.actionBar), 6f);
        }

        // Runs after every drawer entry and fabText have been looked up, since it uses all of
        // them.
        animateFloatingButtons();

        Animation blinkAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
        findViewById(R.id.txtHeart).startAnimation(blinkAnim);
        // Fonts are applied to the whole decor view last, so the inflated stub content and the
        // drawer are both covered.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 243) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // is treated the same as a denial and shows the retry toast; this only applies when
            // the request code is 243.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToastRes(R.string.give_storage_permition_try_again);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marketer accounts are pinned to the first user name seen. The first resume stores it
        // under "marketer_user_name"; later resumes compare it with the current name. For example,
        // stored "a" and current "b" opens the forbidden-data dialog, while an empty stored value
        // just records the current name.
        if (AccountManager.isMarketer(getActivity())) {
            String marketerUserName = OptionStore.readString("marketer_user_name", "");
            if (marketerUserName.length() > 0) {
                if (!AccountManager.getUserName(getActivity()).equals(marketerUserName)) {
                    showForbiddenDataDialog();
                }
            } else {
                OptionStore.writeString("marketer_user_name", AccountManager.getUserName(getActivity()));
            }
        }
        // In dark theme the swipe container, if this screen has one, gets a theme-specific
        // background color.
        if (ThemeHelper.isDarkTheme()) {
            if (findViewById(R.id.swipe) != null) {
                findViewById(R.id.swipe).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
            }
        }

        //setup account
        CircleImageView circleImageView = findViewById(R.id.imgUser);
        // Legacy account data is migrated before isLoggedIn is checked, so a migrated account is
        // treated as logged in on this same pass.
        AccountManager.migrateLegacyAccount(this);
        if (AccountManager.isLoggedIn()) {
            if (findViewById(R.id.txtUserName) != null) {
                ((TextView) findViewById(R.id.txtUserName)).setText(AccountManager.getUserName(getActivity()));
            }
            // The avatar is cleared before loading so a previous account's picture doesn't stay
            // while the new one loads.
            circleImageView.setImageDrawable(null);
            AccountManager.loadProfileImage(this, circleImageView, false);
            if (findViewById(R.id.txtPremiumIcon) != null) {
                TextView txtPremium = findViewById(R.id.txtPremiumIcon);
                // Server premium is checked before local premium, so it wins when both hold. The
                // marketer check below runs afterwards and overrides the badge and the help texts.
                // With none of the three, the badge is hidden and the help texts are not changed.
                if (PremiumStatus.isPremiumServer(getActivity())) {
                    txtPremium.setText(getText(R.string.diamond));
                    txtPremium.setTextColor(ContextCompat.getColor(MainDrawerActivity.this, R.color.colorAttention));
                    txtPremium.setVisibility(View.VISIBLE);
                    dialogTitle = getString(R.string.gold_subscribe);
                    dialogDescription = getString(R.string.what_is_gold_version);
                } else if (PremiumStatus.isPremiumLocal(getActivity())) {
                    txtPremium.setText(getText(R.string.diamond));
                    txtPremium.setTextColor(ContextCompat.getColor(MainDrawerActivity.this, R.color.silver));
                    txtPremium.setVisibility(View.VISIBLE);
                    dialogTitle = getString(R.string.silver_subscribe);
                    dialogDescription = getString(R.string.what_is_silver_version);
                } else {
                    txtPremium.setVisibility(View.GONE);
                }
                if (AccountManager.isMarketer(getActivity())) {
                    txtPremium.setText(getText(R.string.ic_peoples));
                    txtPremium.setTextColor(ContextCompat.getColor(MainDrawerActivity.this, R.color.textLight));
                    txtPremium.setVisibility(View.VISIBLE);
                    dialogTitle = getString(R.string.login_status);
                    dialogDescription = getString(R.string.what_is_marketer);
                }
                txtPremium.setOnClickListener(this::showHelp);
            }

            // Marketers don't get account switching; for everyone else the second and third logged
            // slots fill the two extra account rows.
            if (AccountManager.isMarketer(getActivity())) {
                findViewById(R.id.lytOtherAccounts).setVisibility(View.GONE);
            } else {
                findViewById(R.id.lytOtherAccounts).setVisibility(View.VISIBLE);
                int[] loggedUsers = AccountManager.getLoggedSlots(getActivity());
                if (loggedUsers.length > 0) {
                    String accountUserName = AccountManager.getUserName(getActivity(), loggedUsers[0]);
                    // A row is shown only when its slot exists and has a non-empty user name;
                    // otherwise it is hidden, so stale rows from an earlier resume don't stay
                    // visible.
                    if (accountUserName != null && accountUserName.length() > 0) {
                        ((TextView) findViewById(R.id.txtAccount2Name)).setText(AccountManager.getUserName(getActivity(), loggedUsers[0]));
                        findViewById(R.id.lytAccount2).setOnClickListener(v -> selectSecondAccount(loggedUsers, v));
                        findViewById(R.id.lytAccount2).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.lytAccount2).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.lytAccount2).setVisibility(View.GONE);
                }

                if (loggedUsers.length > 1) {
                    String accountUserName = AccountManager.getUserName(getActivity(), loggedUsers[1]);
                    if (accountUserName != null && accountUserName.length() > 0) {
                        ((TextView) findViewById(R.id.txtAccount3Name)).setText(AccountManager.getUserName(getActivity(), loggedUsers[1]));
                        findViewById(R.id.lytAccount3).setOnClickListener(v -> selectThirdAccount(loggedUsers, v));
                        findViewById(R.id.lytAccount3).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.lytAccount3).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.lytAccount3).setVisibility(View.GONE);

                }

                // The add-account row disappears only at exactly three logged accounts; any other
                // count shows it and attaches addAccount.
                if (AccountManager.countLoggedAccounts() == 3) {
                    findViewById(R.id.lytAddAccount).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.lytAddAccount).setVisibility(View.VISIBLE);
                    findViewById(R.id.lytAddAccount).setOnClickListener(this::addAccount);
                }


            }
        } else {
            // not logged in
            findViewById(R.id.lytOtherAccounts).setVisibility(View.GONE);
            findViewById(R.id.txtPremiumIcon).setVisibility(View.GONE);
            // A resource id of 0 clears the avatar image.
            circleImageView.setImageResource(0);
            if (findViewById(R.id.txtUserName) != null) {
                ((TextView) findViewById(R.id.txtUserName)).setText(getText(R.string.singin_singup));
            }
        }
        if (findViewById(R.id.lytDownload) != null) {
            // The update entry appears only when the stored lastAppVersion is greater than the
            // installed versionCode; when the key was never written it reads 0 and the entry stays
            // hidden.
            if (G.getPrefs().getInt("lastAppVersion", 0) > G.versionCode) {
                findViewById(R.id.lytDownload).setVisibility(View.VISIBLE);

            } else {
                findViewById(R.id.lytDownload).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        resumedTime = System.currentTimeMillis();
        // Focus changes fire on both gaining and losing focus, so the flag is set after the first
        // call to keep the load time from being logged again.
        if (!loadTimeLogged) {
            Log.i("weffwefwefwef", "load time = " + (resumedTime - createdTime));
        }
        loadTimeLogged = true;
    }

    /**
     * other methods ********************************************************************************************************************************************
     */

    @Override
    public void onBackPressed() {

        // Back presses are handled in order: an open right drawer is closed first, then the
        // like-app prompt is shown until a per-version preference is set, and only then does the
        // double-press exit apply. For example, with versionCode 42 the key read is
        // "getUserLike42".
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            if (!G.getPrefs().getBoolean("getUserLike" + G.versionCode, false)) {
                PopupDialogs.showLikeAppPopup(MainDrawerActivity.this);
            } else {
                if (exitPending) {
                    super.onBackPressed();
                } else {
                    exitPending = true;
                    AppUtils.showToastRes(R.string.for_exit_press_back_again);
                    // The no-argument Handler uses the calling thread's looper, here the main
                    // thread, so resetExitPending runs on the UI thread after the 2000 ms window.
                    final Handler handler = new Handler();
                    handler.postDelayed(this::resetExitPending, 2000);

                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtBack:
                // The header menu button toggles the right-side drawer.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;
            case R.id.lytLogIn:
                // Logged-in users open their account screen, but only when online; logged-out
                // users get the login/sign-up popup instead.
                if (AccountManager.isLoggedIn()) {
                    if (!AppUtils.isNetworkAvailable()) {
                        AppUtils.showToast(getString(R.string.noInternet));

                    } else {
                        Intent intent = new Intent(MainDrawerActivity.this, ActivityViewAccount.class);
                        startActivity(intent);
                    }
                } else {
                    PopupDialogs.showLoginOrSignInPopup(MainDrawerActivity.this);
                }
                break;
            case R.id.lyt_invoice:
                PopupDialogs.showInvoiceGroupPopup(MainDrawerActivity.this);
                break;
            case R.id.lytList:
                // Without storage permission the list popup is not shown on this tap.
                if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
                    return;
                }
                PopupDialogs.showListPopup(MainDrawerActivity.this);
                break;
            case R.id.lytHelp:
                Intent intent = new Intent(MainDrawerActivity.this, ActivityHelp.class);
                startActivity(intent);
                break;

            case R.id.lytViewSize:
                AppUtils.requestLinkInfo(this);
                break;
            case R.id.lytContact:
                PopupDialogs.openContactUs(MainDrawerActivity.this);
                break;
            case R.id.lytSetting:
                Intent intent2 = new Intent(MainDrawerActivity.this, ActivitySetting.class);
                startActivity(intent2);

                break;
            case R.id.lytbuy:
                // Nothing happens unless AppUtils.canUseDeviceId allows it. An unlimited-premium
                // account just has the entry hidden; otherwise a logged-in user reaches the
                // activation screen, and a logged-out user gets the login popup plus a toast
                // asking to log in first.
                if (AppUtils.canUseDeviceId(this)) {
                    if (PremiumStatus.isPremiumServerUnlimited(getActivity())) {
                        findViewById(R.id.lytbuy).setVisibility(View.GONE);
                    } else {
                        if (AccountManager.isLoggedIn()) {
                            Intent intent3 = new Intent(getActivity(), ActivityActivationNew.class);
                            startActivity(intent3);
                        } else {
                            PopupDialogs.showLoginOrSignInPopup(this);
                            AppUtils.showToast(this.getString(R.string.login_first));
                        }
                    }

                }
                break;
            case R.id.lytMessageCenter:
                PopupDialogs.showMessagePopup(getActivity());
                break;
            case R.id.lytDownload:
                PopupDialogs.showUpdatePopup(MainDrawerActivity.this);
                break;
            default:
                break;

        }


    }

    /**
     * Gesture state kept across the events of one touch: the down position and time, and the
     * latest move deltas, which ACTION_UP turns into a swipe decision.
     */
    float touchDownX = 0;
    float touchDownY = 0;
    boolean touching = false;
    long touchDownTime = 0;
    float touchDeltaX;
    float touchDeltaY;
    int screenWidth;
    int screenHeight;

    // a quick horizontal swipe switches between the main screens
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Views always get the event first; the super call's result is discarded and this method
        // returns its own.
        super.dispatchTouchEvent(event);

        if (drawerLayout != null) {
            // While the right drawer is open, touches go only to the views and swipe detection is
            // skipped.
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                return true;
            }
        }

        // Thresholds scale with the screen, e.g. on 1080x1920 a swipe needs more than 270 px
        // horizontally and must stay within 384 px vertically.
        int swipeDistanceX = screenWidth / 4;
        int swipeDistanceY = screenHeight / 5;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                touching = true;
                touchDeltaX = 0;
                touchDeltaY = 0;
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are measured only after a down was recorded in this gesture; otherwise
                // they are zeroed so a stray move can't trigger a swipe.
                if (touching) {
                    touchDeltaX = event.getX() - touchDownX;
                    touchDeltaY = event.getY() - touchDownY;
                } else {
                    touchDeltaX = 0;
                    touchDeltaY = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release while more than one pointer is down is ignored and leaves the touch
                // state as it was.
                if (event.getPointerCount() > 1) {
                    return false;
                }
                touching = false;
                touchDownX = 0;
                touchDownY = 0;


                // The decision uses the deltas from the last move, not the release point, and only
                // gestures shorter than 1000 ms count. For example, a down at x=100 with the last
                // move at x=500 after 600 ms and 50 px of vertical travel on a 1080-wide screen
                // gives 400 > 270, so swipeToScreen(true) runs.
                if (System.currentTimeMillis() - touchDownTime < 1000) {
                    if (Math.abs(touchDeltaY) > swipeDistanceY) {
                        return false;
                    }
                    if (Math.abs(touchDeltaX) > swipeDistanceX && swipeEnabled) {
                        if (touchDeltaX > 0) {
                            swipeToScreen(true);
                        } else if (touchDeltaX < 0) {
                            swipeToScreen(false);
                        }
                        // The delta is zeroed after a swipe so a later release without moves
                        // cannot repeat it.
                        touchDeltaX = 0;
                        return true;
                    }
                }

        }


        return false;
    }

    /**
     * Public switch that turns swipe navigation off; it is read only when a finger is lifted, so
     * changing it mid-gesture takes effect on that release.
     */
    public boolean swipeEnabled = true;

}

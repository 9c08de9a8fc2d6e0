/*
 * Runs the startup sequence: it records the open time, schedules notification alarms, then makes
 * sure storage access is in place before touching local data. On API 30 and later without
 * all-files access, a dialog sends the user to system settings, and onResume repeats the check on
 * return. Once access is there, initStoreAndSync shows the store name and hands database setup to
 * BackgroundTaskRunner. Its callback, showLogoAndProceed, keeps the splash up for at least 500 ms
 * before openNextScreen routes to the PIN screen or the customer list.
 */
package old.adinapp.supermarket;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.customer.customer.ActivityCustomerList;

import app.account.AccountManager;

import app.main.BaseActivity;
import app.main.PopupDialogs;
import app.main.PremiumStatus;

import app.localdb.DatabaseSetup;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.ServerSync;
import beltenor.ShopDataSync;
import beltenor.notifection.missU.MissUAlarm;
import beltenor.notifection.push.PushAlarm;
import beltenor.notifection.version_check.VersionAlarm;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

public class ActivitySplash extends BaseActivity {

    CircleImageView logoView;
    /**
     * Set when the settings screen is launched, so onResume re-runs the permission check once per
     * trip there and back.
     */
    boolean returnedFromSettings;

    private void openStorageSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        returnedFromSettings = true;
    }

    private void onSyncFinished() {
        DatabaseSetup.setupDatabase(ActivitySplash.this);
    }

    /**
     * elapsed arrives as the start timestamp taken in initStoreAndSync and is turned into a
     * duration below.
     */
    private void showLogoAndProceed(long elapsed) {
        // Both branches start from the default logo. A logged-in account then has its profile
        // image loaded over it.
        if (!AccountManager.isLoggedIn()) {
            logoView.setImageResource(R.drawable.icon_larg);
        } else {
            logoView.setImageResource(R.drawable.icon_larg);
            AccountManager.loadProfileImage(this, logoView, false);
        }

        if (!AppUtils.hasStoragePermission(this)) {
            logoView.setImageResource(R.drawable.icon_larg);
        }
        AccountManager.migrateLegacyAccount(this);
        if (AppUtils.isNetworkAvailable())
            PremiumStatus.checkPremium(false, this);
        // Fast mode skips the minimum display time and opens the next screen at once.
        boolean isFastMode = G.getPrefs().getBoolean("isFastMode", false);
        if (isFastMode) {
            openNextScreen();
            return;
        }
        // When the work took less than 500 ms, the delay is 500 - elapsed. For
        // example, 200 ms of work waits another 300 ms.
        elapsed = System.currentTimeMillis() - elapsed;
        if (elapsed < 500) {
            new Handler().postDelayed(this::openNextScreen, 500 - elapsed);
        } else openNextScreen();
    }

    void requestStoragePermission() {
        // Below API 30 no all-files access is requested here, and setup continues straight away.
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                // Confirming opens the settings screen. The access check itself is repeated from
                // onResume, not from this dialog.
                PopupDialogs.showConfirmDialog(this, getString(R.string.request_storage_permission_button_title), getString(R.string.request_storage_permission_button_sdk30_desc), this::openStorageSettings);
            } else {
                initStoreAndSync();
            }
        } else {
            initStoreAndSync();
        }
    }

    /**
     * The PIN screen is shown only when a PIN is stored and the ask-on-open option is on;
     * otherwise the list opens directly. finish() keeps the splash off the back stack.
     */
    void openNextScreen() {
        String pass = new EncryptedPreferences.Builder(ActivitySplash.this)
                .withEncryptionPassword("dasdas65446")
                .build()
                .getString("loginpass", "");

        boolean isAskPassOnOpenApp = G.getPrefs().getBoolean("isAskPassOnOpenApp", false);
        if (pass.length() > 0 && isAskPassOnOpenApp) {
            startActivity(new Intent(ActivitySplash.this, ActivityPass.class));
        } else startActivity(new Intent(ActivitySplash.this, ActivityCustomerList.class));
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activty_splash);
        logoView = findViewById(R.id.img);
        logoView.setImageResource(R.drawable.icon_larg);
        // Written on every launch, before any permission or setup step.
        G.getPrefs().edit().putLong("lastAppOpen", System.currentTimeMillis()).apply();

        new PushAlarm().schedulePush(this);
        new VersionAlarm().schedule(this);
        new MissUAlarm().scheduleAlarm(this);
        VersionAlarm.checkVersion(this);
        PushAlarm.sendPushRequest(this);
        requestStoragePermission();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (returnedFromSettings) {
            returnedFromSettings = false;
            requestStoragePermission();
        }
    }

    void initStoreAndSync() {
        TextView txt = findViewById(R.id.txt);
        if (AccountManager.getStoreName(getActivity()).length() > 0) {
            txt.setText(getString(R.string.store_manager) + "\n\"" + AccountManager.getStoreName(getActivity()) + "\"");
        } else {
            txt.setText(getString(R.string.store_manager));
        }

        ServerSync.syncing = false;

        boolean syncAllForMarketer = G.getPrefs().getBoolean("syncAllForMarketer", false);
        // For a marketer account this runs once. The flag is stored, the last-sync mark is reset
        // and the cached database handle is dropped, so the next G.getDatabase() reopens the file.
        if (AccountManager.isMarketer(getActivity()) && !syncAllForMarketer) {
            G.getPrefs().edit().putBoolean("syncAllForMarketer", true).apply();
            ShopDataSync.resetLastSync();
            G.database = null;
        }

        AccountManager.migrateLegacyAccount(this);

        // Start time captured before the background work. showLogoAndProceed subtracts it to get
        // how long setup took.
        long elapsed = System.currentTimeMillis();
        new BackgroundTaskRunner(this::onSyncFinished, this)
                .setCallback(() -> showLogoAndProceed(elapsed));
    }


}

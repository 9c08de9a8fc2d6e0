/*
 * Keeps per-account login details (user name, password, store name, store code) in shared
 * preferences, one key set per slot: unsuffixed keys for slot 1, suffixes 2 and 3 for the others,
 * and an M suffix for the marketer, whose flag lives in a separately encrypted preference store.
 * Most accessors check that flag first and then pick the slot from the stored account id, so the
 * flag and id must be set before details are read or written. Switching and logging out change the
 * id, clear premium and permission state and null the shared G.database reference. The signed-in
 * user name is also mirrored into an option row of the local SQLite database, read through a
 * short-lived cache, and the profile picture is fetched at most once an hour when no local copy
 * exists.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.FileOutputStream;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.login.ActivityViewAccount;

import app.main.BaseActivity;
import app.main.OptionStore;
import app.main.PopupDialogs;
import app.main.PremiumStatus;

import app.localdb.AssetDbHelper;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.ShopDataSync;
import beltenor.ServerSync;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

/**
 * Central manager for account state.
 *
 * IDs:
 * 0 = marketer or no account
 * 1..3 = multiple normal accounts
 */
public class AccountManager {

    /**
     * Time in milliseconds of the last database lookup in readAccountUserNameFromDb. It is set
     * before the permission and file checks, so a failed lookup also restarts the cache window.
     */
    static long lastCheckTime = 0;
    /**
     * Last user name read from the option table. It is returned unchanged while the cache window
     * is open, even when the call that opened the window returned an empty string.
     */
    static String cachedAccountUserName = "";

    /**
     * Marketer mode wins over the account id. Any id other than 2 or 3, including 0, writes to the
     * slot-1 key.
     */
    public static void setStoreCode(Context context, String storeCode) {
        if (isMarketer(context)) {
            G.getPrefs().edit().putString("LogedStoreCodeM", storeCode).apply();
            return;
        }

        switch (getAccountId(context)) {
            case 1:
                G.getPrefs().edit().putString("LogedStoreCode", storeCode).apply();
                break;
            case 2:
                G.getPrefs().edit().putString("LogedStoreCode2", storeCode).apply();
                break;
            case 3:
                G.getPrefs().edit().putString("LogedStoreCode3", storeCode).apply();
                break;
            default:
                G.getPrefs().edit().putString("LogedStoreCode", storeCode).apply();
        }
    }

    /**
     * Skipped entirely for a marketer. A local file is shown at once; otherwise a download is
     * attempted only when the network is up and the hourly throttle allows it. When the network is
     * down the method returns before the .nomedia step below.
     */
    public static void loadProfileImage(Activity activity, ImageView profileImageView, boolean allowImportOnClick) {
        if (isMarketer(activity)) {
            return;
        }

        File profileImage = new File(G.getProfilePath());
        if (profileImage.exists()) {
            profileImageView.setImageBitmap(BitmapFactory.decodeFile(profileImage.getAbsolutePath()));

            // The click handler passes the profile path, a target file name and a numeric limit to
            // AppUtils.
            if (allowImportOnClick) {
                AppUtils.setImageClickListener(
                        activity,
                        profileImageView,
                        G.getProfilePath(),
                        "profile.jpg",
                        100000L
                );
            }
        } else {
            if (!AppUtils.isNetworkAvailable()) {
                return;
            }

            // A missing key reads as 0, so the first call on a fresh install always passes the
            // throttle.
            long lastSyncProfileImage = G.getPrefs().getLong("lastSyncProfileImage", 0);
            long now = System.currentTimeMillis();

            // The limit is 60 * 60 * 1000 = 3,600,000 ms. For example, with the last attempt at
            // 1,000,000 and now at 4,000,000 the difference is 3,000,000, so nothing is fetched.
            if ((now - lastSyncProfileImage) > (60 * 60 * 1000)) {
                String profileUrl = "http://www.supermarket-app.example/app/supermarket/login/userImages/"
                        + getUserName(activity)
                        + ".jpg";

                // The timestamp is stored before the download starts, so a failed download also
                // waits the full hour before the next attempt.
                G.getPrefs()
                        .edit()
                        .putLong("lastSyncProfileImage", now)
                        .apply();

                // The task stores its result in the static cachedProfileImage, and
                // applyProfileImage reads that field. The callback is only meaningful after the
                // task has finished.
                Runnable downloadTask = () -> downloadProfileImage(activity, profileUrl);

                new BackgroundTaskRunner(downloadTask, activity)
                        .setCallback(AccountManager::applyProfileImage);
            }
        }

        // Creates an empty .nomedia file in the base directory, which tells Android's media
        // scanner to skip the folder so the profile picture does not show up in galleries.
        // Failures are ignored because the file is only a marker.
        try {
            FileOutputStream output = new FileOutputStream(
                    G.getBaseDir() + ".nomedia"
            );
            output.close();
        } catch (Exception ignored) {
            // no-op
        }
    }

    /**
     * Uses the same slot rules as setStoreCode. A marketer's password goes to the M key, and ids
     * outside 2 and 3 use the slot-1 key.
     */
    public static void setPassword(Context context, String password) {
        if (isMarketer(context)) {
            G.getPrefs().edit().putString("LogedPasswordM", password).apply();
            return;
        }

        switch (getAccountId(context)) {
            case 1:
                G.getPrefs().edit().putString("LogedPassword", password).apply();
                break;
            case 2:
                G.getPrefs().edit().putString("LogedPassword2", password).apply();
                break;
            case 3:
                G.getPrefs().edit().putString("LogedPassword3", password).apply();
                break;
            default:
                G.getPrefs().edit().putString("LogedPassword", password).apply();
        }
    }

    /**
     * Routes the user name to the marketer key or to the current slot's key, falling back to slot
     * 1.
     */
    public static void setUserName(Context context, String userName) {
        if (isMarketer(context)) {
            G.getPrefs().edit().putString("LogedUserNameM", userName).apply();
            return;
        }

        switch (getAccountId(context)) {
            case 1:
                G.getPrefs().edit().putString("LogedUserName", userName).apply();
                break;
            case 2:
                G.getPrefs().edit().putString("LogedUserName2", userName).apply();
                break;
            case 3:
                G.getPrefs().edit().putString("LogedUserName3", userName).apply();
                break;
            default:
                G.getPrefs().edit().putString("LogedUserName", userName).apply();
        }
    }

    /**
     * The network and sync checks come before any state changes, so a refused switch leaves the
     * current account untouched.
     */
    public static void switchAccount(Activity activity, int newAccountId) {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToastRes(R.string.noInternet);
            return;
        }

        if (ServerSync.syncing) {
            PopupDialogs.showMessageDialog(
                    activity,
                    "توجه",
                    "سیستم درحال همگام\u200cسازی میباشد. لطفا بعد از اتمام فرایند مجدد اقدام کنید."
            );
            return;
        }

        // The id is stored before the account screen starts and before getUserName is called
        // below, so both see the new slot.
        setAccountId(newAccountId);

        activity.startActivity(new Intent(activity, ActivityViewAccount.class));

        // Premium and unlimited status belong to the previous account and are cleared so they must
        // be re-established for the new one.
        PremiumStatus.clearServerPremium(activity);
        PremiumStatus.clearLocalPremium(activity);
        PremiumStatus.clearLocalUnlimited(activity);
        PremiumStatus.clearServerUnlimited(activity);

        // Switching always leaves marketer mode. Without this, getAccountId would return 0 and
        // every accessor would read marketer keys.
        setMarketerFlag(activity, false);
        PermissionFlags.reset();

        G.database = null;

        // If the user name stored in the database differs from the new slot's user name, a folder
        // is created for the new user. Within 1.5 s of an earlier lookup the cached name is
        // compared instead.
        if (!readAccountUserNameFromDb().equals(getUserName(activity))) {
            G.createUserFolder(getUserName(activity));
        }
    }

    /**
     * Idempotent upgrade step, safe to call on every start. Each block acts only when its
     * condition still holds.
     */
    public static void migrateLegacyAccount(Activity activity) {
        // An older layout kept a marketer's details in the unsuffixed keys. Because isMarketer is
        // true here, the setters write to the M keys, and the unsuffixed keys are blanked only
        // after they have been copied.
        if (isMarketer(activity) && G.getPrefs().getString("LogedUserNameM", "").length() == 0) {
            setStoreName(activity, G.getPrefs().getString("LogedName", ""));
            setUserName(activity, G.getPrefs().getString("LogedUserName", ""));
            setPassword(activity, G.getPrefs().getString("LogedPassword", ""));
            setStoreCode(activity, G.getPrefs().getString("LogedStoreName", ""));

            G.getPrefs().edit().putString("LogedName", "").apply();
            G.getPrefs().edit().putString("LogedUserName", "").apply();
            G.getPrefs().edit().putString("LogedPassword", "").apply();
            G.getPrefs().edit().putString("LogedStoreName", "").apply();
        }

        // A normal login saved before account ids existed has id 0 and is assigned to slot 1.
        if (isLoggedIn() && !isMarketer(activity) && getAccountId(activity) == 0) {
            setAccountId(1);
        }

        // only a logged-in account has a name to record; an empty one would stand first and hide it
        if (isLoggedIn() && AppUtils.hasStoragePermission(activity)
                && new File(G.getDbDir() + "db.sqlite").exists()
                && G.database != null
                && OptionStore.readString("accountUserName", "").length() == 0) {
            OptionStore.writeString("accountUserName", getUserName(activity));
        }
    }

    /**
     * Applies only to server-premium accounts. A store code shorter than 12 characters (for
     * example 10) triggers a dialog whose confirm button opens the account screen.
     */
    public static void checkShopCode(Activity activity) {
        if (PremiumStatus.isPremiumServer(activity) && getStoreCode(activity).length() < 12) {
            PopupDialogs.showCustomConfirmDialog(
                    activity,
                    activity.getString(R.string.error_in_account_shop_code),
                    activity.getString(R.string.error_in_account_shop_code_desc),
                    activity.getString(R.string.goto_account_info),
                    () -> openAccountInfo(activity)
            );
        }
    }

    /**
     * Same as getUserName(Context) but reads an explicit slot instead of the stored id. Marketer
     * mode still overrides the slot.
     */
    public static String getUserName(Context context, int accountId) {
        if (isMarketer(context)) {
            return G.getPrefs().getString("LogedUserNameM", "");
        }

        switch (accountId) {
            case 1:
                return G.getPrefs().getString("LogedUserName", "");
            case 2:
                return G.getPrefs().getString("LogedUserName2", "");
            case 3:
                return G.getPrefs().getString("LogedUserName3", "");
            default:
                return G.getPrefs().getString("LogedUserName", "");
        }
    }

    // The result is cached for 1.5 seconds.
    public static String readAccountUserNameFromDb() {
        long now = System.currentTimeMillis();
        // Example: a lookup at 10,000 ms sets lastCheckTime to 10,000. A call at 11,000 gives
        // 9,500 < 10,000 and returns the cache, while a call at 11,600 gives 10,100 and reads the
        // database again.
        if ((now - 1500) < lastCheckTime) {
            return cachedAccountUserName;
        }

        lastCheckTime = now;

        // Needs BaseActivity.currentActivity to be set, because the permission check uses it.
        if (!AppUtils.hasStoragePermission(BaseActivity.currentActivity)) {
            return "";
        }

        String accountUserName = "";
        String dbDir = G.rootDir;

        // This path is built from G.rootDir plus DB, the same location saveAccountUserNameToDb
        // writes to.
        if (new File(dbDir + "DB/db.sqlite").exists()) {
            try {
                SQLiteDatabase db = new AssetDbHelper(
                        G.getAppContext(),
                        "db.sqlite",
                        dbDir + "DB",
                        1
                ).getWritableDatabase();

                // Only the first row the query returns is used. A missing row leaves the result
                // empty.
                Cursor cursor = db.rawQuery("select * from option where option_key = 'accountUserName';", null);
                if (cursor.moveToFirst()) {
                    accountUserName = AppUtils.getStringColumn(cursor, "option_value");
                }
                cursor.close();
                db.close();

                // The cache is updated only after a successful read. The permission, missing-file
                // and exception paths return an empty string without touching it.
                cachedAccountUserName = accountUserName;
                return cachedAccountUserName;
            } catch (Exception ignored) {
                return "";
            }
        }

        return "";
    }

    /**
     * A slot counts as empty only when both its user name and password are blank. For example,
     * slot 1 with a name but no password is skipped, so 2 is returned. Returns 0 when all three
     * slots are in use.
     */
    public static int findEmptyAccountSlot() {
        String user1 = G.getPrefs().getString("LogedUserName", "");
        String pass1 = G.getPrefs().getString("LogedPassword", "");
        if (user1.length() == 0 && pass1.length() == 0) {
            return 1;
        }

        String user2 = G.getPrefs().getString("LogedUserName2", "");
        String pass2 = G.getPrefs().getString("LogedPassword2", "");
        if (user2.length() == 0 && pass2.length() == 0) {
            return 2;
        }

        String user3 = G.getPrefs().getString("LogedUserName3", "");
        String pass3 = G.getPrefs().getString("LogedPassword3", "");
        if (user3.length() == 0 && pass3.length() == 0) {
            return 3;
        }

        return 0;
    }

    /**
     * Counts slots 1 to 3 where both fields are filled. Marketer credentials are not counted, so
     * the result ranges from 0 to 3.
     */
    public static int countLoggedAccounts() {
        int count = 0;

        String user1 = G.getPrefs().getString("LogedUserName", "");
        String pass1 = G.getPrefs().getString("LogedPassword", "");
        if (user1.length() > 0 && pass1.length() > 0) {
            count++;
        }

        String user2 = G.getPrefs().getString("LogedUserName2", "");
        String pass2 = G.getPrefs().getString("LogedPassword2", "");
        if (user2.length() > 0 && pass2.length() > 0) {
            count++;
        }

        String user3 = G.getPrefs().getString("LogedUserName3", "");
        String pass3 = G.getPrefs().getString("LogedPassword3", "");
        if (user3.length() > 0 && pass3.length() > 0) {
            count++;
        }

        return count;
    }

    /**
     * Returns 0 for a marketer or when no credentials of any kind are saved. Otherwise it returns
     * the stored id, which defaults to 0.
     */
    public static int getAccountId(Context context) {
        if (isMarketer(context)) {
            return 0;
        }

        if (isLoggedIn()) {
            return G.getPrefs().getInt("LogedAccountId", 0);
        }

        return 0;
    }

    /**
     * The marketer key comes first, then the current slot, with slot 1 as the fallback.
     */
    public static String getStoreName(Context context) {
        if (isMarketer(context)) {
            return G.getPrefs().getString("LogedStoreNameM", "");
        }

        switch (getAccountId(context)) {
            case 1:
                return G.getPrefs().getString("LogedStoreName", "");
            case 2:
                return G.getPrefs().getString("LogedStoreName2", "");
            case 3:
                return G.getPrefs().getString("LogedStoreName3", "");
            default:
                return G.getPrefs().getString("LogedStoreName", "");
        }
    }

    public static String getPassword(Context context) {
        if (isMarketer(context)) {
            return G.getPrefs().getString("LogedPasswordM", "");
        }

        switch (getAccountId(context)) {
            case 1:
                return G.getPrefs().getString("LogedPassword", "");
            case 2:
                return G.getPrefs().getString("LogedPassword2", "");
            case 3:
                return G.getPrefs().getString("LogedPassword3", "");
            default:
                return G.getPrefs().getString("LogedPassword", "");
        }
    }

    /**
     * Used throughout this class to name the current user for folder and database comparisons, so
     * it depends on both the marketer flag and the stored id.
     */
    public static String getUserName(Context context) {
        if (isMarketer(context)) {
            return G.getPrefs().getString("LogedUserNameM", "");
        }

        switch (getAccountId(context)) {
            case 1:
                return G.getPrefs().getString("LogedUserName", "");
            case 2:
                return G.getPrefs().getString("LogedUserName2", "");
            case 3:
                return G.getPrefs().getString("LogedUserName3", "");
            default:
                return G.getPrefs().getString("LogedUserName", "");
        }
    }

    /**
     * Lists the filled slots other than the current one, in ascending order. Example: current id 2
     * with slots 1 and 3 filled gives {1, 3}. An id of 0 or any other unknown value gives an empty
     * array.
     */
    public static int[] getLoggedSlots(Context context) {
        int accountId = getAccountId(context);

        String user1 = G.getPrefs().getString("LogedUserName", "");
        String pass1 = G.getPrefs().getString("LogedPassword", "");
        String user2 = G.getPrefs().getString("LogedUserName2", "");
        String pass2 = G.getPrefs().getString("LogedPassword2", "");
        String user3 = G.getPrefs().getString("LogedUserName3", "");
        String pass3 = G.getPrefs().getString("LogedPassword3", "");

        // A slot is filled only when both its name and password are non-empty, matching
        // countLoggedAccounts.
        boolean first = user1.length() > 0 && pass1.length() > 0;
        boolean second = user2.length() > 0 && pass2.length() > 0;
        boolean third = user3.length() > 0 && pass3.length() > 0;

        switch (accountId) {
            case 1:
                if (second && third) {
                    return new int[]{2, 3};
                }
                if (second) {
                    return new int[]{2};
                }
                if (third) {
                    return new int[]{3};
                }
                break;
            case 2:
                if (first && third) {
                    return new int[]{1, 3};
                }
                if (first) {
                    return new int[]{1};
                }
                if (third) {
                    return new int[]{3};
                }
                break;
            case 3:
                if (first && second) {
                    return new int[]{1, 2};
                }
                if (second) {
                    return new int[]{2};
                }
                if (first) {
                    return new int[]{1};
                }
                break;
            default:
                return new int[0];
        }

        return new int[0];
    }

    /**
     * Slot lookup mirrors getStoreName, with a marketer key first and slot 1 as the default.
     */
    public static String getStoreCode(Context context) {
        if (isMarketer(context)) {
            return G.getPrefs().getString("LogedStoreCodeM", "");
        }

        switch (getAccountId(context)) {
            case 1:
                return G.getPrefs().getString("LogedStoreCode", "");
            case 2:
                return G.getPrefs().getString("LogedStoreCode2", "");
            case 3:
                return G.getPrefs().getString("LogedStoreCode3", "");
            default:
                return G.getPrefs().getString("LogedStoreCode", "");
        }
    }

    /**
     * Builds the encrypted store on every call. The encryption password must match the one in
     * setMarketerFlag, or the flag cannot be read back.
     */
    public static boolean isMarketer(Context context) {
        return new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("<PREFS_PASSWORD>")
                .build()
                .getBoolean("log_as_marketer", false);
    }

    /**
     * True if any of the three slots or the marketer has both a name and a password. It does not
     * look at the stored account id.
     */
    public static boolean isLoggedIn() {
        String user1 = G.getPrefs().getString("LogedUserName", "");
        String pass1 = G.getPrefs().getString("LogedPassword", "");
        if (user1.length() > 0 && pass1.length() > 0) {
            return true;
        }

        String user2 = G.getPrefs().getString("LogedUserName2", "");
        String pass2 = G.getPrefs().getString("LogedPassword2", "");
        if (user2.length() > 0 && pass2.length() > 0) {
            return true;
        }

        String user3 = G.getPrefs().getString("LogedUserName3", "");
        String pass3 = G.getPrefs().getString("LogedPassword3", "");
        if (user3.length() > 0 && pass3.length() > 0) {
            return true;
        }

        String marketerUserName = G.getPrefs().getString("LogedUserNameM", "");
        String marketerPassword = G.getPrefs().getString("LogedPasswordM", "");
        return marketerUserName.length() > 0 && marketerPassword.length() > 0;
    }

    /**
     * Compares against all four stored names. Passing an empty string matches any slot whose name
     * is blank.
     */
    public static boolean isKnownUserName(String userName) {
        if (G.getPrefs().getString("LogedUserName", "").equals(userName)) {
            return true;
        }
        if (G.getPrefs().getString("LogedUserName2", "").equals(userName)) {
            return true;
        }
        if (G.getPrefs().getString("LogedUserName3", "").equals(userName)) {
            return true;
        }
        return G.getPrefs().getString("LogedUserNameM", "").equals(userName);
    }

    private static void openAccountInfo(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityViewAccount.class));
    }

    /**
     * Blocks on Glide's get until the download finishes. Integer.MIN_VALUE is Glide's
     * original-size marker, and the time-based query parameter keeps a previously cached copy from
     * being reused.
     */
    private static void downloadProfileImage(Activity activity, String imageUrl) {
        try {
            cachedProfileImage = (File) Glide.with(activity)
                    .download(G.backendUrl(imageUrl + "?_=" + System.currentTimeMillis()))
                    .submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .get();
        } catch (Exception ex) {
            // Any failure leaves the field null, so applyProfileImage copies nothing.
            cachedProfileImage = null;
        }
    }

    /**
     * Copies the downloaded file to the profile path, where loadProfileImage finds it on its next
     * call.
     */
    private static void applyProfileImage() {
        if (cachedProfileImage != null) {
            AppUtils.copyFile(cachedProfileImage, new File(G.getProfilePath()));
        }
    }

    /**
     * Clears only the current slot's four keys. An id other than 1 to 3 clears no slot keys, but
     * the premium and flag resets still run.
     */
    public static void logout(Context context) {
        ShopDataSync.resetLastSync();

        switch (getAccountId(context)) {
            case 1:
                G.getPrefs().edit().putString("LogedUserName", "").apply();
                G.getPrefs().edit().putString("LogedPassword", "").apply();
                G.getPrefs().edit().putString("LogedStoreCode", "").apply();
                G.getPrefs().edit().putString("LogedStoreName", "").apply();
                break;
            case 2:
                G.getPrefs().edit().putString("LogedUserName2", "").apply();
                G.getPrefs().edit().putString("LogedPassword2", "").apply();
                G.getPrefs().edit().putString("LogedStoreCode2", "").apply();
                G.getPrefs().edit().putString("LogedStoreName2", "").apply();
                break;
            case 3:
                G.getPrefs().edit().putString("LogedUserName3", "").apply();
                G.getPrefs().edit().putString("LogedPassword3", "").apply();
                G.getPrefs().edit().putString("LogedStoreCode3", "").apply();
                G.getPrefs().edit().putString("LogedStoreName3", "").apply();
                break;
        }

        PremiumStatus.clearServerPremium(context);
        PremiumStatus.clearLocalPremium(context);
        PremiumStatus.clearLocalUnlimited(context);
        PremiumStatus.clearServerUnlimited(context);

        // Cleared before the next slot is chosen, so code that runs afterwards does not use the
        // logged-out account's database reference.
        G.database = null;

        // Because the current slot was just cleared, every slot counted here is another one.
        // getLoggedSlots, still keyed on the old id, lists those slots, and the first one becomes
        // active.
        if (!isMarketer(context) && countLoggedAccounts() >= 1) {
            int nextAccountId = getLoggedSlots(context)[0];
            setAccountId(nextAccountId);

            // A folder is created only when the new user has none and the database records a
            // different user name.
            if (!new File(G.userDir + getUserName(context)).exists()
                    && new File(G.rootDir + "DB/db.sqlite").exists()) {
                String accountUserName = readAccountUserNameFromDb();
                if (!getUserName(context).equals(accountUserName)) {
                    G.createUserFolder(getUserName(context));
                }
            }
        }

        // Marketer keys are cleared only while the flag is still set. The flag is reset
        // afterwards, so this must stay before that step.
        if (isMarketer(context)) {
            G.getPrefs().edit().putString("LogedUserNameM", "").apply();
            G.getPrefs().edit().putString("LogedPasswordM", "").apply();
            G.getPrefs().edit().putString("LogedStoreCodeM", "").apply();
            G.getPrefs().edit().putString("LogedStoreNameM", "").apply();
        }

        setMarketerFlag(context, false);
        PermissionFlags.reset();
    }

    /**
     * Adds a new row instead of replacing an existing one, and returns silently without storage
     * permission or a database file.
     */
    public static void saveAccountUserNameToDb(String accountUserName) {
        if (!AppUtils.hasStoragePermission(BaseActivity.currentActivity)) {
            return;
        }

        if (new File(G.rootDir + "DB/db.sqlite").exists()) {
            SQLiteDatabase db = new AssetDbHelper(
                    G.getAppContext(),
                    "db.sqlite",
                    G.rootDir + "DB",
                    1
            ).getWritableDatabase();

            // The user name is bound as a parameter rather than joined into the SQL text.
            db.execSQL("INSERT INTO option ( option_key , option_value ) VALUES ('accountUserName' , ?)",
                    new Object[]{accountUserName});
            db.close();
        }
    }

    /**
     * Writes the flag that nearly every accessor checks first, so changing it redirects all reads
     * and writes between marketer and slot keys.
     */
    public static void setMarketerFlag(Context context, boolean marketer) {
        new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("<PREFS_PASSWORD>")
                .build()
                .edit()
                .putBoolean("log_as_marketer", marketer)
                .apply();
    }

    /**
     * No range check is made. Ids other than 1 to 3 make the getters and setters fall back to
     * slot-1 keys and make getLoggedSlots return an empty array.
     */
    public static void setAccountId(int accountId) {
        G.getPrefs().edit().putInt("LogedAccountId", accountId).apply();
    }

    /**
     * The marketer key comes first, then the current slot, with slot 1 as the fallback.
     */
    public static void setStoreName(Context context, String storeName) {
        if (isMarketer(context)) {
            G.getPrefs().edit().putString("LogedStoreNameM", storeName).apply();
            return;
        }

        switch (getAccountId(context)) {
            case 1:
                G.getPrefs().edit().putString("LogedStoreName", storeName).apply();
                break;
            case 2:
                G.getPrefs().edit().putString("LogedStoreName2", storeName).apply();
                break;
            case 3:
                G.getPrefs().edit().putString("LogedStoreName3", storeName).apply();
                break;
            default:
                G.getPrefs().edit().putString("LogedStoreName", storeName).apply();
        }
    }

    /**
     * Hands the downloaded file from downloadProfileImage to applyProfileImage. It is null after a
     * failed download.
     */
    static File cachedProfileImage;
}

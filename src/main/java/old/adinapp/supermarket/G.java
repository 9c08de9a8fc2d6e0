/*
 * Application subclass that holds process-wide state in static fields: storage paths, fonts,
 * preferences, the Volley queue and the open SQLite database. onCreate stores the instance first,
 * which getAppContext, getInstance and the inflater fallback rely on, then loads fonts and version
 * info. getBaseDir picks the data root for the current account, and the get*Dir and get*Path
 * helpers append fixed names to it. Preferences, the number format, the database and the request
 * queue are created on first use and then cached.
 */
package old.adinapp.supermarket;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import printer.ImageLoaderConfig;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import app.account.AccountManager;

import app.main.BaseActivity;
import app.main.OptionStore;
import app.main.ThemeHelper;

import app.localdb.DatabaseSetup;
import app.localdb.AssetDbHelper;

import beltenor.AppUtils;

public class G extends Application {

    /**
     * Fixed at class load from the external storage root. Unlike getBaseDir, they do not change
     * with the logged-in user.
     */
    public static final String rootDir;
    public static final String userDir;
    public static final String tempDir;
    public static final String docDir;
    public static RequestQueue requestQueue;
    /**
     * Opened on first use by getDatabase. Setting it to null makes the next call reopen the file
     * under the current getDbDir().
     */
    public static SQLiteDatabase database;
    public static Activity currentActivity;
    public static Context appContext;
    public static File dataDir;
    public static Typeface fontLight, fontMedium, fontMediumEn, iconFont;
    public static Typeface fontLightNum;
    public static Resources resources;
    public static String packageName, versionName;
    /**
     * Overwritten in onCreate from the package info when that lookup succeeds. The literal remains
     * only if the lookup throws.
     */
    public static int versionCode = 15;
    public static String flavor = "web_site";//web_site" / bazzar
    public static boolean isBazaarBuild = "web_site".equals("bazzar");
    public static String externalStorageDir;
    public static int retryCount;
    public static int connectTimeout;
    static DecimalFormat decimalFormat;
    private static SharedPreferences prefs;
    private static LayoutInflater inflater;
    private static G instance;
    public static String clientSecret = "", clientToken = "", downloadUrl = "";
    public static boolean useGoogle = true;
    public static String payForWhat = "", paymentAuthority = "";
    public static boolean countryNoticePending = true;

    static {
        externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        rootDir = externalStorageDir + "/SuperMarket/";
        userDir = externalStorageDir + "/SuperMarket/user/";
        tempDir = externalStorageDir + "/temp/";
        docDir = externalStorageDir + "/SuperMarket_doc/";
    }

    public static void deleteUserFolder(String user) {
        // Nothing is deleted without storage permission. The user name is appended with no
        // separator because userDir already ends in "/".
        if (AppUtils.hasStoragePermission(BaseActivity.currentActivity))
            deleteRecursive(new File(G.userDir + user));
    }

    public static String getBaseDir() {
        // A marketer always gets userDir/<name>/, created if absent. mkdirs() leaves an existing
        // folder as it is.
        if (AccountManager.isMarketer(getAppContext())) {
            new File(userDir + AccountManager.getUserName(getAppContext())).mkdirs();
            return userDir + AccountManager.getUserName(getAppContext()) + "/";
        }
        if (instance != null) {
            // For other accounts, an existing user folder wins. Otherwise the name saved in the
            // database decides. If it is empty, the current name is saved and the shared root is
            // used. If it is a different name, a new user folder is created and used. If it is the
            // same name, the shared root is used. For example, user u1 with no folder and u1 in
            // the database gets rootDir.
            if (AccountManager.getUserName(getAppContext()).length() > 0) {
                if (new File(userDir + AccountManager.getUserName(getAppContext())).exists()) {
                    return userDir + AccountManager.getUserName(getAppContext()) + "/";
                } else {
                    String userNameInDb = AccountManager.readAccountUserNameFromDb();
                    if (userNameInDb.length() == 0) {
                        AccountManager.saveAccountUserNameToDb(AccountManager.getUserName(getAppContext()));
                    } else if (!userNameInDb.equals(AccountManager.getUserName(getAppContext()))) {
                        createUserFolder(AccountManager.getUserName(getAppContext()));
                        return userDir + AccountManager.getUserName(getAppContext()) + "/";
                    }
                }
            }
        }
        // Also reached before onCreate has set the instance, and when the user name is empty.
        return rootDir;
    }

    /**
     * Each of these helpers calls getBaseDir every time, so the result follows the current account
     * and may create folders along the way.
     */
    public static String getChequeDir() {
        return getBaseDir() + "cheque/";
    }

    public static String getCostDir() {
        return getBaseDir() + "cost/";
    }

    public static String getCustomerDir() {
        return getBaseDir() + "customer/";
    }

    public static String getDbDir() {
        return getBaseDir() + "DB/";
    }

    public static String getDefDir() {
        return getBaseDir() + "def/";
    }

    public static String getFundDir() {
        return getBaseDir() + "fund/";
    }

    public static String getInventoryDir() {
        return getBaseDir() + "inventory/";
    }

    public static String getSellerDir() {
        return getBaseDir() + "seller/";
    }

    public static String getShopLogoPath() {
        return getBaseDir() + "shop_logo.png";
    }

    public static String getProfilePath() {
        return getBaseDir() + "profile.jpg";
    }

    public static String getSignPath() {
        return getBaseDir() + "sign.svg";
    }

    public static String getStampPath() {
        return getBaseDir() + "stamp.png";
    }

    public static Context getAppContext() {
        // Falls back to the instance set in onCreate. A call made before onCreate would throw,
        // because getInstance() still returns null.
        if (appContext == null)
            appContext = getInstance().getApplicationContext();
        return appContext;
    }

    public static void createUserFolder(String user) {
        // A null or empty name, or missing permission, leaves everything untouched. Otherwise the
        // folder is created and database setup runs for the current activity.
        if ((user != null) && (user.length() >= 1) && AppUtils.hasStoragePermission(BaseActivity.currentActivity)) {
            new File(userDir + user + "/").mkdirs();
            DatabaseSetup.setupDatabase(BaseActivity.currentActivity);
        }
    }

    public static String getCurrency() {
        return getPrefs().getString("currency", "تومان");
    }

    public static SQLiteDatabase getDatabase() {
        if (database == null) {
            // A missing database file is first created through DatabaseSetup, then opened
            // writable. Later calls reuse the cached handle until database is reset to null.
            if (!new File(getDbDir() + "db.sqlite").exists()) {
                DatabaseSetup.setupDatabase(BaseActivity.currentActivity);
            }
            database = new AssetDbHelper(getAppContext(), "db.sqlite", getDbDir(), 1).getWritableDatabase();
        }
        return database;
    }

    /**
     * listFiles() returns null for a directory it cannot read; its children are then skipped.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        // Children are removed first because File.delete() cannot remove a non-empty directory. A
        // path that does not exist is simply left alone.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Created once with Locale.US grouping, e.g. 1234567.891 becomes "1,234,567.89" at 2 fraction
     * digits. ActivitySetting clears it when the maxMonetary option changes, so it is rebuilt.
     */
    public static DecimalFormat getNumberFormat() {
        if (decimalFormat == null) {
            decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            decimalFormat.applyPattern("#,###.##");
            decimalFormat.setMaximumFractionDigits(OptionStore.readInt(OptionStore.maxMonetaryKey, 2));
        }
        return decimalFormat;
    }

    public static synchronized G getInstance() {
        return instance;
    }

    /**
     * The current activity's inflater is used if one is set; otherwise the application inflater,
     * which is cached on first use.
     */
    public static LayoutInflater getLayoutInflater() {
        if (BaseActivity.currentActivity != null)
            return (LayoutInflater) BaseActivity.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            inflater = (LayoutInflater) getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return inflater;
    }

    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        }
        return prefs;
    }

    public static void clearAllData() {
        // Clears only the shared root, not any userDir/<name> folder.
        deleteRecursive(new File(rootDir + "DB"));
        deleteRecursive(new File(rootDir + "customer"));
        deleteRecursive(new File(rootDir + "inventory"));
        deleteRecursive(new File(rootDir + "seller"));
        deleteRecursive(new File(rootDir + "cheque"));
        deleteRecursive(new File(rootDir + "fund"));
        deleteRecursive(new File(rootDir + "cost"));
        deleteRecursive(new File(rootDir + "def"));
        deleteRecursive(new File(rootDir + "shop_logo.png"));
        deleteRecursive(new File(rootDir + "sign.svg"));
        deleteRecursive(new File(rootDir + "stamp.png"));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded.
        MultiDex.install(this);
    }

    public <T> void addToQueue(Request<T> r, String tag) {
        // A null or empty tag is stored as an empty string.
        r.setTag(TextUtils.isEmpty(tag) ? "" : tag);
        r.setShouldCache(true);
        getRequestQueue().add(r);
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so the static helpers work during the rest of startup.
        instance = this;
        super.onCreate();

        ThemeHelper.applyNightMode();


        ImageLoaderConfig.INSTANCE.initStorage(getAppContext());

        fontLight = Typeface.createFromAsset(this.getAssets(), "fonts/iran_l.ttf");
        fontLightNum = Typeface.createFromAsset(this.getAssets(), "fonts/iran_l_EnNum.ttf");
        fontMedium = Typeface.createFromAsset(this.getAssets(), "fonts/iran_m.ttf");
        fontMediumEn = Typeface.createFromAsset(this.getAssets(), "fonts/iran_m_en.ttf");
        iconFont = Typeface.createFromAsset(this.getAssets(), "fonts/icomoon.ttf");


        resources = getResources();
        packageName = getPackageName();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The installed package's values replace the defaults. On failure, versionCode keeps
            // its literal and versionName stays null.
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (Exception ignored) {
        }

        init();


    }

    /**
     * With the system property supermarket.backend set to a base URL (such as
     * http://127.0.0.1:8080), every backend URL under /app/supermarket/ goes to that server
     * whatever its host; unset, the URL stays as it is.
     */
    public static String backendUrl(String url) {
        String base = System.getProperty("supermarket.backend");
        int path = url.indexOf("/app/supermarket/");
        return base == null || path < 0 ? url : base + url.substring(path);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on first use with a HurlStack whose URL rewriter is backendUrl, so every
            // queued request passes through it.
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(G::backendUrl));

            try {
                // The cache is cleared once, when the queue is first built. Any failure while
                // clearing is ignored.
                requestQueue.getCache().clear();
            } catch (Exception ignored) {
            }
        }
        return requestQueue;
    }

    void init() {

    }


}

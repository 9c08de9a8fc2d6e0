package old.adinapp.supermarket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as Android does: G, then the manifest's launcher, following the screens it opens. */
public final class AppStart {

    private AppStart() {
    }

    /** What a user grants on the phone: storage mounted, the storage permission and all-files access. */
    public static void grantStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // G fixed its folders from the first test's storage; the phone's storage stays there
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(G.externalStorageDir));
        ShadowEnvironment.addExternalDir("sdcard");
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int uid = ctx.getApplicationInfo().uid;
        shadowOf(ctx.getPackageManager()).setPackagesForUid(uid, ctx.getPackageName());
        shadowOf(ctx.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                uid, ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // G fixes its folders when the class loads; one sandbox keeps them across tests
        new File(G.rootDir).mkdirs();
        new File(G.tempDir).mkdirs();
    }

    /**
     * A new install on the same phone: G keeps its folders and its open database in statics for the
     * whole run, so the preferences, the data folders and the database handle of an earlier test are dropped here.
     */
    public static void freshInstall() {
        G.getPrefs().edit().clear().commit();
        if (G.database != null) {
            G.database.close();
            G.database = null;
        }
        deleteTree(new File(G.rootDir));
        deleteTree(new File(G.tempDir));
        deleteTree(new File(G.docDir));
        // the picker lists are cached in statics too
        beltenor.my_selector.SelectorData.clearAll();
        grantStorage();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    /** Lets the main looper and the app's own threads run for up to the given time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the launcher and returns the one screen it opens: the customer list, or the PIN screen. */
    public static Activity start() {
        Context ctx = RuntimeEnvironment.getApplication();
        Activity splash = open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            idle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        return open(next);
    }

    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view tree with ids and texts, one view a line. */
    public static String dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getVisibility() != View.VISIBLE)
            sb.append(" (hidden)");
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                sb.append(dump(g.getChildAt(i), indent + "  "));
        }
        return sb.toString();
    }
}

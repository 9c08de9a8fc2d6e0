/*
 * Backs up and restores the app's data folder as a zip and shows the popups around it.
 * compressPath writes a folder or a single file into a zip, and showShareDialog offers a file
 * through a send chooser. openFilePicker asks for a file whose result returns to the activity
 * under ActivitySetting.fileRequestCode, and extractZip unpacks an archive into a target folder.
 * G.dataDir is shared state: extractZip points it at the moved-aside old folder, and the remove
 * dialog names and deletes whatever it points to.
 */
package app.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import ir.adinapp.supermarket.old.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.account.AccountManager;

import old.adinapp.supermarket.ActivitySetting;
import old.adinapp.supermarket.G;

import beltenor.AppUtils;

public class BackupHelper {
    public static void showRemoveDataDialog(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        View layout = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        // The views are looked up and filled after show(); they belong to the content view set
        // above, so the texts still reach the open dialog. If the activity is finishing, the
        // dialog is never shown.
        if (!activity.isFinishing())
            dialog.show();
        TextView txtTitle = layout
                .findViewById(R.id.txtTitle);
        TextView txtDesc = layout
                .findViewById(R.id.txtDesc);
        TextView txtYes = layout.findViewById(R.id.txtYes);
        TextView txtNo = layout.findViewById(R.id.txtNo);
        txtTitle.setText(R.string.remove_previos_data);
        // The ٪ character in the string resource is a placeholder, replaced here by the name of
        // the folder that Yes will delete.
        txtDesc.setText(activity.getString(R.string.delete_last_folder_desc).replace("٪", G.dataDir.getName()));
        txtYes.setText(activity.getString(R.string.remove_it));
        txtNo.setText(activity.getString(R.string.cansel2));
        txtYes.setOnClickListener((v) -> {
            onRemoveConfirm(dialog, v);
        });
        txtNo.setOnClickListener((v) -> {
            onRemoveCancel(dialog, v);
        });
        AppUtils.applyFontsRecursive((ViewGroup) layout);
    }

    /**
     * Returns the text after the last '/', e.g. "a/b/c.zip" gives "c.zip". split drops trailing
     * empty parts, so "dir/" gives "dir" and "/" gives an empty array and so "". A path with no
     * slash comes back whole.
     */
    public static String getFileName(String filePath) {
        String[] s = filePath.split("/");
        if (s.length == 0)
            return "";

        return s[s.length - 1];
    }

    private static void onRemoveConfirm(Dialog dialog, View v) {
        // Deletes G.dataDir and everything in it; the toast reports the outcome and the dialog
        // closes either way.
        if (AppUtils.deleteRecursive(G.dataDir)) {
            AppUtils.showToastRes(R.string.remove_is_succsessful);
        } else {
            AppUtils.showToastRes(R.string.error_in_remove);
        }
        dialog.dismiss();
    }
    private static void onRemoveCancel(Dialog dialog, View v) {
        dialog.dismiss();
    }
    private static void shareFile(File file, Activity activity, Dialog dialog, View v) {
        if (file.exists()) {

            // The authority is the package name plus ".provider", so a FileProvider with that
            // authority must cover the file's location, or getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".provider", file);
            Intent actionSendIntent = new Intent(Intent.ACTION_SEND);
            // The file is sent with a zip MIME type whatever its contents are.
            actionSendIntent.setType("application/zip");
            actionSendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            actionSendIntent.putExtra(Intent.EXTRA_SUBJECT, activity
                    .getString(R.string.share_backup_file));
            actionSendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    activity.getString(R.string.back_up_file_from_store)
                            + " " + AccountManager.getStoreName(activity));
            activity.startActivity(Intent.createChooser(actionSendIntent,
                    activity.getString(R.string.share_backup_file)));
        }
        dialog.dismiss();
    }
    private static void onShareCancel(Dialog dialog, View v) {
        dialog.dismiss();
    }
    public static void openFilePicker(Activity activity) {

        // Filesystem. for Android
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("*/*");

        // A vendor file manager's pick action; it is used only when some installed activity
        // resolves it.
        String samsungIntent = "com.sec.android.app.myfiles.PICK_DATA";

        // check if Samsung file manager exists
        PackageManager packageManager = activity.getPackageManager();
        Intent samsungFileIntent = new Intent(samsungIntent);
        samsungFileIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent destIntent;
        // When that action resolves, the chooser leads with it and adds the generic
        // ACTION_GET_CONTENT picker as an extra initial intent. Otherwise only the generic picker
        // is offered, for any MIME type.
        if (packageManager.resolveActivity(samsungFileIntent, 0) != null) {
            destIntent = Intent.createChooser(samsungFileIntent,
                    activity.getString(R.string.select_data_file));
            destIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[] { fileIntent });
        } else {
            destIntent = Intent.createChooser(fileIntent,
                    activity.getString(R.string.select_data_file));
        }

        try {
            // The chosen file comes back through the activity's onActivityResult with
            // ActivitySetting.fileRequestCode. If nothing can handle the chooser, a toast is shown
            // instead.
            activity.startActivityForResult(destIntent, ActivitySetting.fileRequestCode);
        } catch (ActivityNotFoundException ex) {
            AppUtils.showToastRes(R.string.no_application_found_to_select_file);
        }
    }
    /**
     * Reuses the popup layout; the ٪ in the description becomes the file's name, and Yes hands the
     * file to shareFile.
     */
    public static void showShareDialog(Activity activity,File file) {
        LayoutInflater inflater = activity.getLayoutInflater();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        View layout = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing())
            dialog.show();
        TextView txtTitle = layout
                .findViewById(R.id.txtTitle);
        TextView txtDesc = layout
                .findViewById(R.id.txtDesc);
        TextView txtYes = layout.findViewById(R.id.txtYes);
        TextView txtNo = layout.findViewById(R.id.txtNo);
        txtTitle.setText(R.string.share_backup_file);
        txtDesc.setText(activity.getString(R.string.share_exported_file).replace("٪", file.getName()));
        txtYes.setText(R.string.share);
        txtNo.setText(activity.getString(R.string.cansel2));
        txtYes.setOnClickListener((v) -> {
            shareFile(file, activity,dialog, v);
        });
        txtNo.setOnClickListener((v) -> {
            onShareCancel(dialog, v);
        });
        AppUtils.applyFontsRecursive((ViewGroup) layout);
        // Set after applyFontsRecursive so that this number font replaces the one applied to the
        // description there.
        txtDesc.setTypeface(G.fontLightNum);
    }
    /**
     * Returns true only when every entry was written. Failures opening or closing the archive
     * stream leave unchecked through rethrow; every other failure shows a toast and returns false.
     */
    public static boolean extractZip(File sourceFile, File targetPath) {
        try {
            File dataDir = new File((G.rootDir));
            // an existing data folder is moved aside before extracting
            if(dataDir.exists()){
                // An existing G.rootDir folder is renamed to "old_" plus a timestamp at the root
                // of external storage, so the previous data is kept under a new name.
                File newName = new File(((android.os.Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + "/"
                        + "old_"
                        + AppUtils
                        .getPersianTimestamp())));
                // G.dataDir is pointed at the new name before the rename is tried, so it changes
                // even when the rename fails and false is returned.
                G.dataDir = newName;
                boolean rename = dataDir.renameTo(newName);
                if(!rename){
                    AppUtils
                            .showToastRes(R.string.error_edit_previos_folder_try_again);
                    return false;
                }
            }
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(sourceFile)));
            try {
                ZipEntry ze;
                int count;
                // Every entry's bytes pass through this one 8 KB buffer; read returns -1 at the
                // end of the current entry, not of the whole archive.
                byte[] buffer = new byte[8192];
                while ((ze = zis.getNextEntry()) != null) {
                    File file = new File(targetPath, ze.getName());
                    // entries must stay inside the target directory
                    String canonicalTarget = targetPath.getCanonicalPath();
                    String canonicalFile = file.getCanonicalPath();
                    if (!canonicalFile.equals(canonicalTarget)
                            && !canonicalFile.startsWith(canonicalTarget + File.separator)) {
                        throw new IOException("Entry outside target directory: "
                                + ze.getName());
                    }
                    // A directory entry needs the folder itself and a file entry needs its parent.
                    // Both are created with any missing ancestors, and a failure ends with the
                    // error_code_3 toast.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: "
                                + dir.getAbsolutePath());
                    }
                    if (ze.isDirectory())
                        continue;
                    FileOutputStream fout = new FileOutputStream(file);
                    try {
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } catch (Exception e) {
                        // A write failure returns false at once; the finally blocks still close
                        // this file and then the archive.
                        AppUtils.showToastRes(R.string.error_code_2);
                        return false;
                    } finally {
                        fout.close();
                    }
                }
                return true;
            } catch (Exception e) {
                // Any other failure in the loop ends here, including an entry outside the target
                // or a folder that cannot be made.
                AppUtils.showToastRes(R.string.error_code_3);
                return false;
            } finally {
                zis.close();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * Zips csvFilePath, which may be a file or a folder, into zipFilePath; any file already at
     * that path is overwritten.
     */
    public static boolean compressPath(String csvFilePath, String zipFilePath) {
        File file = new File(csvFilePath);
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFilePath);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            if (file.isDirectory()) {
                // Entry names are cut after the parent's path, so they keep the folder's own name.
                // Zipping "/sdcard/data" that holds "/sdcard/data/a.csv" gives the entry
                // "/data/a.csv".
                addFolderToZip(out, file, file.getParent().length());
            } else {
                addFileToZip(out, file, getFileName(csvFilePath));
            }
            // Closing the zip stream writes the central directory; without it the archive cannot
            // be read. On failure it is closed and the partial file is removed.
            out.close();
            out = null;
            return true;
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // Also reached when the output file cannot be opened; out is then still null and
            // nothing needs closing.
            new File(zipFilePath).delete();
            AppUtils.showToastRes(R.string.error_code_1);
            return false;
        }
    }
    /**
     * Walks the folder depth-first and adds only files, so empty folders leave no entry.
     * basePathLength stays fixed through the recursion, so every name is relative to the top
     * folder's parent.
     */
    private static void addFolderToZip(ZipOutputStream out, File folder,
                                       int basePathLength) {
        try {
            // listFiles returns null for a path it cannot list. The resulting exception, like any
            // IOException from addFileToZip, leaves through rethrow and is caught in compressPath.
            File[] files = folder.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    addFolderToZip(out, file, basePathLength);
                } else {
                    String unmodifiedFilePath = file.getPath();
                    String relativePath = unmodifiedFilePath
                            .substring(basePathLength);
                    addFileToZip(out, file, relativePath);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Copies one file into the zip under entryName, closing the file whatever happens. */
    private static void addFileToZip(ZipOutputStream out, File file, String entryName) throws IOException {
        byte[] data = new byte[2048];
        BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), 2048);
        try {
            ZipEntry entry = new ZipEntry(entryName);
            entry.setTime(file.lastModified()); // to keep modification time after unzipping
            // putNextEntry closes the previous entry, and closing the stream in compressPath
            // finishes the last one, so no entry is closed here.
            out.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, 2048)) != -1) {
                out.write(data, 0, count);
            }
        } finally {
            origin.close();
        }
    }

    // rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so a checked
        // throwable passes out undeclared. The return type only lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }
}

/*
 * Exports rows of text to an .xls workbook in G.docDir with Apache POI's HSSF, then offers to open
 * or share the file. The usual path starts in showColumnSelectionDialog, which shows a checkbox
 * for each header cell and fills selectedColumns. Its confirm button calls onExportClicked, which
 * shows a wait dialog and calls showExportDialog. That method stores the rows in items and runs
 * writeExcelFile through a BackgroundTaskRunner, whose callback dismisses the wait dialog and
 * shows the success dialog. The static fields items, progressDialog and selectedColumns carry
 * state between these steps, so only one export's state is held at a time.
 */
package app.invoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.rey.material.widget.CheckBox;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import old.adinapp.supermarket.G;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;

public class InvoiceExcelExporter {
    /**
     * Set by showExportDialog before the background write reads it through saveExcelInBackground.
     */
    static ArrayList<ExcelRow> items;
    /**
     * Kept static so the runner callback in showSavedDialog can dismiss the same dialog that the
     * export started.
     */
    static Dialog progressDialog;
    /**
     * Holds the boxed indices of the columns to export; when it is null, writeExcelFile exports
     * every column.
     */
    static ArrayList<Long> selectedColumns;


    /**
     * MEDIA_MOUNTED is reported only for writable mounted storage; read-only media report
     * MEDIA_MOUNTED_READ_ONLY instead.
     */
    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

    /**
     * The return value of writeExcelFile is dropped here; failures surface only through the toasts
     * that writeExcelFile shows.
     */
    private static void saveExcelInBackground(String excelFile) {
        writeExcelFile(items, excelFile);
    }

    private static void showSavedDialog(Activity activity, String excelFile) {
        AppUtils.dismissDialog(progressDialog);
        // Prefixes G.docDir because writeExcelFile saves the file in that directory and the open
        // and share actions need the full path.
        showExportSuccessDialog(activity, G.docDir + excelFile);
    }

    private static void openExcelFile(Activity activity, String excelFile, View view) {
        try {
            // The authority must match a FileProvider declared for this package, and the file must
            // sit in a path that provider exposes. Otherwise getUriForFile throws, and the catch
            // shows a toast.
            Uri docUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(excelFile));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(docUri, "application/vnd.ms-excel");
            // Grants the receiving viewer temporary read access to the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_open_excel_file);
        }
    }

    private static void shareExcelFile(Activity activity, String excelFile, View view) {
        //share file
        Intent share = new Intent(Intent.ACTION_SEND);

        // The URI is built before the existence check, so a path the provider does not cover
        // throws here instead of reaching the file-not-found toast.
        Uri docUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(excelFile));

        File file = new File(excelFile);
        if (file.exists()) {
            share.setType("application/vnd.ms-excel");
            share.putExtra(Intent.EXTRA_STREAM, docUri);
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_file)));
        } else {
            AppUtils.showToastRes(R.string.file_not_found);
        }
    }

    /**
     * The primitive long is boxed to Long for both calls, so remove(Object) removes the matching
     * value rather than treating j as a list position.
     */
    private static void onColumnCheckedChanged(long j, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedColumns.add(j);
        } else {
            selectedColumns.remove(j);
        }
    }

    private static void onExportClicked(Activity activity, ArrayList data, String excelFileName, View btnYes) {
        // Stores the wait dialog in progressDialog and also passes it on, so showExportDialog
        // reuses it instead of creating a second one.
        final Dialog pb = progressDialog = AppUtils.showWaitDialog(activity);
        showExportDialog(activity, data, excelFileName, pb);
    }

    /**
     * Returns true only after the workbook has been written. Unavailable or read-only storage and
     * write errors show a toast and return false.
     */
    public static boolean writeExcelFile(ArrayList<ExcelRow> data, String excelFileName) {
        if (!isStorageMounted() || isStorageReadOnly()) {
            AppUtils.showToastRes(R.string.error_read_storage);
            return false;
        }

        HSSFWorkbook hwb = new HSSFWorkbook();
        CellStyle styleHeader = hwb.createCellStyle();
        Font fontHeader = hwb.createFont();
        fontHeader.setFontName("B Nazanin");

        styleHeader.setFillForegroundColor((short) 54);
        styleHeader.setFillPattern((short) 1);
        styleHeader.setAlignment((short) 2);
        styleHeader.setVerticalAlignment((short) 2);
        styleHeader.setWrapText(true);
        fontHeader.setBoldweight((short) 700);
        fontHeader.setColor((short) 9);
        styleHeader.setFont(fontHeader);

        CellStyle styleItems = hwb.createCellStyle();
        styleItems.setAlignment((short) 2);
        styleItems.setVerticalAlignment((short) 2);
        styleItems.setWrapText(true);
        // Every row goes into this single sheet.
        Sheet sheet = hwb.createSheet("Sheet1");


        int rowNum = 0;
        for (ExcelRow item : data) {
            // rowNum is incremented after createRow, so inside the loop rowNum - 1 is the current
            // row index, and index 0 gets the header style.
            Row row = sheet.createRow(rowNum++);
            // Counts only exported cells, so selected columns are packed left without gaps. For
            // example, if columns {0, 2} of 3 are selected, source columns 0 and 2 land in sheet
            // columns 0 and 1.
            int colNum = 0;
            for (long j = 0; j < item.cells.size(); j++) {
                // contains boxes j to Long, which matches the Long values added by the checkboxes.
                if (selectedColumns == null || selectedColumns.contains(j)) {
                    String cellValue = item.cells.get((int) j);
                    if (cellValue == null) {
                        cellValue = "";
                    }
                    // replace removes every ".0" in the string, not just the trailing one. For
                    // example, "120.0" becomes "120".
                    if (cellValue.endsWith(".0")) {
                        cellValue = cellValue.replace(".0", "");
                    }
                    Cell cell1 = row.createCell(colNum);
                    cell1.setCellValue(cellValue);
                    if (rowNum - 1 == 0) {
                        cell1.setCellStyle(styleHeader);
                    } else {
                        cell1.setCellStyle(styleItems);
                    }
                    // POI measures this width in units of 1/256 of a character; it is set again
                    // for each row with the same value.
                    sheet.setColumnWidth(colNum, 3750);
                    colNum++;
                }
            }
        }


        File parent = new File(G.docDir);

        File excelFile = new File(parent, excelFileName);

        // Creates the target directory before the stream is opened, because FileOutputStream
        // cannot create missing parent directories.
        if (!parent.exists()) {
            parent.mkdirs();
        }

        FileOutputStream fileOutput = null;
        try {
            // FileOutputStream truncates any existing file of the same name, so re-exporting
            // overwrites the previous file.
            fileOutput = new FileOutputStream(excelFile);
            hwb.write(fileOutput);
            // The finally block still runs after this return, so the stream is closed on success
            // as well as on failure.
            return true;
        } catch (IOException e) {
            AppUtils.showToastRes(R.string.error_write_file);
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_save_file);
        } finally {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (Exception ex) {
                    Log.i("Failed", "ex=" + ex.getMessage());
                }
            }

        }
        // Reached only after one of the catch blocks has shown its toast.
        return false;
    }

    public static void showExportDialog(Activity activity, ArrayList<ExcelRow> data, String excelFileName, Dialog pg) {
        items = data;
        // A single row is only the header, so there is nothing to export. An empty list takes the
        // else branch instead.
        if (data.size() == 1) {
            if (pg != null) {
                AppUtils.dismissDialog(pg);
            }
            AppUtils.showToast(activity.getString(R.string.no_item_found));
        } else {
            // Callers that pass no dialog, such as a direct call, get a fresh wait dialog here.
            if (pg == null) {
                pg = AppUtils.showWaitDialog(activity);
            }
            progressDialog = pg;

            // items was set above, so the background write sees this data. The callback set next
            // dismisses progressDialog and shows the success dialog.
            BackgroundTaskRunner runner = new BackgroundTaskRunner(() -> saveExcelInBackground(excelFileName), activity);

            runner.setCallback(() -> showSavedDialog(activity, excelFileName));
        }
    }

    /**
     * Shows a dialog with open and share actions for the saved file at the absolute path
     * excelFile.
     */
    static void showExportSuccessDialog(Activity activity, String excelFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.export_invoice_popup, null);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setCanceledOnTouchOutside(true);
        // Showing is skipped for a finishing activity, but the views below are still filled and
        // wired.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) view);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtTitleIcon = view.findViewById(R.id.txtTitleIcon);
        TextView txtBtn1 = view.findViewById(R.id.txt1);
        TextView txtIcon1 = view.findViewById(R.id.txtIcon1);
        TextView txtBtn2 = view.findViewById(R.id.txt2);
        TextView txtIcon2 = view.findViewById(R.id.txtIcon2);
        txtTitleIcon.setVisibility(View.GONE);
        txtTitle.setText(activity.getText(R.string.save_file_sucsesful));
        txtBtn1.setText(activity.getText(R.string.open));
        txtBtn2.setText(activity.getText(R.string.web_share));

        txtIcon1.setText(activity.getText(R.string.view_file));
        txtIcon2.setText(activity.getText(R.string.ic_share));

        txtIcon1.setScaleX(0.7f);
        txtIcon1.setScaleY(0.7f);

        txtIcon2.setScaleX(0.7f);
        txtIcon2.setScaleY(0.7f);

        // The layout's lytPDF row opens the file and its lytPng row shares it.
        view.findViewById(R.id.lytPDF).setOnClickListener(viewButton -> {
            openExcelFile(activity, excelFile, viewButton);
        });
        view.findViewById(R.id.lytPng).setOnClickListener(viewButton -> {
            shareExcelFile(activity, excelFile, viewButton);
        });

    }

    /**
     * Builds one checkbox per cell of data.get(0), the header row, all checked by default. An
     * empty list throws IndexOutOfBoundsException here.
     */
    public static void showColumnSelectionDialog(Activity activity, ArrayList<ExcelRow> data, String excelFileName, Dialog pd) {
        selectedColumns = new ArrayList<>();
        selectedColumns.clear();
        LayoutInflater inflater = activity.getLayoutInflater();
        Dialog popup = new Dialog(activity);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        popup.setContentView(view);
        popup.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing()) {
            popup.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) view);
        LinearLayout lytContent = view.findViewById(R.id.lytAll);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtYes = view.findViewById(R.id.txtYes);
        view.findViewById(R.id.cardNo).setVisibility(View.GONE);
        txtTitle.setText(R.string.select_pdf_columes_title);
        txtDesc.setText(R.string.select_excel_columes_desc);
        txtYes.setText(R.string.give_file);
        // Resets the list again right before the loop, so it ends up holding exactly the indices
        // of the checkboxes created below.
        selectedColumns = new ArrayList<>();
        selectedColumns.clear();
        for (long j = 0; j < data.get(0).cells.size(); j++) {
            View chView = G.getLayoutInflater().inflate(R.layout.check_box_single, null);
            CheckBox ch = chView.findViewById(R.id.chk);
            // Newlines in header text become spaces so that each checkbox label stays on one line.
            ch.setText(data.get(0).cells.get((int) j).replace("\n", " "));
            ch.setChecked(true);
            // Matches the default checked state, so an untouched dialog exports every column.
            selectedColumns.add(j);
            // The lambda needs an effectively final copy, because j changes on each iteration.
            long j2 = j;
            ch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onColumnCheckedChanged(j2, buttonView, isChecked);
            });
            lytContent.addView(chView);
        }

        // Confirming starts the export with whatever columns are checked at that moment.
        txtYes.setOnClickListener(v -> {
            onExportClicked(activity, data, excelFileName, v);
        });

        // Runs again so that the checkboxes added after the first call also get the app fonts.
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }
}

/*
 * Exports rows of table data to a multi-page PDF by inflating Android views for each page and
 * drawing them onto PdfDocument pages. export creates a PdfExportTask, which either shows an
 * options dialog for title, font size and columns, or starts right away after a short delay.
 * buildDocument then adds one table row per data row and opens a new page whenever the measured
 * height passes a limit. It then writes the document to a file and reports through ExportCallback.
 * The steps are chained with Handler delays and share the current document, page, container and
 * table through task fields. The first data row is used as the header.
 */
package app.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rey.material.widget.CheckBox;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import old.adinapp.supermarket.G;

import beltenor.custom_views.MyCustomEditText;
import beltenor.AppUtils;

import app.invoice.ExcelRow;

/**
 * Helper for table pdf export
 */
@TargetApi(19)
public class TablePdfExporter {

    public double pageWidth = 597.6;
    public double pageHeight = 842.4;
    private static TablePdfExporter instance;


    private TablePdfExporter() {

    }

    /**
     * The instance is created on the first call and reused after that. It holds no export state,
     * because each export gets its own task.
     */
    public static TablePdfExporter getInstance() {
        if (instance == null) {
            instance = new TablePdfExporter();
        }
        return instance;
    }

    public final void export(Activity context, ArrayList<ExcelRow> rows, String savingPath, String title, boolean isUser,
                             ExportCallback resultCallback) {
        // The task starts itself from its constructor, and the result arrives later through
        // resultCallback.
        new PdfExportTask(context, rows, savingPath, title, isUser, resultCallback);

    }


    /**
     * onSuccess receives the written file. onFailure receives the stored error, which may be null
     * if file creation failed before an exception was saved.
     */
    public interface ExportCallback {
        void onSuccess(File file);

        void onFailure(Exception e);
    }

    /**
     * A single export run whose fields carry state between delayed steps. The order is
     * buildDocument, then buildRows with startNewPage and drawPage per page, then the last
     * drawPage, then finishExport.
     */
    private static class PdfExportTask {

        private ArrayList<ExcelRow> rows;
        private String path;
        private Exception error;
        private String title;
        private ExportCallback callback;
        File file;
        TableLayout table;
        /**
         * Holds the column indices to print. It stays null on the default path, which means every
         * column is printed.
         */
        ArrayList<Long> selectedColumns;
        ViewGroup container;
        /**
         * These fields describe the page being built, and startNewPage replaces them.
         */
        PdfDocument document;
        PdfDocument.PageInfo pageInfo;
        PdfDocument.Page page;
        Dialog progressDialog;

        int grayColor;
        int whiteColor;


        public PdfExportTask(Activity context, ArrayList<ExcelRow> rows, String path, String name, boolean isName,
                             ExportCallback callback) {
            this.rows = rows;
            this.path = path;
            // The date-time suffix is part of the default title, and the options dialog may
            // replace the whole title.
            title = name + "  " + AppUtils.getPersianDateTimeAlt();
            this.callback = callback;

            // isName picks the options dialog; otherwise the build is posted 100 ms later to the
            // looper of the current thread.
            if (isName) {
                showOptionsDialog(context);
            } else {
                new Handler().postDelayed(() -> startDefaultExport(), 100);
            }
        }

        /**
         * The 1-based number of the page being built. buildRows resets it and startNewPage
         * increments it.
         */
        int pageCount = 0;

        /**
         * Lays the container out at the page size and paints it onto the page canvas.
         */
        private void drawContainer(int width, int height, android.graphics.Canvas canvas) {
            container.layout(0, 0, width, height);
            container.draw(canvas);
        }

        /**
         * An IOException from writeFile is only printed. The callback is then chosen by whether
         * file was set.
         */
        private void finishExport() {
            try {
                writeFile(document);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (file != null)
                callback.onSuccess(file);
            else callback.onFailure(error);
        }

        private void startDefaultExport() {
            buildDocument();
        }

        /**
         * index is boxed to Long, so remove(Object) deletes the matching value rather than the
         * element at that position.
         */
        private void onColumnToggled(long index, CompoundButton view, boolean value) {
            if (value)
                selectedColumns.add(index);
            else selectedColumns.remove(index);
        }

        private void startExportAfterSizeChosen() {
            buildDocument();
        }

        /**
         * Sizes from 3 to 30 are accepted. For example, 2 shows a toast and leaves the dialog
         * open, while 12 is stored and the export starts.
         */
        private void onConfirm(MyCustomEditText custEditText, MyCustomEditText custEdit, Dialog dialog, Activity context, View view) {
            int size = custEditText.getInt();
            if (size < 3) {
                AppUtils.showToastRes(R.string.size_cant_be_under3);
                return;
            } else if (size > 30) {
                AppUtils.showToastRes(R.string.size_cant_above_30);
                return;
            }
            title = custEdit.getText();
            // The size is stored so that buildRows, addHeaderRow and startNewPage read it again
            // under the same key.
            OptionStore.writeString("pdf_export_text_size", "" + custEditText.getInt());
            dialog.dismiss();
            progressDialog = AppUtils.showWaitDialogWithText(context, false, context.getString(R.string.please_wait));
            // The 100 ms post lets the dialog dismiss and the wait dialog show before the build
            // runs.
            new Handler().postDelayed(() -> startExportAfterSizeChosen(), 100);
        }

        private void drawPageLater() {
            drawPage();
        }

        /**
         * Despite its name, dir is the target file itself. With an empty or null path,
         * createTempFile makes a file in the default temp directory with the current millis as
         * prefix and "pdf" as suffix.
         */
        private void writeFile(PdfDocument document) throws IOException {
            File dir;
            if (path != null && !path.isEmpty())
                dir = new File(this.path);
            else {
                dir = File.createTempFile(Long.toString(new Date().getTime()), "pdf");
            }
            File parent = dir.getParentFile();
            if (parent.exists() || parent.mkdirs()) {

                // stays true only when an old file is there and could not be deleted
                boolean isSuccess = dir.exists();
                if (isSuccess) {
                    isSuccess = !dir.delete();
                }
                FileOutputStream fileOutputStream = null;
                try {
                    if (!isSuccess) {
                        // The file is created only after any old one was deleted.
                        isSuccess = dir.createNewFile();
                    }
                    if (isSuccess) {
                        fileOutputStream = new FileOutputStream(dir);
                        document.writeTo(fileOutputStream);
                        fileOutputStream.close();
                    }
                    file = dir;
                } catch (IOException e) {
                    error = e;
                    e.printStackTrace();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    throw e;
                } finally {
                    // The document is closed in every case, so it cannot be written a second time.
                    document.close();
                }
            } else {
                // This is not an IOException, so it passes through the catch in finishExport.
                throw new IllegalStateException("Couldn't create directory: "
                        + parent);
            }
        }


        /**
         * Builds all rows into page containers. A row that would overflow the page is moved to a
         * new page, and the page it left is drawn first. The last page is drawn later through a
         * delayed post.
         */
        private void buildRows() {
            pageCount = 0;
            int grayColorHex = Color.parseColor("#edf0f2");
            grayColor = grayColorHex;
            int wc = ContextCompat.getColor(BaseActivity.currentActivity, R.color.white);
            whiteColor = wc;
            // The first page is opened before any rows are added, and startNewPage needs document
            // to exist.
            startNewPage(null);
            // The default font size is the _10sdp dimension converted to dp when no size was
            // stored.
            int fontSize = OptionStore.readInt("pdf_export_text_size", (int) AppUtils.dimenToDp(R.dimen._10sdp));
            int rowIndx = 0;
            for (ExcelRow row : rows) {
                ViewGroup rowSingle = (ViewGroup) G.getLayoutInflater().inflate(R.layout.pdf_row_single, null);
                TableRow tableRow = (TableRow) rowSingle.findViewById(R.id.row);
                // Cells are added from the highest index down to 0, with the row-number cell added
                // last, so the view order is the reverse of the data order.
                for (int ii = row.cells.size() - 1; ii >= 0; ii--) {
                    if (selectedColumns == null || selectedColumns.contains((long) ii)) {
                        String cl = row.cells.get(ii);

                        View view = G.getLayoutInflater().inflate(R.layout.pdf_cell_single, null);

                        TextView single = (TextView) view.findViewById(R.id.txt);

                        single.setText(cl);
                        single.setTextSize(fontSize);
                        // Numeric text that contains a dot is parsed and shown through the number
                        // format. Integer text such as "12" keeps its original text.
                        if (AppUtils.isNumeric(cl) && cl.contains("."))
                            single.setText("" + G.getNumberFormat().format(AppUtils.parseDoubleNormalized(cl)));
                        tableRow.addView(view);

                    }
                }
                View view = G.getLayoutInflater().inflate(R.layout.pdf_cell_single, null);
                TextView txtCellRowNumber = (TextView) view.findViewById(R.id.txt);
                txtCellRowNumber.setTextSize(fontSize);
                // Row index 0 is the header and gets the "row" label. Data rows are numbered 1, 2,
                // 3 and so on.
                if (rowIndx == 0)
                    txtCellRowNumber.setText(G.getInstance().getString(R.string.row));
                else
                    txtCellRowNumber.setText("" + rowIndx);
                rowIndx += 1;
                tableRow.addView(view);
                // The colour alternates against the last row in the table. After the gray header,
                // the next row is white, then gray, and so on. A background that is not a
                // ColorDrawable counts as white.
                int color = this.whiteColor;
                if (table.getChildAt(table.getChildCount() - 1) != null) {
                    Drawable background = table.getChildAt(table.getChildCount() - 1).getBackground();
                    if (background instanceof ColorDrawable)
                        color = ((ColorDrawable) table.getChildAt(table.getChildCount() - 1).getBackground()).getColor();
                }

                if (color == grayColor)
                    rowSingle.setBackgroundColor(this.whiteColor);
                else
                    rowSingle.setBackgroundColor(grayColorHex);

                AppUtils.applyFontsRecursive(rowSingle);

                table.addView(rowSingle);
                View root = container.findViewById(R.id.lytRoot);
                // The root is measured at the exact page width with unspecified height, which
                // gives the total height the page content needs.
                root.measure(View.MeasureSpec.makeMeasureSpec(pageInfo.getPageWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int h = root.getMeasuredHeight();

                // the row does not fit: finish this page and move the row to a new one
                if (h > 1644) {
                    // The row is removed first because a view can have only one parent.
                    // startNewPage then re-adds it to the new page's table.
                    table.removeView(rowSingle);
                    drawPage();
                    startNewPage(rowSingle);
                }

            }
            AppUtils.applyFontsRecursive(container);

            // buildDocument posts finishExport with the same 300 ms delay just after this call
            // returns. On the same looper, this last page is therefore finished before the
            // document is written.
            new Handler().postDelayed(() -> drawPageLater(), 300);


        }


        void addHeaderRow() {
            // the first page already starts with the header row of the data
            if (pageCount == 1) {
                return;
            }

            int fontSize = OptionStore.readInt("pdf_export_text_size", (int) AppUtils.dimenToDp(R.dimen._10sdp));
            ViewGroup tr = (ViewGroup) G.getLayoutInflater().inflate(R.layout.pdf_row_single, null);
            TableRow row = (TableRow) tr.findViewById(R.id.row);

            // rows must be non-empty. The same column filter and reverse order as buildRows keep
            // the header cells over their data.
            for (int ii = rows.get(0).cells.size() - 1; ii >= 0; ii--) {
                if (selectedColumns == null || selectedColumns.contains((long) ii)) {

                    String cl = rows.get(0).cells.get(ii);

                    View view = G.getLayoutInflater().inflate(R.layout.pdf_cell_single, null);

                    TextView txt = (TextView) view.findViewById(R.id.txt);
                    txt.setTextSize(fontSize);
                    txt.setText(cl);
                    row.addView(view);
                }
            }

            View view = G.getLayoutInflater().inflate(R.layout.pdf_cell_single, null);
            TextView txt = (TextView) view.findViewById(R.id.txt);
            txt.setText(G.getInstance().getString(R.string.row));
            row.addView(view);

            // The gray background makes the first data row on the page start white through the
            // alternation in buildRows.
            tr.setBackgroundColor(Color.parseColor("#edf0f2"));
            table.addView(tr);
        }

        /**
         * document.startPage is called at once, and a PdfDocument allows only one open page. The
         * previous page must therefore have gone through drawPage first.
         */
        void startNewPage(View lastRow) {
            int fontSize = OptionStore.readInt("pdf_export_text_size", (int) AppUtils.dimenToDp(R.dimen._10sdp));
            pageCount += 1;
            container = (ViewGroup) G.getLayoutInflater().inflate(R.layout.pdf_page_single, null);
            // Every page gets the same 2339 by 1654 size and page number 1 in its PageInfo. The
            // printed page number comes from pageCount instead.
            pageInfo = new PdfDocument.PageInfo.Builder(2339, 1654, 1).create();

            page = document.startPage(pageInfo);
            table = (TableLayout) container.findViewById(R.id.tableView);
            table.removeAllViews();

            this.addHeaderRow();
            AppUtils.applyFontsRecursive(container);
            TextView txtPage = (TextView) container.findViewById(R.id.txtPage);
            TextView txtTitle = (TextView) container.findViewById(R.id.txtTitle);

            // The title is one fifth larger, using integer division. For example, 10 gives 12 and
            // 14 gives 16.
            txtTitle.setTextSize(fontSize + (fontSize / 5));
            txtPage.setText(G.getInstance().getString(R.string.page_number) + " : " + pageCount);
            txtPage.setTextSize(fontSize);
            txtTitle.setText(title);
            // The row carried over is forced to white so it alternates correctly with the gray
            // header above it.
            if (lastRow != null) {
                table.addView(lastRow);
                lastRow.setBackgroundColor(ContextCompat.getColor(BaseActivity.currentActivity, R.color.white));
            }

        }

        /**
         * The container is measured at the canvas size and drawn, and then the page is finished.
         * Scaling by 1 leaves the canvas unchanged.
         */
        void drawPage() {
            android.graphics.Canvas canvas = page.getCanvas();
            float pageTextScale = 1;
            canvas.scale(pageTextScale, pageTextScale);

            final int widthh = canvas.getWidth();
            final int height = canvas.getHeight();
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    widthh,
                    View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(
                    height,
                    View.MeasureSpec.EXACTLY);
            container.measure(widthSpec, heightSpec);
            // runOnUiThread draws immediately when it is called on the UI thread, so the drawing
            // lands on the page before finishPage.
            BaseActivity.currentActivity.runOnUiThread(() -> {
                drawContainer(widthh, height, canvas);
            });
            document.finishPage(page);
            AppUtils.applyFontsRecursive(container);
        }

        /**
         * On the default path progressDialog was never set, so the dismiss call receives null.
         */
        protected void buildDocument() {
            document = new PdfDocument();

            buildRows();
            new Handler().postDelayed(() -> finishExport(), 300);
            AppUtils.dismissDialog(progressDialog);
        }


        /**
         * Builds the options dialog with a title field, a font size field, and one checkbox per
         * header cell. Nothing is exported until the confirm button passes the size check.
         */
        void showOptionsDialog(Activity context) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
            final View view = layoutInflater.inflate(R.layout.popup, null);

            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(true);

            // The dialog is shown only while the activity is not finishing.
            if (!context.isFinishing())
                dialog.show();


            AppUtils.applyFontsRecursive((ViewGroup) view);


            LinearLayout lytAll = view.findViewById(R.id.lytAll);


            TextView txtTitle = view.findViewById(R.id.txtTitle);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            TextView txtYes = view.findViewById(R.id.txtYes);
            View cardNo = view.findViewById(R.id.cardNo);
            cardNo.setVisibility(View.GONE);

            txtTitle.setText(R.string.select_pdf_columes_title);
            txtDesc.setText(R.string.select_pdf_columes_desc);
            txtYes.setText(R.string.give_file);

            MyCustomEditText custEdit = new MyCustomEditText(context);
            custEdit.setHintAndDescText(context.getString(R.string.font_size));
            custEdit.setTheme(MyCustomEditText.MODE_DEFAULT);
            custEdit.setText(title);
            custEdit.setHintAndDescText(context.getString(R.string.report_title));
            lytAll.addView(custEdit, 2);

            // The field starts with the stored size, or with the same default that buildRows uses.
            int fontSize = OptionStore.readInt("pdf_export_text_size", ((int) AppUtils.dimenToDp(R.dimen._10sdp)));
            MyCustomEditText custEditText = new MyCustomEditText(context);
            custEditText.setHintAndDescText(context.getString(R.string.font_size));
            custEditText.setTheme(MyCustomEditText.MODE_DEFAULT);
            custEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            custEditText.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This only shows a toast on each edit that falls outside 3 to 30. onConfirm
                    // checks the size again before exporting.
                    int size = custEditText.getInt();
                    if (size < 3) {
                        AppUtils.showToastRes(R.string.size_cant_be_under3);
                        return;
                    } else if (size > 30) {
                        AppUtils.showToastRes(R.string.size_cant_above_30);
                        return;
                    }
                }
            });
            custEditText.setText("" + fontSize);
            lytAll.addView(custEditText, 3);
            // Every column starts selected, and indices 0 to n-1 are added in order to match the
            // checked boxes.
            selectedColumns = new ArrayList<>();
            selectedColumns.clear();
            for (long i = 0; i < rows.get(0).cells.size(); i++) {
                View chkV = G.getLayoutInflater().inflate(R.layout.check_box_single, null);
                CheckBox chk = (CheckBox) chkV.findViewById(R.id.chk);
                // Newlines in the header text become spaces so each checkbox label stays on one
                // line.
                chk.setText(rows.get(0).cells.get((int) i).replace("\n", " "));
                chk.setChecked(true);
                selectedColumns.add((long) i);

                int finalI = (int) i;
                chk.setOnCheckedChangeListener((buttonView, isChecked1) -> onColumnToggled(finalI, buttonView, isChecked1));
                lytAll.addView(chkV);
            }

            // Confirming reads the current title and size and starts the export.
            txtYes.setOnClickListener((view2) -> onConfirm(custEditText, custEdit, dialog, context, view2));
            AppUtils.applyFontsRecursive((ViewGroup) view);
        }


    }

}

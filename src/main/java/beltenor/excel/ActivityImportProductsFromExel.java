/*
 * Builds a screen that reads product rows from the first sheet of an .xls workbook, lists them for
 * review and then writes them to the local product database. A picked file goes from
 * onActivityResult to handleSelectedFile, then parseExcelFile on a background runner fills the
 * shared rows list, and showPreview shows it. Tapping save twice goes from startImport to
 * saveProducts in the background and then to onImportFinished. The floating button is rewired at
 * each stage: it picks a file, then saves, then picks again once rows are saved or all removed.
 * One expiryDateType, chosen in a popup, is stored for every imported row.
 */
package beltenor.excel;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import old.adinapp.supermarket.ActivitySetting;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ProductUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

import app.account.AccountManager;

import app.main.NameValueItem;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;
import app.main.UriFileResolver;

import permission.PermissionFlags;

import app.localdb.RecordWriter;

import bottomsheet.BottomSheetBuilder;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyCustomSpinner;
import beltenor.custom_views.MyRecyclerView;
import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;

/**
 * Shared state: rows is filled from the background parse and emptied after saveProducts, both on
 * the UI thread, and read by the adapter. progressDialog holds whichever wait dialog the current
 * background task must dismiss.
 */
public class ActivityImportProductsFromExel extends BaseSupermarketActivity {

    TextView  bottomTitle;
    Dialog progressDialog;
    MyRecyclerView recyclerView;
    ArrayList<ProductRow> rows;
    ProductAdapter adapter;
    /**
     * Set in startImport and cleared in onImportFinished, so a second save tap during a running
     * import does nothing.
     */
    boolean isImporting;
    /**
     * Never reset, so the warning in startImport appears only on the first save tap for this
     * activity instance.
     */
    boolean alertShown;

    String separator = " : ";
    /**
     * Zero-based sheet column indexes, in a fixed order that the sample sheet is expected to
     * follow: name, code, barcode, buy price, sell price, inventory, unit, expiry date, info.
     */
    int nameColumn = 0;
    int codeColumn = 1;
    int barcodeColumn = 2;
    int buyPriceColumn = 3;
    int sellPriceColumn = 4;
    int inventoryColumn = 5;
    int countUnitColumn = 6;
    int expiryDateColumn = 7;
    int infoColumn = 8;
    int expiryDateType = ProductUtils.expiryTypeDay;

    /**
     * Maps the spinner's positions 1 and 2 to solar and AD, so the spinner reports items from 1.
     * Any other position leaves the current type unchanged.
     */
    private void setExpiryDateType(int pos)
    {
        if (pos == 1)
            expiryDateType = ProductUtils.expiryTypeDay;

        else if (pos == 2) {
            expiryDateType = ProductUtils.defaultFlag;
        }
    }

    /**
     * Shows each parsed row as one HTML text block with a remove button. It reads the outer rows
     * list directly, so every change to that list must be followed by a notify call.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder>
    {
        class ProductViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            TextView textView;
            LinearLayout removeLayout;

            ProductViewHolder(View view) {
                super(view);
                rootLayout = view.findViewById(R.id.lytRoot);
                removeLayout = view.findViewById(R.id.lyt_remove);
                textView = view.findViewById(R.id.txt);
                AppUtils.applyFontsRecursive((ViewGroup) rootLayout);
            }
        }

        @Override
        public ProductAdapter.ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(ActivityImportProductsFromExel.this).inflate(R.layout.import_excel_single, parent, false);
            return new ProductViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ProductAdapter.ProductViewHolder holder, int position) {

            // Labels are bolded with HTML and lines end with <br>. Prices and inventory pass
            // through the app number format, while text fields are inserted as read from the
            // sheet.
            final ProductRow row = rows.get(position);
            String text =

                    AppUtils.boldHtml(getString(R.string.product_name)) + separator + row.productName + "<br>" +
                            AppUtils.boldHtml(getString(R.string.product_code)) + separator + row.productCode + "<br>" +
                            AppUtils.boldHtml(getString(R.string.product_barcode)) + separator + row.barcode + "<br>" +
                            AppUtils.boldHtml(getString(R.string.buy_price)) + separator + G.getNumberFormat().format(row.buyPrice) + "   |   " +
                            AppUtils.boldHtml(getString(R.string.sell_price)) + separator + G.getNumberFormat().format(row.sellPrice) + "<br>" +
                            AppUtils.boldHtml(getString(R.string.inventory)) + separator + G.getNumberFormat().format(row.inventory) + "   |   " +
                            AppUtils.boldHtml(getString(R.string.count_unit)) + separator + row.countUnit + "<br>" +
                            AppUtils.boldHtml(getString(R.string.expire_date)) + separator + row.expiryDate + "<br>" +
                            AppUtils.boldHtml(getString(R.string.more_info)) + separator + row.info + "<br>";

            holder.textView.setText(Html.fromHtml(text));
            // The row's index is looked up at click time, as this bind's position goes stale once
            // another row is removed.
            holder.removeLayout.setOnClickListener(view -> onRemoveClick(row, rows.indexOf(row), view));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Removes the row and plays the removal animation, then does a full refresh 460 ms later.
         * The delay lets the animation finish before the remaining holders rebind with their
         * shifted positions.
         */
        private void onRemoveClick(ProductRow row, int position, View view) {
            if (position < 0) return;

            rows.remove(row);
            adapter.notifyItemRemoved(position);
            new Handler().postDelayed(() -> refreshItems(), 460);

            // With no rows left there is nothing to save, so the button returns to file picking
            // and its import icon.
            if (rows.size() == 0) {
                findViewById(R.id.fab).setOnClickListener(view1 -> onPickFileClick(view1));
                ((TextView) findViewById(R.id.txtFab)).setText(R.string.ic_import);
            }
            bottomTitle.setText(getString(R.string.numbers) + " : " + rows.size() + " " + getString(R.string.unit));
        }

        private void refreshItems() {
            adapter.notifyDataSetChanged();
        }

        private void onPickFileClick(View view) {
            pickFile();
        }
    }

    /**
     * One sheet row. The numeric defaults never survive parsing, because readNumericCell returns 0
     * for any missing or unreadable cell.
     */
    private static class ProductRow {

        String productName = "";
        String productCode = "";
        String barcode = "";
        double buyPrice = 3;
        double sellPrice = 4;
        double inventory = 5;
        String countUnit = "";
        String expiryDate = "";
        String info = "";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        // Marketer accounts without the ADD_PRODUCT permission leave the screen at once, before
        // any view is set up.
        if (AccountManager.isMarketer(getActivity())
                && PermissionFlags.getPermissionState(PermissionFlags.ADD_PRODUCT) != PermissionFlags.GRANTED) {
            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }


        bottomTitle = findViewById(R.id.txtTitleBottom);
        title = getString(R.string.enter_product_list);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
        // The layout's refresh container is emptied and given a code-built recycler. Swipe is
        // disabled because nothing reloads on pull.
        swipeRefreshLayout.removeAllViews();
        recyclerView = new MyRecyclerView(this);
        swipeRefreshLayout.addView(recyclerView);
        swipeRefreshLayout.setEnabled(false);
        rows = new ArrayList<>();

        findViewById(R.id.fab).setOnClickListener(view -> onFabClick(view));
        ((TextView) findViewById(R.id.txtFab)).setText(R.string.ic_import);

        findViewById(R.id.txtRight).setOnClickListener(view -> onMenuClick(view));

        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new ProductAdapter();
        recyclerView.setAdapter(adapter);

    }

    private void onMenuClick(View view) {
        showBottomSheet();
    }

    private void onEditClick(View view) {
        showExpiryTypePopup();
    }

    private void onAddFieldClick(View view) {
        downloadSampleFile();
    }

    /**
     * Runs on the runner's callback after saveProducts has emptied rows. The notify call therefore
     * clears the list, and the count shows zero.
     */
    private void onImportFinished() {

        AppUtils.dismissDialog(progressDialog);
        findViewById(R.id.fab).setOnClickListener(view -> onFabPickClick(view));
        ((TextView) findViewById(R.id.txtFab)).setText(R.string.ic_import);
        adapter.notifyDataSetChanged();
        PopupDialogs.showMessageDialog(getActivity(), getString(R.string.prosess_succsess), getString(R.string.import_product_end));
        bottomTitle.setText(getString(R.string.numbers) + " : " + rows.size() + " " + getString(R.string.unit));
        isImporting = false;
    }

    private void onFabPickClick(View view) {
        pickFile();
    }

    private void onFabClick(View view) {
        pickFile();
    }

    /**
     * The dialog is shown before its content is filled. The spinner and texts are added to the
     * same view tree afterwards, so they still appear.
     */
    void showExpiryTypePopup() {

        final Dialog dialogPopup;
        LayoutInflater inflater = this.getLayoutInflater();
        dialogPopup = new Dialog(this);
        dialogPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPopup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View viewPoup = (View) inflater.inflate(R.layout.popup, null);
        dialogPopup.setContentView(viewPoup);
        dialogPopup.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialogPopup.show();
        }

        LinearLayout lytAll = viewPoup.findViewById(R.id.lytAll);

        MyCustomSpinner spinner = new MyCustomSpinner(ActivityImportProductsFromExel.this);
        spinner.addItem(getString(R.string.solar));
        spinner.addItem(getString(R.string.ad_date));

        spinner.setHintAndDescText(getString(R.string.expire_date_type));
        spinner.setPopupTitle(getString(R.string.expire_date_type));
        spinner.setBg_color(ContextCompat.getColor(ActivityImportProductsFromExel.this, R.color.colorPrimaryDark));
        spinner.setDesc_color(ContextCompat.getColor(ActivityImportProductsFromExel.this, R.color.textLight));
        spinner.setHintColor(ContextCompat.getColor(ActivityImportProductsFromExel.this, R.color.textLight));
        spinner.setSelected(true);
        lytAll.addView(spinner);

        // The choice is applied as soon as an item is tapped. The confirm button only closes the
        // dialog.
        spinner.setOnItemClick(pos -> setExpiryDateType(pos));

        // The preselected item is derived from the stored expiry type plus one, keeping the popup
        // in step with the last choice.
        spinner.setItemToShow((expiryDateType+1));

        TextView txt_title = viewPoup.findViewById(R.id.txtTitle);
        TextView txt_desc = viewPoup.findViewById(R.id.txtDesc);
        TextView txtYes = viewPoup.findViewById(R.id.txtYes);

        txt_title.setText(R.string.date_type);
        txt_desc.setText(R.string.if_set_expire_date_select_type);

        txtYes.setOnClickListener(view-> dismissDialog(dialogPopup ,view));

        // Only a confirm button is offered, because the choice is already stored when an item is
        // picked.
        viewPoup.findViewById(R.id.cardNo).setVisibility(View.GONE);

        AppUtils.applyFontsRecursive((ViewGroup) viewPoup);
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Numeric cells return their value, and text cells are parsed through parseDoubleNormalized.
     * Formula, blank or other cell types, and missing cells, which POI returns as null and which
     * then throw, all yield 0.
     */
    double readNumericCell(Row row , int col)
    {
        try {

            Cell cell = row.getCell(col);
            if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                return cell.getNumericCellValue();
            } else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                return AppUtils.parseDoubleNormalized(cell.getStringCellValue());
            }
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * Numeric cells are turned into whole-number text through BigDecimal. A barcode stored as
     * 6.2E12 becomes "6200000000000" instead of scientific notation, and 12.7 becomes "12" because
     * the fraction is dropped. Missing cells, other cell types and errors give "".
     */
    String readStringCell(Row row , int col)
    {
        try {
            Cell cell = row.getCell(col);

            if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {

                double val = cell.getNumericCellValue();
                return new BigDecimal(val).toBigInteger() + "";
            } else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {

                return cell.getStringCellValue();
            }

            return "";
        } catch (Exception e) {

            Log.i("vdfdfbdfcsdcsd2" ,"e = "+e.getMessage());
            return "";
        }
    }

    /**
     * Runs off the main thread and hands its rows to the adapter's list on the UI thread. Every row
     * of the first sheet, starting with the first, becomes a ProductRow. If reading fails partway,
     * the rows already read are still shown.
     */
    void parseExcelFile(File file) {
        ArrayList<ProductRow> rows = new ArrayList<>();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);

            Workbook workbook = new HSSFWorkbook(inputStream);
            Iterator<Row> rowIterator = workbook.getSheetAt(0).iterator();

            int i = 0;
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                ProductRow productRow = new ProductRow();

                productRow.productName = readStringCell(row , nameColumn);
                productRow.productCode = readStringCell(row , codeColumn);

                productRow.barcode = readStringCell(row , barcodeColumn);

                productRow.buyPrice =  readNumericCell(row , buyPriceColumn);
                productRow.sellPrice =  readNumericCell(row , sellPriceColumn);
                productRow.inventory =  readNumericCell(row , inventoryColumn);
                productRow.countUnit = readStringCell(row , countUnitColumn);
                productRow.expiryDate = readStringCell(row , expiryDateColumn);

                // Dashes in the expiry text are replaced with slashes, so dash-separated dates are
                // stored with slashes.
                if (productRow.expiryDate != null && productRow.expiryDate.length()>0 && productRow.expiryDate.contains("-"))
                    productRow.expiryDate = productRow.expiryDate.replace("-" ,"/");
                productRow.info = readStringCell(row , infoColumn);

                rows.add(productRow);

                Log.i("vdfdfbdf" ,"i = "+i);
                i++;
            }

            inputStream.close();
        } catch (Exception e) {

            AppUtils.showToastRes(R.string.error_read_file);
            Log.i("vdfdfbdfcsdcsd" ,"e = "+e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            runOnUiThread(() -> { this.rows.clear(); this.rows.addAll(rows); adapter.notifyDataSetChanged(); });
        }
    }

    private void readExcel(File file) {

        parseExcelFile(file);
    }

    /**
     * The File built from the picked Uri's path often does not exist for content Uris. In that
     * case the Uri is resolved to a file, and any failure falls through to the not-found toast.
     */
    void handleSelectedFile(File file, Uri uri) {
        if (!file.exists()) {
            try {
                file = UriFileResolver.getFile(this, uri);
            } catch (Exception e) {

            }
        }
        if (!file.exists()) {
            AppUtils.showToastRes(R.string.file_not_found);
            return;
        }

        // Only the xls extension is accepted, which matches the HSSF reader used in
        // parseExcelFile.
        String extention = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        if (!extention.equals("xls"))
            AppUtils.showToastRes(R.string.extention_not_match);
        else {

            progressDialog = AppUtils.showWaitDialog(this);
            // Old rows are cleared before the new parse, so a second file replaces the list
            // instead of adding to it.
            rows.clear();
            adapter.notifyDataSetChanged();

            File selectedFile = file;
            Runnable runnable = () -> readExcel(selectedFile);

            new BackgroundTaskRunner(runnable, getActivity()).setCallback(()-> showPreview());
        }
    }

    /**
     * Callback after parsing. It switches the button to save, closes the wait dialog and asks for
     * the expiry date type before any import can start.
     */
    private void showPreview() {

        adapter.notifyDataSetChanged();
        findViewById(R.id.fab).setOnClickListener(view -> onImportClick(view));
        ((TextView) findViewById(R.id.txtFab)).setText(R.string.ic_save);
        AppUtils.dismissDialog(progressDialog);
        showExpiryTypePopup();

        bottomTitle.setText(getString(R.string.numbers) + " : " + rows.size() + " " + getString(R.string.unit));
    }

    private void onImportClick(View view) {
        startImport();
    }

    /**
     * Returns without opening a picker when the storage check fails. The result returns to
     * onActivityResult with fileRequestCode.
     */
    public void pickFile() {

        if (!AppUtils.checkStoragePermission(getActivity() ,AppUtils.storageRequestCode)) {
            return;
        }

        Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
        intent1.addCategory(Intent.CATEGORY_OPENABLE);
        intent1.setType("*/*");

        Intent intent2 = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        // When the vendor file manager's pick action resolves, it becomes the chooser's main
        // target and the generic content picker is kept as an extra choice. Otherwise only the
        // generic picker is offered.
        if (getPackageManager().resolveActivity(intent2, 0) != null) {
            // it is device with samsung file manager
            chooserIntent = Intent.createChooser(intent2, getString(R.string.select_data_file));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent1});
        } else {
            chooserIntent = Intent.createChooser(intent1, getString(R.string.select_data_file));
        }

        try {
            startActivityForResult(chooserIntent, ActivitySetting.fileRequestCode);
        } catch (ActivityNotFoundException ex) {

            AppUtils.showToastRes(R.string.no_application_found_to_select_file);
        }
    }

    /**
     * Asks the server for the sample file's address. The response body is treated as a URL and
     * opened in openUrl. Errors close the wait dialog and show the Volley error.
     */
    void downloadSampleFile() {
        final Dialog dialog = AppUtils.showWaitDialog(this);

        Request<String> stringRequest = new StringRequest(Request.Method.POST, "https://www.market-app.example/app/supermarket/actions.php",
                response -> openUrl(dialog, response),
                error -> handleRequestError(dialog, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "getContactUs");
                params.put("key", "productExcelFile");
                return params;
            }
        };

        // A 45 second timeout with one retry, using Volley's default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        G.getInstance().addToQueue(stringRequest, "");

    }

    /**
     * Only http or https responses are opened, through a browsable view intent. Any other text, or
     * an empty body, shows the error toast.
     */
    private void openUrl(Dialog dialog, String url) {
        AppUtils.dismissDialog(dialog);
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                AppUtils.showToastRes(R.string.error);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (Exception ex) {
            AppUtils.dismissDialog(dialog);
            AppUtils.showToastRes(R.string.error);
        }
    }

    private static void handleRequestError(Dialog dialog, VolleyError error) {
        AppUtils.showVolleyError(error);
        AppUtils.dismissDialog(dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored without a message.
        if (requestCode == ActivitySetting.fileRequestCode && resultCode == RESULT_OK) {

            if (data == null) {
                AppUtils.showToastRes(R.string.error);
            } else {

                Uri uri = data.getData();
                if (uri != null) {

                    final File file = new File(uri.getPath());
                    handleSelectedFile(file, uri);
                } else
                    AppUtils.showToastRes(R.string.error_import_file);
            }
        }
    }

    /**
     * Runs on the background runner. Each row gets one product insert, with its id generated from
     * the product table. A row with positive inventory also gets an "input" record for its opening
     * stock, linked through getLastProductId, so that record must follow its own product's insert.
     * rows is emptied at the end, on the UI thread.
     */
    void saveProducts() {


        String insertUserName = AccountManager.getUserName(getActivity());

        for (ProductRow row : rows) {

            // Insert and edit times use the same millisecond value.
            long now = System.currentTimeMillis();

            String query = "INSERT INTO product (product_id , name , product_code , bar_code , buy_price , sell_price , input , unit , expiry_date , expiry_date_type , info,is_send_to_server,in5ert_date,last_edit_date,insert_by_user,modify_by_user) VALUES (" +
                    RecordWriter.generateUniqueId("product") + "," +
                    "?,?,?,?,?,?,?,?,?,?," +
                    "'0'," + // is_send_to_server
                    "?,?,?,?" +
                    ")";

            // values are bound as text so cell contents cannot change the statement
            Object[] values = {
                    row.productName,
                    row.productCode,
                    row.barcode,
                    "" + row.buyPrice,
                    "" + row.sellPrice,
                    "" + row.inventory,
                    row.countUnit,
                    row.expiryDate,
                    "" + expiryDateType,
                    row.info,
                    "" + now,
                    "" + now,
                    "" + insertUserName,
                    "" + insertUserName
            };

            G.getDatabase().execSQL(query, values);

            if (row.inventory > 0) {

                ArrayList<NameValueItem> items = new ArrayList<>();
                items.add(new NameValueItem("product_id", "" + ProductUtils.getLastProductId()));
                items.add(new NameValueItem("input", "" + row.inventory));
                items.add(new NameValueItem("buy_price", "" + row.buyPrice));
                items.add(new NameValueItem("input_date", "" + AppUtils.getPersianDateString()));
                items.add(new NameValueItem("input_time", "" + AppUtils.getCurrentTime()));
                items.add(new NameValueItem("is_send_to_server", "0"));

                items.add(new NameValueItem("info", "" + getString(R.string.first_inventory)));
                RecordWriter.insertRecord("input", items, true);
            }
        }

        runOnUiThread(() -> { rows.clear(); adapter.notifyDataSetChanged(); });
    }

    /**
     * The first call only shows a warning and returns, so saving needs a second tap. Later calls
     * run the import once, until onImportFinished clears isImporting.
     */
    void startImport() {

        if (!alertShown) {
            alertShown = true;
            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.attention), getString(R.string.import_product_alert));
            return;
        }

        if (isImporting)
            return;
        isImporting = true;

        progressDialog = AppUtils.showWaitDialogWithText(this, false, getString(R.string.please_wait));

        Runnable runnable = () -> runImport();

        new BackgroundTaskRunner(runnable, this).setCallback(()-> onImportFinished());
    }

    private void runImport() {
        saveProducts();
    }

    /**
     * The sheet offers two actions: choosing the expiry date type, which opens the same popup as
     * after parsing, and downloading the sample file.
     */
    void showBottomSheet() {

        BottomSheetBuilder builder = new BottomSheetBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        ((TextView) view.findViewById(R.id.txtFab)).setText(getText(R.string.ic_excel));

        TextView title1 = view.findViewById(R.id.title1);
        TextView icon1 = view.findViewById(R.id.icon1);

        title1.setText(getString(R.string.expire_date_type));
        icon1.setText(getString(R.string.ic_expire_date));

        TextView txt1 = view.findViewById(R.id.txt1);
        TextView txtIcon1 = view.findViewById(R.id.txtIcon1);

        txt1.setText(getString(R.string.download_sample_file));
        txtIcon1.setText(getString(R.string.download));

        view.findViewById(R.id.lyt_edit).setOnClickListener(v -> onEditClick(v));
        view.findViewById(R.id.lyt_add_field).setOnClickListener(v -> onAddFieldClick(v));

        builder.setStyle(2).setContentView(view).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).
                setCancelable(true).
                setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200).
                setOutDuration(200).
                show();

        AppUtils.applyFontsRecursive((ViewGroup) view);
    }
}

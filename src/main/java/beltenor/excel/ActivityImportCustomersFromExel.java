/*
 * Reads customer rows from the first sheet of a binary .xls workbook the user picks, shows them in
 * a list where single rows can be dropped, and then writes the rest into the local customer table,
 * adding a debt record for each positive debt. The list `customers` is shared by every step: the
 * background parse fills it, the adapter draws it, removals shrink it and it is emptied after the
 * background insert, each change on the UI thread. The floating button changes role as the flow
 * moves on: pick a file, then save, then pick again. Saving needs two presses the first time,
 * because the first press only shows a warning.
 */
package beltenor.excel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.ActivitySetting;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.CustomerData;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import app.account.AccountManager;

import app.main.UriFileResolver;
import app.main.NameValueItem;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;

import app.localdb.RecordWriter;

import bottomsheet.BottomSheetBuilder;

import permission.PermissionFlags;

import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;

public class ActivityImportCustomersFromExel extends BaseSupermarketActivity {

    MyRecyclerView recyclerView;
    CustomerAdapter adapter;
    /**
     * Filled from readExcelFile and emptied after insertCustomers, both on the UI thread; the
     * adapter reads it directly, so each change is followed by a notify call.
     */
    ArrayList<ExcelCustomer> customers;
    Dialog loadingDialog;

    String separator =" : ";
    /**
     * Zero-based cell positions within each row; no field reads position 5, so info comes from the
     * seventh column.
     */
    int nameColumn = 0 ;
    int phoneColumn = 1 ;
    int addressColumn = 2 ;
    int debtColumn = 3 ;
    int postalCodeColumn = 4 ;
    int infoColumn = 6 ;
    TextView bottomTitle ;
    /**
     * importing stops a second insert from starting while one runs; alertShown is never reset, so
     * only the first save press in this activity is spent on the warning.
     */
    boolean importing ;
    boolean alertShown;


     @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        // Marketer accounts without the ADD_CUSTOMER permission are closed before any view is wired; other
        // accounts go on, and pickFile checks storage permission before opening a picker.
        if(AccountManager.isMarketer(getActivity())  &&
                PermissionFlags.getPermissionState(PermissionFlags.ADD_CUSTOMER) != PermissionFlags.GRANTED){
            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return ;
        }

         bottomTitle = findViewById(R.id.txtTitleBottom);

         title = getString(R.string.enter_customer_list);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
        // The layout's own children are swapped for a recycler built in code, and pull-to-refresh
        // is turned off because the list only changes through import, removal and save.
        swipeRefreshLayout.removeAllViews();
        recyclerView = new MyRecyclerView(this);
        swipeRefreshLayout.addView(recyclerView);
        swipeRefreshLayout.setEnabled(false);


        customers = new ArrayList<>();

        // The button starts as "import"; showSaveMode, onRemoveClicked and onImportFinished later
        // rebind it.
        findViewById(R.id.fab).setOnClickListener(this::onImportClick);
        ((TextView)findViewById(R.id.txtFab)).setText(R.string.ic_import);
        findViewById(R.id.txtRight).setOnClickListener(this::onAddSheetClick);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CustomerAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void onImportClick(View view) {
        pickFile();
    }

    private void onAddSheetClick(View view) {
        showAddSheet();
    }

    public class CustomerAdapter extends RecyclerView.Adapter<ActivityImportCustomersFromExel.CustomerAdapter.CustomerViewHolder> {
        @Override
        public void onBindViewHolder(CustomerViewHolder holder, int position) {
            final ExcelCustomer item = customers.get(position);

            // Builds one HTML block per customer: labels are bolded, fields are joined by
            // separator, and debt is formatted with G's number format; debt and postal code share
            // a line, split by a bar.
            String text = AppUtils.boldHtml(getString(R.string.customer_name))+ separator + item.name
                    +"<br>" + AppUtils.boldHtml(getString(R.string.phone_number))+"" + separator +""+ item.phone
                    +"<br>" + AppUtils.boldHtml(getString(R.string.address))+ separator + item.address
                                +"<br>" + AppUtils.boldHtml(getString(R.string.customer_last_debt)) + separator + G.getNumberFormat().format(item.debt)+ "   |   "
                                + AppUtils.boldHtml(getString(R.string.postal_code))+  separator +item.postalCode
                                +"<br>" + AppUtils.boldHtml(getString(R.string.more_info))+  separator + item.info
                                +"<br>" ;

            holder.infoText.setText(Html.fromHtml(text));

            // The item's index is looked up at click time; the item is what gets removed, while
            // the index only drives the removal animation.
            holder.removeLayout.setOnClickListener(view -> onRemoveClicked(item,customers.indexOf(item),view));

        }

        private void onRemoveClicked(ExcelCustomer item,int position, View view) {
            if (position < 0) return;
            // ExcelCustomer does not override equals, so this removes by identity: of two rows
            // with identical content, only the tapped object goes.
            customers.remove(item);
            adapter.notifyItemRemoved(position);
            // notifyItemRemoved does not rebind the holders below; a full refresh after the 460 ms
            // delay, once the animation ends, rebinds them.
            new Handler().postDelayed(this::refreshList,460);

            // Once the last row is gone the button goes back to picking a file, so save is no
            // longer offered for an empty list.
            if(customers.size()==0) {
                findViewById(R.id.fab).setOnClickListener(this::onPickFileClick);
                ((TextView) findViewById(R.id.txtFab)).setText(R.string.ic_import);
            }

            bottomTitle.setText(getString(R.string.numbers)+" : "+customers.size()+" "+getString(R.string.unit));


        }

        private void onPickFileClick(View view) {
             pickFile();
        }

        private void refreshList() {
             adapter.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return customers.size();
        }

        @Override
        public ActivityImportCustomersFromExel.CustomerAdapter.CustomerViewHolder onCreateViewHolder
                (ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(
                    ActivityImportCustomersFromExel.this).inflate(R.layout.import_excel_single, parent, false);
            return new CustomerViewHolder(v);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        class CustomerViewHolder extends RecyclerView.ViewHolder {
            TextView infoText;
            LinearLayout removeLayout;
            LinearLayout rootLayout;

            CustomerViewHolder(View itemView) {
                super(itemView);

                rootLayout = itemView.findViewById(R.id.lytRoot);
                removeLayout = itemView.findViewById(R.id.lyt_remove);
                // The holder fetches its views once; applyFontsRecursive then sets the app fonts
                // on the whole row tree.
                infoText = itemView.findViewById(R.id.txt);

                ((TextView)itemView.findViewById(androidx.media.R.id.title)).setText(getText(R.string.remove_customer));

                AppUtils.applyFontsRecursive(rootLayout);

            }
        }
    }

    /**
     * readExcelFile overwrites every field, so for an empty or missing cell the real values come
     * from the readers' fallbacks, "" and 0, not from these defaults.
     */
    private static class ExcelCustomer{
         String name ;
         String phone ;
         String address ;
         double debt ;
         String postalCode ;
         String info ;

         private ExcelCustomer(){
             name="";
             phone="";
             address="";
             this.debt=3.0;
             postalCode="";
             info="";
         }
    }


    private void importFile(File file){
         readExcelFile(file);
    }

    private void onSaveClick(View view) {
         onSaveClicked();
    }
    /**
     * Numeric cells are returned as they are and text cells are parsed with
     * AppUtils.parseDoubleNormalized; other cell types give 0, and a missing cell (null, so
     * getCellType throws) or a failed parse is caught and also gives 0.
     */
    double readNumericCell(Row row, int pos){
         try {
             Cell cell = row.getCell(pos);
             if(cell.getCellType()==HSSFCell.CELL_TYPE_NUMERIC){
                 return  cell.getNumericCellValue();
             }else if(cell.getCellType()==HSSFCell.CELL_TYPE_STRING){
                 return AppUtils.parseDoubleNormalized(cell.getStringCellValue());
             }else return 0;
         }catch (Exception ex){
             return 0;
         }

    }

    /**
     * Numeric cells go through BigDecimal and toBigInteger, so 12345678.0 becomes "12345678"
     * rather than the "1.2345678E7" of plain concatenation, and 12.7 becomes "12". Other cell
     * types give "", and a missing cell throws inside the try and also gives "".
     */
    String readStringCell(Row row, int pos){
        try{
            Cell cell = row.getCell(pos);
            if(cell.getCellType()==HSSFCell.CELL_TYPE_NUMERIC){
                return  "" + new BigDecimal(cell.getNumericCellValue()).toBigInteger();
            }else if(cell.getCellType()==HSSFCell.CELL_TYPE_STRING){
                return cell.getStringCellValue();
            }else return "";
        }catch (Exception ex){
            return "" ;
        }
    }
    /**
     * HSSFWorkbook reads only the binary .xls format. Every row the sheet iterator yields becomes
     * a customer, heading rows included, while rows that were never created in the file are
     * skipped. An exception ends the loop and is only logged, so rows read before it still reach
     * customers, which takes them on the UI thread.
     */
    void readExcelFile(File file) {
        ArrayList<ExcelCustomer> customers = new ArrayList<>();
         try (FileInputStream fileInputStream = new FileInputStream(file)) {
             org.apache.poi.ss.usermodel.Workbook w = new HSSFWorkbook(fileInputStream);
             Sheet XSSFSheet = w.getSheetAt(0);
             Row row ;
             int i=0 ;
             for (Row row_ : XSSFSheet) {
                 row = row_;
                ExcelCustomer excelCustomer = new ExcelCustomer();
                excelCustomer.name  = readStringCell(row,nameColumn);
                excelCustomer.phone  = readStringCell(row,phoneColumn);
                excelCustomer.address  = readStringCell(row,addressColumn);
                excelCustomer.debt  = readNumericCell(row,debtColumn);
                excelCustomer.postalCode  = readStringCell(row,postalCodeColumn);
                excelCustomer.info  = readStringCell(row,infoColumn);
                customers.add(excelCustomer);
                Log.i("vdfdfbdf", "i = " + (i++));
            }
        }catch (Exception ex){
            Log.i("vdfdfbdf", "e = " + ex.getMessage());
         }
        runOnUiThread(() -> { this.customers.clear(); this.customers.addAll(customers); adapter.notifyDataSetChanged(); });
    }
    void importExcel(File file,Uri uri) {

             // A path from a content URI usually names no real file, so the URI is handed to
             // UriFileResolver; its exceptions are ignored because the second exists check reports
             // the failure.
             if(!file.exists()){
                 try {
                     file = UriFileResolver.getFile(this,uri);
                 } catch (Exception ex) {
                 }
             }
             if(!file.exists()){
                 AppUtils.showToastRes(R.string.file_not_found);
                 return;
             }

             Uri imageUri = Uri.fromFile(file);
             // The extension check is a case-sensitive match on the file name, so "data.xlsx" and
             // "data.XLS" are both rejected with the mismatch toast.
             String extension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
             if(!extension.equals("xls")) {
                 AppUtils.showToastRes(R.string.extention_not_match);
                 return;
             }



            // Old rows are cleared before parsing, so a second import replaces the list instead of
            // appending to it.
            loadingDialog = AppUtils.showWaitDialog(this);
            customers.clear();
            adapter.notifyDataSetChanged();

            final File selectedFile = file;
            // Parsing runs through BackgroundTaskRunner; showSaveMode is set as its callback and
            // shows the count, the save button and the dismissed dialog, even when no row was
            // read.
            BackgroundTaskRunner backgroundTaskRunner = new BackgroundTaskRunner(() -> importFile(selectedFile),getActivity());

            backgroundTaskRunner.setCallback(this::showSaveMode);

    }

    private void showSaveMode() {
        bottomTitle.setText(getString(R.string.numbers)+" : "+customers.size()+" "+getString(R.string.unit));

         adapter.notifyDataSetChanged();
        findViewById(R.id.fab).setOnClickListener(this::onSaveClick);
        ((TextView)findViewById(R.id.txtFab)).setText(R.string.ic_save);
        AppUtils.dismissDialog(loadingDialog);
    }

    /**
     * Returns without opening a picker when checkStoragePermission reports false. When the
     * device-specific pick action resolves, the chooser offers it and adds the generic GET_CONTENT
     * intent as an extra choice; otherwise it shows only the generic one. The result comes back
     * through onActivityResult under ActivitySetting.fileRequestCode.
     */
    public void pickFile(){
        if(!AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode))
            return;
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.addCategory(Intent.CATEGORY_OPENABLE);
        target.setType("*/*");

        Intent i = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        Intent intent ;
        if(getPackageManager().resolveActivity(i, 0) != null){
            intent = Intent.createChooser(i, getString(R.string.select_data_file));
            Intent[] intentArray =  {target};
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        }else{
            intent = Intent.createChooser(target, getString(R.string.select_data_file));
        }
        try {
            startActivityForResult(intent, ActivitySetting.fileRequestCode);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToastRes(R.string.no_application_found_to_select_file);
        }
    }

    private void onImportClickAgain(View view){
         pickFile();
    }

    /**
     * Builds the bottom sheet offered from the title bar; the edit row is hidden, so the only
     * action left is downloading the sample file.
     */
    void showAddSheet() {
        BottomSheetBuilder builder = new BottomSheetBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer,null);

        ((TextView)view.findViewById(R.id.txtFab)).setText(getText(R.string.ic_excel));

        TextView title = view.findViewById(R.id.title1);
        TextView icon = view.findViewById(R.id.icon1);
        title.setText(getString(R.string.expire_date_type));
        icon.setText(getString(R.string.ic_expire_date));

        view.findViewById(R.id.lyt_edit).setVisibility(View.GONE);

        TextView addItemFieldTxt = view.findViewById(R.id.txt1);
        TextView addItemFieldTxtIcon = view.findViewById(R.id.txtIcon1);
        addItemFieldTxt.setText(getString(R.string.download_sample_file));
        addItemFieldTxtIcon.setText(getString(R.string.download));

        view.findViewById(R.id.lyt_add_field).setOnClickListener(this::onDownloadSampleClick);

        builder.setStyle(2)
                .setContentView(view)
                .setHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        AppUtils.applyFontsRecursive((ViewGroup) view);

    }

    private void onDownloadSampleClick(View view) {
        downloadSampleFile();
    }



    /**
     * The response body is not parsed: openUrl treats it as a URL and opens it in a viewer. The
     * retry policy allows a 45-second timeout, one retry and a backoff multiplier of 1, so the
     * timeout stays the same on retry.
     */
    void downloadSampleFile(){

        final Dialog dialog = AppUtils.showWaitDialog(this);

        Request<String> postReq = new StringRequest(
                Request.Method.POST,
                "http://www.shopapp.example/app/supermarket/actions.php",

                response -> openUrl(dialog, response), error -> handleRequestError(dialog, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("charset", "utf-8");
                parameters.put("action", "getContactUs");
                parameters.put("key", "customerExcelFile");
                return parameters;
            }
        };
        postReq.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1f));

        G.getInstance().addToQueue(postReq, "");

        }

    /**
     * Dismisses the wait dialog after the error is shown, so a failed request does not leave the
     * spinner up.
     */
    private static void handleRequestError(Dialog dialog, VolleyError error) {
        AppUtils.showVolleyError(error);
        AppUtils.dismissDialog(dialog);
    }

    /**
     * ACTION_VIEW throws when no app can handle the parsed URI, for example when the response is
     * not a URL; that case ends in a generic error toast.
     */
    private void openUrl(Dialog dialog ,String url) {
        AppUtils.dismissDialog(dialog);

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            AppUtils.dismissDialog(dialog);
            AppUtils.showToastRes(R.string.error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the file-pick request is handled here; a cancelled pick returns silently, while OK
        // with no data or no URI shows an error.
        if(requestCode == ActivitySetting.fileRequestCode){
            if(resultCode == Activity.RESULT_OK){
                if(data == null){
                    AppUtils.showToastRes(R.string.error);
                    return ;
                }
                Uri uri = data.getData();
                if(uri != null) {
                    // The File is built from the URI path only as a first try; importExcel falls
                    // back to resolving the URI when that path does not exist.
                    File file = new File(uri.getPath());
                    importExcel(file,uri);
                }else
                    AppUtils.showToastRes(R.string.error_import_file);
            }
        }

    }

    // Doubles single quotes so text from the sheet stays inside its SQL string literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs on a background thread. Each customer becomes its own INSERT, with every value written
     * as a quoted literal, debt and timestamps included, and free text passed through
     * escapeQuotes. There is no transaction around the loop, so rows are written one by one in
     * list order.
     */
    void insertCustomers(){

        String query ;
        String userName = AccountManager.getUserName(getActivity());


        for(ExcelCustomer customer:customers){

            // One timestamp per customer keeps its insert date and last edit date equal.
            long now = System.currentTimeMillis();

            query = "INSERT INTO customer (customer_id , name " +
                    ", phone" +
                    ",address" +
                    ",buy" +
                    ",code_post" +
                    ",info" +
                    ",remove" +
                    ",is_send_to_server" +
                    ",in5ert_date" +
                    ",last_edit_date" +
                    ",insert_by_user" +
                    ",modify_by_user" +
                    ") VALUES (" +
                    RecordWriter.generateUniqueId("customer") +
                    ",'" + escapeQuotes(customer.name) +
                    "','" + escapeQuotes(customer.phone) +
                    "','" + escapeQuotes(customer.address) +
                    "','" + customer.debt +
                    "','" + escapeQuotes(customer.postalCode) +
                    "','" + escapeQuotes(customer.info) +

                    "','" + "0" +
                    "','" + "0" +
                    "','" + now +
                    "','" + now +
                    "','" + userName +
                    "','" + userName +
                    "')";

            G.getDatabase().execSQL(query);

            // Only a positive debt creates a customer_buy row. It is linked to the customer
            // through CustomerData.getLastCustomerId(), read right after the insert, and dated
            // with AppUtils.getPersianDateString and getCurrentTime.
            if(customer.debt > 0){
                ArrayList<NameValueItem> fieldAndValList = new ArrayList<>();
                fieldAndValList.add(new NameValueItem("customer_id", "" + CustomerData.getLastCustomerId()));
                fieldAndValList.add(new NameValueItem("name", "" + customer.name));
                fieldAndValList.add(new NameValueItem("buy", "" + customer.debt)); //bedehi
                fieldAndValList.add(new NameValueItem("customer_buy_date", "" + AppUtils.getPersianDateString()));
                fieldAndValList.add(new NameValueItem("customer_buy_time", "" + AppUtils.getCurrentTime()));
                fieldAndValList.add(new NameValueItem("is_send_to_server", "0"));
                fieldAndValList.add(new NameValueItem("info", getString(R.string.customer_last_debt)));
                fieldAndValList.add(new NameValueItem("insert_by_user", userName));
                fieldAndValList.add(new NameValueItem("modify_by_user", userName));
                RecordWriter.insertRecord("customer_buy",fieldAndValList, true);
            }
        }

        // Emptying the list lets onImportFinished show an empty list with a count of 0.
        runOnUiThread(() -> { customers.clear(); adapter.notifyDataSetChanged(); });

    }

    /**
     * The first press only shows the import warning and returns; later presses start saving.
     * importing drops presses made while a save is running, until onImportFinished clears it.
     */
    void onSaveClicked(){

        if(!alertShown){
            alertShown = true;
            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.attention)
                    , getString(R.string.import_customer_alert));
            return ;
        }

        if(importing)return;
        importing = true;

        loadingDialog = AppUtils.showWaitDialogWithText(this,false
                ,getString(R.string.please_wait));

        // The insert runs through BackgroundTaskRunner, with onImportFinished set as its callback.
        BackgroundTaskRunner backgroundTaskRunner = new BackgroundTaskRunner(this::insertCustomersTask,this);
        backgroundTaskRunner.setCallback(this::onImportFinished);
    }

    private void insertCustomersTask() {
         insertCustomers();
    }

    /**
     * Closes the wait dialog, turns the button back into a file picker and reports success; the
     * count shown is 0 because insertCustomers has already cleared the list.
     */
    private void onImportFinished() {
        AppUtils.dismissDialog(loadingDialog);
        findViewById(R.id.fab).setOnClickListener(this::onImportClickAgain);
        ((TextView)findViewById(R.id.txtFab)).setText(R.string.ic_import);
        adapter.notifyDataSetChanged();
        PopupDialogs.showMessageDialog(getActivity(), getString(R.string.prosess_succsess)
                , getString(R.string.import_customer_end));
        bottomTitle.setText(getString(R.string.numbers)+" : "+customers.size()+" "+getString(R.string.person));

        importing = false;
    }
}

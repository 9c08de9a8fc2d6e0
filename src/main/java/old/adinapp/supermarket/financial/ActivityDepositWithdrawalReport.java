/*
 * Shows the deposits into and withdrawals from one fund account, whose id comes from the
 * "fund_acc_id" intent extra, as a list with a running balance, and exports that list to PDF or
 * Excel. The period selector's actions set fromTime, toTime and periodType, then call
 * startLoading, which cancels the previous BackgroundTaskRunner, bumps loadGeneration and hands
 * loadReportRows to a new runner. loadReportRows reads both tables, turns each matching cursor row
 * into a ReportRow in pendingRows, sorts the rows, computes balances and posts the list into rows
 * on the UI thread. It posts only if no newer load has started. The adapter draws rows, and
 * buildExportRows flattens the same list for both exporters.
 */
package old.adinapp.supermarket.financial;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import deposit.DepositTable;

import app.account.AccountManager;
import app.fundacc.FundAccountHelper;
import app.invoice.ExcelRow;
import app.invoice.InvoiceExcelExporter;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;
import app.main.TablePdfExporter;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.pay.CustomerPay;
import old.adinapp.supermarket.seller.buy.SellerBuyStore;
import old.adinapp.supermarket.seller.pay.SellerPayDao;
import old.adinapp.supermarket.seller.seller.SellerDb;

import withdrawal.WithdrawalRepository;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;
import beltenor.custom_views.my_selector.MyCustomSelector;

/**
 * Acts as the date picker's listener for both date fields and as the click listener for the
 * download fab.
 */
public class ActivityDepositWithdrawalReport extends BaseSupermarketActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * A value of 0 means no account. startLoading then starts no load, and onRowClick opens
     * nothing.
     */
    long fundAccountId = 0;
    /**
     * The list the adapter draws and the exporters read. A finished load replaces its contents
     * only inside a UI-thread post.
     */
    ArrayList<ReportRow> rows = new ArrayList<>();
    MyRecyclerView recyclerView;
    DepositWithdrawalAdapter adapter;
    MyCustomSelector periodSelector;
    LinearLayout dateLayout;
    View fromLayout;
    View toLayout;
    TextView fromDateText;
    TextView toDateText;

    int lightColor;
    int whiteColor;
    /**
     * Holds one of the PERIOD_ constants. It starts at 0, which matches none of them, so the first
     * tap on any preset always loads. A later tap on the same preset returns early without
     * reloading.
     */
    int periodType;
    final int PERIOD_ALL = 1;
    final int PERIOD_TODAY = 2;
    final int PERIOD_LAST_WEEK = 3;
    final int PERIOD_LAST_MONTH = 4;
    final int PERIOD_CUSTOM = 5;

    /**
     * ROW_BALANCE marks the single opening-balance row, which has no amount of its own.
     */
    int ROW_DEPOSIT = 1;
    int ROW_WITHDRAWAL = 2;
    int ROW_BALANCE = 3;

    /**
     * Despite its name, this loads nothing. It empties the list, shows the date fields, zeroes
     * both bounds and sets PERIOD_CUSTOM, so the next load waits for both dates to be picked
     * through onDateSet.
     */
    private void selectAllPeriod() {
        if (taskRunner != null) {
            taskRunner.cancel();
        }
        // Any run still in progress compares its captured generation with this field, so bumping
        // it makes that run stop its loop and throw away its result.
        loadGeneration++;
        progressBar.setVisibility(View.GONE);
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.VISIBLE);
        fromTime = 0;
        toTime = 0;
        dateLayout.setVisibility(View.VISIBLE);
        periodType = PERIOD_CUSTOM;
    }

    /**
     * Covers the 30 days before today up to today. startLoading bumps the generation for this
     * path.
     */
    private void selectLastMonth() {
        if (periodType == PERIOD_LAST_MONTH) {
            return;
        }

        if (taskRunner != null) {
            taskRunner.cancel();
        }
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        // loadReportRows compares these bounds numerically, and inclusively, with the value parsed
        // from each row's date_time text.
        toTime = AppUtils.getPersianDateNumber();
        fromTime = AppUtils.subtractDaysFromPersianDate(AppUtils.getPersianDateString(), 30);
        periodType = PERIOD_LAST_MONTH;
        startLoading();
    }

    private void selectLastWeek() {
        if (periodType == PERIOD_LAST_WEEK) {
            return;
        }
        if (taskRunner != null) {
            taskRunner.cancel();
        }
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        toTime = AppUtils.getPersianDateNumber();
        fromTime = AppUtils.subtractDaysFromPersianDate(AppUtils.getPersianDateString(), 7);
        periodType = PERIOD_LAST_WEEK;
        startLoading();
    }

    /**
     * Both bounds are today, so only rows whose parsed date equals today pass the inclusive range
     * check.
     */
    private void selectToday() {
        if (periodType == PERIOD_TODAY) {
            return;
        }
        if (taskRunner != null) {
            taskRunner.cancel();
        }
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        fromTime = AppUtils.getPersianDateNumber();
        toTime = AppUtils.getPersianDateNumber();
        periodType = PERIOD_TODAY;
        startLoading();
    }

    /**
     * Zero bounds make isCustomRange false in loadReportRows, so every row that is not removed is
     * listed. PERIOD_ALL also skips the opening-balance row.
     */
    private void selectFromFirstToEnd() {
        if (periodType == PERIOD_ALL) {
            return;
        }
        if (taskRunner != null) {
            taskRunner.cancel();
        }
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        fromTime = 0;
        toTime = 0;
        periodType = PERIOD_ALL;
        startLoading();
    }

    /**
     * 0 means no bound. loadReportRows filters only when both values are positive.
     */
    long fromTime = 0;
    long toTime = 0;
    /**
     * Set by pickFromDate or pickToDate and read by onDateSet to decide which field gets the
     * picked date.
     */
    TextView activeDateView;
    /**
     * Created once in onCreate and never changed afterwards, so both pickers open on the day it
     * holds.
     */
    PersianCalendar calendar;

    /**
     * Opens the Persian date picker with this activity as its listener.
     */
    private void pickFromDate(View v) {
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this,
                calendar.getPersianYear(),
                calendar.getPersianMonth(),
                calendar.getPersianDay());
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
        // The target view is recorded so that the callback onDateSet writes the chosen date into the
        // matching field.
        activeDateView = fromDateText;
    }

    /**
     * Same as pickFromDate, but the picked date goes into the "to" field.
     */
    private void pickToDate(View v) {
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this
                , calendar.getPersianYear()
                , calendar.getPersianMonth(),
                calendar.getPersianDay());
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
        activeDateView = toDateText;
    }

    /**
     * The runner of the latest load. startLoading replaces it, and each preset selection cancels
     * it first.
     */
    BackgroundTaskRunner taskRunner;
    /**
     * Volatile because the background loop and the UI-thread post both read it while selection
     * methods on the UI thread write it.
     */
    volatile int loadGeneration;
    /**
     * Scratch list filled by addDepositRow and addWithdrawalRow during a load. It is never shown
     * directly.
     */
    ArrayList<ReportRow> pendingRows = new ArrayList<>();
    ProgressBar progressBar;

    /**
     * Set as the runner's completion callback in startLoading.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Writes the PDF into G.docDir under a timestamped name, with the account name in the title.
     * The popup is dismissed right away rather than after the callback, and onSuccess shows the
     * saved path.
     */
    private void exportPdf(Dialog dialog, View view) {
        final String fileName = G.docDir + "pdf_" + AppUtils.getPersianTimestamp() + ".pdf";
        TablePdfExporter.getInstance().export(
                this,
                buildExportRows(),
                fileName,
                getString(R.string.deposit_withdrawal_report) + " " + FundAccountHelper.getFundAccName(fundAccountId),
                true,
                new TablePdfExporter.ExportCallback() {
                    @Override
                    public void onSuccess(File file) {
                        PopupDialogs.showFileSavedPopup(getActivity(), fileName);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        AppUtils.showToast(getString(R.string.error_string));
                    }
                }
        );
        dialog.dismiss();
    }

    /**
     * Passes the rows and a timestamped file name with no directory to the column-selection
     * dialog, which takes over from there.
     */
    private void exportExcel(Dialog dialog, View view) {
        final String fileName = getString(R.string.report) + AppUtils.getPersianTimestamp() + ".xls";
        InvoiceExcelExporter.showColumnSelectionDialog(
                getActivity(),
                buildExportRows(),
                fileName,
                null
        );
        dialog.dismiss();
    }

    /**
     * Reads the cursor's current row, so it must run before the cursor moves on. The reason is
     * taken from the first positive link id, checked in the order deposit, seller buy, seller pay,
     * cost, cheque. If no link is positive, reason stays "" and the adapter hides it. For example,
     * seller_buy_id 12 whose seller has a name gives the seller-buy text followed by that name in
     * parentheses.
     */
    private void addWithdrawalRow(long id, Cursor cursor) {
        ReportRow item = new ReportRow();
        item.rowId = id;
        item.amount = AppUtils.getDoubleColumn(cursor, "price");
        item.dateText = AppUtils.getStringColumn(cursor, "date_time");
        // The digits of date_time parsed as one number form the sort key. Range filtering uses a
        // different parse of the same text.
        item.timestamp = AppUtils.parseDigitsLong(item.dateText);
        long depositId = AppUtils.getLongColumn(cursor, "deposit_id");
        long bySellerBuyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
        long bySellerPayId = AppUtils.getLongColumn(cursor, "seller_pay_id");
        long byCostId = AppUtils.getLongColumn(cursor, "cost_id");
        long byChequeId = AppUtils.getLongColumn(cursor, "cheque_id");

        if (depositId > 0) {
            item.reason = getString(R.string.deposit_to_account_or_fund);
        } else if (bySellerBuyId > 0) {
            item.reason = getString(R.string.withdrawal_to_seller_buy);
            String sellerName = SellerDb.getSellerName(SellerBuyStore.getBuySellerId(bySellerBuyId));
            if (sellerName != null && sellerName.length() > 0) {
                item.reason += " (" + sellerName + ")";
            }
        } else if (bySellerPayId > 0) {
            item.reason = getString(R.string.withdrawal_to_seller_pay);
            String sellerName = SellerDb.getSellerName(SellerPayDao.getSellerIdByPayId(bySellerPayId));
            if (sellerName != null && sellerName.length() > 0) {
                item.reason += " (" + sellerName + ")";
            }
        } else if (byCostId > 0) {
            item.reason = getString(R.string.withdrawal_to_cost);
        } else if (byChequeId > 0) {
            item.reason = getString(R.string.withdrawal_to_cheque);
        }

        item.info = AppUtils.getStringColumn(cursor, "info");
        item.rowType = ROW_WITHDRAWAL;
        pendingRows.add(item);
    }

    /**
     * Gives ascending order. Long.compare avoids the overflow that subtracting two longs could
     * cause.
     */
    private static int compareByTimestamp(ActivityDepositWithdrawalReport.ReportRow x, ActivityDepositWithdrawalReport.ReportRow y) {
        return Long.compare(x.timestamp, y.timestamp);
    }

    /**
     * Runs inside the final UI-thread post of loadReportRows, after rows has been replaced.
     */
    private void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Posted at the start of each load, before rows is changed.
     */
    private void notifyAdapterOnUi() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Same construction as addWithdrawalRow. The reason is taken from the first positive id among
     * withdrawal, customer buy and customer pay, with the customer name appended when it is not
     * empty.
     */
    private void addDepositRow(long id, Cursor cursor) {
        ReportRow item = new ReportRow();
        item.rowId = id;
        item.amount = AppUtils.getDoubleColumn(cursor, "price");
        item.dateText = AppUtils.getStringColumn(cursor, "date_time");
        item.timestamp = AppUtils.parseDigitsLong(item.dateText);
        long withdrawalId = AppUtils.getLongColumn(cursor, "withdrawal_id");
        long customerBuyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
        long customerPayId = AppUtils.getLongColumn(cursor, "customer_pay_id");

        if (withdrawalId > 0) {
            item.reason = getString(R.string.withdrawal_from_account_or_fund);
        } else if (customerBuyId > 0) {
            item.reason = getString(R.string.deposit_from_customer_buy);
            String customerName = CustomerData.getCustomerName(CustomerBuyDao.getCustomerId(customerBuyId));
            if (customerName != null && customerName.length() > 0) {
                item.reason += " (" + customerName + ")";
            }
        } else if (customerPayId > 0) {
            item.reason = getString(R.string.deposit_from_customer_pay);
            String customerName = CustomerData.getCustomerName(CustomerPay.getCustomerIdByPayId(customerPayId));
            if (customerName != null && customerName.length() > 0) {
                item.reason += " (" + customerName + ")";
            }
        }

        item.info = AppUtils.getStringColumn(cursor, "info");
        item.rowType = ROW_DEPOSIT;
        pendingRows.add(item);
    }

    /**
     * Runs only when both fields hold at least 5 characters. A reversed range shows a toast and
     * loads nothing, while equal dates are accepted as a one-day range.
     */
    void applyCustomRange() {
        if (fromDateText.getText().toString().length() < 5) {
            return;
        } else if (toDateText.getText().toString().length() < 5) {
            return;
        }
        // Both bounds are assigned before the order check, so a rejected range still leaves them
        // set until the next selection.
        fromTime = AppUtils.parseDigitsLong(fromDateText.getText().toString());
        toTime = AppUtils.parseDigitsLong(toDateText.getText().toString());

        if (toTime < fromTime) {
            AppUtils.showToastRes(R.string.start_date_befor_end_date_alert);
            return;
        }

        periodType = PERIOD_CUSTOM;
        startLoading();
    }

    /**
     * Builds a header of seven cells, then seven cells per row: type label, date, deposit amount,
     * withdrawal amount, balance, reason and info. The column that does not apply gets "0". For
     * example, a withdrawal of 250 becomes [withdrawal, date, "0", "250.0", balance, reason,
     * info].
     */
    ArrayList<ExcelRow> buildExportRows() {
        ArrayList<ExcelRow> rows = new ArrayList<>();
        ExcelRow headerRow = new ExcelRow();
        headerRow.cells.add(getString(R.string.row_type));
        headerRow.cells.add(getString(R.string.date_time));
        headerRow.cells.add(getString(R.string.deposit_amoung) + "\n (" + G.getCurrency() + ")");
        headerRow.cells.add(getString(R.string.widthrawal_amount) + "\n (" + G.getCurrency() + ")");
        headerRow.cells.add(getString(R.string.account_balance) + "\n (" + G.getCurrency() + ")");
        headerRow.cells.add(getString(R.string.atach_doc));
        headerRow.cells.add(getString(R.string.more_info));
        rows.add(headerRow);

        // The local list shadows the field here, so this.rows names the shown rows.
        for (ReportRow item : this.rows) {
            ExcelRow row = new ExcelRow();
            if (item.rowType == ROW_DEPOSIT) {
                row.cells.add(getString(R.string.deposit));
                row.cells.add("" + item.dateText);
                row.cells.add("" + item.amount);
                row.cells.add("0");
            }
            if (item.rowType == ROW_WITHDRAWAL) {
                row.cells.add(getString(R.string.withdrawal));
                row.cells.add("" + item.dateText);
                row.cells.add("0");
                row.cells.add("" + item.amount);
            }
            if (item.rowType == ROW_BALANCE) {
                row.cells.add(getString(R.string.balance_until_date));
                row.cells.add("" + item.dateText);
                row.cells.add("0");
                row.cells.add("0");
            }

            // For the opening row, this holds the balance carried in from before the period.
            row.cells.add("" + item.balance);
            row.cells.add("" + item.reason);
            row.cells.add("" + item.info);
            rows.add(row);
        }

        return rows;
    }

    /**
     * The progress bar is shown before the account check. Without an account, no runner is
     * created.
     */
    void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        Runnable task = null;
        if (fundAccountId > 0) {
            task = this::loadReportRows;
        }

        if (task == null) {
            return;
        }

        if (taskRunner != null) {
            taskRunner.cancel();
        }
        // The bump makes the old run's generation checks fail, so its rows are never posted.
        loadGeneration++;

        taskRunner = new BackgroundTaskRunner(task, getActivity());
        taskRunner.setCallback(this::hideProgress);
    }

    /**
     * Refuses to open when the list is empty. Otherwise it builds a titled popup with one PDF
     * entry and one Excel entry, each inflated from the same single-item layout.
     */
    void showExportDialog() {
        if (rows != null && rows.size() == 0) {
            AppUtils.showToastRes(R.string.list_empty);
            return;
        }
        LayoutInflater inflater = this.getLayoutInflater();
        final Dialog popupDialog = new Dialog(this);
        popupDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View popupView = inflater.inflate(R.layout.popup, null);
        popupDialog.setContentView(popupView);
        popupDialog.setCanceledOnTouchOutside(true);
        // Avoids showing a window for an activity that is already closing.
        if (!isFinishing()) {
            popupDialog.show();
        }
        View lytSelect = popupView.findViewById(R.id.lytSellect);
        lytSelect.setVisibility(View.GONE);

        TextView txtTitle = (TextView) popupView.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.report));
        TextView desc = (TextView) popupView.findViewById(R.id.txtDesc);
        desc.setText(getString(R.string.report_deposit_withdrawal_desc));

        LinearLayout lytAll = (LinearLayout) popupView.findViewById(R.id.lytAll);

        View v = getLayoutInflater().inflate(R.layout.popup_list_single, null);
        TextView txt = (TextView) v.findViewById(R.id.txt);
        txt.setText(getText(R.string.pdf));
        TextView txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        txtIcon.setText(getText(R.string.ic_pdf));
        lytAll.addView(v);
        View pdfView = v;

        v = getLayoutInflater().inflate(R.layout.popup_list_single, null);
        txt = (TextView) v.findViewById(R.id.txt);
        txt.setText(getText(R.string.excel));
        txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        txtIcon.setText(getText(R.string.ic_excel));
        lytAll.addView(v);

        // At this point v is the Excel entry, and pdfView still holds the first inflated entry.
        v.setOnClickListener(v2 -> exportExcel(popupDialog, v2));
        pdfView.setOnClickListener(v2 -> exportPdf(popupDialog, v2));

        AppUtils.applyFontsRecursive((ViewGroup) popupView);
    }

    /**
     * Synchronized so that two runners cannot build pendingRows at the same time. The generation
     * captured on the next line identifies this run for every later check.
     */
    synchronized void loadReportRows() {
        int generation = loadGeneration;
        boolean isCustomRange = false;
        // Today, last week, last month and a custom range all set both bounds above 0, so all of
        // them are filtered here.
        if (fromTime > 0 && toTime > 0) {
            isCustomRange = true;
        }

        // The rows are built into a fresh list here, because this runs on a background task and a
        // reload must not append to rows from an earlier run.
        pendingRows = new ArrayList<>();
        runOnUiThread(this::notifyAdapterOnUi);
        title = getString(R.string.report) + " '" + FundAccountHelper.getFundAccName(fundAccountId) + "'";

        double balance = 0;
        // opening balance row for every period except "from first to end"
        ReportRow firstItem = null;
        // Starts from the balance accumulated before fromTime and records it as a ROW_BALANCE row.
        // The first load from onCreate comes here with periodType 0 and fromTime 0.
        if (periodType != PERIOD_ALL) {
            balance = FundAccountHelper.getBalanceBefore(fundAccountId, fromTime);
            firstItem = new ReportRow();
            firstItem.rowId = 0;
            firstItem.balance = balance;
            firstItem.dateText = AppUtils.formatCompactDate(fromTime);
            firstItem.rowType = ROW_BALANCE;
            pendingRows.add(firstItem);
        }

        // The account id is a long, so concatenating it into the SQL yields only digits. Removed
        // rows are excluded.
        Cursor cursor = G.getDatabase().rawQuery(
                "SELECT * FROM  deposit WHERE remove = 0 AND fund_acc_id = " + fundAccountId, null);


        while (cursor.moveToNext()) {
            // Stops reading as soon as a newer load has started.
            if (generation != loadGeneration) {
                break;
            }
            long id = AppUtils.getLongColumn(cursor, "deposit_id");
            // Rows whose deposit_id reads as 0 are skipped.
            if (id == 0) {
                continue;
            }
            String dateText = AppUtils.getStringColumn(cursor, "date_time");
            // The text before the first dash is parsed as a number and compared inclusively. For
            // example, with bounds 100 and 200, a dateL of 200 is kept and 201 is dropped.
            long dateL = AppUtils.parseLongBeforeDash(dateText);
            // The runnable runs synchronously inside this iteration, so it reads the cursor row it
            // was created for.
            Runnable taskRunnable = () -> {
                addDepositRow(id, cursor);
            };
            if (isCustomRange && toTime >= dateL && fromTime <= dateL) {
                taskRunnable.run();
            } else if (!isCustomRange) {
                taskRunnable.run();
            }
        }

        // The deposit cursor is closed before the withdrawal query opens a second one.
        cursor.close();
        Cursor withdrawalCursor = G.getDatabase().rawQuery(
                "SELECT * FROM  withdrawal WHERE remove = 0 AND fund_acc_id = " + fundAccountId, null);


        while (withdrawalCursor.moveToNext()) {
            if (generation != loadGeneration) {
                break;
            }
            long id = AppUtils.getLongColumn(withdrawalCursor, "withdrawal_id");
            if (id == 0) {
                continue;
            }
            String dateText = AppUtils.getStringColumn(withdrawalCursor, "date_time");
            long dateL = AppUtils.parseLongBeforeDash(dateText);
            Runnable taskRunnable = () -> {
                addWithdrawalRow(id, withdrawalCursor);
            };
            if (isCustomRange && toTime >= dateL && fromTime <= dateL) {
                taskRunnable.run();
            } else if (!isCustomRange) {
                taskRunnable.run();
            }
        }

        withdrawalCursor.close();

        // Collections.sort is stable, so rows with equal timestamps keep deposits before
        // withdrawals, in the order they were read. The opening row's timestamp stays 0.
        Collections.sort(pendingRows, (x, y) -> compareByTimestamp(x, y));

        // keep the opening balance row at the top
        if (firstItem != null) {
            // Moves the opening row to index 0 if sorting placed it anywhere else.
            Collections.swap(pendingRows, pendingRows.indexOf(firstItem), 0);
        }

        // Balance rows leave the running total unchanged. For example, opening 1000, then a
        // deposit of 500 gives 1500, and a withdrawal of 200 after it gives 1300.
        for (ReportRow item : pendingRows) {
            if (item.rowType == ROW_DEPOSIT) {
                balance = AppUtils.addDecimals(balance, item.amount);
                item.balance = balance;
            } else if (item.rowType == ROW_WITHDRAWAL) {
                balance = AppUtils.addDecimals(balance, -item.amount);
                item.balance = balance;
            }
        }
        // Captured in a local because a later run may reassign pendingRows before this post
        // executes.
        ArrayList<ReportRow> result = pendingRows;
        runOnUiThread(() -> {
            // Only the newest load may replace rows, and it does so on the UI thread, so the
            // adapter never sees a list that is half filled.
            if (generation == loadGeneration) {
                rows.clear();
                rows.addAll(result);
                notifyAdapter();
            }
        });
    }

    /**
     * Writes the date into whichever field opened the picker, then tries to load once both fields
     * hold text. applyCustomRange applies the stricter length check.
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, String date) {
        if (activeDateView != null) {
            activeDateView.setText(date);
        }
        if (fromDateText != null && fromDateText.getText().toString().length() > 1
                && toDateText != null && toDateText.getText().toString().length() > 1) {
            applyCustomRange();
        }
    }

    /**
     * Only the fab is routed here. It opens the export popup.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab) {
            showExportDialog();
        }
    }

    /**
     * Finds the views and reads the account id, then closes early for a marketer without
     * permission to view financial data. After that it wires the adapter, the period items and the
     * date fields, and finally starts an unfiltered load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_pay_report);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        dateLayout = (LinearLayout) findViewById(R.id.lytDate);
        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);

        fundAccountId = getIntent().getLongExtra("fund_acc_id", 0);

        calendar = new PersianCalendar();

        TextView txtFab = ((TextView) findViewById(R.id.txtFab));
        txtFab.setText(R.string.download);

        findViewById(R.id.fab).setOnClickListener(this);
        findViewById(R.id.txtRight).setVisibility(View.GONE);

        lightColor = ContextCompat.getColor(this, R.color.lightColor);
        whiteColor = ContextCompat.getColor(this, R.color.white);

        // This check comes before the adapter is created, and returning here skips every later
        // setup step.
        if (AccountManager.isMarketer(getActivity())
                && PermissionFlags.getPermissionState(PermissionFlags.VIEW_FINANCIAL) == PermissionFlags.DENIED) {

            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        adapter = new DepositWithdrawalAdapter();
        recyclerView.setAdapter(adapter);


        periodSelector = (MyCustomSelector) findViewById(R.id.my_custom_seletor);

        // Each item's action is one of the select methods above, which reset the list and reload.
        periodSelector.addItem(getString(R.string.period)).setAction(this::selectAllPeriod);

        periodSelector.addItem(getString(R.string.last_mouth)).setAction(this::selectLastMonth);

        periodSelector.addItem(getString(R.string.last_week)).setAction(this::selectLastWeek);

        periodSelector.addItem(getString(R.string.today)).setAction(this::selectToday);

        periodSelector.addItem(getString(R.string.from_first_to_end)).setAction(this::selectFromFirstToEnd);

        periodSelector.setSelectionLast(false);

        fromLayout = findViewById(R.id.from);
        fromDateText = (TextView) fromLayout.findViewById(R.id.edt);
        fromDateText.setTextIsSelectable(false);
        ((TextView) fromLayout.findViewById(R.id.txtDesc)).setText(getString(R.string.from_date));
        fromLayout.setOnClickListener(this::pickFromDate);

        toLayout = findViewById(R.id.to);
        toDateText = (TextView) toLayout.findViewById(R.id.edt);
        toDateText.setTextIsSelectable(false);
        ((TextView) toLayout.findViewById(R.id.txtDesc)).setText(getString(R.string.to_date));
        toLayout.setOnClickListener(this::pickToDate);

        // Bounds are 0 and periodType is 0 here, so every row is listed below an opening row from
        // getBalanceBefore with bound 0.
        startLoading();
    }

    /**
     * amount is stored without a sign, and rowType decides whether it adds to or subtracts from
     * the balance. balance is the total after this row, and timestamp is used only as the sort
     * key.
     */
    static class ReportRow {
        long rowId;
        double amount;
        double balance;
        String dateText;
        long timestamp;
        String reason = "";
        String info = "";
        int rowType = 0;
    }


    /**
     * Reads the activity's rows field directly, so a change to that list shows only after a notify
     * call.
     */
    public class DepositWithdrawalAdapter extends RecyclerView.Adapter<DepositWithdrawalAdapter.ReportViewHolder> {

        /**
         * Opens the detail screen of the deposit or withdrawal by its id. Balance rows do nothing
         * when tapped.
         */
        private void onRowClick(ActivityDepositWithdrawalReport.ReportRow row, View view) {
            if (fundAccountId > 0) {
                if (row.rowType == ROW_DEPOSIT) {
                    DepositTable.openDepositView(getActivity(), row.rowId);
                } else if (row.rowType == ROW_WITHDRAWAL) {
                    WithdrawalRepository.openWithdrawalView(getActivity(), row.rowId);
                }
            }
        }

        @Override
        public void onBindViewHolder(DepositWithdrawalAdapter.ReportViewHolder holder, int position) {
            ReportRow row = rows.get(position);

            holder.dateView.setText(Html.fromHtml(row.dateText));
            if (row.rowType == ROW_DEPOSIT) {
                holder.titleView.setText(getString(R.string.deposit));
                holder.priceView.setVisibility(View.VISIBLE);
            } else if (row.rowType == ROW_WITHDRAWAL) {
                holder.titleView.setText(getString(R.string.withdrawal));
                holder.priceView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setText(getString(R.string.balance));
                holder.priceView.setVisibility(View.GONE);
            }

            if (row.reason != null && row.reason.length() > 0) {
                holder.reasonView.setVisibility(View.VISIBLE);
                holder.reasonView.setText(row.reason);
            } else {
                holder.reasonView.setVisibility(View.GONE);
            }

            // Built for every row, including balance rows, where priceView has just been hidden.
            holder.priceView.setText(Html.fromHtml(getString(R.string.amount) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(row.amount)) + " " + G.getCurrency()));

            holder.balanceView.setText(Html.fromHtml(getString(R.string.balance) + " : " + AppUtils.formatMoneyHtml(row.balance) + " " + G.getCurrency()));

            // Set on every bind so that a recycled holder opens the row it currently shows.
            holder.rootLayout.setOnClickListener(v -> {
                onRowClick(row, v);
            });

            if (holder.reasonView.getVisibility() == View.VISIBLE) {
                holder.reasonView.setBackgroundResource(R.drawable.transparent_rounded_shadow);
                // Clearing these matters because a recycled holder may still carry the shadow from
                // a row without a reason.
                holder.priceView.setBackgroundResource(0);
                holder.balanceView.setBackgroundResource(0);
            } else {
                holder.balanceView.setBackgroundResource(R.drawable.transparent_rounded_shadow);
            }
        }

        @Override
        public DepositWithdrawalAdapter.ReportViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // Inflates against the parent without attaching, which RecyclerView requires.
            View v = LayoutInflater.from(ActivityDepositWithdrawalReport.this).inflate(R.layout.deposit_withdrawal_report_single, parent, false);
            return new DepositWithdrawalAdapter.ReportViewHolder(v);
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
         * Looks up the row views once per holder so that binding does no findViewById calls.
         */
        class ReportViewHolder extends RecyclerView.ViewHolder {

            TextView priceView;
            TextView reasonView;
            TextView balanceView;
            TextView dateView;
            TextView titleView;
            TextView imageView;
            LinearLayout rootLayout;

            ReportViewHolder(View v) {
                super(v);
                rootLayout = (LinearLayout) v.findViewById(R.id.lytRoot);

                priceView = (TextView) v.findViewById(R.id.txtPrice);
                reasonView = (TextView) v.findViewById(R.id.txtReason);
                balanceView = (TextView) v.findViewById(R.id.txtBalance);
                dateView = (TextView) v.findViewById(R.id.txtDate);
                titleView = (TextView) v.findViewById(R.id.txtTitle);
                imageView = (TextView) v.findViewById(R.id.txtImg);

                // Fonts are applied once when the holder is created, not on each bind.
                AppUtils.applyFontsRecursive(rootLayout);
            }
        }
    }
}

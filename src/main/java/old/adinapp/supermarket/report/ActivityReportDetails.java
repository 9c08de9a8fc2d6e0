/*
 * Collects cost records for a report screen, either as formatted on-screen entries or as rows for
 * a spreadsheet export. addCostRow picks the path from exportToExcel: export rows go to
 * exportRows, and display entries go to costEntries. refreshList then dismisses the loading
 * dialog, redraws the adapter and reveals the layout. The comparators all order entries by code,
 * largest first.
 */
package old.adinapp.supermarket.report;

import android.app.Dialog;
import android.view.View;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cost.ActivityViewCost;

import app.main.BaseSupermarketActivity;
import beltenor.custom_views.MyRecyclerView;
import beltenor.AppUtils;

import invoice.ExcelRow;

public class ActivityReportDetails extends BaseSupermarketActivity {
    DetailsAdapter adapter;
    MyRecyclerView recyclerView;
    String query;
    long rangeStart, endDate, customerId, productId;
    ArrayList<ExcelRow> exportRows;
    boolean hasData;

    /**
     * One on-screen row. title, amountText and dateText hold label text with HTML-bolded values,
     * and addCostRow sets the navigation fields (idPrefix, targetClass, idKey, actionLabel)
     * together.
     */
    static class CostEntry {
        long id, code, date;
        String idPrefix, iconPath;
        Class targetClass;
        String idKey;
        String actionLabel;
        String title = "", amountText = "", dateText = "", description3 = "";
    }

    /**
     * separator is placed between the from-date and to-date parts of dateText.
     */
    String sortOrder = "DESC", separator = "  |  ";
    ArrayList<CostEntry> costEntries = new ArrayList<>();

    static class ExtraColumn {
        String title, column;
    }

    /**
     * exportToExcel decides which list addCostRow fills; the other list is left untouched.
     */
    boolean exportToExcel = false, allCustomers = true, allProducts = true;
    Dialog loadingDialog;
    ArrayList<ExtraColumn> columns = new ArrayList<>();


    /**
     * Passes the query straight on to buildReport.
     */
    private void showMessage(String query) {
        buildReport(query);
    }

    /**
     * Closes the loading dialog before redrawing, so the list is revealed only after the dialog is
     * gone.
     */
    private void refreshList() {
        AppUtils.dismissDialog(loadingDialog);
        adapter.notifyDataSetChanged();
        findViewById(R.id.lyt).setVisibility(View.VISIBLE);
    }


    /**
     * Orders by code, descending: with codes 5 and 9 it returns a positive value, so 9 sorts
     * before 5.
     */
    private static int sortByCount(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByAmount(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByTotal(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByDate(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByCategory(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByBranch(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByItem(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByVendor(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByPeriod(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByStatus(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByTitle(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByGroup(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    private static int sortByRank(CostEntry o1, CostEntry o2) {
        return Long.compare(o2.code, o1.code);
    }

    void addCostRow(long id, String name, double amount, String fromDate, String toDate, String saveDate, String branch) {
        // exportRows must already be non-null here, because it is never created in this class.
        // Each row gets six cells in a fixed order: name, amount, fromDate, toDate, saveDate,
        // branch.
        if (exportToExcel) {
            ExcelRow row = new ExcelRow();
            row.cells.add(name);
            row.cells.add("" + AppUtils.formatDouble(amount));
            row.cells.add(fromDate);
            row.cells.add("" + toDate);
            row.cells.add("" + saveDate);
            row.cells.add("" + branch);
            exportRows.add(row);
        } else {
            CostEntry entry = new CostEntry();
            entry.id = id;
            entry.title = getString(R.string.cost_title) + " : " + AppUtils.boldHtml(name);
            // Formats the amount with G's decimal format and appends the currency name.
            entry.amountText = getString(R.string.amount) + " : " + AppUtils.boldHtml(G.getDecimalFormat().format(amount) + " " + G.getCurrencyName());
            // Only when both dates are empty does the entry show the save date. If just one is
            // empty, the range form is still used with one blank side. fromDate and toDate must be
            // non-null on this path.
            if (fromDate.length() == 0 && toDate.length() == 0)
                entry.dateText = getString(R.string.save_date) + " : " + AppUtils.boldHtml(saveDate);
            else
                entry.dateText = getString(R.string.from_date) + " : " + AppUtils.boldHtml(fromDate) + separator + getString(R.string.to_date) + " : " + AppUtils.boldHtml(toDate);
            entry.idPrefix = "cost_";
            entry.iconPath = G.getIconPath();
            entry.targetClass = ActivityViewCost.class;
            entry.idKey = "cost_id";
            entry.actionLabel = getString(R.string.ic_costs);
            costEntries.add(entry);
        }
    }

    public ArrayList<Long> selectedIds, excludedIds;

}

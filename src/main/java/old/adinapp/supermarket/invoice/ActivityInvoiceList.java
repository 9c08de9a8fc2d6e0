/*
 * Loads every saved invoice with a non-empty name from the database, newest id first, into the
 * `invoices` list and shows it in a RecyclerView through `InvoiceAdapter`. Tapping a row opens
 * `ActivityAddInvoiceInfo` for that invoice's id. A long press or the row's menu opens a bottom
 * sheet with rename and delete actions, and each action opens its own dialog. Confirming a dialog
 * writes the change through `InvoiceJson`, updates the same `Invoice` object or list in memory,
 * and then refreshes the adapter, so the database is not queried again.
 */
package old.adinapp.supermarket.invoice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import invoicedb.InvoiceJson;

import app.main.BaseSupermarketActivity;

import bottomsheet.BottomSheetBuilder;

import beltenor.AppUtils;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyRecyclerView;

public class ActivityInvoiceList extends BaseSupermarketActivity
{
    /**
     * One list row: `id` is the database key used to open, rename and delete the invoice, while
     * `name` and `date` are only displayed.
     */
    static class Invoice
    {
        int id = 0;
        String name = "";
        String date = "";
    }

    MyRecyclerView recyclerView;

    InvoiceAdapter adapter;

    /**
     * Backing data for the adapter, filled once in `onCreate` and then changed in place by
     * `saveInvoiceName` and `deleteInvoice`, each followed by `notifyDataSetChanged`.
     */
    ArrayList<Invoice> invoices = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        // `title` is not declared here, so it is inherited from `BaseSupermarketActivity`.
        title = getString(R.string.factors_list);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new InvoiceAdapter();
        // The adapter is attached while `invoices` is still empty; it reads the list through
        // `getItemCount` and `onBindViewHolder`, so the rows loaded below appear only after the
        // notify at the end.
        recyclerView.setAdapter(adapter);
        // The descending `invoice_id` order is kept in `invoices`, so list position 0 is the
        // invoice with the highest id.
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM  invoice ORDER BY invoice_id DESC", null);
        while (cursor.moveToNext())
        {
            Invoice item = new Invoice();
            item.name = AppUtils.getStringColumn(cursor, "invoice_name");
            // invoices without a name are not listed
            if (item.name.length() == 0)
                continue;
            item.id = AppUtils.getIntColumn(cursor, "invoice_id");
            item.date = AppUtils.getStringColumn(cursor, "date");
            invoices.add(item);
        }
        cursor.close();
        // Required because rows were added after the adapter was attached; without it the list
        // would stay empty.
        adapter.notifyDataSetChanged();
    }

    public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder>
    {
        /**
         * The `txtImg` label and the visible menu are the same for every row, so they are set once
         * per holder here rather than on each bind.
         */
        class InvoiceViewHolder extends RecyclerView.ViewHolder
        {
            LinearLayout root;
            TextView title, date, menu;

            InvoiceViewHolder(View itemView)
            {
                super(itemView);
                root = itemView.findViewById(R.id.lytRoot);
                title = itemView.findViewById(R.id.txtTitle);
                date = itemView.findViewById(R.id.txtDate);
                menu = itemView.findViewById(R.id.txtMenu);
                TextView txtImg = itemView.findViewById(R.id.txtImg);
                txtImg.setText(getActivity().getString(R.string.invoice));
                menu.setVisibility(View.VISIBLE);
                AppUtils.applyFontsRecursive(root);
            }
        }

        @Override
        public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(ActivityInvoiceList.this).inflate(R.layout.single_last_change, parent, false);
            return new InvoiceViewHolder(v);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(InvoiceViewHolder holder, int position)
        {
            // The listeners capture this exact `Invoice` object, so later rename and delete calls
            // act on it directly and not on a position that may have shifted.
            final Invoice item = invoices.get(position);
            holder.title.setText(item.name);
            holder.date.setText(item.date);

            // Listeners are set again on every bind because holders are recycled and would
            // otherwise keep a previous row's invoice.
            holder.root.setOnClickListener((v) -> openInvoice(item, v));
            holder.root.setOnLongClickListener((v) -> onInvoiceLongClick(item, v));
            holder.menu.setOnClickListener((v) -> onInvoiceMenuClick(item, v));
        }

        private void openInvoice(Invoice item, View v)
        {
            // Passes only the database id under the key `invoice_id`; the name and date are not
            // sent.
            Intent intent = new Intent(getActivity(), ActivityAddInvoiceInfo.class);
            intent.putExtra("invoice_id", item.id);
            startActivity(intent);
        }

        private boolean onInvoiceLongClick(Invoice item, View v)
        {
            showOptionsSheet(item);
            // Returning true consumes the long press, so the normal click that opens the invoice
            // is not also fired.
            return true;
        }

        private void onInvoiceMenuClick(Invoice item, View v)
        {
            showOptionsSheet(item);
        }



        @Override
        public int getItemCount()
        {
            return invoices.size();
        }

        @Override
        public void onAttachedToRecyclerView( RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }

    /**
     * Reuses the `bottom_sheet_add_customer` layout and relabels its two rows: `lyt_edit` becomes
     * rename and `lyt_add_field` becomes delete. Both actions open their dialog first and then
     * dismiss the sheet.
     */
    void showOptionsSheet(Invoice invoice)
    {
        BottomSheetBuilder builder = new BottomSheetBuilder(ActivityInvoiceList.this);
        @SuppressLint("InflateParams")
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        ((TextView)sheetView.findViewById(R.id.txtFab)).setText(getText(R.string.invoice));
        TextView txt1 = sheetView.findViewById(R.id.txt1);
        TextView txtIcon1 = sheetView.findViewById(R.id.txtIcon1);
        txt1.setText(getString(R.string.delete_invoice));
        txtIcon1.setText(getString(R.string.recycle_bin));
        TextView title1 = sheetView.findViewById(R.id.title1);
        TextView icon1 = sheetView.findViewById(R.id.icon1);
        title1.setText(getString(R.string.edit_invoice_name));
        icon1.setText(getString(R.string.ic_edit));
        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(v -> showRenameDialogFromSheet(invoice, builder, v));
        sheetView.findViewById(R.id.lyt_add_field).setOnClickListener(v -> showDeleteDialogFromSheet(invoice, builder, v));
        // The sheet animates in and out over 200 ms each way and wraps its height to the content.
        builder.setStyle(2)
                .setContentView(sheetView)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();
        AppUtils.applyFontsRecursive((ViewGroup) sheetView);
    }

    /**
     * Shows a name-entry dialog seeded with the invoice's current name; the change is saved only
     * when the user presses `txtYes`, which calls `saveInvoiceName`.
     */
    void showRenameDialog(Invoice invoice)
    {
        LayoutInflater inflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.popup_edittext, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is not shown if the activity is finishing, but its views are still filled in
        // below either way.
        if (!isFinishing()) dialog.show();

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtYes = view.findViewById(R.id.txtYes);
        MyCustomEditText edittext = view.findViewById(R.id.myEditText);
        txtTitle.setVisibility(View.VISIBLE);
        txtDesc.setVisibility(View.VISIBLE);
        txtTitle.setText(R.string.save_invoice);
        txtDesc.setText(R.string.save_invoice_desc);
        txtYes.setText(R.string.save_invoice);
        edittext.setHintAndDescText(getString(R.string.invoice_name));
        edittext.getEditText().append(invoice.name);
        txtYes.setOnClickListener((v) -> saveInvoiceName(edittext, invoice, dialog, v));
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void saveInvoiceName(MyCustomEditText edittext, Invoice invoice, Dialog dialog, View v)
    {
        String name = edittext.getText();
        // Only a zero length is rejected, and the dialog stays open so the user can retry; a name
        // made only of spaces passes this check.
        if (name.length() == 0)
        {
            AppUtils.showToast(getString(R.string.lenght_zero));
            return;
        }
        InvoiceJson.rename(invoice.id, name);
        // Updates the object that is already in `invoices`, so the refreshed row shows the new
        // name without reading the database again.
        invoice.name = name;
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    private void showRenameDialogFromSheet(Invoice invoice, BottomSheetBuilder builder, View v)
    {
        showRenameDialog(invoice);
        builder.dismiss();
    }

    /**
     * Confirmation dialog: `txtYes` deletes the invoice through `deleteInvoice`, while `txtNo` or
     * a touch outside only closes it.
     */
    void showDeleteDialog(Invoice invoice)
    {
        LayoutInflater inflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) dialog.show();

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtYes = view.findViewById(R.id.txtYes);
        TextView txtNo = view.findViewById(R.id.txtNo);
        txtTitle.setText(R.string.delete_invoice);
        txtDesc.setText(R.string.delete_invoice_desc);
        txtYes.setText(R.string.yes);
        txtNo.setText(R.string.cansel);
        txtYes.setOnClickListener((v) -> deleteInvoice(invoice, dialog, v));
        txtNo.setOnClickListener((v) -> cancelDialog(dialog, v));
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void deleteInvoice(Invoice invoice, Dialog dialog, View v)
    {
        InvoiceJson.delete(invoice.id);
        AppUtils.showToast(getString(R.string.invoice_delete_succsessful));
        // `remove(Object)` matches by `equals`, which `Invoice` does not override, so it removes
        // the same object that was bound to the row.
        invoices.remove(invoice);
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    /**
     * Static because it only closes the dialog passed to it and touches no activity state.
     */
    private static void cancelDialog(Dialog dialog, View v)
    {
        dialog.dismiss();
    }

    private void showDeleteDialogFromSheet(Invoice invoice, BottomSheetBuilder builder, View v)
    {
        showDeleteDialog(invoice);
        builder.dismiss();
    }
}

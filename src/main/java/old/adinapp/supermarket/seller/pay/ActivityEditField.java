/*
 * Screen for renaming or hiding the custom columns of the seller_pay table, whose labels are
 * stored in the row with id 0. onCreate lists each column that is neither part of
 * SellerPayDao.buildColumns nor hidden, with one editable row per column. A row's delete button
 * only drops it from fieldEntries, while its recycle-bin button hides the column through
 * HiddenColumnsTable after a confirmation. Saving checks that no label is empty and writes all
 * remaining labels to row 0 in one UPDATE. The static InputFieldBuilder.userTyping flag decides
 * whether leaving the screen asks to save first.
 */
package old.adinapp.supermarket.seller.pay;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import app.main.BaseSupermarketActivity;
import app.main.InputFieldBuilder;

import app.localdb.HiddenColumnsTable;

import beltenor.AppUtils;

import static beltenor.AppUtils.getStringColumn;

public class ActivityEditField extends BaseSupermarketActivity {

    /** Holds a field's column name, its current value, and a reference to its EditText view. */
    static class FieldEntry {
        String    columnName;
        String    value;
        EditText editText;
    }

    InputFieldBuilder changeTracker;
    /**
     * Entries still on screen; saveFields writes exactly these. removedEntries collects the ones
     * taken off with the delete button.
     */
    ArrayList<FieldEntry> fieldEntries = new ArrayList<>();
    ArrayList<FieldEntry> removedEntries = new ArrayList<>();

    LinearLayout container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        title = getString(R.string.pay_to_seller_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);

        container = findViewById(R.id.lytAll);
        changeTracker = new InputFieldBuilder();

        findViewById(R.id.txtSave).setOnClickListener(v -> onSaveClicked(v));

        fieldEntries.clear();
        removedEntries.clear();

        // Build the set of known column names defined in code — these are not "customizable fields"
        ArrayList<String> coreColumnNames = new ArrayList<>();
        // Built-in columns are collected so that only columns outside this list are shown for
        // editing.
        for (SellerPayDao.ColumnDef col : SellerPayDao.buildColumns()) {
            coreColumnNames.add(col.name);
        }

        // Only the id-0 label row is read, and its values are the labels being edited. If that row
        // is missing, the loop never runs and the screen stays empty.
        String row = "SELECT * FROM seller_pay WHERE id = 0;";
        Cursor cursor = G.getDatabase().rawQuery(row, null);
        String[] columnNames = cursor.getColumnNames();

        while (cursor.moveToNext()) {
            for (String columnName : columnNames) {
                if (coreColumnNames.contains(columnName)) continue;
                // Columns hidden earlier with the recycle-bin button are left out.
                if(HiddenColumnsTable.loadHiddenColumns().contains(columnName)){
                    continue;
                }

                String value = getStringColumn(cursor, columnName);

                View view = getLayoutInflater().inflate(R.layout.field_single, null);

                EditText editText = view.findViewById(R.id.edt);
                TextView txtDesc = view.findViewById(R.id.txtDesc);
                TextView txtBtn1 = view.findViewById(R.id.txtDelet);

                InputFieldBuilder inputFieldBuilder = new InputFieldBuilder();
                inputFieldBuilder.bindView(this, view);
                // The current label fills both the text and the hint, so the old name stays
                // visible as the hint when the field is cleared.
                editText.setText("" + value);
                editText.setHint("" + value);
                txtDesc.setHint("" + value);

                FieldEntry entry = new FieldEntry();
                entry.columnName = columnName;
                entry.value      = value;
                entry.editText   = editText;
                fieldEntries.add(entry);

                // The delete button takes the row off the screen, drops it from fieldEntries
                // and adds it to removedEntries, so saveFields no longer writes it.
                txtBtn1.setOnClickListener(v->onRemoveClicked(entry,view,v));

                TextView txtBtn2 = view.findViewById(R.id.txtBtn2);
                txtBtn2.setVisibility(View.VISIBLE);
                txtBtn2.setText(getText(R.string.recycle_bin));
                // The recycle-bin button asks for confirmation before hiding the column.
                txtBtn2.setOnClickListener(v -> {
                    onRemoveFromViewClicked(view,columnName,v);
                });

                container.addView(view);
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The on-screen back button follows the same rule as the system back key.
        findViewById(R.id.txtBack).setOnClickListener(v-> showHelp(v));
    }


    private void showHelp(View v) {
        // Unsaved changes, signalled by the shared userTyping flag, lead to the save prompt.
        // Otherwise the screen just closes.
        if (InputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (InputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void onSaveClicked(View v) {
        showSaveDialog();
    }

    private void onRemoveClicked(FieldEntry entry, View view, View v) {
        // Setting userTyping makes leaving the screen prompt for a save even when no text was
        // typed.
        InputFieldBuilder.userTyping = true;
        removedEntries.add(entry);
        fieldEntries.remove(entry);
        container.removeView(view);
    }

    private void onRemoveFromViewClicked(View fieldRow, String fieldName, View v){
        showRemoveDialog(fieldRow,fieldName);
    }

    boolean firstFocus = true;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // userTyping is static on InputFieldBuilder, so it is shared with other screens. Reset it
        // here before relying on it.
        if (hasFocus && firstFocus) {
            InputFieldBuilder.userTyping = false;
            firstFocus = false;
        }
    }

    /**
     * Validation comes first: the first empty label shakes its field and shows a toast, and
     * nothing is written. For example, entries colA "Note" and colB "O'Hara" build UPDATE
     * seller_pay SET colA='Note',colB='O''Hara' WHERE id = 0;.
     */
    void saveFields() {

        for(FieldEntry entry: this.fieldEntries){
            if(entry.editText.getText().toString().trim().length()<1){

                Animation shake = AnimationUtils.loadAnimation(ActivityEditField.this, R.anim.shake);
                entry.editText.startAnimation(shake);

                AppUtils.showToastRes(R.string.field_name_cant_be_empty);
                return;
            }
        }

        try {
            if(this.fieldEntries.isEmpty()){
                finish();
                return;
            }

            String query = "UPDATE seller_pay SET ";
            for(FieldEntry entry: this.fieldEntries){
                // Single quotes are doubled to escape the value. Column names come from the table
                // schema. With no entries, nothing is updated and the screen simply closes.
                query+=entry.columnName+"='"+entry.editText.getText().toString().trim().replace("'","''")+"',";
            }
            // Cuts the trailing comma after the last assignment.
            query=query.substring(0,query.length()-1);
            query+=" WHERE id = 0;";

            G.getDatabase().execSQL(query);
            finish();
        }catch (Exception e){
            // Any failure while building or running the SQL shows a toast and keeps the screen
            // open so the user can correct the input.
            AppUtils.showToastRes(R.string.input_value_error_check_again);

        }
    }

    void showRemoveDialog(View view,String columnName) {
        LayoutInflater li = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = li.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is not finishing, but its buttons are wired
        // either way.
        if (!this.isFinishing())
            dialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
        TextView txtBtn1 = dialogView.findViewById(R.id.txtNo);
        TextView txtBtn2 = dialogView.findViewById(R.id.txtYes);

        txtBtn2.setText(R.string.remove_it);
        txtBtn1.setText(getString(R.string.no));

        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);

        txtBtn1.setOnClickListener(v -> dialog.dismiss());
        txtBtn2.setOnClickListener(v -> removeFieldConfirmed(dialog, view, columnName, v));
    }

    /**
     * Hiding is written at once, without the save dialog. The entry stays in fieldEntries, so a
     * later save still writes its text to row 0.
     */
    private void removeFieldConfirmed(Dialog dialog, View view, String columnName, View v) {
        dialog.dismiss();
        container.removeView(view);
        HiddenColumnsTable.hideColumn("seller_pay", columnName);
    }

    /**
     * Uses the same popup layout as showRemoveDialog. If saveFields finds an empty label or fails,
     * the dialog is already dismissed and the screen stays open.
     */
    void showSaveDialog() {
        LayoutInflater li = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = li.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        if (!this.isFinishing())
            dialog.show();

        AppUtils.applyFontsRecursive((ViewGroup) dialogView);

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
        TextView txtBtn1 = dialogView.findViewById(R.id.txtNo);
        TextView txtBtn2 = dialogView.findViewById(R.id.txtYes);

        txtBtn2.setText(getString(R.string.save_it));
        txtBtn1.setText(getString(R.string.no));

        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);

        // On NO, close this activity without saving
        txtBtn1.setOnClickListener(v -> discardChanges(dialog, v));

        // On YES, save all field names to the seller_pay table
        txtBtn2.setOnClickListener(v -> saveChangesConfirmed(dialog, v));
    }

    private void saveChangesConfirmed(Dialog dialog, View v) {
        dialog.dismiss();
        saveFields();
    }

    private void discardChanges(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

}

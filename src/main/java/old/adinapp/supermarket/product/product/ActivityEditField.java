/*
 * Edits the values stored in the product row with id 0 for each custom column, that is each column
 * that is neither built in nor hidden. onCreate reads that row and adds one editable row per
 * custom column to fieldsContainer, recording each as a FieldEntry in fields. The delete and
 * recycle-bin buttons drop entries from fields and from the layout. saveFields writes every
 * remaining entry back to row 0 in a single UPDATE. The static InputFieldBuilder.userTyping flag,
 * cleared on first focus, decides whether leaving the screen asks to save first.
 */
package old.adinapp.supermarket.product.product;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ActivityEditField extends BaseSupermarketActivity
{
    LinearLayout fieldsContainer;
    InputFieldBuilder fieldHelper;
    /**
     * Entries still on screen, in the order they were added; only these are validated and written
     * by saveFields.
     */
    ArrayList<FieldEntry> fields = new ArrayList<>();
    ArrayList<FieldEntry> removedFields = new ArrayList<>();
    /**
     * Lets onWindowFocusChanged reset userTyping only the first time the window gains focus.
     */
    boolean firstFocus = true;

    /**
     * Links one custom column to the EditText that edits it; value keeps the text loaded from row
     * 0.
     */
    static class FieldEntry
    {
        String value;
        String columnName;
        EditText editText;
    }

    private void onRemoveCancelled(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The column is hidden in HiddenColumnsTable at once, whether or not the user saves later.
     * Every entry with that column name is then dropped, and iterating backwards keeps the indexes
     * of unvisited entries valid while items are removed.
     */
    private void onRemoveConfirmed(Dialog dialog, String columnName, View fieldView, View view) {
        dialog.dismiss();
        HiddenColumnsTable.hideColumn("product", columnName);
        for (int i = fields.size() - 1; i >= 0; i--)
            if (fields.get(i).columnName.equals(columnName))
                fields.remove(i);
        fieldsContainer.removeView(fieldView);
    }

    private void onSaveNoClicked(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * If validation fails in saveFields, the dialog is already gone but the activity stays open
     * for correction.
     */
    private void onSaveYesClicked(Dialog dialog, View view) {
        dialog.dismiss();
        saveFields();
    }

    /**
     * Back-button handler attached in onResume: it asks to save when userTyping is set and
     * otherwise closes without saving.
     */
    private void showHelp(View view) {
        if (InputFieldBuilder.userTyping)
            showSaveDialog();
        else
            finish();
    }

    private void onSaveClicked(View view) {
        showSaveDialog();
    }

    private void onRemoveFieldClicked(FieldEntry entry,View fieldView, View view) {
        // Flags the screen as changed, so leaving it now brings up the save prompt.
        InputFieldBuilder.userTyping = true;
        // Removed entries are collected here and dropped from fields, so saveFields no longer
        // includes them in the update.
        removedFields.add(entry);
        fields.remove(entry);
        fieldsContainer.removeView(fieldView);
    }

    private void onRecycleClicked(View fieldView, String columnName, View view) {
         showRemoveDialog(fieldView, columnName);
    }

    /**
     * The first entry whose trimmed text is empty shakes, shows a toast and aborts the whole save,
     * so nothing is written. With no entries left there is nothing to update and the screen just
     * closes.
     */
    void saveFields() {
        for (FieldEntry entry: fields)
            if (entry.editText.getText().toString().trim().length() < 1) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
                entry.editText.startAnimation(animation);
                AppUtils.showToastRes(R.string.field_name_cant_be_empty);
                return;
            }
        if (fields.isEmpty()) {
            finish();
            return;
        }
        try {
            String query = "UPDATE product SET ";
            // Each value is trimmed and its single quotes are doubled. For example, c1 = Color and
            // c2 = Kid's build UPDATE product SET c1='Color',c2='Kid''s', and the trailing comma
            // is removed next.
            for (FieldEntry entry: fields)
                query += entry.columnName + "='" + entry.editText.getText().toString().trim().replace("'", "''") + "',";
            // Drops the trailing comma after the last assignment.
            query = query.substring(0, query.length() - 1);
            query += " WHERE id = 0;";
            G.getDatabase().execSQL(query);
            finish();
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.input_value_error_check_again);
        }
    }

    /**
     * Builds a popup from R.layout.popup. The view with id txtYes is labelled with remove_it and
     * confirms, and txtNo is labelled no and only dismisses.
     */
    void showRemoveDialog(View fieldView, String columnName) {
        final LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        // Colour 0 is fully transparent, so only the popup layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View layout = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        // The popup is not shown once the activity is finishing, but its views are still filled in
        // either way.
        if (!isFinishing())
            dialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) layout);
        TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) layout.findViewById(R.id.txtDesc);
        TextView yesbbt = (TextView) layout.findViewById(R.id.txtNo);
        TextView nobbt = (TextView) layout.findViewById(R.id.txtYes);
        nobbt.setText(R.string.remove_it);
        yesbbt.setText(getString(R.string.no));
        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);
        yesbbt.setOnClickListener(v -> onRemoveCancelled(dialog,v));
        nobbt.setOnClickListener(v -> onRemoveConfirmed(dialog, columnName, fieldView, v));
    }

    /**
     * Same popup as showRemoveDialog: no closes the screen without saving, and save_it runs
     * saveFields.
     */
    void showSaveDialog() {
        final LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View layout = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) layout);
        TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) layout.findViewById(R.id.txtDesc);
        TextView yesbbt = (TextView) layout.findViewById(R.id.txtNo);
        TextView nobbt = (TextView) layout.findViewById(R.id.txtYes);
        nobbt.setText(getString(R.string.save_it));
        yesbbt.setText(getString(R.string.no));
        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);
        yesbbt.setOnClickListener(v -> onSaveNoClicked(dialog, v));
        nobbt.setOnClickListener(v -> onSaveYesClicked(dialog, v));
    }

    @Override
    public void onBackPressed() {
        // Unsaved changes trigger the save prompt instead of the default back behaviour.
        if (InputFieldBuilder.userTyping) {
            showSaveDialog();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        title = getString(R.string.product_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        fieldsContainer = (LinearLayout) findViewById(R.id.lytAll);
        fieldHelper = new InputFieldBuilder();
        findViewById(R.id.txtSave).setOnClickListener(v -> onSaveClicked(v));
        fields.clear();
        removedFields.clear();
        ArrayList<String> builtInColumns = new ArrayList<>();
        for (ProductUtils.ColumnDef col : ProductUtils.getProductColumns()) {
            builtInColumns.add(col.columnName);
        }
        // Every column of row 0 is read and then filtered below.
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE id = 0;", null);
        String[] columnNames = cursor.getColumnNames();
        // Custom fields are the columns that are neither built-in nor hidden
        while (cursor.moveToNext())
            for (String co : columnNames) {
                if (!builtInColumns.contains(co)) {
                    // The hidden-column list is reloaded for each candidate column, so it reflects
                    // the table at that moment.
                    if (!HiddenColumnsTable.loadHiddenColumns().contains(co)) {
                        String value = AppUtils.getStringColumn(cursor, co);
                        View view = getLayoutInflater().inflate(R.layout.field_single, null);
                        EditText editText = (EditText)view.findViewById(R.id.edt);
                        TextView txtDesc = (TextView)view.findViewById(R.id.txtDesc);
                        TextView txtDelet = (TextView)view.findViewById(R.id.txtDelet);
                        new InputFieldBuilder().bindView(this, view);
                        editText.setText("" + value);
                        editText.setHint("" + value);
                        txtDesc.setHint("" + value);
                        FieldEntry entry = new FieldEntry();
                        entry.columnName = co;
                        entry.value = value;
                        entry.editText = editText;
                        fields.add(entry);
                        // These lambdas capture this iteration's entry, view and column name, so
                        // each row's buttons act only on their own field.
                        txtDelet.setOnClickListener(v -> onRemoveFieldClicked(entry, view, v));
                        TextView txtBtn2 = (TextView)view.findViewById(R.id.txtBtn2);
                        txtBtn2.setVisibility(View.VISIBLE);
                        txtBtn2.setText(getText(R.string.recycle_bin));
                        // The recycle-bin button goes through a confirmation and hides the column
                        // for good. txtDelet only leaves the field out of this save.
                        txtBtn2.setOnClickListener(v -> onRecycleClicked(view, co, v));
                        fieldsContainer.addView(view);
                    }
                }
            }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back listener is attached again on every resume.
        findViewById(R.id.txtBack).setOnClickListener(v -> showHelp(v));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus gain clears the static userTyping flag, discarding any value it held
        // before the screen first appeared. After that, only edits made on this screen trigger the
        // save prompt.
        if (hasFocus && firstFocus) {
            InputFieldBuilder.userTyping = false;
            firstFocus = false;
        }
    }


}

/*
 * Lets the user edit the non-default columns of the output row whose id is 0 and write them back
 * with one UPDATE. onCreate reads that row, skips default and hidden columns, and inflates one row
 * with an editor per remaining column, each tracked as a FieldEntry in fields. The delete button
 * drops an entry from fields for this session only, while the recycle-bin button, after
 * confirmation, hides the column through HiddenColumnsTable. Leaving through the back key or the
 * back view asks to save only when the shared static InputFieldBuilder.userTyping flag is set.
 * Saving checks every editor first, then builds the UPDATE from fields.
 */
package old.adinapp.supermarket.product.output;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

public class ActivityEditField extends BaseSupermarketActivity {
    /**
     * Holds one inflated row per editable column; a row is removed from it on delete and on a
     * confirmed recycle.
     */
    LinearLayout container;
    InputFieldBuilder tracker;
    /**
     * Entries that saveFields writes; each pairs a column name with the editor whose trimmed text
     * becomes that column's new value.
     */
    ArrayList<FieldEntry> fields = new ArrayList<>();
    /**
     * Collects the entries removed with the delete button.
     */
    ArrayList<FieldEntry> recycledFields = new ArrayList<>();
    /**
     * Lets onWindowFocusChanged clear userTyping on the first focus gain only.
     */
    boolean firstFocus = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.output_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        container = findViewById(R.id.lytAll);
        tracker = new InputFieldBuilder();

        findViewById(R.id.txtSave).setOnClickListener(this::onSaveClicked);
        fields.clear();
        recycledFields.clear();

        // Names of the default columns, which are never offered for editing.
        ArrayList<String> defaultColumns = new ArrayList<>();
        for (OutputData.ColumnDef column : OutputData.defaultColumns()) {
            defaultColumns.add(column.name);
        }

        //bind output data
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM output WHERE id = 0;", null);
        // Only the row with id 0 is read; if it is absent the loop never runs and the screen shows
        // no editors. Column names come from the cursor, so every column of the table is
        // considered.
        String[] columns = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (final String column : columns) {
                if (defaultColumns.contains(column)) continue;
                // Columns hidden earlier through the recycle bin stay off this screen.
                if (HiddenColumnsTable.loadHiddenColumns().contains(column)) continue;
                String value = AppUtils.getStringColumn(cursor, column);
                final View view = getLayoutInflater().inflate(R.layout.field_single, null);
                final EditText edt = view.findViewById(R.id.edt);
                TextView txtDesc = view.findViewById(R.id.txtDesc);
                TextView txtDelete = view.findViewById(R.id.txtDelet);

                InputFieldBuilder builder = new InputFieldBuilder();
                builder.bindView(this, view);
                //bind value
                edt.setText("" + value);
                // The hint repeats the current value, so an editor the user has cleared still
                // shows what it held.
                edt.setHint("" + value);
                txtDesc.setHint("" + value);

                FieldEntry entry = new FieldEntry();
                entry.columnName = column;
                entry.value = value;
                entry.editor = edt;
                fields.add(entry);

                // Delete removes the row from the screen and from fields and records it in
                // recycledFields, so saveFields no longer writes that column.
                txtDelete.setOnClickListener(v -> recycleField(entry, view, v));
                TextView txtBinCan = view.findViewById(R.id.txtBtn2);
                txtBinCan.setVisibility(View.VISIBLE);
                txtBinCan.setText(getText(R.string.recycle_bin));
                // Unlike delete, this asks for confirmation and then hides the column
                // persistently, so it stays off the screen on later visits too; view is the row
                // passed on for removal.
                txtBinCan.setOnClickListener(v -> onRecycleClicked(view, column, v));
                container.addView(view);
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back view follows the same rule as onBackPressed: prompt to save only if userTyping
        // is set, otherwise close.
        findViewById(R.id.txtBack).setOnClickListener(this::showHelp);
    }

    private void showHelp(View v) {
        if (InputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    private void onSaveClicked(View v) {
        showSaveDialog();
    }

    private void onRecycleClicked(View v, String column, View rootView) {
        showRemoveDialog(v, column);
    }

    private void recycleField(FieldEntry entry, View v, View view) {
        // Setting the shared flag makes the back key or back view ask to save, since the removal
        // changes what saveFields writes.
        InputFieldBuilder.userTyping = true;
        recycledFields.add(entry);
        fields.remove(entry);
        container.removeView(v);
    }

    /**
     * Every editor is checked before anything is written, so one empty field aborts the whole
     * save. The check runs on the trimmed text, so a value of only spaces is rejected as well.
     */
    void saveFields() {
        for (FieldEntry entry : fields) {
            if (entry.editor.getText().toString().trim().length() < 1) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                entry.editor.startAnimation(shake);
                AppUtils.showToastRes(R.string.field_name_cant_be_empty);
                return;
            }
        }
        // Reached only when every editor passed the check; with no entries left there is nothing
        // to update and the screen just closes.
        if (fields.isEmpty()) {
            finish();
            return;
        }
        try {
            String sql = "UPDATE output SET ";
            for (FieldEntry entry : fields) {
                // Single quotes are doubled for the SQL literal, so a trimmed text it's becomes
                // 'it''s'; every assignment ends with a comma.
                sql += entry.columnName + "='" + entry.editor.getText().toString().trim().replace("'", "''") + "',";
            }
            // Drops the last comma, giving for columns a and b: UPDATE output SET a='1',b='x'
            // WHERE id = 0;. fields is non-empty here, so there is always a comma to drop.
            sql = sql.substring(0, sql.length() - 1);
            sql += " WHERE id = 0;";

            G.getDatabase().execSQL(sql);
            finish();
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.input_value_error_check_again);
        }
    }

    void showRemoveDialog(View v, String column) {
        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams parms = dialog.getWindow().getAttributes();
        parms.windowAnimations = R.style.PauseDialogAnimation;

        View mView = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(mView);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is not shown for an activity that is already finishing, since its window can
        // no longer host one; the views are still set up.
        if (!isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) mView);

        TextView txtTitle = mView.findViewById(R.id.txtTitle);
        TextView txtDesc = mView.findViewById(R.id.txtDesc);

        TextView txtNo = mView.findViewById(R.id.txtNo);
        TextView txtYes = mView.findViewById(R.id.txtYes);

        txtYes.setText(R.string.remove_it);
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);

        // "No" closes only the dialog and keeps the screen with its edits.
        txtNo.setOnClickListener(v1 -> dialog.dismiss());
        // Yes hides the column and removes its row; v is the row view handed over from the
        // recycle-bin listener.
        txtYes.setOnClickListener(view -> confirmRemoveField(dialog, column, v, view));
    }

    private void confirmRemoveField(Dialog dialog, String column, View v, View v1) {
        dialog.dismiss();
        // Hidden at once, independent of saving, so the column stays hidden even if the user later
        // discards the other changes.
        HiddenColumnsTable.hideColumn("output", column);
        // Walks backward so removing an entry does not shift indices still to be visited; every
        // entry with that column name is dropped.
        for (int i = fields.size() - 1; i >= 0; i--)
            if (fields.get(i).columnName.equals(column))
                fields.remove(i);
        container.removeView(v);
    }

    /**
     * Shared by the save button, the back view and the back key; yes validates and saves, no
     * discards all changes and closes the screen.
     */
    void showSaveDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams parms = dialog.getWindow().getAttributes();
        parms.windowAnimations = R.style.PauseDialogAnimation;

        View mView = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(mView);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) mView);

        TextView txtTitle = mView.findViewById(R.id.txtTitle);
        TextView txtDesc = mView.findViewById(R.id.txtDesc);

        TextView txtNo = mView.findViewById(R.id.txtNo);
        TextView txtYes = mView.findViewById(R.id.txtYes);

        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);

        txtNo.setOnClickListener(v1 -> discardChanges(dialog, v1));
        txtYes.setOnClickListener(view -> confirmSave(dialog, view));
    }

    private void confirmSave(Dialog dialog, View view) {
        dialog.dismiss();
        // When validation fails saveFields returns without finishing, so the user stays on the
        // screen after the dialog closes.
        saveFields();
    }

    private void discardChanges(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onBackPressed() {
        if (InputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // userTyping is static and shared, so it is cleared on the first focus gain to start
            // this screen with no recorded edit; later focus gains, such as after a dialog closes,
            // keep any edit recorded since.
            if (firstFocus) {
                firstFocus = false;
                InputFieldBuilder.userTyping = false;
            }
        }

    }

    /**
     * Links a column of the id 0 row to its loaded value and to the editor showing it.
     */
    static class FieldEntry {
        String columnName;
        String value;
        EditText editor;
    }


}

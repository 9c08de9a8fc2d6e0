/*
 * Lets the user edit the texts stored in the extra columns of the seller_buy row whose id is 0,
 * with one input row per column. onCreate reads that row and skips columns named by
 * SellerBuyStore.getColumns and those recorded in HiddenColumnsTable. It builds an EditableField
 * for each remaining column. Saving writes every field still listed back in one UPDATE, while the
 * recycle-bin button records a column as hidden so later openings skip it. The static
 * InputFieldBuilder.userTyping flag decides whether back or txtBack asks to save first; it is
 * cleared on first window focus and set when a row is removed.
 */
package old.adinapp.supermarket.seller.buy;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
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

public class ActivityEditField extends BaseSupermarketActivity {

    LinearLayout container;
    InputFieldBuilder helper;
    /**
     * Rows still on screen; saveFields writes exactly these, in the order their columns came from
     * the cursor.
     */
    ArrayList<EditableField> fields = new ArrayList<>();
    ArrayList<EditableField> removedFields = new ArrayList<>();

    /**
     * Links one column of the id-0 row to its input: value is the text read at load time, and
     * editText supplies the text that gets saved.
     */
    static class EditableField {
        String value;
        String columnName;
        EditText editText;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.buy_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        container = findViewById(R.id.lytAll);
        helper = new InputFieldBuilder();
        findViewById(R.id.txtSave).setOnClickListener(this::onSaveClicked);

        // Load editable columns from seller_buy table excluding fixed columns
        fields.clear();
        removedFields.clear();
        // Names of the built-in seller_buy columns; only columns outside this list are offered for
        // editing.
        ArrayList<String> systemColumns = new ArrayList<>();
        for (SellerBuyStore.ColumnDef c : SellerBuyStore.getColumns()) {
            systemColumns.add(c.name);
        }
        // The row with id 0 is read for its column texts; if no such row exists the loop below
        // never runs and the screen stays empty.
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM seller_buy WHERE id = 0;", null);
        String[] columnNames = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String colName : columnNames) {
                if (systemColumns.contains(colName)) continue;
                // Columns hidden earlier through the recycle-bin dialog are skipped here, so a
                // confirmed hide takes effect the next time the screen opens.
                if (HiddenColumnsTable.loadHiddenColumns().contains(colName)) continue;
                String value = AppUtils.getStringColumn(cursor, colName);
                View item = getLayoutInflater().inflate(R.layout.field_single, null);
                EditText edit = item.findViewById(R.id.edt);
                TextView desc = item.findViewById(R.id.txtDesc);
                TextView remove = item.findViewById(R.id.txtDelet);

                new InputFieldBuilder().bindView(this, item);

                // The stored text is both the starting content and the hint, so clearing the input
                // still shows the previous text.
                edit.setText(value + "");
                edit.setHint(value + "");
                desc.setHint(value + "");

                EditableField field = new EditableField();
                field.value = value;
                field.columnName = colName;
                field.editText = edit;
                fields.add(field);

                // Removing takes the row off the screen, drops it from fields and adds it to
                // removedFields, so saveFields no longer writes its label.
                remove.setOnClickListener(v -> markFieldRemoved(field, item, v));

                // This second button hides the column through a confirm dialog, unlike the delete
                // button, which only leaves the row out of this save.
                TextView recycle = item.findViewById(R.id.txtBtn2);
                recycle.setVisibility(View.VISIBLE);
                recycle.setText(getText(R.string.recycle_bin));
                recycle.setOnClickListener(v -> onRecycleBinClicked(item, colName, v));

                container.addView(item);
            }
        }
        cursor.close();
    }

    private void onRecycleBinClicked(View v, String columnName, View v1) {
        showRemoveFieldDialog(v, columnName);
    }

    private void markFieldRemoved(EditableField field, View item, View v) {
        // Counts as an edit, so leaving afterwards asks whether to save.
        InputFieldBuilder.userTyping = true;
        removedFields.add(field);
        fields.remove(field);
        container.removeView(item);
    }

    private void onSaveClicked(View view) {
        showSaveChangesDialog();
    }

    @Override
    public void onBackPressed() {
        // With no recorded edit, back leaves at once; otherwise the save dialog decides between
        // saving and discarding.
        if (InputFieldBuilder.userTyping) {
            showSaveChangesDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True until the window first gains focus.
     */
    boolean forst = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Clears the edit flag once, on first focus, so a value left over from building the rows
        // or from an earlier screen is not taken as a change; later focus changes, such as after a
        // dialog closes, leave the flag alone.
        if (hasFocus && forst) {
            InputFieldBuilder.userTyping = false;
            forst = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // txtBack behaves like the back key: showHelp asks to save only when an edit was recorded.
        findViewById(R.id.txtBack).setOnClickListener(this::showHelp);
    }

    private void showHelp(View view) {
        if (InputFieldBuilder.userTyping) {
            showSaveChangesDialog();
        } else {
            finish();
        }
    }

    void saveFields() {
        // Validate values and apply updates immediately
        for (EditableField field : fields) {
            // Every field is checked before anything is written; the first blank one, after
            // trimming, shakes, shows a toast and stops the save, so the database is unchanged and
            // the screen stays open.
            if (field.editText.getText().toString().trim().length() < 1) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                field.editText.startAnimation(shake);
                AppUtils.showToastRes(R.string.field_name_cant_be_empty);
                return;
            }
        }
        try {
            if (fields.isEmpty()) {
                finish();
                return;
            }
            // Build a single UPDATE statement for seller_buy row with id=0
            String sql = "UPDATE seller_buy SET ";
            // Each field adds column='text' with single quotes doubled so the text stays inside
            // the literal; for example columns a and b holding Men's and Size give SET
            // a='Men''s',b='Size', before the comma is cut.
            for (EditableField field : fields) {
                sql += field.columnName + "='" + field.editText.getText().toString().trim().replace("'", "''") + "',";
            }
            // Drops the trailing comma. With no fields at all, nothing is updated and the screen
            // simply closes.
            sql = sql.substring(0, sql.length() - 1) + " WHERE id = 0;";
            G.getDatabase().execSQL(sql);
            finish();
        } catch (Exception e) {
            // A failed update only shows a toast; the screen stays open so the input can be
            // corrected.
            AppUtils.showToastRes(R.string.input_value_error_check_again);
        }
    }

    /**
     * tableName carries the column name to hide; the dialog is shown before its texts and buttons
     * are filled in.
     */
    void showRemoveFieldDialog(View item, String tableName) {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View viewToShow = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(viewToShow);

        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();

        AppUtils.applyFontsRecursive((ViewGroup) viewToShow);

        TextView txtTitle = (TextView) viewToShow.findViewById(R.id.txtTitle);
        TextView txtExplain = (TextView) viewToShow.findViewById(R.id.txtDesc);
        TextView txtLeftBtn = (TextView) viewToShow.findViewById(R.id.txtNo);
        TextView txtRightBtn = (TextView) viewToShow.findViewById(R.id.txtYes);

        txtRightBtn.setText(R.string.remove_it);
        txtLeftBtn.setText(getString(R.string.no));
        txtTitle.setText(R.string.remove_field);
        txtExplain.setText(R.string.do_you_want_remove_field);

        txtLeftBtn.setOnClickListener(v -> cancelRemoveAndExit(dialog, v));
        txtRightBtn.setOnClickListener(v -> confirmRemoveField(dialog, tableName, item, v));
    }

    private void confirmRemoveField(Dialog dialog, String tableName, View item, View v) {
        dialog.dismiss();
        // Records the column as hidden for seller_buy, which makes onCreate skip it from now on,
        // and takes its row off the screen.
        HiddenColumnsTable.hideColumn("seller_buy", tableName);
        container.removeView(item);
    }

    /**
     * Shared by the save button, the back key and txtBack; yes runs saveFields, and no closes the
     * screen without writing.
     */
    void showSaveChangesDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View viewToShow = inflater.inflate(R.layout.popup, null);

        dialog.setContentView(viewToShow);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();

        AppUtils.applyFontsRecursive((ViewGroup) viewToShow);

        TextView txtTitle = (TextView) viewToShow.findViewById(R.id.txtTitle);
        TextView txtExplain = (TextView) viewToShow.findViewById(R.id.txtDesc);
        TextView txtLeftBtn = (TextView) viewToShow.findViewById(R.id.txtNo);
        TextView txtRightBtn = (TextView) viewToShow.findViewById(R.id.txtYes);

        txtRightBtn.setText(getString(R.string.save_it));
        txtLeftBtn.setText(getString(R.string.no));
        txtTitle.setText(R.string.save_changes);
        txtExplain.setText(R.string.do_you_want_to_save_changes);

        txtLeftBtn.setOnClickListener(v -> discardChangesAndExit(dialog, v));
        txtRightBtn.setOnClickListener(v -> confirmSaveChanges(dialog, v));
    }

    /**
     * Leaves without writing, so edits and removals made on this screen are dropped.
     */
    private void discardChangesAndExit(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * Pressing "no" on the remove dialog closes only the dialog.
     */
    private void cancelRemoveAndExit(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The dialog is dismissed first, since saveFields either finishes the activity or keeps it
     * open after a failed check.
     */
    private void confirmSaveChanges(Dialog dialog, View v) {
        dialog.dismiss();
        saveFields();
    }
}

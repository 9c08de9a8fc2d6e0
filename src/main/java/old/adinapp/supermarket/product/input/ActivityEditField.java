/*
 * Builds a screen for editing the titles of the user-defined columns of the input table, which are
 * stored in the row with id 0, with one editable field per column that is neither a fixed column
 * from InputTable.buildColumns nor listed by HiddenColumnsTable. The fields list mirrors the rows
 * on screen, and saveChanges writes them back in a single UPDATE. A row can be dropped from the
 * screen only, or, after a confirm dialog, hidden through HiddenColumnsTable. The static
 * InputFieldBuilder.userTyping flag decides whether leaving asks to save, and it is reset once on
 * the first window focus.
 */
package old.adinapp.supermarket.product.input;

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

    /**
     * Parent of every inflated field row; onCreate adds the rows, and both remove paths take them
     * out.
     */
    LinearLayout fieldContainer;
    InputFieldBuilder fieldHelper;

    /**
     * Fields still on screen; saveChanges checks and writes exactly these, so a field must leave
     * this list whenever its view is removed.
     */
    ArrayList<EditableField> fields = new ArrayList<>();
    /**
     * Collects fields dropped with the delete button; onCreate clears it.
     */
    ArrayList<EditableField> removedFields = new ArrayList<>();
    /**
     * True until the first window focus, which is when userTyping is reset.
     */
    boolean firstFocus = true;

    /**
     * Cancelling the remove dialog closes only the dialog; the screen stays open.
     */
    private void onRemoveCancelled(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void onRemoveConfirmed(Dialog dialog, View fieldView, String columnName, View view) {
        dialog.dismiss();
        // Walks backwards so that removing by index never skips the next entry, and every entry
        // with a matching columnName is removed; e.g. with matches at 1 and 2 of 3, i=2 and then
        // i=1 are removed, and index 0 is untouched.
        for (int i = fields.size() - 1; i >= 0; i--)
            if (fields.get(i).columnName.equals(columnName))
                fields.remove(i);
        fieldContainer.removeView(fieldView);
        // Records the column as hidden under "input", so a later onCreate skips it when
        // loadHiddenColumns contains it.
        HiddenColumnsTable.hideColumn("input", columnName);
    }

    private void onSaveCancelled(Dialog dialog, View view) {
        // Declining to save discards the edits by closing the screen without writing anything.
        dialog.dismiss();
        finish();
    }

    private void onSaveConfirmed(Dialog dialog, View view) {
        // The dialog closes first; if saveChanges rejects a blank title, the screen stays open for
        // correction.
        dialog.dismiss();
        saveChanges();
    }

    private void showHelp(View view) {
        // Handler for the on-screen back button, set in onResume; it follows the same rule as
        // onBackPressed.
        if (InputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    private void onSaveClicked(View view) {
        showSaveDialog();
    }

    /**
     * Removes the field from the screen and from fields, so saveChanges neither writes its
     * title nor rejects an empty one.
     */
    private void onFieldRemoveClicked(EditableField field, View fieldView, View view) {
        // Marks the screen as changed, so leaving shows the save dialog even when no text was
        // edited; unlike onRemoveConfirmed, nothing is recorded as hidden.
        InputFieldBuilder.userTyping = true;
        removedFields.add(field);
        fields.remove(field);
        fieldContainer.removeView(fieldView);
    }

    private void onRecycleClicked(View fieldView, String columnName, View view) {
        showRemoveDialog(fieldView, columnName);
    }

    void saveChanges() {
        // Every title is checked before any SQL is built, so a single blank title blocks the whole
        // save.
        for (EditableField editableField : fields) {
            // A title of only spaces counts as empty; the first such field shakes, a toast
            // appears, and the method returns with the screen still open.
            if (editableField.editText.getText().toString().trim().length() < 1) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                editableField.editText.startAnimation(shake);
                AppUtils.showToastRes(R.string.field_name_cant_be_empty);
                return;
            }
        }

        // With every field removed there is nothing to update, so the screen just closes.
        if (fields.isEmpty()) {
            finish();
            return;
        }
        try {
            String sql = "UPDATE input SET ";
            for (EditableField field : fields) {
                // Single quotes are doubled for the SQL string literal, so a title Joe's becomes
                // 'Joe''s'.
                sql += field.columnName + "='" + field.editText.getText().toString().trim().replace("'", "''") + "',";
            }
            // Strips the trailing comma; with columns a and b this gives "UPDATE input SET
            // a='x',b='y' WHERE id = 0;".
            sql = sql.substring(0, sql.length() - 1) + " WHERE id = 0;";
            G.getDatabase().execSQL(sql);
            finish();
        } catch (Exception e) {
            // On failure the screen stays open, so the user can correct the titles and retry.
            AppUtils.showToastRes(R.string.input_value_error_check_again);
        }

    }

    /**
     * Confirm dialog for hiding a column; its yes listener captures the row's view and column name
     * for onRemoveConfirmed.
     */
    void showRemoveDialog(View fieldView, String columnName) {
        LayoutInflater inflater = getLayoutInflater();

        final Dialog custom_dialog = new Dialog(this);
        custom_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        custom_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        custom_dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        final View dialog_view = inflater.inflate(R.layout.popup, null);
        custom_dialog.setContentView(dialog_view);
        custom_dialog.setCanceledOnTouchOutside(true);

        // Showing is skipped while the activity is finishing, but the inflated view is still
        // filled in and wired below.
        if (!isFinishing()) {
            custom_dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) dialog_view);

        TextView txtTitle = (TextView) dialog_view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) dialog_view.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) dialog_view.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) dialog_view.findViewById(R.id.txtYes);

        txtYes.setText(R.string.remove_it);
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);

        txtNo.setOnClickListener(view -> onRemoveCancelled(custom_dialog, view));

        txtYes.setOnClickListener(view -> onRemoveConfirmed(custom_dialog, fieldView, columnName, view));
    }

    /**
     * Uses the same popup layout as showRemoveDialog; yes saves through saveChanges, and no closes
     * the screen without saving.
     */
    void showSaveDialog() {
        LayoutInflater inflater = getLayoutInflater();

        final Dialog custom_dialog = new Dialog(this);
        custom_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        custom_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        custom_dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        final View dialog_view = inflater.inflate(R.layout.popup, null);
        custom_dialog.setContentView(dialog_view);
        custom_dialog.setCanceledOnTouchOutside(true);

        if (!isFinishing()) {
            custom_dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) dialog_view);

        TextView txtTitle = (TextView) dialog_view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) dialog_view.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) dialog_view.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) dialog_view.findViewById(R.id.txtYes);

        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);

        txtNo.setOnClickListener(view -> onSaveCancelled(custom_dialog, view));

        txtYes.setOnClickListener(view -> onSaveConfirmed(custom_dialog, view));
    }

    @Override
    public void onBackPressed() {
        // Same rule as the on-screen back button: ask only when userTyping is set.
        if (InputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.input_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        fieldContainer = (LinearLayout) findViewById(R.id.lytAll);
        fieldHelper = new InputFieldBuilder();

        findViewById(R.id.txtSave).setOnClickListener(view -> onSaveClicked(view));

        // Both lists start empty, so every onCreate rebuilds them from the database.
        fields.clear();
        removedFields.clear();
        // Names returned by InputTable.buildColumns are fixed columns and are never offered for
        // editing.
        ArrayList<String> toIgnore = new ArrayList<>();
        for (InputTable.ColumnDef col : InputTable.buildColumns()) {
            toIgnore.add(col.name);
        }

        // The row with id 0 holds the titles of the user-defined columns
        Cursor c = G.getDatabase().rawQuery("SELECT * FROM input WHERE id = 0;", null);
        String[] columnNames = c.getColumnNames();

        while (c.moveToNext()) {

            for (String columnName : columnNames) {
                // A column is shown only if it is neither a fixed column nor in the hidden list;
                // loadHiddenColumns is called once per column.
                if (!(toIgnore.contains(columnName) || HiddenColumnsTable.loadHiddenColumns().contains(columnName))) {

                    String value = AppUtils.getStringColumn(c, columnName);

                    View view = getLayoutInflater().inflate(R.layout.field_single, null);
                    EditText editText = (EditText) view.findViewById(R.id.edt);
                    TextView text = (TextView) view.findViewById(R.id.txtDesc);
                    TextView txtDelete = (TextView) view.findViewById(R.id.txtDelet);

                    new InputFieldBuilder().bindView(this, view);

                    editText.setText(value + "");
                    editText.setHint(value + "");
                    text.setHint(value + "");

                    // value keeps the title as it was loaded; saveChanges reads the EditText
                    // instead.
                    EditableField editableField = new EditableField();
                    editableField.value = value;
                    editableField.columnName = columnName;
                    editableField.editText = editText;

                    fields.add(editableField);

                    // The delete button only removes the row from the screen, while the recycle
                    // button below asks first and then hides the column.
                    txtDelete.setOnClickListener(view1 -> onFieldRemoveClicked(editableField, view, view1));

                    TextView txtRecycle = view.findViewById(R.id.txtBtn2);

                    txtRecycle.setVisibility(View.VISIBLE);
                    txtRecycle.setText(getText(R.string.recycle_bin));
                    txtRecycle.setOnClickListener(view1 -> onRecycleClicked(view, columnName, view1));

                    fieldContainer.addView(view);
                }
            }
        }
        c.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back listener is set again on every resume.
        findViewById(R.id.txtBack).setOnClickListener(this::showHelp);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (firstFocus) {
                // Binding existing titles into the EditTexts can set the shared static userTyping
                // flag during layout, so the flag is reset once, on the first window focus, to
                // treat only later edits as user changes.
                InputFieldBuilder.userTyping = false;
                firstFocus = false;
            }
        }
    }

    /**
     * One editable title: the EditText showing it, the title as loaded, and the input column it
     * belongs to.
     */
    static class EditableField {
        EditText editText;
        String value;
        String columnName;
    }
}

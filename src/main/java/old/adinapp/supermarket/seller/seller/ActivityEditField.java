/*
 * Lets the user retitle, remove or hide the user-added seller fields whose titles are stored in
 * the seller row with id 0. onCreate reads that row and skips each built-in column from
 * SellerDb.getColumnDefinitions and each column that HiddenColumnsTable reports as hidden. For
 * every remaining column it inflates an editable row into layoutAll and keeps a FieldRow in
 * fieldRows. Saving always goes through a confirm dialog and then saveFields, which writes every
 * remaining input back into row 0 in a single parameterized UPDATE. The shared static
 * InputFieldBuilder.userTyping flag decides whether leaving the screen asks to save, and
 * onWindowFocusChanged clears it once.
 */
package old.adinapp.supermarket.seller.seller;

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
    LinearLayout layoutAll;
    InputFieldBuilder changeTracker;
    /**
     * fieldRows holds the rows still on screen, and it is the only list saveFields reads when it
     * builds the UPDATE.
     */
    ArrayList<FieldRow> fieldRows = new ArrayList<>();
    ArrayList<FieldRow> removedRows = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.customer_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        layoutAll = findViewById(R.id.lytAll);
        changeTracker = new InputFieldBuilder();

        findViewById(R.id.txtSave).setOnClickListener(v -> onSaveClicked(v));

        fieldRows.clear();
        removedRows.clear();

        // Any seller column that is not in this list is treated as a user-added field and gets an
        // editable row.
        ArrayList<String> defaultColumnNames = new ArrayList<>();
        for (SellerDb.SellerColumn column : SellerDb.getColumnDefinitions()) {
            defaultColumnNames.add(column.name);
        }
        // id is the primary key, so at most one row comes back. The loop body therefore runs at
        // most once per column, and each cell of that row is a field title.
        Cursor cursor = G.getDatabase().rawQuery(
                "SELECT * FROM seller WHERE id = 0;", null);

        String[] columnNames = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String columnName : columnNames) {
                if (defaultColumnNames.contains(columnName)) {
                    continue;
                }
                // The hidden list is reloaded for each column, so a column hidden with the
                // recycle-bin button is skipped the next time the screen loads.
                if (HiddenColumnsTable.loadHiddenColumns().contains(columnName)) {
                    continue;
                }

                String value = AppUtils.getStringColumn(cursor, columnName);
                View fieldView = getLayoutInflater().inflate(R.layout.field_single, null);
                EditText valueInput = fieldView.findViewById(R.id.edt);
                TextView descView = fieldView.findViewById(R.id.txtDesc);
                TextView removeView = fieldView.findViewById(R.id.txtDelet);

                InputFieldBuilder tracker = new InputFieldBuilder();
                tracker.bindView(this, fieldView);
                // The title is used as both the text and the hint, so the old title still shows if
                // the box is cleared. If value is null, the "" + concatenation turns it into the
                // text "null".
                valueInput.setText("" + value);
                valueInput.setHint("" + value);
                descView.setHint("" + value);

                // Ties the column name to its EditText, so saveFields can read the edited title
                // for the right column.
                FieldRow row = new FieldRow();
                row.columnName = columnName;
                row.value = value;
                row.input = valueInput;
                fieldRows.add(row);

                // Removing a row takes it off the screen, drops it from fieldRows and records it in
                // removedRows, so saveFields no longer writes it; the database column is never
                // dropped here.
                removeView.setOnClickListener(v -> onRemoveClicked(row, fieldView, v));

                // The second button hides the column through a confirm dialog instead of only
                // taking the row off this screen.
                TextView txtBtn2 = fieldView.findViewById(R.id.txtBtn2);
                txtBtn2.setVisibility(View.VISIBLE);
                txtBtn2.setText(getText(R.string.recycle_bin));
                txtBtn2.setOnClickListener(v -> onRecycleClicked(fieldView, columnName, v));

                layoutAll.addView(fieldView);
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The on-screen back control acts like the system back key: it asks to save only when
        // userTyping is set, and otherwise it just closes.
        findViewById(R.id.txtBack).setOnClickListener(v -> showHelp(v));
    }

    @Override
    public void onBackPressed() {
        // InputFieldBuilder.userTyping is a static flag shared by every tracker, so any bound field
        // edited in this screen triggers the save prompt.
        if (InputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showHelp(View view) {
        if (InputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    private void onSaveClicked(View v) {
        showSaveDialog();
    }

    /**
     * Removing a row involves no typing, so userTyping is set here by hand to make leaving
     * afterwards still prompt to save.
     */
    private void onRemoveClicked(FieldRow row, View fieldView, View view) {
        InputFieldBuilder.userTyping = true;
        removedRows.add(row);
        fieldRows.remove(row);
        layoutAll.removeView(fieldView);
    }

    private void onRecycleClicked(View fieldView, String columnName, View view) {
        showRemoveDialog(fieldView, columnName);
    }

    /**
     * Validation runs first: the first blank or whitespace-only input shakes, shows a toast and
     * returns, so nothing is written unless every field has a title. Two rows for columns c1 and
     * c2 build UPDATE seller SET "c1"=?,"c2"=? WHERE id = 0;, with the two trimmed texts as args
     * in the same order.
     */
    void saveFields() {
        for (FieldRow row : fieldRows) {
            String value = row.input.getText().toString();
            if (value.trim().length() < 1) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                row.input.startAnimation(shake);
                AppUtils.showToastRes(R.string.field_name_cant_be_empty);
                return;
            }
        }

        try {
            if (fieldRows.isEmpty()) {
                finish();
                return;
            }
            String query = "UPDATE seller SET ";
            ArrayList<Object> args = new ArrayList<>();
            for (FieldRow row : fieldRows) {
                // Quoting keeps names with digits, spaces or quotes as a single identifier, such
                // as the timestamp-suffixed names that SellerDb.addColumn creates.
                query = query + quoteIdentifier(row.columnName) + "=?,";
                args.add(row.input.getText().toString().trim());
            }
            // Drops the trailing comma. With no custom fields nothing is updated and the screen
            // simply closes.
            query = query.substring(0, query.length() - 1) + " WHERE id = 0;";
            G.getDatabase().execSQL(query, args.toArray());
            finish();
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.input_value_error_check_again);
        }
    }

    /**
     * Asks before hiding a column; answering no closes only the dialog.
     */
    void showRemoveDialog(View fieldView, String columnName) {
        LayoutInflater inflater = getLayoutInflater();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // show is skipped while the activity is finishing; the popup views are still filled in
        // either way.
        if (!isFinishing()) {
            dialog.show();
        }

        // Fonts are applied to the whole popup view tree before the texts are set.
        AppUtils.applyFontsRecursive((ViewGroup) view);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtNo = view.findViewById(R.id.txtNo);
        TextView txtYes = view.findViewById(R.id.txtYes);

        txtYes.setText(R.string.remove_it);
        txtNo.setText(getString(R.string.no));

        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);

        txtNo.setOnClickListener(v -> dialog.dismiss());
        txtYes.setOnClickListener(v -> confirmRemoveField(dialog, fieldView, columnName, v));
    }

    /**
     * Only the view is removed; the FieldRow stays in fieldRows, so its current text is still
     * written if the user saves afterwards, and userTyping is left unchanged.
     */
    private void confirmRemoveField(Dialog dialog, View fieldView, String columnName, View view) {
        dialog.dismiss();
        layoutAll.removeView(fieldView);
        // The column is only marked hidden for table "seller" and stays in the schema, so onCreate
        // skips it from then on.
        HiddenColumnsTable.hideColumn("seller", columnName);
    }

    /**
     * Uses the same popup layout as showRemoveDialog. No discards every edit and closes the
     * screen; Yes dismisses the dialog and runs saveFields, which keeps the screen open if
     * validation or the update fails.
     */
    void showSaveDialog() {
        LayoutInflater inflater = getLayoutInflater();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }

        AppUtils.applyFontsRecursive((ViewGroup) view);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtNo = view.findViewById(R.id.txtNo);
        TextView txtYes = view.findViewById(R.id.txtYes);

        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));

        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);

        txtNo.setOnClickListener(v -> discardAndFinish(dialog, v));
        txtYes.setOnClickListener(v -> dismissAndSave(dialog, v));
    }

    private void discardAndFinish(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void dismissAndSave(Dialog dialog, View view) {
        dialog.dismiss();
        saveFields();
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b",
     * following SQLite's rule for quoted identifiers.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Because userTyping is static, it can still be set from an earlier screen or from filling in
     * the fields. It is therefore cleared once, the first time this window gains focus, and later
     * focus changes leave it alone.
     */
    boolean firstFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && firstFocus) {
            InputFieldBuilder.userTyping = false;
            firstFocus = false;
        }

    }

    /**
     * value keeps the title as it was loaded; saveFields reads only columnName and input.
     */
    static class FieldRow {
        String columnName;
        String value;
        EditText input;
    }

}

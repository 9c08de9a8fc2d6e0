/*
 * Shows the value that each user-added customer column holds in the customer row with id 0, lets
 * the user edit those values, and writes them back in one UPDATE. onCreate builds one row view and
 * one pc entry in pl for each column that is neither a built-in column from CustomerData nor
 * listed by HiddenColumnsTable. saveFields works only from pl, so removing a row from pl keeps it
 * out of the save. The static flag InputFieldBuilder.userTyping marks unsaved changes; it is
 * cleared on the first window focus, and when it is set, back or txtBack opens the save prompt
 * instead of closing the screen.
 */
package old.adinapp.supermarket.customer.customer;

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

import app.localdb.HiddenColumnsTable;
import app.main.BaseSupermarketActivity;
import app.main.InputFieldBuilder;

import beltenor.AppUtils;

public class ActivityEditField extends BaseSupermarketActivity {

    InputFieldBuilder kh;
    LinearLayout lyt;
    /**
     * One entry per field shown on screen. saveFields writes every entry in this list; the row's
     * remove action moves an entry from this list to toRemove.
     */
    ArrayList<pc> pl = new ArrayList<>();
    ArrayList<pc> toRemove = new ArrayList<>();

    /**
     * Links one on-screen EditText to the customer column that its text is written to.
     */
    static class pc {
        EditText edt;
        String columnName, val;
    }

    /**
     * The "No" button finishes the screen without saving. "Save" runs yourSaveMethod, which closes
     * the screen only when saveFields succeeds, so a failed check leaves the screen open and the
     * dialog dismissed.
     */
    private void showSaveChangesDialog() {
        LayoutInflater inflater = getLayoutInflater();
        Dialog builder = new Dialog(ActivityEditField.this);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View layout = inflater.inflate(R.layout.popup,  null);
        builder.setContentView(layout);
        builder.setCanceledOnTouchOutside(true);

        // Skips showing a dialog window for an activity that is already finishing.
        if (!isFinishing()) {
            builder.show();
        }

        AppUtils.applyFontsRecursive((ViewGroup) layout);

        TextView tvT = layout.findViewById(R.id.txtTitle);
        TextView tvD = layout.findViewById(R.id.txtDesc);
        TextView tvN = layout.findViewById(R.id.txtNo);
        TextView tvY = layout.findViewById(R.id.txtYes);
        tvY.setText(getString(R.string.save_it));
        tvN.setText(getString(R.string.no));
        tvT.setText(R.string.save_changes);
        tvD.setText(R.string.do_you_want_to_save_changes);
        tvN.setOnClickListener(v -> {
            builder.dismiss();
            finish();
        });
        tvY.setOnClickListener(v -> {
            builder.dismiss();
            yourSaveMethod();
        });
    }

    /**
     * Hides the column through HiddenColumnsTable for the "customer" table, so later onCreate
     * calls skip it; the column and its data stay in the table. This path does not set userTyping.
     */
    private void removeFieldFromApp(Dialog builder, String columnName, View customView, View v) {
        builder.dismiss();
        HiddenColumnsTable.hideColumn("customer" , columnName);
        lyt.removeView(customView);
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited, and drops every entry with that column name.
        for (int i = pl.size() - 1; i >= 0; i--) {
            if (pl.get(i).columnName.equals(columnName)) {
                pl.remove(i);
            }
        }
    }

    /**
     * Marks the screen dirty so that leaving it triggers the save prompt. The entry moves from pl
     * to toRemove, so its text is no longer checked or written on save.
     */
    private void removeFieldFromOnTouch(pc fc, View customView, View v) {
        InputFieldBuilder.userTyping = true;
        pl.remove(fc);
        toRemove.add(fc);
        lyt.removeView(customView);
    }

    @Override
    public void onBackPressed() {
        // userTyping is static, so its value is shared with every other screen that uses
        // InputFieldBuilder.
        if (InputFieldBuilder.userTyping) {
            showSaveChangesDialog();
        } else {
            super.onBackPressed();
        }
    }

    void yourSaveMethod() {

        if (!saveFields()) {
            return;
        }
        finish();
    }

    /**
     * Checks every entry first and saves only if none is empty. For entries colA "Size" and colB
     * "O'Neil", it builds UPDATE customer SET "colA"='Size',"colB"='O''Neil' WHERE id = 0; where
     * doubling the quote keeps it inside the literal. Any exception from execSQL shows a toast and
     * returns false.
     */
    boolean saveFields() {

        for (pc p : pl) {
            // Because of trim, a field holding only spaces counts as empty; the first such field
            // shakes, and nothing is written.
            if (p.edt.getText().toString().trim().length() < 1) {
                // the field name cant be null
                Animation shake = AnimationUtils.loadAnimation(this,
                        R.anim.shake);
                p.edt.startAnimation(shake);
                AppUtils.showToastRes(
                        R.string.field_name_cant_be_empty);
                return false;
            }
        }

        // try to save
        try {

            // if they are so , it can be saved

            String str = "UPDATE customer SET ";
            for (pc p : pl) {
                str += quoteIdentifier(p.columnName)
                        + "='"
                        + p.edt.getText().toString().trim().replace("'", "''")
                        + "',";
            }
            // Drops the trailing comma. When pl is empty, no UPDATE is run.
            str = str.substring(0, str.length() - 1) + " WHERE id = 0;";

            if (!pl.isEmpty()) {
                G.getDatabase().execSQL(str);
            }
            return true;
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.input_value_error_check_again);
            return false;
        }
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so my"col becomes "my""col"
     * as an SQLite identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Asks before hiding a field. "No" closes only the dialog.
     */
    void showRemoveFieldDialog(View customView, String columnName) {

        LayoutInflater inflater = getLayoutInflater();
        Dialog builder = new Dialog(ActivityEditField.this);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View layout = inflater.inflate(R.layout.popup,  null);
        builder.setContentView(layout);
        builder.setCanceledOnTouchOutside(true);

        if (!isFinishing()) {
            builder.show();
        }

        AppUtils.applyFontsRecursive((ViewGroup) layout);

        TextView tvT = layout.findViewById(R.id.txtTitle);
        TextView tvD = layout.findViewById(R.id.txtDesc);
        TextView tvN = layout.findViewById(R.id.txtNo);
        TextView tvY = layout.findViewById(R.id.txtYes);
        tvY.setText(R.string.remove_it);
        tvN.setText(getString(R.string.no));
        tvT.setText(R.string.remove_field);
        tvD.setText(R.string.do_you_want_remove_field);
        tvN.setOnClickListener(v -> builder.dismiss());
        // "Remove" hides the column at once and does not wait for the save.
        tvY.setOnClickListener(v -> removeFieldFromApp(builder, columnName, customView, v));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // title is assigned before super.onCreate, so it is already set while the base class's
        // onCreate runs.
        title = getString(R.string.customer_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);


        lyt = findViewById(R.id.lytAll);
        kh = new InputFieldBuilder();
        findViewById(R.id.txtSave).setOnClickListener(v -> showSaveChangesDialog());
        pl.clear();
        toRemove.clear();

        // el collects the built-in column names, so only user-added columns get an editable row.
        ArrayList<String> el = new ArrayList<>();

        // built-in columns are not shown as editable fields
        for (CustomerData.ColumnDef colData : CustomerData.getColumnDefinitions()) {
            el.add(colData.name);
        }

        // Reads only the row with id 0.
        String query = "SELECT * FROM customer WHERE id = 0;";
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        String[] columns = cursor.getColumnNames();


        while (cursor.moveToNext()) {
            for (final String columnName : columns) {
                if (el.contains(columnName) || HiddenColumnsTable.loadHiddenColumns().contains(columnName)) {
                    continue;
                }
                final String val = AppUtils.getStringColumn(cursor, columnName);
                final View customView = getLayoutInflater().inflate(R.layout.field_single, null);
                EditText edt = customView.findViewById(R.id.edt);
                TextView txtDesc = customView.findViewById(R.id.txtDesc);
                TextView txtRemove = customView.findViewById(R.id.txtDelet);
                new InputFieldBuilder().bindView(this, customView);
                edt.setText("" + val);
                edt.setHint("" + val);
                txtDesc.setHint("" + val);
                final pc fc = new pc();
                fc.val = val;
                fc.columnName = columnName;
                fc.edt = edt;
                pl.add(fc);
                // This action removes the row from the current save only and marks the screen as
                // changed; the column is not hidden.
                txtRemove.setOnClickListener(v -> removeFieldFromOnTouch(fc, customView, v));
                TextView txtHistory = customView.findViewById(R.id.txtBtn2);
                txtHistory.setVisibility(View.VISIBLE);
                txtHistory.setText(getText(R.string.recycle_bin));
                // This action opens the confirmation that hides the column permanently through
                // removeFieldFromApp.
                txtHistory.setOnClickListener(v -> showRemoveFieldDialog(customView,columnName));
                lyt.addView(customView);
            }
        }

        cursor.close();
    }

    private void showHelp(View v) {
        if (InputFieldBuilder.userTyping) {
            showSaveChangesDialog();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The txtBack listener is set again on every resume; it follows the same rule as
        // onBackPressed.
        findViewById(R.id.txtBack).setOnClickListener(this::showHelp);
    }

    boolean isFirstFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once per activity instance. It clears the shared flag whatever value it had before
        // the screen first got focus, so only later changes count as unsaved.
        if (hasFocus && isFirstFocus) {
            InputFieldBuilder.userTyping = false;
            isFirstFocus = false;
        }
    }
}

/*
 * Lets the user edit, drop or hide the extra columns of the customer_pay table, meaning those not
 * named by CustomerPay.getColumns() and not already hidden. onCreate reads the row with id 0 and
 * builds one editable field per remaining column, prefilled with that row's value. The fieldViews
 * list is what saveChanges later validates and writes back to the same row in one UPDATE. The
 * delete label only drops a field from this screen, while the recycle-bin label, after
 * confirmation, also records the column as hidden through HiddenColumnsTable. The static
 * InputFieldBuilder.userTyping flag decides whether leaving asks to save first; it is cleared on
 * the first window focus, after the fields have been filled.
 */
package old.adinapp.supermarket.customer.pay;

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

import app.main.InputFieldBuilder;
import app.main.BaseSupermarketActivity;

import app.localdb.HiddenColumnsTable;

import beltenor.AppUtils;

public class ActivityEditField extends BaseSupermarketActivity {

    LinearLayout fieldsLayout;
    InputFieldBuilder helper;
    /**
     * fieldViews holds the fields that will be validated and saved; removedFields collects the
     * entries dropped with the delete label.
     */
    ArrayList<FieldEntry> fieldViews= new ArrayList<>(),removedFields=new ArrayList<>();
    /**
     * Stays true until the window first gains focus.
     */
    boolean initialFocus = true;

    /**
     * Pairs a column name with its value as loaded and the EditText whose text is saved back.
     */
    static class FieldEntry{
        String value,name;
        EditText input;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        title = getString(R.string.pay_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);

        fieldsLayout =(LinearLayout)findViewById(R.id.lytAll);
        this.helper=new InputFieldBuilder();

        // Save does not write directly; it asks for confirmation first.
        findViewById(R.id.txtSave).setOnClickListener((v)->{onSaveClick(v);});

        // لیست ورودی های قابل ویرایش از جدول customer_pay
        fieldViews.clear(); removedFields.clear();

        // Columns managed elsewhere are collected here so they are skipped below.
        ArrayList<String> used = new ArrayList<>();
        for (CustomerPay.Column col : CustomerPay.getColumns())
            used.add(col.name);

        // خواندن یک ردیف از جدول تا اسم ستون های اضافی را بگیریم
        String query = "SELECT * FROM customer_pay WHERE id = 0;";
        // Only the row with id 0 is read; if it does not exist the loop body never runs and no
        // fields are shown. The hidden-column list is fetched again for each column checked.
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        String[] columns = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String name : columns) {
                if (!used.contains(name) && !HiddenColumnsTable.loadHiddenColumns().contains(name)) {
                    String value = AppUtils.getStringColumn(cursor, name);
                    // Inflated without a parent; it is attached to fieldsLayout once its listeners
                    // are set.
                    View fieldView = getLayoutInflater().inflate(R.layout.field_single, null);
                    EditText et = fieldView.findViewById(R.id.edt);
                    TextView hint = fieldView.findViewById(R.id.txtDesc);
                    TextView delet = fieldView.findViewById(R.id.txtDelet);
                    new InputFieldBuilder().bindView(this,fieldView);
                    // Text, hint and description hint all show the loaded value; a null value
                    // would appear as the text null because of the string concatenation.
                    et.setText("" + value);
                    et.setHint("" + value);
                    hint.setHint("" + value);
                    FieldEntry fe = new FieldEntry();
                    fe.name=name;
                    fe.value=value;
                    fe.input=et;
                    fieldViews.add(fe);
                    // Removing here drops the view, records the entry and takes it out of
                    // fieldViews, so saveChanges neither validates nor writes it.
                    delet.setOnClickListener((v)->{markFieldRemoved(fe,fieldView,v);});

                    TextView recycleText = fieldView.findViewById(R.id.txtBtn2);
                    recycleText.setVisibility(View.VISIBLE);
                    recycleText.setText(getText(R.string.recycle_bin));
                    // The column name is captured per field, so the recycle bin acts on that
                    // field's column only.
                    recycleText.setOnClickListener((v)->{onRecycleClick(fieldView, name, v);});

                    fieldsLayout.addView(fieldView);
                }
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The back label's listener is set on every resume; it prompts to save only when
        // userTyping is set.
        findViewById(R.id.txtBack).setOnClickListener(this::showHelp);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // userTyping is static and so shared with other users of InputFieldBuilder; clearing it
        // once here starts this screen as unchanged.
        if (hasFocus && initialFocus) {
            InputFieldBuilder.userTyping = false;
            initialFocus = false;
        }
    }

    private void showHelp(View view) {
        if (InputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    private void onSaveClick(View view) {
        showSaveDialog();
    }

    private void markFieldRemoved(FieldEntry ent,View fieldView,View v) {
        // A removal counts as an unsaved change, so leaving afterwards prompts to save.
        InputFieldBuilder.userTyping = true;
        removedFields.add(ent);
        // FieldEntry does not override equals, so only this exact entry is removed.
        fieldViews.remove(ent);
        fieldsLayout.removeView(fieldView);
    }

    private void onRecycleClick(View fieldView, String name, View v) {
        showRemoveFieldDialog(fieldView, name);
    }

    void saveChanges() {

        // 1. Validate all input fields
        for (FieldEntry fe : fieldViews) {
            // Any field that is blank after trimming stops the whole save: "  " trims to length 0,
            // that field shakes, a toast shows, nothing is written and the screen stays open.
            if (fe.input.getText().toString().trim().length() < 1) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                fe.input.startAnimation(shake);
                AppUtils.showToastRes(R.string.field_name_cant_be_empty);
                return;
            }
        }

        // 2. Build UPDATE query
        if (fieldViews.isEmpty()) {
            finish();
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE customer_pay SET ");
            for (FieldEntry fe : fieldViews) {
                // Each value is trimmed and single quotes are doubled for the SQL literal, so it's
                // becomes 'it''s'; column names go in unquoted as read from the cursor.
                sb.append(fe.name).append("='")
                        .append(fe.input.getText().toString().trim().replace("'", "''"))
                        .append("',");
            }
            String query = sb.toString();
            // Drops the trailing comma.
            query = query.substring(0, query.length() - 1) + " WHERE id = 0;";
            // For fields a and b the statement becomes UPDATE customer_pay SET a='x',b='y' WHERE
            // id = 0; so only the id 0 row changes.
            G.getDatabase().execSQL(query);
            finish();
        } catch (Exception e) {
            // When execSQL fails, a toast shows and the screen stays open for correction.
            AppUtils.showToastRes(R.string.input_value_error_check_again);
        }
    }

    /**
     * Confirmation popup for hiding a column; yes runs confirmRemoveField, no only closes the
     * popup.
     */
    void showRemoveFieldDialog(View fieldView, String field) {

        LayoutInflater factory = this.getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = factory.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        // The popup is shown only while the activity is not finishing.
        if (! isFinishing())
            dialog.show();

        AppUtils.applyFontsRecursive((ViewGroup) dialogView);

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle),
                txtDesc = dialogView.findViewById(R.id.txtDesc),
                txtNo = dialogView.findViewById(R.id.txtNo),
                txtYes = dialogView.findViewById(R.id.txtYes);
        txtYes.setText(R.string.remove_it);
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);

        txtNo.setOnClickListener((v)->{closeWithoutRemoving(dialog, v);});
        txtYes.setOnClickListener((v)->{confirmRemoveField(dialog, fieldView, field, v);});
    }

    @Override
    public void onBackPressed() {
        // Back asks to save when there are unsaved changes, otherwise leaves normally.
        if (InputFieldBuilder.userTyping)
            showSaveDialog();
        else
            super.onBackPressed();
    }

    /**
     * Shared save prompt: yes runs saveChanges, which closes the screen only on success; no
     * discards and finishes; tapping outside just cancels.
     */
    void showSaveDialog() {

        LayoutInflater factory = this.getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = factory.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        if (! isFinishing())
            dialog.show();

        AppUtils.applyFontsRecursive((ViewGroup) dialogView);

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle),
                txtDesc = dialogView.findViewById(R.id.txtDesc),
                txtNo = dialogView.findViewById(R.id.txtNo),
                txtYes = dialogView.findViewById(R.id.txtYes);
        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);

        txtNo.setOnClickListener((v)->{exitWithoutSaving(dialog, v);});
        txtYes.setOnClickListener((v)->{saveAndExit(dialog, v);});
    }

    private void saveAndExit(Dialog dialog, View v) {
        dialog.dismiss();
        // The popup is closed before saving, so a validation failure leaves the user on the edit
        // screen with the shaking field.
        saveChanges();
    }

    private void exitWithoutSaving(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    private void closeWithoutRemoving(Dialog dialog, View v) {
        dialog.dismiss();
        // Cancelling the remove dialog only closes the dialog.
    }

    private void confirmRemoveField(Dialog dialog, View fieldView, String field, View v) {
        dialog.dismiss();
        fieldsLayout.removeView(fieldView);
        // Recording the column as hidden makes the check in onCreate skip it on later loads.
        HiddenColumnsTable.hideColumn("customer_pay", field);
        // Walking backwards keeps removal by index from skipping entries; unlike the delete label,
        // this path does not set userTyping.
        for (int i = fieldViews.size() - 1; i >= 0; i--) {
            if (fieldViews.get(i).name.equals(field)) {
                fieldViews.remove(i);
            }
        }
    }
}

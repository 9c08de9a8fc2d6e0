/*
 * Lets the user edit the stored text of the custom columns of customer_buy, meaning every column
 * not listed by CustomerBuyDao.getColumns() and not hidden through HiddenColumnsTable, taken from
 * the row whose id is 0. onCreate builds one input row per such column and keeps a FieldItem for
 * it in items. Each row can be dropped from the form, or hidden permanently after a confirmation
 * dialog. The userTyping flag of inputFieldBuilder decides whether leaving asks to save, and
 * saving validates every remaining field and writes them all back in a single UPDATE of that same
 * row.
 */
package old.adinapp.supermarket.customer.buy;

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

    LinearLayout lytAll;
    /**
     * Fields still on screen; only these are validated and written by saveChanges.
     */
    ArrayList<FieldItem> items = new ArrayList<>();
    /**
     * Fields dropped with the delete button; they are taken out of items, so saveChanges leaves
     * their columns untouched.
     */
    ArrayList<FieldItem> deleted = new ArrayList<>();
    /**
     * Holds the userTyping flag that back navigation checks before leaving.
     */
    InputFieldBuilder inputFieldBuilder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.buy_fueld_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        lytAll = (LinearLayout) findViewById(R.id.lytAll);
        inputFieldBuilder = new InputFieldBuilder();

        findViewById(R.id.txtSave).setOnClickListener((View v) -> {
            showSaveDialog();
        });

        // آماده‌سازی لیست فیلدها
        items.clear();
        deleted.clear();

        // فقط ستون‌های سفارشی customer_buy را نمایش می‌دهیم
        // استفاده از CustomerBuyDao.Column برای شناسایی ستون‌های ثابت
        ArrayList<String> defaultFields = new ArrayList<>();
        // Fixed columns come from CustomerBuyDao and are never offered for editing.
        for (CustomerBuyDao.Column column : CustomerBuyDao.getColumns()) {
            defaultFields.add(column.columnName);
        }

        // دریافت همه ستون‌ها از دیتابیس به جز ستون‌های ثابت و ستون‌های مخفی شده
        Cursor cursor = G.getDatabase().rawQuery(
            "SELECT * FROM customer_buy WHERE id = 0;", null);

        // Column names come from the cursor itself, so every column present in customer_buy is
        // considered, not a fixed list.
        String[] columnNames = cursor.getColumnNames();

        // Only the row with id 0 is read. If it does not exist, no fields are built, and if
        // several rows share that id, each adds its own set of inputs.
        while (cursor.moveToNext()) {
            for (String columnName : columnNames) {
                // فقط ستون‌های سفارشی را نمایش بده (غیر از ستون‌های ثابت و مخفی شده)
                if (!defaultFields.contains(columnName) &&
                    !HiddenColumnsTable.loadHiddenColumns().contains(columnName)) {

                    // The stored value fills the input and also serves as the hint for both the
                    // input and the description text.
                    String value = AppUtils.getStringColumn(cursor, columnName);
                    View v = getLayoutInflater().inflate(R.layout.field_single, null);
                    EditText edt = (EditText) v.findViewById(R.id.edt);
                    TextView txtDesc = (TextView) v.findViewById(R.id.txtDesc);
                    TextView txtDelete = (TextView) v.findViewById(R.id.txtDelet);
                    new InputFieldBuilder().bindView(this, v);
                    edt.setText("" + value);
                    edt.setHint("" + value);
                    txtDesc.setHint("" + value);
                    FieldItem item = new FieldItem();
                    item.columnName = columnName;
                    item.value = value; // مقدار فعلی را ذخیره می‌کنیم
                    item.editText = edt;
                    items.add(item);

                    // دکمه حذف
                    txtDelete.setOnClickListener((View vmian) -> {
                        // Deleting only affects the form, but it marks the screen as changed so
                        // that leaving will ask to save.
                        deleted.add(item);
                        items.remove(item);
                        lytAll.removeView(v);
                        inputFieldBuilder.userTyping = true;
                    });

                    // دکمه سطل آشغال (برای مخفی کردن)
                    TextView txtBtn2 = (TextView) v.findViewById(R.id.txtBtn2);
                    // The second button hides the column for good after confirmation, unlike the
                    // delete button, which only drops it from this form.
                    txtBtn2.setVisibility(View.VISIBLE);
                    txtBtn2.setText(getText(R.string.recycle_bin));
                    txtBtn2.setOnClickListener((View vmian) -> {
                        // نمایش دیالوگ تأیید مخفی کردن
                        showRemoveDialog(v, columnName);
                    });

                    lytAll.addView(v);

                }
            }
        }

        cursor.close();

    }

    @Override
    public void onBackPressed() {
        // Unsaved changes route the back press to the save dialog instead of closing the screen.
        if (inputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toolbar back button follows the same rule as the hardware back press through
        // showHelp, but closes with finish().
        findViewById(R.id.txtBack).setOnClickListener((View view) -> {
            showHelp(view);
        });
    }

    private void showHelp(View view) {
        if (inputFieldBuilder.userTyping) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    /**
     * Lets the first window focus clear userTyping, so anything that raised the flag while
     * onCreate built the form does not count as an unsaved change.
     */
    boolean firstFocus = true;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (firstFocus) {
                inputFieldBuilder.userTyping = false;
                firstFocus = false;
            }
        }
    }

    /**
     * Validates, then writes. The first field that is empty after trimming shakes and aborts the
     * whole save, leaving later fields unchecked and the screen open.
     */
    void saveChanges() {
        // بررسی اینکه هیچ فیلدی خالی نباشد
        for (FieldItem item : items) {
            if (item.editText.getText().toString().trim().length() < 1) {
                final Animation animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
                item.editText.startAnimation(animShake);
                AppUtils.showToastRes(R.string.field_name_cant_be_empty);
                return;
            }
        }

        // ذخیره تغییرات در دیتابیس
        if (items.isEmpty()) {
            // With every field deleted or hidden there is nothing to write, so the screen just
            // closes.
            finish();
            return;
        }
        try {
            String query = "UPDATE customer_buy SET ";

            for (FieldItem fieldItem : items) {
                // Each value is trimmed and its single quotes are doubled for SQL, e.g. items A
                // with x and B with it's build "UPDATE customer_buy SET A='x',B='it''s',".
                query += fieldItem.columnName + "='" + fieldItem.editText.getText().toString().trim().replace("'", "''") + "',";
            }

            // This drops the trailing comma.
            query = query.substring(0, query.length() - 1) + " WHERE id = 0;";
            // Continuing the example, the statement ends "B='it''s' WHERE id = 0;". If execSQL
            // throws, the catch shows a toast and the screen stays open with the user's edits.
            G.getDatabase().execSQL(query);

            // بستن صفحه بعد از تأیید
            finish();
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.input_value_error_check_again);
        }
    }

    // شروع افزودن دکمه برای حذف
    void showRemoveDialog(View mainView, String columnName) {
        // Builds the hide confirmation on the shared popup layout. The dialog is shown only while
        // the activity is not finishing, but its buttons are wired either way.
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog;
        View view;
        TextView txtNo;
        TextView txtYes;
        TextView txtDesc;
        TextView txtTitle;

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) view);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        txtNo = (TextView) view.findViewById(R.id.txtNo);
        txtYes = (TextView) view.findViewById(R.id.txtYes);
        txtYes.setText(R.string.remove_it);
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);
        txtNo.setOnClickListener((View vt) -> {
            onRemoveDialogNo(dialog, vt);
        });
        txtYes.setOnClickListener((View vt) -> {
            onRemoveDialogYes(dialog, columnName, mainView, vt);
        });
    }

    /**
     * Hiding is stored at once through HiddenColumnsTable, whether or not the form is saved later,
     * and it does not set userTyping.
     */
    private void onRemoveDialogYes(Dialog dialog, String columnName, View mainView, View vt) {
        dialog.dismiss();
        // ذخیره ستون در لیست ستون‌های مخفی شده
        HiddenColumnsTable.hideColumn("customer_buy", columnName);
        lytAll.removeView(mainView);
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited; every item with this column name is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).columnName.equals(columnName)) {
                items.remove(i);
            }
        }
    }

    /**
     * Answering No here only closes the dialog, not the screen.
     */
    private void onRemoveDialogNo(Dialog dialog, View vt) {
        dialog.dismiss();
    }
    // پایان افزودن دکمه برای حذف

    // دیالوگ ذخیره تغییرات
    void showSaveDialog() {
        // The same popup layout as the hide dialog, reused for the save question. It is opened by
        // the save button, the back press and the toolbar back button.
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog;
        View view;
        TextView txtNo;
        TextView txtYes;
        TextView txtDesc;
        TextView txtTitle;

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) view);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        txtNo = (TextView) view.findViewById(R.id.txtNo);
        txtYes = (TextView) view.findViewById(R.id.txtYes);
        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);
        txtNo.setOnClickListener((View vt) -> {
            onSaveDialogNo(dialog, vt);
        });
        txtYes.setOnClickListener((View vt) -> {
            onSaveDialogYes(dialog, vt);
        });

    }

    private void onSaveDialogYes(Dialog dialog, View vt) {
        dialog.dismiss();
        // saveChanges may stop on an empty field, in which case the screen stays open after the
        // dialog closes.
        saveChanges();
    }

    private void onSaveDialogNo(Dialog dialog, View vt) {
        // Discards all edits: nothing is written and the screen closes, though columns hidden
        // earlier stay hidden because that was already stored.
        dialog.dismiss();
        finish();
    }

    // کلاس داخلی برای نگهداری اطلاعات فیلد
    static class FieldItem {
        /**
         * columnName is both the SQL column written by saveChanges and the key used to drop hidden
         * items; value keeps the text loaded from the database, while editText holds the current
         * input.
         */
        String columnName;
        String value;
        EditText editText;
    }
}

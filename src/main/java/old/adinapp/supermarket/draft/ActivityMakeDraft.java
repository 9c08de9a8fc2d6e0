/*
 * Screen for editing the draft texts stored by ShareHeaderProvider: an extension name with an
 * insert-name checkbox, plus six text fields. Each field loads its stored text and gets its own
 * save button, which is hidden until the text changes. Pressing that button writes the text back
 * and hides the button again. The checkbox saves the moment it changes. Each field view and then
 * its button are appended to lytAll in display order.
 */
package old.adinapp.supermarket.draft;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rey.material.widget.CheckBox;

import ir.adinapp.supermarket.old.R;

import share.ShareHeaderProvider;

import app.main.InputFieldBuilder;
import app.main.BaseSupermarketActivity;

import beltenor.custom_views.MyCustomEditText;

public class ActivityMakeDraft extends BaseSupermarketActivity {

    /**
     * Container that receives the extension-name save button, then each field view followed by its
     * save button.
     */
    LinearLayout lytAll;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_make_draft);

        lytAll = findViewById(R.id.lytAll);
        title = getString(R.string.draft_texts);


        final MyCustomEditText edtExtensionName = findViewById(R.id.edtExtensionName);
        final CheckBox chkInserName = findViewById(R.id.chkInserName);
        // The extension-name save button comes from the shared button_save layout and is appended
        // to lytAll rather than declared in activity_make_draft.
        final View btnSave = getLayoutInflater().inflate(R.layout.button_save, null);
        lytAll.addView(btnSave);

        edtExtensionName.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button appears on edit only while the checkbox is checked. With it
                // unchecked, edits to the extension name leave the button hidden.
                if (chkInserName.isChecked()) {
                    btnSave.setVisibility(View.VISIBLE);
                }
            }

        });


        btnSave.setOnClickListener(v -> {
            saveExtensionName(edtExtensionName, btnSave, v);
        });

        // The stored text is set after the watcher is attached. Hiding the button later in
        // onCreate undoes any visibility this load may cause.
        edtExtensionName.setText(ShareHeaderProvider.getExtensionName());
        // The stored state is applied before the listener is attached, so restoring it does not
        // trigger a save.
        chkInserName.setCheckedImmediately(ShareHeaderProvider.isInsertName());
        chkInserName.setOnCheckedChangeListener((checkBox, isChecked) -> {
            saveInsertName(checkBox, isChecked);
        });

        edtExtensionName.getEditText().setSingleLine(false);
        // This hide comes after the initial text and checkbox state, so the button always starts
        // hidden.
        btnSave.setVisibility(View.GONE);


        // A single builder binds every field view below.
        InputFieldBuilder builder;


        {
            // Each brace block scopes its own view, edit and btnSave2, so the six fields reuse
            // these names without clashing.
            builder = new InputFieldBuilder();
            String allDebtCustomerText = getString(R.string.draft_all_debt_customer);
            View view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
            final EditText edit = view.findViewById(R.id.edt);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            edit.setHint(allDebtCustomerText);
            txtDesc.setText(allDebtCustomerText);
            builder.bindView(this, view);
            // The stored text is set before the watcher is attached, so loading it does not reveal
            // the button.
            edit.setText(ShareHeaderProvider.getAllDebtCustomer());

            final View btnSave2 = getLayoutInflater().inflate(R.layout.button_save, null);
            lytAll.addView(view);
            lytAll.addView(btnSave2);
            btnSave2.setVisibility(View.GONE);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any change reveals the button, including editing back to the stored text.
                    btnSave2.setVisibility(View.VISIBLE);
                }
            });
            btnSave2.setOnClickListener(v -> {
                saveAllDebtCustomer(edit, btnSave2, v);
            });
        }

        {
            // Same pattern as the block above, for the customer-buy draft text.
            String btnName = getString(R.string.draft_customer_buy_title);
            View view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
            final EditText edit = view.findViewById(R.id.edt);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            edit.setHint(btnName);
            txtDesc.setText(btnName);
            builder.bindView(this, view);
            edit.setText(ShareHeaderProvider.getCustomerBuy());

            final View btnSave2 = getLayoutInflater().inflate(R.layout.button_save, null);
            lytAll.addView(view);
            lytAll.addView(btnSave2);
            btnSave2.setVisibility(View.GONE);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    btnSave2.setVisibility(View.VISIBLE);
                }
            });
            btnSave2.setOnClickListener(v -> {
                saveCustomerBuy(edit, btnSave2, v);
            });
        }

        {
            // Same pattern, for the customer-pay draft text.
            String btnName = getString(R.string.draft_customer_pay_title);
            View view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
            final EditText edit = view.findViewById(R.id.edt);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            edit.setHint(btnName);
            txtDesc.setText(btnName);
            builder.bindView(this, view);
            edit.setText(ShareHeaderProvider.getCustomerPay());

            final View btnSave2 = getLayoutInflater().inflate(R.layout.button_save, null);
            lytAll.addView(view);
            lytAll.addView(btnSave2);
            btnSave2.setVisibility(View.GONE);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    btnSave2.setVisibility(View.VISIBLE);
                }
            });
            btnSave2.setOnClickListener(v -> {
                saveCustomerPay(edit, btnSave2, v);
            });
        }


        {
            // Same pattern, for the seller all-debt draft text.
            String txts = getString(R.string.draft_all_debt_seller_title);
            View view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
            final EditText edit = view.findViewById(R.id.edt);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            edit.setHint(txts);
            txtDesc.setText(txts);
            builder.bindView(this, view);
            edit.setText(ShareHeaderProvider.getAllDebtSeller());

            final View btnSave2 = getLayoutInflater().inflate(R.layout.button_save, null);
            lytAll.addView(view);
            lytAll.addView(btnSave2);
            btnSave2.setVisibility(View.GONE);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    btnSave2.setVisibility(View.VISIBLE);
                }
            });
            btnSave2.setOnClickListener(v -> {
                saveAllDebtSeller(edit, btnSave2, v);
            });
        }


        {
            // This local title hides the inherited title field inside this block only.
            String title = getString(R.string.draft_buy_seller_title);
            View view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
            final EditText edit = view.findViewById(R.id.edt);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            edit.setHint(title);
            txtDesc.setText(title);
            builder.bindView(this, view);
            edit.setText(ShareHeaderProvider.getBuySeller());

            final View btnSave2 = getLayoutInflater().inflate(R.layout.button_save, null);
            lytAll.addView(view);
            lytAll.addView(btnSave2);
            btnSave2.setVisibility(View.GONE);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    btnSave2.setVisibility(View.VISIBLE);
                }
            });
            btnSave2.setOnClickListener(v -> {
                saveBuySeller(edit, btnSave2, v);
            });
        }

        {
            // Same pattern, for the seller-pay draft text, which is the last field added to
            // lytAll.
            String title = getString(R.string.draft_seller_pay_title);
            View view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
            final EditText edit = view.findViewById(R.id.edt);
            TextView txtDesc = view.findViewById(R.id.txtDesc);
            edit.setHint(title);
            txtDesc.setText(title);
            builder.bindView(this, view);
            edit.setText(ShareHeaderProvider.getSellerPay());

            final View btnSave2 = getLayoutInflater().inflate(R.layout.button_save, null);
            lytAll.addView(view);
            lytAll.addView(btnSave2);
            btnSave2.setVisibility(View.GONE);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    btnSave2.setVisibility(View.VISIBLE);
                }
            });
            btnSave2.setOnClickListener(v -> {
                saveSellerPay(edit, btnSave2, v);
            });
        }

    }


    /**
     * Each save helper writes the field text to ShareHeaderProvider, then hides the button that
     * triggered it. The helpers are static and hold no reference to the activity.
     */
    private static void saveAllDebtCustomer(EditText edit, View btnSave, View v) {
        ShareHeaderProvider.saveAllDebtCustomer(edit.getText().toString());
        btnSave.setVisibility(View.GONE);
    }

    /**
     * The checkbox value is saved directly, with no save button involved.
     */
    private static void saveInsertName(CompoundButton con, boolean value) {
        ShareHeaderProvider.saveInsertName(value);
    }

    /**
     * MyCustomEditText's getText result is passed as is, without toString, unlike the EditText
     * helpers.
     */
    private static void saveExtensionName(MyCustomEditText edit, View btnSave, View v) {
        ShareHeaderProvider.saveExtensionName(edit.getText());
        btnSave.setVisibility(View.GONE);
    }

    private static void saveSellerPay(EditText edit, View btnSave, View v) {
        ShareHeaderProvider.saveSellerPay(edit.getText().toString());
        btnSave.setVisibility(View.GONE);
    }

    private static void saveBuySeller(EditText edit, View btnSave, View v) {
        ShareHeaderProvider.saveBuySeller(edit.getText().toString());
        btnSave.setVisibility(View.GONE);
    }

    private static void saveAllDebtSeller(EditText edit, View btnSave, View v) {
        ShareHeaderProvider.saveAllDebtSeller(edit.getText().toString());
        btnSave.setVisibility(View.GONE);
    }

    private static void saveCustomerPay(EditText edit, View btnSave, View v) {
        ShareHeaderProvider.saveCustomerPay(edit.getText().toString());
        btnSave.setVisibility(View.GONE);
    }

    /**
     * Writes the customer-buy text and hides that field's button.
     */
    private static void saveCustomerBuy(EditText edit, View btnSave, View v) {
        ShareHeaderProvider.saveCustomerBuy(edit.getText().toString());
        btnSave.setVisibility(View.GONE);
    }


}

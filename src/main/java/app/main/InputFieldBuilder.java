/*
 * Wires an input row whose layout holds edt, txtDesc and txtClear. The hint shows as both the
 * field hint and the caption, and the caption and clear button fade in when text appears and fade
 * out when the field empties. Setters return this for chaining and must run before bindView, which
 * reads hintText once, while formatEnabled is read on every change. bindTextFormatter is a
 * separate formatter for a bare EditText. Each watcher removes itself while rewriting the text, so
 * its own setText calls do not re-enter it.
 */
package app.main;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;

import beltenor.AppUtils;
import beltenor.custom_views.SimpleTextWatcher;

public class InputFieldBuilder {

    /**
     * When true, bindView's watcher adds thousands separators after each edit.
     */
    public boolean formatEnabled = false;
    public String hintText = "";

    public InputFieldBuilder setHintText(String hint) {
        hintText = hint;
        return this;
    }


    private static void clearText(EditText edt, View v) {
        edt.setText("");
    }

    /**
     * apply simple text formatting to an edit text, no need to view
     * this only works when an edit text is used alone and there are no other text change listeners
     */
    public void bindTextFormatter(EditText editText) {
        // Uses removal and re-adding around setText instead of a guard flag; with other text
        // watchers on the field, they would see every intermediate rewrite.
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {


                try {
                    Log.i("dsfsdfsdfwwe", "string = " + editText.getText().toString());
                    editText.removeTextChangedListener(this);
                    String string = editText.getText().toString();
                    if (string == null || string.equals("")) {
                        editText.addTextChangedListener(this);
                        return;
                    }
                    // A leading "." becomes "0.", so ".5" is replaced by "0." and the typed digit
                    // after the dot is lost. The later steps read the field again, so they see
                    // "0." rather than string.
                    if (string.startsWith("."))
                        editText.setText("0.");
                    if (string.length() > 1 && string.startsWith("0")
                            && !string.startsWith("0.")) {
                        // Only the first zero is removed, so "05" becomes "5" and "007" becomes
                        // "07"; "0" alone and "0.x" are kept.
                        editText.setText(string.replaceFirst("0",""));
                    }

                    // The current text is normalized and reformatted, and the cursor is moved to
                    // the end because setText resets it.
                    String newString = AppUtils.normalizeNumberString(editText.getText().toString());
                    if (!string.equals(""))
                        editText.setText(AppUtils
                                .formatThousandsSeparator(newString));
                    editText.setSelection(editText.getText().toString()
                            .length());
                    editText.addTextChangedListener(this);
                } catch (Exception e) {
                    Log.i("dsfsdfsdfwwe", "e = " + e.getMessage());
                    AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
                    editText.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    public void bindView(Activity activity,View layout) {
        final EditText edt = layout.findViewById(R.id.edt);
        final TextView txtDesc = layout.findViewById(R.id.txtDesc);
        final TextView txtClear = layout.findViewById(R.id.txtClear);
        txtClear.setVisibility(View.GONE);
        txtDesc.setVisibility(View.GONE);
        // userTyping is static, so this reset and the flag set in beforeTextChanged are shared by
        // every bound field.
        userTyping = false;
        if (hintText != null && hintText.length()>0) {
            txtDesc.setText("" + hintText);
            edt.setHint("" + hintText);
        }
        edt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Fires for every change, including setText from code and the clear button, not
                // only for keystrokes.
                userTyping = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatEnabled) {
                    try {
                        String string = edt.getText().toString();
                        if (string != null && !string.equals("")) {
                            edt.removeTextChangedListener(this);
                            if (string.startsWith("."))
                                edt.setText("0.");
                            // Any text longer than "0" that starts with "0" and is not a decimal
                            // is cleared completely, so typing "05" empties the field.
                            if (string.length() > 1 && string.startsWith("0")
                                    && !string.startsWith("0."))
                                edt.setText("");
                            // The commas of the earlier formatting are removed before formatting
                            // again, and the current text is used, including the "0." or cleared
                            // text.
                            String newString = edt.getText().toString().replace(
                                    ",", "");
                            if (!newString.equals(""))
                                edt.setText(AppUtils
                                        .formatThousandsSeparator(newString));
                            edt.setSelection(edt.getText().toString()
                                    .length());
                            edt.addTextChangedListener(this);
                        }
                    } catch (Exception ignored) {
                        edt.removeTextChangedListener(this);
                        edt.addTextChangedListener(this);
                    }
                }
                // Visibility is switched only on a change of state. An empty field hides a visible
                // clear button and caption, and a non-empty field shows them only if they are
                // hidden.
                int visibility = txtClear.getVisibility();
                if (edt.getText().toString().length() == 0) {
                    if (visibility == View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(activity,
                                R.anim.fade_out_by_alpha);
                        txtClear.startAnimation(animation);
                        txtClear.setVisibility(View.GONE);

                        Animation animation2 = AnimationUtils.loadAnimation(activity,
                                R.anim.fade_out);
                        txtDesc.startAnimation(animation2);
                        txtDesc.setVisibility(View.GONE);

                    }

                } else {
                    if (visibility == View.GONE) {
                        Object tag = txtClear.getTag();
                        // A clear button tagged "disable" keeps both views hidden while text is
                        // present.
                        if(tag.equals("disable")){
                            return;
                        }
                        Animation animation = AnimationUtils.loadAnimation(activity,
                                R.anim.fade_in_by_alpha);
                        txtClear.startAnimation(animation);
                        txtClear.setVisibility(View.VISIBLE);


                        Animation animation2 = AnimationUtils.loadAnimation(activity,
                                R.anim.fade_in);
                        txtDesc.startAnimation(animation2);
                        txtDesc.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        // Emptying the field triggers the watcher above, which fades out the clear button and
        // caption.
        txtClear.setOnClickListener(v -> {
            clearText(edt ,v);
        });
    }

    public InputFieldBuilder setFormatEnabled(boolean ss) {
        this.formatEnabled = ss;
        return this;
    }

    public static boolean userTyping = false;

}

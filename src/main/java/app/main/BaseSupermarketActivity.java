/*
 * Supplies shared screen behaviour for the supermarket activities. On each resume it restyles the
 * window when trackOnResume is set. It then writes the stored title, fab text and back label into
 * the txtTitle, txtFab and txtBack views when the layout has them, and runs
 * AppUtils.applyFontsRecursive over the whole decor view. On the listed view screens, every focus
 * gain walks the view tree and gives each row holding an R.id.edt TextView a double-click handler
 * that copies that text to the clipboard. The title and label fields are plain state that is set
 * before resume or through setTitle, and onResume reapplies it each time.
 */
package app.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ir.adinapp.supermarket.old.R;

import java.lang.reflect.Field;

import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.cost.ActivityViewCost;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;
import old.adinapp.supermarket.customer.pay.ActivityViewCustomerPay;
import old.adinapp.supermarket.fund_acc.account.ActivityViewBankAccount;
import old.adinapp.supermarket.fund_acc.deposit.ActivityViewDeposit;
import old.adinapp.supermarket.fund_acc.fund.ActivityViewFund;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal;
import old.adinapp.supermarket.marketer.ActivityViewMarketer;
import old.adinapp.supermarket.product.input.ActivityViewInput;
import old.adinapp.supermarket.product.product.ActivityViewProduct;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;
import old.adinapp.supermarket.seller.pay.ActivityViewSellerPay;
import old.adinapp.supermarket.seller.seller.ActivityViewSeller;

import beltenor.AppUtils;

import app.ui.WindowStyler;

public abstract class BaseSupermarketActivity extends BaseActivity {
    /**
     * Reapplied to txtTitle on every resume; setTitle keeps it in step so a later resume does not
     * bring back an older title.
     */
    public String title = "";
    /**
     * Written to txtFab only when non-empty, so by default the layout's own fab text stays in
     * place.
     */
    public String fabText = "";
    /**
     * When null the back view shows R.string.back; otherwise this text replaces that default.
     */
    public String backButtonText;
    /**
     * When false, onResume skips WindowStyler.apply but still sets the texts and fonts.
     */
    public boolean trackOnResume = true;
    /**
     * Wired as the txtBack click handler, so tapping back ends the activity; the view argument is
     * not used.
     */
    private void showHelp(View v) {

        finish();
    }

    /**
     * Reads the private View.mListenerInfo and View$ListenerInfo.mOnClickListener fields by
     * reflection to learn whether a click listener is set. Any exception during the lookup returns
     * false, and the row is then treated as having no listener.
     */
    private boolean hasClickListener(View v) {
        try {
            Field listenerInfoField = Class.forName("android.view.View")
                    .getDeclaredField("mListenerInfo");

            Object listenerInfo = null;
            if (listenerInfoField != null) {
                listenerInfoField.setAccessible(true);
                listenerInfo = listenerInfoField.get(v);
            }

            Field clickListenerField = Class.forName("android.view.View$ListenerInfo")
                    .getDeclaredField("mOnClickListener");

            View.OnClickListener listener = null;
            if (clickListenerField != null && listenerInfo != null) {
                listener = (View.OnClickListener) clickListenerField.get(listenerInfo);
            }

            return listener != null;

        } catch (Exception ignored) {
            return false;
        }
    }

    public int getColorCompat(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }
    /**
     * Depth-first walk of the tree under root that recurses into nested groups; only TextView
     * leaves with id R.id.edt get a handler. Precondition: such a TextView sits at least two
     * levels below a View, since its grandparent is cast and receives the listener.
     */
    public void attachCopyListeners(ViewGroup root) {

        int count = root.getChildCount();

        for (int i = 0; i < count; i++) {

            View child = root.getChildAt(i);

            if (child instanceof ViewGroup) {

                attachCopyListeners((ViewGroup) child);

            } else if (child instanceof TextView &&
                    child.getId() == R.id.edt) {

                // the grandparent is the clickable row that holds the text
                View grandParent = (View) child.getParent().getParent();

                // leave rows that already have a click listener alone
                if (hasClickListener(grandParent)) {
                    // Besides rows with their own handlers, this also skips rows given the copy
                    // listener on an earlier pass, because onWindowFocusChanged repeats this walk
                    // on every focus gain.
                    continue;
                }

                // Single clicks do nothing, so only a double click on the row has an effect.
                grandParent.setOnClickListener(new DoubleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                    }

                    @Override
                    public void onDoubleClick(View v) {

                        String text = ((TextView) child)
                                .getText()
                                .toString();

                        // Empty text is neither copied nor announced with a toast.
                        if (text != null && text.length() > 0) {

                            AppUtils.copyToClipboard(
                                    BaseSupermarketActivity.this.getActivity(),
                                    text
                            );

                            AppUtils.showToast(
                                    getString(R.string.copied)
                            );
                        }
                    }
                });
            }
        }
    }



    private void setTitleText(String textString) {
        ((TextView)findViewById(R.id.txtTitle)).setText(textString);
    }

    /**
     * The title is stored before the view check, so a title set before the layout exists is still
     * shown by the next onResume. The setText is posted through runOnUiThread, so this may be
     * called off the UI thread.
     */
    protected void setTitle(String titleString) {
        this.title = titleString;

        if (findViewById(R.id.txtTitle) != null && titleString != null)
            runOnUiThread(() -> setTitleText(titleString));
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Order matters: window styling comes first, then the texts, and the font pass runs last
        // over the whole decor view.
        super.onResume();
        if (trackOnResume){
            WindowStyler.apply(this);
        }

        if (findViewById(R.id.txtTitle) != null && title != null)
            ((TextView) findViewById(R.id.txtTitle)).setText(title);
        if (findViewById(R.id.txtFab) != null && fabText != null && fabText.length() > 0)
            ((TextView) findViewById(R.id.txtFab)).setText(fabText);

        // The default back label is written first and only then overwritten when backButtonText is
        // set, so setting backButtonText back to null restores the default on the next resume.
        if ( findViewById(R.id.txtBack) != null) {
            ((TextView) findViewById(R.id.txtBack)).setText(getText(R.string.back));

            if (backButtonText != null)
                ((TextView) findViewById(R.id.txtBack)).setText(backButtonText);

            findViewById(R.id.txtBack).setOnClickListener(this::showHelp);
        }

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // This runs on every focus gain, not once; the hasClickListener check in
        // attachCopyListeners keeps repeated passes from replacing handlers already attached.
        if (hasFocus) {

            // only on the view screens

            if (this instanceof ActivityViewCustomer ||
                    this instanceof ActivityViewSeller ||
                    this instanceof ActivityViewProduct ||
                    this instanceof ActivityViewCustomerBuy ||
                    this instanceof ActivityViewCustomerPay ||
                    this instanceof ActivityViewSellerBuy ||
                    this instanceof ActivityViewSellerPay ||
                    this instanceof ActivityViewInput ||
                    this instanceof ActivityViewBankAccount ||
                    this instanceof ActivityViewCheque ||
                    this instanceof ActivityViewCost ||
                    this instanceof ActivityViewFund ||
                    this instanceof ActivityViewWithdrawal ||
                    this instanceof ActivityViewDeposit     ||
                    this instanceof ActivityViewMarketer

            ) {

                attachCopyListeners((ViewGroup) getWindow().getDecorView());
            }
        }
    }

}

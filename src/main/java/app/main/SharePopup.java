/*
 * Builds editable share-message dialogs about a seller's or a customer's account, where each
 * message is either the overall balance, one buy record or one payment record. Each public show
 * method runs its own queries, sets a draft text and, for buy and pay, stores the record summary
 * in the shared header field. The two checkboxes later rebuild the draft from that field,
 * buyListLabel and a precomputed overall-balance line. Pressing Yes hands the text and phone
 * number to showImagePickerPopup, which offers general sharing or SMS. Because header and
 * buyListLabel are instance fields, the most recent show call on this instance decides what the
 * checkbox handlers use.
 */
package app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import share.ShareHeaderProvider;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.seller.seller.SellerDb;

import beltenor.AppUtils;

public class SharePopup {

    /**
     * The Activity passed to this instance's constructor. Each popup method and
     * showImagePickerPopup uses that Activity.
     */
    Activity activity;
    /**
     * header holds the record summary for the open buy or pay popup, buyListLabel holds the list
     * section shown when the orders checkbox is on, and separator is the divider line placed
     * between sections of a message.
     */
    String header = "", buyListLabel = "", separator = "\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640";

    /**
     * Stores the Activity in the instance field and builds the list label. The buy popups
     * rebuild that label from the same text before appending their list.
     */
    public SharePopup(Activity activity) {
        this.activity = activity;
        buyListLabel = activity.getString(R.string.buy_list) + " : ";
    }


    /**
     * Reads the field's text at click time, so the message sent is whatever the field holds then,
     * including any change made by the checkboxes. It opens the share chooser before closing this
     * dialog.
     */
    private void sendSellerDebtText(TextView edtMessage, String phoneNumber, final AlertDialog b, View v) {
        showImagePickerPopup(activity, edtMessage.getText().toString(), phoneNumber);
        b.dismiss();
    }


    /**
     * Rebuilds the buy message from both checkboxes' current states rather than from isChecked, so
     * the result depends only on the pair of states. header and buyListLabel are read when the box
     * is toggled, not when the popup was opened.
     */
    private void refreshSellerBuyText(CheckBox chkOrdersList, CheckBox chkAllDebit, TextView edtMessage, String orderDebetAll, CompoundButton buttonView, boolean isChecked) {

        // Four cases: both on gives header, divider, list, divider and total; list only gives
        // header, divider and list; total only gives header, divider and total; neither gives the
        // header alone.
        if (chkOrdersList.isChecked()) {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + buyListLabel + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header + "\n" + separator + "\n" + buyListLabel);
            }
        } else {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header);
            }
        }

    }

    /**
     * Produces the same text as refreshSellerBuyText for the same pair of checkbox states, so the
     * draft is identical whichever box fired.
     */
    private void refreshSellerBuyTextOnDebit(CheckBox chkOrdersList, CheckBox chkAllDebit, TextView edtMessage, String orderDebetAll, CompoundButton buttonView, boolean isChecked) {
        if (chkOrdersList.isChecked()) {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + buyListLabel + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header + "\n" + separator + "\n" + buyListLabel);
            }
        } else {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header);
            }
        }
    }


    /**
     * Passes the draft as a String snapshot with the seller's phone number, then closes the buy
     * dialog.
     */
    private void sendSellerBuyText(TextView edtMessage, String phoneNumber, AlertDialog b, View v) {
        showImagePickerPopup(activity, edtMessage.getText().toString(), phoneNumber);
        b.dismiss();
    }


    /**
     * Same four-way layout as the buy version, but the list section passes through
     * AppUtils.formatListLabel before it is added.
     */
    private void refreshSellerPayText(CheckBox chkOrdersList, CheckBox chkAllDebit, TextView edtMessage, String orderDebetAll, CompoundButton buttonView, boolean isChecked) {
        if (chkOrdersList.isChecked()) {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + AppUtils.formatListLabel(buyListLabel) + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header + "\n" + separator + "\n" + AppUtils.formatListLabel(buyListLabel));
            }
        } else {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header);
            }
        }
    }

    /**
     * Gives the same text as refreshSellerPayText for the same checkbox states.
     */
    private void refreshSellerPayTextOnDebit(CheckBox chkOrdersList, CheckBox chkAllDebit, TextView edtMessage, String orderDebetAll, CompoundButton buttonView, boolean isChecked) {

        if (chkOrdersList.isChecked()) {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + AppUtils.formatListLabel(buyListLabel) + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header + "\n" + separator + "\n" + AppUtils.formatListLabel(buyListLabel));
            }
        } else {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header);
            }
        }
    }

    /**
     * Sends the pay draft and phone number on to the share chooser, then closes the pay dialog.
     */
    private void sendSellerPayText(TextView edtMessage, String phoneNumber, AlertDialog b, View v) {
        showImagePickerPopup(activity, edtMessage.getText().toString(), phoneNumber);
        b.dismiss();
    }

    /**
     * Closes the pay dialog without sending anything; the No button triggers this.
     */
    private static void dismissSellerPay(AlertDialog b, View v) {
        b.dismiss();
    }

    /**
     * Closes the seller balance dialog without sending anything.
     */
    private static void dismissSellerDebt(AlertDialog b, View v) {
        b.dismiss();
    }

    /**
     * Closes the seller buy dialog without sending anything.
     */
    private static void dismissSellerBuy(AlertDialog b, View v) {
        b.dismiss();
    }


    /**
     * Shows the seller's overall balance as one message with no optional sections, so neither
     * checkbox is used. The balance is the seller row's buy minus pay minus offs, reduced by the
     * pending cheque sum and then offset against a linked customer's balance.
     */
    public void showSellerDebtPopup(String sellerId, final int whichSender) {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.send_text_popup, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog b = dialogBuilder.create();
        b.setCanceledOnTouchOutside(true);                       // allow cancel when touching the edges
        // The dialog is only shown while the activity is not finishing, but the views below are
        // still filled in either way.
        if (!activity.isFinishing()) {
            b.show();
        }
        double sellerDebt = 0, sellerPay = 0, sellerBuy = 0, sellerOffs = 0;
        String phoneNumber = "";
        final TextView edtMessage = (TextView) dialogView.findViewById(R.id.edt);
        final CheckBox chkOrdersList = (CheckBox) dialogView.findViewById(R.id.chk_list);
        final CheckBox chkAllDebit = (CheckBox) dialogView.findViewById(R.id.chk_all_debit);
        ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(R.string.send_all_debt_to_seller);

        // Both checkboxes are hidden, so this popup's text is fixed to the header plus the balance
        // line.
        chkOrdersList.setVisibility(View.GONE);
        chkAllDebit.setVisibility(View.GONE);
        Cursor cursor = G.getDatabase().
                rawQuery("SELECT * FROM seller WHERE seller_id = ?",
                        new String[]{String.valueOf(sellerId)});
        // If several rows match, the values from the last row win. If none match, buy, pay and
        // offs stay 0 and the phone stays empty.
        while (cursor.moveToNext()) {
            sellerBuy = AppUtils.getDoubleColumn(cursor, "buy");
            sellerPay = AppUtils.getDoubleColumn(cursor, "pay");
            sellerOffs = AppUtils.getDoubleColumn(cursor, "offs");
            phoneNumber = AppUtils.getStringColumn(cursor, "phone");
        }
        cursor.close();
        // For example, buy 1000, pay 400 and offs 100 give 500; pending cheques of 200 then bring
        // it to 300.
        sellerDebt = sellerBuy - sellerPay - sellerOffs;

        // Subtract pending cheques for this seller from balance
        double pendingChequesSellerDebt = ChequeDao.getPendingSumForSeller(sellerId);
        sellerDebt = sellerDebt - pendingChequesSellerDebt;

        // Offset by the balance of the customer linked to this seller
        long connectedCustomerId = CustomerData.getCustomerConnectedToSeller(AppUtils.parseLongSafe(sellerId));
        // Only an id above zero counts as a linked customer; otherwise the balance is left as
        // computed.
        if (connectedCustomerId > 0) {
            double externalCustomerDebt = CustomerData.getBalanceWithCheques(connectedCustomerId);
            sellerDebt = AppUtils.addDecimals(sellerDebt, -externalCustomerDebt);
        }

        // The name prefix is added only when ShareHeaderProvider.isInsertName() is true; otherwise
        // the message starts with the fixed heading.
        String hdr = ShareHeaderProvider.isInsertName() ? SellerDb.getSellerName(AppUtils.parseLongSafe(sellerId)) + " " + ShareHeaderProvider.getExtensionName() + " " : "";
        String text = hdr + ShareHeaderProvider.getAllDebtSeller();
        // A negative balance is shown under the request label with its sign flipped, so -250
        // prints as 250. Zero and positive values go under the debt label unchanged.
        if (sellerDebt < 0) {
            text += "\n" + activity.getString(R.string.all_my_request) + " : " + G.getNumberFormat().format(-sellerDebt) + " " + G.getCurrency();
        } else {
            text += "\n" + activity.getString(R.string.all_my_debt) + " : " + G.getNumberFormat().format(sellerDebt) + " " + G.getCurrency();
        }

        edtMessage.setText(text);

        // phoneNumber is reassigned in the loop and so is not effectively final; the lambdas below
        // can only capture this final copy.
        final String finalPhone = phoneNumber;
        final AlertDialog finalB = b;
        // Yes sends the current text on to the share chooser.
        dialogView.findViewById(R.id.txtYes).setOnClickListener(v -> {
            sendSellerDebtText(edtMessage, finalPhone, finalB, v);
        });

        // No closes the dialog without sending.
        dialogView.findViewById(R.id.txtNo).setOnClickListener(v -> {
            dismissSellerDebt(finalB, v);
        });
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);

    }

    /**
     * Shows one seller buy record: date, buy, pay, offs and that record's remaining debt after
     * cheques, with optional sections for the shopping list and the overall balance. It fills
     * header and may overwrite buyListLabel, which the checkbox handlers read later.
     */
    public void showSellerBuyPopup(String sellerId, String sellerBuyId, final int whichSender) {

        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.send_text_popup, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog b = dialogBuilder.create();
        b.setCanceledOnTouchOutside(true);                       // allow cancel when touching the edges
        if (!activity.isFinishing()) {
            b.show();
        }

        double sellerDebt = 0, sellerPay = 0, sellerBuy = 0, sellerOffs = 0;
        String phoneNumber = "";

        final TextView edtMessage = (TextView) dialogView.findViewById(R.id.edt);
        final CheckBox chkOrdersList = (CheckBox) dialogView.findViewById(R.id.chk_list);
        final CheckBox chkAllDebit = (CheckBox) dialogView.findViewById(R.id.chk_all_debit);
        ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(R.string.send_buy_masaage_to_seller);

        // The first query reads the single buy record by its own id; the seller row is read
        // afterwards for the overall balance and phone.
        Cursor cursor = G.getDatabase().
                rawQuery("SELECT * FROM seller_buy WHERE seller_buy_id = ?",
                        new String[]{String.valueOf(sellerBuyId)});

        double sellerLastPay = 0, sellerLastBuy = 0, sellerLastOffs = 0, lastTotalDebt = 0;
        String lastDate = "", cheques = "";
        while (cursor.moveToNext()) {

            // An empty shopping list hides the orders checkbox, and buyListLabel then keeps
            // whatever value it already held.
            if (AppUtils.getStringColumn(cursor, "seller_shoping_list").length() < 1) {
                chkOrdersList.setVisibility(View.GONE);
            } else {
                // A non-empty list replaces the field with the label, a newline and the formatted
                // list. This text stays in the field for later popups on this instance.
                buyListLabel = activity.getString(R.string.buy_list) + " : " + "\n";
                buyListLabel += AppUtils.formatOrdersList(AppUtils.getStringColumn(cursor, "seller_shoping_list"));
                chkOrdersList.setVisibility(View.VISIBLE);
            }
            sellerLastBuy = AppUtils.getDoubleColumn(cursor, "buy");
            sellerLastPay = AppUtils.getDoubleColumn(cursor, "pay");
            sellerLastOffs = AppUtils.getDoubleColumn(cursor, "offs");
            cheques = AppUtils.getStringColumn(cursor, "cheque");
            lastDate = AppUtils.getStringColumn(cursor, "seller_buy_time") + " - " + AppUtils.getStringColumn(cursor, "seller_buy_date");

        }
        cursor.close();

        // Sum of the cheques with status 1 or 2
        ArrayList<String> chequeIds = ChequeDao.getExistingIds(cheques);
        double totalChequesPrice = 0;
        // Only cheque ids that ChequeDao.chequeExists confirms and whose status is 1 or 2 add
        // their price; any other status is skipped.
        for (String chequeId : chequeIds) {
            if (ChequeDao.chequeExists(chequeId)) {
                int passedValue = ChequeDao.getPassedStatus(chequeId);
                if (passedValue == 2 || passedValue == 1) {  // Status 2 or 1, add to total
                    totalChequesPrice += ChequeDao.getPriceByStringId(chequeId);
                }
            }
        }

        // For example, buy 1000, pay 300, offs 100 and counted cheques 200 give 400. Unlike the
        // overall balance, this value is printed with its sign as is.
        lastTotalDebt = sellerLastBuy - sellerLastPay - sellerLastOffs - totalChequesPrice;

        // The name is assigned with "=" here and the lines below append with "+=". If names are
        // disabled, the header starts empty.
        header = "";
        if (ShareHeaderProvider.isInsertName()) {
            header = SellerDb.getSellerName(AppUtils.parseLongSafe(sellerId)) + " " + ShareHeaderProvider.getExtensionName() + " ";
        }
        header += ShareHeaderProvider.getBuySeller();
        header += "\n" + activity.getString(R.string.buy_date_time) + " : " + lastDate;
        header += "\n" + activity.getString(R.string.buy_amount) + " : " + G.getNumberFormat().format(sellerLastBuy) + " " + G.getCurrency();
        header += "\n" + activity.getString(R.string.pay_amount) + " : " + G.getNumberFormat().format(sellerLastPay) + " " + G.getCurrency();
        header += "\n" + activity.getString(R.string.off_amount) + " : " + G.getNumberFormat().format(sellerLastOffs) + " " + G.getCurrency();
        header += "\n" + activity.getString(R.string.buy_debt_amount) + " : " + G.getNumberFormat().format(lastTotalDebt) + " " + G.getCurrency();
        // The draft starts as the header alone, which matches the text the refresh methods produce
        // when both checkboxes are off.
        edtMessage.setText(header);

        // The cursor variable is reused after the first cursor was closed. As before, the last row
        // wins and missing rows leave zeros and an empty phone.
        cursor = G.getDatabase().
                rawQuery("SELECT * FROM seller WHERE seller_id = ?",
                        new String[]{String.valueOf(sellerId)});
        while (cursor.moveToNext()) {
            sellerBuy = AppUtils.getDoubleColumn(cursor, "buy");
            sellerPay = AppUtils.getDoubleColumn(cursor, "pay");
            sellerOffs = AppUtils.getDoubleColumn(cursor, "offs");
            phoneNumber = AppUtils.getStringColumn(cursor, "phone");
        }
        cursor.close();
        // Same balance steps as the balance popup: buy minus pay minus offs, minus pending
        // cheques, then offset by a linked customer.
        sellerDebt = sellerBuy - sellerPay - sellerOffs;

        // Subtract pending cheques for this seller from balance
        double pendingChequesSellerDebt = ChequeDao.getPendingSumForSeller(sellerId);
        sellerDebt = sellerDebt - pendingChequesSellerDebt;

        // Offset by the balance of the customer linked to this seller
        long connectedCustomerId = CustomerData.getCustomerConnectedToSeller(AppUtils.parseLongSafe(sellerId));
        if (connectedCustomerId > 0) {
            double externalCustomerDebt = CustomerData.getBalanceWithCheques(connectedCustomerId);
            sellerDebt = AppUtils.addDecimals(sellerDebt, -externalCustomerDebt);
        }

        String orderDebetAll = "";

        // The overall balance line is built once here. The handlers splice it in or leave it out,
        // but they never recompute it.
        if (sellerDebt < 0) {
            orderDebetAll = activity.getString(R.string.all_my_request) + " : " + G.getNumberFormat().format(-sellerDebt) + " " + G.getCurrency();
        } else {
            orderDebetAll = activity.getString(R.string.all_my_debt) + " : " + G.getNumberFormat().format(sellerDebt) + " " + G.getCurrency();
        }

        // A final copy is needed for lambda capture, because orderDebetAll is assigned twice.
        final String f_orderDebetAll = orderDebetAll;
        // Each box gets its own handler, but both produce the same text for the same pair of
        // states.
        chkOrdersList.setOnCheckedChangeListener((buttonView, isChecked) -> {
            refreshSellerBuyText(chkOrdersList, chkAllDebit, edtMessage, f_orderDebetAll, buttonView, isChecked);
        });

        chkAllDebit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            refreshSellerBuyTextOnDebit(chkOrdersList, chkAllDebit, edtMessage, f_orderDebetAll, buttonView, isChecked);
        });

        final String finalPhone = phoneNumber;
        final AlertDialog finalB = b;
        dialogView.findViewById(R.id.txtYes).setOnClickListener(v -> {
            sendSellerBuyText(edtMessage, finalPhone, finalB, v);
        });

        dialogView.findViewById(R.id.txtNo).setOnClickListener(v -> {
            dismissSellerBuy(finalB, v);
        });
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);

    }



    /**
     * Shows one seller payment record: the date and the paid amount including counted cheques.
     * Only the overall balance stays optional, because the orders checkbox is hidden.
     */
    public void showSellerPayPopup(String sellerId, String sellerPayId, final int whichSender) {

        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.send_text_popup, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog b = dialogBuilder.create();
        b.setCanceledOnTouchOutside(true);                       // allow cancel when touching the edges
        if (!activity.isFinishing()) {
            b.show();
        }

        double sellerDebt = 0, sellerPay = 0, sellerBuy = 0, sellerOffs = 0;
        String phoneNumber = "";

        final TextView edtMessage = (TextView) dialogView.findViewById(R.id.edt);
        final CheckBox chkOrdersList = (CheckBox) dialogView.findViewById(R.id.chk_list);
        final CheckBox chkAllDebit = (CheckBox) dialogView.findViewById(R.id.chk_all_debit);
        ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(R.string.send_pay_to_seller);
        // The orders box is hidden here, so only the balance box can change the draft.
        chkOrdersList.setVisibility(View.GONE);

        Cursor cursor = G.getDatabase().
                rawQuery("SELECT * FROM seller_pay WHERE seller_pay_id = ?",
                        new String[]{String.valueOf(sellerPayId)});

        double sellerLastBuy = 0;
        String lastDate = "", cheques = "";

        while (cursor.moveToNext()) {

            // The record's pay column is read into sellerLastBuy, which is the payment amount
            // shown below.
            sellerLastBuy = AppUtils.getDoubleColumn(cursor, "pay");
            cheques = AppUtils.getStringColumn(cursor, "cheque");
            lastDate = AppUtils.getStringColumn(cursor, "seller_pay_time") + " - " + AppUtils.getStringColumn(cursor, "seller_pay_date");
        }

        cursor.close();

        // Sum of the cheques with status 1 or 2
        ArrayList<String> chequeIds = ChequeDao.getExistingIds(cheques);
        double totalChequesPrice = 0;
        for (String chequeId : chequeIds) {
            if (ChequeDao.chequeExists(chequeId)) {
                int passedValue = ChequeDao.getPassedStatus(chequeId);
                if (passedValue == 2 || passedValue == 1) {
                    totalChequesPrice += ChequeDao.getPriceByStringId(chequeId);
                }
            }
        }

        // The header is reset first; with the name off, the fixed heading starts an empty string.
        header = "";
        if (ShareHeaderProvider.isInsertName()) {
            header = SellerDb.getSellerName(AppUtils.parseLongSafe(sellerId)) + " " + ShareHeaderProvider.getExtensionName() + " ";
        }
        header += ShareHeaderProvider.getSellerPay();

        header += "\n" + activity.getString(R.string.pay_date) + " : " + lastDate;

        // This extra newline, together with the one in the next line, puts a blank line before the
        // divider.
        header += "\n";
        // The shown amount is the cash payment plus counted cheques; for example, pay 300 plus
        // cheques of 100 and 50 with status 1 or 2 gives 450.
        header += "\n" + separator + "\n" + activity.getString(R.string.payed_amount) + " : " + G.getNumberFormat().format(sellerLastBuy + totalChequesPrice) + " " + G.getCurrency();
        edtMessage.setText(header);

        cursor = G.getDatabase().
                rawQuery("SELECT * FROM seller WHERE seller_id = ?",
                        new String[]{String.valueOf(sellerId)});
        while (cursor.moveToNext()) {
            sellerBuy = AppUtils.getDoubleColumn(cursor, "buy");
            sellerPay = AppUtils.getDoubleColumn(cursor, "pay");
            sellerOffs = AppUtils.getDoubleColumn(cursor, "offs");
            phoneNumber = AppUtils.getStringColumn(cursor, "phone");
        }
        cursor.close();

        sellerDebt = sellerBuy - sellerPay - sellerOffs;

        // Subtract pending cheques for this seller from balance
        double pendingChequesSellerDebt = ChequeDao.getPendingSumForSeller(sellerId);
        sellerDebt = sellerDebt - pendingChequesSellerDebt;

        // Offset by the balance of the customer linked to this seller
        long connectedCustomerId = CustomerData.getCustomerConnectedToSeller(AppUtils.parseLongSafe(sellerId));
        if (connectedCustomerId > 0) {
            double externalCustomerDebt = CustomerData.getBalanceWithCheques(connectedCustomerId);
            sellerDebt = AppUtils.addDecimals(sellerDebt, -externalCustomerDebt);
        }

        String orderDebetAll = "";

        if (sellerDebt < 0) {
            orderDebetAll = activity.getString(R.string.all_my_request) + " : " + G.getNumberFormat().format(-sellerDebt) + " " + G.getCurrency();
        } else {
            orderDebetAll = activity.getString(R.string.all_my_debt) + " : " + G.getNumberFormat().format(sellerDebt) + " " + G.getCurrency();
        }

        final String f_orderDebetAll = orderDebetAll;

        // The list handler is attached even though its box is hidden; the balance box's handler
        // gives the same text for the same pair of states.
        chkOrdersList.setOnCheckedChangeListener((buttonView, isChecked) -> {
            refreshSellerPayText(chkOrdersList, chkAllDebit, edtMessage, f_orderDebetAll, buttonView, isChecked);
        });

        chkAllDebit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            refreshSellerPayTextOnDebit(chkOrdersList, chkAllDebit, edtMessage, f_orderDebetAll, buttonView, isChecked);
        });

        final String finalPhone = phoneNumber;
        final AlertDialog finalB = b;

        dialogView.findViewById(R.id.txtYes).setOnClickListener(v -> {
            sendSellerPayText(edtMessage, finalPhone, finalB, v);
        });

        dialogView.findViewById(R.id.txtNo).setOnClickListener(v -> {
            dismissSellerPay(finalB, v);
        });
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }




    /**
     * Second-step chooser built on the image-import layout. Its camera and gallery slots are
     * relabelled as general share and SMS. The message arrives as a fixed String, so edits made
     * after Yes are not included.
     */
    void showImagePickerPopup(Activity activity, String edtMessage, String phoneNumber) {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.import_image_popup, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog b = dialogBuilder.create();
        b.setCanceledOnTouchOutside(true);                       // allow cancel when touching the edges
        if (!activity.isFinishing()) {
            b.show();
        }

        // Fonts are applied before the labels are set; the four labels below are then replaced
        // with share and SMS texts.
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
        TextView txtCameraIcon = (TextView) dialogView.findViewById(R.id.txtCameraIcon);
        TextView txtCamera = (TextView) dialogView.findViewById(R.id.txtCamera);
        TextView txtGaleryIcon = (TextView) dialogView.findViewById(R.id.txtGaleryIcon);
        TextView txtGalery = (TextView) dialogView.findViewById(R.id.txtGalery);
        // The camera slot becomes the share option and the gallery slot becomes the SMS option.
        txtCameraIcon.setText(activity.getString(R.string.ic_share));
        txtCamera.setText(activity.getString(R.string.share));
        txtGalery.setText(activity.getString(R.string.sms));
        txtGaleryIcon.setText(activity.getString(R.string.ic_sms));

        // The share option needs no phone number.
        dialogView.findViewById(R.id.lytCamera).setOnClickListener(v -> {
            launchCameraForSending(b, activity, edtMessage, v);
        });
        // The SMS option uses the phone number read from the seller or customer row, which is
        // empty if no row matched.
        dialogView.findViewById(R.id.lytGalery).setOnClickListener(v -> {
            launchGalleryForSending(b, activity, phoneNumber, edtMessage, v);
        });
    }

    /**
     * Closes the chooser, then shares the message after passing it through
     * AppUtils.toPersianDigitsAlt.
     */
    private static void launchCameraForSending(final AlertDialog b, Activity activity, String edtMessage, View v) {
        b.dismiss();
        AppUtils.shareText(activity, AppUtils.toPersianDigitsAlt(edtMessage));
    }

    /**
     * Closes the chooser, then sends the message by SMS to phoneNumber after passing it through
     * AppUtils.toPersianDigitsAlt.
     */
    private static void launchGalleryForSending(final AlertDialog b, Activity activity, String phoneNumber, String edtMessage, View v) {
        b.dismiss();
        AppUtils.sendSms(activity, phoneNumber, AppUtils.toPersianDigitsAlt(edtMessage));
    }

    // ==================== CUSTOMER POPUP METHODS ====================

    private void sendCustomerDebtText(TextView edtMessage, String phoneNumber, final AlertDialog b, View v) {
        // Takes the customer balance draft as it reads at click time, opens the share chooser,
        // then closes this dialog.
        showImagePickerPopup(activity, edtMessage.getText().toString(), phoneNumber);
        b.dismiss();
    }

    /**
     * Closes the customer balance dialog without sending anything.
     */
    private static void dismissCustomerDebt(AlertDialog b, View v) {
        b.dismiss();
    }

    /**
     * Customer counterpart of the seller buy refresh, using the same four-way layout of header,
     * list and balance line from the current states of both boxes.
     */
    private void refreshCustomerBuyText(CheckBox chkOrdersList, CheckBox chkAllDebit, TextView edtMessage, String orderDebetAll, CompoundButton buttonView, boolean isChecked) {
        if (chkOrdersList.isChecked()) {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + buyListLabel + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header + "\n" + separator + "\n" + buyListLabel);
            }
        } else {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header);
            }
        }
    }

    /**
     * Gives the same text as refreshCustomerBuyText for the same pair of checkbox states.
     */
    private void refreshCustomerBuyTextOnDebit(CheckBox chkOrdersList, CheckBox chkAllDebit, TextView edtMessage, String orderDebetAll, CompoundButton buttonView, boolean isChecked) {
        if (chkOrdersList.isChecked()) {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + buyListLabel + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header + "\n" + separator + "\n" + buyListLabel);
            }
        } else {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header);
            }
        }
    }

    /**
     * Passes the customer buy draft and phone number to the share chooser, then closes the dialog.
     */
    private void sendCustomerBuyText(TextView edtMessage, String phoneNumber, AlertDialog b, View v) {
        showImagePickerPopup(activity, edtMessage.getText().toString(), phoneNumber);
        b.dismiss();
    }

    /**
     * Closes the customer buy dialog without sending anything.
     */
    private static void dismissCustomerBuy(AlertDialog b, View v) {
        b.dismiss();
    }

    /**
     * Like the buy variant, except that the list section passes through AppUtils.formatListLabel.
     */
    private void refreshCustomerPayText(CheckBox chkOrdersList, CheckBox chkAllDebit, TextView edtMessage, String orderDebetAll, CompoundButton buttonView, boolean isChecked) {
        if (chkOrdersList.isChecked()) {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + AppUtils.formatListLabel(buyListLabel) + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header + "\n" + separator + "\n" + AppUtils.formatListLabel(buyListLabel));
            }
        } else {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header);
            }
        }
    }

    /**
     * Gives the same text as refreshCustomerPayText for the same checkbox states.
     */
    private void refreshCustomerPayTextOnDebit(CheckBox chkOrdersList, CheckBox chkAllDebit, TextView edtMessage, String orderDebetAll, CompoundButton buttonView, boolean isChecked) {
        if (chkOrdersList.isChecked()) {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + AppUtils.formatListLabel(buyListLabel) + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header + "\n" + separator + "\n" + AppUtils.formatListLabel(buyListLabel));
            }
        } else {
            if (chkAllDebit.isChecked()) {
                edtMessage.setText(header + "\n" + separator + "\n" + orderDebetAll);
            } else {
                edtMessage.setText(header);
            }
        }
    }

    /**
     * Passes the customer pay draft and phone number to the share chooser, then closes the dialog.
     */
    private void sendCustomerPayText(TextView edtMessage, String phoneNumber, AlertDialog b, View v) {
        showImagePickerPopup(activity, edtMessage.getText().toString(), phoneNumber);
        b.dismiss();
    }

    /**
     * Closes the customer pay dialog without sending anything.
     */
    private static void dismissCustomerPay(AlertDialog b, View v) {
        b.dismiss();
    }

    /**
     * Shows the customer's overall balance as one fixed message. The balance is buy minus pay
     * minus offs, minus pending customer cheques, offset by the cheque-adjusted balance of a
     * linked seller.
     */
    public void showCustomerDebtPopup(String customerId, final int whichSender) {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.send_text_popup, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog b = dialogBuilder.create();
        b.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing()) {
            b.show();
        }
        double customerDebt = 0, customerPay = 0, customerBuy = 0, customerOffs = 0;
        long connectedSellerId = 0;
        String phoneNumber = "";
        final TextView edtMessage = (TextView) dialogView.findViewById(R.id.edt);
        final CheckBox chkOrdersList = (CheckBox) dialogView.findViewById(R.id.chk_list);
        final CheckBox chkAllDebit = (CheckBox) dialogView.findViewById(R.id.chk_all_debit);
        ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(R.string.send_all_debt_customer);
        chkOrdersList.setVisibility(View.GONE);
        chkAllDebit.setVisibility(View.GONE);

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM customer WHERE customer_id = ?", new String[]{String.valueOf(customerId)});
        while (cursor.moveToNext()) {
            customerBuy = AppUtils.getDoubleColumn(cursor, "buy");
            customerPay = AppUtils.getDoubleColumn(cursor, "pay");
            customerOffs = AppUtils.getDoubleColumn(cursor, "offs");
            phoneNumber = AppUtils.getStringColumn(cursor, "phone");
            // On the customer side, the linked seller id comes from the customer row's own column,
            // not from a lookup call as on the seller side.
            connectedSellerId = AppUtils.getLongColumn(cursor, "connect_to_seller");
        }
        cursor.close();
        customerDebt = customerBuy - customerPay - customerOffs;

        // Subtract pending cheques for this customer from balance
        double pendingChequesCustomerDebt = ChequeDao.getPendingSumForCustomer(customerId);
        customerDebt = customerDebt - pendingChequesCustomerDebt;

        // Offset by the balance of the seller linked to this customer
        if (connectedSellerId > 0) {
            double externalSellerDebt = SellerDb.getChequeAdjustedBalance(connectedSellerId);
            customerDebt = AppUtils.addDecimals(customerDebt, -externalSellerDebt);
        }

        String hdr = ShareHeaderProvider.isInsertName() ? CustomerData.getCustomerName(AppUtils.parseLongSafe(customerId)) + " " + ShareHeaderProvider.getExtensionName() + " " : "";
        String text = hdr + ShareHeaderProvider.getAllDebtCustomer();
        // The sign rule matches the seller side: below zero, the request label shows the flipped
        // amount; otherwise the debt label shows it as is. This message also puts a divider before
        // the amount.
        if (customerDebt < 0) {
            text += "\n" + separator + "\n" + activity.getString(R.string.all_your_request) + " : " + G.getNumberFormat().format(-customerDebt) + " " + G.getCurrency();
        } else {
            text += "\n" + separator + "\n" + activity.getString(R.string.all_your_debt) + " : " + G.getNumberFormat().format(customerDebt) + " " + G.getCurrency();
        }
        edtMessage.setText(text);
        final String finalPhone = phoneNumber;
        final AlertDialog finalB = b;
        // The lambdas capture the final copies because phoneNumber is reassigned in the loop.
        dialogView.findViewById(R.id.txtYes).setOnClickListener(v -> sendCustomerDebtText(edtMessage, finalPhone, finalB, v));
        dialogView.findViewById(R.id.txtNo).setOnClickListener(v -> dismissCustomerDebt(finalB, v));
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    /**
     * Shows one customer buy record with optional shopping-list and overall-balance sections. It
     * writes header and may overwrite buyListLabel for the checkbox handlers, just like the seller
     * buy popup.
     */
    public void showCustomerBuyPopup(String customerId, String customerBuyId, final int whichSender) {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.send_text_popup, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog b = dialogBuilder.create();
        b.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing()) {
            b.show();
        }
        double customerDebt = 0, customerPay = 0, customerBuy = 0, customerOffs = 0;
        String phoneNumber = "";
        long connectedSellerId = 0;
        final TextView edtMessage = (TextView) dialogView.findViewById(R.id.edt);
        final CheckBox chkOrdersList = (CheckBox) dialogView.findViewById(R.id.chk_list);
        final CheckBox chkAllDebit = (CheckBox) dialogView.findViewById(R.id.chk_all_debit);
        ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(R.string.send_customer_buy_message);

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM customer_buy WHERE customer_buy_id = ?", new String[]{String.valueOf(customerBuyId)});
        double customerLastPay = 0, customerLastBuy = 0, customerLastOffs = 0, lastTotalDebt = 0;
        String lastDate = "", cheques = "";
        while (cursor.moveToNext()) {
            // An empty list hides the orders box and leaves buyListLabel unchanged from its
            // previous value.
            if (AppUtils.getStringColumn(cursor, "customer_shoping_list").length() < 1) {
                chkOrdersList.setVisibility(View.GONE);
            } else {
                // The stored list replaces the label field, and later popups on this instance see
                // this text.
                buyListLabel = activity.getString(R.string.buy_list) + " : " + "\n";
                buyListLabel += AppUtils.formatOrdersList(AppUtils.getStringColumn(cursor, "customer_shoping_list"));
                chkOrdersList.setVisibility(View.VISIBLE);
            }
            AppUtils.getLongColumn(cursor, "customer_id");
            customerLastBuy = AppUtils.getDoubleColumn(cursor, "buy");
            customerLastPay = AppUtils.getDoubleColumn(cursor, "pay");
            customerLastOffs = AppUtils.getDoubleColumn(cursor, "offs");
            cheques = AppUtils.getStringColumn(cursor, "cheque");
            lastDate = AppUtils.getStringColumn(cursor, "customer_buy_time") + " - " + AppUtils.getStringColumn(cursor, "customer_buy_date");
        }
        cursor.close();

        // Sum of the cheques with status 1 or 2
        ArrayList<String> chequeIds = ChequeDao.getExistingIds(cheques);
        double totalChequesPrice = 0;
        for (String chequeId : chequeIds) {
            if (ChequeDao.chequeExists(chequeId)) {
                int passedValue = ChequeDao.getPassedStatus(chequeId);
                if (passedValue == 2 || passedValue == 1) {
                    totalChequesPrice += ChequeDao.getPriceByStringId(chequeId);
                }
            }
        }

        // The record's remaining debt subtracts only cheques with status 1 or 2; for example, 800
        // - 200 - 0 - 100 gives 500.
        lastTotalDebt = customerLastBuy - customerLastPay - customerLastOffs - totalChequesPrice;

        // The name replaces the header only when names are enabled. Otherwise the lines below
        // append to an empty header.
        header = "";
        if (ShareHeaderProvider.isInsertName()) {
            header = CustomerData.getCustomerName(AppUtils.parseLongSafe(customerId)) + " " + ShareHeaderProvider.getExtensionName() + " ";
        }
        header += ShareHeaderProvider.getCustomerBuy();
        header += "\n" + activity.getString(R.string.buy_date_time) + " : " + lastDate;
        header += "\n" + activity.getString(R.string.buy_amount) + " : " + G.getNumberFormat().format(customerLastBuy) + " " + G.getCurrency();
        header += "\n" + activity.getString(R.string.pay_amount) + " : " + G.getNumberFormat().format(customerLastPay) + " " + G.getCurrency();
        header += "\n" + activity.getString(R.string.off_amount) + " : " + G.getNumberFormat().format(customerLastOffs) + " " + G.getCurrency();
        header += "\n" + activity.getString(R.string.buy_debt_amount) + " : " + G.getNumberFormat().format(lastTotalDebt) + " " + G.getCurrency();
        // The initial draft equals the header, which is the text the handlers produce with both
        // boxes off.
        edtMessage.setText(header);

        // The customer row supplies the totals, the phone and the linked seller id; the last row
        // wins and a missing row leaves zeros.
        cursor = G.getDatabase().rawQuery("SELECT * FROM customer WHERE customer_id = ?", new String[]{String.valueOf(customerId)});
        while (cursor.moveToNext()) {
            customerBuy = AppUtils.getDoubleColumn(cursor, "buy");
            customerPay = AppUtils.getDoubleColumn(cursor, "pay");
            customerOffs = AppUtils.getDoubleColumn(cursor, "offs");
            phoneNumber = AppUtils.getStringColumn(cursor, "phone");
            connectedSellerId = AppUtils.getLongColumn(cursor, "connect_to_seller");
        }
        cursor.close();
        customerDebt = customerBuy - customerPay - customerOffs;

        // Subtract pending cheques for this customer from balance
        double pendingChequesCustomerDebt = ChequeDao.getPendingSumForCustomer(customerId);
        customerDebt = customerDebt - pendingChequesCustomerDebt;

        // Offset by the balance of the seller linked to this customer
        if (connectedSellerId > 0) {
            double externalSellerDebt = SellerDb.getChequeAdjustedBalance(connectedSellerId);
            customerDebt = AppUtils.addDecimals(customerDebt, -externalSellerDebt);
        }

        // The overall balance line is chosen by sign once; a value of zero falls into the debt
        // branch.
        String orderDebetAll = customerDebt < 0 ? activity.getString(R.string.all_your_request) + " : " + G.getNumberFormat().format(-customerDebt) + " " + G.getCurrency() : activity.getString(R.string.all_your_debt) + " : " + G.getNumberFormat().format(customerDebt) + " " + G.getCurrency();
        final String finalOrderDebetAll = orderDebetAll;
        chkOrdersList.setOnCheckedChangeListener((buttonView, isChecked) -> refreshCustomerBuyText(chkOrdersList, chkAllDebit, edtMessage, finalOrderDebetAll, buttonView, isChecked));
        chkAllDebit.setOnCheckedChangeListener((buttonView, isChecked) -> refreshCustomerBuyTextOnDebit(chkOrdersList, chkAllDebit, edtMessage, finalOrderDebetAll, buttonView, isChecked));
        final String finalPhone = phoneNumber;
        final AlertDialog finalB = b;
        dialogView.findViewById(R.id.txtYes).setOnClickListener(v -> sendCustomerBuyText(edtMessage, finalPhone, finalB, v));
        dialogView.findViewById(R.id.txtNo).setOnClickListener(v -> dismissCustomerBuy(finalB, v));
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    /**
     * Shows one customer payment record with its date and paid amount, with only the
     * overall-balance section optional.
     */
    public void showCustomerPayPopup(String customerId, String customerPayId, final int whichSender) {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.send_text_popup, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog b = dialogBuilder.create();
        b.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing()) {
            b.show();
        }
        double customerDebt = 0, customerPay = 0, customerBuy = 0, customerOffs = 0;
        String phoneNumber = "";
        long connectedSellerId = 0;
        final TextView edtMessage = (TextView) dialogView.findViewById(R.id.edt);
        final CheckBox chkOrdersList = (CheckBox) dialogView.findViewById(R.id.chk_list);
        final CheckBox chkAllDebit = (CheckBox) dialogView.findViewById(R.id.chk_all_debit);
        ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(activity.getString(R.string.send_customer_pay_message));
        // Hiding the orders box leaves the balance box as the only control that changes the draft.
        chkOrdersList.setVisibility(View.GONE);

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM customer_pay WHERE customer_pay_id = ?", new String[]{String.valueOf(customerPayId)});
        double customerLastBuy = 0;
        String lastDate = "", cheques = "";
        while (cursor.moveToNext()) {
            // The payment's pay column feeds customerLastBuy, the amount reported in the header.
            customerLastBuy = AppUtils.getDoubleColumn(cursor, "pay");
            cheques = AppUtils.getStringColumn(cursor, "cheque");
            lastDate = AppUtils.getStringColumn(cursor, "customer_pay_time") + " - " + AppUtils.getStringColumn(cursor, "customer_pay_date");
        }
        cursor.close();

        // Sum of the cheques with status 1 or 2
        ArrayList<String> chequeIds = ChequeDao.getExistingIds(cheques);
        double totalChequesPrice = 0;
        for (String chequeId : chequeIds) {
            if (ChequeDao.chequeExists(chequeId)) {
                int passedValue = ChequeDao.getPassedStatus(chequeId);
                if (passedValue == 2 || passedValue == 1) {
                    totalChequesPrice += ChequeDao.getPriceByStringId(chequeId);
                }
            }
        }

        header = "";
        if (ShareHeaderProvider.isInsertName()) {
            header = CustomerData.getCustomerName(AppUtils.parseLongSafe(customerId)) + " " + ShareHeaderProvider.getExtensionName() + " ";
        }
        header += ShareHeaderProvider.getCustomerPay();
        // Unlike the seller pay message, there is no blank line or divider before the paid amount,
        // which is pay plus counted cheques.
        header += "\n" + activity.getString(R.string.pay_date) + " : " + lastDate + "\n"
                + activity.getString(R.string.payed_amount) + " : " + G.getNumberFormat().format(customerLastBuy + totalChequesPrice) + " " + G.getCurrency();
        edtMessage.setText(header);

        cursor = G.getDatabase().rawQuery("SELECT * FROM customer WHERE customer_id = ?", new String[]{String.valueOf(customerId)});
        while (cursor.moveToNext()) {
            // The linked seller id is read with the totals; with no matching row it stays 0 and no
            // offset is applied.
            connectedSellerId = AppUtils.getLongColumn(cursor, "connect_to_seller");
            customerBuy = AppUtils.getDoubleColumn(cursor, "buy");
            customerPay = AppUtils.getDoubleColumn(cursor, "pay");
            customerOffs = AppUtils.getDoubleColumn(cursor, "offs");
            phoneNumber = AppUtils.getStringColumn(cursor, "phone");
        }
        cursor.close();
        customerDebt = customerBuy - customerPay - customerOffs;

        // Subtract pending cheques for this customer from balance
        double pendingChequesCustomerDebt = ChequeDao.getPendingSumForCustomer(customerId);
        customerDebt = customerDebt - pendingChequesCustomerDebt;

        // Offset by the balance of the seller linked to this customer
        if (connectedSellerId > 0) {
            double externalSellerDebt = SellerDb.getChequeAdjustedBalance(connectedSellerId);
            customerDebt = AppUtils.addDecimals(customerDebt, -externalSellerDebt);
        }

        // Built once and captured by both handlers; a negative balance is shown flipped under the
        // request label.
        String orderDebetAll = customerDebt < 0 ? activity.getString(R.string.all_your_request) + " : " + G.getNumberFormat().format(-customerDebt) + " " + G.getCurrency() : activity.getString(R.string.all_your_debt) + " : " + G.getNumberFormat().format(customerDebt) + " " + G.getCurrency();
        final String finalOrderDebetAll = orderDebetAll;
        // Both handlers rebuild from header, which was set above for this payment, and from the
        // shared balance line.
        chkOrdersList.setOnCheckedChangeListener((buttonView, isChecked) -> refreshCustomerPayText(chkOrdersList, chkAllDebit, edtMessage, finalOrderDebetAll, buttonView, isChecked));
        chkAllDebit.setOnCheckedChangeListener((buttonView, isChecked) -> refreshCustomerPayTextOnDebit(chkOrdersList, chkAllDebit, edtMessage, finalOrderDebetAll, buttonView, isChecked));
        final String finalPhone = phoneNumber;
        final AlertDialog finalB = b;
        dialogView.findViewById(R.id.txtYes).setOnClickListener(v -> sendCustomerPayText(edtMessage, finalPhone, finalB, v));
        dialogView.findViewById(R.id.txtNo).setOnClickListener(v -> dismissCustomerPay(finalB, v));
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }
}

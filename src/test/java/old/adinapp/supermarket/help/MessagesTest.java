/*
 * Drives the customer-message screens through the UI helpers inherited from AppTestBase, starting
 * each test from the main list activity in the inherited field list. A customer is written
 * straight into the database, then the drawer, list and dialog screens are tapped to check a
 * debt-message header, the disabled bulk option, SMS drafts with placeholder tags, and the draft
 * form's checks. Before any screen sends, the SMS test registers a proxy for the hidden telephony
 * service, and Robolectric's SmsManager shadow records what went out.
 */
package old.adinapp.supermarket.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IInterface;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import app.localdb.RecordWriter;
import app.main.NameValueItem;
import beltenor.custom_views.MyCustomEditText;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppTestBase;
import old.adinapp.supermarket.draft.ActivityMakeDraft;
import old.adinapp.supermarket.sms.ActivitySendSms;
import old.adinapp.supermarket.sms.ActivitySmsDraftList;
import old.adinapp.supermarket.sms.ActivitySmsDraftMaker;
import old.adinapp.supermarket.sms.ActivitySmsDraftView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowServiceManager;

public class MessagesTest extends AppTestBase {

    /**
     * Adds a customer row, then a matching purchase row. The purchase is linked by looking the new
     * customer_id up by name, so customers inserted in one test need distinct names. The buy
     * amount is stored as given, e.g. "1200", and the screens checked below show it as "1,200".
     */
    static void customer(String name, String phone, String buy) {
        ArrayList<NameValueItem> v = new ArrayList<>();
        v.add(new NameValueItem("name", name));
        v.add(new NameValueItem("phone", phone));
        v.add(new NameValueItem("buy", buy));
        RecordWriter.insertRecord("customer", v, true);
        v = new ArrayList<>();
        v.add(new NameValueItem("customer_id", db("SELECT customer_id FROM customer WHERE name = ?", name)));
        v.add(new NameValueItem("buy", buy));
        RecordWriter.insertRecord("customer_buy", v, true);
    }

    /** The drawer's message centre popup, and the text of one of its two rows tapped. */
    void messageCentre(int rowText) {
        tap(list, R.id.lytMessageCenter);
        tapText(dialog().getWindow().getDecorView(), s(rowText));
    }

    @Test
    public void draftHeaderGoesIntoTheSharedText() {
        customer("رضا نادری", "09120001122", "1200");
        messageCentre(R.string.send_message);
        Activity drafts = next();
        // The screen started by the send-message row must be ActivityMakeDraft.
        assertEquals(ActivityMakeDraft.class, drafts.getClass());
        EditText header = null;
        // The header field is found by its hint among all views under lytAll, and the last match
        // wins; if no field has that hint, header stays null and setText throws, failing the test.
        for (View v : all(drafts.findViewById(R.id.lytAll)))
            if (v instanceof EditText && s(R.string.draft_all_debt_customer).contentEquals(((EditText) v).getHint()))
                header = (EditText) v;
        header.setText("مشتری گرامی، مانده حساب شما:");
        // the save button under the field appears after a change
        ViewGroup fields = drafts.findViewById(R.id.lytAll);
        View row = header;
        // Climbs from the field to the ancestor that is a direct child of lytAll, because the save
        // button is that ancestor's next sibling and not inside the field's own row.
        while (row.getParent() != fields)
            row = (View) row.getParent();
        View save = fields.getChildAt(fields.indexOfChild(row) + 1);
        assertEquals(View.VISIBLE, save.getVisibility());
        tap(save);
        // Tapping save hides the button again.
        assertEquals(View.GONE, save.getVisibility());
        back();
        // Opening the customer from the list and tapping the email icon must show a dialog whose
        // text begins with the saved header and carries the purchase as 1,200, so the header
        // outlives leaving the draft screen.
        tapText(list.findViewById(R.id.recycler_view), "رضا نادری");
        Activity view = next();
        tapText(view.getWindow().getDecorView(), s(R.string.ic_email));
        String text = ((TextView) dialog().findViewById(R.id.edt)).getText().toString();
        assertTrue(text, text.startsWith("مشتری گرامی، مانده حساب شما:"));
        assertTrue(text, text.contains("1,200"));
    }

    @Test
    public void bulkMessagesAreNotAvailable() {
        messageCentre(R.string.send_messages);
        assertTrue(dialogWith("این قابلیت در این نسخه فعال نمیباشد.") != null);
    }

    /** Types at the end of the text, where the caret is. */
    static void type(EditText edit, String text) {
        // The selection goes to the end before inserting, so the caret follows the typed text; the
        // expected preview has each tag between the typed pieces, which relies on that.
        edit.setSelection(edit.length());
        edit.getText().insert(edit.length(), text);
    }

    /** The phone's SMS service, which tells the SIM to send with (the one SIM, 1). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void smsService() throws ClassNotFoundException {
        // ISms is a hidden interface, so it is loaded by name and implemented with a dynamic proxy
        // instead of a class.
        Class isms = Class.forName("com.android.internal.telephony.ISms");
        Binder binder = new Binder();
        // Every int-returning call answers 1, every boolean call false, asBinder the one Binder,
        // and anything else null, so the platform SMS code finds a service and a SIM.
        Object service = Proxy.newProxyInstance(isms.getClassLoader(), new Class[]{isms}, (proxy, method, args) ->
                method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? (Object) false
                        : method.getName().equals("asBinder") ? binder : null);
        // Registered under "isms", the name it is looked up by.
        ShadowServiceManager.addBinderService("isms", isms, (IInterface) service);
    }

    @Test
    public void smsDraftSentToChosenCustomers() throws Exception {
        customer("رضا نادری", "09120001122", "1200");
        customer("سارا امینی", "09123334455", "0");
        // The permission, both telephony features and the service are all in place before the
        // draft list opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // a phone that sends SMS
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        smsService();
        // nothing in the app opens the draft list; it is opened as its own screen
        Activity drafts = open(new Intent(list, ActivitySmsDraftList.class));
        tap(drafts, R.id.txtFab);
        Activity maker = next();
        assertEquals(ActivitySmsDraftMaker.class, maker.getClass());
        ViewGroup form = maker.findViewById(R.id.lytAll);
        ((MyCustomEditText) form.getChildAt(0)).setText("یادآوری");
        EditText text = ((MyCustomEditText) form.getChildAt(1)).getEditText();
        type(text, "سلام");
        // In the preview checked below, the second tag became the customer's name and the first
        // the debt as "1,200 تومان".
        tapText(form, ActivitySmsDraftMaker.Companion.getSecondTag());
        type(text, "مانده شما");
        tapText(form, ActivitySmsDraftMaker.Companion.getFirstTag());
        tap(maker, R.id.fab);
        assertEquals(s(R.string.sms_draft_save_succsesful), toast());
        back();
        tapText(drafts.findViewById(R.id.recycler_view), "یادآوری");
        Activity view = next();
        assertEquals(ActivitySmsDraftView.class, view.getClass());
        tap(view, R.id.fab);
        Activity select = next();
        // Selecting all picks both customers.
        tap(select, R.id.select_all);
        tap(select, R.id.txtOk);
        // The send screen is started from the draft view screen, so it is read from that
        // activity's started intents.
        Activity send = open(shadowOf(view).getNextStartedActivity());
        assertEquals(ActivitySendSms.class, send.getClass());
        // waitFor polls up to 5000 ms until the first customer's text appears with both tags
        // filled.
        waitFor(() -> texts(send.getWindow().getDecorView()).contains("سلام رضا نادری مانده شما 1,200 تومان"), 5000);
        tap(send, R.id.txtFab);
        // Confirms the send in the dialog the send button opens.
        inDialog(R.id.txtYes);
        waitFor(() -> dialogWith(s(R.string.sms_send_finish)) != null, 5000);
        // Only the last multipart message is checked: it goes to the second customer's number and
        // carries that customer's name, so each message is filled per recipient.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("09123334455", sms.getDestinationAddress());
        assertTrue(sms.getParts().toString(), String.join("", sms.getParts()).contains("سارا امینی"));
    }

    @Test
    public void smsDraftNeedsTitleAndText() {
        Activity maker = open(new Intent(list, ActivitySmsDraftMaker.class));
        tap(maker, R.id.fab);
        // With both fields empty, and again with only a title, the same empty-text toast appears
        // and the form stays open.
        assertEquals(s(R.string.lenght_zero_text), toast());
        ((MyCustomEditText) ((ViewGroup) maker.findViewById(R.id.lytAll)).getChildAt(0)).setText("یادآوری");
        tap(maker, R.id.fab);
        assertEquals(s(R.string.lenght_zero_text), toast());
        assertTrue(!maker.isFinishing());
    }
}

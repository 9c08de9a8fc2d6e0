/*
 * Tests what comes from a saved invoice. That covers the named-invoice list with open, rename and
 * delete, the A4 preview exported as PDF and per-page PNGs, and the mini receipt's logo option and
 * PNG. It also covers printing the receipt over Bluetooth to devices built with Robolectric's
 * Bluetooth shadows. It reuses InvoiceFormTest's helpers to fill and save forms, and the Phone
 * gallery from a fresh install collects the images saved to the media store. Bluetooth tests set
 * bonded or found devices and send discovery and bond broadcasts by hand, then read the bytes
 * written to the receipt screen's socket.
 */
package old.adinapp.supermarket.invoice;

import static old.adinapp.supermarket.invoice.InvoiceFormTest.addRow;
import static old.adinapp.supermarket.invoice.InvoiceFormTest.field;
import static old.adinapp.supermarket.invoice.InvoiceFormTest.one;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;
import app.account.AccountManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import beltenor.printooth.BtDeviceList;
import beltenor.printooth.ui.ActivityScanPrinter;
import printer.ImageLoaderConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What comes out of a saved invoice: the list of saved ones, the A4 preview's PNG and PDF files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class InvoiceOutputTest {

    Activity list;
    /**
     * Images saved to the gallery, each a ContentValues row whose "_data" holds the file path.
     */
    Phone.Gallery gallery;

    @Before
    public void setUp() {
        gallery = Phone.freshInstall();
        list = AppStart.start();
    }

    static Activity newForm(Activity from) {
        // A form with a customer name and one row of 2 × 5,000, enough to save.
        Activity form = AppStart.open(new Intent(from, ActivityAddInvoiceInfo.class));
        field(form, R.id.customerName).setText("علی رضایی");
        addRow(form, "شیر", "2", "5000");
        return form;
    }

    static View row(Activity invoiceList, int position) {
        RecyclerView rv = invoiceList.findViewById(R.id.recycler_v);
        // Idles first because findViewHolderForAdapterPosition returns null for a position not yet
        // laid out, which would throw here.
        AppStart.idle(100);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void savedInvoicesListed() {
        Activity form = newForm(list);
        // txtRight opens a menu whose add-field row asks for a name to save under.
        form.findViewById(R.id.txtRight).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_add_field).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        nameDialog.findViewById(R.id.txtYes).performClick();
        // An empty name is refused with a toast.
        assertEquals("نام نمی‌تواند خالی باشد", Phone.toast());
        field(nameDialog.getWindow().getDecorView(), R.id.myEditText).setText("فاکتور علی");
        ShadowToast.reset();
        nameDialog.findViewById(R.id.txtYes).performClick();
        Phone.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("فاکتور ذخیره شد", Phone.toast());
        // Saving by name leaves the form open.
        assertFalse(form.isFinishing());
        // The second invoice, saved by printing with no name, is stored but kept out of the list,
        // so the table holds 2 and the list 1.
        InvoiceFormTest.save(newForm(list));   // saved without a name: not listed
        assertEquals("2", one("SELECT COUNT(*) FROM invoice"));

        list.findViewById(R.id.lyt_invoice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.invoiceList).performClick();
        Activity invoices = AppStart.open(shadowOf(list).getNextStartedActivity());
        assertEquals(1, ((RecyclerView) invoices.findViewById(R.id.recycler_v)).getAdapter().getItemCount());
        assertEquals("فاکتور علی", ((TextView) row(invoices, 0).findViewById(R.id.txtTitle)).getText().toString());
        // Tapping the row reopens the form with the saved customer and its one product row.
        row(invoices, 0).findViewById(R.id.lytRoot).performClick();
        Activity opened = AppStart.open(shadowOf(invoices).getNextStartedActivity());
        assertEquals("علی رضایی", field(opened, R.id.customerName).getText().toString());
        assertEquals(1, ((ViewGroup) opened.findViewById(R.id.lytList)).getChildCount());

        row(invoices, 0).findViewById(R.id.txtMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        field(rename.getWindow().getDecorView(), R.id.myEditText).setText("فاکتور تیر");
        rename.findViewById(R.id.txtYes).performClick();
        // Only the named invoice has a non-empty invoice_name, so this query reads the renamed
        // one.
        assertEquals("فاکتور تیر", one("SELECT invoice_name FROM invoice WHERE invoice_name <> ''"));

        row(invoices, 0).findViewById(R.id.txtMenu).performClick();
        // In the row menu, lyt_add_field then the confirm button deletes the invoice; the unnamed
        // one stays in the table and the list is left empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_add_field).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();
        assertEquals("فاکتور حذف شد", Phone.toast());
        assertEquals("1", one("SELECT COUNT(*) FROM invoice"));
        assertEquals(0, ((RecyclerView) invoices.findViewById(R.id.recycler_v)).getAdapter().getItemCount());
    }

    @Test
    public void a4PreviewAsPdfAndPng() throws Exception {
        Activity a4 = AppStart.open(InvoiceFormTest.save(newForm(list)));
        AppStart.idle(500);
        // The preview's page count is the child count of lytRoot; both exports must produce that
        // many pages.
        int pages = ((ViewGroup) a4.findViewById(R.id.lytRoot)).getChildCount();
        // The first product is read from the table's child 1.
        TextView firstRow = (TextView) ((ViewGroup) ((ViewGroup) a4.findViewById(R.id.tableView)).getChildAt(1)).findViewById(R.id.edtName);
        assertEquals("شیر", firstRow.getText().toString());

        a4.findViewById(R.id.lytPrint).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lytPDF).performClick();
        // The PDF is written to G.docDir under the customer's name.
        File pdf = new File(G.docDir, "علی رضایی.pdf");
        // Reading the bytes as ASCII is enough to find the header and the "/Count" entry, which
        // must equal the page count.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("/Count " + pages));
        // Confirming shares the file; the started intent wraps, in EXTRA_INTENT, a send intent
        // with the PDF type and a stream readable through the content resolver.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();   // share
        Intent share = shadowOf(a4).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals('%', RuntimeEnvironment.getApplication().getContentResolver().openInputStream(shared).read());

        a4.findViewById(R.id.lytPrint).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lytPng).performClick();
        // The wait lasts until the gallery has one entry per page and the list dialog with share
        // buttons is up.
        Phone.until(() -> gallery.saved.size() == pages);
        Phone.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtShare) != null);
        assertEquals(pages, gallery.saved.size());
        File page1 = new File(gallery.saved.get(0).getAsString("_data"));
        // Page files end in their number, here _1.png.
        assertTrue(page1.getName().endsWith("_1.png") && page1.length() > 0);
        Dialog pngList = ShadowDialog.getLatestDialog();
        ((ViewGroup) pngList.findViewById(R.id.lytAll)).getChildAt(2).findViewById(R.id.txtShare).performClick();
        // The share button in child 2 of the dialog's list shares the media URI of gallery row 1.
        Intent pageShare = shadowOf(a4).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/external/images/media/1"), pageShare.getParcelableExtra(Intent.EXTRA_STREAM));

        // back to the form for another theme: the same invoice is saved again
        a4.findViewById(R.id.lytBack).performClick();
        // Going back reopens the form with the same data; picking theme 2 and saving updates that
        // invoice, so the table still holds one row.
        Activity again = AppStart.open(shadowOf(a4).getNextStartedActivity());
        assertEquals("علی رضایی", field(again, R.id.customerName).getText().toString());
        ((CompoundButton) ((ViewGroup) again.findViewById(R.id.lytThemeAll)).getChildAt(2).findViewById(R.id.chk)).setChecked(true);
        Intent second = InvoiceFormTest.save(again);
        assertEquals(2, second.getIntExtra("theme_id", 0));
        Activity theme2 = AppStart.open(second);
        AppStart.idle(500);
        assertEquals("شیر", ((TextView) ((ViewGroup) ((ViewGroup) theme2.findViewById(R.id.tableView)).getChildAt(1))
                .findViewById(R.id.edtName)).getText().toString());
        assertEquals("1", one("SELECT COUNT(*) FROM invoice"));
    }

    /** A paired receipt printer next to the phone. */
    static BluetoothDevice printer(String address, int bondState) {
        // getRemoteDevice gives a device for the address; the shadow then sets the name the lists
        // show and the bond state.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("چاپگر رسید");
        shadowOf(device).setBondState(bondState);
        // the imaging / printer class with the rendering service
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x40680)));
        return device;
    }

    static void grantBluetooth() {
        // Grants connect, scan and fine location together.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The receipt's logo option is kept under the user signed in when it is set, not the one at start. */
    @Test
    public void miniLogoOptionKeptForTheSignedInUser() {
        // The expected option_key is the user name "shop_mini" followed by
        // "mini_invoice_show_logo", with the value stored as the text "true".
        AccountManager.setUserName(list, "shop_mini");
        Activity form = newForm(list);
        ((CompoundButton) form.findViewById(R.id.radioBtnMini)).setChecked(true);
        Activity mini = AppStart.open(InvoiceFormTest.save(form));
        mini.findViewById(R.id.lytMore).performClick();
        ((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.isShowLogo)).setChecked(true);
        assertEquals("true", one("SELECT option_value FROM option WHERE option_key = 'shop_minimini_invoice_show_logo'"));
    }

    @Test
    public void miniReceiptSavedAndPrinted() throws Exception {
        // The printer is already bonded, so the picker lists it with no pairing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                new HashSet<>(Collections.singletonList(printer("00:11:22:33:44:55", BluetoothDevice.BOND_BONDED))));
        Activity form = newForm(list);
        ((CompoundButton) form.findViewById(R.id.radioBtnMini)).setChecked(true);
        ActivityInvoiceMini mini = (ActivityInvoiceMini) AppStart.open(InvoiceFormTest.save(form));
        assertEquals("نام خریدار : علی رضایی", ((TextView) mini.findViewById(R.id.txtUsername)).getText().toString());

        mini.findViewById(R.id.lytSavePng).performClick();
        // Saving the PNG writes a gallery file and then starts an ACTION_VIEW intent; the wait
        // ends when that intent is started.
        Phone.until(() -> shadowOf(mini).peekNextStartedActivity() != null);
        assertTrue(new File(gallery.saved.get(0).getAsString("_data")).length() > 0);
        Intent view = shadowOf(mini).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        // printing asks for the Bluetooth permission first
        mini.findViewById(R.id.lytPrint).performClick();
        // Without BLUETOOTH_CONNECT, print only requests it, and it is the first permission asked
        // for.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(mini).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(mini).getLastRequestedPermission().requestedPermissions[0]);
        grantBluetooth();
        mini.findViewById(R.id.lytPrint).performClick();
        Intent toPicker = shadowOf(mini).getNextStartedActivity();
        Activity picker = AppStart.open(toPicker);
        AppStart.idle(600);
        // After the discovery-started broadcast, the list shows the bonded printer at position 0.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        AppStart.idle(100);
        ListView printers = picker.findViewById(R.id.printers);
        assertEquals("چاپگر رسید", ((TextView) printers.getChildAt(0).findViewById(R.id.name)).getText().toString());
        shadowOf(printers).performItemClick(0);
        // Tapping a bonded printer finishes the picker at once; Phone.answer returns its result to
        // the receipt screen, and the wait then lasts until it opens a socket.
        assertTrue(picker.isFinishing());
        Phone.answer(mini, toPicker, picker);
        Phone.until(() -> mini.socket != null);
        // what reached the printer: ESC/POS line spacing, then bands of 24 dot rows, 370 dots wide
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The shadow's sink gives what the receipt wrote to the socket. Reading stops at end of
        // stream or at an IOException, which is swallowed since the bytes read so far are kept.
        InputStream sink = shadowOf(mini.socket).getOutputStreamSink();
        try {
            for (int b; (b = sink.read()) >= 0; )
                sent.write(b);
        } catch (IOException writerDone) {
        }
        byte[] bytes = sent.toByteArray();
        // The width 370 is split into a low byte, (byte) 370 = 114, and a high byte, 370 >> 8 = 1,
        // since 1 × 256 + 114 = 370.
        assertArrayEquals(new byte[]{0x1B, 0x33, 24, 0x1B, 0x2A, 33, (byte) 370, 370 >> 8}, Arrays.copyOf(bytes, 8));
        // Every band has the same size, 3 + 2 + 370 × 3 + 1 = 1116 bytes, so the length less 6
        // must be a whole multiple of 1116.
        assertEquals(0, (bytes.length - 6) % (3 + 2 + 370 * 3 + 1));
    }

    @Test
    public void choosePrinterPairingAFoundOne() {
        grantBluetooth();
        // Opened directly with the grant already given.
        Activity picker = AppStart.open(new Intent(list, ActivityScanPrinter.class));   // as the receipt screen opens it
        AppStart.idle(600);
        // An unbonded printer reaches the picker only through ACTION_FOUND after discovery starts;
        // the list then has exactly one entry.
        BluetoothDevice found = printer("66:77:88:99:AA:BB", BluetoothDevice.BOND_NONE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        AppStart.idle(100);
        ListView printers = picker.findViewById(R.id.printers);
        assertEquals(1, printers.getAdapter().getCount());
        shadowOf(printers).performItemClick(0);   // not paired yet: pairing starts
        assertFalse(picker.isFinishing());
        // the printer accepts the pairing
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        // The bond-state broadcast going from bonding to bonded finishes the picker with RESULT_OK
        // and stores the device as the paired printer.
        AppStart.idle(100);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("66:77:88:99:AA:BB", ImageLoaderConfig.INSTANCE.getPairedPrinter().getAddress());

        // the older list of paired devices hands back the address of the one tapped
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                new HashSet<>(Collections.singletonList(found)));
        // BtDeviceList shows the bonded set given to the adapter; tapping a row returns the device
        // address as the bt_id extra.
        Activity bonded = AppStart.open(new Intent(list, BtDeviceList.class));
        AppStart.idle(100);
        RecyclerView rv = bonded.findViewById(R.id.recycler_v);
        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("چاپگر رسید", ((TextView) first.findViewById(R.id.name)).getText().toString());
        first.performClick();
        assertEquals("66:77:88:99:AA:BB", shadowOf(bonded).getResultIntent().getStringExtra("bt_id"));
    }
}

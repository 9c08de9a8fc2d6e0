/*
 * Renders a stored invoice as a narrow receipt on screen, then lets the user print it on a paired
 * Bluetooth printer or save it as an image in the gallery. onCreate binds the views and loads the
 * display options. populateInvoice then reads the invoice JSON, builds the item rows, extra costs
 * and payable total, and passes everything through applyFontToViews. The options dialog changes
 * font, boldness, digit style, text size and paper width, saves them in OptionStore and re-applies
 * them at once. Printing captures contentLayout as a bitmap scaled to the paper width and writes
 * ESC/POS bytes to an RFCOMM socket on a worker thread, while saving chains createCanvas,
 * renderPng, savePng and openPng through BackgroundTaskRunner.
 */
package old.adinapp.supermarket.invoice;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.Spinner;

import printer.ImageLoaderConfig;
import beltenor.printooth.data.PairedPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ProductUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import invoicedb.InvoiceJson;

import app.main.BaseActivity;
import app.main.EscPosBitmapEncoder;
import app.main.OptionStore;
import app.main.PopupDialogs;
import app.main.ThemeHelper;

import beltenor.custom_views.MyCustomEditText;
import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.printooth.ui.ActivityScanPrinter;

public class ActivityInvoiceMini extends BaseActivity implements View.OnClickListener {

    /**
     * Running payable amount. populateInvoice resets it to 0 before adding item sums and extra
     * costs, subtracting discount and payment, and adding previous debt.
     */
    double total = 0;
    /**
     * Base text size in sp. It is loaded in onCreate, changed by the options dialog, and applied
     * to every TextView by applyFontToViews; header cells use two thirds of it.
     */
    float textSize;
    /**
     * Next item row number. It starts at 1, goes up once per addItemRow, and its parity chooses
     * the alternating row background.
     */
    int rowNumber = 1;
    TextView titleView, buyerView, dateView, descView, invoiceIdView, lastSumView;
    TextView payView, previousDebtView, sumRowsView, offView;
    TableLayout rowTable;
    int invoiceId;
    /**
     * Collects the per-row sum TextViews as addItemRow creates them.
     */
    ArrayList<TextView> sumViews;
    LinearLayout contentLayout, otherCostLayout, headLayout, footerLayout;
    ImageView logoView;
    /**
     * Display flags read in onCreate and flipped by the dialog checkboxes. applyFontToViews reads
     * both on every pass, so they must be set before it runs.
     */
    boolean faNumEnabled, boldEnabled;
    /**
     * Canvas and bitmap shared by the save-image chain: createCanvas allocates them, renderPng
     * draws into them, and savePng writes the bitmap out.
     */
    Canvas canvas;
    Bitmap bitmap;
    /**
     * Wait dialog created by startSavePng and dismissed by openPng or at the end of
     * populateInvoice; AppUtils.dismissDialog is also called while it is still null.
     */
    Dialog progressDialog;

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void dismissAndExit(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void createCanvas() {
        // Sized from contentLayout's current measured size, so it only works after layout;
        // Bitmap.createBitmap throws when width or height is 0.
        bitmap = Bitmap.createBitmap(contentLayout.getWidth(), contentLayout.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.save();
    }

    private void savePng() {
        // The millisecond timestamp keeps each saved name distinct, so repeated saves do not
        // overwrite each other.
        String filePath = "Invoice_" + System.currentTimeMillis() + ".png";
        // Stores the MediaStore Uri in a field, because openPng runs later as a callback and reads
        // it from there; it may be null if the insert fails.
        pngUri = saveBitmapToGallery(bitmap, filePath);
    }

    private void openPng() {
        // Last step of the save chain: it closes the wait dialog opened by startSavePng, then
        // hands the saved image to a viewer.
        AppUtils.dismissDialog(progressDialog);
        viewImage(pngUri);
    }

    private void renderPng() {
        // Draws the already laid-out content into the canvas created by createCanvas, then starts
        // a second background step to write the file, with openPng as its callback.
        contentLayout.draw(canvas);
        BackgroundTaskRunner runner = new BackgroundTaskRunner(() -> savePng(), this);
        runner.setCallback(() -> openPng());
    }

    private void onBackTapped(View view) {
        showExitDialog();
    }

    private void onMoreTapped(View view) {
        showMoreDialog();
    }

    private void showPaperWidthHelp(View view) {
        PopupDialogs.showMessageDialog(this,
                getString(R.string.paper_width),
                getString(R.string.mini_invoice_paper_size_desc));
    }

    /**
     * Persists the choice and updates the logo immediately. GONE removes the logo's space, so the
     * captured receipt gets shorter rather than leaving a blank area.
     */
    private void onLogoToggled(CompoundButton buttonView, boolean isChecked) {
        OptionStore.writeBoolean(OptionStore.miniInvoiceShowLogoKey(), isChecked);
        if (isChecked) {
            logoView.setVisibility(View.VISIBLE);
        } else {
            logoView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the flag and its stored value change here; applyFontToViews then rewrites the digits of
     * every TextView already on screen in place.
     */
    private void onFaNumToggled(CompoundButton buttonView, boolean isChecked) {
        faNumEnabled = isChecked;
        OptionStore.writeBoolean("mini_invice_fa_num", isChecked);
        applyFontToViews(contentLayout);

    }

    private void onBoldToggled(CompoundButton buttonView, boolean isChecked) {
        boldEnabled = isChecked;
        OptionStore.writeBoolean("mini_invice_bold", isChecked);
        applyFontToViews(contentLayout);
    }

    /**
     * The spinner position indexes InvoiceFonts.getAllFonts(), which is the same list that backs
     * the adapter in showMoreDialog, so both must keep the same order.
     */
    private void onFontSelected(Spinner spinner, View view, int pos, long id) {
        InvoiceFonts.saveMiniInvoiceFont(InvoiceFonts.getAllFonts().get(pos));
        applyFontToViews(contentLayout);
    }

    /**
     * Runs on the worker thread started by printInBackground. Each call opens a fresh RFCOMM
     * connection, so the socket and stream left open by the previous print are closed first.
     */
    private void printInvoice() {
        try {
            // Close any previous connection before reconnecting
            try {
                if (socket != null) {
                    socket.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }

                if (outputStream != null) {

                    outputStream.flush();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            // The printer chosen in ActivityScanPrinter is read back from
            // ImageLoaderConfig.INSTANCE, and a device is fetched again by its address from the
            // default adapter.
            PairedPrinter pairedPrinter = ImageLoaderConfig.INSTANCE.getPairedPrinter();

            BluetoothDevice myPrinter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pairedPrinter.getAddress());
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Serial Port Profile UUID
            socket = myPrinter.createInsecureRfcommSocketToServiceRecord(uuid);

            // socket.connect() blocks until the printer answers or fails; a failure lands in the
            // IOException handler below and shows a toast asking the user to reset the printer.
            socket.connect();
            outputStream = socket.getOutputStream();

            // The receipt is captured at the configured paper width, converted into a pixel
            // matrix, and encoded into ESC/POS raster bytes that the printer renders as an image.
            Bitmap btm = captureView(contentLayout);
            byte[] escPosBytes = new EscPosBitmapEncoder().encodeBitmap(new EscPosBitmapEncoder().toPixelMatrix(btm));
            AppUtils.getObjectSizeKb(escPosBytes);
            // The socket and stream stay open after writing and are kept in the fields; the next
            // printInvoice call or onDestroy closes them.
            outputStream.write(escPosBytes);

        } catch (IOException e) {
            Log.i("ewcwefwefwe", "IOException " + e.getMessage());
            AppUtils.showToast(getString(R.string.connection_to_printer_error_reset_it));
            e.printStackTrace();
        } finally {
            Log.i("ewcwefwefwe", "finally ");
        }
    }

    private Uri saveBitmapToGallery(Bitmap bitmap, String filename) {
        // Target is Pictures/Supermarket/<filename> in shared external storage, and missing parent
        // folders are created first.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Supermarket" + File.separator + filename);

        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        // write bitmap
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Compressed at quality 80 with the JPEG format, regardless of the .png name and
            // image/png MIME type used elsewhere.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
        } catch (Exception e) {
            AppUtils.showToast(getString(R.string.error));
            return null;
        }

        // Insert picture file information in MediaStore, gallery will display pictures
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, getString(R.string.buy_resid));
        contentValues.put(MediaStore.Images.Media.DESCRIPTION, "");
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Registers the file by its absolute path so the gallery can list it. The returned Uri is
        // what viewImage opens; it is null when the insert fails.
        contentValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        return uri;
    }

    private void viewImage(Uri uri) {

        // A null Uri, which happens when the MediaStore insert did not succeed, is silently
        // ignored.
        if (uri == null)
            return;
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType("image/png");
            intent.setDataAndType(uri, "image/png");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToastRes(R.string.no_application_to_show_image);
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.error_view_image);
        }
    }

    /**
     * Returns null for a view that has not been measured yet. Otherwise it returns a copy drawn on
     * white and scaled to the stored paper width, with 370 as the default.
     */
    public Bitmap captureView(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        // Create a Bitmap with the view's size
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filling with white first makes transparent areas come out white on the printed image
        // instead of black or undefined.
        canvas.drawColor(Color.WHITE); // Set background to white
        view.draw(canvas); // Render the view onto the canvas
        // Refreshes the paperWidth field from storage on every capture, so a width edited in the
        // options dialog takes effect at the next print.
        paperWidth = OptionStore.readInt("mini_invoice_paper_width", 370);

        return scaleBitmap(bitmap, paperWidth);
    }

    /**
     * Scales both axes by the same factor so the aspect ratio is kept. For example, a
     * 740-pixel-wide capture with a target of 370 gives a scale of 0.5, and a 1200-pixel height
     * becomes 600.
     */
    public Bitmap scaleBitmap(Bitmap originalBitmap, int targetWidth) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        float scale = (float) targetWidth / originalWidth;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap scaledBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                originalWidth, originalHeight,
                matrix, false);
        // The input bitmap is recycled here, so callers must not use it after this call.
        originalBitmap.recycle(); // recycle original to save memory
        return scaledBitmap;
    }

    /**
     * Builds the whole receipt from the invoice JSON in one pass. It must run after the views are
     * bound and after textSize, boldEnabled and faNumEnabled are loaded, because it ends by
     * calling applyFontToViews.
     */
    void populateInvoice() {
        total = 0;

        JSONObject invoice = InvoiceJson.getInvoice(invoiceId);
        JSONObject buyer = AppUtils.getJsonObjectFromJson(invoice, InvoiceJson.CUSTOMER);
        String buyerName = AppUtils.getStringFromJson(buyer, InvoiceJson.CUSTOMER_NAME);

        JSONObject details = AppUtils.getJsonObjectFromJson(invoice, InvoiceJson.INVOICE);
        String title = AppUtils.getStringFromJson(details, InvoiceJson.TITLE);
        String invoiceNumber = AppUtils.getStringFromJson(details, InvoiceJson.INVOICE_NUMBER);
        String date = AppUtils.getStringFromJson(details, InvoiceJson.DATE_TIME);
        String desc = AppUtils.getStringFromJson(details, InvoiceJson.DESCRIPTION);
        double payed = AppUtils.getDoubleFromJson(details, InvoiceJson.PAID);
        double off = AppUtils.getDoubleFromJson(details, InvoiceJson.OFF_PRICE);
        double previousDebt = AppUtils.getDoubleFromJson(details, InvoiceJson.PREVIOUS_DEBT);

        titleView.setText("" + title);
        buyerView.setText(getString(R.string.buyer_name) + " : " + buyerName);


        invoiceIdView.setText(getString(R.string.factor_number) + " : " + invoiceNumber);

        // An empty or missing description leaves whatever text descView already has.
        if (desc != null && desc.length() > 0) {
            descView.setText(desc);
        }
        // For a date made of two parts joined by a hyphen, the shorter part is always placed
        // first, with spaces around the hyphen. Dates without a hyphen are shown as stored.
        if (date != null && date.contains("-")) {
            String[] dates = date.split("-");
            if (dates[0].length() > dates[1].length()) {
                date = dates[1] + " - " + dates[0];
            } else {
                date = dates[0] + " - " + dates[1];
            }
            dateView.setText(getString(R.string.date) + " : " + date);
        } else {
            dateView.setText(getString(R.string.date) + " : " + date);
        }

        payView.setText(getString(R.string.payed) + " : " + G.getNumberFormat().format(payed) + " " + G.getCurrency());

        offView.setText(getString(R.string.off) + " : " + G.getNumberFormat().format(off) + " " + G.getCurrency());

        // Each item is a JSON array of name, unit fee and quantity, with the numbers stored as
        // strings. A malformed entry is logged and skipped, and the remaining items are still
        // listed.
        JSONArray itemsAdded = AppUtils.getJsonArrayFromJson(invoice, InvoiceJson.PRODUCTS);
        double count = 0;
        double sum = 0;
        for (int i = 0; i < itemsAdded.length(); i++) {
            try {
                JSONArray single = (JSONArray) itemsAdded.get(i);
                String name = (String) single.get(0);
                double fee = AppUtils.parseDoubleNormalized((String) single.get(1));
                double qty = AppUtils.parseDoubleNormalized((String) single.get(2));
                // The unit is looked up by product name. addItemRow uses the generic number unit
                // when no unit is found.
                String unit = ProductUtils.getUnitByName(name);
                addItemRow(name, unit, "" + qty, fee);
                total = total + (fee * qty);
                sum += (fee * qty);
                count += qty;
            } catch (JSONException e) {
                Log.i("sdfdsfsdfsdf", "e = " + e.getMessage());
                e.printStackTrace();
            }
        }
        // The summary row with total quantity and total amount appears only when there are at
        // least two items, since one item's row already shows its own sum.
        if (itemsAdded.length() > 1) {
            View nload = this.getLayoutInflater().inflate(R.layout.invoice_single_mini, null);
            TextView edtRow = (TextView) nload.findViewById(R.id.edtRow);
            TextView edtName = (TextView) nload.findViewById(R.id.edtName);
            TextView edtCount = (TextView) nload.findViewById(R.id.edtCount);
            TextView edtFee = (TextView) nload.findViewById(R.id.edtFee);
            TextView edtSum = (TextView) nload.findViewById(R.id.edtSum);

            TextView edtUnitIcon = (TextView) nload.findViewById(R.id.edtUnit);
            edtUnitIcon.setVisibility(View.GONE);

            edtRow.setText(" ");
            edtName.setText(getString(R.string.sum));
            edtCount.setText(G.getNumberFormat().format(count) + " " + getString(R.string.unit) + " ");
            edtFee.setText(" ");
            edtSum.setText("" + G.getNumberFormat().format(sum));
            rowTable.addView(nload);
        }

        JSONArray extraCostJarray = AppUtils.getJsonArrayFromJson(invoice, InvoiceJson.COSTS);

        // Extra costs are [label, price] arrays. A price of exactly 0 is neither shown nor added
        // to the total.
        for (int i = 0; i < extraCostJarray.length(); i++) {
            try {
                JSONArray single = (JSONArray) extraCostJarray.get(i);
                double price = AppUtils.parseDoubleNormalized((String) single.get(1));
                if (price != 0.0) {
                    String context = (String) single.get(0);
                    View nload = this.getLayoutInflater().inflate(R.layout.extra_cost_textview, null);
                    TextView edt = (TextView) nload.findViewById(R.id.edt);
                    edt.setText("" + context + " : " + G.getNumberFormat().format(price) + " " + G.getCurrency());
                    otherCostLayout.addView(nload);
                    total += price;
                }
            } catch (JSONException e) {
                Log.i("sdfdsfsdfsdf", "e3 = " + e.getMessage());
                e.printStackTrace();
            }
        }

        // With no items, addItemRow never ran, so the column header is added here to keep the
        // table labelled.
        if (itemsAdded.length() == 0)
            addHeaderRow();

        // Worked example: two items at 1500 plus an extra cost of 200 gives 3200; a discount of
        // 100 and a payment of 1000 give 2100. A previous debt of 500 then makes the payable
        // amount 2600.
        total = AppUtils.addThreeDecimals(total, -off, -payed);

        // A positive previous debt is shown as debt and a negative one as a credit in absolute
        // value. Both are added with their sign, so a credit lowers the total; zero hides the
        // line.
        if (previousDebt > 0) {
            previousDebtView.setVisibility(View.VISIBLE);
            previousDebtView.setText(getString(R.string.previos_debt) + " : " + G.getNumberFormat().format(previousDebt) + " " + G.getCurrency());
            total += previousDebt;
        } else {
            if (previousDebt < 0) {
                previousDebtView.setVisibility(View.VISIBLE);
                previousDebtView.setText(getString(R.string.previos_request) + " : " + G.getNumberFormat().format(Math.abs(previousDebt)) + " " + G.getCurrency());
                total += previousDebt;
            } else {
                previousDebtView.setVisibility(View.GONE);
            }
        }
        sumRowsView.setVisibility(View.GONE);
        int compressionLevel = OptionStore.readInt(OptionStore.invoiceRoundLastPriceKey, 0);
        // Replaces the last compressionLevel digits of the total with zeros, working on the
        // formatted text with grouping commas removed. A decimal point met along the way does not
        // count, because compressionLevel is raised so the loop runs one more time.
        if (compressionLevel != 0) {
            // Zero out the last digits of the payable amount
            String bakdolt = G.getNumberFormat().format(total);
            bakdolt = bakdolt.replace(",", "");
            String tempDolt = bakdolt;
            tempDolt = tempDolt.replace(".", "");
            // The number of digits is counted without the decimal point. If compressionLevel is
            // not smaller than that count, the exact total is shown instead.
            int LengthChange = tempDolt.length() - compressionLevel;
            if (LengthChange > 0) {
                // Trace for 12345.67 at level 3: 7 and 6 become 0, the point raises the level to
                // 4, and 5 becomes 0, giving 12340.00, which is parsed as 12340.
                for (int i = 0; i < compressionLevel; i++) {
                    String last = String.valueOf(bakdolt.charAt(bakdolt.length() - i - 1));
                    if (!last.equals(".")) {
                        bakdolt = AppUtils.replaceLast(bakdolt, last, "0");
                    } else {
                        compressionLevel++;
                    }
                }
                // A trailing point left after zeroing is removed so the string parses as a whole
                // number.
                if (bakdolt.endsWith(".")) {
                    bakdolt = bakdolt.replace(".", "");
                }

                double rounded = AppUtils.parseDoubleNormalized(bakdolt);

                // A non-negative result is shown as the payable amount; a negative one means the
                // shop owes the buyer and is shown in absolute value under the request label.
                if (rounded >= 0)
                    lastSumView.setText(getString(R.string.payable_amount) + " : " + G.getNumberFormat().format(rounded) + " " + G.getCurrency());
                else if (rounded < 0)
                    lastSumView.setText(getString(R.string.all_request) + " : " + G.getNumberFormat().format(Math.abs(rounded)) + " " + G.getCurrency());
            } else {
                if (total >= 0)
                    lastSumView.setText(getString(R.string.payable_amount) + " : " + G.getNumberFormat().format(total) + " " + G.getCurrency());
                else if (total < 0)
                    lastSumView.setText(getString(R.string.all_request) + " : " + G.getNumberFormat().format(Math.abs(total)) + " " + G.getCurrency());
            }
        } else {
            if (total >= 0)
                lastSumView.setText(getString(R.string.payable_amount) + " : " + G.getNumberFormat().format(total) + " " + G.getCurrency());
            else if (total < 0)
                lastSumView.setText(getString(R.string.all_request) + " : " + G.getNumberFormat().format(Math.abs(total)) + " " + G.getCurrency());
        }

        // Hiding only happens when the preference is on and the discount is exactly zero; when the
        // preference is off, the discount line keeps its layout visibility.
        boolean hideOffWhenZero = G.getPrefs().getBoolean("hideOffWhenZero", false);
        if (hideOffWhenZero) {
            if (off == 0) {
                offView.setVisibility(View.GONE);
            } else {
                offView.setVisibility(View.VISIBLE);
            }
        }

        AppUtils.dismissDialog(progressDialog);
        applyFontToViews(contentLayout);
    }

    /**
     * Walks the view tree recursively and restyles every TextView with the chosen font, boldness,
     * digit style and size. It runs after population and after every option change, so it must be
     * able to rerun on text it has already converted.
     */
    public void applyFontToViews(ViewGroup rootView) {
        // تایپ‌فیس فعلی
        Typeface spinnerSelectedFont = InvoiceFonts.getMiniInvoiceFont().getTypeface();
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View child = rootView.getChildAt(i);
            if (child instanceof ViewGroup) {
                // اگر View شامل یک ViewGroup دیگر بود، به طور بازگشتی تغییرات به آن هم اعمال شود
                applyFontToViews((ViewGroup) child);
            } else if (child instanceof TextView) {
                // در صورتی که فونت عریض (Bold) فعال باشد
                if (boldEnabled) {
                    ((TextView) child).setTypeface(spinnerSelectedFont, Typeface.BOLD);
                } else {
                    ((TextView) child).setTypeface(spinnerSelectedFont);
                }

                // بررسی وضعیت گزینه‌ی تبدیل اعداد به فارسی
                if (faNumEnabled) {

                    ((TextView) child).setText(AppUtils.toPersianDigits(((TextView) child).getText().toString()));

                } else {
                    ((TextView) child).setText(AppUtils.toEnglishDigits(((TextView) child).getText().toString()));
                }

                // غیرفعال کردن TextViewها
                child.setEnabled(false);

                // تنظیم اندازه متن: ویوهای مربوط به عنوان و باقی TextViewها با اندازه یکسان
                if (child == titleView) {
                    ((TextView) child).setTextSize(textSize);
                } else {
                    ((TextView) child).setTextSize(textSize);
                }

                // ویوهایی که Tag آنها "no_scale" است، اندازه متن را به صورت جداگانه تنظیم کنید
                if (child.getTag() == "no_scale") {
                    ((TextView) child).setTextSize((textSize * 2) / 3);
                }
            }
        }
        // اعمال تغییرات بر روی کل View
        contentLayout.invalidate();
    }


    /**
     * Options sheet reusing the A4 options layout with the unused controls hidden. Every control
     * writes its setting to OptionStore and refreshes the preview straight away.
     */
    void showMoreDialog() {
        LayoutInflater inflater = this.getLayoutInflater();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        View vi = inflater.inflate(R.layout.invoice_a4_more, null);
        dialog.setContentView(vi);
        dialog.setCanceledOnTouchOutside(true);

        TextView txtFab = (TextView) vi.findViewById(R.id.txtFab);
        txtFab.setText(getString(R.string.ic_print));

        vi.findViewById(R.id.resetTextSize).setVisibility(View.GONE);

        // The dialog is not shown while the activity is finishing, which avoids attaching a window
        // to a closing activity.
        if (!isFinishing()) {
            dialog.show();
        }


        final CheckBox shioLogoCheck = (CheckBox) vi.findViewById(R.id.isShowLogo);
        final CheckBox shioSignCheck = (CheckBox) vi.findViewById(R.id.isShowSign);
        final CheckBox shioStampCheck = (CheckBox) vi.findViewById(R.id.isShowStamp);
        final CheckBox shioBoldCheck = (CheckBox) vi.findViewById(R.id.chkBold);
        final CheckBox shioNumberCheck = (CheckBox) vi.findViewById(R.id.chkFaNum);
        final Spinner spinner = vi.findViewById(R.id.spinner);

        shioStampCheck.setVisibility(View.GONE);
        shioSignCheck.setVisibility(View.GONE);
        vi.findViewById(R.id.btn).setVisibility(View.GONE);
        final MyCustomEditText txtTextSizeCheck = (MyCustomEditText) vi.findViewById(R.id.edtTextSize);
        txtTextSizeCheck.getBtn2().setTextColor(ContextCompat.getColor(this, R.color.textLight));
        txtTextSizeCheck.getClearBtn().setTextColor(ContextCompat.getColor(this, R.color.textLight));
        // دکمه تغییر عرض کاغذ
        MyCustomEditText txtPaperWith = vi.findViewById(R.id.edtPaperWith);
        txtPaperWith.setVisibility(View.VISIBLE);
        // Three characters allow at most 999, which matches the range the watcher accepts below.
        txtPaperWith.setMaxLength(3);
        txtPaperWith.getBtn2().setVisibility(View.VISIBLE);
        txtPaperWith.getBtn2().setText(getString(R.string.ic_help));
        txtPaperWith.getBtn2().setTextColor(ContextCompat.getColor(this, R.color.textLight));
        txtPaperWith.getClearBtn().setTextColor(ContextCompat.getColor(this, R.color.textLight));
        txtPaperWith.getBtn2().setOnClickListener(view -> showPaperWidthHelp(view));
        txtPaperWith.setHintAndDescText(getString(R.string.paper_withd_per_dot));
        txtPaperWith.setText(OptionStore.readInt("mini_invoice_paper_width", 370) + "");

        txtPaperWith.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                long wantedWidth = txtPaperWith.getLong();
                // Only widths from 100 to 999 dots are stored; anything else, such as a partly
                // typed number, is ignored and the previous value stays.
                if (wantedWidth >= 100 && wantedWidth < 1000) {
                    OptionStore.writeString("mini_invoice_paper_width", wantedWidth + "");
                }
            }
        });

        shioLogoCheck.setChecked(OptionStore.readBoolean(OptionStore.miniInvoiceShowLogoKey()));
        shioLogoCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onLogoToggled(buttonView, isChecked));

        RadioGroup rdiGroup = vi.findViewById(R.id.radioGroup);
        rdiGroup.setVisibility(View.GONE);
        vi.findViewById(R.id.txt5).setVisibility(View.GONE);

        shioNumberCheck.setChecked(faNumEnabled);
        shioNumberCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onFaNumToggled(buttonView, isChecked));

        shioBoldCheck.setChecked(boldEnabled);
        shioBoldCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onBoldToggled(buttonView, isChecked));


        // Dividing the pixel text size by scaledDensity gives the current size in sp, the same
        // unit setTextSize uses in applyFontToViews.
        final float pixel = getApplicationContext().getResources().getDisplayMetrics().scaledDensity;
        float s = buyerView.getTextSize() / pixel;
        txtTextSizeCheck.setHintAndDescText(getString(R.string.font_size));
        txtTextSizeCheck.setText(G.getNumberFormat().format(s));


        txtTextSizeCheck.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                float value = txtTextSizeCheck.getFloat();
                // A value of 0 is ignored. Values under 2 show a toast and are not saved.
                if (value == 0) return;
                if (value < 2) {
                    AppUtils.showToastRes(R.string.size_cant_be_under_3);
                } else if (value > 30) {
                    // Clearing and then appending 30 fires this watcher twice: first with 0, which
                    // returns early, then with 30, which is saved and applied.
                    txtTextSizeCheck.setText("");
                    txtTextSizeCheck.getEditText().append("30");
                    AppUtils.showToastRes(R.string.size_cant_be_above_30);
                } else {
                    OptionStore.writeString("mini_invoice_text_size", value + "");
                    textSize = value;
                    applyFontToViews(contentLayout);
                }
            }
        });
        // Each row shows the font's display name rendered in that font. The closed spinner always
        // uses white text, while the dropdown only turns white under the dark theme.
        ArrayAdapter<InvoiceFonts.FontOption> fontAdapter = new ArrayAdapter<InvoiceFonts.FontOption>(this, android.R.layout.simple_spinner_item, InvoiceFonts.getAllFonts()) {
            @Override
            public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setText(InvoiceFonts.getAllFonts().get(position).getDisplayName());
                textView.setTypeface(InvoiceFonts.getAllFonts().get(position).getTypeface());
                textView.setPadding(0, 20, 10, 20);
                if (ThemeHelper.isDarkTheme()) {
                    textView.setTextColor(ContextCompat.getColor(ActivityInvoiceMini.this, R.color.white));
                }
                return textView;
            }

            @Override
            public TextView getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setText(InvoiceFonts.getAllFonts().get(position).getDisplayName());
                textView.setTypeface(InvoiceFonts.getAllFonts().get(position).getTypeface());
                textView.setTextColor(ContextCompat.getColor(ActivityInvoiceMini.this, R.color.white));
                return textView;
            }
        };

        fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(fontAdapter);

        // The listener is attached before the stored font's index is selected, so onFontSelected
        // may run with the current font and simply save and apply it again.
        spinner.setOnItemSelectedListener((parent, view1, position, id) -> onFontSelected(parent, view1, position, id));
        final int index = InvoiceFonts.getAllFonts().indexOf(InvoiceFonts.getMiniInvoiceFont());
        spinner.setSelection(index);
        AppUtils.applyFontsRecursive((ViewGroup) vi);
    }

    void printInBackground() {
        // Printing blocks on the Bluetooth connect and write, so it runs on a plain thread and
        // keeps the UI responsive.
        new Thread(() -> printInvoice()).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 115 matches the request code used to start ActivityScanPrinter; printing starts only
        // when that screen returns RESULT_OK.
        if (requestCode == 115) {
            if (resultCode == Activity.RESULT_OK) {
                printInBackground();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key asks for confirmation through the same dialog as the on-screen back button.
        showExitDialog();
    }

    @Override
    protected void onDestroy() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.lytBack) {
            // Returns to the invoice info editor for the same invoice and finishes this screen, so
            // going back does not return to a stale preview.
            Intent intent = new Intent(this, ActivityAddInvoiceInfo.class);
            intent.putExtra("invoice_id", invoiceId);
            intent.putExtra("paper_size", 7);
            startActivity(intent);
            this.finish();
        } else if (id == R.id.lytSavePng) {
            startSavePng();
        } else if (id == R.id.lytPrint) {
            // On Android 12 and later, a denied BLUETOOTH_CONNECT permission (-1 is
            // PERMISSION_DENIED) is requested along with BLUETOOTH_SCAN. Otherwise the printer
            // picker opens, and its result reaches onActivityResult.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                this.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 2);
                AppUtils.showToast("starttt");
            } else {
                startActivityForResult(new Intent(this, ActivityScanPrinter.class), 115);
            }
        }

    }

    /**
     * Kept across prints so the next printInvoice call can close the previous connection.
     */
    BluetoothSocket socket = null;
    OutputStream outputStream = null;
    float density = 0;
    /**
     * Written by savePng on the background step and read by openPng in its callback.
     */
    Uri pngUri = null;
    /**
     * Default paper width in printer dots; it is read from OptionStore here and again at each
     * capture.
     */
    int paperWidth = 370;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        titleView = (TextView) findViewById(R.id.edtInvoiceTitle);
        rowTable = (TableLayout) findViewById(R.id.tableView);
        buyerView = (TextView) findViewById(R.id.txtUsername);
        dateView = (TextView) findViewById(R.id.edtDate);
        invoiceIdView = (TextView) findViewById(R.id.edtInvoiceID);
        contentLayout = (LinearLayout) findViewById(R.id.lytAll);
        sumRowsView = (TextView) findViewById(R.id.txtSumRows);
        lastSumView = (TextView) findViewById(R.id.edtLastSum);
        offView = (TextView) findViewById(R.id.edtOff);
        otherCostLayout = (LinearLayout) findViewById(R.id.lytOtherCost);
        payView = (TextView) findViewById(R.id.edtPay);
        headLayout = (LinearLayout) findViewById(R.id.lytHead);
        footerLayout = (LinearLayout) findViewById(R.id.lytFooter);
        previousDebtView = (TextView) findViewById(R.id.edtPreviousDebt);
        descView = (TextView) findViewById(R.id.edtdesc);
        logoView = (ImageView) findViewById(R.id.imgLogo);

        // A solid white background is needed for the image export, because the saved bitmap is
        // drawn straight from this layout.
        contentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));


        paperWidth = OptionStore.readInt("mini_invoice_paper_width", 370);

        Glide.with(getActivity())
                .load(new File(G.getShopLogoPath()))
                .into(logoView);


        // The logo is shown only when the option is on and the logo file exists on disk.
        if (OptionStore.readBoolean(OptionStore.miniInvoiceShowLogoKey()) && new File(G.getShopLogoPath()).exists()) {
            logoView.setVisibility(View.VISIBLE);
        } else {
            logoView.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.review_resid);
        findViewById(R.id.txtBack).setOnClickListener(view -> onBackTapped(view));
        findViewById(R.id.lytMore).setOnClickListener(view -> onMoreTapped(view));
        findViewById(R.id.lytPrint).setOnClickListener(this);
        findViewById(R.id.lytSavePng).setOnClickListener(this);
        findViewById(R.id.lytBack).setOnClickListener(this);

        sumViews = new ArrayList<>();

        // These options must be loaded before populateInvoice, which ends by calling
        // applyFontToViews; the default size comes from the _14sdp dimension.
        textSize = OptionStore.readFloat("mini_invoice_text_size", AppUtils.dimenToDp(R.dimen._14sdp));
        boldEnabled = OptionStore.readBoolean("mini_invice_bold");
        faNumEnabled = OptionStore.readBoolean("mini_invice_fa_num");

        // A missing extra gives invoice id 0, which is passed to InvoiceJson.getInvoice as is.
        invoiceId = super.getIntent().getIntExtra("invoice_id", 0);

        AppUtils.applyIconFonts((ViewGroup) this.getWindow().getDecorView());
        populateInvoice();
    }

    /**
     * Inserted at index 0 so it stays above any rows already in the table. Its cells are tagged
     * no_scale so applyFontToViews keeps them at two thirds of the base size; for example, a size
     * of 15 gives 10.
     */
    void addHeaderRow() {
        View nload = this.getLayoutInflater().inflate(R.layout.invoice_single_mini, null);
        TextView edtRow = (TextView) nload.findViewById(R.id.edtRow);
        TextView edtName = (TextView) nload.findViewById(R.id.edtName);
        TextView edtUnitIcon = (TextView) nload.findViewById(R.id.edtUnit);
        TextView edtCount = (TextView) nload.findViewById(R.id.edtCount);
        TextView edtFee = (TextView) nload.findViewById(R.id.edtFee);
        TextView edtSum = (TextView) nload.findViewById(R.id.edtSum);

        edtUnitIcon.setVisibility(View.GONE);
        nload.setBackgroundColor(ContextCompat.getColor(this, R.color.lightColor));
        edtRow.setText("*");
        edtName.setText(getString(R.string.product_name));
        edtCount.setText(getString(R.string.numbers));
        edtFee.setText(getString(R.string.fee) + " (" + G.getCurrency() + ")");
        edtSum.setText(getString(R.string.sum2) + " (" + G.getCurrency() + ")");

        // Truncated to int before use, so a base size of 14.5 gives 9 rather than 9.67.
        int finalTextSize = (int) ((textSize * 2) / 3);
        edtRow.setTextSize(finalTextSize);
        edtName.setTextSize(finalTextSize);
        edtCount.setTextSize(finalTextSize);
        edtFee.setTextSize(finalTextSize);
        edtSum.setTextSize(finalTextSize);

        edtRow.setTag("no_scale");
        edtName.setTag("no_scale");
        edtCount.setTag("no_scale");
        edtFee.setTag("no_scale");
        edtSum.setTag("no_scale");
        AppUtils.applyIconFonts((ViewGroup) nload);
        rowTable.addView(nload, 0);

        final TextView view = new TextView(this);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.finestBlack));
        rowTable.addView(view);
        // Layout params exist only after addView, which is why the one-pixel-scale divider is
        // sized after it is added.
        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.getLayoutParams().height = (int) AppUtils.getDimensionPx(R.dimen._1sdp);

    }

    void addItemRow(String _name, String _unit, String _count, double _fee) {

        // The first item row triggers the header, so an empty table always gets its header before
        // any data.
        if (rowTable.getChildCount() == 0) {
            addHeaderRow();
        }
        View nload = this.getLayoutInflater().inflate(R.layout.invoice_single_mini, null);
        TextView edtRow = (TextView) nload.findViewById(R.id.edtRow);
        TextView edtName = (TextView) nload.findViewById(R.id.edtName);
        TextView edtCount = (TextView) nload.findViewById(R.id.edtCount);
        TextView edtFee = (TextView) nload.findViewById(R.id.edtFee);
        TextView edtSum = (TextView) nload.findViewById(R.id.edtSum);
        TextView edtUnitIcon = (TextView) nload.findViewById(R.id.edtUnit);
        edtUnitIcon.setVisibility(View.GONE);
        sumViews.add(edtSum);

        if (_unit == null || _unit.length() < 1) {
            _unit = getString(R.string.number);
        }

        double _countDouble = 0;
        String _qty = _count;
        // The quantity arrives as the text of a double and is parsed back, so values like 2.0 are
        // formatted by the shared number formatter.
        _countDouble = AppUtils.parseDoubleNormalized(_qty);

        edtRow.setText("" + rowNumber);
        edtName.setText("" + _name);
        edtCount.setText(G.getNumberFormat().format(_countDouble) + "  " + _unit);
        edtFee.setText("" + G.getNumberFormat().format(_fee));
        edtSum.setText("" + G.getNumberFormat().format(_fee * _countDouble));


        // Converts the _11sdp dimension from pixels back to a density-independent size. Item rows
        // start at this fixed size, then applyFontToViews replaces it with textSize.
        int finalTextSize = (int) (getResources().getDimension(R.dimen._11sdp) / getResources().getDisplayMetrics().density);
        edtRow.setTextSize(finalTextSize);
        edtName.setTextSize(finalTextSize);
        edtCount.setTextSize(finalTextSize);
        edtFee.setTextSize(finalTextSize);
        edtSum.setTextSize(finalTextSize);

        // Even row numbers get the light background and odd ones white, which alternates the rows
        // starting from white.
        if (rowNumber % 2 == 0) {
            nload.setBackgroundColor(ContextCompat.getColor(this, R.color.lightColor));
        } else {
            nload.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
        rowNumber++;
        AppUtils.applyIconFonts((ViewGroup) nload);
        edtName.requestFocus();
        rowTable.addView(nload);

        // A thin dark divider follows every item row; it is sized after addView for the same
        // reason as in addHeaderRow.
        final TextView view = new TextView(this);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.finestBlack));
        rowTable.addView(view);

        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.getLayoutParams().height = (int) AppUtils.getDimensionPx(R.dimen._1sdp);
    }

    void showExitDialog() {

        LayoutInflater inflater = this.getLayoutInflater();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        View vi = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(vi);
        dialog.setCanceledOnTouchOutside(true);
        AppUtils.applyFontsRecursive((ViewGroup) vi);

        if (!isFinishing()) {
            dialog.show();
        }

        TextView txtYes, txtTitle, txtDesc;
        txtYes = (TextView) vi.findViewById(R.id.txtYes);
        txtTitle = (TextView) vi.findViewById(R.id.txtTitle);
        txtDesc = (TextView) vi.findViewById(R.id.txtDesc);
        txtYes.setText(getString(R.string.yes));
        txtTitle.setText(R.string.exit);
        txtDesc.setText(R.string.do_you_want_to_exit);

        // Yes closes the dialog and finishes the activity; No only closes the dialog.
        vi.findViewById(R.id.txtYes).setOnClickListener(v -> dismissAndExit(dialog, v));


        vi.findViewById(R.id.txtNo).setOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * Starts the save chain: it shows the wait dialog, allocates the canvas in the background,
     * then draws, saves and opens the image through the callbacks. The white background is set
     * again so the exported image is never transparent.
     */
    void startSavePng() {
        contentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        progressDialog = AppUtils.showWaitDialog(this);
        BackgroundTaskRunner runner = new BackgroundTaskRunner(() -> createCanvas(), this);
        runner.setCallback(() -> renderPng());
    }

}

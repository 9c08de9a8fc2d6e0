/*
 * Renders a stored invoice as one or more fixed-ratio paper pages stacked in a vertical container,
 * and exports them as image files or as a PDF. onCreate picks a layout for the theme id and binds
 * the views. When an invoice id is given, it calls loadInvoice after a short delay; loadInvoice
 * fills the seller, buyer and totals views and adds one table row per product. refreshPages then
 * posts checkPageOverflow and moveRowsToNewPage, which add pages and move the footer and
 * overflowing rows onto the last page, refreshing again after each move. Image export walks the
 * pages in order through a bitmap and canvas shared in fields, and the options dialog changes
 * fonts, size, digits and image visibility before a full rebuild.
 */
package old.adinapp.supermarket.invoice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.caverock.androidsvg.SVG;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ProductUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import invoicedb.InvoiceJson;

import app.account.AccountManager;

import app.main.BaseActivity;
import app.main.InputFieldBuilder;
import app.main.LayoutHelper;
import app.main.OptionStore;
import app.main.PdfExporter;
import app.main.PopupDialogs;
import app.main.ThemeHelper;

import beltenor.custom_views.DiagonalLayout;
import beltenor.custom_views.MyCustomEditText;
import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;

/**
 * Each page is a LinearLayout inside pagesLayout. currentPageLayout and tableLayout point at the
 * page and table that new rows and overflow checks use. footerLayout is a single view moved from
 * page to page so it stays under the last row.
 */
@SuppressLint("NonConstantResourceId")
public class ActivityInvoiceA4 extends BaseActivity implements View.OnClickListener {

    TextView titleView;
    TableLayout tableLayout;
    TextView dateView;
    TextView invoiceIdView;
    LinearLayout currentPageLayout;
    TextView rowsSumView;
    TextView payableView;
    TextView offView;
    TextView payedView;
    LinearLayout headerLayout;
    LinearLayout footerLayout;
    LinearLayout pagesLayout;
    TextView phoneView;
    TextView addressView;
    RoundedImageView logoImage;
    RoundedImageView signImage;
    RoundedImageView stampImage;
    TextView sellerEconomicCodeLabel;
    TextView sellerEconomicCode;
    TextView sellerName;
    TextView sellerAddress;
    TextView sellerPhone;
    TextView sellerPostalCode;

    TextView customerSabtLabel;
    TextView customerEconomicCode;
    TextView customerName;
    TextView customerAddress;
    TextView customerPhone;
    TextView customerPostalCode;

    TextView previousDebtView;
    LinearLayout otherCostsLayout;
    TextView invoiceDescView;

    /**
     * Created by createPageBitmap and drawn into by drawPage for the page being exported. Each
     * page replaces them, so pages have to be exported one after another, never in parallel.
     */
    Bitmap pageBitmap;
    Canvas pageCanvas;

    /**
     * Wait dialog shared by loading and export; opened in onCreate or for page 1 of an export, and
     * closed by loadInvoice, checkPageOverflow or continueExport.
     */
    Dialog progressDialog;
    /**
     * Measured width in pixels of the first page, set by applyHeaderSize; every page height and
     * the export scale are derived from it with the 1.42 ratio.
     */
    int pageWidth;
    int themeColor;
    int themeColor2;
    /**
     * True for paper sizes 2, 4 and 6, where the page height is the width divided by 1.42 instead
     * of multiplied by it.
     */
    boolean isLargePaper;
    /**
     * Set once when export of page 1 starts, so every page file of one export shares the same name
     * prefix.
     */
    long exportTimestamp;
    int paperSize;
    /**
     * Read by loadInvoice; the buyer name also becomes the PDF file name when it is not empty.
     */
    String buyerNameText, sellerNameText;
    /**
     * Read from the invoice JSON in loadInvoice and used by addItemRow to show the tax, product
     * code and product info columns.
     */
    boolean showTax, showProductCode, showProductInfo;
    Uri lastSavedUri = null;
    /**
     * Content URIs of saved pages in page order, filled by savePageBitmap and read by the result
     * dialog and shareAllPages.
     */
    ArrayList<Uri> pageUris;
    /**
     * Chooses the layout in applyLayoutTheme and the colors in applyThemeColors; ids 0, 1 and 2
     * are handled.
     */
    int themeId = -1;
    /**
     * Invoice id from the starting intent; when it is 0 or less, onCreate loads no content.
     */
    int invoiceId;

    int pageHeight = 0;
    /**
     * Number shown in the row column of the next product row; reset to 1 at the start of
     * loadInvoice and incremented only for product rows, not header rows.
     */
    int rowNumber = 1;
    /**
     * Selects which of the two row colors the next row gets. It is flipped after each row is
     * colored and forced to false by each header row, so the rows below a header restart the
     * pattern.
     */
    boolean alternateRowFlag = true;

    /**
     * Built by applyThemeColors. In addItemRow and applyRowColors, getRowIndex() and getColIndex()
     * supply background colors, getGravity() a text color and getWeight() switches extra styling
     * on.
     */
    ViewSpec headerStyle;
    ViewSpec rowStyle;
    ViewSpec defaultStyle;

    /**
     * Static, so these text settings are shared by every instance of this activity in the process;
     * onCreate reloads them from the paper size and the stored options.
     */
    static float textSize;
    static boolean isBold;
    static boolean isPersianNumbers;
    /**
     * Set true when the user changes logo visibility, boldness or text size in the options dialog,
     * and reset to false each time that dialog opens.
     */
    boolean styleChanged = false;

    /**
     * Asks the system to open the saved image. A null URI, which saveBitmapToGallery returns when
     * writing fails, is ignored. A missing viewer app and any other launch error each show their
     * own toast instead of crashing.
     */
    private void openImageViewer(Uri uri) {
        if (uri == null) return;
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
     * Lists saved pages after a multi-page export. Each row shows a thumbnail loaded by Glide,
     * opens the image when tapped and shares that single image from its share label. A final row
     * without image or share label shares all pages at once.
     */
    private void showPngPagesDialog() {
        LayoutInflater inflater = getLayoutInflater();
        Dialog exportDialog = new Dialog(this);
        exportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        exportDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = inflater.inflate(R.layout.popup, null);
        exportDialog.setContentView(dialogView);
        exportDialog.setCanceledOnTouchOutside(true);
        // The dialog is shown before its views are filled, and not at all while the activity is
        // finishing, so no window is attached to a closing activity.
        if (!this.isFinishing()) exportDialog.show();
        TextView titleText = dialogView.findViewById(R.id.txtTitle);
        TextView descText = dialogView.findViewById(R.id.txtDesc);
        dialogView.findViewById(R.id.cardNo).setVisibility(View.GONE);
        LinearLayout itemsContainer = dialogView.findViewById(R.id.lytAll);
        dialogView.findViewById(R.id.lytSellect).setVisibility(View.GONE);
        titleText.setText(getString(R.string.save_files_sucsesful));
        descText.setText(getString(R.string.png_files_save_galley_and_click_open));
        for (int i = 0; i < pageUris.size(); i++) {
            // Labels are 1-based while pageUris is 0-based, so the first URI is labelled page 1.
            int pageIndex = i + 1;
            Uri uri = pageUris.get(i);
            View pageRow = getLayoutInflater().inflate(R.layout.png_list_single, null);
            TextView pageText = pageRow.findViewById(R.id.txt);
            TextView shareBtn = pageRow.findViewById(R.id.txtShare);
            ImageView thumb = pageRow.findViewById(R.id.img);
            pageText.setText(getString(R.string.page) + " " + pageIndex + " " + getString(R.string.factor));
            pageRow.setOnClickListener(v -> onPngItemClicked(uri, v));
            shareBtn.setOnClickListener(v -> onPngItemShared(uri, v));
            Glide.with(G.getAppContext()).load(uri).into(thumb);
            itemsContainer.addView(pageRow);
        }
        View shareAllRow = getLayoutInflater().inflate(R.layout.png_list_single, null);
        TextView shareAllText = shareAllRow.findViewById(R.id.txt);
        shareAllRow.findViewById(R.id.txtShare).setVisibility(View.GONE);
        shareAllRow.findViewById(R.id.img).setVisibility(View.GONE);
        shareAllText.setText(getString(R.string.share_all_invoice_pages));
        shareAllText.setTextColor(ContextCompat.getColor(this, R.color.colorAttention));
        shareAllRow.setOnClickListener(this::shareAllPages);
        itemsContainer.addView(shareAllRow);
        // Fonts are applied after all rows are added so the inflated page rows get them too.
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    /**
     * Used as a post callback so the header width is set after the new page has been attached.
     */
    private void applyPageWidth(LinearLayout layout) {
        layout.getLayoutParams().width = pageWidth;
    }

    // Adds a new page and moves the footer there when it no longer fits on the current page.
    private void checkPageOverflow() {
        // Remeasures the footer first so its screen rectangle reflects the latest text sizes and
        // contents.
        LayoutHelper.remeasureGroup(footerLayout);
        RectF pageRect = AppUtils.getScreenRect(currentPageLayout);
        RectF footerRect = AppUtils.getScreenRect(footerLayout);
        // Height from the page top to the footer bottom in screen coordinates. With pageWidth
        // 1000, a portrait page allows 1420 pixels and a large page 704 before a new page is
        // added.
        float contentHeight = Math.abs(pageRect.top - footerRect.bottom);
        int pageMaxHeight = isLargePaper ? (int) (pageWidth / 1.42) : (int) (pageWidth * 1.42);
        if (contentHeight > pageMaxHeight) {
            // The footer is detached from its current parent before it is added to the new page,
            // since a view can have only one parent.
            View newPage = getLayoutInflater().inflate(R.layout.new_a4_page, null);
            LinearLayout newContentLayout = newPage.findViewById(R.id.lytAll);
            LinearLayout newHeaderLayout = newPage.findViewById(R.id.lytHead);
            applyFontsAndSize((ViewGroup) newPage);
            ((ViewGroup) footerLayout.getParent()).removeView(footerLayout);
            if (newContentLayout.indexOfChild(footerLayout) == -1)
                newContentLayout.addView(footerLayout);
            // The new page goes to the end of pagesLayout, so moveRowToNewPage, which always
            // targets the last child, moves rows onto it.
            pagesLayout.addView(newPage);
            footerLayout.invalidate();
            newHeaderLayout.getLayoutParams().width = pageWidth;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) newContentLayout.getLayoutParams();
            lp.width = pageWidth;
            // Fixes the new page's content area to the same size as the first page.
            lp.height = isLargePaper ? (int) (pageWidth / 1.42) : (int) (pageWidth * 1.42);
            newContentLayout.setLayoutParams(lp);
        }
        // Pages stay invisible during the first load and are shown here, after which the wait
        // dialog opened in onCreate is closed.
        pagesLayout.setVisibility(View.VISIBLE);
        AppUtils.dismissDialog(progressDialog);
    }

    // Finds the first row that overflows the current page and moves it and the rows after it to the last page.
    private void moveRowsToNewPage() {
        // Same page height rule as checkPageOverflow and applyHeaderSize.
        int pageMaxHeight = isLargePaper ? (int) (pageWidth / 1.42) : (int) (pageWidth * 1.42);
        for (int k = 0; k < tableLayout.getChildCount(); k++) {
            // The page rectangle is read again for each row because moving and restyling can shift
            // the page on screen.
            RectF pageRect = AppUtils.getScreenRect(currentPageLayout);
            RectF rowRect = AppUtils.getScreenRect(tableLayout.getChildAt(k));
            // The 5 pixel margin makes a row that ends just inside the limit count as overflowing;
            // with a 1420 pixel limit, a row ending 1416 pixels below the page top is moved.
            if (rowRect.bottom - pageRect.top + 5 > pageMaxHeight) {
                // Only the first overflowing row is handled here. moveRowToNewPage carries it and
                // every later row over and then calls refreshPages, which schedules this check
                // again for the new page.
                moveRowToNewPage(tableLayout, k);
                break;
            }
        }
        // Page labels are rewritten after any move so each page shows the current total page
        // count.
        updatePageNumbers();
    }

    /**
     * Exit confirmation closes the dialog before finishing the activity.
     */
    private void closeAndFinish(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Allocates a bitmap the size of the page times scale; for example, a 1000 by 1420 page at
     * scale 2.5 gives 2500 by 3550 pixels. RGB_565 uses two bytes per pixel and has no alpha. The
     * canvas is scaled so drawing the view at its own size fills the whole bitmap.
     */
    private void createPageBitmap(LinearLayout pageView, float scale) {
        pageBitmap = Bitmap.createBitmap(
                (int) (pageView.getWidth() * scale),
                (int) (pageView.getHeight() * scale),
                Bitmap.Config.RGB_565);
        pageCanvas = new Canvas(pageBitmap);
        pageCanvas.scale(scale, scale);
        pageCanvas.save();
    }

    /**
     * The file name combines the export timestamp and the 1-based page index. The returned URI, or
     * null on failure, is appended, so pageUris stays aligned with page order.
     */
    private void savePageBitmap(int pageIndex) {
        String filename = "Invoice_" + exportTimestamp + "_" + pageIndex + ".png";
        lastSavedUri = saveBitmapToGallery(pageBitmap, filename);
        pageUris.add(lastSavedUri);
    }

    /**
     * pageIndex is 1-based, so more pages remain while the child count exceeds it; with 3 pages,
     * finishing page 3 ends the loop. At the end a single page opens directly in a viewer, while
     * several pages show the list dialog.
     */
    private void continueExport(int pageIndex, float scale) {
        if (pagesLayout.getChildCount() > pageIndex) {
            startExport(scale, pageIndex + 1);
        } else {
            AppUtils.dismissDialog(progressDialog);
            if (pageIndex > 1) showPngPagesDialog();
            else openImageViewer(lastSavedUri);
        }
    }

    /**
     * Runs as the callback after createPageBitmap. It draws the page view onto the shared canvas,
     * then hands saving to BackgroundTaskRunner with continueExport as its callback, so the next
     * page starts only after this one has been saved.
     */
    private void drawPage(LinearLayout pageView, int pageIndex, float scale) {
        pageView.draw(pageCanvas);
        Runnable saveTask = () -> savePageBitmap(pageIndex);
        BackgroundTaskRunner runner = new BackgroundTaskRunner(saveTask, this);
        runner.setCallback(() -> continueExport(pageIndex, scale));
    }

    private void onBackTapped(View v) {
        showExitDialog();
    }

    /**
     * Posted from onCreate so the first page has already been measured. Its measured width becomes
     * pageWidth, which all later page sizing and the export scale depend on.
     */
    private void applyHeaderSize() {
        pageHeight = currentPageLayout.getHeight();
        pageWidth = currentPageLayout.getWidth();
        headerLayout.getLayoutParams().width = pageWidth;
        ViewGroup.LayoutParams lp = currentPageLayout.getLayoutParams();
        lp.width = pageWidth;
        // For example, a 720 pixel wide page gets height 507 on large paper and 1022 otherwise.
        if (isLargePaper) lp.height = (int) (pageWidth / 1.42);
        else lp.height = (int) (pageWidth * 1.42);
        currentPageLayout.setLayoutParams(lp);
    }

    /**
     * Shrinks logo, stamp and sign to the _40sdp dimension divided by 1.4; onCreate calls this
     * only for large paper.
     */
    private void applyLogoSize() {
        float logoSize = getResources().getDimension(R.dimen._40sdp);
        logoImage.getLayoutParams().width = (int) (logoSize / 1.4);
        logoImage.getLayoutParams().height = (int) (logoSize / 1.4);
        stampImage.getLayoutParams().width = (int) (logoSize / 1.4);
        stampImage.getLayoutParams().height = (int) (logoSize / 1.4);
        signImage.getLayoutParams().width = (int) (logoSize / 1.4);
        signImage.getLayoutParams().height = (int) (logoSize / 1.4);
    }

    /**
     * Starts image export. The DPI stored by onDpiSelected, 300 by default, is turned into a
     * scale, and pages are exported from page 1. pageUris is replaced so results of an earlier
     * export are not listed again.
     */
    private void onPngExportConfirmed(AlertDialog exportDialog, View v) {
        exportDialog.dismiss();
        int dpi = G.getPrefs().getInt("exportPNG_DPI", 300);
        pageUris = new ArrayList<>();
        pageUris.clear();
        float scale = computePageScale(dpi);
        startExport(scale, 1);
    }

    /**
     * Collects the lytAll content view of each page in order and passes them to PdfExporter; on
     * success the saved-file popup shows the path, and on error a toast appears.
     */
    private void onPdfExportConfirmed(AlertDialog exportDialog, View v) {
        exportDialog.dismiss();
        List<View> pageViews = new ArrayList<>();
        for (int i = 0; i < pagesLayout.getChildCount(); i++) {
            View pageView = pagesLayout.getChildAt(i);
            View contentView = pageView.findViewById(R.id.lytAll);
            pageViews.add(contentView);
        }
        // The buyer name becomes the file name base when it is not empty, otherwise the localized
        // factor string; either one goes through AppUtils.getUniquePdfName for G.docDir.
        String fileNameBase = buyerNameText.length() > 0 ?
                AppUtils.getUniquePdfName(G.docDir, buyerNameText, 0) :
                AppUtils.getUniquePdfName(G.docDir, getString(R.string.factor), 0);
        String pdfPath = G.docDir + fileNameBase + ".pdf";
        PdfExporter.getInstance().exportToPdf(pageViews, pdfPath, new PdfExporter.PdfCallback() {
            @Override
            public void onSuccess(File file) {
                PopupDialogs.showFileSavedPopup(ActivityInvoiceA4.this, pdfPath);
            }

            @Override
            public void onError(Exception e) {
                AppUtils.showToast("error");
            }
        });
    }

    /**
     * Each visibility toggle stores its flag and then reapplies visibility at once, so the preview
     * updates while the dialog is still open.
     */
    private void onStampToggled(CompoundButton cb, boolean isChecked) {
        G.getPrefs().edit().putBoolean("showStampInvoice", isChecked).apply();
        applyLogoAndSignVisibility();
    }

    /**
     * Maps the four radio buttons to 200, 300, 400 or 600 DPI; any other id stores nothing.
     */
    private static void onDpiSelected(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rdb200:
                G.getPrefs().edit().putInt("exportPNG_DPI", 200).apply();
                break;
            case R.id.rdb300:
                G.getPrefs().edit().putInt("exportPNG_DPI", 300).apply();
                break;
            case R.id.rdb400:
                G.getPrefs().edit().putInt("exportPNG_DPI", 400).apply();
                break;
            case R.id.rdb600:
                G.getPrefs().edit().putInt("exportPNG_DPI", 600).apply();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the digit style and restyles every page, since applyFontsAndSize rewrites the digits
     * of each TextView.
     */
    private void onFaNumToggled(CompoundButton cb, boolean isChecked) {
        isPersianNumbers = isChecked;
        OptionStore.writeBoolean("isFaNum", isChecked);
        applyFontsAndSize(pagesLayout);
    }

    private void onBoldToggled(CompoundButton cb, boolean isChecked) {
        styleChanged = true;
        isBold = isChecked;
        OptionStore.writeBoolean("isSetBold", isChecked);
        applyFontsAndSize(pagesLayout);
    }

    /**
     * Restores the default size for the current paper size and writes it, formatted, into the size
     * field.
     */
    private void resetTextSize(MyCustomEditText edtSize, View v) {
        textSize = PaperSizeUtil.getDefaultTextSize(paperSize);
        edtSize.setText(G.getNumberFormat().format(textSize) + "");
    }

    /**
     * Saves the chosen font as the last selected one, which applyFontsAndSize reads for every
     * TextView.
     */
    private void onFontSelected(Spinner parent, View view, int position, long id) {
        InvoiceFonts.FontOption selected = InvoiceFonts.getAllFonts().get(position);
        InvoiceFonts.saveLastSelectedFont(selected);
        applyFontsAndSize(pagesLayout);
    }

    /**
     * Rebuilds the invoice with the current settings. It keeps only the first page, empties its
     * table, reattaches the footer under it and reloads. The footer has to leave its old parent
     * first, and pagesLayout has to be emptied before the first page is added back.
     */
    private void onThemeConfirmed(Dialog dialog, View v) {
        applyLogoAndSignVisibility();
        currentPageLayout = (LinearLayout) pagesLayout.getChildAt(0);
        tableLayout = currentPageLayout.findViewById(R.id.tableView);
        tableLayout.removeAllViews();
        pagesLayout.removeAllViews();
        ((ViewGroup) footerLayout.getParent()).removeView(footerLayout);
        pagesLayout.addView(currentPageLayout);
        currentPageLayout.addView(footerLayout);
        // Restarts the row color pattern so the rebuilt table matches a first load.
        alternateRowFlag = true;
        loadInvoice();
        dialog.dismiss();
    }

    private void onLogoToggled(CompoundButton cb, boolean isChecked) {
        G.getPrefs().edit().putBoolean("showLogoInvoice", isChecked).apply();
        styleChanged = true;
        applyLogoAndSignVisibility();
    }

    private void onSignToggled(CompoundButton cb, boolean isChecked) {
        G.getPrefs().edit().putBoolean("showSignInvoice", isChecked).apply();
        applyLogoAndSignVisibility();
    }

    private void onPngItemClicked(Uri uri, View v) {
        openImageViewer(uri);
    }

    private void onPngItemShared(Uri uri, View v) {
        AppUtils.shareImage(this, uri);
    }

    /**
     * Shares all saved page URIs in one ACTION_SEND_MULTIPLE intent; if no target can be started,
     * a toast appears.
     */
    private void shareAllPages(View v) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.factor));
            shareIntent.setType("image/jpeg");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pageUris);
            startActivity(shareIntent);
        } catch (Exception e) {
            AppUtils.showToast(getString(R.string.no_application_found));
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 80 to a Supermarket folder under the public Pictures
     * directory, creating the folder first. It then registers the file with MediaStore through its
     * DATA path and returns the resulting URI, or null when writing fails.
     */
    private Uri saveBitmapToGallery(Bitmap bitmap, String filename) {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Supermarket" + File.separator + filename);
        storageDir.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(storageDir);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (Exception e) {
            AppUtils.showToast(getString(R.string.error));
            return null;
        }
        // Registration happens only after the file has been written and closed.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.sell_factor));
        values.put(MediaStore.Images.Media.DESCRIPTION, "");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATA, storageDir.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Options dialog with checkboxes for logo, sign, stamp, bold and Persian digits, DPI radio
     * buttons, a text size field and a font spinner. Most controls apply at once; the confirm card
     * rebuilds all pages through onThemeConfirmed.
     */
    void showMoreOptionsDialog() {
        LayoutInflater inflater = getLayoutInflater();
        Dialog optionsDialog = new Dialog(this);
        optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View dialogView = inflater.inflate(R.layout.invoice_a4_more, null);
        optionsDialog.setContentView(dialogView);
        optionsDialog.setCanceledOnTouchOutside(true);
        TextView templateLabel = dialogView.findViewById(R.id.txtFab);
        templateLabel.setText(getString(R.string.ic_print));
        if (!isFinishing()) optionsDialog.show();
        MyCustomEditText penSizeInput = dialogView.findViewById(R.id.edtTextSize);
        penSizeInput.getClearBtn().setTextColor(ContextCompat.getColor(this, R.color.textLight));
        CheckBox logoCheckbox = dialogView.findViewById(R.id.isShowLogo);
        CheckBox signCheckbox = dialogView.findViewById(R.id.isShowSign);
        CheckBox stampCheckbox = dialogView.findViewById(R.id.isShowStamp);
        CheckBox boldCheckbox = dialogView.findViewById(R.id.chkBold);
        CheckBox faNumCheckbox = dialogView.findViewById(R.id.chkFaNum);
        Spinner fontSpinner = dialogView.findViewById(R.id.spinner);
        penSizeInput.setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.edtPaperWith).setVisibility(View.GONE);
        penSizeInput.setHintAndDescText(getString(R.string.pen_size));
        // Checkboxes get their stored values before listeners are attached, so restoring them does
        // not trigger the handlers.
        logoCheckbox.setChecked(G.getPrefs().getBoolean("showLogoInvoice", true));
        signCheckbox.setChecked(G.getPrefs().getBoolean("showSignInvoice", true));
        stampCheckbox.setChecked(G.getPrefs().getBoolean("showStampInvoice", true));
        styleChanged = false;
        logoCheckbox.setOnCheckedChangeListener((cb, isChecked) -> onLogoToggled(cb, isChecked));
        signCheckbox.setOnCheckedChangeListener((cb, isChecked) -> onSignToggled(cb, isChecked));
        stampCheckbox.setOnCheckedChangeListener((cb, isChecked) -> onStampToggled(cb, isChecked));
        RadioGroup dpiGroup = dialogView.findViewById(R.id.radioGroup);
        AppCompatRadioButton rdb200 = dialogView.findViewById(R.id.rdb200);
        AppCompatRadioButton rdb300 = dialogView.findViewById(R.id.rdb300);
        AppCompatRadioButton rdb400 = dialogView.findViewById(R.id.rdb400);
        AppCompatRadioButton rdb600 = dialogView.findViewById(R.id.rdb600);
        // A stored DPI outside the four choices leaves every radio button unchecked.
        int dpi = G.getPrefs().getInt("exportPNG_DPI", 300);
        switch (dpi) {
            case 200:
                rdb200.setChecked(true);
                break;
            case 300:
                rdb300.setChecked(true);
                break;
            case 400:
                rdb400.setChecked(true);
                break;
            case 600:
                rdb600.setChecked(true);
                break;
        }
        dpiGroup.setOnCheckedChangeListener((group, checkedId) -> onDpiSelected(group, checkedId));
        faNumCheckbox.setChecked(isPersianNumbers);
        faNumCheckbox.setOnCheckedChangeListener((cb, isChecked) -> onFaNumToggled(cb, isChecked));
        boldCheckbox.setChecked(isBold);
        boldCheckbox.setOnCheckedChangeListener((cb, isChecked) -> onBoldToggled(cb, isChecked));
        InputFieldBuilder inputFieldBuilder = new InputFieldBuilder();
        inputFieldBuilder.setHintText(getString(R.string.font_size)).bindView(this, dialogView);
        // Converts the current customer name size from pixels back to sp for the size field; for
        // example, 27 pixels at scaled density 3 shows 9.
        float density = getApplicationContext().getResources().getDisplayMetrics().scaledDensity;
        float fontSizeSp = customerName.getTextSize() / density;
        penSizeInput.setText(G.getNumberFormat().format(fontSizeSp) + "");
        penSizeInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A value of 0 is ignored. Values below 2 only show a warning. Values above 30 are
                // replaced by 30, which runs this watcher again with 30. A valid value is stored
                // per paper size, for example under key invoiceTextSize22 for size 2, and applied
                // to all pages.
                float size = penSizeInput.getFloat();
                if (size == 0) return;
                styleChanged = true;
                if (size < 2) {
                    AppUtils.showToastRes(R.string.size_cant_be_under3);
                    return;
                }
                if (size > 30) {
                    penSizeInput.setText("");
                    penSizeInput.getEditText().append("30");
                    AppUtils.showToastRes(R.string.size_cant_above_30);
                    return;
                }
                OptionStore.writeString("invoiceTextSize2" + paperSize, size + "");
                textSize = size;
                applyFontsAndSize(pagesLayout);
            }
        });
        dialogView.findViewById(R.id.resetTextSize).setOnClickListener(v -> resetTextSize(penSizeInput, v));
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
        // Local adapter that shows each font name in its own typeface; both the closed view and
        // the dropdown look fonts up by position in InvoiceFonts.getAllFonts().
        class FontOptionAdapter extends ArrayAdapter<InvoiceFonts.FontOption> {
            public FontOptionAdapter(Context context, int resource, List<InvoiceFonts.FontOption> objects) {
                super(context, resource, objects);
            }

            @Override
            public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setText(InvoiceFonts.getAllFonts().get(position).getDisplayName());
                textView.setTypeface(InvoiceFonts.getAllFonts().get(position).getTypeface());
                textView.setPadding(0, 20, 10, 20);
                // Dropdown text turns white only in the dark theme, while the closed spinner text
                // is always white.
                if (ThemeHelper.isDarkTheme())
                    textView.setTextColor(ContextCompat.getColor(ActivityInvoiceA4.this, R.color.white));
                return textView;
            }

            @Override
            public TextView getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setText(InvoiceFonts.getAllFonts().get(position).getDisplayName());
                textView.setTypeface(InvoiceFonts.getAllFonts().get(position).getTypeface());
                textView.setTextColor(ContextCompat.getColor(ActivityInvoiceA4.this, R.color.white));
                return textView;
            }
        }
        ArrayAdapter<InvoiceFonts.FontOption> fontAdapter = new FontOptionAdapter(
                this,
                android.R.layout.simple_spinner_item,
                InvoiceFonts.getAllFonts()
        );
        fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(fontAdapter);
        fontSpinner.setOnItemSelectedListener((parent, view, position, id) -> onFontSelected(parent, view, position, id));
        // Preselects the stored font by its index in the font list.
        int lastFontPos = InvoiceFonts.getAllFonts().indexOf(InvoiceFonts.getLastSelectedFont());
        fontSpinner.setSelection(lastFontPos);
        TextView applyBtn = dialogView.findViewById(R.id.txtTitle);
        dialogView.findViewById(R.id.txtIcon).setVisibility(View.GONE);
        applyBtn.setText(R.string.save);
        // The card labelled save confirms and rebuilds the pages with all chosen settings.
        dialogView.findViewById(R.id.card).setOnClickListener(v -> onThemeConfirmed(optionsDialog, v));
    }

    /**
     * Moves the row at movingViewID and every row after it from tableLayout into the table of the
     * last page, and sizes that page like the first one. A header row is added to the target table
     * first, unless the moving row is itself the header tagged first_row.
     */
    void moveRowToNewPage(TableLayout tableLayout, int movingViewID) {
        Log.i("efvewfvewfgwe", "movingViewID = " + movingViewID);
        View newPageView = pagesLayout.getChildAt(pagesLayout.getChildCount() - 1);
        TableLayout newTableLayout = newPageView.findViewById(R.id.tableView);
        LinearLayout newCurrentPageLayout = newPageView.findViewById(R.id.lytAll);
        LinearLayout newHeaderLayout = newPageView.findViewById(R.id.lytHead);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) newCurrentPageLayout.getLayoutParams();
        lp.width = pageWidth;
        if (isLargePaper) lp.height = (int) (pageWidth / 1.42);
        else lp.height = (int) (pageWidth * 1.42);
        newCurrentPageLayout.setLayoutParams(lp);
        newHeaderLayout.post(() -> applyPageWidth(newHeaderLayout));
        View firstChild = tableLayout.getChildAt(movingViewID);
        boolean isHeaderRow = ("" + firstChild.getTag()).equals("first_row");
        if (!isHeaderRow) {
            addHeaderRow(newTableLayout);
        }
        // Each moved row is recolored with the running alternate flag so the pattern continues on
        // the new page. After a removal the index is decremented, so the next row, which slides
        // into the same position, is not skipped. Rows already in the target table are passed
        // over.
        int j = movingViewID;
        while (true) {
            if (j >= tableLayout.getChildCount()) break;
            View child = tableLayout.getChildAt(j);
            applyRowColors((TableRow) child, alternateRowFlag);
            alternateRowFlag = !alternateRowFlag;
            if (newTableLayout.indexOfChild(child) == -1) {
                tableLayout.removeView(child);
                newTableLayout.addView(child);
                j--;
            }
            j++;
        }
        applyFontsAndSize(pagesLayout);
        // The footer is moved to the last page so it stays under the moved rows.
        if (currentPageLayout.indexOfChild(footerLayout) != -1)
            currentPageLayout.removeView(footerLayout);
        if (newCurrentPageLayout.indexOfChild(footerLayout) == -1) {
            currentPageLayout.removeView(footerLayout);
            newCurrentPageLayout.addView(footerLayout);
            footerLayout.invalidate();
            footerLayout.setLayoutParams(footerLayout.getLayoutParams());
        }
        // The last page becomes the current one for later rows and checks, and refreshPages
        // schedules a new overflow check there.
        this.tableLayout = newTableLayout;
        currentPageLayout = newCurrentPageLayout;
        refreshPages();
    }

    // Scale factor that renders a page at the given DPI for the current paper size.
    float computePageScale(int dpi) {
        float scale;
        // Sizes 1, 3 and 5 use the portrait pixel count from PaperSizeUtil, and 2, 4 and 6 the
        // landscape one. Each count is divided by the on-screen page width and corrected by 1.42.
        // For example, if getPortraitPixels returned 2480 for a 1000 pixel page, the scale is 2.48
        // / 1.42, about 1.75. Any other size gives 1.
        switch (paperSize) {
            case 1:
            case 3:
            case 5:
                scale = (float) PaperSizeUtil.getPortraitPixels(dpi, paperSize) / pageWidth;
                return (float) (scale / 1.42);
            case 2:
            case 4:
            case 6:
                scale = (float) PaperSizeUtil.getLandscapePixels(dpi, paperSize) / pageWidth;
                return (float) (scale * 1.42);
        }
        return 1f;
    }

    /**
     * Applies fonts, then posts two checks that run after the new sizes take effect. The footer
     * check is posted first, so a page it adds is already the last page when moveRowsToNewPage
     * runs.
     */
    void refreshPages() {
        applyFontsAndSize(pagesLayout);
        footerLayout.post(this::checkPageOverflow);
        // Needs at least one row in the table; loadInvoice and moveRowToNewPage each add a header
        // row before calling this.
        tableLayout.getChildAt(tableLayout.getChildCount() - 1)
                .post(this::moveRowsToNewPage);
    }

    /**
     * Shows the prefix plus the value when the value is not empty. An empty value hides the view
     * while defaultStyle is visible, which applyThemeColors sets for themes 0 to 2. A view hidden
     * earlier is not made visible again here.
     */
    void setOptionalText(TextView view, String value, String prefix) {
        if (value.length() > 0) {
            view.setText(prefix + value);
        } else if (defaultStyle != null && defaultStyle.isVisible())
            view.setVisibility(View.GONE);
    }

    /**
     * Header row; with header true, addItemRow ignores the product arguments.
     */
    void addHeaderRow(TableLayout tableLayout) {
        addItemRow(
                true,
                tableLayout,
                0,
                "",
                "",
                "",
                0
        );
    }

    /**
     * Inflates one table row. A product row shows the running row number, count, fee and the sum
     * count times fee, plus 9 percent tax when showTax is set. For example, count 2 and fee 1000
     * give sum 2000, tax 180 and a shown total of 2180. The header row gets localized column
     * titles and headerStyle colors.
     */
    void addItemRow(boolean header, TableLayout tableLayout, long productServerID, String productName, String productUnit, String productCount, double productFee) {
        View rowView = getLayoutInflater().inflate(R.layout.invoice_single, null);
        TextView colRow = rowView.findViewById(R.id.edtRow);
        TextView colName = rowView.findViewById(R.id.edtName);
        TextView colUnit = rowView.findViewById(R.id.edtUnit);
        TextView colCount = rowView.findViewById(R.id.edtCount);
        TextView colFee = rowView.findViewById(R.id.edtFee);
        TextView colTax = rowView.findViewById(R.id.edtTax);
        TextView colSum = rowView.findViewById(R.id.edtSum);
        TextView colInfo = rowView.findViewById(R.id.edtInfo);
        TextView colCode = rowView.findViewById(R.id.edtCode);
        // Code and info columns appear on header and product rows alike when enabled; on the
        // header they are first looked up with id 0 and then replaced by column titles.
        if (showProductCode) {
            colCode.setVisibility(View.VISIBLE);
            colCode.setText(ProductUtils.getProductCode(productServerID));
        }
        if (showProductInfo) {
            colInfo.setVisibility(View.VISIBLE);
            colInfo.setText(ProductUtils.getProductInfo(productServerID));
        }
        // productCount arrives as text, for example 2.0 from loadInvoice, and is parsed back with
        // AppUtils.parseDoubleNormalized.
        double count = AppUtils.parseDoubleNormalized(productCount);
        double fee = productFee;
        double sum = count * fee;
        if (!header) {
            colRow.setText("" + rowNumber);
            colName.setText("" + productName);
            colUnit.setText("" + productUnit);
            colCount.setText("" + G.getNumberFormat().format(count));
            colFee.setText("" + G.getNumberFormat().format(fee));
            if (showTax) {
                double taxAmount = sum * 9.0 / 100.0;
                colTax.setText("" + G.getNumberFormat().format(taxAmount));
                colSum.setText("" + G.getNumberFormat().format(sum + taxAmount));
                colTax.setVisibility(View.VISIBLE);
            } else {
                colSum.setText("" + G.getNumberFormat().format(sum));
                colTax.setVisibility(View.GONE);
            }
            // An empty unit shows a dash.
            if (productUnit == null || productUnit.length() < 1) colUnit.append("-");
            rowNumber++;
        } else {
            // The header sets the flag to false, so after it is colored and the flag is toggled
            // below, the first product row gets the other color.
            alternateRowFlag = false;
            rowView.setTag("first_row");
            colRow.setText(getString(R.string.row));
            colCode.setText(getString(R.string.product_code));
            colName.setText(getString(R.string.product_name));
            colUnit.setText(getString(R.string.unit));
            colCount.setText(getString(R.string.numbers));
            colFee.setText(getString(R.string.fee) + " (" + G.getCurrency() + ")");
            colTax.setText(R.string.tax);
            colSum.setText(getString(R.string.sum) + " (" + G.getCurrency() + ")");
            colInfo.setText(getString(R.string.product_info));
            if (showTax) {
                colTax.setVisibility(View.VISIBLE);
            } else {
                colTax.setVisibility(View.GONE);
            }
            // headerStyle.getRowIndex() becomes the background, with lightColor when it is 0, and
            // a non-zero getGravity() becomes the text color of all nine columns.
            if (headerStyle != null) {
                if (headerStyle.getRowIndex() != 0) {
                    if (headerStyle.getWeight() == 0) {
                        rowView.setBackgroundColor(headerStyle.getRowIndex());
                    } else {
                        rowView.setBackgroundColor(headerStyle.getRowIndex());
                    }
                } else {
                    rowView.setBackgroundColor(ContextCompat.getColor(this, R.color.lightColor));
                }
                if (headerStyle.getGravity() != 0) {
                    colRow.setTextColor(headerStyle.getGravity());
                    colName.setTextColor(headerStyle.getGravity());
                    colUnit.setTextColor(headerStyle.getGravity());
                    colCount.setTextColor(headerStyle.getGravity());
                    colFee.setTextColor(headerStyle.getGravity());
                    colTax.setTextColor(headerStyle.getGravity());
                    colSum.setTextColor(headerStyle.getGravity());
                    colCode.setTextColor(headerStyle.getGravity());
                    colInfo.setTextColor(headerStyle.getGravity());
                }
            }
        }

        // Every row, header included, then gets the rowStyle layout and the alternating colors,
        // and the flag is toggled for the next row.
        tableLayout.addView(rowView);
        applyRowStyle((ViewGroup) rowView);
        applyRowColors((ViewGroup) rowView, alternateRowFlag);
        alternateRowFlag = !alternateRowFlag;
    }

    /**
     * Confirmation dialog for leaving; yes finishes the activity and no only closes the dialog.
     */
    void showExitDialog() {
        LayoutInflater inflater = getLayoutInflater();
        Dialog exitDialog = new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View dialogView = inflater.inflate(R.layout.popup, null);
        exitDialog.setContentView(dialogView);
        exitDialog.setCanceledOnTouchOutside(true);
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
        if (!isFinishing()) exitDialog.show();
        TextView yesButton = dialogView.findViewById(R.id.txtYes);
        TextView titleText = dialogView.findViewById(R.id.txtTitle);
        TextView descText = dialogView.findViewById(R.id.txtDesc);
        yesButton.setText(getString(R.string.yes));
        titleText.setText(R.string.exit);
        descText.setText(R.string.do_you_want_to_exit);
        dialogView.findViewById(R.id.txtYes).setOnClickListener(v -> closeAndFinish(exitDialog, v));
        dialogView.findViewById(R.id.txtNo).setOnClickListener(v -> dismissDialog(exitDialog, v));
    }

    /**
     * Exports one page by its 1-based index; page 1 also opens the wait dialog and fixes the
     * timestamp for the file names. Bitmap creation is handed to BackgroundTaskRunner, whose
     * callback draws the page, which in turn saves it and continues with the next page.
     */
    void startExport(float scale, int pageIndex) {
        LinearLayout pageView = pagesLayout.getChildAt(pageIndex - 1).findViewById(R.id.lytAll);
        if (pageIndex == 1) {
            progressDialog = AppUtils.showWaitDialog(this);
            exportTimestamp = System.currentTimeMillis();
        }
        Runnable captureTask = () -> createPageBitmap(pageView, scale);
        BackgroundTaskRunner captureRunner = new BackgroundTaskRunner(captureTask, this);
        captureRunner.setCallback(() -> drawPage(pageView, pageIndex, scale));
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        // Back opens ActivityAddInvoiceInfo with the same invoice id and paper size and closes
        // this screen. More needs storage permission before the options dialog opens. Print opens
        // the export choice.
        switch (v.getId()) {
            case R.id.lytBack:
                Intent intent = new Intent(this, ActivityAddInvoiceInfo.class);
                intent.putExtra("invoice_id", invoiceId);
                intent.putExtra("paper_size", paperSize);
                startActivity(intent);
                finish();
                break;
            case R.id.lytMore:
                if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
                    showMoreOptionsDialog();
                break;
            case R.id.lytPrint:
                showExportDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme id and colors come from the starting intent, with 0 as the default;
        // applyLayoutTheme must run before any findViewById, since it sets the content view.
        themeId = getIntent().getIntExtra("theme_id", 0);
        themeColor = getIntent().getIntExtra("color1", 0);
        themeColor2 = getIntent().getIntExtra("color2", 0);
        applyLayoutTheme();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        titleView = findViewById(R.id.edtInvoiceTitle);
        tableLayout = findViewById(R.id.tableView);
        dateView = findViewById(R.id.edtDate);
        invoiceIdView = findViewById(R.id.edtInvoiceID);
        currentPageLayout = findViewById(R.id.lytAll);
        rowsSumView = findViewById(R.id.txtSumRows);
        payableView = findViewById(R.id.edtLastSum);
        offView = findViewById(R.id.edtOff);
        payedView = findViewById(R.id.edtPay);
        headerLayout = findViewById(R.id.lytHead);
        footerLayout = findViewById(R.id.lytFooter);
        pagesLayout = findViewById(R.id.lytRoot);
        phoneView = findViewById(R.id.txtPhone);
        addressView = findViewById(R.id.txtAddress);
        logoImage = findViewById(R.id.img);
        signImage = findViewById(R.id.imgSign);
        stampImage = findViewById(R.id.imgStamp);
        sellerEconomicCodeLabel = findViewById(R.id.txtSellerSabt);
        sellerEconomicCode = findViewById(R.id.txtSellerEconomicalCode);
        sellerName = findViewById(R.id.txtSellerName);
        sellerAddress = findViewById(R.id.txtSellerAddress);
        sellerPhone = findViewById(R.id.txtSellerPhone);
        sellerPostalCode = findViewById(R.id.txtSellerPostalCode);
        customerSabtLabel = findViewById(R.id.txtCustomerSabt);
        customerEconomicCode = findViewById(R.id.txtCustomerEconomicalCode);
        customerName = findViewById(R.id.txtCustomerName);
        customerAddress = findViewById(R.id.txtCustomerAddress);
        customerPhone = findViewById(R.id.txtCustomerPhone);
        customerPostalCode = findViewById(R.id.txtCustomerPostalCode);
        previousDebtView = findViewById(R.id.edtPreviousDebt);
        otherCostsLayout = findViewById(R.id.lytOtherCost);
        invoiceDescView = findViewById(R.id.txtInvoiceDesc);
        alternateRowFlag = true;
        findViewById(R.id.img).setOnClickListener(this);
        findViewById(R.id.lytMore).setOnClickListener(this);
        findViewById(R.id.lytBack).setOnClickListener(this);
        // Paper size defaults to 2, which counts as large paper.
        paperSize = getIntent().getIntExtra("paper_size", 2);
        isLargePaper = paperSize == 2 || paperSize == 4 || paperSize == 6;
        // Text size, bold and digit settings are loaded before any text is styled.
        textSize = PaperSizeUtil.getTextSize(paperSize);
        isBold = OptionStore.readBoolean("isSetBold");
        isPersianNumbers = OptionStore.readBoolean("isFaNum");
        invoiceId = getIntent().getIntExtra("invoice_id", 0);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.review_factor);
        ((TextView) findViewById(R.id.txtBack)).setText(getText(R.string.back));
        findViewById(R.id.txtBack).setOnClickListener(this::onBackTapped);
        findViewById(R.id.lytPrint).setOnClickListener(this);
        applyLogoAndSignVisibility();
        ((LinearLayout) findViewById(R.id.lytBottom)).post(this::applyHeaderSize);
        if (isLargePaper) logoImage.post(this::applyLogoSize);
        applyThemeColors();
        // Only a positive invoice id loads content. The pages stay invisible behind a wait dialog
        // until checkPageOverflow shows them, and loading starts 300 milliseconds later.
        if (invoiceId > 0) {
            progressDialog = AppUtils.showWaitDialog(this);
            pagesLayout.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(this::loadInvoice, 300);
        }
        AppUtils.applyIconFonts((ViewGroup) getWindow().getDecorView());
    }

    @SuppressLint("SetTextI18n")
    void loadInvoice() {
        rowNumber = 1;
        JSONObject invoiceObject = InvoiceJson.getInvoice(invoiceId);
        JSONObject buyerObject = AppUtils.getJsonObjectFromJson(invoiceObject, InvoiceJson.CUSTOMER);
        buyerNameText = AppUtils.getStringFromJson(buyerObject, InvoiceJson.CUSTOMER_NAME);
        // Spaces are removed from both phone numbers before display.
        String buyerPhone = AppUtils.getStringFromJson(buyerObject, InvoiceJson.CUSTOMER_PHONE).replace(" ", "");
        String buyerAddress = AppUtils.getStringFromJson(buyerObject, InvoiceJson.CUSTOMER_ADDRESS);
        String buyerEconomicCode = AppUtils.getStringFromJson(buyerObject, InvoiceJson.CUSTOMER_ECONOMIC_NUMBER);
        String buyerSabtCode = AppUtils.getStringFromJson(buyerObject, InvoiceJson.CUSTOMER_CODE_SABT);
        String buyerPostalCode = AppUtils.getStringFromJson(buyerObject, InvoiceJson.CUSTOMER_POSTAL_CODE);
        JSONObject sellerObject = AppUtils.getJsonObjectFromJson(invoiceObject, InvoiceJson.SELLER);
        sellerNameText = AppUtils.getStringFromJson(sellerObject, InvoiceJson.SELLER_SHOP_NAME);
        String sellerPhone = AppUtils.getStringFromJson(sellerObject, InvoiceJson.SELLER_PHONE).replace(" ", "");
        String sellerAddress = AppUtils.getStringFromJson(sellerObject, InvoiceJson.SELLER_ADDRESS);
        String sellerEconomicCode = AppUtils.getStringFromJson(sellerObject, InvoiceJson.SELLER_ECONOMIC_NUMBER);
        String sellerSabtCode = AppUtils.getStringFromJson(sellerObject, InvoiceJson.SELLER_CODE_SABT);
        String sellerPostalCode = AppUtils.getStringFromJson(sellerObject, InvoiceJson.SELLER_POSTAL_CODE);
        JSONObject detailsObject = AppUtils.getJsonObjectFromJson(invoiceObject, InvoiceJson.INVOICE);
        String titleText = AppUtils.getStringFromJson(detailsObject, InvoiceJson.TITLE);
        String invoiceNumber = AppUtils.getStringFromJson(detailsObject, InvoiceJson.INVOICE_NUMBER);
        String dateText = AppUtils.getStringFromJson(detailsObject, InvoiceJson.DATE_TIME);
        String description = AppUtils.getStringFromJson(detailsObject, InvoiceJson.DESCRIPTION);
        double paidAmount = AppUtils.getDoubleFromJson(detailsObject, InvoiceJson.PAID);
        double discountAmount = AppUtils.getDoubleFromJson(detailsObject, InvoiceJson.OFF_PRICE);
        double previousDebt = AppUtils.getDoubleFromJson(detailsObject, InvoiceJson.PREVIOUS_DEBT);
        showProductCode = AppUtils.getBooleanFromJson(detailsObject, InvoiceJson.PRODUCT_CODE);
        showProductInfo = AppUtils.getBooleanFromJson(detailsObject, InvoiceJson.PRODUCT_INFO);
        showTax = AppUtils.getBooleanFromJson(detailsObject, InvoiceJson.TAX);
        this.sellerName.setText(getString(R.string.seller_name) + " : " + sellerNameText);
        setOptionalText(this.sellerEconomicCode, sellerEconomicCode, getString(R.string.economic_code) + " : ");
        setOptionalText(sellerEconomicCodeLabel, sellerSabtCode, getString(R.string.sabt_code_or_ID) + " : ");
        setOptionalText(this.sellerAddress, sellerAddress, getString(R.string.address) + " : ");
        setOptionalText(this.sellerPhone, sellerPhone, getString(R.string.phone) + " : ");
        setOptionalText(this.sellerPostalCode, sellerPostalCode, getString(R.string.postal_code) + " : ");
        customerName.setText(getString(R.string.buyer_name) + " : " + buyerNameText);
        setOptionalText(customerEconomicCode, buyerEconomicCode, getString(R.string.economic_code) + " : ");
        setOptionalText(customerSabtLabel, buyerSabtCode, getString(R.string.sabt_code_or_ID) + " : ");
        setOptionalText(customerAddress, buyerAddress, getString(R.string.address) + " : ");
        setOptionalText(customerPhone, buyerPhone, getString(R.string.phone) + " : ");
        setOptionalText(customerPostalCode, buyerPostalCode, getString(R.string.postal_code) + " : ");
        // Theme 2 shows the bare names without the label prefix.
        if (themeId == 2) {
            customerName.setText(buyerNameText);
            this.sellerName.setText(sellerNameText);
        }
        // A description shorter than two characters is hidden.
        if (description.length() > 1) {
            invoiceDescView.setVisibility(View.VISIBLE);
            invoiceDescView.setText(description);
        } else invoiceDescView.setVisibility(View.GONE);
        titleView.setText("" + titleText);
        invoiceIdView.setText(getString(R.string.factor_number) + " : " + invoiceNumber);
        // Date text with a dash is split in two and the shorter part is shown first; for example,
        // parts of 10 and 5 characters appear as the 5-character part, a spaced dash, then the
        // 10-character part.
        if (dateText.contains("-")) {
            String[] parts = dateText.split("-");
            String dateText1;
            if (parts[0].length() > parts[1].length()) {
                dateText1 = parts[1] + " - " + parts[0];
            } else {
                dateText1 = parts[0] + " - " + parts[1];
            }
            dateView.setText(getString(R.string.date) + " : " + dateText1);
        } else {
            dateView.setText(getString(R.string.date) + " : " + dateText);
        }
        payedView.setText(getString(R.string.payed) + " : " + G.getNumberFormat().format(paidAmount) + " " + G.getCurrency());
        offView.setText(getString(R.string.off) + " : " + G.getNumberFormat().format(discountAmount) + " " + G.getCurrency());
        // An empty title falls back to a sell-invoice title, which includes the store name when an
        // account is logged in.
        if (titleText.length() < 1) {
            if (AccountManager.isLoggedIn())
                titleView.setText(getString(R.string.sell_factor_store) + " : " + AccountManager.getStoreName(getActivity()));
            else titleView.setText(R.string.sell_factor);
        }
        // A header row is added only to an empty table, so reloading does not duplicate it.
        if (tableLayout.getChildCount() == 0) {
            addHeaderRow(tableLayout);
        }
        // Each product entry is an array of name, fee text, count text and server id; an entry
        // that raises JSONException is skipped and gets no row.
        JSONArray productsArray = AppUtils.getJsonArrayFromJson(invoiceObject, InvoiceJson.PRODUCTS);
        double rowsSum = 0;
        double totalSum = 0;
        for (int i = 0; i < productsArray.length(); i++) {
            try {
                JSONArray product = (JSONArray) productsArray.get(i);
                String productName = (String) product.get(0);
                double productFee = AppUtils.parseDoubleNormalized((String) product.get(1));
                double productCount = AppUtils.parseDoubleNormalized((String) product.get(2));
                long productServerID = AppUtils.getLongFromArray(product, 3);
                // The unit is looked up by product name, not by server id.
                addItemRow(
                        false,
                        tableLayout,
                        productServerID,
                        productName,
                        ProductUtils.getUnitByName(productName),
                        ""+productCount,
                        productFee
                );
                // Row totals use the same arithmetic as addItemRow, tax included when showTax is
                // set, so the rows sum matches the rows shown.
                double rowSum = productFee * productCount;
                if (showTax) {
                    double taxAmount = rowSum * 9.0 / 100.0;
                    totalSum = totalSum + rowSum + taxAmount;
                    rowsSum = rowsSum + rowSum + taxAmount;
                } else {
                    totalSum = totalSum + rowSum;
                    rowsSum = rowsSum + rowSum;
                }
            } catch (JSONException ignored) {
            }
        }
        rowsSumView.setText(getString(R.string.rows_sum) + " : " + G.getNumberFormat().format(rowsSum) + " " + G.getCurrency());
        // Old cost views are removed first because this method can run again.
        otherCostsLayout.removeAllViews();
        JSONArray extraCostsArray = AppUtils.getJsonArrayFromJson(invoiceObject, InvoiceJson.COSTS);
        for (int i = 0; i < extraCostsArray.length(); i++) {
            try {
                JSONArray extraCost = (JSONArray) extraCostsArray.get(i);
                double costAmount = AppUtils.parseDoubleNormalized((String) extraCost.get(1));
                // Zero costs are neither shown nor added to the total.
                if (costAmount == 0) continue;
                String costName = (String) extraCost.get(0);
                View costView = getLayoutInflater().inflate(R.layout.extra_cost_textview, null);
                TextView costText = costView.findViewById(R.id.edt);
                costText.setText(costName + " " + ": " + G.getNumberFormat().format(costAmount) + " " + G.getCurrency());
                otherCostsLayout.addView(costView);
                totalSum += costAmount;
            } catch (JSONException e) {
                Log.i("sdfdsfsdfsdf", "e3 = " + e.getMessage());
            }
        }
        // Previous debt is added with its sign. A positive value is shown as debt, a negative one
        // as a credit by its absolute value, and zero hides the line.
        if (previousDebt > 0) {
            previousDebtView.setVisibility(View.VISIBLE);
            previousDebtView.setText(getString(R.string.previos_debt) + " : " + G.getNumberFormat().format(previousDebt) + " " + G.getCurrency());
            totalSum += previousDebt;
        } else if (previousDebt < 0) {
            previousDebtView.setVisibility(View.VISIBLE);
            previousDebtView.setText(getString(R.string.previos_request) + " : " + G.getNumberFormat().format(Math.abs(previousDebt)) + " " + G.getCurrency());
            totalSum += previousDebt;
        } else {
            previousDebtView.setVisibility(View.GONE);
        }
        // Payable is total minus discount minus paid. For example, rows 2180, one cost of 100 and
        // previous debt -50 give a total of 2230; with discount 30 and paid 1000, the payable is
        // 1200. A negative result is shown as the amount requested, by absolute value.
        double payableAmount = AppUtils.addThreeDecimals(totalSum, -discountAmount, -paidAmount);
        // Number of trailing digits to zero; 0 means no rounding.
        int roundPayableDigit = OptionStore.readInt(OptionStore.invoiceRoundLastPriceKey, 0);
        if (roundPayableDigit == 0) {
            if (payableAmount >= 0)
                payableView.setText(getString(R.string.payable_amount) + " : " + G.getNumberFormat().format(payableAmount) + " " + G.getCurrency());
            else if (payableAmount < 0) {
                payableView.setText(getString(R.string.all_request) + " : " + G.getNumberFormat().format(Math.abs(payableAmount)) + " " + G.getCurrency());
            }
        } else {
            // Zero out the last roundPayableDigit digits of the payable amount, skipping the decimal point.
            String roundedAmount = G.getNumberFormat().format(payableAmount) + "";
            roundedAmount = roundedAmount.replace(",", "");
            // Rounding happens only when the number has more digits than are zeroed. For example,
            // formatted text 1234.5 with 3 digits: the 5 becomes 0, the point raises the count so
            // it is stepped over, then 4 and 3 become 0, giving 1200.0.
            if (roundedAmount.replace(".", "").length() - roundPayableDigit > 0) {
                for (int i = 0; i < roundPayableDigit; i++) {
                    String character = String.valueOf(roundedAmount.charAt(roundedAmount.length() - i - 1));
                    if (!character.equals(".")) roundedAmount = AppUtils.replaceLast(roundedAmount, character, "0");
                    else roundPayableDigit++;
                }
                // A trailing point is removed before parsing.
                double number = AppUtils.parseDoubleNormalized(roundedAmount.endsWith(".") ? roundedAmount.replace(".", "") : roundedAmount);
                if (number >= 0)
                    payableView.setText(getString(R.string.payable_amount) + " : " + G.getNumberFormat().format(number) + " " + G.getCurrency());
                else if (number < 0) {
                    payableView.setText(getString(R.string.all_request) + " : " + G.getNumberFormat().format(Math.abs(number)) + " " + G.getCurrency());
                }
            } else if (payableAmount >= 0)
                payableView.setText(getString(R.string.payable_amount) + " : " + G.getNumberFormat().format(payableAmount) + " " + G.getCurrency());
            else if (payableAmount < 0) {
                payableView.setText(getString(R.string.all_request) + " : " + G.getNumberFormat().format(Math.abs(payableAmount)) + " " + G.getCurrency());
            }
        }
        // With hideOffWhenZero set, a zero discount line is hidden; otherwise its visibility is
        // left as it is.
        if (G.getPrefs().getBoolean("hideOffWhenZero", false)) {
            if (discountAmount == 0) offView.setVisibility(View.GONE);
            else offView.setVisibility(View.VISIBLE);
        }
        // refreshPages only schedules the page split, and the wait dialog is closed right away.
        refreshPages();
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * With storage permission, loads the shop logo and stamp as bitmaps and renders the sign SVG
     * into a transparent ARGB bitmap; a missing file hides its view. The last three lines then set
     * each view's visibility from its stored flag, shown by default, after any loading above.
     */
    void applyLogoAndSignVisibility() {
        if (AppUtils.hasStoragePermission(this)) {
            File logoFile = new File(G.getShopLogoPath());
            if (logoFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                logoImage.setImageBitmap(bitmap);
            } else {
                logoImage.setVisibility(View.GONE);
            }
            File signFile = new File(G.getSignPath());
            if (signFile.exists()) try (FileInputStream signStream = new FileInputStream(signFile)) {
                SVG svg = SVG.getFromInputStream(signStream);
                // AndroidSVG returns -1 for a document without a width, and such a sign is not
                // drawn; the sizes are rounded up to whole pixels.
                if (svg.getDocumentWidth() != -1f) {
                    Bitmap signBitmap = Bitmap.createBitmap(
                            (int) Math.ceil(svg.getDocumentWidth()),
                            (int) Math.ceil(svg.getDocumentHeight()),
                            Bitmap.Config.ARGB_8888
                    );
                    Canvas canvas = new Canvas(signBitmap);
                    // Color 0 is fully transparent, so areas the SVG leaves empty stay clear.
                    canvas.drawColor(0);
                    svg.renderToCanvas(canvas);
                    signImage.setImageBitmap(signBitmap);
                }
            } catch (Exception e) {
                // Any read or parse error is printed and leaves the sign image as it was.
                e.printStackTrace();
            }
            else {
                signImage.setVisibility(View.GONE);
            }
            File stampFile = new File(G.getStampPath());
            if (stampFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(stampFile.getAbsolutePath());
                stampImage.setImageBitmap(bitmap);
            } else {
                stampImage.setVisibility(View.GONE);
            }
        }
        logoImage.setVisibility(G.getPrefs().getBoolean("showLogoInvoice", true) ? View.VISIBLE : View.GONE);
        signImage.setVisibility(G.getPrefs().getBoolean("showSignInvoice", true) ? View.VISIBLE : View.GONE);
        stampImage.setVisibility(G.getPrefs().getBoolean("showStampInvoice", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * Each theme id has its own layout resource; this must run before any view lookup.
     */
    void applyLayoutTheme() {
        if (themeId == 0) setContentView(R.layout.activity_invoice_a4);
        else if (themeId == 1) setContentView(R.layout.activity_invoice_a4_theme1);
        else if (themeId == 2) setContentView(R.layout.activity_invoice_a4_theme2);
    }

    /**
     * Writes page i+1 and the total page count into each page's txtPageNum; for example, the
     * second of three pages shows 2 and 3 between the localized words.
     */
    void updatePageNumbers() {
        for (int i = 0; i < pagesLayout.getChildCount(); i++) {
            View pageView = pagesLayout.getChildAt(i);
            TextView pageNum = pageView.findViewById(R.id.txtPageNum);
            String pageText = getString(R.string.page) + " " + (i + 1) + " " + getString(R.string.from) + " " + pagesLayout.getChildCount();
            pageNum.setText("" + pageText);
        }
    }

    /**
     * Colors one row with lightColor and white, replaced by rowStyle getRowIndex() and
     * getColIndex() when those are non-zero; a true flag picks the second color. When rowStyle has
     * a non-zero weight, all nine column texts also get white text if AppUtils.isLightColor
     * reports the background as light, and textAlwaysBlack otherwise.
     */
    void applyRowColors(View firstChild, boolean alternateFlag) {
        TextView rowText = firstChild.findViewById(R.id.edtRow);
        TextView nameText = firstChild.findViewById(R.id.edtName);
        TextView unitText = firstChild.findViewById(R.id.edtUnit);
        TextView countText = firstChild.findViewById(R.id.edtCount);
        TextView feeText = firstChild.findViewById(R.id.edtFee);
        TextView taxText = firstChild.findViewById(R.id.edtTax);
        TextView sumText = firstChild.findViewById(R.id.edtSum);
        TextView codeText = firstChild.findViewById(R.id.edtCode);
        TextView infoText = firstChild.findViewById(R.id.edtInfo);
        ArrayList<TextView> allTexts = new ArrayList<>();
        allTexts.add(rowText);
        allTexts.add(nameText);
        allTexts.add(unitText);
        allTexts.add(countText);
        allTexts.add(feeText);
        allTexts.add(taxText);
        allTexts.add(sumText);
        allTexts.add(codeText);
        allTexts.add(infoText);
        int color1 = ContextCompat.getColor(this, R.color.lightColor);
        int color2 = ContextCompat.getColor(this, R.color.white);
        if (rowStyle != null && rowStyle.getRowIndex() != 0) color1 = rowStyle.getRowIndex();
        if (rowStyle != null && rowStyle.getColIndex() != 0) color2 = rowStyle.getColIndex();

        if (rowStyle != null && rowStyle.getWeight() != 0) {
            if (alternateFlag) {
                firstChild.setBackgroundColor(color2);
                if (AppUtils.isLightColor(color2)) {
                    int whiteColor = ContextCompat.getColor(this, R.color.white);
                    for (TextView tv : allTexts) tv.setTextColor(whiteColor);
                } else {
                    int blackColor = ContextCompat.getColor(this, R.color.textAlwaysBlack);
                    for (TextView tv : allTexts) tv.setTextColor(blackColor);
                }
            } else {
                firstChild.setBackgroundColor(color1);
                if (AppUtils.isLightColor(color1)) {
                    int whiteColor = ContextCompat.getColor(this, R.color.white);
                    for (TextView tv : allTexts) tv.setTextColor(whiteColor);
                } else {
                    int blackColor = ContextCompat.getColor(this, R.color.textAlwaysBlack);
                    for (TextView tv : allTexts) tv.setTextColor(blackColor);
                }
            }
        } else {
            if (alternateFlag) {
                firstChild.setBackgroundColor(color2);
            } else {
                firstChild.setBackgroundColor(color1);
            }
        }
    }

    /**
     * Applies rowStyle to a row. A non-zero weight prunes the image separators between columns, a
     * non-zero padding becomes the row's top margin, and a non-zero span count becomes the row
     * height in pixels.
     */
    void applyRowStyle(ViewGroup rowGroup) {
        TextView colRow = rowGroup.findViewById(R.id.edtRow);
        TextView colName = rowGroup.findViewById(R.id.edtName);
        TextView colUnit = rowGroup.findViewById(R.id.edtUnit);
        TextView colCount = rowGroup.findViewById(R.id.edtCount);
        TextView colFee = rowGroup.findViewById(R.id.edtFee);
        TextView colTax = rowGroup.findViewById(R.id.edtTax);
        TextView colSum = rowGroup.findViewById(R.id.edtSum);
        TextView colInfo = rowGroup.findViewById(R.id.edtInfo);
        TextView colCode = rowGroup.findViewById(R.id.edtCode);
        ArrayList<TextView> columns = new ArrayList<>();
        columns.add(colRow);
        columns.add(colName);
        columns.add(colUnit);
        columns.add(colCount);
        columns.add(colFee);
        columns.add(colTax);
        columns.add(colSum);
        columns.add(colCode);
        columns.add(colInfo);

        if (rowStyle != null && rowStyle.getWeight() != 0) {
            // Of consecutive images between visible columns only the first stays visible; hidden columns are skipped.
            boolean visibleIconFound = false;
            for (int i = 0; i < rowGroup.getChildCount(); i++) {
                View child = rowGroup.getChildAt(i);
                // Hidden text columns are skipped, so the images on either side of one count as
                // consecutive; for example, image, hidden tax column, image keeps only the first
                // image.
                if (child instanceof TextView && child.getVisibility() == View.GONE) {
                    continue;
                }
                if (child instanceof ImageView) {
                    if (visibleIconFound) {
                        child.setVisibility(View.GONE);
                    } else {
                        visibleIconFound = true;
                        child.setVisibility(View.VISIBLE);
                    }
                } else {
                    visibleIconFound = false;
                }
            }
        }

        if (rowStyle != null && rowStyle.getPadding() != 0) {
            int extraPadding = rowStyle.getPadding();
            // The params are TableLayout params because addItemRow adds the row to a TableLayout
            // before calling this.
            ViewGroup.MarginLayoutParams lp = (TableLayout.LayoutParams) rowGroup.getLayoutParams();
            lp.setMargins(0, extraPadding, 0, 0);
            rowGroup.setLayoutParams(lp);
        }

        if (rowStyle != null && rowStyle.getSpanCount() != 0) {
            TableLayout.LayoutParams lp = (TableLayout.LayoutParams) rowGroup.getLayoutParams();
            lp.height = rowStyle.getSpanCount();
            rowGroup.setLayoutParams(lp);
        }
    }

    /**
     * Walks the view tree recursively and, for each TextView, applies the last selected font, bold
     * if set, converts digits to Persian or English, and sets textSize in sp. The title gets a
     * third more, so 9 becomes 12. Called on pagesLayout, it restyles every page.
     */
    public void applyFontsAndSize(ViewGroup parent) {
        Typeface selectedFont = InvoiceFonts.getLastSelectedFont().getTypeface();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyFontsAndSize((ViewGroup) child);
            } else if (child instanceof TextView) {
                if (isBold) {
                    ((TextView) child).setTypeface(selectedFont, Typeface.BOLD);
                } else {
                    ((TextView) child).setTypeface(selectedFont);
                }
                if (isPersianNumbers) {
                    ((TextView) child).setText(AppUtils.toPersianDigits(((TextView) child).getText().toString()));
                } else {
                    ((TextView) child).setText(AppUtils.toEnglishDigits(((TextView) child).getText().toString()));
                }
                if (child == titleView) {
                    ((TextView) child).setTextSize(textSize + (textSize / 3));
                } else {
                    ((TextView) child).setTextSize(textSize);
                }
            }
        }
        currentPageLayout.invalidate();
    }

    /**
     * Builds headerStyle, rowStyle and defaultStyle for the theme id and colors the theme's bars
     * and labels. Theme 0 builds no rowStyle, so rows keep the default alternating colors and
     * their text colors.
     */
    void applyThemeColors() {
        if (themeId == 0) {
            int defaultHeaderColor = ContextCompat.getColor(this, R.color.lightColor);
            int defaultHeaderTextColor = ContextCompat.getColor(this, R.color.textAlwaysBlack);
            headerStyle = new ViewSpec(defaultHeaderColor, defaultHeaderTextColor, 0);

            defaultStyle = new ViewSpec();
            defaultStyle.setVisible(true);
        } else if (themeId == 1) {
            int fineTextColor = ContextCompat.getColor(this, R.color.white);
            int fineBorderWidth = (int) getResources().getDimension(R.dimen._2sdp);
            // Header text is white when AppUtils.isLightColor reports the theme color as light,
            // and textAlwaysBlack otherwise.
            if (!AppUtils.isLightColor(themeColor))
                fineTextColor = ContextCompat.getColor(this, R.color.textAlwaysBlack);
            headerStyle = new ViewSpec(
                    themeColor,
                    fineTextColor,
                    fineBorderWidth
            );
            int fineDefaultBackground = ContextCompat.getColor(this, R.color.finestGray);
            // This local themeColor hides the field. It holds the second color, or finestGray when
            // that is 0, and becomes one row color; the bars below use this.themeColor.
            int themeColor = themeColor2 != 0 ? themeColor2 : fineDefaultBackground;
            int fineAltBackground = ContextCompat.getColor(this, R.color.white);
            int fineGravity = ContextCompat.getColor(this, R.color.white);
            rowStyle = new ViewSpec();
            rowStyle.setRowIndex(themeColor);
            rowStyle.setColIndex(fineAltBackground);
            rowStyle.setGravity(fineGravity);
            // A non-zero weight turns on the text-color rule in applyRowColors and the image rule
            // in applyRowStyle.
            rowStyle.setWeight(fineBorderWidth);

            // Each bar or title is colored only when the theme's layout contains it.
            if (findViewById(R.id.txtBar) != null)
                findViewById(R.id.txtBar).setBackgroundColor(this.themeColor);
            if (findViewById(R.id.txtBar2) != null)
                findViewById(R.id.txtBar2).setBackgroundColor(this.themeColor);
            if (findViewById(R.id.txtBar3) != null)
                findViewById(R.id.txtBar3).setBackgroundColor(this.themeColor);
            if (findViewById(R.id.txtCustomerTitle) != null)
                ((TextView) findViewById(R.id.txtCustomerTitle)).setTextColor(this.themeColor);
            if (findViewById(R.id.txtSellerTitle) != null)
                ((TextView) findViewById(R.id.txtSellerTitle)).setTextColor(this.themeColor);
            if (findViewById(R.id.lytTop) != null)
                findViewById(R.id.lytTop).setBackgroundColor(this.themeColor);
            payableView.setBackgroundColor(this.themeColor);
            titleView.setTextColor(fineTextColor);
            dateView.setTextColor(fineTextColor);
            invoiceIdView.setTextColor(fineTextColor);
            payableView.setTextColor(fineTextColor);
            defaultStyle = new ViewSpec();
            defaultStyle.setVisible(true);
        } else if (themeId == 2) {
            int modernTextColor = ContextCompat.getColor(this, R.color.white);
            int modernBorderWidth = (int) getResources().getDimension(R.dimen._1sdp);
            if (!AppUtils.isLightColor(themeColor))
                modernTextColor = ContextCompat.getColor(this, R.color.textAlwaysBlack);
            headerStyle = new ViewSpec(
                    this.themeColor,
                    modernTextColor,
                    0
            );
            int modernDarkText = ContextCompat.getColor(this, R.color.textAlwaysBlack);
            rowStyle = new ViewSpec();
            // Both row colors are the second theme color, so all rows share one background; the
            // padding gives each row a 1sdp top margin.
            rowStyle.setRowIndex(themeColor2);
            rowStyle.setColIndex(themeColor2);
            rowStyle.setPadding((int) getResources().getDimension(R.dimen._1sdp));
            rowStyle.setGravity(modernDarkText);
            rowStyle.setWeight(modernBorderWidth);

            if (findViewById(R.id.txtBar1) != null)
                findViewById(R.id.txtBar1).setBackgroundColor(this.themeColor);
            if (findViewById(R.id.txtBar2) != null)
                findViewById(R.id.txtBar2).setBackgroundColor(this.themeColor);
            if (findViewById(R.id.txtBar3) != null)
                findViewById(R.id.txtBar3).setBackgroundColor(this.themeColor);
            ((DiagonalLayout) findViewById(R.id.diagonalLayout)).setBackgroundColor(this.themeColor);
            payableView.setBackgroundColor(this.themeColor);
            titleView.setTextColor(modernTextColor);
            dateView.setTextColor(modernDarkText);
            invoiceIdView.setTextColor(modernDarkText);
            payableView.setTextColor(modernTextColor);
            defaultStyle = new ViewSpec();
            defaultStyle.setVisible(true);
        }
    }

    /**
     * Returns at once when AppUtils.checkStoragePermission reports no permission. Otherwise it
     * offers PNG or PDF, and each choice dismisses this dialog before exporting.
     */
    void showExportDialog() {
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.export_invoice_popup, null);
        builder.setView(dialogView);
        AlertDialog exportDialog = builder.create();
        exportDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        exportDialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) exportDialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
        View pngButton = dialogView.findViewById(R.id.lytPng);
        View pdfButton = dialogView.findViewById(R.id.lytPDF);
        pngButton.setOnClickListener(v -> onPngExportConfirmed(exportDialog, v));
        pdfButton.setOnClickListener(v -> onPdfExportConfirmed(exportDialog, v));
    }
}

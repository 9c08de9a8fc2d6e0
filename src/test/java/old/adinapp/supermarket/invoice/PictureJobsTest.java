/*
 * Drives the invoice-info form and the picture screens under Robolectric, with Phone playing the
 * gallery, camera and storage around the app. Every test starts from a fresh install with the
 * camera permission granted and the app's first screen open. Each screen the app starts is taken
 * with getNextStartedActivity, then opened or built, and its result is fed back to the screen that
 * started it, so a chain such as form, gallery helper, crop screen runs in the order the app
 * expects. Results are checked as files at the paths G gives and as view visibilities. The sign
 * and paint screens save in the background, so their tests wait for the screen to finish before
 * reading the toast and the file.
 */
package old.adinapp.supermarket.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.cardview.widget.CardView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.G;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import beltenor.ActivityPaint;
import beltenor.ActivitySowImageFullScreen;
import beltenor.custom_views.PaintView;
import ucrop.CropActivity;

/** Pictures: logo and stamp from the gallery or the camera, cropped; the sign; a drawing; an image shown full screen. */
@RunWith(RobolectricTestRunner.class)
public class PictureJobsTest {

    Activity list;
    Phone.Gallery gallery;

    @Before
    public void setUp() {
        // The new Gallery is registered under MediaStore's authority, so the content-resolver
        // insert in the gallery test lands in it.
        gallery = Phone.freshInstall();
        // Granted before the first screen opens, so the camera choice in the stamp test runs with
        // the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        list = AppStart.start();
    }

    /** The crop screen (uCrop's, under its alias) answers the form. */
    static void crop(Activity form) {
        // getNextStartedActivity takes the oldest unread started intent, so this must be called
        // right after the form gets its picture, when the crop screen is the next one it started;
        // setup() runs the crop screen with that intent, and its result goes back to the form.
        Intent cropIntent = shadowOf(form).getNextStartedActivity();
        Phone.answer(form, cropIntent, Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get());
    }

    @Test
    public void logoFromGalleryStampFromCamera() throws Exception {
        Activity form = AppStart.open(new Intent(list, ActivityAddInvoiceInfo.class));
        // the gallery holds one picture
        File picture = Phone.photo(new File(G.externalStorageDir, "DCIM/shop.jpg"), 300, 200);
        // Gallery.insert keeps these values and returns the URI with id equal to the list size:
        // the first insert after freshInstall gives id 1, and query later reads entry 1 - 1 = 0 to
        // answer with this path.
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, picture.getAbsolutePath());
        Uri picked = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);

        form.findViewById(R.id.imgLogo).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lytGalery).performClick();
        // The form does not pick directly: it starts a helper screen, which in turn starts the
        // ACTION_PICK intent.
        Intent toGallery = shadowOf(form).getNextStartedActivity();
        Activity galleryUtil = AppStart.open(toGallery);
        Intent pick = shadowOf(galleryUtil).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The helper must get the picker's answer before Phone.answer reads the helper's own
        // result code and intent on the next line.
        shadowOf(galleryUtil).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Phone.answer(form, toGallery, galleryUtil);
        crop(form);
        assertTrue(new File(G.getShopLogoPath()).length() > 0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.txtDeleteLogo).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.iconLogo).getVisibility());

        form.findViewById(R.id.imgStamp).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lytCamera).performClick();
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its picture where the app asked, through the app's FileProvider
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        // The test writes the camera's picture itself, to POST_IMAGE.jpg in G.tempDir, where the
        // crop step then finds it.
        Phone.photo(new File(G.tempDir, "POST_IMAGE.jpg"), 200, 400);
        // Null data, as the picture is already at the EXTRA_OUTPUT location rather than in the
        // result.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        crop(form);
        assertTrue(new File(G.getStampPath()).length() > 0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.chkShowStamp).getVisibility());

        // deleting the logo takes the file away
        form.findViewById(R.id.txtDeleteLogo).performClick();
        // Both the file and the state of the placeholder icon are checked, so the delete must undo
        // the file and the view together.
        assertFalse(new File(G.getShopLogoPath()).exists());
        assertEquals(View.VISIBLE, form.findViewById(R.id.iconLogo).getVisibility());
    }

    static void touch(View v, int action, float x, float y) {
        // Down time 0 and meta state 0; the event goes straight to the view, so no window touch
        // routing is involved.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A finger stroke across the pad. */
    static void stroke(View pad) {
        // Down at (40, 40); the six moves go x 60 to 160 in steps of 20, with y = 40 + 7 * (i % 3)
        // giving 47, 54, 40, 47, 54, 40; up at (160, 50).
        touch(pad, MotionEvent.ACTION_DOWN, 40, 40);
        for (int i = 1; i <= 6; i++)
            touch(pad, MotionEvent.ACTION_MOVE, 40 + 20 * i, 40 + 7 * (i % 3));
        touch(pad, MotionEvent.ACTION_UP, 160, 50);
    }

    @Test
    public void drawSign() throws Exception {
        // Built with a controller, unlike the other screens, so the form can be paused and resumed
        // around the sign screen as it would be while covered.
        ActivityController<ActivityAddInvoiceInfo> form = Robolectric.buildActivity(ActivityAddInvoiceInfo.class,
                new Intent(list, ActivityAddInvoiceInfo.class)).setup().visible();
        form.get().findViewById(R.id.imgSign).performClick();
        Activity sign = AppStart.open(shadowOf(form.get()).getNextStartedActivity());
        stroke(sign.findViewById(R.id.signPad));
        // Paused before the save and resumed only after the file exists, so the visibility checks
        // see the form after its resume.
        form.pause();
        sign.findViewById(R.id.cardSave).performClick();
        // The save ends with the screen finishing; waiting on that (up to ten seconds) lets the
        // toast and the file appear first.
        Phone.until(sign::isFinishing);
        assertEquals("امضا ذخیره شد", Phone.toast());
        // The sign is saved as text containing a path element, not as a bitmap.
        assertTrue(Files.readString(new File(G.getSignPath()).toPath()).contains("<path"));
        form.resume();
        assertEquals(View.VISIBLE, form.get().findViewById(R.id.txtDeleteSign).getVisibility());
        assertEquals(View.GONE, form.get().findViewById(R.id.iconSign).getVisibility());
    }

    @Test
    public void showImageFullScreenAndShare() throws Exception {
        // The address extra joins the directory string and the name directly, so it names this
        // same file only when getCustomerDir ends with a separator.
        Phone.photo(new File(G.getCustomerDir(), "customer_3.jpg"), 120, 90);
        // as a photo tapped on a customer's page opens it
        Activity full = AppStart.open(new Intent(list, ActivitySowImageFullScreen.class)
                .putExtra("address", G.getCustomerDir() + "customer_3.jpg").putExtra("imgName", "customer_3")
                .putExtra("timeMilli", 1L));
        full.findViewById(R.id.txtShare).performClick();
        Intent chooser = shadowOf(full).getNextStartedActivity();
        // Sharing goes through a chooser; the ACTION_SEND intent is the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ir.adinapp.supermarket.old.provider", shared.getAuthority());
        // Reading a first byte through the resolver shows the provider serves the file and that it
        // is not empty.
        assertTrue(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(shared).read() >= 0);
    }

    /** Bitmaps are drawn for real only under the native graphics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawWithPickedColourAndSave() throws Exception {
        Activity paint = AppStart.open(new Intent(list, ActivityPaint.class));   // nothing in the app opens it
        CardView colour = paint.findViewById(R.id.cardViewColor);
        colour.performClick();
        Phone.pickColour(4);   // red
        assertEquals(0xFFF44336, colour.getCardBackgroundColor().getDefaultColor());
        View pad = paint.findViewById(R.id.paintView);
        assertEquals(View.VISIBLE, pad.getVisibility());
        stroke(pad);
        paint.findViewById(R.id.txtEraser).performClick();
        // The eraser turns off the colour card and widens the pen to 60; the pen button turns the
        // card back on.
        assertFalse(colour.isEnabled());
        assertEquals(60, ((PaintView) pad).getPenWidth());
        stroke(pad);
        paint.findViewById(R.id.txtPen).performClick();
        assertTrue(colour.isEnabled());
        paint.findViewById(R.id.cardSave).performClick();
        Phone.until(paint::isFinishing);
        assertEquals("امضا ذخیره شد", Phone.toast());
        // The paint screen saves to the same sign path and shows the same toast as the sign
        // screen.
        byte[] saved = Files.readAllBytes(new File(G.getSignPath()).toPath());
        assertEquals((byte) 0xFF, saved[0]);   // a JPEG
        assertEquals((byte) 0xD8, saved[1]);
    }
}

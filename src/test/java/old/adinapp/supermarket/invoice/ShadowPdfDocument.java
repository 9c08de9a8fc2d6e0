/*
 * Stands in for PdfDocument's native layer. Creating a document clears two static lists; each
 * started page adds its size and a bitmap canvas of that size, and its handle is returned to the
 * platform code. startPage runs the real method and then sets the shadow canvas to the page size.
 * Finishing and closing do nothing, and writing emits a minimal PDF built from the recorded sizes.
 * The lists are static, so they are shared by every document and hold only the pages since the
 * last create, which tests read after a write.
 */
package old.adinapp.supermarket.invoice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays the platform's PDF writer, which Robolectric lacks: each page started is kept with its size,
 * and writeTo writes a plain PDF with those pages.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    PdfDocument real;

    /**
     * Each entry is {width, height}, in start order; TableExportTest reads its size directly as
     * the page count.
     */
    static final List<int[]> pages = new ArrayList<>();
    static final List<Canvas> canvases = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        pages.clear();
        canvases.clear();
        // The doc handle returned here is ignored by every other method of this shadow.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long doc, int width, int height, int l, int t, int r, int b) {
        pages.add(new int[]{width, height});
        // the page is drawn on a bitmap canvas of its size
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        canvases.add(canvas);
        // The handle of the bitmap canvas is what the platform code gets back as the page's canvas
        // handle.
        return ReflectionHelpers.callInstanceMethod(canvas, "getNativeCanvasWrapper");
    }

    /** The page's canvas reports the page size, as the platform's does. */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The Direct reflector calls the real startPage, bypassing this shadow, so it does not
        // call itself.
        PdfDocument.Page page = reflector(Direct.class, real).startPage(info);
        Object canvas = Shadow.extract(page.getCanvas());
        // Without these fields the shadow canvas would not report the page's width and height to
        // the drawing code.
        ReflectionHelpers.setField(canvas, "width", info.getPageWidth());
        ReflectionHelpers.setField(canvas, "height", info.getPageHeight());
        return page;
    }

    @ForType(PdfDocument.class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo info);
    }

    @Implementation
    protected void nativeFinishPage(long doc) {
    }

    @Implementation
    protected void nativeClose(long doc) {
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        // Objects 1 and 2 are the catalog and page tree; pages are numbered from 3, so two pages
        // give Kids[3 0 R 4 0 R ] and /Count 2, then objects 3 and 4 each with its MediaBox.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n2 0 obj <</Type/Pages/Kids[");
        for (int i = 0; i < pages.size(); i++)
            pdf.append(i + 3).append(" 0 R ");
        pdf.append("]/Count ").append(pages.size()).append(">> endobj\n");
        for (int i = 0; i < pages.size(); i++)
            pdf.append(i + 3).append(" 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 ").append(pages.get(i)[0])
                    .append(' ').append(pages.get(i)[1]).append("]>> endobj\n");
        out.write(pdf.append("trailer <</Root 1 0 R>>\n%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
    }
}

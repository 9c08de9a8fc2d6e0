/*
 * Renders a list of Views into a PDF, one page per view, and reports the resulting file or an
 * error through PdfCallback. exportToPdf builds a PdfWriterTask whose constructor does all the
 * work at once on the calling thread: drawPages creates each page, writeDocument saves the
 * document, and run chooses the callback. Each view is laid out and drawn through
 * BaseActivity.currentActivity.runOnUiThread, so that activity reference must be set before an export
 * starts.
 */
package app.main;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PdfExporter {

    public double pageWidth = 597.6;
    public double pageHeight = 842.4;
    private static PdfExporter instance = null;

    private PdfExporter() {
    }

    /**
     * Creates the one shared instance on the first call and returns it on every later call.
     */
    public static PdfExporter getInstance() {
        if (instance == null)
            instance = new PdfExporter();
        return instance;
    }

    private static class PdfWriterTask {

        private List<View> views;
        private String path;
        private PdfCallback callback;
        private Exception error;
        File outputFile;

        public PdfWriterTask(List<View> views, String path, PdfCallback callback) {
            this.views = views;
            this.path = path;
            this.callback = callback;
            run();
        }

        private void writeDocument(PdfDocument document) throws IOException {
            File outputFile;
            // A null or empty path writes to a temporary file named after the current time in
            // milliseconds, with the suffix passed unchanged to File.createTempFile.
            if (path == null || path.isEmpty())
                outputFile = File.createTempFile(Long.toString(new Date().getTime()), ".pdf");
            else
                outputFile = new File(path);

            File parent = outputFile.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("Couldn't create directory: " + parent);
            }
            // true while an old file could not be deleted
            boolean fileExists = outputFile.exists();
            // After this step, fileExists stays true only when an old file could not be deleted;
            // the stream then overwrites that file without calling createNewFile.
            if (fileExists)
                fileExists = !outputFile.delete();

            FileOutputStream fos = null;
            try {
                if (fileExists || outputFile.createNewFile()) {
                    fos = new FileOutputStream(outputFile);
                    document.writeTo(fos);
                    fos.close();
                }
                // This is set whenever no IOException occurs, and run relies on a non-null
                // outputFile to report success.
                this.outputFile = outputFile;
            } catch (IOException e) {
                // The error is kept in the field, then rethrown; run catches it and, with
                // outputFile unset, takes its error branch and reports it.
                error = e;
                e.printStackTrace();
                if (fos != null) fos.close();
                throw e;
            } finally {
                document.close();
            }
        }

        private void drawPages(PdfDocument document) {
            for (int i = 0; i < views.size(); ) {
                final View view = views.get(i);

                // Page size comes from the view's current width and height, so each view must
                // already have been laid out with a non-zero size.
                int width = view.getWidth();
                int height = view.getHeight();
                // Advancing the loop counter here gives 1-based page numbers, so the first view
                // becomes page 1.
                final int pageNumber = ++i;
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(width, height, pageNumber).create();
                PdfDocument.Page page = document.startPage(info);

                Canvas canvas = page.getCanvas();
                float scale = 1f;
                canvas.scale((float) scale, (float) scale);
                width = canvas.getWidth();
                height = canvas.getHeight();
                int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                // The view is measured exactly to the canvas size, which equals the page size at
                // scale 1, and is then laid out at the origin before drawing.
                view.measure(measuredWidth, measuredHeight);
                final int fixedWidth = width;
                final int fixedHeight = height;
                final CountDownLatch drawn = new CountDownLatch(1);
                BaseActivity.currentActivity.runOnUiThread(() -> {
                    try {
                        view.layout(0, 0, fixedWidth, fixedHeight);
                        view.draw(canvas);
                    } finally {
                        drawn.countDown();
                    }
                });
                try {
                    drawn.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                document.finishPage(page);
            }
        }

        protected void run() {
            PdfDocument document = new PdfDocument();
            drawPages(document);
            try {
                writeDocument(document);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (outputFile != null)
                callback.onSuccess(outputFile);
            else
                callback.onError(error);
        }
    }

    public final void exportToPdf(List<View> filesToPrint, String pdfPath, PdfCallback callback) {
        new PdfWriterTask(filesToPrint, pdfPath, callback);
    }



    public interface PdfCallback {
        public void onSuccess(File outputFile);

        public void onError(Exception error);
    }
}

package old.adinapp.supermarket;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a unit test; surefire's default names skip it): runs the app in its host, Robolectric,
 * prints the first real screen's view tree and texts and writes its picture to target/launch.png.
 * Run: mvn -q test-compile exec:exec@launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        if (System.getProperty("supermarket.backend") == null)
            System.setProperty("supermarket.backend", backend.BackendServer.start(0));
        AppStart.grantStorage();
        Activity a = AppStart.start();
        View root = a.getWindow().getDecorView();
        System.out.println("screen: " + a.getClass().getName());
        System.out.print(AppStart.dump(root, ""));
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(System.getProperty("launch.out", "target/launch.png"));
        try (FileOutputStream fo = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        System.out.println("picture: " + out.getAbsolutePath());
    }
}

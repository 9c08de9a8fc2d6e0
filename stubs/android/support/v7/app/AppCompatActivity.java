// Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7, left out of this build): lets uCrop 2.2.0 name its UCropActivity class; that activity itself is replaced by ucrop.CropActivity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}

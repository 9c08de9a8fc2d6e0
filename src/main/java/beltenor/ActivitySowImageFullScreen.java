/*
 * Shows one image full screen in a zoomable PhotoView and can share it. onCreate reads the
 * "address", "imgName" and "timeMilli" extras; an address containing "android.resource" is loaded
 * straight through Glide with sharing hidden, while any other image is resolved by ImageLoader
 * into a file, a path and a loaded view. A name containing "profile" also hides the share button.
 * shareImage sends the file as a FileProvider content URI, using the authority formed from the
 * package name plus ".provider".
 */
package beltenor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.util.List;

import old.adinapp.supermarket.G;

import app.main.BaseSupermarketActivity;

public class ActivitySowImageFullScreen extends BaseSupermarketActivity {
    PhotoView photoView;
    TextView titleText;
    String imageAddress = "";
    String imageName = "";
    long timeMilli = 0;
    File imageFile;

    private void onCloseClicked(View v) {
        // finishAfterTransition runs the reverse shared-element transition when one was used to
        // open the screen, otherwise it just finishes.
        ActivityCompat.finishAfterTransition(this);
    }

    private void shareImage(View v) {
        // Resource images never set imageFile, so for them, and for a missing file, a tap does
        // nothing.
        if (imageFile != null && imageFile.exists()) {
            try {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("image/png");

                // Every activity that accepts ACTION_SEND for image/png is granted read and write
                // access to the URI in imageAddress before the chooser opens.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, Uri.parse(imageAddress), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // The stream extra is the content URI built from imageFile.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile));

                startActivity(Intent.createChooser(share, getString(R.string.share_image)));

            } catch (Exception e) {
                Log.i("dfsdfsdfwe", "e2  = " + e.getMessage());
                AppUtils.showToastRes(R.string.error);

            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_show_image);
        titleText = (TextView) findViewById(R.id.txt);
        photoView = (PhotoView) findViewById(R.id.img);
        try {
            Intent i = getIntent();
            imageAddress = i.getStringExtra("address");
            imageName = i.getStringExtra("imgName");
            timeMilli = i.getLongExtra("timeMilli", 0);
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.not_found);
            finish();
            return;
        }

        if (imageName != null && imageName.contains("profile")) {
            findViewById(R.id.txtShare).setVisibility(View.GONE);
        }

     if (imageAddress != null && imageAddress.contains("android.resource")) {
            Glide.with(G.getAppContext()).load(imageAddress).into(photoView);
            findViewById(R.id.txtShare).setVisibility(View.GONE);
        } else {
            // imageAddress is replaced by the local file path, which is the URI shareImage later
            // grants access to.
            imageFile = new ImageLoader().getFile(imageName);
            imageAddress = new ImageLoader().getFilePath(imageName);
            new ImageLoader().loadImage(getActivity(), imageName, photoView, timeMilli);
        }


        findViewById(R.id.txtClose).setOnClickListener(v -> onCloseClicked(v));
        findViewById(R.id.txtShare).setOnClickListener(v -> shareImage(v));

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }
}

/*
 * Loads a record's JPEG into an ImageView, using a local copy when it is recent enough and
 * otherwise fetching it from the backend. The long extra works as a version stamp: the
 * shared-preferences key "404error_" plus the file name stores the version at which a file was
 * found missing or failed to load, and each entry point returns early when extra is positive and
 * equals that stored value. Downloads run on a BackgroundTaskRunner thread, and the UI-thread
 * callback copies the result into the local folder before showing it through showFromDisk. In the
 * view activities that showInActivity checks for, a shown image also gets a click listener.
 */
package beltenor;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.concurrent.ExecutionException;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.back_from_sale.ActivityBackFromSale;
import old.adinapp.supermarket.cheque.ActivityViewCheque;
import old.adinapp.supermarket.cost.ActivityViewCost;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.customer.customer.ActivityViewCustomer;
import old.adinapp.supermarket.customer.pay.ActivityViewCustomerPay;
import old.adinapp.supermarket.fund_acc.account.ActivityViewBankAccount;
import old.adinapp.supermarket.fund_acc.deposit.ActivityViewDeposit;
import old.adinapp.supermarket.fund_acc.fund.ActivityViewFund;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal;
import old.adinapp.supermarket.product.input.ActivityViewInput;
import old.adinapp.supermarket.product.output.ActivityViewOutput;
import old.adinapp.supermarket.product.product.ActivityViewProduct;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;
import old.adinapp.supermarket.seller.pay.ActivityViewSellerPay;
import old.adinapp.supermarket.seller.seller.ActivityViewSeller;

import app.account.AccountManager;

import app.main.PremiumStatus;

public class ImageLoader {
    /**
     * Set by loadImage to the local file for the requested name, or to null when there is no
     * usable local copy.
     */
    File cachedFile = null;
    /**
     * Written by downloadImage on the worker thread and read by onDownloaded on the UI thread
     * after the callback is posted. It stays null, or keeps an earlier value, when a download
     * fails.
     */
    File downloadedFile = null;

    /**
     * Blocks until the download finishes, so it must run off the UI thread. Glide's disk cache is
     * disabled, and extra is appended as a query string, so each version is a distinct request.
     * Integer.MIN_VALUE for both sizes is Glide's value for the original size.
     */
    private void downloadImage(Context context, String fileName, long extra) {
        try {
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);

            downloadedFile =
                    (File) Glide.with(context)
                            .applyDefaultRequestOptions(options)
                            .download(G.backendUrl("https://www.shop-server.example/app/supermarket/img/" + AccountManager.getStoreCode(context) + "/" + fileName + ".jpg"+"?"+extra))
                            .submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
        } catch (InterruptedException ignored) {
        } catch (ExecutionException e) {
            // Only a failure whose message mentions FileNotFoundException marks this version as
            // missing. Other errors, such as timeouts, leave no mark, so a later call with the
            // same extra tries again.
            if (e.getMessage() != null && e.getMessage().contains("FileNotFoundException")) {
                G.getPrefs().edit().putLong("404error_" + fileName, extra).apply();
            }
        }
    }

    /**
     * Runs on the UI thread through the BackgroundTaskRunner callback. When nothing was
     * downloaded, nothing is shown.
     */
    private void onDownloaded(String fileName, long extra, Context context, ImageView imageView) {
        if (downloadedFile != null) {
            // The downloaded file is copied into the app's own folder, because showFromDisk only
            // reads from the path that getFile returns.
            AppUtils.copyFile(downloadedFile, new File(getFile(fileName).getAbsolutePath()));
            downloadedFile.setLastModified(extra);
            showFromDisk(context, imageView, fileName, extra);
        }
    }

    public File getFile(String fileName) {
        return new File(getFilePath(fileName));
    }

    /**
     * Maps a name to a folder by substring tests, and the first match wins. For example,
     * "seller_buy_12" matches "seller_" and goes to the seller folder, and "back_from_sale_3"
     * passes every earlier test before reaching the default folder. "profile" returns the profile
     * path without adding the name. A name that matches nothing gives "", so getFile points at a
     * file that does not exist.
     */
    public String getFilePath(String fileName) {
        if (fileName.contains("customer_") || fileName.contains("customer_buy_") || fileName.contains("customer_pay_"))
            return G.getCustomerDir() + fileName + ".jpg";
        else if (fileName.contains("seller_") || fileName.contains("seller_buy_") || fileName.contains("seller_pay_"))
            return G.getSellerDir() + fileName + ".jpg";
        else if (fileName.contains("product_") || fileName.contains("input_") || fileName.contains("output_"))
            return G.getInventoryDir() + fileName + ".jpg";
        else if (fileName.contains("cost_"))
            return G.getCostDir() + fileName + ".jpg";
        else if (fileName.contains("cheque_"))
            return G.getChequeDir() + fileName + ".jpg";
        else if (fileName.contains("fund_acc_"))
            return G.getFundDir() + fileName + ".jpg";
        else if (fileName.contains("deposit_"))
            return G.getFundDir() + fileName + ".jpg";
        else if (fileName.contains("withdrawal_"))
            return G.getFundDir() + fileName + ".jpg";
        else if (fileName.contains("back_from_sale_"))
            return G.getDefDir() + fileName + ".jpg";
        else if (fileName.contains("profile"))
            return G.getProfilePath();
        return "";
    }

    public void showFromDisk(Context context, ImageView imageView, String fileName, long extra) {
        // If this exact version is already marked missing, nothing is attempted. For example, with
        // 1800 stored, a call with 1800 returns here, while a call with 1900 goes on.
        if (extra > 0 && G.getPrefs().getLong("404error_" + fileName, 0) == extra)
            return;

        // The context must be an Activity, because the cast fails for any other context.
        if (((Activity) context).isFinishing())
            return;

        File file = getFile(fileName);

        if (file != null && file.exists()) {
            if (((Activity) context).isFinishing())
                return;

            // Using extra as the signature gives each version its own Glide memory-cache key, so
            // an image replaced under the same path is not served stale.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .signature(new com.bumptech.glide.signature.ObjectKey(extra + ""));

            Glide.with(context)
                    .applyDefaultRequestOptions(options)
                    .load(file).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object o, com.bumptech.glide.request.target.Target<Drawable> target, boolean b) {
                    // A decode or load failure marks this version as missing, so later calls with
                    // the same extra skip the file.
                    G.getPrefs().edit().putLong("404error_" + fileName, extra).apply();
                    // Returning false lets Glide go on with its normal failure handling on the
                    // target.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object o, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean b) {
                    Log.i("sdfsdfreger", fileName + " - > loaded from disk");
                    return false;
                }
            }).into(imageView);

            // Attaches the click listener right after starting the load, without waiting for the
            // image to be ready.
            showInActivity(context, imageView, fileName, extra);
        } else {
            // A missing local file marks this version, which blocks later disk and download
            // attempts until extra changes.
            G.getPrefs().edit().putLong("404error_" + fileName, extra).apply();
        }
    }

    /**
     * The constructor starts the thread before setCallback runs. This works because
     * BackgroundTaskRunner reads the callback only later, on the UI thread.
     */
    void downloadInBackground(Context context, ImageView imageView, String fileName, long extra) {
        if (extra > 0 && G.getPrefs().getLong("404error_" + fileName, 0) == extra)
            return;

        new BackgroundTaskRunner(() -> downloadImage(context, fileName, extra), context)
                .setCallback(() -> onDownloaded(fileName, extra, context, imageView));
    }

    void showInActivity(Context context, ImageView imageView, String fileName, long extra) {
        // Only these view screens get a click listener on the image. Other activities only display
        // it.
        if (context instanceof ActivityViewCustomer ||
                context instanceof ActivityViewCustomerBuy ||
                context instanceof ActivityViewCustomerPay ||
                context instanceof ActivityViewSeller ||
                context instanceof ActivityViewSellerBuy ||
                context instanceof ActivityViewSellerPay ||
                context instanceof ActivityViewProduct ||
                context instanceof ActivityViewInput ||
                context instanceof ActivityViewOutput ||
                context instanceof ActivityViewCheque ||
                context instanceof ActivityViewCost ||
                context instanceof ActivityBackFromSale ||
                context instanceof ActivityViewDeposit ||
                context instanceof ActivityViewWithdrawal ||
                context instanceof ActivityViewFund ||
                context instanceof ActivityViewBankAccount) {
            AppUtils.setImageClickListener((Activity) context, imageView, getFilePath(fileName) + "/" + fileName + ".jpg", fileName, extra);
        }
    }

    public void loadImage(Context context, String fileName, ImageView imageView, long extra) {
        // skip images already known to be missing for this version
        if (extra > 0 && G.getPrefs().getLong("404error_" + fileName, 0) == extra)
            return;

        // Without premium server access, or when offline, only the local copy is tried, and no
        // download is started.
        if (!PremiumStatus.isPremiumServer(context)) {
            showFromDisk(context, imageView, fileName, extra);
            return;
        }
        if (!AppUtils.isNetworkAvailable()) {
            showFromDisk(context, imageView, fileName, extra);
            return;
        }

        // The local file is accepted unless extra is more than 2000 ms newer than its
        // last-modified time. For example, with lastModified 1,000,000, an extra of 1,001,500
        // keeps the file, while 1,003,000 discards it and downloads again.
        cachedFile = getFile(fileName);
        if (cachedFile.exists()) {
            if (extra > cachedFile.lastModified() + 2000)
                cachedFile = null;
        } else
            cachedFile = null;
        if (cachedFile != null) {
            // Skips the Glide load when the activity is finishing. No download is started in that
            // case either.
            if (!((Activity) context).isFinishing()) {
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .signature(new com.bumptech.glide.signature.ObjectKey(extra));

                Glide.with(context)
                        .applyDefaultRequestOptions(options)
                        .load(cachedFile)
                        .into(imageView);
                showInActivity(context, imageView, fileName, extra);
            }
        } else downloadInBackground(context, imageView, fileName, extra);
    }
}

/*
 * Lets the signed-in user view and edit their account profile and avatar through the shop server.
 * On creation it builds a form from inflated input rows, then posts a "readMyAccount" request with
 * the stored user name and password, and the JSON reply fills the fields and turns on the save
 * button. Tapping the avatar opens a camera-or-gallery picker, and both sources pass through a
 * square UCrop step whose output is kept in selectedBitmap. Saving validates the fields, detaches
 * the save listener while an "edit" request is in flight, and on "editSuccessful" stores the new
 * password and name locally, writes any cropped avatar to disk and closes with RESULT_OK.
 */
package old.adinapp.supermarket.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountManager;

import app.main.InputFieldBuilder;
import app.main.BaseSupermarketActivity;

import beltenor.GalleryUtil;
import beltenor.AppUtils;

/**
 * One click listener serves the save button (R.id.fab) and the avatar (R.id.img); the save
 * button's listener is removed and re-attached to block a second submit while a request is
 * pending.
 */
public class ActivityEditMyAccount extends BaseSupermarketActivity implements View.OnClickListener {
    View saveButton;
    /**
     * First bound to R.id.imgUser, then replaced in onCreate by the inflated R.id.img view, which
     * is the one the crop result and profile loader draw into.
     */
    CircleImageView avatarImage;
    LinearLayout container;
    /**
     * Read once from AccountManager in onCreate; because the user name row is disabled,
     * submitChanges validates and sends this stored value, not the field text.
     */
    String userName;
    TextView emailField, passwordField, userNameField, phoneField, nameField;
    Dialog progressDialog;
    /**
     * Null until a crop succeeds; when set, it is sent as base64 with the edit and saved locally
     * after a successful edit.
     */
    Bitmap selectedBitmap;
    InputFieldBuilder fieldStyler;
    String serverUrl = "https://www.shop-server.example/app/supermarket/login/action.php";

    /**
     * Request code 2 is matched in onActivityResult, which reads the chosen file from the
     * "picturePath" extra.
     */
    private void openGallery(AlertDialog dialog, View view) {
        dialog.dismiss();
        startActivityForResult(new Intent(getApplicationContext(), GalleryUtil.class), 2);
    }

    /**
     * The progress dialog is dismissed first so it closes whether or not parsing works. The reply
     * must be a JSON object holding all five keys; if any getString throws, a server error toast
     * is shown and the save button stays without a listener.
     */
    private void populateAccount(String response) {
        try {
            AppUtils.dismissDialog(progressDialog);
            JSONObject json = new JSONObject(response);
            String jsonName = json.getString("name");
            String jsonUserName = json.getString("userName");
            String jsonPassword = json.getString("password");
            String jsonEmail = json.getString("email");
            String jsonMobile = json.getString("mobile");

            userNameField.setText(jsonUserName);
            emailField.setText(jsonEmail);
            nameField.setText(jsonName);
            passwordField.setText(jsonPassword);
            phoneField.setText(jsonMobile);

            //set image
            AccountManager.loadProfileImage(this, avatarImage, false);
            // Attached only after the fields hold the server values, so a save cannot send the
            // empty form.
            saveButton.setOnClickListener(this);
        } catch (JSONException e) {
            AppUtils.showToast(getString(R.string.server_error));
        }
    }

    private void handleLoadError(VolleyError e) {
        AppUtils.dismissDialog(progressDialog);
        AppUtils.showVolleyError(e);
    }

    /**
     * With no network it returns before any dialog appears, which leaves the save button inactive
     * for this screen.
     */
    private void loadAccount(final String userName, final String password) {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToastRes(R.string.conection_error);
            return;
        }

        progressDialog = AppUtils.showWaitDialog(this);

        Request<String> postRequest = new StringRequest(Request.Method.POST, serverUrl,
                (String response) -> populateAccount(response),
                (VolleyError error) -> handleLoadError(error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "readMyAccount");
                // Prefixing with "" turns a null value into the text "null" rather than throwing
                // while the body is built.
                params.put("userName", "" + userName);
                params.put("password", "" + password);
                return params;
            }
        };

        // Each attempt may wait 45000 ms, with Volley's default retry count and backoff
        // multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        G.getInstance().addToQueue(postRequest, "");
    }

    /**
     * The reply here is compared as plain text, not JSON; any string other than the listed cases
     * falls into default and shows the generic server error.
     */
    private void handleEditResponse(final String password, final String name, String response) {
        Log.i("wqefrdqf3f3", response);
        switch (response) {
            case "editSuccessful":
                // Keeps the stored credentials in step with the server so the next readMyAccount
                // call uses the new password; the name field is stored as the store name.
                AccountManager.setPassword(getActivity(), password);
                AccountManager.setStoreName(getActivity(), name);
                setResult(RESULT_OK, new Intent());
                // finish only schedules the activity's end, so the bitmap save below still runs
                // inside this callback.
                finish();
                if (selectedBitmap != null) {
                    // The file name is the profile path with the base directory prefix stripped,
                    // e.g. base "/b/" and profile "/b/u/p.jpg" give "u/p.jpg" under "/b/".
                    AppUtils.saveBitmapJpeg(selectedBitmap, G.getBaseDir(), G.getProfilePath().replace(G.getBaseDir(), ""));
                }
                break;
            case "userNotExist":
                AppUtils.showToastRes(R.string.error_user_name_not_found);
                // Each non-success branch re-attaches the listener so the user can correct the
                // form and retry.
                saveButton.setOnClickListener(this);
                break;
            case "errorInServer":
                AppUtils.showToast(getString(R.string.server_error));
                saveButton.setOnClickListener(this);
                break;
            case "ailed to connect to MySQL":
                AppUtils.showToast(getString(R.string.server_error));
                saveButton.setOnClickListener(this);
                break;
            default:
                AppUtils.showToast(getString(R.string.server_error));
                saveButton.setOnClickListener(this);
                break;
        }
    }

    /**
     * Volley failures show the error and also re-enable saving.
     */
    private void handleEditError(VolleyError e) {
        AppUtils.showVolleyError(e);
        saveButton.setOnClickListener(this);
    }

    /**
     * If the camera permission check fails the picker stays open and nothing starts. The capture
     * target is POST_IMAGE.jpg in external storage, shared through the packageName + ".provider"
     * FileProvider authority; any exception, such as no camera app, becomes a toast.
     */
    private void openCamera(AlertDialog dialog, View view) {
        if (!AppUtils.checkCameraPermission((this)))
            return;

        dialog.dismiss();
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(Environment.getExternalStorageDirectory(), "POST_IMAGE.jpg");
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(G.getAppContext(),
                            G.getAppContext().getApplicationContext().getPackageName() + ".provider", file));
            startActivityForResult(takePictureIntent, 1);
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.no_activity_found);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Uri sourceUri;
        // With EXTRA_OUTPUT set the camera returns no image data, so the same file URI used in
        // openCamera is rebuilt here as the crop source.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            File file = new File(Environment.getExternalStorageDirectory(), "POST_IMAGE.jpg");
            sourceUri = FileProvider.getUriForFile(G.getAppContext(),
                    G.getAppContext().getApplicationContext().getPackageName() + ".provider", file);
            // Both sources crop into the same CROP_IMAGE.jpg in the cache directory, overwriting
            // the last crop, at a 1:1 ratio capped at 500 by 500 pixels.
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(sourceUri, destinationUri);
            uCrop.withAspectRatio(1f, 1f);
            uCrop.withMaxResultSize(500, 500);
            uCrop.start(this);

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String path = intent.getStringExtra("picturePath");
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(Uri.fromFile(new File(path)), destinationUri);
            uCrop.withAspectRatio(1f, 1f);
            uCrop.withMaxResultSize(500, 500);
            uCrop.start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // If decoding throws, a crash report is sent and selectedBitmap keeps its earlier
            // value, so the preview and upload stay unchanged.
            Uri resultUri = UCrop.getOutput(intent);
            try {
                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                        resultUri);
                avatarImage.setImageBitmap(selectedBitmap);

            } catch (IOException e) {
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // When a check returns false the action is skipped here; onRequestPermissionsResult reruns
        // showImagePicker for request code 0 and submitChanges for request code 1.
        switch (view.getId()) {
            case R.id.fab:
                if (!AppUtils.canUseDeviceId(this))
                    return;

                submitChanges();
                break;
            case R.id.img:
                if (!AppUtils.checkStoragePermission(ActivityEditMyAccount.this, AppUtils.mode))
                    return;

                showImagePicker();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_inventory);
        title = getString(R.string.profile_edit);

        saveButton = findViewById(R.id.fab);
        avatarImage = (CircleImageView) findViewById(R.id.imgUser);
        container = (LinearLayout) findViewById(R.id.lytAll);
        // Hides the right-hand header text in this layout.
        findViewById(R.id.txtRight).setVisibility(View.INVISIBLE);
        userName = AccountManager.getUserName(getActivity());
        String password = AccountManager.getPassword(getActivity());

        fieldStyler = new InputFieldBuilder();

        // Top padding is in pixels, not dp.
        container.setPadding(0, 20, 0, 0);

        //avatar image
        View imgView = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        // Each row is inflated with a null parent and added to container in order, which sets the
        // on-screen order: avatar, shop name, user name, password, mobile, email.
        avatarImage = (CircleImageView) imgView.findViewById(R.id.img);
        TextView txtImg = (TextView) imgView.findViewById(R.id.txtImg);
        txtImg.setText(getText(R.string.user));
        container.addView(imgView);
        avatarImage.setOnClickListener(this);

        //shop name
        View userNameFieldLayout = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        // This row's text is sent as "name" and stored as the store name after a successful edit.
        nameField = (TextView) userNameFieldLayout.findViewById(R.id.edt);
        TextView txtDesc = (TextView) userNameFieldLayout.findViewById(R.id.txtDesc);
        txtDesc.setText(getString(R.string.shop_name));
        nameField.setHint(getString(R.string.shop_name));
        container.addView(userNameFieldLayout);
        fieldStyler.bindView(this, userNameFieldLayout);

        //user name
        View userNameFieldLayout2 = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        userNameField = (TextView) userNameFieldLayout2.findViewById(R.id.edt);
        txtDesc = (TextView) userNameFieldLayout2.findViewById(R.id.txtDesc);
        txtDesc.setText(getString(R.string.user_name));
        userNameField.setHint(getString(R.string.user_name));
        // The "en" tag is set on the user name and password rows only.
        userNameField.setTag("en");
        container.addView(userNameFieldLayout2);
        // The user name row is disabled, its clear control hidden, and it is never bound to
        // fieldStyler, unlike the other four text rows.
        userNameField.setEnabled(false);
        TextView txtClear = (TextView) userNameFieldLayout2.findViewById(R.id.txtClear);
        txtClear.setVisibility(View.GONE);

        //password
        View passwordFieldLayout = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        passwordField = (TextView) passwordFieldLayout.findViewById(R.id.edt);
        txtDesc = (TextView) passwordFieldLayout.findViewById(R.id.txtDesc);
        txtDesc.setText(getString(R.string.password));
        passwordField.setHint(getString(R.string.password));
        passwordField.setTag("en");
        container.addView(passwordFieldLayout);
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        fieldStyler.bindView(this, passwordFieldLayout);

        //mobile
        View mobileFieldLayout = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        phoneField = (TextView) mobileFieldLayout.findViewById(R.id.edt);
        txtDesc = (TextView) mobileFieldLayout.findViewById(R.id.txtDesc);
        txtDesc.setText(getString(R.string.phone_number));
        phoneField.setHint(getString(R.string.phone_number));
        container.addView(mobileFieldLayout);
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        fieldStyler.bindView(this, mobileFieldLayout);

        //email
        View emailFieldLayout = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        emailField = (TextView) emailFieldLayout.findViewById(R.id.edt);
        txtDesc = (TextView) emailFieldLayout.findViewById(R.id.txtDesc);
        txtDesc.setText(getString(R.string.email));
        emailField.setHint(getString(R.string.email));
        container.addView(emailFieldLayout);
        fieldStyler.bindView(this, emailFieldLayout);

        //get account from server
        loadAccount(userName, password);

        // Runs after every row is added so the recursive font pass reaches all of them.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 opens the picker on grant or on an empty result array; only an explicit
        // denial shows the storage toast. A denial for code 1 closes the screen, and a grant
        // submits the form.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //0=read and write permition
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToastRes(R.string.for_save_image_need_storage_permition);
            } else {
                showImagePicker();
            }
        }

        //1=read phone state
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToastRes(R.string.for_read_phone_info_need_phone_permition);
                finish();
            } else {
                submitChanges();
            }
        }
    }

    /**
     * Checks run in a fixed order (name, user name, password, email) and the first failure shakes
     * its field, shows a toast and returns. For example, name "ab" fails the 3-character minimum;
     * user name "ab_1" matches the pattern but fails the 5-character minimum.
     */
    void submitChanges() {
        final String name, password, phone, email;
        name = nameField.getText().toString();
        password = passwordField.getText().toString();
        email = emailField.getText().toString();
        phone = phoneField.getText().toString();

        //check items
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        if (name.length() < 1) {
            AppUtils.showToast(getString(R.string.name_empty));
            nameField.startAnimation(shake);
            return;
        } else if (name.length() < 3) {
            AppUtils.showToastRes(R.string.name_atlest_3_char);
            nameField.startAnimation(shake);
            return;
        }

        //check uaser name
        if (userName.length() < 1) {
            AppUtils.showToastRes(R.string.user_name_empty);
            userNameField.startAnimation(shake);
            return;
        } else if (!userName.matches("[a-zA-Z0-9_]+")) {
            userNameField.startAnimation(shake);
            AppUtils.showToastRes(R.string.user_name_must_contain_eng_and_num);
            return;
        } else if (userName.length() < 5) {
            AppUtils.showToastRes(R.string.user_name_atlest_5_char);
            userNameField.startAnimation(shake);
            return;
        }

        if (password.length() < 1) {
            AppUtils.showToastRes(R.string.password_empty);
            passwordField.startAnimation(shake);
            return;
        } else if (password.length() < 5) {
            AppUtils.showToastRes(R.string.password_atlest_5_char);
            passwordField.startAnimation(shake);
            return;
        }

        // An empty email is allowed; only a non-empty one must pass AppUtils.isValidEmail.
        if (email.length() > 0 && !AppUtils.isValidEmail(email)) {
            AppUtils.showToastRes(R.string.email_not_valid);
            emailField.startAnimation(shake);
            return;
        }

        // Removed before the network check so a double tap cannot send twice; every failure path
        // after this point re-attaches it.
        saveButton.setOnClickListener(null);

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToastRes(R.string.conection_error);
            saveButton.setOnClickListener(this);
            return;
        }

        Request<String> postRequest = new StringRequest(Request.Method.POST, serverUrl,
                (String response) -> handleEditResponse(password, name, response),
                (VolleyError error) -> handleEditError(error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "edit");
                params.put("name", "" + name);
                params.put("email", "" + email);
                params.put("userName", "" + userName);
                params.put("pass", "" + password);
                params.put("mobile", "" + phone);
                // The avatar is attached as JPEG at quality 80 only when a new image was cropped;
                // otherwise the server gets no image field.
                if (selectedBitmap != null)
                    params.put("base64string", AppUtils.bitmapToBase64(selectedBitmap, Bitmap.CompressFormat.JPEG, 80));

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        G.getInstance().addToQueue(postRequest, "");
    }

    void showImagePicker() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = this.getLayoutInflater().inflate(R.layout.import_image_popup, null);
        dialogBuilder.setView(dialogView);
        // Tapping outside closes the dialog without choosing a source.
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // Skipped while the activity is finishing; the option listeners are still wired below.
        if (!isFinishing())
            alertDialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);

        View.OnClickListener listenr;
        listenr = view -> openCamera(alertDialog, view);
        dialogView.findViewById(R.id.lytCamera).setOnClickListener(listenr);

        listenr = view -> openGallery(alertDialog, view);
        dialogView.findViewById(R.id.lytGalery).setOnClickListener(listenr);
    }
}

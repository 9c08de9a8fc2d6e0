/*
 * Collects sign-up details for a new shop account, checks them on the device, posts them to the
 * server and, on success, moves local storage and saved credentials to the new account. onCreate
 * sets up six input fields and the avatar. The sign-up button goes through onClick to
 * attemptSignIn, which validates the fields, queues one POST and passes the reply to
 * handleSignInResponse or handleRequestError. The requesting flag and the removal of the button's
 * click listener together stop a second request until one of those handlers runs. The avatar path
 * runs from the import popup through onActivityResult into UCrop, and the cropped bitmap waits in
 * avatarBitmap until the request encodes it.
 */
package old.adinapp.supermarket.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import org.json.JSONObject;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.InputFieldBuilder;
import app.main.PopupDialogs;
import app.main.PremiumStatus;

import beltenor.AppUtils;
import beltenor.notifection.MyFirebaseMessagingService;

public class ActivitySignIn extends BaseSupermarketActivity implements View.OnClickListener
{

    /**
     * Each of these is the inner edit box of an included field layout, found in onCreate;
     * attemptSignIn reads their text when the button is pressed.
     */
    TextView nameView, userNameView, passwordView, repeatPasswordView, emailView, mobileView;
    TextView signInButton;
    CircleImageView avatarView;
    /**
     * Null until a crop finishes; while it is null the request carries no image parameter.
     */
    Bitmap avatarBitmap;
    /**
     * Set once validation passes and cleared by a failed network check, an error or a response;
     * attemptSignIn returns at once while it is set.
     */
    boolean requesting = false;
    /**
     * Created in attemptSignIn and dismissed by whichever of the two request handlers runs.
     */
    Dialog progressDialog;

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnSignIn:
                // When the device-ID check fails, nothing happens here; a later grant for request
                // code 1 reaches attemptSignIn through onRequestPermissionsResult instead.
                if (!AppUtils.canUseDeviceId(ActivitySignIn.this))
                    return;
                attemptSignIn();
                break;
            case R.id.img:
                // On a failed storage check the popup is not shown here; a grant for request code
                // 0 opens it from onRequestPermissionsResult.
                if (!AppUtils.checkStoragePermission(this, AppUtils.mode))
                    return;
                PopupDialogs.showImportImagePopup(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 reads its image from a fixed file in G.tempDir, shared through this app's
        // FileProvider authority (package name plus ".provider"), and sends it to cropping.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            File imageFile = new File(G.tempDir, "POST_IMAGE.jpg");
            Uri uri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", imageFile);
            // Both import paths crop to a 1:1 ratio at most 400 pixels per side, into the same
            // cache file, which each new crop overwrites.
            UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(this.getCacheDir(), "CROP_IMAGE.jpg")));
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        }
        else if (requestCode == 2 && resultCode == Activity.RESULT_OK)
        {
            // Request code 2 receives a file path in the "picturePath" extra rather than a content
            // URI.
            String picturePath = data.getStringExtra("picturePath");
            UCrop uCrop = UCrop.of(Uri.fromFile(new File(picturePath)), Uri.fromFile(new File(this.getCacheDir(), "CROP_IMAGE.jpg")));
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        }
        else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK)
        {
            // The crop result is decoded into avatarBitmap and shown; if reading fails, only a
            // crash report is sent and any earlier bitmap stays in place.
            Uri imageUri = UCrop.getOutput(data);
            try
            {
                avatarBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                avatarView.setImageBitmap(avatarBitmap);
            }
            catch (IOException e)
            {
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(),e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        title = getString(R.string.sign_up);
        // Three logged-in accounts is the limit; the screen closes before any view is set up, and
        // the success handler checks the limit again.
        if (AccountManager.countLoggedAccounts() == 3)
        {
            AppUtils.showToastRes(R.string.max_account_login);
            finish();
            return;
        }

        signInButton = findViewById(R.id.btnSignIn);
        avatarView = findViewById(R.id.img);

        signInButton.setOnClickListener(ActivitySignIn.this);
        avatarView.setOnClickListener(ActivitySignIn.this);

        // Each of the six fields takes the same steps: find the included layout, take its edit
        // box, set the input type and single-line mode, put the label in both the description view
        // and the hint, then hand the layout to fieldBuilder.
        InputFieldBuilder fieldBuilder = new InputFieldBuilder();

        String nameHintTxt = getString(R.string.shop_name);
        View view = findViewById(R.id.edtName);
        nameView = view.findViewById(R.id.edt);
        nameView.setSingleLine();
        nameView.setTag("en");
        TextView textView = view.findViewById(R.id.txtDesc);
        textView.setText(nameHintTxt);
        nameView.setHint(nameHintTxt);
        fieldBuilder.bindView(ActivitySignIn.this, view);


        String userNameHintTxt = getString(R.string.user_name);
        view = findViewById(R.id.edtUserName);
        userNameView = view.findViewById(R.id.edt);
        userNameView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        userNameView.setSingleLine();
        userNameView.setTag("en");
        textView = view.findViewById(R.id.txtDesc);
        textView.setText(userNameHintTxt);
        userNameView.setHint(userNameHintTxt);
        fieldBuilder.bindView(ActivitySignIn.this, view);


        String passHintTxt = getString(R.string.password);
        view = findViewById(R.id.edtPass1);
        passwordView = view.findViewById(R.id.edt);
        passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordView.setSingleLine();
        // The password and repeat fields mask their text; both are compared in attemptSignIn.
        passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordView.setTag("en");
        textView = view.findViewById(R.id.txtDesc);
        textView.setText(passHintTxt);
        passwordView.setHint(passHintTxt);
        fieldBuilder.bindView(ActivitySignIn.this, view);

        String repeatHintTxt = getString(R.string.repeat_password);
        view = findViewById(R.id.edtPass2);
        repeatPasswordView = view.findViewById(R.id.edt);
        repeatPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        repeatPasswordView.setSingleLine();
        repeatPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        repeatPasswordView.setTag("en");
        textView = view.findViewById(R.id.txtDesc);
        textView.setText(repeatHintTxt);
        repeatPasswordView.setHint(repeatHintTxt);
        fieldBuilder.bindView(ActivitySignIn.this, view);


        String phoneHintTxt = getString(R.string.phone_optional);
        view = findViewById(R.id.edtMobile);
        mobileView = view.findViewById(R.id.edt);
        mobileView.setInputType(InputType.TYPE_CLASS_PHONE);
        mobileView.setSingleLine();
        mobileView.setTag("en");
        textView = view.findViewById(R.id.txtDesc);
        textView.setText(phoneHintTxt);
        mobileView.setHint(phoneHintTxt);
        fieldBuilder.bindView(ActivitySignIn.this, view);

        String emailHintTxt = getString(R.string.email_optional);
        view = findViewById(R.id.edtEmail);
        emailView = view.findViewById(R.id.edt);
        emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailView.setSingleLine();
        emailView.setTag("en");
        textView = view.findViewById(R.id.txtDesc);
        textView.setText(emailHintTxt);
        emailView.setHint(emailHintTxt);
        fieldBuilder.bindView(ActivitySignIn.this, view);

        nameView.requestFocus();

        // Fonts are applied last, from the decor view down, so every view set up above is covered.
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        AppUtils.applyFontsRecursive(root);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Code 0 is the storage request: a grant opens the image import popup that onClick could
        // not show, while a denial or an empty result only shows a toast.
        if (requestCode == 0)
        {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                AppUtils.showToastRes(R.string.for_save_image_need_storage_permition);
            }
            else
            {
                PopupDialogs.showImportImagePopup(this);
            }
        }
        // Code 1: a denial or an empty result closes the screen, and a grant retries the sign-up.
        if (requestCode == 1)
        {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                AppUtils.showToastRes(R.string.for_read_phone_info_need_phone_permition);
                finish();
            }
            else
            {
                attemptSignIn();
            }
        }
    }

    void attemptSignIn()
    {
        // A request already in flight makes further presses do nothing until a handler clears the
        // flag.
        if (requesting)
            return;
        final String name = nameView.getText().toString();
        final String userName = userNameView.getText().toString();
        final String pass1 = passwordView.getText().toString();
        final String pass2 = repeatPasswordView.getText().toString();
        final String email = emailView.getText().toString();
        final String phone = mobileView.getText().toString();

        Animation shakeAnimation = AnimationUtils.loadAnimation(ActivitySignIn.this, R.anim.shake);// Load shake animation

        // Checks run in field order and stop at the first failure, shaking that field and showing
        // one message, so only one problem is reported at a time.
        if (name.length() < 1)
        {
            AppUtils.showToastRes(R.string.name_empty);
            nameView.startAnimation(shakeAnimation);
            return;
        }
        if (name.length() < 3)
        {
            AppUtils.showToastRes(R.string.name_lentgh_up_3);
            nameView.startAnimation(shakeAnimation);
            return;
        }

        if (userName.length() < 1)
        {
            AppUtils.showToastRes(R.string.user_name_empty);
            userNameView.startAnimation(shakeAnimation);
            return;
        }
        // The space check runs before the pattern check, which would also reject a space, so a
        // space gets its own message; "ab 12" stops here, while "ab-12" stops at the pattern.
        if (userName.contains(" "))
        {
            userNameView.startAnimation(shakeAnimation);
            AppUtils.showToastRes(R.string.username_no_space);
            return;
        }
        if (!userName.matches("[a-zA-Z0-9_]+"))
        {
            userNameView.startAnimation(shakeAnimation);
            AppUtils.showToastRes(R.string.username_only_eng_alphabet_and_number);
            return;
        }
        // Length is checked after the pattern: "ab_1" passes the pattern but fails here at four
        // characters, while "ab_12" passes.
        if (userName.length() < 5)
        {
            AppUtils.showToastRes(R.string.username_up_5);
            userNameView.startAnimation(shakeAnimation);
            return;
        }

        if (pass1.length() < 1)
        {
            AppUtils.showToastRes(R.string.password_empty);
            passwordView.startAnimation(shakeAnimation);
            return;
        }
        // The password uses the same pattern and minimum of five; email and phone are never
        // checked and are sent as typed.
        if (!pass1.matches("[a-zA-Z0-9_]+"))
        {
            passwordView.startAnimation(shakeAnimation);
            AppUtils.showToastRes(R.string.password_only_eng_and_number);
            return;
        }
        if (pass1.length() < 5)
        {
            AppUtils.showToastRes(R.string.password_uo_5);
            passwordView.startAnimation(shakeAnimation);
            return;
        }

        if (!pass1.equals(pass2))
        {
            AppUtils.showToastRes(R.string.passwords_not_same);
            repeatPasswordView.startAnimation(shakeAnimation);
            return;
        }

        // Both the flag and the listener are set before the network check, and a failed check
        // undoes both and puts the error on the button.
        requesting = true;

        signInButton.setOnClickListener(null);

        if (!AppUtils.isNetworkAvailable())
        {
            signInButton.setError(getString(R.string.conection_error));
            signInButton.setOnClickListener(ActivitySignIn.this);
            requesting = false;
            return;
        }

        signInButton.setOnClickListener(null);

        progressDialog = AppUtils.showWaitDialog(ActivitySignIn.this);

        // Volley calls getParams when it builds the body, so the map is filled from the captured
        // field values and from avatarBitmap as it is at send time.
        Request<String> request = new StringRequest(Request.Method.POST,
                "https://www.shop-service.example/app/supermarket/login/action.php",
                response -> handleSignInResponse(userName, pass1, name, shakeAnimation, response),
                error -> handleRequestError(error))
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "add_user");
                params.put("name", name + "");
                params.put("email", email + "");
                params.put("userName", userName + "");
                params.put("pass", pass1 + "");
                // The device ID comes from AppUtils, the install source from G.flavor, and the
                // avatar goes as Base64 of a JPEG at quality 80.
                params.put("device_IMEI", AppUtils.getImei());
                params.put("mobile", phone);
                if (avatarBitmap != null)
                    params.put("base64string", AppUtils.bitmapToBase64(avatarBitmap, Bitmap.CompressFormat.JPEG, 80));
                params.put("install_from", G.flavor);
                return params;
            }
        };
        // 45-second timeout with one retry; with the default multiplier of 1 the retry waits 90
        // seconds, so a silent server can keep the wait dialog up for about 135 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        G.getInstance().addToQueue(request, "");
    }

    /**
     * Undoes attemptSignIn's lock: clears the flag, closes the dialog and restores the button
     * listener after showing the error.
     */
    private void handleRequestError(VolleyError error)
    {
        requesting = false;
        AppUtils.showVolleyError(error);
        AppUtils.dismissDialog(progressDialog);
        signInButton.setOnClickListener(ActivitySignIn.this);
    }

    private void handleSignInResponse(final String userName, final String pass1,
                                      final String storeName, Animation shakeAnimation, String response)
    {
        // The lock is released before parsing, so every outcome, including a parse failure, leaves
        // the button usable again.
        requesting = false;
        AppUtils.dismissDialog(progressDialog);
        signInButton.setOnClickListener(ActivitySignIn.this);
        try
        {
            JSONObject json = new JSONObject(response);
            // Turns the reply text under the "massage" key into a code; any text not listed leaves
            // -1, no case below matches, and nothing is shown.
            String success = json.getString("massage");
            int res = -1;
            switch (success)
            {
                case "signInSuccessful":
                    res = 0;
                    break;
                case "userNameExist":
                    res = 1;
                    break;
                case "ailed to connect to MySQL":
                    res = 3;
                    break;
                case "errorInServer":
                    res = 2;
                    break;
            }
            switch (res)
            {
                case 0:
                    // When another account is already signed in, the new one gets a free slot,
                    // unless three are logged in, in which case the screen closes without saving
                    // anything.
                    if (AccountManager.isLoggedIn())
                    {
                        if (AccountManager.countLoggedAccounts() >= 3)
                        {
                            AppUtils.showToastRes(R.string.max_account_login);
                            finish();
                            return;
                        }
                        else
                        {
                            AccountManager.setAccountId(AccountManager.findEmptyAccountSlot());
                        }
                    }

                    // With no database file, a user folder is created. With one, an empty stored
                    // name is replaced by this user name, and a different stored name leads to a
                    // new folder for this user.
                    String dbPath = G.rootDir + "DB/db.sqlite";
                    File fil = new File(dbPath);
                    if (fil.exists())
                    {
                        String nameInSettings = AccountManager.readAccountUserNameFromDb();
                        if (nameInSettings.length() == 0)
                            AccountManager.saveAccountUserNameToDb(userName);
                        else
                        {
                            if (!userName.equals(nameInSettings))
                                G.createUserFolder(userName);
                        }
                    }
                    else
                        G.createUserFolder(userName);
                    // All four premium flags are cleared, so the new account starts with none from
                    // the server or the device.
                    PremiumStatus.clearServerPremium(getActivity());
                    PremiumStatus.clearLocalPremium(getActivity());
                    PremiumStatus.clearLocalUnlimited(getActivity());
                    PremiumStatus.clearServerUnlimited(getActivity());

                    // Drops the cached database object before the new account's credentials are
                    // stored.
                    G.database = null;
                    // A reply without "shop_code" throws JSONException here, which the catch below
                    // handles with an error toast.
                    String shop_code = json.getString("shop_code");

                    AccountManager.setUserName(getActivity(), userName);
                    AccountManager.setPassword(getActivity(), pass1);
                    AccountManager.setStoreCode(getActivity(), shop_code);
                    AccountManager.setStoreName(getActivity(), storeName);
                    // Stores the current Firebase token against the empty one for this device
                    // before the screen closes.
                    MyFirebaseMessagingService.saveToken(getActivity(), MyFirebaseMessagingService.getEmptyToken(), MyFirebaseMessagingService.getFireBaseToken());

                    finish();
                    break;
                case 1:
                    // A taken user name shakes that field and keeps the screen open so it can be
                    // changed and sent again.
                    AppUtils.showToastRes(R.string.user_name_taken);
                    userNameView.startAnimation(shakeAnimation);
                    signInButton.setOnClickListener(ActivitySignIn.this);
                    userNameView.addTextChangedListener(new TextWatcher()
                    {

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                        {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                        {

                        }

                        @Override
                        public void afterTextChanged(Editable editable)
                        {
                        }
                    });
                    break;
                // Codes 2 and 3 give the same server-error toast and re-enable the button.
                case 2:
                    AppUtils.showToast(getString(R.string.server_error));
                    signInButton.setOnClickListener(ActivitySignIn.this);
                    break;
                case 3:
                    AppUtils.showToast(getString(R.string.server_error));
                    signInButton.setOnClickListener(ActivitySignIn.this);
                    break;
            }
        }
        catch (Exception e)
        {
            // Reached on unparsable JSON or a missing key; the lock was already released at the
            // top.
            requesting = false;
            AppUtils.showToastRes(R.string.error_recived_data);
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(),e);
        }
    }
}

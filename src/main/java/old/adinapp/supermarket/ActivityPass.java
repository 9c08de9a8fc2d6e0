/*
 * Gates entry to the customer list behind a four-digit PIN or a fingerprint. Keypad clicks fill
 * four digit views left to right and clear them right to left. When the fourth digit lands, the
 * joined digits are compared with the PIN stored in encrypted preferences. A fingerprint prompt is
 * started on every resume and cancelled on pause, and the Goldfinger instance is kept in a field
 * so onPause can reach the pending prompt. Either success path opens ActivityCustomerList and
 * finishes this screen, so back does not return to it.
 */
package old.adinapp.supermarket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.infinum.goldfinger.Goldfinger;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.customer.customer.ActivityCustomerList;

import app.main.BaseActivity;

import beltenor.AppUtils;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

public class ActivityPass extends BaseActivity {

    /**
     * The four PIN slots. A slot counts as filled when its text is non-empty, and the keypad logic
     * keeps them filled strictly in order from 1 to 4.
     */
    TextView pinDigit1;
    TextView pinDigit2;
    TextView pinDigit3;
    TextView pinDigit4;
    ImageView fingerprintIcon;
    /**
     * Replaced on each startFingerprintAuth call. onPause cancels whatever instance this holds, so
     * it must point at the latest prompt.
     */
    Goldfinger goldfinger;

    private void onFingerprintClick(View v) {
        startFingerprintAuth();
    }

    void startFingerprintAuth() {
        // A new instance is built on every call. Because onResume calls this, returning to the
        // screen restarts the prompt.
        goldfinger = new Goldfinger.Builder(this).build();
        // Without hardware or an enrolled finger, the icon and its hint label are hidden, leaving
        // the keypad as the only way in.
        if (goldfinger.hasFingerprintHardware() && goldfinger.hasEnrolledFingerprint()) {
            Goldfinger.PromptParams params = new Goldfinger.PromptParams.Builder(this)
                    .title(getString(R.string.enter_by_finger))
                    .negativeButtonText(getString(R.string.cansel2))
                    .build();
            goldfinger.authenticate(params, new Goldfinger.Callback() {
                @Override
                public void onResult(@NonNull Goldfinger.Result result) {
                    // Only a successful match opens the list. Any other result leaves the prompt
                    // to the library and does nothing here.
                    if (result.reason().equals(Goldfinger.Reason.AUTHENTICATION_SUCCESS))
                        openCustomerList();
                }

                @Override
                public void onError(@NonNull Exception e) {

                }
            });

        } else {
            fingerprintIcon.setVisibility(View.GONE);
            findViewById(R.id.txt).setVisibility(View.GONE);
        }
    }

    void onKeypadClick(View v) {
        // Loaded once per click and run on the slot that changes. For the fourth digit, its start
        // callback also drives the PIN check.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);
        if (v instanceof TextView) {
            // Delete clears the last filled slot, searching from 4 down to 1. With every slot
            // empty, nothing happens.
            if (v.getId() == R.id.txtDel) {
                if (pinDigit4.getText().toString().length() > 0) {
                    pinDigit4.setText("");
                    pinDigit4.startAnimation(anim);
                    AppUtils.vibrate(this, 5);
                } else if (pinDigit3.getText().toString().length() > 0) {
                    pinDigit3.setText("");
                    pinDigit3.startAnimation(anim);
                    AppUtils.vibrate(this, 5);
                } else if (pinDigit2.getText().toString().length() > 0) {
                    pinDigit2.setText("");
                    pinDigit2.startAnimation(anim);
                    AppUtils.vibrate(this, 5);
                } else if (pinDigit1.getText().toString().length() > 0) {
                    pinDigit1.setText("");
                    pinDigit1.startAnimation(anim);
                    AppUtils.vibrate(this, 5);
                }
            } else {
                // Every non-delete key shows one digit, so parsing its text gives 0 to 9. A label
                // that is not a number would throw NumberFormatException.
                int num = Integer.parseInt(((TextView) v).getText().toString());
                // The digit goes into the first empty slot. Once all four are full, further digit
                // presses are ignored until one is deleted.
                if (pinDigit1.getText().toString().length() < 1) {
                    pinDigit1.setText(num + "");
                    pinDigit1.startAnimation(anim);
                    AppUtils.vibrate(this, 5);
                } else if (pinDigit2.getText().toString().length() < 1) {
                    pinDigit2.setText(num + "");
                    pinDigit2.startAnimation(anim);
                    AppUtils.vibrate(this, 5);
                } else if (pinDigit3.getText().toString().length() < 1) {
                    pinDigit3.setText(num + "");
                    pinDigit3.startAnimation(anim);
                    AppUtils.vibrate(this, 5);
                } else if (pinDigit4.getText().toString().length() < 1) {
                    pinDigit4.setText(num + "");
                    pinDigit4.startAnimation(anim);
                    AppUtils.vibrate(this, 5);

                    // last digit entered: check the whole pin
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        // The check runs when the fade starts, not when it ends. The listener is
                        // attached after startAnimation but still gets the start callback, because
                        // the animation begins on the next drawn frame.
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Uses the same store password and key as ActivitySplash.openNextScreen.
                            // Changing either one here alone makes every PIN fail.
                            String p = new EncryptedPreferences.Builder(ActivityPass.this).withEncryptionPassword("dasdas65446").build().getString("loginpass", "");
                            // Joined in slot order. For example, slots holding 7, 0, 4, 2 give
                            // "7042", which is compared as text, character for character, with the
                            // stored value.
                            String enterPass = pinDigit1.getText().toString() + pinDigit2.getText().toString() + pinDigit3.getText().toString() + pinDigit4.getText().toString();
                            if (p.equals(enterPass)) {
                                openCustomerList();
                            } else {
                                // On a mismatch the digit row shakes and a longer vibration (20
                                // against 5 for a key tap) plays. All four digits stay filled, so
                                // the user must delete before trying again.
                                Animation shakeAnim = AnimationUtils.loadAnimation(ActivityPass.this, R.anim.shake);
                                findViewById(R.id.lytEditText).startAnimation(shakeAnim);
                                AppUtils.vibrate(ActivityPass.this, 20);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Shared by the PIN and fingerprint paths. finish() removes this screen from the back stack so
     * back does not reopen the lock.
     */
    void openCustomerList() {
        startActivity(new Intent(this, ActivityCustomerList.class));
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_pass);

        pinDigit1 = findViewById(R.id.edt1);
        pinDigit2 = findViewById(R.id.edt2);
        pinDigit3 = findViewById(R.id.edt3);
        pinDigit4 = findViewById(R.id.edt4);
        fingerprintIcon = findViewById(R.id.imgFing);

        // One listener serves all ten digit keys and delete. onKeypadClick tells them apart by
        // view id and text.
        View.OnClickListener onKeypadClickListener = this::onKeypadClick;

        findViewById(R.id.txt0).setOnClickListener(onKeypadClickListener);
        findViewById(R.id.txt1).setOnClickListener(onKeypadClickListener);
        findViewById(R.id.txt2).setOnClickListener(onKeypadClickListener);
        findViewById(R.id.txt3).setOnClickListener(onKeypadClickListener);
        findViewById(R.id.txt4).setOnClickListener(onKeypadClickListener);
        findViewById(R.id.txt5).setOnClickListener(onKeypadClickListener);
        findViewById(R.id.txt6).setOnClickListener(onKeypadClickListener);
        findViewById(R.id.txt7).setOnClickListener(onKeypadClickListener);
        findViewById(R.id.txt8).setOnClickListener(onKeypadClickListener);
        findViewById(R.id.txt9).setOnClickListener(onKeypadClickListener);
        findViewById(R.id.txtDel).setOnClickListener(onKeypadClickListener);
        fingerprintIcon.setOnClickListener(this::onFingerprintClick);

        // Runs after every view is bound, so the whole inflated tree gets the app fonts.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the prompt started in onResume so it does not stay active while the screen is
        // hidden. The next onResume starts a fresh one.
        if (goldfinger != null)
            goldfinger.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startFingerprintAuth();
    }
}

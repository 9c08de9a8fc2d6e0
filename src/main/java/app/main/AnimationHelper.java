/*
 * Runs short view animations. rotateView and scaleView play a 400 ms tween about the view's centre
 * and keep the end state. playEntranceAnimation moves a view through three steps of absolute x/y
 * positions and repeats them, returning the set so the caller can cancel it; cancelling is the
 * only way to stop the repeat.
 */
package app.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import ir.adinapp.supermarket.old.R;

public class AnimationHelper {
    public static void rotateView(View view, float from, float to) {
        Animation rotate = new RotateAnimation(
                from, to,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(400);
        // setFillAfter keeps the final rotation drawn, but a view animation changes only drawing,
        // not the view's layout bounds or touch area.
        rotate.setFillAfter(true);
        view.startAnimation(rotate);
    }

    public static void scaleView(View view, float from, float to) {
        Animation scale = new ScaleAnimation(
                from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scale.setFillAfter(true);
        scale.setDuration(400);
        view.startAnimation(scale);
    }

    public static AnimatorSet playEntranceAnimation(Activity ma, View view) {
        // Max is the dimension converted from pixels back to dp and truncated. For example, 240 px
        // at density 2.0 gives 120, so x runs 0 to -30, then -30 to 120, then -120 to 0, and y
        // runs 0 to 30, then 30 to -120, then 120 to 0.
        int Max = (int) (ma.getResources().getDimension(R.dimen._120sdp) / ma
                .getResources().getDisplayMetrics().density);

        ObjectAnimator arrivingX = ObjectAnimator.ofFloat(view, "x", 0, -Max
                / 4);
        ObjectAnimator arrivingY = ObjectAnimator.ofFloat(view, "y", 0, Max / 4);
        ObjectAnimator goingX = ObjectAnimator.ofFloat(view, "x", -Max / 4,
                Max);
        ObjectAnimator goingY = ObjectAnimator.ofFloat(view, "y", Max / 4, -Max);
        ObjectAnimator settleX = ObjectAnimator.ofFloat(view, "x", -Max, 0);
        ObjectAnimator settleY = ObjectAnimator.ofFloat(view, "y", Max, 0);
        arrivingX.setInterpolator(new OvershootInterpolator());
        arrivingY.setInterpolator(new OvershootInterpolator());
        settleX.setInterpolator(new OvershootInterpolator());
        settleY.setInterpolator(new OvershootInterpolator());
        AnimatorSet arriving = new AnimatorSet();
        arriving.play(arrivingX).with(arrivingY);
        // This adds a 500 ms wait before arrivingX, and arrivingY starts with it; goingX/goingY
        // follow arrivingX and settleX/settleY follow goingX.
        arriving.play(arrivingX).after(500);
        arriving.play(goingX).with(goingY).after(arrivingX);
        arriving.play(settleX).with(settleY).after(goingX);
        // The set's duration is applied to every child, so each of the three steps lasts 400 ms.
        arriving.setDuration(400);
        // Starting the set again from its end listener makes the sequence loop every 1400 ms until
        // the returned set is cancelled; a cancelled set is not started again.
        arriving.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // cancel() fires onAnimationCancel before onAnimationEnd, so this check stops the
                // restart. The flag is tested again inside the posted task in case a cancel
                // arrives in between.
                if (cancelled) {
                    return;
                }
                try {
                    new Handler().post(() -> {
                        if (!cancelled) {
                            animation.setStartDelay(1400);
                            animation.start();
                        }
                    });
                } catch (Exception ignore) {

                }
            }
        });
        arriving.start();
        return arriving;
    }
}

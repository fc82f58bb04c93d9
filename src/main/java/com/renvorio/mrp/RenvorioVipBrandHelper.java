package com.renvorio.mrp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/** VIP 标题渐变呼吸。 */
public final class RenvorioVipBrandHelper {

    /**
     * View-tag key under which the running animator is stored, so a later call can find and cancel
     * it.
     */
    private static final int TAG_ANIM = 0x4C455856;

    private RenvorioVipBrandHelper() {}

    /**
     * Logged-in VIP users get the suffix and a pulsing colour; everyone else gets the plain title
     * in opaque white.
     */
    public static void apply(TextView tv, Context context) {
        if (tv == null || context == null) {
            return;
        }
        String title = RenvorioCatalogMode.brandTitle(context);
        boolean vip = RenvorioAuth.isLoggedIn(context) && RenvorioAuth.isVip(context);
        if (vip) {
            tv.setText(title + "  ◆VIP");
            startPulse(tv);
        } else {
            stopPulse(tv);
            tv.setText(title);
            tv.setTextColor(0xFFFFFFFF);
            tv.setShadowLayer(0, 0, 0, 0);
        }
    }

    private static void startPulse(final TextView tv) {
        // Cancels any earlier animator first, so repeated apply calls never stack animations on
        // the same view.
        stopPulse(tv);
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        // With REVERSE and 900 ms per pass, one full pulse takes 1.8 s.
        anim.setDuration(900);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                float t = ((Float) a.getAnimatedValue()).floatValue();
                int from = 0xFFFFEE58;
                // Each half of t blends from the same base toward its own target, with p rescaled
                // to 0..1 per half; e.g. t = 0.75 gives p = 0.5 toward the second target.
                int to = t < 0.5f ? 0xFFFFC107 : 0xFFFFF8E1;
                float p = t < 0.5f ? t * 2f : (t - 0.5f) * 2f;
                int c = lerpColor(from, to, p);
                tv.setTextColor(c);
                // The shadow radius follows t: 2.4 px at t = 0, up to 6.0 px at t = 1.
                tv.setShadowLayer((t * 0.6f + 0.4f) * 6f, 0, 0, 0xAAFFD54F);
            }
        });
        anim.start();
        tv.setTag(TAG_ANIM, anim);
    }

    private static void stopPulse(TextView tv) {
        try {
            Object old = tv.getTag(TAG_ANIM);
            if (old instanceof ValueAnimator) {
                ((ValueAnimator) old).cancel();
            }
        } catch (Throwable ignored) {
        }
        try {
            tv.setTag(TAG_ANIM, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Blends RGB channel by channel with t clamped to 0..1; the alpha of both inputs is ignored
     * and the result is always opaque.
     */
    private static int lerpColor(int a, int b, float t) {
        if (t < 0) {
            t = 0;
        }
        if (t > 1) {
            t = 1;
        }
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;
        int r = Math.round(ar + (br - ar) * t);
        int g = Math.round(ag + (bg - ag) * t);
        int bl = Math.round(ab + (bb - ab) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }
}

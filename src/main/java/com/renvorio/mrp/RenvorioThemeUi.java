/*
 * Builds and updates a themed, non-cancelable progress dialog entirely in code, replacing the
 * platform's white-background progress dialog. showLoading and showDownload both delegate to
 * showInternal. It builds a gradient panel holding a bold title, a message line, and either a
 * small spinner or a horizontal bar on a 0–1000 scale. The message line and progress views carry
 * fixed IDs, so callers keep the returned Dialog and pass it back to setMessage,
 * setDownloadProgress and dismiss, which look those views up again. Every public call returns
 * quietly on a null dialog and swallows exceptions.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * 统一深海蓝加载 / 下载弹窗, 不使用 Android 原生 ProgressDialog 白底样式.
 */
public final class RenvorioThemeUi {
    /**
     * The message view, horizontal bar and spinner get these IDs so that later findViewById calls
     * on the same Dialog can locate them, which means the three values must stay distinct.
     */
    private static final int ID_MSG = 0x4c45584d;
    private static final int ID_BAR = 0x4c455842;
    private static final int ID_SPIN = 0x4c455853;

    private RenvorioThemeUi() {}

    public static Dialog showLoading(Activity activity, String title, String message) {
        return showInternal(activity, title, message, false);
    }

    public static Dialog showDownload(Activity activity, String title, String message) {
        return showInternal(activity, title, message, true);
    }

    /**
     * Returns null only when activity is null. Otherwise it returns the dialog even when show was
     * skipped because the activity is finishing, or when show threw.
     */
    private static Dialog showInternal(Activity activity, String title, String message, boolean downloadMode) {
        if (activity == null) return null;
        Dialog dlg;
        try {
            // If constructing with the device-default dialog theme throws, this falls back to the
            // activity's default dialog theme.
            dlg = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog);
        } catch (Throwable t) {
            dlg = new Dialog(activity);
        }
        try { dlg.requestWindowFeature(Window.FEATURE_NO_TITLE); } catch (Throwable ignored) {}
        // Neither the back key nor a touch outside closes the dialog, so the caller must always
        // close it with dismiss.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panel = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0A3A66, RenvorioUiHelper.C_NAVY_DEEP});
        panel.setCornerRadius(dp(activity, 12));
        panel.setStroke(dp(activity, 2), RenvorioUiHelper.C_CYAN);
        root.setBackground(panel);
        root.setPadding(dp(activity, 20), dp(activity, 16), dp(activity, 20), dp(activity, 18));

        TextView tv = new TextView(activity);
        // A null or empty title becomes a fixed default. For the message, only null is replaced by
        // the placeholder, and an empty message is shown as is.
        tv.setText(title == null || title.length() <= 0 ? "乐匣" : title);
        tv.setTextColor(RenvorioUiHelper.C_TEXT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        root.addView(tv);

        TextView msg = new TextView(activity);
        msg.setId(ID_MSG);
        msg.setText(message == null ? "请稍候…" : message);
        msg.setTextColor(0xFFE1F5FE);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, dp(activity, 12), 0, dp(activity, 8));
        root.addView(msg);

        if (downloadMode) {
            ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setId(ID_BAR);
            // A maximum of 1000 gives tenth-of-a-percent steps, and setDownloadProgress computes
            // its positions on this same scale.
            bar.setMax(1000);
            bar.setProgress(0);
            bar.setIndeterminate(false);
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 10));
            bar.setLayoutParams(barLp);
            try {
                // A failure while tinting is ignored, leaving the bar in its default colour.
                bar.getProgressDrawable().setColorFilter(RenvorioUiHelper.C_CYAN, PorterDuff.Mode.SRC_IN);
            } catch (Throwable ignored) {}
            root.addView(bar);
        } else {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, dp(activity, 4), 0, 0);
            ProgressBar spin = new ProgressBar(activity);
            spin.setId(ID_SPIN);
            LinearLayout.LayoutParams spinLp = new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28));
            spin.setLayoutParams(spinLp);
            row.addView(spin);
            root.addView(row);
            // In spinner mode the message padding shrinks to 8dp on top and none below, because
            // the spinner row adds its own 4dp gap.
            msg.setPadding(0, dp(activity, 8), 0, 0);
        }

        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            // The transparent window background lets the panel's rounded corners and cyan stroke
            // show, instead of a rectangular dialog frame.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            int maxWidthDp = downloadMode ? 320 : 300;
            // The width is the screen width minus 48dp, capped at 320dp for downloads or 300dp
            // otherwise. For example, at density 2 on a 1080px screen, 1080−96 = 984, which is
            // capped to 640px.
            int width = activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 48);
            w.setLayout(Math.min(width, dp(activity, maxWidthDp)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        try {
            if (!activity.isFinishing()) dlg.show();
        } catch (Throwable t) {
            Log.w("RenvorioThemeUi", "show: " + t.getMessage());
        }
        return dlg;
    }

    public static void dismiss(Dialog dialog) {
        if (dialog == null) return;
        try { if (dialog.isShowing()) dialog.dismiss(); } catch (Throwable ignored) {}
    }

    /**
     * A null message is ignored. When the ID lookup fails, it falls back to the last TextView in
     * the content tree, skipping it if it uses the bold default typeface, so that a title is not
     * overwritten.
     */
    public static void setMessage(Dialog dialog, String message) {
        if (dialog == null || message == null) return;
        try {
            View tv = dialog.findViewById(ID_MSG);
            if (tv instanceof TextView) {
                ((TextView) tv).setText(message);
                return;
            }
            View root = dialog.findViewById(android.R.id.content);
            if (root instanceof ViewGroup) {
                TextView last = findLastText((ViewGroup) root);
                if (last != null && last.getTypeface() != Typeface.DEFAULT_BOLD) {
                    last.setText(message);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Received is clamped into [0, total] before scaling. For example, received 512000 and total
     * 1024000 give pct 50 and pos 500, with the line showing "500.0 KB / 1000.0 KB". When total is
     * zero or less, pos stays −1, so the text shows only the received size and the bar turns
     * indeterminate.
     */
    public static void setDownloadProgress(Dialog dialog, long received, long total) {
        if (dialog == null) return;
        try {
            String line;
            int pos = -1;
            if (total > 0) {
                long rx = received < 0 ? 0 : received;
                if (rx > total) rx = total;
                int pct = (int) ((100L * rx) / total);
                pos = (int) ((1000L * rx) / total);
                line = "下载中 " + pct + "%  (" + formatSize(rx) + " / " + formatSize(total) + ")";
            } else {
                line = "下载中 " + formatSize(Math.max(0, received));
            }
            setMessage(dialog, line);
            // A dialog built by showLoading has no bar, so only its text changes here.
            View bar = dialog.findViewById(ID_BAR);
            if (bar instanceof ProgressBar) {
                ProgressBar pb = (ProgressBar) bar;
                if (pos < 0) {
                    pb.setIndeterminate(true);
                } else {
                    pb.setIndeterminate(false);
                    pb.setProgress(pos);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Below 1024 the raw byte count is printed, which includes every negative value. Otherwise it
     * prints KB to one decimal or MB to two, and Locale.US forces a dot separator. For example,
     * 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Depth-first search in child order: a later direct TextView, or a non-null result from a
     * later nested group, replaces the earlier candidate.
     */
    private static TextView findLastText(ViewGroup root) {
        TextView last = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c instanceof TextView) last = (TextView) c;
            else if (c instanceof ViewGroup) {
                TextView inner = findLastText((ViewGroup) c);
                if (inner != null) last = inner;
            }
        }
        return last;
    }

    private static int dp(Activity a, int v) {
        // Rounds to the nearest pixel. For example, 12dp at density 2.75 is 33.0 + 0.5, which
        // truncates to 33.
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }
}

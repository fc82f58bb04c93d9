/*
 * Builds and runs a dialog that starts, shows and stops a cast server. It also switches one footer
 * button between opening that dialog and the activity's filter menu. syncFilterButton finds the
 * button by its exact label and rebinds it according to RenvorioCatalogMode. open shows the dialog
 * only through a login check. Inside showDialog, one shared refresh Runnable reads the server's
 * running state, base URL and port, then sets the status text, URL, QR image and the
 * Start/Copy/Stop enabled states. Start works on a background thread and posts its result through
 * the main-looper Handler; Stop tears down the service, the server and a status file, then
 * refreshes after a delay.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;

public final class RenvorioVodCastUi {
    /**
     * Bound to the main looper so the background start thread can hand view updates back to the UI
     * thread; every post and postDelayed in this class goes through it.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private RenvorioVodCastUi() {
    }

    /**
     * Does nothing for a null activity. The button search matches either of the two labels this
     * method writes, so calling it again after a mode change still finds the same button and
     * rebinds it. Any Throwable is swallowed so a layout without such a button never breaks the
     * caller.
     */
    public static void syncFilterButton(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // Searches from the activity's content root, depth-first, and takes the first TextView
            // whose whole text equals one of the two labels.
            TextView btn = findFilterOrCast(activity.findViewById(android.R.id.content));
            if (btn == null) {
                return;
            }
            // In VOD mode the button gets the cast label and opens the cast dialog; otherwise it
            // gets the other label and calls the activity's own filter menu by reflection.
            if (RenvorioCatalogMode.isVod(activity)) {
                btn.setText("\u6295\u5c4f");
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        RenvorioVodCastUi.open(activity);
                    }
                });
            } else {
                btn.setText("\u7b5b\u9009");
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        RenvorioVodCastUi.invokeShowFilterMenu(activity);
                    }
                });
            }
            // Styling runs after the label and listener are set, so the pills are restyled with
            // the new text in place.
            RenvorioBubbleUi.styleFooterPill(btn, activity);
            RenvorioBubbleUi.restyleFooterPills(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null activity is ignored. showDialog is reached only through the Runnable handed to
     * requireLoginThen, together with the message string passed there.
     */
    public static void open(final Activity activity) {
        if (activity == null) {
            return;
        }
        RenvorioAuth.requireLoginThen(activity, "\u6295\u5c4f\u9700\u5148\u767b\u5f55\u8d26\u53f7", new Runnable() {
            public void run() {
                RenvorioVodCastUi.showDialog(activity);
            }
        });
    }

    /**
     * Every view is built in code. Widgets the listeners touch are final locals, so the click
     * handlers and the refresh Runnable share the same instances for the life of this dialog.
     */
    private static void showDialog(final Activity activity) {
        final Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Vertical two-colour gradient with a 10dp corner radius and a 2dp stroke; the window
        // background is later made transparent so these rounded corners show.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0A3A66, 0xFF002244});
        bg.setCornerRadius(dp(activity, 10));
        bg.setStroke(dp(activity, 2), 0xFFC4B5FD);
        root.setBackground(bg);
        root.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));

        TextView title = new TextView(activity);
        title.setText("\u5c40\u57df\u7f51\u6295\u5c4f");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView hint = new TextView(activity);
        hint.setText("\u7535\u8111\u4e0e\u624b\u673a\u540c\u4e00 WiFi \u2192 \u6d4f\u89c8\u5668\u6253\u5f00\u4e0b\u65b9\u94fe\u63a5\u3002\n"
                + "\u901a\u77e5\u680f\u4fdd\u6d3b\uff0c\u53ef\u5207\u5176\u4ed6 App\uff1b\u64ad\u653e\u4e2d\uff0c\u5212\u6389\u4f1a\u4e2d\u65ad\u3002\n"
                + "\u6295\u5c4f\u5730\u5740\u56fa\u5b9a\uff08\u591a\u6b21\u5f00\u542f\u4e0d\u53d8\uff09\uff1b\u5355\u7247\u64ad\u653e\u94fe\u7ea6 12 \u5c0f\u65f6\u5931\u6548\u3002");
        hint.setTextColor(0xFFB3E5FC);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        hint.setPadding(0, dp(activity, 6), 0, dp(activity, 8));
        hint.setGravity(Gravity.CENTER);
        root.addView(hint);

        final TextView status = new TextView(activity);
        status.setTextColor(0xFFFFE082);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        status.setGravity(Gravity.CENTER);
        root.addView(status);

        final TextView urlTv = new TextView(activity);
        urlTv.setTextColor(Color.WHITE);
        urlTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        urlTv.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));
        GradientDrawable card = new GradientDrawable();
        card.setColor(0x33000000);
        card.setCornerRadius(dp(activity, 8));
        urlTv.setBackground(card);
        urlTv.setTextIsSelectable(true);
        root.addView(urlTv);

        final ImageView qr = new ImageView(activity);
        qr.setAdjustViewBounds(true);
        // Fixed 180dp square for the QR code, which refresh fills from a 512-pixel bitmap.
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(dp(activity, 180), dp(activity, 180));
        qrLp.gravity = Gravity.CENTER_HORIZONTAL;
        qrLp.topMargin = dp(activity, 8);
        qrLp.bottomMargin = dp(activity, 8);
        qr.setLayoutParams(qrLp);
        root.addView(qr);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        final Button btnStart = pill(activity, "\u5f00\u542f\u6295\u5c4f", 0xFF7C3AED);
        final Button btnCopy = pill(activity, "\u590d\u5236\u94fe\u63a5", 0xFF1565C0);
        final Button btnStop = pill(activity, "\u505c\u6b62", 0xFF546E7A);
        // Weight 1 with zero width splits the row into three equal buttons. The same params object
        // is shared by all three, so a margin change here affects them all.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        blp.setMargins(dp(activity, 3), 0, dp(activity, 3), 0);
        btnStart.setLayoutParams(blp);
        btnCopy.setLayoutParams(blp);
        btnStop.setLayoutParams(blp);
        btnRow.addView(btnStart);
        btnRow.addView(btnCopy);
        btnRow.addView(btnStop);
        root.addView(btnRow);

        Button btnClose = pill(activity, "\u5173\u95ed", 0xFF37474F);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(activity, 8);
        btnClose.setLayoutParams(clp);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dlg.dismiss();
                } catch (Throwable ignored) {
                }
            }
        });
        root.addView(btnClose);

        // Counts the server as on only when isRunning is true and baseUrl is non-empty; a running
        // server without a URL shows the off state. It calls length() directly, so it relies on
        // baseUrl returning a non-null string.
        final Runnable refresh = new Runnable() {
            public void run() {
                boolean on = RenvorioVodCastServer.isRunning(activity);
                String url = RenvorioVodCastServer.baseUrl(activity);
                if (on && url.length() > 0) {
                    status.setText("\u5df2\u5f00\u542f \u00b7 \u7aef\u53e3 " + RenvorioVodCastServer.getPort(activity)
                            + " \u00b7 \u53ef\u5207\u5176\u4ed6 App\uff08\u4fdd\u7559\u901a\u77e5\uff09");
                    urlTv.setText(url);
                    // A null bitmap from the encoder clears the image, so a stale QR code never
                    // stays next to a new URL.
                    Bitmap bmp = RenvorioFcNetQr.encode(url, 512);
                    if (bmp != null) {
                        qr.setImageBitmap(bmp);
                    } else {
                        qr.setImageDrawable(null);
                    }
                    btnStart.setEnabled(false);
                    btnStop.setEnabled(true);
                    btnCopy.setEnabled(true);
                } else {
                    status.setText("\u672a\u5f00\u542f");
                    urlTv.setText("\u70b9\u51fb\u300c\u5f00\u542f\u6295\u5c4f\u300d\u751f\u6210\u5c40\u57df\u7f51\u5730\u5740");
                    qr.setImageDrawable(null);
                    btnStart.setEnabled(true);
                    btnStop.setEnabled(false);
                    btnCopy.setEnabled(false);
                }
            }
        };
        // Runs once before any click so the dialog reflects a server already started from an
        // earlier opening.
        refresh.run();

        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start a second worker while the first is
                // still running.
                btnStart.setEnabled(false);
                status.setText("\u6b63\u5728\u5f00\u542f\u2026");
                // RenvorioVodCastServer.start runs off the UI thread on a thread named for this
                // task; its result is carried back by the UI handler.
                new Thread(new Runnable() {
                    public void run() {
                        String url = "";
                        String err = null;
                        try {
                            url = RenvorioVodCastServer.start(activity);
                            // A null or empty URL counts as failure. The foreground service starts
                            // only after the server returns a URL, and a service failure is only
                            // logged, so the cast is still reported as started.
                            if (url == null || url.length() == 0) {
                                err = "\u65e0\u6cd5\u83b7\u53d6\u5c40\u57df\u7f51 IP\uff08\u8bf7\u786e\u8ba4 WiFi\uff09";
                            } else {
                                try {
                                    RenvorioVodCastService.start(activity);
                                } catch (Throwable t) {
                                    Log.w("RenvorioVodCastUi", "fgs: " + t.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            // Uses the exception message, or its toString when the message is
                            // null, so the toast never shows "null".
                            err = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
                        }
                        final String finalUrl = url;
                        final String finalErr = err;
                        // Views and toasts are touched only here on the main thread, never on the
                        // worker thread.
                        UI.post(new Runnable() {
                            public void run() {
                                if (finalErr != null) {
                                    Toast.makeText(activity, "\u5f00\u542f\u5931\u8d25\uff1a" + finalErr, Toast.LENGTH_LONG).show();
                                    btnStart.setEnabled(true);
                                } else {
                                    Toast.makeText(activity, "\u6295\u5c4f\u5df2\u5f00\u542f", Toast.LENGTH_SHORT).show();
                                    // The battery-optimisation request waits 800 ms after the
                                    // success toast, so the system screen does not open over it at
                                    // once.
                                    UI.postDelayed(new Runnable() {
                                        public void run() {
                                            maybeRequestBatteryExempt(activity);
                                        }
                                    }, 800);
                                }
                                // refresh reads server state first. The block below then writes
                                // the URL that start returned, so the dialog shows it even if
                                // baseUrl reports something else at this moment. On failure
                                // finalUrl is empty, and the state from refresh stands.
                                refresh.run();
                                if (finalUrl != null && finalUrl.length() > 0) {
                                    urlTv.setText(finalUrl);
                                    Bitmap bmp = RenvorioFcNetQr.encode(finalUrl, 512);
                                    if (bmp != null) {
                                        qr.setImageBitmap(bmp);
                                    }
                                    status.setText("\u5df2\u5f00\u542f \u00b7 \u7aef\u53e3 " + RenvorioVodCastServer.getPort(activity)
                                            + " \u00b7 \u53ef\u5207\u5176\u4ed6 App\uff08\u4fdd\u7559\u901a\u77e5\uff09");
                                    btnStart.setEnabled(false);
                                    btnStop.setEnabled(true);
                                    btnCopy.setEnabled(true);
                                }
                            }
                        });
                    }
                }, "renvorio-cast-start").start();
            }
        });

        // Each teardown step has its own try, so a failure in one still runs the rest, in the
        // order service, server, status file. The toast appears whether or not any step failed.
        btnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    RenvorioVodCastService.stop(activity);
                } catch (Throwable ignored) {
                }
                try {
                    RenvorioVodCastServer.stop();
                } catch (Throwable ignored) {
                }
                try {
                    File status = new File(activity.getApplicationContext().getFilesDir(), "renvorio_cast_status.txt");
                    status.delete();
                } catch (Throwable ignored) {
                }
                // The refresh is delayed 200 ms, giving the server state time to settle before the
                // buttons are set again.
                UI.postDelayed(new Runnable() {
                    public void run() {
                        refresh.run();
                    }
                }, 200);
                Toast.makeText(activity, "\u5df2\u505c\u6b62\u6295\u5c4f", Toast.LENGTH_SHORT).show();
            }
        });

        btnCopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copies the server's current base URL rather than the text view's contents; an
                // empty URL means nothing is running and nothing is copied.
                String url = RenvorioVodCastServer.baseUrl(activity);
                if (url.length() == 0) {
                    return;
                }
                try {
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("renvorio-cast", url));
                        Toast.makeText(activity, "\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    Toast.makeText(activity, "\u590d\u5236\u5931\u8d25", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The ScrollView lets the content scroll when it is taller than the screen.
        ScrollView sv = new ScrollView(activity);
        sv.addView(root);
        dlg.setContentView(sv);
        Window w = dlg.getWindow();
        if (w != null) {
            // Width is the smaller of the screen width minus 24dp and 360dp. For example, a
            // 720-pixel-wide screen at density 2 gives 720 − 48 = 672 against 720, so 672 pixels.
            int maxW = activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24);
            w.setLayout(Math.min(maxW, dp(activity, 360)), ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setBackgroundDrawableResource(android.R.color.transparent);
        }
        // show() can throw when the activity's window is no longer valid; a toast replaces the
        // dialog in that case.
        try {
            dlg.show();
        } catch (Throwable t) {
            Toast.makeText(activity, "\u65e0\u6cd5\u6253\u5f00\u6295\u5c4f", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The battery-optimisation whitelist API exists only from API 23. The method returns early
     * when the package is already exempt. Otherwise it opens the system request for this package,
     * and any failure, including no activity to handle the intent, is swallowed.
     */
    private static void maybeRequestBatteryExempt(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < 23) {
            return;
        }
        try {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            String pkg = activity.getPackageName();
            if (pm.isIgnoringBatteryOptimizations(pkg)) {
                return;
            }
            Intent req = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            req.setData(Uri.parse("package:" + pkg));
            activity.startActivity(req);
        } catch (Throwable ignored) {
        }
    }

    /**
     * getDeclaredMethod searches only the activity's runtime class, not its superclasses, for a
     * no-argument showFilterMenu. setAccessible lets a private method be called. Any lookup or
     * call failure becomes a toast.
     */
    private static void invokeShowFilterMenu(Activity activity) {
        try {
            Method m = activity.getClass().getDeclaredMethod("showFilterMenu");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable t) {
            Toast.makeText(activity, "\u65e0\u6cd5\u6253\u5f00\u7b5b\u9009", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A pre-order depth-first walk that returns the first match. A TextView matches only when its
     * whole text equals one of the two labels, so extra spaces or other text fail. A null root or
     * no match returns null.
     */
    private static TextView findFilterOrCast(View root) {
        if (root == null) {
            return null;
        }
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            CharSequence text = tv.getText();
            if (text != null) {
                String label = text.toString();
                if ("\u7b5b\u9009".equals(label) || "\u6295\u5c4f".equals(label)) {
                    return tv;
                }
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView hit = findFilterOrCast(group.getChildAt(i));
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /**
     * Builds a white 12sp button, without forced caps, on an 8dp rounded background of the given
     * colour; the caller sets its layout params.
     */
    private static Button pill(Activity activity, String label, int fill) {
        Button btn = new Button(activity);
        btn.setText(label);
        btn.setAllCaps(false);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(fill);
        pill.setCornerRadius(dp(activity, 8));
        btn.setBackground(pill);
        return btn;
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel. For example, 14 at
     * density 2.75 gives 38.5, which rounds to 39.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

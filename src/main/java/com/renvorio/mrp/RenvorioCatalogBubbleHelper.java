/*
 * Builds and shows a popup bubble above an anchor view for picking one of five resource catalogs,
 * with the current mode marked. show reads the mode from RenvorioCatalogMode, stacks a card of
 * rows and a tail view in a vertical layout, and hands it to RenvorioBubbleUi.showAboveEnd. The
 * MRP, JAR and FC rows go through applyMode, which first tries the activity's own applyCatalogMode
 * method by reflection. The 影视 and 小游戏 rows open their launchers instead of switching mode.
 * maybeAutoShowFirstTime offers the bubble only while a boolean in private preferences is unset.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * 资源气泡：title「选择资源类型」；五选一（MRP / JAR / FC / 影视 / 小游戏）；尖角在右。
 */
public final class RenvorioCatalogBubbleHelper {

    /**
     * Separate preferences file that only records whether the first-time bubble has been offered;
     * the mode itself is kept by RenvorioCatalogMode.
     */
    private static final String PREF_TIP = "renvorio_catalog_tip_v1";
    private static final String KEY_SHOWN = "bubble_shown";

    private RenvorioCatalogBubbleHelper() {}

    public static void show(final Activity activity, final View anchor) {
        if (activity == null || anchor == null) return;
        // Returns early for a finishing or destroyed activity; if these checks throw, the error is
        // swallowed and the bubble is still built.
        try {
            if (activity.isFinishing()) return;
            if (activity.isDestroyed()) return;
        } catch (Throwable ignore) {}

        final String mode = RenvorioCatalogMode.get(activity);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.END);

        LinearLayout card = RenvorioBubbleUi.newCard(activity);
        card.addView(RenvorioBubbleUi.title(activity, "选择资源类型"));
        // Any mode other than jar, fc, vod and mini is labelled as MRP, the same fallback that
        // RenvorioCatalogMode.get uses.
        String cur = "jar".equals(mode) ? "当前：JAR 资源" : "fc".equals(mode) ? "当前：FC 游戏"
            : ("vod".equals(mode) ? "当前：影视" : ("mini".equals(mode) ? "当前：小游戏" : "当前：MRP 冒泡资源"));
        card.addView(RenvorioBubbleUi.subtitle(activity, cur));

        // One-element array so the row callbacks, created before the popup exists, can read the
        // PopupWindow that is assigned at the end of show; taps come after that assignment.
        final PopupWindow[] holder = new PopupWindow[1];
        card.addView(RenvorioBubbleUi.selectRow(activity, "MRP", "冒泡资源库", "mrp".equals(mode), new Runnable() {
            @Override public void run() {
                RenvorioBubbleUi.dismiss(holder);
                applyMode(activity, "mrp");
            }
        }));
        card.addView(RenvorioBubbleUi.divider(activity));
        card.addView(RenvorioBubbleUi.selectRow(activity, "JAR", "JAR 游戏资源", "jar".equals(mode), new Runnable() {
            @Override public void run() {
                RenvorioBubbleUi.dismiss(holder);
                applyMode(activity, "jar");
            }
        }));
        card.addView(RenvorioBubbleUi.divider(activity));
        card.addView(RenvorioBubbleUi.selectRow(activity, "FC", "红白机 · 插件按需下载", "fc".equals(mode), new Runnable() {
            @Override public void run() {
                RenvorioBubbleUi.dismiss(holder);
                applyMode(activity, "fc");
            }
        }));
        card.addView(RenvorioBubbleUi.divider(activity));
        // Unlike the first three rows, this row does not call applyMode; it dismisses and opens
        // RenvorioVodLauncher.
        card.addView(RenvorioBubbleUi.selectRow(activity, "影视", "WebDAV直连", "vod".equals(mode), new Runnable() {
            @Override public void run() {
                RenvorioBubbleUi.dismiss(holder);
                RenvorioVodLauncher.open(activity);
            }
        }));
        card.addView(RenvorioBubbleUi.divider(activity));
        // Like the 影视 row, this row skips applyMode and opens RenvorioMiniLauncher.
        card.addView(RenvorioBubbleUi.selectRow(activity, "小游戏", "抖音小游戏免广告h5", "mini".equals(mode), new Runnable() {
            @Override public void run() {
                RenvorioBubbleUi.dismiss(holder);
                RenvorioMiniLauncher.open(activity);
            }
        }));
        // The tail is 16 by 8 dp, placed at the right end under the card, 22 dp in from the edge.
        View tail = RenvorioBubbleUi.tailDown(activity);
        LinearLayout.LayoutParams tailLp = new LinearLayout.LayoutParams(
            RenvorioBubbleUi.dp(activity, 16f),
            RenvorioBubbleUi.dp(activity, 8f));
        tailLp.gravity = Gravity.END;
        tailLp.rightMargin = RenvorioBubbleUi.dp(activity, 22f);
        // The card is fixed at 240 dp wide and its height wraps the rows.
        root.addView(card, new LinearLayout.LayoutParams(
            RenvorioBubbleUi.dp(activity, 240), ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(tail, tailLp);

        holder[0] = RenvorioBubbleUi.showAboveEnd(activity, anchor, root, 6);
    }

    /** 首次进入：资源按钮上方自动弹出 */
    public static void maybeAutoShowFirstTime(final Activity activity) {
        maybeAutoShowFirstTime(activity, null);
    }

    /** 首次进入：资源按钮上方自动弹出；未传入 anchor 时自动查找「资源」按钮 */
    public static void maybeAutoShowFirstTime(final Activity activity, View anchor) {
        if (activity == null) return;
        try {
            SharedPreferences sp = activity.getSharedPreferences(PREF_TIP, Activity.MODE_PRIVATE);
            // The flag is written before the anchor is looked up or the bubble shown, so if no
            // button is found or the activity finishes during the delay, the bubble is not offered
            // again.
            if (sp.getBoolean(KEY_SHOWN, false)) return;
            sp.edit().putBoolean(KEY_SHOWN, true).apply();

            final View btn = anchor != null ? anchor : findResourceButton(activity);
            if (btn == null) return;
            // After 700 ms the activity is checked again because it may be finishing by then; show
            // repeats its own checks too.
            btn.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        if (activity.isFinishing()) return;
                        show(activity, btn);
                    } catch (Throwable ignore) {}
                }
            }, 700);
        } catch (Throwable ignore) {}
    }

    private static View findResourceButton(Activity activity) {
        try {
            // Searches depth-first over the whole decor view. The first TextView whose text is
            // exactly "资源" wins, which is the label RenvorioCatalogMode.switchButtonLabel returns.
            return findTextViewByExactText(activity.getWindow().getDecorView(), "资源");
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Preorder search: a matching TextView is returned before its children are searched, and a
     * null view or null text returns null.
     */
    private static View findTextViewByExactText(View v, String text) {
        if (v == null || text == null) return null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && text.equals(t.toString())) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View found = findTextViewByExactText(vg.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void applyMode(Activity activity, String mode) {
        if (activity == null || mode == null) return;
        try {
            // Picking the mode that is already active does nothing, with no reflection and no
            // toast.
            if (mode.equals(RenvorioCatalogMode.get(activity))) return;
            // getDeclaredMethod looks only at the activity's own class. If the method is missing
            // or the call throws, the fallback stores the mode, updates RenvorioApi, relabels the tab
            // and shows a toast. Errors in the fallback are dropped.
            Method m = activity.getClass().getDeclaredMethod("applyCatalogMode", String.class);
            m.setAccessible(true);
            m.invoke(activity, mode);
        } catch (Throwable ignore) {
            try {
                // The mode is stored first so that syncDownloadedTab reads the labels of the new
                // mode.
                RenvorioCatalogMode.set(activity, mode);
                RenvorioApi.setCatalogMode(mode);
                RenvorioCatalogMode.syncDownloadedTab(activity);
                Toast.makeText(activity, RenvorioCatalogMode.switchToastMsg(mode),
                    Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        }
    }
}

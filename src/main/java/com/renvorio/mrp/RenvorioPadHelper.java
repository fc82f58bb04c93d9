/*
 * Keeps a game activity's on-screen pad overlay in step with RenvorioPadStore and builds the
 * float-menu dialogs that change it. attach is the single place that adds or removes the overlay,
 * and it toggles the MRP host's built-in keypad to match. Every menu action writes the store first
 * and then calls reapply, which removes the overlay and runs attach again so the new settings are
 * read. The static editing reference marks the overlay in edit mode, and reapply does nothing
 * while it is on screen, so unsaved moves are not wiped. Server templates are fetched on a
 * background thread once per process, and the overlay is rebuilt on the main thread when that
 * fetch returns true.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Puts the RenvorioPad overlay on a game host and serves the float menu's pad entries: layout
 * choice and editor, show/hide, orientation and opacity. Settings live in RenvorioPadStore. While
 * the overlay is shown, the MRP host's built-in keypad is hidden, so two pads never overlap.
 * Main thread only.
 */
public final class RenvorioPadHelper {
    /**
     * Set by the first attach that shows an overlay, so later attaches in any activity never start
     * another fetch, even when the first one returned false.
     */
    private static final AtomicBoolean TEMPLATES_SYNCED = new AtomicBoolean(false);
    /** The overlay being edited; its layout is not reapplied meanwhile. */
    private static WeakReference<RenvorioPadOverlay> editing;

    private RenvorioPadHelper() {}

    /**
     * Called after each pill attach. A new overlay gets the active layout and opacity; an existing
     * one is left as it is. Fetches the server templates once per process.
     */
    public static void attach(Activity a) {
        // The stored landscape choice is applied on every attach. Sensor landscape is requested
        // only when it is not already requested, and portrait is only set by toggleLandscape.
        if (RenvorioPadStore.isLandscape(a)
                && a.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // A disabled or hidden pad removes any overlay and restores the built-in keypad, so the
        // MRP host keeps one set of keys either way.
        if (!RenvorioPadStore.isEnabled(a) || !RenvorioPadStore.isVisible(a)) {
            RenvorioPadOverlay.remove(a);
            builtinKeypad(a, true);
            return;
        }
        // Checked before ensure, which may create the view. Only a newly created overlay receives
        // the stored layout and opacity, so repeated attaches leave an existing overlay's state
        // untouched.
        boolean fresh = a.findViewById(RenvorioPadOverlay.VIEW_ID) == null;
        RenvorioPadOverlay p = RenvorioPadOverlay.ensure(a);
        if (fresh) {
            p.applyLayout(RenvorioPadStore.activeLayout(a));
            p.setOpacity(RenvorioPadStore.opacity(a));
        }
        builtinKeypad(a, false);
        // Only reached when an overlay is shown, so a process that never shows the pad never
        // fetches templates.
        if (TEMPLATES_SYNCED.compareAndSet(false, true)) syncTemplates(a);
    }

    /** Rebuilds the overlay from the store (unless it is being edited). */
    private static void reapply(Activity a) {
        // While editing, both the removal and the re-attach are skipped. Store changes made
        // meanwhile appear only after editing ends.
        if (isEditing(a)) return;
        RenvorioPadOverlay.remove(a);
        attach(a);
    }

    private static boolean isEditing(Activity a) {
        RenvorioPadOverlay p = editing != null ? editing.get() : null;
        // The weak reference can outlive a recreated activity. Comparing it with the view
        // currently found in this activity means only an overlay in this window counts as being
        // edited.
        return p != null && a.findViewById(RenvorioPadOverlay.VIEW_ID) == p;
    }

    private static void syncTemplates(Activity a) {
        // The application context and a weak activity reference keep the thread from holding the
        // activity. The activity is looked up again on the main thread.
        final Context app = a.getApplicationContext();
        final WeakReference<Activity> ref = new WeakReference<Activity>(a);
        new Thread(new Runnable() {
            public void run() {
                // When the sync returns false, nothing is reapplied.
                if (!RenvorioPadStore.syncFromServer(app)) return;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Activity x = ref.get();
                        // Only an activity that is still alive and still shows an overlay is
                        // rebuilt, so a pad hidden during the fetch stays hidden.
                        if (x != null && !x.isFinishing() && x.findViewById(RenvorioPadOverlay.VIEW_ID) != null) reapply(x);
                    }
                });
            }
        }, "renvorio-pad-tpl").start();
    }

    /** Shows (the stored mode) or hides the MRP host's built-in keypad; other hosts have none. */
    private static void builtinKeypad(Activity a, boolean show) {
        // Hosts that isMrpHost rejects return at once.
        if (!RenvorioFloatMenuHelper.isMrpHost(a)) return;
        try {
            Class<?> mgr = Class.forName("com.ralnorio.keyboard.multiTouchKeyMgr");
            Object m = mgr.getMethod("getInstance").invoke(null);
            if (show) {
                // Showing restores the mode saved in the engine's Prefer.multiTouchKeyMode; hiding
                // calls releaseMultiTouchKey. Any reflection failure is swallowed and the keypad
                // is left as it was.
                int mode = Class.forName("com.ralnorio.core.Prefer").getField("multiTouchKeyMode").getInt(null);
                mgr.getMethod("setMultiTouchKeyMode", int.class).invoke(m, mode);
            } else {
                mgr.getMethod("releaseMultiTouchKey").invoke(m);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hides the status and navigation bars. With IMMERSIVE_STICKY a swipe shows them briefly
     * before they hide again, and the LAYOUT_ flags lay content out as if the bars were absent.
     */
    public static void applyFullscreen(Activity a) {
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /** Presets and customs of the current orientation, then the editor and show/hide entries. */
    public static void showPickLayout(final Activity a) {
        final boolean land = RenvorioPadStore.isLandscape(a);
        // Copied into an ArrayList so the customs can be appended. Presets come first, so presets
        // is the index where custom layouts start.
        final List<JSONObject> layouts = new ArrayList<JSONObject>(Arrays.asList(RenvorioPadStore.presetsForMode(a, land)));
        final int presets = layouts.size();
        final List<JSONObject> customs = RenvorioPadStore.customsForMode(a, land);
        layouts.addAll(customs);
        String active = RenvorioPadStore.activeName(a);
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < layouts.size(); i++) {
            String name = layouts.get(i).optString("name", "");
            // The tick compares names only, so every row whose name equals the active name is
            // ticked.
            rows.add((i >= presets ? "自定义：" : "") + name + (name.equals(active) ? "  ✓" : ""));
        }
        rows.add("编辑当前布局…");
        if (!customs.isEmpty()) rows.add("删除自定义布局…");
        rows.add(RenvorioPadStore.isVisible(a) ? "隐藏按键" : "显示按键");
        new AlertDialog.Builder(a).setTitle(land ? "切换键盘（横屏）" : "切换键盘")
                .setItems(rows.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // With 3 presets and 2 customs, rows 0–4 pick a layout, 5 opens the
                        // editor, 6 is the delete row, and 7 toggles visibility. The final else
                        // can only be the delete row, which exists only when customs is non-empty.
                        if (which < layouts.size()) {
                            JSONObject l = layouts.get(which);
                            RenvorioPadStore.setActiveLayout(a, l, l.optString("name", "自定义"));
                            // Picking a layout also turns the pad on and visible, so the choice
                            // appears at once.
                            RenvorioPadStore.setEnabled(a, true);
                            RenvorioPadStore.setVisible(a, true);
                            reapply(a);
                        } else if (which == layouts.size()) {
                            startEdit(a);
                        } else if (which == rows.size() - 1) {
                            togglePadVisible(a);
                        } else {
                            pickCustomToDelete(a, customs);
                        }
                    }
                }).show();
    }

    private static void pickCustomToDelete(final Activity a, final List<JSONObject> customs) {
        final String[] names = new String[customs.size()];
        for (int i = 0; i < names.length; i++) names[i] = customs.get(i).optString("name", "");
        new AlertDialog.Builder(a).setTitle("删除自定义布局")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Checked before deletion, while the active name can still be compared
                        // with the deleted one.
                        boolean wasActive = names[which].equals(RenvorioPadStore.activeName(a));
                        RenvorioPadStore.deleteCustom(a, names[which]);
                        JSONObject def = RenvorioPadStore.defaultPreset(a);
                        // If there is no default preset, the active setting is not changed and the
                        // overlay is not rebuilt.
                        if (wasActive && def != null) {
                            RenvorioPadStore.setActiveLayout(a, def, def.optString("name", ""));
                            reapply(a);
                        }
                        Toast.makeText(a, "已删除：" + names[which], Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /** Edit mode with a bar of 添加 / 删除 / 保存 / 取消; saving stores a custom layout and makes it active. */
    private static void startEdit(final Activity a) {
        // Prevents a second edit session, which would add a second bar.
        if (isEditing(a)) return;
        RenvorioPadStore.setEnabled(a, true);
        RenvorioPadStore.setVisible(a, true);
        // attach first shows the overlay, so ensure returns that same view to edit.
        attach(a);
        final RenvorioPadOverlay p = RenvorioPadOverlay.ensure(a);
        p.setEditMode(true);
        // From here until end runs, isEditing is true and reapply is blocked.
        editing = new WeakReference<RenvorioPadOverlay>(p);
        final ViewGroup content = a.findViewById(android.R.id.content);
        final LinearLayout bar = new LinearLayout(a);
        bar.setBackgroundColor(0xDD002244);
        // Shared by save and cancel: it leaves edit mode, clears the marker and removes the bar.
        // Cancel then reapplies from the store to discard moves, while save keeps the edited
        // overlay on screen.
        final Runnable end = new Runnable() {
            public void run() {
                p.setEditMode(false);
                editing = null;
                content.removeView(bar);
            }
        };
        String[] labels = {"添加", "删除", "保存", "取消"};
        for (int i = 0; i < labels.length; i++) {
            // A final copy of the index for the listener.
            final int idx = i;
            TextView tv = new TextView(a);
            tv.setText(labels[i]);
            tv.setTextColor(0xFFFFFFFF);
            // 12 dp in pixels; at density 2.0 this is 24 px on each side.
            int pad = (int) (12 * a.getResources().getDisplayMetrics().density);
            tv.setPadding(pad, pad, pad, pad);
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idx == 0) pickKeyToAdd(a, p);
                    else if (idx == 1) {
                        // Deleting needs a selected button; without one, only a hint is shown.
                        if (p.getSelected() == null) Toast.makeText(a, "请先点选一个按钮", Toast.LENGTH_SHORT).show();
                        else p.removeButton(p.getSelected());
                    } else if (idx == 2) askNameAndSave(a, p, end);
                    else {
                        // end runs first so isEditing is false and reapply actually rebuilds from
                        // the store.
                        end.run();
                        reapply(a);
                    }
                }
            });
            bar.addView(tv);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        content.addView(bar, lp);
        Toast.makeText(a, "拖动按钮调整位置，点选后可删除", Toast.LENGTH_SHORT).show();
    }

    private static void pickKeyToAdd(Activity a, final RenvorioPadOverlay p) {
        String[] names = new String[RenvorioPadKeys.ALL.length];
        for (int i = 0; i < names.length; i++) names[i] = RenvorioPadKeys.ALL[i].label;
        new AlertDialog.Builder(a).setTitle("添加按钮")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // The label array was built in ALL's order, so which indexes straight back
                        // into ALL.
                        p.addButton(RenvorioPadKeys.ALL[which].id);
                    }
                }).show();
    }

    private static void askNameAndSave(final Activity a, final RenvorioPadOverlay p, final Runnable end) {
        final EditText et = new EditText(a);
        // Suggests a name one past the number of stored customs, for example 自定义3 when two exist.
        et.setText("自定义" + (RenvorioPadStore.customs(a).size() + 1));
        new AlertDialog.Builder(a).setTitle("保存布局").setView(et)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        String name = et.getText().toString().trim();
                        // A blank entry falls back to 自定义.
                        if (name.length() == 0) name = "自定义";
                        RenvorioPadStore.addOrUpdateCustom(a, p.toLayoutJson(name));
                        end.run();
                        Toast.makeText(a, "已保存：" + name, Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    public static void togglePadVisible(Activity a) {
        boolean show = !RenvorioPadStore.isVisible(a);
        RenvorioPadStore.setVisible(a, show);
        // Showing also enables the pad, because attach needs both flags. Hiding leaves the enabled
        // flag as it was.
        if (show) RenvorioPadStore.setEnabled(a, true);
        reapply(a);
        Toast.makeText(a, show ? "已显示按键" : "已隐藏按键", Toast.LENGTH_SHORT).show();
    }

    /** Flips the stored orientation, turns the screen, and loads that orientation's layout. */
    public static void toggleLandscape(Activity a) {
        boolean land = !RenvorioPadStore.isLandscape(a);
        RenvorioPadStore.setLandscape(a, land);
        // Landscape uses the sensor variant, so either landscape side is accepted; portrait is
        // fixed.
        a.setRequestedOrientation(land ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs after the store flag flips, so attach reads the new orientation.
        reapply(a);
        if (land) {
            applyFullscreen(a);
            RenvorioFloatMenuHelper.snapTopRight(a);
        } else {
            // Clearing the UI flags brings the system bars back. FLAG_FULLSCREEN, added to the
            // window by applyFullscreen, is not cleared here.
            a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            RenvorioFloatMenuHelper.snapMidRight(a);
        }
    }

    /** Opacity 40..255, applied live and stored. */
    public static void showOpacity(final Activity a) {
        final TextView val = new TextView(a);
        val.setGravity(Gravity.CENTER);
        SeekBar bar = new SeekBar(a);
        // The bar runs from 0 to 215 and every value is offset by 40. A stored 200 shows progress
        // 160, and progress 0 maps to the minimum of 40.
        bar.setMax(255 - 40);
        int cur = RenvorioPadStore.opacity(a);
        bar.setProgress(cur - 40);
        val.setText(String.valueOf(cur));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean user) {
                int v = progress + 40;
                val.setText(String.valueOf(v));
                // Every change is stored and applied to the overlay at once. 确定 only closes the
                // dialog.
                RenvorioPadStore.setOpacity(a, v);
                View o = a.findViewById(RenvorioPadOverlay.VIEW_ID);
                if (o instanceof RenvorioPadOverlay) ((RenvorioPadOverlay) o).setOpacity(v);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(val);
        box.addView(bar);
        new AlertDialog.Builder(a).setTitle("键盘透明").setView(box).setPositiveButton("确定", null).show();
    }
}

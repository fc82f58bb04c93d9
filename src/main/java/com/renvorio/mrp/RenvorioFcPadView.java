/*
 * Draws an on-screen gamepad from a RenvorioFcPadLayout, which holds normalized centers,
 * per-button scales, visibility flags and one shared opacity. It handles touches in one of two
 * modes. In play mode, fingers become button holds, a virtual joystick and repeating turbo keys,
 * all sent out through Host. In edit mode, touches select, drag and pinch-scale buttons, and
 * dialogs add, remove and configure combos. layoutButtons turns the normalized layout into the
 * pixel rectangles that onDraw and both touch handlers read, so each layout change here is
 * followed by layoutButtons and invalidate. Within this class, only saveLayout and
 * resetDefaultLayout write the layout to storage.
 */
package com.renvorio.mrp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import static com.renvorio.mrp.RenvorioFcPadLayout.COUNT;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_A;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_AA;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_AABB;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_AB;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_B;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_BB;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_C1;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_C2;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_C3;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_DOWN;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_JOY;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_LEFT;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_MENU;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_RIGHT;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_SELECT;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_START;
import static com.renvorio.mrp.RenvorioFcPadLayout.IDX_UP;
import static com.renvorio.mrp.RenvorioFcPadLayout.MASK_A;
import static com.renvorio.mrp.RenvorioFcPadLayout.MASK_B;
import static com.renvorio.mrp.RenvorioFcPadLayout.MASK_DOWN;
import static com.renvorio.mrp.RenvorioFcPadLayout.MASK_LEFT;
import static com.renvorio.mrp.RenvorioFcPadLayout.MASK_RIGHT;
import static com.renvorio.mrp.RenvorioFcPadLayout.MASK_SELECT;
import static com.renvorio.mrp.RenvorioFcPadLayout.MASK_START;
import static com.renvorio.mrp.RenvorioFcPadLayout.MASK_UP;

public class RenvorioFcPadView extends View {

    /**
     * Receives the pad's output. sendKey gets a KeyEvent action (down or up) and a KeyEvent key
     * code. sendMotion gets source 1 and then source 0, each with the same stick offsets in the
     * range -1 to 1. openMenu is called once each time the menu button is pressed.
     */
    public interface Host {
        void sendKey(int action, int keyCode);
        void sendMotion(int source, float x, float y);
        void openMenu();
        void requestExit();
    }

    /**
     * Notified with the focused index and its label when edit focus moves, and after size or
     * opacity changes. Exceptions it throws are swallowed by notifyFocus.
     */
    public interface EditCallback {
        void onFocusChanged(int index, String label);
    }

    /**
     * Negative picker ids cannot collide with a layout index from 0 to COUNT-1. They let the
     * joystick and the four d-pad buttons each appear as a single list entry.
     */
    private static final int PICK_JOY = -101;
    private static final int PICK_DPAD_GROUP = -100;
    /**
     * Fallback half-period for turbo, used when the stored interval is zero or negative.
     */
    private static final long TURBO_PERIOD_MS = RenvorioFcPadLayout.DEFAULT_TURBO_MS;

    private final Host host;
    private RenvorioFcPadLayout layout;
    private EditCallback editCallback;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel square bounds of each button, rebuilt by layoutButtons. Hidden buttons get an empty
     * rect, which contains no point, so hit tests skip them.
     */
    private final RectF[] hit = new RectF[COUNT];
    /**
     * Set to 1 while a button is held in play mode, otherwise 0. handlePlay compares it with the
     * buttons touched in the current event, so keys are sent only on press and release
     * transitions.
     */
    private final int[] active = new int[COUNT];
    private boolean editMode;

    /**
     * Index of the button being dragged, or -1 when there is none.
     */
    private int dragIndex = -1;
    /**
     * Target of pinch scaling, bumpScale, removal, visibility toggling and the edit highlight.
     * Every path that sets it keeps it within 0 to COUNT-1.
     */
    private int editFocus = IDX_A;

    /**
     * Offset from the button's center to the finger at touch-down, so the button keeps its
     * position under the finger instead of jumping to center on it.
     */
    private float dragOffX, dragOffY;
    private final ScaleGestureDetector scaleDetector;
    private boolean scaling;

    /**
     * Holds a pointer id, not an index, because indices shift as other fingers go down and up. -1
     * means the stick is free.
     */
    private int joyPointer = -1;
    /**
     * Last d-pad directions derived from the stick, so that applyJoyKeys sends only the changes.
     */
    private boolean joyUp, joyDown, joyLeft, joyRight;
    /**
     * Knob offset normalized to the unit circle; used only for drawing.
     */
    private float joyKnobX, joyKnobY;

    /**
     * turboOn is true while a turbo button is held. turboPhase is true while its keys are
     * currently down, so a release can send the matching up.
     */
    private final boolean[] turboOn = new boolean[COUNT];
    private final boolean[] turboPhase = new boolean[COUNT];
    private final Handler turboHandler = new Handler(Looper.getMainLooper());

    /**
     * Each run flips the phase of every held turbo button, sending down on one tick and up on the
     * next. A full press cycle therefore takes two intervals: with 60 ms, down at 0 (from
     * startTurbo), up at 60, down at 120. The run reschedules only while some turbo is on.
     */
    private final Runnable turboTick = new Runnable() {
        @Override
        public void run() {
            boolean any = false;
            for (int i = 0; i < COUNT; i++) {
                if (!turboOn[i]) {
                    continue;
                }
                any = true;
                turboPhase[i] = !turboPhase[i];
                fireTurbo(i, turboPhase[i] ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP);
            }
            if (any) {
                // The interval is reread on every tick, so a value saved from the combo dialog
                // takes effect without releasing the button.
                long p = RenvorioFcPadLayout.loadTurboMs(getContext());
                if (p <= 0L) {
                    p = TURBO_PERIOD_MS;
                }
                turboHandler.postDelayed(this, p);
            }
        }
    };

    /**
     * Loads the stored layout. Hit rects stay empty until the first size change gives the view a
     * width and height.
     */
    public RenvorioFcPadView(Context c, Host h) {
        super(c);
        host = h;
        layout = RenvorioFcPadLayout.load(c);
        // Makes sure onDraw is called for this plain View.
        setWillNotDraw(false);
        text.setColor(0xEEFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        for (int i = 0; i < hit.length; i++) {
            hit[i] = new RectF();
        }
        // Pinch gestures only act in edit mode, on the focused button.
        scaleDetector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (!editMode || editFocus < 0) {
                    return false;
                }
                // Clearing dragIndex when the pinch starts stops the following move events from
                // also repositioning the button.
                scaling = true;
                dragIndex = -1;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!editMode || editFocus < 0) {
                    return false;
                }
                // Multiplies the current scale and clamps it to 0.55–5.0. For example, 4.0 pinched
                // by a factor of 1.5 gives 6.0, which is stored as 5.0.
                float s = layout.scale[editFocus] * detector.getScaleFactor();
                s = Math.max(0.55f, Math.min(5.0f, s));
                layout.scale[editFocus] = s;
                layoutButtons();
                invalidate();
                notifyFocus();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
    }

    public void setEditCallback(EditCallback cb) {
        editCallback = cb;
    }

    /**
     * Builds the status text from the label, the focused button's scale as a percentage (1.25
     * shows as 125%), the shared opacity as a percentage and a turbo tag. An out-of-range focus
     * returns a usage hint instead. Locale.US keeps the number format the same on every device.
     */
    public String describeEditFocus() {
        if (editFocus < 0 || editFocus >= COUNT) {
            return "点选按键后可拖动；双指缩放大小";
        }
        String lab = RenvorioFcPadLayout.labelFor(getContext(), editFocus);
        float s = layout.scale[editFocus];
        int op = Math.round(layout.opacity * 100f);
        String extra = RenvorioFcPadLayout.isTurbo(editFocus) ? " · 连击键" : "";
        return "选中「" + lab + "」  大小 " + String.format(Locale.US, "%.0f%%", s * 100f)
            + "  透明度 " + op + "%" + extra;
    }

    /**
     * Swallows any Throwable from the callback, so a failure there cannot break touch handling.
     */
    private void notifyFocus() {
        if (editCallback != null) {
            try {
                editCallback.onFocusChanged(editFocus, RenvorioFcPadLayout.labelFor(getContext(), editFocus));
            } catch (Throwable ignored) {
            }
        }
    }

    private void setEditFocus(int i) {
        if (i < 0 || i >= COUNT) {
            return;
        }
        editFocus = i;
        notifyFocus();
    }

    /**
     * If the focus is a visible button other than menu, hides it at once. Any d-pad button hides
     * all four, and the joystick also releases its held state. Otherwise it falls back to the
     * picker dialog. Focus returns to A afterwards; menu can never be removed here.
     */
    public void removeFocusedOrPick() {
        if (editFocus >= 0 && editFocus < COUNT && editFocus != IDX_MENU && layout.visible[editFocus]) {
            String name;
            if (RenvorioFcPadLayout.isDpadButton(editFocus)) {
                setDpadVisible(false);
                name = "已去掉十字键";
            } else if (RenvorioFcPadLayout.isJoy(editFocus)) {
                layout.visible[IDX_JOY] = false;
                releaseJoy();
                name = "已去掉摇杆";
            } else {
                name = RenvorioFcPadLayout.labelFor(getContext(), editFocus);
                layout.visible[editFocus] = false;
                name = "已去掉 " + name;
            }
            Toast.makeText(getContext(), name, Toast.LENGTH_SHORT).show();
            setEditFocus(IDX_A);
            layoutButtons();
            invalidate();
            return;
        }
        showRemoveKeyPicker();
    }

    /**
     * Clears drag and pinch state. The joystick and turbos are released through their helpers,
     * which send their up events. The held flags of plain buttons are zeroed directly.
     */
    public void setEditMode(boolean on) {
        editMode = on;
        dragIndex = -1;
        scaling = false;
        releaseJoy();
        stopAllTurbos();
        for (int i = 0; i < active.length; i++) {
            active[i] = 0;
        }
        layoutButtons();
        invalidate();
        if (on) {
            notifyFocus();
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    public RenvorioFcPadLayout getLayoutData() {
        return layout;
    }

    /**
     * Replaces the layout object with the stored one, discarding any unsaved edits.
     */
    public void reloadLayout() {
        layout = RenvorioFcPadLayout.load(getContext());
        layoutButtons();
        invalidate();
    }

    /**
     * Unlike other edits, the reset defaults are written to storage immediately.
     */
    public void resetDefaultLayout() {
        RenvorioFcPadLayout.hydrateServerDefaultFromPrefs(getContext());
        layout.applyDefaults();
        layout.save(getContext());
        layoutButtons();
        invalidate();
    }

    public void saveLayout() {
        layout.save(getContext());
    }

    /**
     * Menu is excluded so it can never be hidden. For any other button this flips its flag.
     */
    public void toggleFocusVisible() {
        if (editFocus == IDX_MENU) {
            return;
        }
        layout.visible[editFocus] = !layout.visible[editFocus];
        layoutButtons();
        invalidate();
    }

    /**
     * Lists hidden items. The joystick and d-pad appear as single group entries; every other
     * hidden button except menu is listed alone, with a mode hint appended. ids and labels are
     * parallel lists, so the dialog's position `which` maps directly to an id.
     */
    public void showAddKeyPicker() {
        final ArrayList<Integer> ids = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        if (!layout.visible[IDX_JOY]) {
            ids.add(PICK_JOY);
            labels.add("摇杆（左侧移动）");
        }
        if (!anyDpadVisible()) {
            ids.add(PICK_DPAD_GROUP);
            labels.add("十字键（↑↓←→）");
        }
        for (int i = 0; i < COUNT; i++) {
            if (i == IDX_MENU || RenvorioFcPadLayout.isJoy(i) || RenvorioFcPadLayout.isDpadButton(i)) {
                continue;
            }
            if (layout.visible[i]) {
                continue;
            }
            ids.add(i);
            String lab = RenvorioFcPadLayout.labelFor(getContext(), i);
            if (i == IDX_AA) {
                lab += "（A连发）";
            } else if (i == IDX_BB) {
                lab += "（B连发）";
            } else if (i == IDX_AB) {
                lab += "（A+B同时连发）";
            } else if (i == IDX_AABB) {
                lab += "（AA+BB同时连发）";
            } else if (RenvorioFcPadLayout.isCustomCombo(i)) {
                lab += "（自定义连击）";
            }
            labels.add(lab);
        }
        if (ids.isEmpty()) {
            Toast.makeText(getContext(), "没有可添加的按键", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getContext())
            .setTitle("添加按键")
            .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    int pick = ids.get(which);
                    String msg;
                    if (pick == PICK_JOY) {
                        applyJoyDefaultPlace();
                        layout.visible[IDX_JOY] = true;
                        msg = "已添加摇杆";
                        editFocus = IDX_JOY;
                    } else if (pick == PICK_DPAD_GROUP) {
                        applyDpadDefaultPlace();
                        setDpadVisible(true);
                        msg = "已添加十字键";
                        editFocus = IDX_LEFT;
                    } else {
                        layout.visible[pick] = true;
                        // A button whose stored center lies within 5% of the left or top edge (for
                        // example cx 0.02) is moved to 0.5, 0.75 when added.
                        if (layout.cx[pick] < 0.05f || layout.cy[pick] < 0.05f) {
                            layout.cx[pick] = 0.5f;
                            layout.cy[pick] = 0.75f;
                        }
                        msg = "已添加 " + RenvorioFcPadLayout.labelFor(getContext(), pick);
                        editFocus = pick;
                    }
                    notifyFocus();
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    layoutButtons();
                    invalidate();
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Mirrors the add picker, but over the visible items.
     */
    public void showRemoveKeyPicker() {
        final ArrayList<Integer> ids = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        if (layout.visible[IDX_JOY]) {
            ids.add(PICK_JOY);
            labels.add("摇杆");
        }
        if (anyDpadVisible()) {
            ids.add(PICK_DPAD_GROUP);
            labels.add("十字键");
        }
        for (int i = 0; i < COUNT; i++) {
            if (i == IDX_MENU || RenvorioFcPadLayout.isJoy(i) || RenvorioFcPadLayout.isDpadButton(i)) {
                continue;
            }
            if (!layout.visible[i]) {
                continue;
            }
            ids.add(i);
            labels.add(RenvorioFcPadLayout.labelFor(getContext(), i));
        }
        if (ids.isEmpty()) {
            Toast.makeText(getContext(), "没有可减少的按键", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getContext())
            .setTitle("减少按键")
            .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    int pick = ids.get(which);
                    String msg;
                    if (pick == PICK_JOY) {
                        layout.visible[IDX_JOY] = false;
                        releaseJoy();
                        msg = "已去掉摇杆";
                    } else if (pick == PICK_DPAD_GROUP) {
                        setDpadVisible(false);
                        msg = "已去掉十字键";
                    } else {
                        layout.visible[pick] = false;
                        msg = "已去掉 " + RenvorioFcPadLayout.labelFor(getContext(), pick);
                    }
                    // If the focus now rests on a hidden button, these checks move it to A. The
                    // last check covers every non-menu index, not just the joystick and d-pad.
                    if (editFocus == IDX_JOY && !layout.visible[editFocus]) {
                        editFocus = IDX_A;
                    }
                    if (RenvorioFcPadLayout.isDpadButton(editFocus) && !layout.visible[editFocus]) {
                        editFocus = IDX_A;
                    }
                    if (editFocus >= 0 && editFocus < COUNT && !layout.visible[editFocus] && editFocus != IDX_MENU) {
                        editFocus = IDX_A;
                    }
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    layoutButtons();
                    invalidate();
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * The four d-pad buttons count as one group: it is present if any of them is visible.
     */
    private boolean anyDpadVisible() {
        return layout.visible[IDX_UP] || layout.visible[IDX_DOWN] || layout.visible[IDX_LEFT] || layout.visible[IDX_RIGHT];
    }

    private void setDpadVisible(boolean v) {
        layout.visible[IDX_UP] = v;
        layout.visible[IDX_DOWN] = v;
        layout.visible[IDX_LEFT] = v;
        layout.visible[IDX_RIGHT] = v;
    }

    private void applyJoyDefaultPlace() {
        layout.cx[IDX_JOY] = 0.16f;
        layout.cy[IDX_JOY] = 0.84f;
        layout.scale[IDX_JOY] = 1.55f;
    }

    /**
     * Places a cross centered at x 0.16, y 0.81: up and down sit 0.09 above and below, left and
     * right sit 0.08 to each side, each at 0.85 scale.
     */
    private void applyDpadDefaultPlace() {
        layout.cx[IDX_UP] = 0.16f;
        layout.cy[IDX_UP] = 0.72f;
        layout.scale[IDX_UP] = 0.85f;
        layout.cx[IDX_DOWN] = 0.16f;
        layout.cy[IDX_DOWN] = 0.90f;
        layout.scale[IDX_DOWN] = 0.85f;
        layout.cx[IDX_LEFT] = 0.08f;
        layout.cy[IDX_LEFT] = 0.81f;
        layout.scale[IDX_LEFT] = 0.85f;
        layout.cx[IDX_RIGHT] = 0.24f;
        layout.cy[IDX_RIGHT] = 0.81f;
        layout.scale[IDX_RIGHT] = 0.85f;
    }

    /**
     * Builds a scrollable dialog with a turbo-interval slider and three custom combo slots. Each
     * slot has a name (up to 6 characters) and eight key checkboxes. Nothing is stored until Save
     * is pressed.
     */
    public void showComboSettings() {
        final Context c = getContext();
        int pad = (int) (12 * c.getResources().getDisplayMetrics().density + 0.5f);
        ScrollView sv = new ScrollView(c);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);
        sv.addView(col);

        final TextView turboTv = new TextView(c);
        int turboMs = RenvorioFcPadLayout.loadTurboMs(c);
        turboTv.setText("连发间隔：" + turboMs + " ms（越小越快）");
        turboTv.setTextColor(0xFFEEEEEE);
        col.addView(turboTv);
        final SeekBar turboBar = new SeekBar(c);
        turboBar.setMax(180);
        // Slider progress 0–180 maps to 20–200 ms, so the stored value minus 20 gives the
        // position; 60 ms is position 40. SeekBar clamps values outside that range.
        turboBar.setProgress(turboMs - 20);
        turboBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int p, boolean fu) {
                turboTv.setText("连发间隔：" + (20 + p) + " ms（越小越快）");
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });
        col.addView(turboBar);

        TextView hint = new TextView(c);
        hint.setText("\n自定义连击：在「添加按键」里加入「连1/连2/连3」后生效。\nAA+BB 为同时连发 A+B。");
        hint.setTextColor(0xFF90CAF9);
        hint.setTextSize(12);
        col.addView(hint);

        final int[] comboIds = {IDX_C1, IDX_C2, IDX_C3};
        final String[] keyNames = {"A", "B", "SEL", "ST", "↑", "↓", "←", "→"};
        final int[] keyMasks = {MASK_A, MASK_B, MASK_SELECT, MASK_START, MASK_UP, MASK_DOWN, MASK_LEFT, MASK_RIGHT};
        final EditText[] nameEdits = new EditText[3];
        final CheckBox[][] checks = new CheckBox[3][8];
        for (int ci = 0; ci < 3; ci++) {
            final int cid = comboIds[ci];
            TextView title = new TextView(c);
            title.setText("\n" + RenvorioFcPadLayout.LABELS[cid] + " 自定义");
            title.setTextColor(0xFFFFF59D);
            title.setTextSize(14);
            col.addView(title);

            EditText name = new EditText(c);
            name.setHint("显示名（最多6字）");
            name.setText(RenvorioFcPadLayout.loadComboLabel(c, cid));
            name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            name.setTextColor(0xFFFFFFFF);
            name.setHintTextColor(0x88FFFFFF);
            nameEdits[ci] = name;
            col.addView(name);

            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int mask = RenvorioFcPadLayout.loadComboMask(c, cid);
            // Checkbox k starts checked when the stored mask has the bit in keyMasks[k].
            for (int k = 0; k < keyMasks.length; k++) {
                CheckBox cb = new CheckBox(c);
                cb.setText(keyNames[k]);
                cb.setTextColor(0xFFEEEEEE);
                cb.setChecked((mask & keyMasks[k]) != 0);
                checks[ci][k] = cb;
                row.addView(cb);
            }
            col.addView(row);
        }

        new AlertDialog.Builder(c)
            .setTitle("连击设置")
            .setView(sv)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    // Stores 20 + progress as the interval. Each slot's mask is rebuilt by OR-ing
                    // the checked bits; A and → checked gives MASK_A | MASK_RIGHT.
                    RenvorioFcPadLayout.saveTurboMs(c, 20 + turboBar.getProgress());
                    for (int ci = 0; ci < 3; ci++) {
                        int cid = comboIds[ci];
                        // A null text is stored as an empty name.
                        String name = nameEdits[ci].getText() != null
                            ? nameEdits[ci].getText().toString() : "";
                        RenvorioFcPadLayout.saveComboLabel(c, cid, name);
                        int mask = 0;
                        for (int k = 0; k < keyMasks.length; k++) {
                            if (checks[ci][k].isChecked()) {
                                mask |= keyMasks[k];
                            }
                        }
                        RenvorioFcPadLayout.saveComboMask(c, cid, mask);
                    }
                    // Redraws so that any changed combo names appear on the buttons.
                    invalidate();
                    Toast.makeText(c, "连击设置已保存", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Uses the same 0.55–5.0 clamp as pinch scaling.
     */
    public void bumpScale(float delta) {
        if (editFocus < 0 || editFocus >= COUNT) {
            Toast.makeText(getContext(), "请先点选一个按键", Toast.LENGTH_SHORT).show();
            return;
        }
        float s = layout.scale[editFocus] + delta;
        s = Math.max(0.55f, Math.min(5.0f, s));
        layout.scale[editFocus] = s;
        layoutButtons();
        invalidate();
        notifyFocus();
    }

    /**
     * Opacity is shared by all buttons and clamped to 0.20–0.95. Sizes do not change, so no
     * relayout is needed.
     */
    public void bumpOpacity(float delta) {
        float o = layout.opacity + delta;
        o = Math.max(0.20f, Math.min(0.95f, o));
        layout.opacity = o;
        invalidate();
        notifyFocus();
    }

    /**
     * Sends key up only for held plain buttons. Turbo keys are released by stopAllTurbos, the
     * joystick by releaseJoy, and menu never sent a down.
     */
    public void releaseAll() {
        stopAllTurbos();
        releaseJoy();
        for (int i = 0; i < COUNT; i++) {
            if (active[i] == 0) {
                continue;
            }
            active[i] = 0;
            if (!RenvorioFcPadLayout.isTurbo(i) && !RenvorioFcPadLayout.isJoy(i) && i != IDX_MENU) {
                if (host != null) {
                    host.sendKey(KeyEvent.ACTION_UP, keyCodeFor(i));
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the main-looper turbo callback so it does not keep posting after the view leaves
        // the window.
        stopAllTurbos();
        releaseJoy();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Positions are fractions of the view size, so the rects must be recomputed whenever the
        // size changes.
        layoutButtons();
    }

    /**
     * The base unit is 7% of the shorter side. Each visible button gets a square of half-side base
     * × scale, centered at cx·w, cy·h. For 1920×1080, base is 75.6, so a joystick at scale 1.55
     * has a half-side of 117.2 centered at x 307.2. If the view is not yet measured, the rects are
     * left as they were.
     */
    private void layoutButtons() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float base = Math.min(w, h) * 0.070f;
        for (int i = 0; i < COUNT; i++) {
            if (!layout.visible[i]) {
                hit[i].set(0, 0, 0, 0);
                continue;
            }
            float bs = base * layout.scale[i];
            float cx = layout.cx[i] * w;
            float cy = layout.cy[i] * h;
            hit[i].set(cx - bs, cy - bs, cx + bs, cy + bs);
        }
        text.setTextSize(base * 0.48f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Turns the 0–1 opacity into a 0–255 alpha that goes into the top byte of idle colors; 0.6
        // gives 153.
        int a = (int) (layout.opacity * 255);
        for (int i = 0; i < COUNT; i++) {
            if (!layout.visible[i]) {
                continue;
            }
            // In edit mode the focused button is drawn in its pressed colors, so the selection
            // stands out.
            boolean pressed = active[i] > 0 || (editMode && i == editFocus);
            // A and B are drawn as outline rings while idle
            boolean abRing = i == IDX_A || i == IDX_B;
            if (abRing && !pressed) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(editMode && i == editFocus ? 4f : 2.5f);
                paint.setColor(0xCCFFFFFF);
                canvas.drawOval(hit[i], paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                if (i == IDX_MENU) {
                    paint.setColor(pressed ? 0xAAFFA726 : (a << 24) | 0x66000000);
                } else if (RenvorioFcPadLayout.isJoy(i)) {
                    paint.setColor(pressed ? 0x994CAF50 : (a << 24) | 0x1B5E20);
                } else if (RenvorioFcPadLayout.isTurbo(i)) {
                    paint.setColor(pressed ? 0xAAEC407A : (a << 24) | 0x1A237E);
                } else {
                    // An idle plain button is black at the layout alpha. A and B only reach this
                    // branch when pressed, so they always get the pressed blue here.
                    paint.setColor(abRing ? 0xAA42A5F5 : ((pressed ? 0xAA42A5F5 : (a << 24))));
                }
                canvas.drawOval(hit[i], paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(editMode && i == editFocus ? 4f : 2f);
                paint.setColor(0x88FFFFFF);
                canvas.drawOval(hit[i], paint);
            }
            // The knob's radius is 38% of the base radius, and its center moves by joyKnob × (r −
            // stickR), so it stays inside the base. With r 117, the knob radius is 44.5 and full
            // deflection moves it 72.5 px.
            if (RenvorioFcPadLayout.isJoy(i)) {
                float cx = hit[i].centerX();
                float cy = hit[i].centerY();
                float r = hit[i].width() * 0.5f;
                float stickR = r * 0.38f;
                float tx = cx + joyKnobX * (r - stickR);
                float ty = cy + joyKnobY * (r - stickR);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xDDFFFFFF);
                canvas.drawCircle(tx, ty, stickR, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f);
                paint.setColor(0x55FFFFFF);
                canvas.drawCircle(cx, cy, r * 0.72f, paint);
            }
            // The joystick's label is shown only in edit mode.
            if (!RenvorioFcPadLayout.isJoy(i) || editMode) {
                canvas.drawText(
                    RenvorioFcPadLayout.labelFor(getContext(), i),
                    hit[i].centerX(),
                    hit[i].centerY() - (text.ascent() + text.descent()) / 2f,
                    text);
            }
            if (editMode && i == editFocus) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5f);
                paint.setColor(0xFFFFEB3B);
                RectF sel = new RectF(hit[i]);
                sel.inset(-6, -6);
                canvas.drawOval(sel, paint);
            }
        }

        // Draws a label bubble above the focused button. If that would fall within 4% of the
        // shorter side from the top, the bubble goes below the button instead.
        if (editMode && editFocus >= 0 && editFocus < COUNT
            && layout.visible[editFocus] && hit[editFocus].width() > 0) {
            String label = RenvorioFcPadLayout.labelFor(getContext(), editFocus);
            float cx = hit[editFocus].centerX();
            float topY = hit[editFocus].top - Math.min(getWidth(), getHeight()) * 0.020f;
            if (topY < Math.min(getWidth(), getHeight()) * 0.040f) {
                topY = hit[editFocus].bottom + Math.min(getWidth(), getHeight()) * 0.035f;
            }
            float pad = Math.min(getWidth(), getHeight()) * 0.012f;
            text.setTextSize(Math.min(getWidth(), getHeight()) * 0.032f);
            float tw = text.measureText(label) + pad * 2;
            float th = text.getTextSize() + pad;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xCC000000);
            canvas.drawRoundRect(cx - tw / 2, topY - th, cx + tw / 2, topY + pad * 0.4f, 10, 10, paint);
            text.setColor(0xFFFFF59D);
            canvas.drawText(label, cx, topY - (text.ascent() + text.descent()) / 2f - pad * 0.3f, text);
            // Restores the normal label color after the bubble has been drawn.
            text.setColor(0xEEFFFFFF);
        }
    }

    /**
     * In edit mode the scale detector sees every event first. While pinching, or while more than
     * one finger is down, events are consumed without dragging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editMode) {
            scaleDetector.onTouchEvent(event);
            if (scaling || event.getPointerCount() > 1) {
                return true;
            }
            return handleEdit(event);
        }
        return handlePlay(event);
    }

    /**
     * Touch-down selects the first button, in index order, whose rect holds the point, so lower
     * indices win where buttons overlap. Later moves drag that button.
     */
    private boolean handleEdit(MotionEvent event) {
        int act = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (act == MotionEvent.ACTION_DOWN) {
            dragIndex = -1;
            for (int i = 0; i < COUNT; i++) {
                if (hit[i].width() <= 0 || !hit[i].contains(x, y)) {
                    continue;
                }
                dragIndex = i;
                setEditFocus(i);
                dragOffX = x - hit[i].centerX();
                dragOffY = y - hit[i].centerY();
                break;
            }
            invalidate();
            return true;
        }
        if (act == MotionEvent.ACTION_MOVE && dragIndex >= 0 && !scaling) {
            // Converts to a fraction of the view size and clamps to 0.04–0.96 horizontally and
            // 0.12–0.96 vertically. With width 1000, x 500 and offset 20, nx is 0.48.
            float nx = (x - dragOffX) / Math.max(1, getWidth());
            float ny = (y - dragOffY) / Math.max(1, getHeight());
            nx = Math.max(0.04f, Math.min(0.96f, nx));
            ny = Math.max(0.12f, Math.min(0.96f, ny));
            layout.cx[dragIndex] = nx;
            layout.cy[dragIndex] = ny;
            layout.visible[dragIndex] = true;
            layoutButtons();
            invalidate();
            return true;
        }
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            dragIndex = -1;
            notifyFocus();
            return true;
        }
        return true;
    }

    /**
     * Works in two phases. First it tracks the joystick finger by id. Then it rebuilds the full
     * set of touched buttons from the remaining pointers and diffs it against active to send
     * presses and releases.
     */
    private boolean handlePlay(MotionEvent event) {
        int act = event.getActionMasked();
        int pointerIndex = event.getActionIndex();

        if (layout.visible[IDX_JOY]) {
            if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_POINTER_DOWN) {
                float px = event.getX(pointerIndex);
                float py = event.getY(pointerIndex);
                // A new finger claims the stick only when the stick is free and the finger lands
                // inside it.
                if (joyPointer < 0 && hit[IDX_JOY].contains(px, py)) {
                    joyPointer = event.getPointerId(pointerIndex);
                    active[IDX_JOY] = 1;
                    updateJoy(px, py);
                    invalidate();
                    return true;
                }
            }
            if (joyPointer >= 0) {
                int ji = event.findPointerIndex(joyPointer);
                if (act == MotionEvent.ACTION_MOVE && ji >= 0) {
                    updateJoy(event.getX(ji), event.getY(ji));
                    invalidate();
                    // Other fingers on buttons are updated below.
                    if (event.getPointerCount() == 1) {
                        // With only the joystick finger down, there are no buttons to recompute.
                        // With more fingers, control falls through so their buttons update in the
                        // same event.
                        return true;
                    }
                }
                if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP
                    || act == MotionEvent.ACTION_CANCEL) {
                    // The joystick is released on a full up or cancel, or when the pointer being
                    // lifted is the joystick's own.
                    boolean thisJoyUp = ji >= 0 && event.getPointerId(pointerIndex) == joyPointer;
                    if (act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_UP || thisJoyUp) {
                        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL
                            || event.getPointerId(pointerIndex) == joyPointer) {
                            releaseJoy();
                            invalidate();
                            // On a full release, continue so the other buttons are released too
                            if (act != MotionEvent.ACTION_UP && act != MotionEvent.ACTION_CANCEL) {
                                // When only the joystick finger lifts, the other fingers have not
                                // changed, so the button pass is skipped.
                                return true;
                            }
                        }
                    }
                }
            }
        }

        int n = event.getPointerCount();
        // held is rebuilt for every event. On UP or CANCEL it stays all false, so every held
        // button is released.
        boolean[] held = new boolean[COUNT];
        boolean release = act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL;
        if (!release) {
            for (int i = 0; i < n; i++) {
                // On POINTER_UP the lifting finger is still reported in the event, so it is
                // skipped here to release its button.
                if (act == MotionEvent.ACTION_POINTER_UP && i == pointerIndex) {
                    continue;
                }
                // The joystick finger is ignored, so dragging the stick across a button does not
                // press it. A finger over overlapping buttons presses all of them, and sliding
                // between buttons releases the old one and presses the new one.
                if (event.getPointerId(i) == joyPointer) {
                    continue;
                }
                float px = event.getX(i);
                float py = event.getY(i);
                for (int k = 0; k < COUNT; k++) {
                    if (!layout.visible[k] || RenvorioFcPadLayout.isJoy(k)) {
                        continue;
                    }
                    if (hit[k].contains(px, py)) {
                        held[k] = true;
                    }
                }
            }
        }

        for (int k = 0; k < COUNT; k++) {
            if (RenvorioFcPadLayout.isJoy(k)) {
                continue;
            }
            // On a new press, menu opens once with no key sent, a turbo button starts repeating,
            // and any other button sends its mapped key down.
            if (held[k] && active[k] == 0) {
                active[k] = 1;
                if (k == IDX_MENU) {
                    if (host != null) {
                        host.openMenu();
                    }
                } else if (RenvorioFcPadLayout.isTurbo(k)) {
                    startTurbo(k);
                } else if (host != null) {
                    host.sendKey(KeyEvent.ACTION_DOWN, keyCodeFor(k));
                }
            } else if (!held[k] && active[k] != 0) {
                active[k] = 0;
                if (RenvorioFcPadLayout.isTurbo(k)) {
                    stopTurbo(k);
                } else if (k != IDX_MENU && host != null) {
                    host.sendKey(KeyEvent.ACTION_UP, keyCodeFor(k));
                }
            }
        }

        invalidate();
        return true;
    }

    /**
     * Normalizes the finger offset by the stick radius, clamps it to the unit circle and applies a
     * 0.12 dead zone. With radius 100, a touch 150 px to the right gives dx 1.5, clamped to 1; a
     * touch 10 px away gives 0.1, which is zeroed.
     */
    private void updateJoy(float px, float py) {
        RectF r = hit[IDX_JOY];
        float cx = r.centerX();
        float cy = r.centerY();
        float maxR = Math.max(1f, r.width() * 0.5f);
        float dx = (px - cx) / maxR;
        float dy = (py - cy) / maxR;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len > 1f) {
            dx /= len;
            dy /= len;
            len = 1f;
        }
        float dead = 0.12f;
        if (len < dead) {
            dx = 0f;
            dy = 0f;
        }
        joyKnobX = dx;
        joyKnobY = dy;
        if (host != null) {
            host.sendMotion(1, dx, dy);
            host.sendMotion(0, dx, dy);
            // The d-pad emulation runs only when a host exists.
            applyJoyKeys(dx, dy);
        }
    }

    /**
     * Each axis counts as pressed beyond 0.35, so a diagonal can hold two directions. The offset
     * (0.5, −0.5) holds up and right. The flags are updated after comparing, so each change
     * produces exactly one down or up.
     */
    private void applyJoyKeys(float dx, float dy) {
        float t = 0.35f;
        boolean nUp = dy < -t;
        boolean nDown = dy > t;
        boolean nLeft = dx < -t;
        boolean nRight = dx > t;
        if (nUp != joyUp) {
            edgeKey(nUp, joyUp, KeyEvent.KEYCODE_DPAD_UP);
        }
        if (nDown != joyDown) {
            edgeKey(nDown, joyDown, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        if (nLeft != joyLeft) {
            edgeKey(nLeft, joyLeft, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        if (nRight != joyRight) {
            edgeKey(nRight, joyRight, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        joyUp = nUp;
        joyDown = nDown;
        joyLeft = nLeft;
        joyRight = nRight;
    }

    /**
     * Sends down only on a rising edge and up only on a falling edge; a repeat of the same state
     * sends nothing.
     */
    private void edgeKey(boolean down, boolean wasDown, int code) {
        if (host == null) {
            return;
        }
        if (down && !wasDown) {
            host.sendKey(KeyEvent.ACTION_DOWN, code);
        }
        if (!down && wasDown) {
            host.sendKey(KeyEvent.ACTION_UP, code);
        }
    }

    private void releaseJoy() {
        // If the stick is already neutral, returns early, which avoids sending repeated zero
        // motion events.
        if (joyPointer < 0 && !joyUp && !joyDown && !joyLeft && !joyRight
            && joyKnobX == 0 && joyKnobY == 0) {
            return;
        }
        joyPointer = -1;
        active[IDX_JOY] = 0;
        joyKnobX = 0;
        joyKnobY = 0;
        if (host != null) {
            host.sendMotion(1, 0, 0);
            host.sendMotion(0, 0, 0);
        }
        // Must run before the flags are cleared, because it compares the new all-false state with
        // the old flags to send up for each held direction.
        applyJoyKeys(0, 0);
        joyUp = joyDown = joyLeft = joyRight = false;
    }

    /**
     * AA and BB map to plain A and B. Any index without its own case, including combos, falls back
     * to A.
     */
    private int keyCodeFor(int key) {
        switch (key) {
            case IDX_UP:
                return KeyEvent.KEYCODE_DPAD_UP;
            case IDX_DOWN:
                return KeyEvent.KEYCODE_DPAD_DOWN;
            case IDX_LEFT:
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case IDX_RIGHT:
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            case IDX_A:
            case IDX_AA:
                return KeyEvent.KEYCODE_BUTTON_A;
            case IDX_B:
            case IDX_BB:
                return KeyEvent.KEYCODE_BUTTON_B;
            case IDX_SELECT:
                return KeyEvent.KEYCODE_BUTTON_SELECT;
            case IDX_START:
                return KeyEvent.KEYCODE_BUTTON_START;
            default:
                return KeyEvent.KEYCODE_BUTTON_A;
        }
    }

    /**
     * AB and AABB both send A and then B with the same action. Custom combos reload their mask on
     * every call, so a mask saved in the dialog applies on the next tick.
     */
    private void fireTurbo(int id, int action) {
        if (host == null) {
            return;
        }
        if (id == IDX_AA) {
            host.sendKey(action, KeyEvent.KEYCODE_BUTTON_A);
        } else if (id == IDX_BB) {
            host.sendKey(action, KeyEvent.KEYCODE_BUTTON_B);
        } else if (id == IDX_AB || id == IDX_AABB) {
            host.sendKey(action, KeyEvent.KEYCODE_BUTTON_A);
            host.sendKey(action, KeyEvent.KEYCODE_BUTTON_B);
        } else if (RenvorioFcPadLayout.isCustomCombo(id)) {
            fireComboMask(RenvorioFcPadLayout.loadComboMask(getContext(), id), action);
        }
    }

    /**
     * Sends each selected key in a fixed order: A, B, select, start, up, down, left, right. An
     * empty mask sends nothing.
     */
    private void fireComboMask(int mask, int action) {
        if (host == null || mask == 0) {
            return;
        }
        if ((mask & MASK_A) != 0) {
            host.sendKey(action, KeyEvent.KEYCODE_BUTTON_A);
        }
        if ((mask & MASK_B) != 0) {
            host.sendKey(action, KeyEvent.KEYCODE_BUTTON_B);
        }
        if ((mask & MASK_SELECT) != 0) {
            host.sendKey(action, KeyEvent.KEYCODE_BUTTON_SELECT);
        }
        if ((mask & MASK_START) != 0) {
            host.sendKey(action, KeyEvent.KEYCODE_BUTTON_START);
        }
        if ((mask & MASK_UP) != 0) {
            host.sendKey(action, KeyEvent.KEYCODE_DPAD_UP);
        }
        if ((mask & MASK_DOWN) != 0) {
            host.sendKey(action, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        if ((mask & MASK_LEFT) != 0) {
            host.sendKey(action, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        if ((mask & MASK_RIGHT) != 0) {
            host.sendKey(action, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
    }

    /**
     * Sends down at once so the press registers without waiting a tick. Removing the pending tick
     * before posting keeps a single tick chain running; pressing a second turbo button therefore
     * restarts the shared timer for all of them.
     */
    private void startTurbo(int id) {
        turboOn[id] = true;
        turboPhase[id] = false;
        fireTurbo(id, KeyEvent.ACTION_DOWN);
        turboPhase[id] = true;
        turboHandler.removeCallbacks(turboTick);
        long p = RenvorioFcPadLayout.loadTurboMs(getContext());
        if (p <= 0L) {
            p = TURBO_PERIOD_MS;
        }
        turboHandler.postDelayed(turboTick, p);
    }

    /**
     * Sends up if the keys are currently down, so nothing stays pressed. The timer is cancelled
     * only when no turbo button remains on.
     */
    private void stopTurbo(int id) {
        turboOn[id] = false;
        if (turboPhase[id]) {
            fireTurbo(id, KeyEvent.ACTION_UP);
            turboPhase[id] = false;
        }
        boolean any = false;
        for (boolean b : turboOn) {
            if (b) {
                any = true;
                break;
            }
        }
        if (!any) {
            turboHandler.removeCallbacks(turboTick);
        }
    }

    /**
     * Also catches turbo entries that are off but whose phase is still down, and sends their up
     * before cancelling the timer.
     */
    private void stopAllTurbos() {
        for (int i = 0; i < COUNT; i++) {
            if (!turboOn[i] && !(RenvorioFcPadLayout.isTurbo(i) && turboPhase[i])) {
                continue;
            }
            turboOn[i] = false;
            if (turboPhase[i]) {
                fireTurbo(i, KeyEvent.ACTION_UP);
                turboPhase[i] = false;
            }
        }
        turboHandler.removeCallbacks(turboTick);
    }
}

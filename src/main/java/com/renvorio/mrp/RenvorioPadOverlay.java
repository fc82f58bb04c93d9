/*
 * Draws a full-screen layer of on-screen buttons, sticks and direction pads over a host activity
 * and turns touches on them into key presses for the host. Each button keeps its position and size
 * as percentages, and layoutButtons turns those into pixel rects that both drawing and hit testing
 * read. In normal mode each pointer id is recorded in one of two maps, so whatever it pressed on
 * down is released once, on its own up or on a cancel. In edit mode touches select and drag
 * buttons instead, and the edit listener is told so the caller can save the layout, which
 * round-trips through applyLayout and toLayoutJson. inject sends events through reflection, either
 * to the host's emulator object or, for JAR hosts, to the current display after remapping the key
 * code.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RenvorioPad 虚拟按键浮层 —— 可编辑的多指触控十字键 / 摇杆 + 功能键。
 *
 * <p>布局以 JSON 导入/导出，编辑模式下可拖拽移动、增删按钮；透明度可调。</p>
 *
 * <p>交互：默认模式多指按住/松开按钮 → 向宿主注入按键；
 * 编辑模式 → 拖拽移动定位。</p>
 */
public final class RenvorioPadOverlay extends View {

    /** 稳定 View id：用于查找、复用和移除浮层。 */
    public static final int VIEW_ID = 0x4C455850;

    /** 编辑模式变更回调（用于自动保存）。 */
    public interface OnEditListener { void onChanged(); }

    /** 运行时按钮实例（正规化坐标 + 动作）。 */
    static final class Btn {
        /**
         * Key into RenvorioPadKeys; only id, position and size are exported, so label, key code
         * and flags are rebuilt from the key definition whenever a layout is applied.
         */
        String id;
        String label;
        int keyCode;
        boolean dpad;
        boolean stick;
        float xPct; // 中心 X 百分比 (0-100)
        float yPct; // 中心 Y 百分比 (0-100)
        float sizePct; // 直径百分比（相对于 min(w,h)）
        /**
         * Pixel bounds written only by layoutButtons; until the view has a non-zero size it stays
         * empty, so the button can neither be hit nor seen.
         */
        final RectF rect = new RectF();
        /**
         * True while some pointer holds this stick or pad, or holds this button's key code; hitUp
         * recomputes it for every button.
         */
        boolean pressed;
        int stickDir = -1; // 摇杆当前方向 0=上 1=下 2=左 3=右 -1=中立
    }

    /**
     * When the activity has been collected, inject returns without sending anything.
     */
    private final WeakReference<Activity> host;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Btn> buttons = new ArrayList<Btn>();
    /**
     * Pointer id to the key code sent on down, so the matching up sends the same code even if the
     * finger left the button or the button was removed.
     */
    private final Map<Integer, Integer> pointerKeys = new HashMap<Integer, Integer>();
    /**
     * Pointer id to the stick or pad it landed on; later moves of that pointer keep steering that
     * button even outside its rect.
     */
    private final Map<Integer, Btn> pointerSticks = new HashMap<Integer, Btn>();
    /**
     * Alpha byte shifted into the top eight bits of the idle fill colour.
     */
    private int opacity = 180; // 0-255

    private boolean editMode;
    private OnEditListener editListener;
    /**
     * Set only between an edit-mode down on a button and the following up or cancel.
     */
    private Btn dragBtn;
    private Btn selectedBtn;
    /**
     * Offset from the button centre to the grab point, so dragging does not snap the centre under
     * the finger.
     */
    private float dragOffX, dragOffY;

    public RenvorioPadOverlay(Activity activity) {
        super(activity);
        this.host = new WeakReference<Activity>(activity);
        this.setId(VIEW_ID);
        this.setClickable(false);
        this.setFocusable(false);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setShadowLayer(2.0f, 0, 1.0f, 0x88000000);
    }

    // ---- 编辑模式 ----

    public void setEditMode(boolean on) {
        editMode = on;
        invalidate();
    }

    public void setOnEditListener(OnEditListener l) {
        editListener = l;
    }

    public void setOpacity(int alpha) {
        // Clamped to 40..255: setOpacity(0) gives 40 and setOpacity(300) gives 255, so the idle
        // fill never becomes fully transparent.
        opacity = Math.max(40, Math.min(255, alpha));
        invalidate();
    }

    // ---- 布局应用/导出 ----

    /** 从 JSONObject 应用布局（缺失/无效时清空）。 */
    public void applyLayout(JSONObject layout) {
        // Cleared first, so a null layout or one without a buttons array leaves an empty pad
        // rather than the previous buttons.
        buttons.clear();
        if (layout == null) { invalidate(); return; }
        JSONArray arr = layout.optJSONArray("buttons");
        if (arr == null) { invalidate(); return; }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject jb = arr.optJSONObject(i);
            if (jb == null) continue;
            String id = jb.optString("id", "");
            // Entries with an unknown id are skipped without error.
            RenvorioPadKeys.Def def = RenvorioPadKeys.byId(id);
            if (def == null) continue;
            Btn b = new Btn();
            b.id = id;
            b.label = def.label;
            b.keyCode = def.keyCode;
            b.dpad = def.dpad;
            b.stick = def.stick;
            // Missing coordinates centre the button at 50%, and a missing size gives 12% of the
            // shorter side.
            b.xPct = (float) jb.optDouble("x", 50);
            b.yPct = (float) jb.optDouble("y", 50);
            b.sizePct = (float) jb.optDouble("size", 12);
            buttons.add(b);
        }
        // If the view is not sized yet this returns early and onSizeChanged computes the rects
        // later.
        layoutButtons(getWidth(), getHeight());
        invalidate();
    }

    /** 导出当前布局为 JSONObject。 */
    public JSONObject toLayoutJson(String name) {
        try {
            JSONObject root = new JSONObject();
            root.put("name", name != null ? name : "自定义");
            JSONArray arr = new JSONArray();
            for (int i = 0; i < buttons.size(); i++) {
                Btn b = buttons.get(i);
                JSONObject jb = new JSONObject();
                jb.put("id", b.id);
                // Rounds to one decimal: 33.333 becomes 333.33, rounds to 333, and is written as
                // 33.3.
                jb.put("x", Math.round(b.xPct * 10f) / 10.0);
                jb.put("y", Math.round(b.yPct * 10f) / 10.0);
                jb.put("size", Math.round(b.sizePct * 10f) / 10.0);
                arr.put(jb);
            }
            root.put("buttons", arr);
            return root;
        } catch (Exception e) {
            // An empty object has no buttons array, so feeding it back to applyLayout yields an
            // empty pad.
            return new JSONObject();
        }
    }

    // ---- 编辑模式取用 ----

    public List<Btn> getButtons() { return buttons; }
    public Btn getSelected() { return selectedBtn; }
    /** 公开版 layoutButtons（增删或修改按钮后重算并重绘）。 */
    public void layoutButtonsPublic() { layoutButtons(getWidth(), getHeight()); invalidate(); }

    /** 编辑模式：添加按钮（按 RenvorioPadKeys id）到画布中心。 */
    public void addButton(String id) {
        RenvorioPadKeys.Def def = RenvorioPadKeys.byId(id);
        if (def == null) return;
        Btn b = new Btn();
        b.id = id;
        // Unlike applyLayout, an empty label falls back to the key id here.
        b.label = def.label.length() > 0 ? def.label : def.id;
        b.keyCode = def.keyCode;
        b.dpad = def.dpad;
        b.stick = def.stick;
        b.xPct = 50;
        b.yPct = 50;
        // Sticks start at 28% of the shorter side, other buttons at 13%.
        b.sizePct = def.stick ? 28f : 13f;
        buttons.add(b);
        layoutButtons(getWidth(), getHeight());
        invalidate();
        if (editListener != null) editListener.onChanged();
    }

    /** 编辑模式：删除按钮。 */
    public void removeButton(Btn b) {
        // Any pointer still holding this button keeps its map entry, so its up still releases the
        // key or direction.
        buttons.remove(b);
        layoutButtons(getWidth(), getHeight());
        invalidate();
        if (editListener != null) editListener.onChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        layoutButtons(w, h);
    }

    /** 按百分比定位按钮（编辑中由拖拽更新百分比，此处换算像素）。 */
    private void layoutButtons(int w, int h) {
        // A zero size would collapse every rect, so the rects are left as they are until a real
        // size arrives.
        if (w <= 0 || h <= 0) return;
        // Sizes use the shorter side so buttons stay square: on 1080x2400, size 12 gives 129.6 px,
        // and x 50 puts the centre at 540.
        float base = Math.min(w, h);
        for (int i = 0; i < buttons.size(); i++) {
            Btn b = buttons.get(i);
            float size = base * (b.sizePct / 100f);
            float cx = w * (b.xPct / 100f);
            float cy = h * (b.yPct / 100f);
            b.rect.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < buttons.size(); i++) {
            drawBtn(canvas, buttons.get(i));
        }
    }

    private void drawBtn(Canvas c, Btn b) {
        // Pressed buttons use a fixed fill and idle ones apply the opacity alpha; edit mode
        // overrides both.
        int fillA = b.pressed ? 0xCC1E88E5 : (opacity << 24) | 0x0A3A66;
        if (editMode) fillA = 0xBB1565C0;
        // 底
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillA);
        // Corner radius is 22% of the shorter side of the rect.
        float r = Math.min(b.rect.width(), b.rect.height()) * 0.22f;
        c.drawRoundRect(b.rect, r, r, paint);
        // 描边（编辑模式高亮选中）
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, b.rect.width() * 0.03f));
        boolean sel = editMode && b == selectedBtn;
        paint.setColor(sel ? 0xFFFFEE58 : (b.pressed ? Color.WHITE : 0xCC4FC3F7));
        // The selected button gets a thicker stroke, at least 3 px.
        if (sel) paint.setStrokeWidth(Math.max(3.0f, b.rect.width() * 0.05f));
        c.drawRoundRect(b.rect, r, r, paint);
        // 方向键 / 摇杆：画圈 + 当前方向指示
        if (b.dpad || b.stick) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0x88FFFFFF);
            float cx = b.rect.centerX(), cy = b.rect.centerY();
            // Ring radius is 18% of the width; the knob is moved by that radius toward the current
            // direction.
            float rr = b.rect.width() * 0.18f;
            c.drawCircle(cx, cy, rr, paint);
            if (b.stick && b.stickDir >= 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xEE69F0AE);
                float dx = 0, dy = 0;
                if (b.stickDir == 0) dy = -rr; else if (b.stickDir == 1) dy = rr;
                else if (b.stickDir == 2) dx = -rr; else if (b.stickDir == 3) dx = rr;
                c.drawCircle(cx + dx, cy + dy, rr * 0.55f, paint);
            }
            textPaint.setTextSize(b.rect.height() * 0.18f);
            String tag = b.stick ? "摇杆" : "十字";
            c.drawText(tag, cx, cy + textPaint.getTextSize() * 0.35f, textPaint);
        } else {
            // 标签
            textPaint.setTextSize(b.rect.height() * 0.38f);
            c.drawText(b.label, b.rect.centerX(), b.rect.centerY() + textPaint.getTextSize() * 0.35f, textPaint);
        }
    }

    /** 触控分派：运行模式走多指按键/方向键；编辑模式走拖拽/选择。 */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Index and id of the pointer that changed; for ACTION_MOVE this is index 0, so moves are
        // handled by the loop over all pointers.
        int action = ev.getActionMasked();
        int idx = ev.getActionIndex();
        int pid = ev.getPointerId(idx);
        float x = ev.getX(idx), y = ev.getY(idx);

        // Edit mode consumes every touch, so nothing is injected while editing.
        if (editMode) return handleEdit(action, pid, x, y);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Returning false on a miss with no fingers held lets the touch reach the views
                // below.
                if (hitBtn(x, y) != null) {
                    hitDown(pid, x, y);
                    invalidate();
                    return true;
                }
                // 未命中按钮：仍有手指按住时继续消费事件
                return !pointerKeys.isEmpty() || !pointerSticks.isEmpty();
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Only pointers recorded in a map release anything, so an up from a finger that
                // started off the buttons sends no key.
                boolean had = pointerKeys.containsKey(pid) || pointerSticks.containsKey(pid);
                if (had) hitUp(pid);
                // A cancelled gesture ends every finger, not only the one at the action index.
                if (action == MotionEvent.ACTION_CANCEL) {
                    // Copies of the key sets are iterated because hitUp removes entries from the
                    // maps.
                    for (Integer p : new ArrayList<Integer>(pointerKeys.keySet())) hitUp(p);
                    for (Integer p : new ArrayList<Integer>(pointerSticks.keySet())) hitUp(p);
                }
                invalidate();
                if (had) return true;
                if (pointerKeys.isEmpty() && pointerSticks.isEmpty()) return false;
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // Moves only steer sticks and pads; a finger on a plain key does not slide onto
                // neighbouring keys.
                if (pointerKeys.isEmpty() && pointerSticks.isEmpty()) return false;
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    int p = ev.getPointerId(i);
                    Btn sb = pointerSticks.get(p);
                    if (sb != null) updateStick(sb, ev.getX(i), ev.getY(i));
                }
                invalidate();
                return true;
            default: break;
        }
        return false;
    }

    /** 编辑模式触控：拖拽移动落点按钮；点击选择。 */
    private boolean handleEdit(int action, int pid, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down on empty space clears both the drag target and the selection.
                dragBtn = hitBtn(x, y);
                selectedBtn = dragBtn;
                if (dragBtn != null) {
                    dragOffX = x - dragBtn.rect.centerX();
                    dragOffY = y - dragBtn.rect.centerY();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragBtn != null) {
                    int w = getWidth(), h = getHeight();
                    if (w > 0 && h > 0) {
                        // Example: grabbed 10 px right of centre, finger at 510 on a 1000 px width
                        // gives a centre of 500, stored as 50%.
                        float nx = x - dragOffX, ny = y - dragOffY;
                        dragBtn.xPct = clampPct(nx * 100f / w);
                        dragBtn.yPct = clampPct(ny * 100f / h);
                        layoutButtons(w, h);
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener fires after any drag that started on a button, even one that did
                // not move.
                if (dragBtn != null && editListener != null) editListener.onChanged();
                dragBtn = null;
                return true;
            default:
                return true;
        }
    }

    private static float clampPct(float p) {
        // Keeps centres within 2..98% so a dragged button cannot be lost off the edge.
        return Math.max(2f, Math.min(98f, p));
    }

    private Btn hitBtn(float x, float y) {
        // Searched from the end, so the button drawn last, on top, wins where buttons overlap.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            if (buttons.get(i).rect.contains(x, y)) return buttons.get(i);
        }
        return null;
    }

    private void hitDown(int pid, float x, float y) {
        Btn b = hitBtn(x, y);
        if (b == null) return;
        b.pressed = true;
        if (b.stick || b.dpad) {
            pointerSticks.put(pid, b);
            // A stick or pad sends its first direction straight from the touch point; a touch
            // inside the dead zone sends nothing yet.
            updateStick(b, x, y);
        } else {
            pointerKeys.put(pid, b.keyCode);
            inject(KeyEvent.ACTION_DOWN, b.keyCode);
        }
    }

    private void hitUp(int pid) {
        Integer kc = pointerKeys.remove(pid);
        if (kc != null) inject(KeyEvent.ACTION_UP, kc);
        Btn stick = pointerSticks.remove(pid);
        if (stick != null) {
            releaseStick(stick);
            stick.pressed = false;
        }
        // A plain key stays pressed while any pointer holds its key code, so two buttons that
        // share a code show pressed together.
        for (int i = 0; i < buttons.size(); i++) {
            Btn b = buttons.get(i);
            if (!pointerKeys.containsValue(b.keyCode) && !pointerSticks.containsValue(b)) {
                b.pressed = false;
            }
        }
    }

    private void updateStick(Btn stick, float x, float y) {
        float cx = stick.rect.centerX(), cy = stick.rect.centerY();
        float dx = x - cx, dy = y - cy;
        // Dead zone is 12% of the width: on a 100 px stick it is 12 px, so dx 30, dy -20 picks
        // right (3) and dx 5, dy 8 stays neutral.
        float dead = stick.rect.width() * 0.12f;
        int dir = -1;
        if (Math.abs(dx) > dead || Math.abs(dy) > dead) {
            if (Math.abs(dx) > Math.abs(dy)) {
                dir = dx < 0 ? 2 : 3; // 左 / 右
            } else {
                dir = dy < 0 ? 0 : 1; // 上 / 下
            }
        }
        // Moves within the same direction send nothing, so the host gets no repeated downs.
        if (dir == stick.stickDir) return;
        // The old direction is released before the new one is pressed, so one stick never holds
        // two directions at once.
        releaseStick(stick);
        stick.stickDir = dir;
        // MRP 方向键码：12=上 13=下 14=左 15=右
        if (dir == 0) inject(KeyEvent.ACTION_DOWN, 12);
        else if (dir == 1) inject(KeyEvent.ACTION_DOWN, 13);
        else if (dir == 2) inject(KeyEvent.ACTION_DOWN, 14);
        else if (dir == 3) inject(KeyEvent.ACTION_DOWN, 15);
        invalidate();
    }

    private void releaseStick(Btn stick) {
        if (stick.stickDir == 0) inject(KeyEvent.ACTION_UP, 12);
        else if (stick.stickDir == 1) inject(KeyEvent.ACTION_UP, 13);
        else if (stick.stickDir == 2) inject(KeyEvent.ACTION_UP, 14);
        else if (stick.stickDir == 3) inject(KeyEvent.ACTION_UP, 15);
        // Resetting to neutral lets the next updateStick send a down even for the same direction.
        stick.stickDir = -1;
    }

    /**
     * 注入按键。JAR 宿主时把 MRP keycode 映射为 J2ME 键码后投递；
     * 否则通过反射调用宿主 emulator 字段的 postMrpEvent(action, keyCode, 0)。
     * 任何反射失败均静默忽略。
     */
    private void inject(int action, int mrpKeyCode) {
        Activity a = host.get();
        if (a == null) return;
        try {
            // JAR hosts get every code after remapping, including negative ones; the emulator path
            // below drops negative codes.
            if (RenvorioFloatMenuHelper.isJarHost(a)) {
                // J2ME 宿主：MRP keycode → J2ME keyCode 本地映射投递。
                injectJar(a, action, mapMrpToJ2me(mrpKeyCode));
                return;
            }
            if (mrpKeyCode < 0) return; // 负键码不投递
            // getDeclaredField looks only at the activity's own class, not its superclasses;
            // getMethod below finds inherited public methods too.
            Field f = a.getClass().getDeclaredField("emulator");
            f.setAccessible(true);
            Object em = f.get(a);
            if (em == null) return;
            Method m = em.getClass().getMethod("postMrpEvent", int.class,
                    int.class, int.class);
            m.invoke(em, action, mrpKeyCode, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * MRP keycode → J2ME keyCode 本地映射，仅用于 JAR 宿主。
     * 四向 → -1..-4；20 → -5（FIRE）；17/24 → -6；18/25 → -7；
     * 10 → '*'；11 → '#'；数字键 0~9 → '0'~'9'；其余原样透传。
     */
    private static int mapMrpToJ2me(int mrp) {
        if (mrp == 12) return -1; // 上
        if (mrp == 13) return -2; // 下
        if (mrp == 14) return -3; // 左
        if (mrp == 15) return -4; // 右
        if (mrp == 20) return -5; // 确定
        if (mrp == 17 || mrp == 24) return -6;
        if (mrp == 18 || mrp == 25) return -7;
        if (mrp == 10) return '*';
        if (mrp == 11) return '#';
        // Digits become their character codes: 7 returns '7', which is 55.
        if (mrp >= 0 && mrp <= 9) return (mrp) + '0';
        // Codes with no mapping, negative ones included, pass through unchanged.
        return mrp;
    }

    private static void injectJar(Activity a, int action, int keyCode) {
        try {
            // Down and up are sent to the object returned by the host's getCurrent; when it
            // returns null the event is dropped.
            Method gc = a.getClass().getMethod("getCurrent");
            Object disp = gc.invoke(a);
            if (disp == null) return;
            if (action == KeyEvent.ACTION_DOWN) {
                Method m = disp.getClass().getMethod("postKeyPressed", int.class);
                m.invoke(disp, keyCode);
            } else {
                Method m = disp.getClass().getMethod("postKeyReleased", int.class);
                m.invoke(disp, keyCode);
            }
        } catch (Throwable t) {
            // Unlike inject, failures here are logged as a warning instead of ignored.
            Log.w("RenvorioPad", "injectJar: " + t.getMessage());
        }
    }

    /** 把浮层挂到宿主（已存在则取出并置顶）。 */
    public static RenvorioPadOverlay ensure(Activity activity) {
        // Looking up by the fixed id makes repeated calls return the existing layer instead of
        // stacking a new one.
        View v = activity.findViewById(VIEW_ID);
        if (v instanceof RenvorioPadOverlay) {
            v.bringToFront();
            return (RenvorioPadOverlay) v;
        }
        RenvorioPadOverlay p = new RenvorioPadOverlay(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added to the content root so it fills the activity's content area; the decor view is
        // used only when that root is missing.
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null) content.addView(p, lp);
        else ((ViewGroup) activity.getWindow().getDecorView()).addView(p, lp);
        return p;
    }

    public static void remove(Activity activity) {
        // Does nothing when the layer is not attached.
        View v = activity.findViewById(VIEW_ID);
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }
}

package com.ralnorio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ralnorio.R;
import com.ralnorio.core.Emulator;
import com.ralnorio.core.MrpScreen;
import com.ralnorio.core.Prefer;
import com.ralnorio.keyboard.multiTouchKeyMgr;
import com.ralnorio.ui.MenuDialog;
import com.renvorio.mrp.RenvorioFloatMenuHelper;

import java.util.ArrayList;

/**
 * Hosts the running MRP game: the engine's screen, the built-in keypad and the menu. Emulator
 * selects the game (startMrp / setRunMrp); this activity starts it and stops it when it goes.
 * The float menu reaches emulator, emulatorView, tmpChoice, monitorOpacity, monitorSpeed, runTool
 * and openToolBox by reflection.
 */
public class EmulatorActivity extends Activity {
    /** Menu entries: each label (a string id, as MenuDialog needs) runs the float-menu action of the same name. */
    private static final int[] MENU_LABELS = {R.string.switch_keypad, R.string.pad_opacity, R.string.filter_mode,
            R.string.scaling_mode, R.string.settings, R.string.scnshot, R.string.tools, R.string.foce_close};
    private static final String[] MENU_ACTIONS = {"switchKey", "padOpacity", "viewFilter",
            "viewZoom", "emuSet", "viewSave", "toolBox", "forceExit"};
    /** MRP codes of R.array.key_titles, in its order. */
    private static final int[] SPRITE_KEYS = {17, 18, 12, 13, 14, 15, 20, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    Emulator emulator;
    EmulatorView emulatorView;
    /** Last row picked in a float-menu choice (the filter). */
    int tmpChoice;
    private FrameLayout container;
    private boolean keypadLeft;
    private Vibrator vibrator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Key the key sprite keeps pressing, or -1. */
    private int spriteKey = -1;

    SeekBar.OnSeekBarChangeListener monitorOpacity = new SeekListener() {
        public void onProgressChanged(SeekBar s, int p, boolean user) {
            Prefer.keypadOpacity = p;
            try { multiTouchKeyMgr.getInstance().setMultiTouchKeyAlpha(p); } catch (RuntimeException ignored) {}
        }
    };
    SeekBar.OnSeekBarChangeListener monitorSpeed = new SeekListener() {
        public void onProgressChanged(SeekBar s, int p, boolean user) {
            Prefer.TimerSpeed = p;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Prefer.init(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_emulator);
        container = findViewById(R.id.contener);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        emulator = Emulator.getInstance();
        emulator.setEmulatorActivity(this);
        emulatorView = new EmulatorView(this, emulator.getScreen());
        container.addView(emulatorView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initKeypad();
        startGame();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        emulator.setEmulatorActivity(this);
        startGame();
    }

    private void startGame() {
        if (!emulator.isRunning()) emulator.start();
        if (!emulator.isRunning()) {
            Toast.makeText(this, "无法运行: " + emulator.getRunMrpFile(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void initKeypad() {
        keypadLeft = Prefer.dpadAtLeft;
        multiTouchKeyMgr.getInstance().init(this, container);
        monitorOpacity.onProgressChanged(null, Prefer.keypadOpacity, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        emulator.resume();
        if (keypadLeft != Prefer.dpadAtLeft) initKeypad();
        emulatorView.flush();
    }

    @Override
    protected void onPause() {
        super.onPause();
        emulator.pause();
        Prefer.getInstance().otherSave();
    }

    @Override
    protected void onDestroy() {
        spriteKey = -1;
        multiTouchKeyMgr.getInstance().releaseMultiTouchKey();
        emulator.detachActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            RenvorioFloatMenuHelper.openMenu(this);
            return true;
        }
        int k = mrpKey(keyCode);
        if (k < 0) return super.onKeyDown(keyCode, event);
        if (event.getRepeatCount() == 0) emulator.postMrpEvent(0, k, 0);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int k = mrpKey(keyCode);
        if (k < 0) return super.onKeyUp(keyCode, event);
        emulator.postMrpEvent(1, k, 0);
        return true;
    }

    /** Hardware key to MRP code: digits 0-9, * 10, # 11, up/down/left/right 12-15, centre 20. */
    private static int mrpKey(int kc) {
        if (kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9) return kc - KeyEvent.KEYCODE_0;
        switch (kc) {
            case KeyEvent.KEYCODE_STAR: return 10;
            case KeyEvent.KEYCODE_POUND: return 11;
            case KeyEvent.KEYCODE_DPAD_UP: return 12;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 13;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 14;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 15;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: return 20;
            default: return -1;
        }
    }

    private void showMenu() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int id : MENU_LABELS) ids.add(id);
        final MenuDialog dlg = new MenuDialog(this, ids);
        dlg.setOnMenuClickListener(new MenuDialog.MenuClickListener() {
            public void onClick(int id) {
                dlg.dismiss();
                for (int i = 0; i < MENU_LABELS.length; i++) {
                    if (MENU_LABELS[i] == id) RenvorioFloatMenuHelper.runMenuAction(EmulatorActivity.this, MENU_ACTIONS[i]);
                }
            }
        });
        dlg.show();
    }

    public void vibratorOn(int ms) {
        if (vibrator != null) vibrator.vibrate(ms);
    }

    /** Tool 0 is the key sprite: it keeps pressing one chosen key until run again. */
    void runTool(int which) {
        if (which != 0) return;
        if (spriteKey >= 0) {
            spriteKey = -1;
            Toast.makeText(this, "按键精灵已停止", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.key_sprite)
                .setItems(R.array.key_titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        spriteKey = SPRITE_KEYS[i];
                        pressSprite(spriteKey);
                    }
                }).show();
    }

    private void pressSprite(final int key) {
        if (spriteKey != key || !emulator.isRunning()) return;
        emulator.postMrpEvent(0, key, 0);
        handler.postDelayed(new Runnable() {
            public void run() {
                emulator.postMrpEvent(1, key, 0);
                handler.postDelayed(new Runnable() {
                    public void run() { pressSprite(key); }
                }, 220);
            }
        }, 80);
    }

    void openToolBox() {
        new AlertDialog.Builder(this).setTitle(R.string.tools)
                .setItems(new CharSequence[]{getString(R.string.key_sprite)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) { runTool(0); }
                }).show();
    }

    private abstract static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        public void onStartTrackingTouch(SeekBar s) {}
        public void onStopTrackingTouch(SeekBar s) {}
    }

    /** Draws the engine's framebuffer where MrpScreen's scale mode puts it. */
    public static class EmulatorView extends View {
        private final MrpScreen screen;
        private final Paint paint = new Paint();

        public EmulatorView(Context context, MrpScreen screen) {
            super(context);
            this.screen = screen;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            screen.setViewSize(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(screen.getBitmap(), null, screen.getDstRect(), paint);
        }

        /** Redraws with the current filter (3 = sharp pixels, the others smoothed) and scale mode. */
        public void flush() {
            paint.setFilterBitmap(Prefer.screenFilterMode != 3);
            screen.initScale();
            postInvalidate();
        }
    }
}

// Stand-in for the MRP VM's screen (its 240x320 framebuffer and how it is scaled into the view).
// Nothing is decoded: the framebuffer shows only the running game's name, from its MRP header.
package com.ralnorio.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class MrpScreen {
    private static final int WIDTH = 240, HEIGHT = 320;
    private static final String[] TAGS = {"proportional", "stretch", "original", "2x", "3x"};
    private static String scaleMode = TAGS[0];

    private final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Rect dst = new Rect();
    private int viewW, viewH;
    private File lastShot;

    MrpScreen() {
        bitmap.eraseColor(Color.WHITE);
    }

    /** One of proportional|stretch|original|2x|3x. */
    public static String getScaleModeTag() { return scaleMode; }

    /** An unknown tag falls back to proportional. */
    public static void parseScaleMode(String tag) {
        scaleMode = TAGS[0];
        for (String t : TAGS) if (t.equals(tag)) scaleMode = t;
    }

    public Bitmap getBitmap() { return bitmap; }

    /** Clears the framebuffer to white and writes the game's name across its middle. */
    void showTitle(String name) {
        bitmap.eraseColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(24);
        p.setTextAlign(Paint.Align.CENTER);
        new Canvas(bitmap).drawText(name, WIDTH / 2f, HEIGHT / 2f, p);
    }

    /** Where the framebuffer is drawn in the view, as computed by initScale. */
    public Rect getDstRect() { return dst; }

    public void setViewSize(int w, int h) {
        viewW = w;
        viewH = h;
        initScale();
    }

    /** Recomputes the target rect from the scale mode: centred horizontally, top aligned. */
    public void initScale() {
        int w, h;
        if ("stretch".equals(scaleMode)) { w = viewW; h = viewH; }
        else if ("original".equals(scaleMode)) { w = WIDTH; h = HEIGHT; }
        else if ("2x".equals(scaleMode)) { w = WIDTH * 2; h = HEIGHT * 2; }
        else if ("3x".equals(scaleMode)) { w = WIDTH * 3; h = HEIGHT * 3; }
        else {
            float s = Math.min(viewW / (float) WIDTH, viewH / (float) HEIGHT);
            w = Math.round(WIDTH * s);
            h = Math.round(HEIGHT * s);
        }
        int left = (viewW - w) / 2;
        dst.set(left, 0, left + w, h);
    }

    /** Saves the framebuffer as a PNG under EmuPath's root, in screenshot/. */
    public void screenShot(Context context) {
        String msg;
        try {
            File dir = new File(EmuPath.getInstance().getFullPath(), "screenshot");
            dir.mkdirs();
            File f = new File(dir, "mrp_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(f);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            lastShot = f;
            msg = "截图已保存: " + f.getAbsolutePath();
        } catch (Exception e) {
            msg = "截图失败: " + e.getMessage();
        }
        if (context != null) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public File getLastShot() { return lastShot; }
}

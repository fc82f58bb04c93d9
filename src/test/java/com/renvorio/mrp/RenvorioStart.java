/*
 * Drives the launcher under Robolectric with native graphics up to the hall, waits until its list
 * has loaded and every row's icon has a drawable, then prints the hall's visible texts and saves a
 * screenshot.
 */
package com.renvorio.mrp;

import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the launcher under Robolectric against the stand-in server, up to the hall;
 * prints what the hall shows and writes a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class RenvorioStart {
    @Test
    public void start() throws Exception {
        RenvorioHallActivity hall = Device.startToHall();
        assertNotNull("the hall did not open", hall);
        // Waits up to 15 s for loading to end with at least one game; the result is not asserted,
        // so a timeout still prints and screenshots what is there.
        Device.waitFor(() -> !hall.loading && !hall.games.isEmpty(), 15000);
        // Icons arrive after the list, so this second wait keeps the screenshot from catching
        // empty image slots.
        Device.waitFor(() -> iconsShown(hall.grid), 8000);
        System.out.println("==== " + hall.getClass().getSimpleName() + " ====");
        for (String t : Device.texts(hall.getWindow().getDecorView())) {
            System.out.println(t);
        }
        File png = Device.screenshot(hall, "renvorio-hall.png");
        System.out.println("==== screenshot: " + png.getAbsolutePath());
    }

    /**
     * True once every row whose first ImageView exists has a drawable; rows without an ImageView
     * are skipped, and an empty grid counts as shown.
     */
    private static boolean iconsShown(ViewGroup grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView icon = Device.first(grid.getChildAt(i), ImageView.class);
            if (icon != null && icon.getDrawable() == null) return false;
        }
        return true;
    }
}

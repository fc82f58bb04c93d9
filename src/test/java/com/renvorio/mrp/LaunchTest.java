/*
 * Follows app start under Robolectric. SplashActivity requests permissions and goes on to
 * RenvorioSplashActivity either way, with a toast only when they are denied. The remote splash
 * holds its image for a set time before the hall opens, and the hall's home list loads a first
 * page of 30, then the rest on scroll. Each test starts from Device.boot(), and assertNextStarted
 * consumes the next started intent to check its target class.
 */
package com.renvorio.mrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The start: permissions, the remote splash, the hall's home list. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        Device.boot();
    }

    @After
    public void tearDown() {
        Device.settle();
    }

    @Test
    public void splashAsksPermissionsThenOpensRemoteSplash() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.splash_mrp));
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // One request, code 1000, carries all four permissions.
        assertEquals(1000, req.requestCode);
        assertEquals(4, req.requestedPermissions.length);
        Device.answerPermissions(a, true);
        // Granting everything must show no toast at all.
        assertNull(ShadowToast.getLatestToast());
        assertNextStarted(a, RenvorioSplashActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void deniedPermissionShowsToastAndGoesOn() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Device.answerPermissions(a, false);
        // A denial toasts the string resource with this id, then carries on.
        assertEquals(a.getString(0x7f0a0044), ShadowToast.getTextOfLatestToast());
        assertNextStarted(a, RenvorioSplashActivity.class);
    }

    @Test
    public void remoteSplashShowsImageForItsDurationThenHall() {
        RenvorioSplashActivity a = Robolectric.buildActivity(RenvorioSplashActivity.class).setup().get();
        final ImageView iv = Device.first(a.getWindow().getDecorView(), ImageView.class);
        assertTrue("splash image shown", Device.waitFor(() -> iv.getDrawable() instanceof BitmapDrawable, 5000));
        // At 1500 ms nothing has started and at 2100 ms the hall has, so the splash's duration
        // lies between the two.
        Device.advance(1500);
        assertNull("the hall waits for durationMs", shadowOf(a).peekNextStartedActivity());
        Device.advance(600);
        assertNextStarted(a, RenvorioHallActivity.class);
    }

    @Test
    public void hallOpensOnHomeListAndLoadsNextPage() {
        final RenvorioHallActivity hall = Device.startToHall();
        assertNotNull(hall);
        assertTrue(Device.waitFor(() -> !hall.loading && !hall.games.isEmpty(), 10000));
        assertEquals(5, hall.listMode);
        assertEquals(30, hall.games.size());
        assertEquals("首页随机 · 共 36 款", hall.statusTv.getText().toString());
        String first = hall.games.get(0).optString("name");
        assertNotNull(Device.find(hall.grid, first));
        // Selecting the last row, laying the grid out at 480×800 and selecting it again makes row
        // 29 visible, which must fetch the next page. 30 plus 6 gives all 36, so offset is 36 and
        // hasMore turns false.
        hall.grid.setSelection(29);
        hall.grid.layout(0, 0, 480, 800);
        hall.grid.setSelection(29);
        assertTrue("next page", Device.waitFor(() -> hall.games.size() == 36 && !hall.loading, 10000));
        assertEquals(36, hall.offset);
        assertTrue(!hall.hasMore);
    }

    private static void assertNextStarted(Activity a, Class<?> cls) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }
}

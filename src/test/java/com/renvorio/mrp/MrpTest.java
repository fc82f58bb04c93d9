/*
 * Robolectric tests follow MRP games from the hall to the emulator: login, download or reuse of a
 * file, launch of EmulatorActivity, then its built-in keypads, the in-game menu behind the pill
 * view, the server-fed pad overlay and web play links handled by WebPlayActivity. setUp uses
 * reflection to clear static singletons, guards and Prefer fields, so each test starts like a
 * fresh process. It then creates the j2me init provider, which installs the menu hook. Most tests
 * go through playLocal or playFromDetail, which open a hall row, press a dialog button and wait
 * through started and emulator for the game screen. The engine's posted events are checked as
 * "type,key" strings, where type 0 is a press and 1 a release. The keypad tests skip the activity
 * and feed multi-pointer events from fingers straight to each keypad view.
 */
package com.renvorio.mrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ralnorio.app.EmuPreferenceActivity;
import com.ralnorio.app.EmulatorActivity;
import com.ralnorio.core.Emulator;
import com.ralnorio.core.MrpScreen;
import com.ralnorio.core.Prefer;
import com.ralnorio.keyboard.multiTouchKeyMgr;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** MRP: download and play, the emulator screen and keypads, the in-game menu and pad, the web link. */
@RunWith(RobolectricTestRunner.class)
public class MrpTest {
    /**
     * View id of the menu pill the float-menu hook adds to the game screen; menu, emulator and the
     * pill checks all look it up by this id.
     */
    static final int PILL_ID = 1279613002;
    Application app;
    RenvorioHallActivity hall;
    /**
     * Set by playLocal, so a test can relaunch the same game after leaving it.
     */
    JSONObject game;

    @Before
    public void setUp() throws Exception {
        // Device.boot runs first, so the application and its environment exist before anything
        // below touches them.
        Device.boot();
        app = RuntimeEnvironment.getApplication();
        // A fresh process: no engine, keypad, float-menu hook, guard or settings left by an earlier
        // test in this JVM; then the manifest's provider is created, as a phone does at start.
        field(Emulator.class, "instance").set(null, null);
        // Clearing both singletons makes the next launch build a new engine and keypad manager.
        // The two guards are reset so the float-menu lifecycle hook installs again and the pad
        // templates are fetched again.
        field(multiTouchKeyMgr.class, "instance").set(null, null);
        ((AtomicBoolean) field(RenvorioFloatMenuHelper.class, "LIFECYCLE_INSTALLED").get(null)).set(false);
        ((AtomicBoolean) field(RenvorioPadHelper.class, "TEMPLATES_SYNCED").get(null)).set(false);
        // Back to the MRP catalog with no pending hot-swap state and no recorded return time.
        RenvorioApi.setCatalogMode("mrp");
        RenvorioHotSwap.clearAll();
        RenvorioHotSwap.lastReturnAt = 0;
        Prefer.multiTouchKeyMode = Prefer.screenFilterMode = 0;
        // Sets isUseSpeedTimer to false and dpadAtLeft to its negation, true, in one statement.
        Prefer.dpadAtLeft = !(Prefer.isUseSpeedTimer = false);
        Prefer.TimerSpeed = 100;
        // Proportional scaling is the starting point that the zoom test later changes to fill.
        MrpScreen.parseScaleMode("proportional");
        // Created last, after the statics are cleared, so the hooks it installs survive into the
        // test.
        Robolectric.setupContentProvider(RenvorioJ2meInitProvider.class, "com.renvorio.mrp.j2meinit");
    }

    @After
    public void tearDown() {
        Device.settle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playDownloadsRemembersAndLaunchesThenPlaysAgainWithoutDownload() throws Exception {
        login();
        hall = Device.hall();
        JSONObject g = hall.games.get(0);
        String id = g.optString("id");
        // The server's download count before playing; a real download must raise it by exactly
        // one.
        long before = downloads(id);
        ActivityController<EmulatorActivity> emu = playFromDetail(g, "下载并开始");
        File f = new File(RenvorioMrpLauncher.workDir(hall), g.optString("filename"));
        assertEquals(f.getAbsolutePath(), RenvorioDlIndex.read(hall).getJSONObject(id).optString("localPath"));
        assertEquals(before + 1, downloads(id));
        // The first launch records the MRP plugin version in its own preferences file.
        assertEquals("1", app.getSharedPreferences("renvorio_mrp_plugin_v4", 0).getString("version", ""));
        assertTrue(Emulator.getInstance().isRunning());
        // The engine runs extern/start.mrp in the work dir, byte for byte the same as the
        // downloaded file.
        assertEquals(new File(RenvorioMrpLauncher.workDir(hall), "extern/start.mrp"), Emulator.getInstance().getRunMrpFile());
        assertTrue(Arrays.equals(Files.readAllBytes(f.toPath()), Files.readAllBytes(Emulator.getInstance().getRunMrpFile().toPath())));
        // A copy, because the engine keeps drawing into its live bitmap.
        Bitmap shown = Emulator.getInstance().getScreen().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // A full teardown of the activity must also stop the engine.
        emu.pause().stop().destroy();
        assertFalse(Emulator.getInstance().isRunning());
        // With the file remembered, the detail dialog offers 开始: no new download, and the game's
        // first screen matches the snapshot.
        emu = playFromDetail(g, "开始");
        assertTrue(Emulator.getInstance().isRunning());
        assertEquals(before + 1, downloads(id));
        assertTrue(shown.sameAs(Emulator.getInstance().getScreen().getBitmap()));
        emu.pause().stop().destroy();
        // another game shows another screen
        playFromDetail(hall.games.stream().filter(x -> !x.optString("name").equals(g.optString("name"))).findFirst().get(), "下载并开始");
        // A game picked by a different name must launch and draw a screen unlike the snapshot.
        assertTrue(Emulator.getInstance().isRunning());
        assertFalse(shown.sameAs(Emulator.getInstance().getScreen().getBitmap()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h780dp")
    public void emulatorScreenShowsGameWithBuiltInKeypadOfEachModeWhoseKeysReachEngine() throws Exception {
        // With the on-screen pad hidden, the built-in keypad is added as the container's last
        // child, which the loop reads below.
        RenvorioPadStore.setVisible(app, false); // the player hid the on-screen pad
        ActivityController<EmulatorActivity> c = playLocal();
        ViewGroup screen = (ViewGroup) c.get().findViewById(com.ralnorio.R.id.contener);
        assertTrue(screen.getChildAt(0) instanceof EmulatorActivity.EmulatorView);
        // mode, d-pad at left, keypad, columns, rows, the codes of the third row's first two keys
        Object[][] modes = {{0, true, "MiniLeftKey", 7, 3, 10, 13}, {0, false, "MiniRightKey", 7, 3, 0, 7},
                {1, true, "CenterKey", 5, 3, 10, 7}, {2, true, "FullLeftKey", 6, 4, 14, 20}, {2, false, "FullRightKey", 6, 4, 7, 8}};
        for (Object[] m : modes) {
            // On the first round this ends the activity playLocal started. Keypad mode and side
            // are read only when a new screen is set up, so they are written in between.
            c.pause().stop().destroy(); // the game closed, its settings saved; the keypad set anew
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt("keypadMode", (Integer) m[0]).putBoolean("dpadAtLeft", (Boolean) m[1]).commit();
            c = Robolectric.buildActivity(EmulatorActivity.class).setup();
            screen = (ViewGroup) c.get().findViewById(com.ralnorio.R.id.contener);
            View keys = screen.getChildAt(screen.getChildCount() - 1);
            assertEquals(m[2], keys.getClass().getSimpleName());
            // A spread above 64 greys means the keypad really drew contrasting keys, not a flat
            // area.
            assertTrue(m[2] + " shows", spread(screen, keys) > 64);
            int cols = (Integer) m[3], rows = (Integer) m[4];
            // y is the middle of the third row (2.5 / rows of the height; 3 rows gives 5/6). x0
            // and x1 are the centres of the first two columns.
            float y = keys.getHeight() * 2.5f / rows, x0 = keys.getWidth() * 0.5f / cols, x1 = keys.getWidth() * 1.5f / cols;
            // Counts earlier events so only this round's events are compared.
            int n = Emulator.getInstance().getPostedEvents().size();
            // Down on the first key, slide to the second, up: the slide must release the first key
            // and press the second, giving press a, release a, press b, release b.
            touch(keys, MotionEvent.ACTION_DOWN, x0, y);
            touch(keys, MotionEvent.ACTION_MOVE, x1, y);
            touch(keys, MotionEvent.ACTION_UP, x1, y);
            List<int[]> ev = Emulator.getInstance().getPostedEvents();
            int a = (Integer) m[5], b = (Integer) m[6];
            assertEquals(m[2] + "", Arrays.asList("0," + a, "1," + a, "0," + b, "1," + b), codes(ev.subList(n, ev.size())));
        }
        // The vibrator shadow reports 36 ms, the feedback length for the keypad presses made while
        // vibration is on.
        assertEquals(36, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds()); // vibratorOn
    }

    @Test
    public void menuPillReturnsToHallWhichFinishesGameAndLetsNextLaunchStart() throws Exception {
        ActivityController<EmulatorActivity> c = playLocal();
        EmulatorActivity emu = c.get();
        menu(emu, "← 返回大厅");
        // Going back to the hall sets the flag that holds back a new MRP launch while the old
        // engine winds down.
        assertTrue(RenvorioHotSwap.shouldDeferMrpLaunch());
        // The pill leaves the game screen as soon as the return starts.
        assertNull(emu.findViewById(PILL_ID));
        // The hall is built from the intent the menu started; within 300 ms its arrival has made
        // the game activity finish.
        hall = Robolectric.buildActivity(RenvorioHallActivity.class, nextStarted(RenvorioHallActivity.class)).setup().get();
        Device.advance(300);
        assertTrue(emu.isFinishing());
        c.pause().stop().destroy();
        // 400 ms after the teardown, both hot-swap flags are cleared and the engine is stopped, so
        // the next launch can start.
        Device.advance(400);
        assertFalse(RenvorioHotSwap.returningToHall || RenvorioHotSwap.shuttingDownEngine);
        assertFalse(Emulator.getInstance().isRunning());
        playFromDetail(game, "开始");
        assertTrue(Emulator.getInstance().isRunning());
    }

    @Test
    public void menuRowsFilterZoomScreenshotToolboxSettingsSpeedAndForceClose() throws Exception {
        ActivityController<EmulatorActivity> c = playLocal();
        EmulatorActivity emu = c.get();
        menu(emu, "画面滤镜");
        Device.click(Device.dialog("液晶电视").getWindow().getDecorView(), "液晶电视");
        // Picking the third filter sets it both globally in Prefer and as the activity's pending
        // dialog choice.
        assertEquals(2, Prefer.screenFilterMode);
        assertEquals(2, field(EmulatorActivity.class, "tmpChoice").get(emu));
        menu(emu, "画面缩放");
        Device.click(Device.dialog("铺满画面").getWindow().getDecorView(), "铺满画面");
        View view = (View) field(EmulatorActivity.class, "emulatorView").get(emu);
        // 铺满画面 stretches the engine's destination rectangle over the whole emulator view.
        assertEquals(new Rect(0, 0, view.getWidth(), view.getHeight()), Emulator.getInstance().getScreen().getDstRect());
        menu(emu, "画面保存");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("截图已保存"));
        // The screenshot is written as the only file in the work dir's screenshot folder.
        assertEquals(1, new File(RenvorioMrpLauncher.workDir(emu), "screenshot").list().length);
        menu(emu, "工具宝箱");
        Device.click(Device.dialog("按键精灵").getWindow().getDecorView(), "按键精灵");
        // Clicks item 6 of the key helper's list. After 100 ms it has posted a press and a release
        // of key 20, the last two events.
        shadowOf((AlertDialog) Device.dialog("确定")).clickOnItem(6);
        Device.advance(100);
        List<int[]> ev = Emulator.getInstance().getPostedEvents();
        assertEquals(Arrays.asList("0,20", "1,20"), codes(ev.subList(ev.size() - 2, ev.size())));
        menu(emu, "运行调速");
        // Without the speed timer enabled in settings, 运行调速 only shows this hint.
        assertNotNull(Device.dialog("您未开启设置中的游戏调速选项，\n请开启游戏调速选项后再来尝试。"));
        menu(emu, "运行设置");
        ActivityController<EmuPreferenceActivity> set = Robolectric.buildActivity(EmuPreferenceActivity.class,
                nextStarted(EmuPreferenceActivity.class)).setup();
        ListView list = set.get().getListView();
        // Scans the preference list for the useSpeedTimer row, since its position depends on the
        // screen's layout.
        int row = 0;
        while (!"useSpeedTimer".equals(((Preference) list.getAdapter().getItem(row)).getKey())) row++;
        list.performItemClick(null, row, row);
        // Pausing the settings screen is when the change shows up in Prefer.isUseSpeedTimer.
        set.pause();
        assertTrue(Prefer.isUseSpeedTimer);
        menu(emu, "运行调速");
        // Once the timer is enabled, the dialog's seek bar sets TimerSpeed directly from its
        // progress: 150 in gives 150.
        seek(Device.dialog("运行调速").getWindow().getDecorView()).setProgress(150);
        assertEquals(150, Prefer.TimerSpeed);
        menu(emu, "强制关闭");
        assertTrue(emu.isFinishing());
        // Force close finishes the activity and kills the process. The timer speed is saved to the
        // default preferences before the kill.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(app).getInt("timerSpeed", 0));
    }

    @Test
    public void padOverlayTakesServerTemplatesAndOwnLayoutsTurnsLandscapeAndItsKeysReachEngine() throws Exception {
        ActivityController<EmulatorActivity> c = playLocal();
        final EmulatorActivity emu = c.get();
        // Waits until the server's templates are cached in the pad preferences and the overlay
        // shows the ok button.
        assertTrue(Device.waitFor(() -> app.getSharedPreferences("renvorio_pad_v1", 0).contains("remote_tpl")
                && ids(emu).contains("ok"), 5000));
        assertEquals(1, ((ViewGroup) emu.findViewById(com.ralnorio.R.id.contener)).getChildCount()); // built-in keypad hidden
        // The default template's buttons in drawing order.
        assertEquals(Arrays.asList("choice", "back", "up", "left", "ok", "right", "down"), ids(emu));
        // ok posts key 20 and num5 posts key 5; together these are the only events expected at the
        // end.
        press(emu, "ok");
        menu(emu, "切换键盘");
        pick("数字键盘");
        assertTrue(ids(emu).contains("num5"));
        press(emu, "num5");
        menu(emu, "切换键盘");
        pick("编辑当前布局…");
        // The layout editor's 添加 row, then a joystick, then 保存 with the dialog's positive button.
        // The new layout is stored as 自定义1 and becomes active.
        Device.click(emu.getWindow().getDecorView(), "添加");
        pick("摇杆");
        Device.click(emu.getWindow().getDecorView(), "保存");
        ((AlertDialog) Device.dialog("保存布局")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> "自定义1".equals(RenvorioPadStore.activeName(emu)), 1000));
        assertTrue(ids(emu).contains("joystick"));
        menu(emu, "切换键盘");
        // The ✓ after the name marks the active layout in the switch list.
        assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("自定义：自定义1  ✓"));
        pick("隐藏按键");
        // Hiding the pad removes the overlay view and brings back the built-in keypad as a second
        // child.
        assertNull(emu.findViewById(RenvorioPadOverlay.VIEW_ID));
        assertEquals(2, ((ViewGroup) emu.findViewById(com.ralnorio.R.id.contener)).getChildCount()); // built-in keypad back
        menu(emu, "切换键盘");
        pick("显示按键");
        menu(emu, "横屏游玩");
        // Landscape play locks the sensor landscape orientation, turns on sticky immersive mode
        // and switches to the 横屏方向键 layout.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, emu.getRequestedOrientation());
        assertTrue((emu.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals("横屏方向键", RenvorioPadStore.activeName(emu));
        menu(emu, "键盘透明");
        seek(Device.dialog("键盘透明").getWindow().getDecorView()).setProgress(100);
        // The stored opacity is 140 after the seek bar is set to 100.
        assertEquals(140, RenvorioPadStore.opacity(emu));
        List<int[]> ev = Emulator.getInstance().getPostedEvents();
        // Only the ok and num5 presses reached the engine; showing, hiding, editing and turning
        // produced no key events.
        assertEquals(Arrays.asList("0,20", "1,20", "0,5", "1,5"), codes(ev));
    }

    @Test
    public void exitRunStopsTheGameSoundBeforeTheHallOpens() throws Exception {
        ActivityController<EmulatorActivity> c = playLocal();
        // A real MediaPlayer is planted in the audio object's mediaPlayer field through
        // reflection.
        MediaPlayer sound = new MediaPlayer(); // a sound the game is playing
        Object audio = Emulator.getInstance().getAudio();
        Field player = field(audio.getClass(), "mediaPlayer");
        player.set(audio, sound);
        menu(c.get(), "退出运行");
        // 退出运行 pauses the engine, and releases and clears the player, before the hall's intent is
        // started.
        assertTrue(Emulator.getInstance().isPaused());
        assertNull(player.get(audio));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertNotNull(nextStarted(RenvorioHallActivity.class));
    }

    @Test
    public void webPlayLinkDownloadsThenPlaysAndNextTimePlaysTheKeptFile() throws Exception {
        login();
        Intent link = link("?id=1003&file=lianliankan.mrp");
        // The manifest routes this link to WebPlayActivity.
        assertEquals(WebPlayActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        long before = downloads("1003");
        ActivityController<WebPlayActivity> web = Robolectric.buildActivity(WebPlayActivity.class, link).setup();
        ActivityController<EmulatorActivity> emu = emulator();
        assertNotNull(emu.get().findViewById(PILL_ID)); // the menu hook from the manifest's provider
        // A web download lands under mythroad/240x320 on external storage, not in the hall's work
        // dir.
        File f = new File(Environment.getExternalStorageDirectory(), "mythroad/240x320/lianliankan.mrp");
        assertEquals(before + 1, downloads("1003"));
        assertTrue(Emulator.getInstance().isRunning());
        assertTrue(Arrays.equals(Files.readAllBytes(f.toPath()), Files.readAllBytes(Emulator.getInstance().getRunMrpFile().toPath())));
        // 500 ms later the link activity has finished, after handing over to the emulator.
        Device.advance(500);
        assertTrue(web.get().isFinishing());
        while (shadowOf(app).getNextStartedActivity() != null) continue; // its bring-to-front
        // Reopening the same link finds the kept file: it launches the emulator with the 本地已有
        // toast, and the download count stays unchanged.
        Robolectric.buildActivity(WebPlayActivity.class, link).setup();
        assertNotNull(started(EmulatorActivity.class));
        assertTrue(ShadowToast.showedToast("本地已有，直接启动"));
        assertTrue(Emulator.getInstance().isRunning());
        assertEquals(before + 1, downloads("1003"));
    }

    @Test
    public void downloadWorkerAsksLoginOnExpiredSessionAndLaunchesAFileAlreadyThere() throws Exception {
        hall = Device.hall();
        // An unknown session makes the download fail with a login prompt and logs the user out.
        RenvorioAuth.saveSession(app, "expired", null); // a session the server no longer knows
        JSONObject g = hall.games.get(0);
        long before = downloads(g.optString("id"));
        hall.grid.getOnItemClickListener().onItemClick(hall.grid, null, 0, 0);
        Device.click(Device.dialog("下载并开始").getWindow().getDecorView(), "下载并开始");
        assertTrue(Device.waitFor(() -> Device.dialog("忘记密码？") != null, 10000));
        assertTrue(ShadowToast.showedToast("下载失败: 请先登录后再下载"));
        assertFalse(RenvorioAuth.isLoggedIn(app));
        // Logged in again, the worker (as the login retry calls it) finds the file already in
        // the work dir: it launches it, on the UI thread, without a download. The file is no
        // MRP, so the game screen says it can't run it and closes.
        login();
        File f = new File(RenvorioMrpLauncher.workDir(hall), g.optString("filename"));
        // 100 zero bytes under the game's filename: present, but not a runnable MRP.
        Files.write(f.toPath(), new byte[100]);
        // false is passed as the second argument, as the login retry does; the worker finds the
        // file already there and launches it without downloading.
        hall.doDownloadAndPlay(g, false);
        EmulatorActivity emu = Robolectric.buildActivity(EmulatorActivity.class, started(EmulatorActivity.class)).setup().get();
        // The engine rejects the file with an 无法运行 toast and closes the screen. The count is
        // unchanged, but the index still points at the file.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法运行"));
        assertTrue(emu.isFinishing());
        assertEquals(before, downloads(g.optString("id")));
        assertEquals(f.getAbsolutePath(), RenvorioDlIndex.read(hall).getJSONObject(g.optString("id")).optString("localPath"));
    }

    @Test
    public void webPlayLinkWithoutGameOrLoginOpensTheAppAndAJarLinkGoesToTheJ2meLauncher() throws Exception {
        // A link with no query has no game, so it opens the splash screen with a toast.
        Robolectric.buildActivity(WebPlayActivity.class, link("")).setup();
        assertNotNull(started(SplashActivity.class));
        assertTrue(ShadowToast.showedToast("缺少游戏参数"));
        // A game id without a login also ends at the splash screen, with the login hint.
        Robolectric.buildActivity(WebPlayActivity.class, link("?id=1004")).setup();
        assertNotNull(started(SplashActivity.class));
        assertTrue(ShadowToast.showedToast("请先打开乐匣mrp并登录账号后再从网页启动"));
        login();
        // kind=jar sends the link to the J2ME launcher, which downloads a .jar, records it under
        // id 2001 and switches the catalog mode to jar.
        Robolectric.buildActivity(WebPlayActivity.class, link("?id=2001&kind=jar")).setup();
        assertTrue(Device.waitFor(() -> RenvorioDlIndex.read(app).has("2001"), 15000)); // the J2ME launcher's download
        assertTrue(new File(RenvorioDlIndex.read(app).getJSONObject("2001").optString("localPath")).getName().endsWith(".jar"));
        assertEquals("jar", RenvorioCatalogMode.get(app));
    }

    private static Intent link(String query) {
        // The query string is appended to a fixed play path, so pass "" or a string starting with
        // "?".
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://renvorio.example/play" + query));
    }

    /** The ids of the on-screen pad's buttons. */
    private static List<String> ids(Activity game) {
        // Empty when no overlay is attached, which the hidden-pad checks rely on.
        List<String> out = new ArrayList<String>();
        View v = game.findViewById(RenvorioPadOverlay.VIEW_ID);
        if (v != null) for (RenvorioPadOverlay.Btn b : ((RenvorioPadOverlay) v).getButtons()) out.add(b.id);
        return out;
    }

    /** Taps the pad button with this id. */
    private static void press(Activity game, String id) {
        RenvorioPadOverlay pad = (RenvorioPadOverlay) game.findViewById(RenvorioPadOverlay.VIEW_ID);
        // Button rects are only meaningful once the overlay has a size, so it waits for the
        // layout.
        Device.waitFor(() -> pad.getWidth() > 0, 1000); // laid out
        // ids and getButtons share one order, so an id's index picks its button.
        RenvorioPadOverlay.Btn b = pad.getButtons().get(ids(game).indexOf(id));
        touch(pad, MotionEvent.ACTION_DOWN, b.rect.centerX(), b.rect.centerY());
        touch(pad, MotionEvent.ACTION_UP, b.rect.centerX(), b.rect.centerY());
    }

    /** Picks the item starting with this text in the last list dialog. */
    private static void pick(String item) {
        // Latest list dialog only; the loop runs past the end and throws if no item starts with
        // the text.
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int i = 0;
        while (!d.getItems()[i].toString().startsWith(item)) i++;
        d.clickOnItem(i);
    }

    /** The first seek bar under the view (a dialog's decor). */
    private static SeekBar seek(View v) {
        // Depth-first, returning the first SeekBar met before any of its later siblings.
        if (v instanceof SeekBar) return (SeekBar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SeekBar s = seek(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    /** Taps the game's "菜单" pill and picks the menu row. */
    private static void menu(Activity game, String row) {
        View pill = game.findViewById(PILL_ID);
        assertNotNull("menu pill", pill);
        // While held down, the pill shows the text 菜单; releasing it opens the 乐匣菜单 dialog, where
        // the row is clicked.
        touch(pill, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(Device.find(pill, "菜单"));
        touch(pill, MotionEvent.ACTION_UP, 1, 1);
        Dialog d = Device.dialog("乐匣菜单");
        assertNotNull("menu", d);
        Device.click(d.getWindow().getDecorView(), row);
    }

    /** Logs in, keeps a downloaded game in the work dir and plays it from the hall. */
    private ActivityController<EmulatorActivity> playLocal() throws Exception {
        login();
        hall = Device.hall();
        JSONObject g = hall.games.get(0);
        File f = new File(RenvorioMrpLauncher.workDir(hall), g.optString("filename"));
        // Copies the game's file from the test data folder over whatever is in the work dir, then
        // records it in the download index, so the detail dialog offers 开始.
        Files.copy(new File("stubs/data/files/games/mrp", f.getName()).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        RenvorioDlIndex.remember(hall, g.optString("id"), f, g);
        game = g;
        return playFromDetail(g, "开始");
    }

    /** How far apart the darkest and lightest grey (0-255) of the child run, drawn in its frame. */
    private static int spread(View frame, View child) {
        // The whole frame is drawn and then cropped to the child's bounds, so what counts is what
        // the keypad looks like on screen.
        Bitmap b = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(b));
        Rect r = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        // Clips the child's rect to the bitmap, so getPixels never reads outside it.
        r.intersect(0, 0, b.getWidth(), b.getHeight());
        int[] px = new int[r.width() * r.height()];
        b.getPixels(px, 0, r.width(), r.left, r.top, r.width(), r.height());
        int min = 255, max = 0;
        for (int c : px) {
            // Integer grey from weights 3:6:1 over 10: white gives 255, black 0, pure red 76.
            int grey = (Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10;
            min = Math.min(min, grey);
            max = Math.max(max, grey);
        }
        return max - min;
    }

    private static void touch(View v, int action, float x, float y) {
        // Zero down and event times are enough for the views tested here; the event is recycled
        // after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** "type,key" of each posted event. */
    private static List<String> codes(List<int[]> events) {
        List<String> out = new ArrayList<String>();
        for (int[] e : events) out.add(e[0] + "," + e[1]);
        return out;
    }

    /** Opens the game's detail in the hall and presses its play button; returns the game screen. */
    private ActivityController<EmulatorActivity> playFromDetail(JSONObject g, String button) {
        // Waits for the first list load, so index sees real rows.
        assertTrue(Device.waitFor(() -> !hall.loading && !hall.games.isEmpty(), 10000));
        // A game off the random home page is looked for on the downloaded tab, list mode 2.
        if (index(g) < 0) { // not on the home list's random page: the downloaded tab has it
            Device.click(hall.getWindow().getDecorView(), "已下载");
            assertTrue(Device.waitFor(() -> hall.listMode == 2 && !hall.loading && index(g) >= 0, 10000));
        }
        // Clicks the game's own row; the dialog that opens is found by its button text.
        hall.grid.getOnItemClickListener().onItemClick(hall.grid, null, index(g), 0);
        Dialog d = Device.dialog(button);
        assertNotNull(button, d);
        Device.click(d.getWindow().getDecorView(), button);
        return emulator();
    }

    private int index(JSONObject g) {
        // Matches on the id string; returns -1 when the game isn't in the current list.
        for (int i = 0; i < hall.games.size(); i++) if (hall.games.get(i).optString("id").equals(g.optString("id"))) return i;
        return -1;
    }

    /** Waits (running the clock on) for the app to start the emulator screen, and starts it. */
    private ActivityController<EmulatorActivity> emulator() {
        // Builds the game screen from the intent the app started, then waits up to 2 s for the
        // menu pill to show.
        ActivityController<EmulatorActivity> c = Robolectric.buildActivity(EmulatorActivity.class, started(EmulatorActivity.class)).setup();
        Device.waitFor(() -> c.get().findViewById(PILL_ID) != null, 2000);
        return c;
    }

    /** Waits, running the clock on, for the app to start an activity of this class. */
    private Intent started(Class<?> cls) {
        final Intent[] it = new Intent[1];
        // Up to 150 rounds. Each first polls for 100 ms and, if nothing started, advances the
        // clock 100 ms, so delayed launches get up to 15 s of clock time.
        for (int i = 0; i < 150 && it[0] == null; i++) {
            if (!Device.waitFor(() -> (it[0] = nextStarted(cls)) != null, 100)) Device.advance(100);
        }
        assertNotNull(cls.getSimpleName() + " started", it[0]);
        return it[0];
    }

    /** The next started activity of this class, dropping others started meanwhile. */
    private Intent nextStarted(Class<?> cls) {
        Intent i;
        // Consumes every started intent up to the match, so intents of other classes are lost to
        // later calls.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private void login() throws Exception {
        // Logs in against the server and stores the session and user as the app would.
        JSONObject r = RenvorioAuth.login("demo@example.com", "demo123");
        RenvorioAuth.saveSession(app, r.optString("session"), r.optJSONObject("user"));
    }

    /** The download count the stand-in shows for the game. */
    private static long downloads(String id) throws Exception {
        // The server's download count for the game, read fresh on each call.
        return RenvorioApi.gameDetail(id).optLong("downloadCount");
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only fields declared by this exact class, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Each built-in keypad, with its columns and rows and the codes of cells (0,0), (1,2), (2,2). */
    private Object[][] keypads() {
        return new Object[][] {{new com.ralnorio.keyboard.MiniLeftKey(app), 7, 3, 17, 13, 11},
                {new com.ralnorio.keyboard.MiniRightKey(app), 7, 3, 24, 7, 8}, {new com.ralnorio.keyboard.CenterKey(app), 5, 3, 17, 7, 13},
                {new com.ralnorio.keyboard.FullLeftKey(app), 6, 4, 17, 20, 15}, {new com.ralnorio.keyboard.FullRightKey(app), 6, 4, 1, 8, 9}};
    }

    /** Listens to the keypad: "+code" for a press, "-code" for a release. */
    private static List<String> keys(Object keypad) {
        // measure(0, 0) gives the keypad its own preferred size, which fingers uses to place the
        // touches.
        List<String> out = new ArrayList<String>();
        ((com.ralnorio.keyboard.multiTouchKey) keypad).setOnKeyEventListener((k, down) -> out.add((down ? "+" : "-") + k));
        ((View) keypad).measure(0, 0);
        return out;
    }

    /** Sends a touch of the fingers given as id, column, row each (in the keypad's cells), in pointer order. */
    private static boolean fingers(Object[] keypad, int action, int... idColRow) {
        View v = (View) keypad[0];
        // Three ints per finger: pointer id, column, row.
        int n = idColRow.length / 3;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = idColRow[3 * i];
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            // Cell centre: column 1 on a 7-column pad of width W gives x = 1.5W/7; row 2 of 3
            // gives y = 2.5H/3.
            pc[i].x = (idColRow[3 * i + 1] + 0.5f) * v.getMeasuredWidth() / (Integer) keypad[1];
            pc[i].y = (idColRow[3 * i + 2] + 0.5f) * v.getMeasuredHeight() / (Integer) keypad[2];
        }
        // Builds one event carrying every finger as a pointer, in argument order; returns whether
        // the keypad took it.
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        boolean taken = v.dispatchTouchEvent(e);
        e.recycle();
        return taken;
    }

    @Test
    public void keypadsFollowTheFingerLeftDownWhenAnotherLifts() {
        for (Object[] k : keypads()) {
            List<String> ev = keys(k[0]);
            // Finger 0 holds cell (0,0) and finger 1 presses cell (1,2).
            fingers(k, MotionEvent.ACTION_DOWN, 0, 0, 0);
            fingers(k, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0, 0, 1, 1, 2);
            // A pointer-up with no index bits lifts pointer index 0, the first finger, which
            // releases its key.
            fingers(k, MotionEvent.ACTION_POINTER_UP, 0, 0, 0, 1, 1, 2); // the first finger lifts
            // Finger id 1, now the only pointer, moves to (2,2). Both earlier keys have been
            // released by then, and that cell's key is pressed; the final up releases it.
            fingers(k, MotionEvent.ACTION_MOVE, 1, 2, 2); // the second, now pointer 0, slides on
            fingers(k, MotionEvent.ACTION_UP, 1, 2, 2);
            assertEquals(k[0].getClass().getSimpleName(), Arrays.asList("+" + k[3], "+" + k[4], "-" + k[3], "-" + k[4], "+" + k[5], "-" + k[5]), ev);
        }
    }

    @Test
    public void keypadsReleaseHeldKeysWhenTheGestureIsCancelled() {
        for (Object[] k : keypads()) {
            List<String> ev = keys(k[0]);
            // Two fingers hold keys, then a cancel must release both, in the order they were
            // pressed.
            fingers(k, MotionEvent.ACTION_DOWN, 0, 0, 0);
            fingers(k, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0, 0, 1, 1, 2);
            fingers(k, MotionEvent.ACTION_CANCEL, 0, 0, 0, 1, 1, 2); // a parent took the touch
            assertEquals(k[0].getClass().getSimpleName(), Arrays.asList("+" + k[3], "+" + k[4], "-" + k[3], "-" + k[4]), ev);
        }
    }

    @Test
    public void keypadsLeaveAnEighthFingerAloneAndReleaseTheOthers() {
        for (Object[] k : keypads()) {
            List<String> ev = keys(k[0]);
            int[] down = new int[0];
            boolean taken = true;
            // Fingers 0-4 go on row 0, columns 0-4; fingers 5-7 go on row 1, columns 0-2.
            for (int i = 0; i < 8; i++) { // eight fingers along the first two rows
                down = Arrays.copyOf(down, 3 * i + 3);
                down[3 * i] = i;
                down[3 * i + 1] = i % 5;
                down[3 * i + 2] = i / 5;
                taken = fingers(k, i == 0 ? MotionEvent.ACTION_DOWN
                        : MotionEvent.ACTION_POINTER_DOWN | i << MotionEvent.ACTION_POINTER_INDEX_SHIFT, down);
            }
            String name = k[0].getClass().getSimpleName();
            // The eighth pointer-down is not taken by the keypad.
            assertFalse(name, taken);
            // An up then ends the gesture, which must release every key that was pressed.
            fingers(k, MotionEvent.ACTION_UP, 0, 0, 0);
            List<String> released = new ArrayList<String>();
            // Each release is turned back into its press: the first half of the events must equal
            // them in order, and the size check rules out stray extra events.
            for (String e : ev) if (e.startsWith("-")) released.add("+" + e.substring(1));
            assertEquals(name, ev.subList(0, released.size()), released);
            assertEquals(name, ev.size(), 2 * released.size());
        }
    }

    @Test
    public void padOverlayCancelReleasesEveryHeldKey() throws Exception {
        ActivityController<EmulatorActivity> c = playLocal();
        final EmulatorActivity emu = c.get();
        // Waits for the server template, so ok and back exist.
        assertTrue(Device.waitFor(() -> ids(emu).contains("ok"), 5000));
        RenvorioPadOverlay pad = (RenvorioPadOverlay) emu.findViewById(RenvorioPadOverlay.VIEW_ID);
        // Button rects are read below, so the overlay has to be laid out first.
        Device.waitFor(() -> pad.getWidth() > 0, 1000); // laid out
        RenvorioPadOverlay.Btn ok = pad.getButtons().get(ids(emu).indexOf("ok"));
        RenvorioPadOverlay.Btn back = pad.getButtons().get(ids(emu).indexOf("back"));
        // Counts earlier events so only this gesture's events are compared.
        int n = Emulator.getInstance().getPostedEvents().size();
        // Two fingers hold ok and back, then the system cancels the gesture.
        touch(pad, MotionEvent.ACTION_DOWN, ok.rect.centerX(), ok.rect.centerY());
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        RenvorioPadOverlay.Btn[] held = {ok, back};
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = held[i].rect.centerX();
            pc[i].y = held[i].rect.centerY();
        }
        // A pointer-down for the second finger on back, then a cancel carrying both fingers; both
        // events are marked as touchscreen input.
        for (int action : new int[]{MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_CANCEL}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
            pad.dispatchTouchEvent(e);
            e.recycle();
        }
        List<int[]> ev = Emulator.getInstance().getPostedEvents();
        // Both held keys are pressed in order and then released in the same order by the cancel.
        assertEquals(Arrays.asList("0," + ok.keyCode, "0," + back.keyCode, "1," + ok.keyCode, "1," + back.keyCode),
                codes(ev.subList(n, ev.size())));
        // The cancel also clears each button's pressed flag, so nothing stays lit.
        assertFalse(ok.pressed || back.pressed);
    }
}

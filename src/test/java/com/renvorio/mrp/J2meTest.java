/*
 * Runs under J2meRunner so the JAR engine classes load inside the sandbox. Before each test a demo
 * account logs in and its session is saved, since JAR download and launch depend on one. Helpers
 * build on each other: jarHall switches the catalog through the UI, detail opens a game by list
 * position, install waits for the install toast, and installAndPlay follows the start intent into
 * a MicroActivity. Results are checked in the download index, on disk, and in the per-midlet
 * config.json found by configJson.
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
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.shell.MicroActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J2ME (JAR) games: install and play, a local jar, uninstall, the in-game menu, the web link. */
@RunWith(J2meRunner.class)
public class J2meTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the field initialises, which happens once per test because JUnit builds a new
     * instance for each test.
     */
    private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
    private RenvorioHallActivity hall;

    @Before
    public void logIn() throws Exception {
        Device.boot();
        JSONObject r = RenvorioAuth.login("demo@example.com", "demo123");
        RenvorioAuth.saveSession(app, r.optString("session"), r.optJSONObject("user"));
    }

    @After
    public void keepJvmCrashHandler() {
        // RenvorioJ2meInitProvider installs a JVM-wide handler that exits when none was there before.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    @After
    public void tearDown() {
        Device.settle();
    }

    /** The hall switched to JAR as the user does: footer 资源 → catalog bubble → JAR. */
    private void jarHall() {
        hall = Device.hall();
        Device.click(hall.getWindow().getDecorView(), "资源");
        PopupWindow pw = shadowOf(app).getLatestPopupWindow();
        Device.click(pw.getContentView(), "JAR");
        // The list must be non-empty as well as loaded, so game() lookups that follow find their
        // ids.
        assertTrue(Device.waitFor(() -> hall.listMode == 5 && !hall.loading && !hall.games.isEmpty(), 10000));
    }

    private JSONObject game(String id) {
        for (JSONObject g : hall.games) if (id.equals(g.optString("id"))) return g;
        // Fails the test naming the id, rather than returning null.
        throw new AssertionError("no game " + id);
    }

    /** Opens the game's detail from the hall's list. */
    private View detail(int pos) {
        hall.grid.getOnItemClickListener().onItemClick(hall.grid, null, pos, 0);
        // The title falls back to 未命名 for a game without a name, matching the lookup here.
        Dialog d = Device.dialog(hall.games.get(pos).optString("name", "未命名"));
        assertNotNull(d);
        return d.getWindow().getDecorView();
    }

    private void detailClick(int pos, String button) {
        Device.click(detail(pos), button);
    }

    private void detailClick(String id, String button) {
        // JSONObject does not override equals, so indexOf matches by identity. That works because
        // game() returns the very object held in hall.games.
        detailClick(hall.games.indexOf(game(id)), button);
    }

    private static boolean toastIs(String text, long ms) {
        return Device.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), ms);
    }

    private Intent nextStarted(Activity from) {
        final Intent[] it = new Intent[1];
        // peek leaves the intent queued, so a later call can still take it.
        assertTrue(Device.waitFor(() -> (it[0] = shadowOf(from).peekNextStartedActivity()) != null, 10000));
        return it[0];
    }

    private void downloadedTab() {
        Device.click(hall.getWindow().getDecorView(), "已安装");
        // In the JAR hall the installed tab is labelled 已安装 and loads as mode 2.
        assertTrue(Device.waitFor(() -> hall.listMode == 2 && !hall.loading, 10000));
    }

    /** The detail's 下载安装: the launcher downloads and installs, then only toasts. */
    private void install(String id) {
        detailClick(id, "下载安装");
        // The latest toast text is the failure message, so a failure shows which toast came
        // instead.
        assertTrue(ShadowToast.getTextOfLatestToast(), toastIs("已安装：" + game(id).optString("name"), 20000));
    }

    /** Installs, then the detail's 开始 plays. */
    private MicroActivity installAndPlay(String id) {
        install(id);
        detailClick(id, "开始");
        nextStarted(hall);
        return (MicroActivity) Device.follow(hall);
    }

    private static File configJson(String midletPath) {
        File appDir = new File(midletPath);
        // The config sits two levels above the midlet dir. A midletPath /a/b/apps/X gives
        // /a/b/configs/X/config.json.
        return new File(appDir.getParentFile().getParentFile(), "configs/" + appDir.getName() + "/config.json");
    }

    @Test
    public void hallDownloadsInstallsAndPlaysJar() throws Exception {
        jarHall();
        // Read before install through the API; installing must add exactly one to downloadCount.
        long downloads = RenvorioApi.gameDetail("2001").optLong("downloadCount");
        install("2001");
        assertEquals(downloads + 1, RenvorioApi.gameDetail("2001").optLong("downloadCount"));
        // The first install also sets up the JAR plugin: version "2" in its prefs,
        // plugin.properties on disk, and no update pending after checkAll.
        assertEquals("2", app.getSharedPreferences("renvorio_jar_plugin_v2", 0).getString("version", ""));
        assertTrue(new File(RenvorioJ2mePlugin.pluginDir(app, "jar"), "plugin.properties").isFile());
        RenvorioPluginUpdateChecker.checkAll(app);
        assertFalse(RenvorioPluginUpdateChecker.isUpdatePending(app, RenvorioPluginUpdateChecker.KIND_JAR));
        // The index entry records the jar's path in jarDir, the midlet name, and a midlet dir that
        // holds converted.dex and has a config.
        JSONObject e = RenvorioDlIndex.read(hall).getJSONObject("2001");
        assertEquals(new File(RenvorioJarLauncher.jarDir(hall), "leidian.jar").getPath(), e.getString("localPath"));
        assertEquals("雷电战机", e.getString("midletName"));
        assertTrue(new File(e.getString("midletPath"), "converted.dex").isFile());
        assertTrue(configJson(e.getString("midletPath")).isFile());

        detailClick("2001", "开始");
        Intent it = nextStarted(hall);
        assertEquals(MicroActivity.class.getName(), it.getComponent().getClassName());
        // The midlet path travels as the intent's data and the name as an extra. The running game
        // then shows a single text block.
        assertEquals(e.getString("midletPath"), it.getData().toString());
        assertEquals("雷电战机", it.getStringExtra("midletName"));
        Activity micro = Device.follow(hall);
        assertEquals(Arrays.asList("雷电战机\ngame.Leidian\n240×320"), Device.texts(micro.getWindow().getDecorView()));
    }

    @Test
    public void localJarInInstalledTabOpensThroughOpenLocalJar() throws Exception {
        jarHall();
        File jar = new File(RenvorioJarLauncher.jarDir(hall), "kz.jar");
        // A jar copied straight into jarDir has no index entry, so the tab lists it with an empty
        // id. The first 开始 installs it under "jar:kz.jar" and only toasts; the second, now with
        // that id, starts the game.
        Files.copy(new File("stubs/data/files/games/jar/kongzhan.jar").toPath(), jar.toPath());
        downloadedTab();
        assertEquals(1, hall.games.size());
        assertEquals("", hall.games.get(0).optString("id"));
        detailClick(0, "开始");
        assertTrue(ShadowToast.getTextOfLatestToast(), toastIs("已安装：空战英雄", 20000));
        JSONObject e = RenvorioDlIndex.read(hall).getJSONObject("jar:kz.jar");
        assertEquals(jar.getPath(), e.getString("localPath"));
        assertTrue(RenvorioJarLauncher.isMidletReady(e.getString("midletPath")));

        downloadedTab();
        assertEquals("jar:kz.jar", hall.games.get(0).optString("id"));
        detailClick(0, "开始");
        Intent it = nextStarted(hall);
        assertEquals(e.getString("midletPath"), it.getData().toString());
        assertEquals("空战英雄", it.getStringExtra("midletName"));
    }

    @Test
    public void uninstallRemovesFilesEngineEntryAndIndex() throws Exception {
        jarHall();
        install("2003");
        JSONObject e = RenvorioDlIndex.read(hall).getJSONObject("2003");
        File appDir = new File(e.getString("midletPath"));
        String name = game("2003").optString("name");
        // Deleting must remove the jar, the midlet dir, its configs folder and the index entry.
        // Reopening the detail then shows 下载安装 again.
        detailClick("2003", "删除");
        Device.dialog("删除「" + name + "」的本地文件？").findViewById(android.R.id.button1).performClick();
        assertTrue(Device.waitFor(() -> "已删除".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(new File(e.getString("localPath")).exists());
        assertFalse(appDir.exists());
        assertFalse(configJson(appDir.getPath()).getParentFile().exists());
        assertFalse(RenvorioDlIndex.read(hall).has("2003"));
        assertNotNull(Device.find(detail(hall.games.indexOf(game("2003"))), "下载安装"));
    }

    @Test
    public void pillMenuOnMidletRunsJ2meRows() throws Exception {
        // A device creates the app's providers at process start; this one hooks the pill in.
        Robolectric.setupContentProvider(RenvorioJ2meInitProvider.class);
        jarHall();
        MicroActivity micro = installAndPlay("2004");
        // A Runnable, because each chosen row closes the menu and the test must reopen it.
        Runnable openMenu = pillMenu(micro);
        openMenu.run();
        Dialog menu = Device.dialog("乐匣菜单");
        // The menu's texts are checked in order, title first.
        assertEquals(Arrays.asList("乐匣菜单", "← 返回大厅", "切换键盘", "横屏游玩", "键盘透明", "画面滤镜", "屏幕与其他设置",
                "画面保存", "强制关闭", "退出运行"), Device.texts(menu.getWindow().getDecorView()));
        File config = configJson(micro.getIntent().getData().toString());

        Device.click(menu.getWindow().getDecorView(), "画面滤镜");
        Device.click(Device.dialog("液晶电视").getWindow().getDecorView(), "液晶电视");
        assertEquals("滤镜：液晶电视", ShadowToast.getTextOfLatestToast());
        // The filter is written to config.json at once: the Shader name and a Dir holding the
        // matching .fsh file.
        JSONObject cfg = new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8"));
        assertEquals("renvorio_lcd", cfg.getJSONObject("Shader").getString("Name"));
        assertTrue(new File(cfg.getJSONObject("Shader").getString("Dir"), "renvorio_lcd.fsh").isFile());

        openMenu.run();
        Device.click(Device.dialog("乐匣菜单").getWindow().getDecorView(), "屏幕与其他设置");
        Dialog set = Device.dialog("显示帧率：关（点此开启）");
        // The summary line shows the settings before FPS display is switched on.
        assertNotNull(Device.find(set.getWindow().getDecorView(), "当前 240x320 · 字体 18/22/26 · 帧率 不限制 · 震动开"));
        Device.click(set.getWindow().getDecorView(), "显示帧率：关（点此开启）");
        assertEquals("已开启显示帧率", ShadowToast.getTextOfLatestToast());
        assertTrue(new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8")).getBoolean("ShowFps"));

        openMenu.run();
        Device.click(Device.dialog("乐匣菜单").getWindow().getDecorView(), "画面保存");
        // The toast carries the file name after "已保存: ". That file must be non-empty under
        // Pictures/乐匣jar.
        String shot = ShadowToast.getTextOfLatestToast().substring("已保存: ".length());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "乐匣jar/" + shot).length() > 0);

        // The keyboard list is opened only once the first preset reads 标准方向键. Row 1 is picked, and
        // after 10 ms the overlay's num5 button is pressed at its centre, which must hold key '5'
        // down in the running game.
        assertTrue(Device.waitFor(() -> RenvorioPadStore.presetsForMode(micro, false)[0].optString("name").equals("标准方向键"), 5000));
        openMenu.run();
        Device.click(Device.dialog("乐匣菜单").getWindow().getDecorView(), "切换键盘");
        AlertDialog pick = (AlertDialog) Device.dialog("切换键盘");
        pick.getListView().performItemClick(null, 1, 1);
        Device.advance(10);
        RenvorioPadOverlay pad = (RenvorioPadOverlay) micro.findViewById(RenvorioPadOverlay.VIEW_ID);
        RenvorioPadOverlay.Btn five = null;
        for (RenvorioPadOverlay.Btn b : pad.getButtons()) if ("num5".equals(b.id)) five = b;
        assertNotNull(five);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, five.rect.centerX(), five.rect.centerY(), 0));
        assertTrue(micro.getCurrent().isKeyPressed('5'));

        // A started MIDI player must be back in PREFETCHED (stopped) after 返回大厅. The hall must be
        // started, and the game must be finishing 200 ms later.
        Player music = Manager.createPlayer(null, "audio/midi");
        music.start();
        openMenu.run();
        Device.click(Device.dialog("乐匣菜单").getWindow().getDecorView(), "← 返回大厅");
        assertEquals(Player.PREFETCHED, music.getState());
        assertEquals(RenvorioHallActivity.class.getName(), shadowOf(micro).getNextStartedActivity().getComponent().getClassName());
        Device.advance(200);
        assertTrue(micro.isFinishing());
    }

    @Test
    public void webLinkWithKindJarInstallsThenPlays() throws Exception {
        // The link alone must install game 2002, store jar as the catalog mode and start
        // MicroActivity directly, with WebPlayActivity finishing itself.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://renvorio.example/play?id=2002&kind=jar"));
        WebPlayActivity web = Robolectric.buildActivity(WebPlayActivity.class, link).setup().get();
        Intent it = nextStarted(web);
        assertEquals(MicroActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("贪吃蛇", it.getStringExtra("midletName"));
        assertTrue(web.isFinishing());
        assertEquals("jar", RenvorioCatalogMode.get(web));
        JSONObject e = RenvorioDlIndex.read(web).getJSONObject("2002");
        assertEquals(e.getString("midletPath"), it.getData().toString());
        assertTrue(new File(RenvorioJarLauncher.jarDir(web), "snake.jar").isFile());
    }

    @Test
    public void jarNeedsAValidSession() throws Exception {
        jarHall();
        // An unknown session gets the login toast and no jar file. A cleared session gets a
        // different toast and a login dialog, found by its 忘记密码？ link. A web link without a
        // session toasts, sends the user to the hall and leaves no index entry.
        RenvorioAuth.saveSession(app, "expired-session", null);
        detailClick("2005", "下载安装");
        assertTrue(toastIs("请先登录后再试", 10000));
        assertFalse(new File(RenvorioJarLauncher.jarDir(hall), game("2005").optString("jarName")).exists());

        RenvorioAuth.clear(app);
        detailClick("2005", "下载安装");
        assertEquals("下载或启动 JAR 需先登录账号", ShadowToast.getTextOfLatestToast());
        assertNotNull(Device.dialog("忘记密码？"));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://renvorio.example/play?id=2005&kind=jar"));
        WebPlayActivity web = Robolectric.buildActivity(WebPlayActivity.class, link).setup().get();
        assertEquals("请先在 App 内登录后再从网页启动", ShadowToast.getTextOfLatestToast());
        assertEquals(RenvorioHallActivity.class.getName(), nextStarted(web).getComponent().getClassName());
        assertNull(RenvorioDlIndex.read(web).optJSONObject("2005"));
    }

    @Test
    public void filterAndZoomRowsKeepTheGamesSavedSettings() throws Exception {
        // A fresh process: the float-menu hook left by an earlier test in this JVM is not there.
        java.lang.reflect.Field hooked = RenvorioFloatMenuHelper.class.getDeclaredField("LIFECYCLE_INSTALLED");
        // The flag is private and static, so reflection reads it with a null target.
        hooked.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) hooked.get(null)).set(false);
        Robolectric.setupContentProvider(RenvorioJ2meInitProvider.class);
        jarHall();
        MicroActivity micro = installAndPlay("2004");
        Runnable openMenu = pillMenu(micro);
        File config = configJson(micro.getIntent().getData().toString());
        openMenu.run();
        Device.click(Device.dialog("乐匣菜单").getWindow().getDecorView(), "屏幕与其他设置");
        Device.click(Device.dialog("显示帧率：关（点此开启）").getWindow().getDecorView(), "显示帧率：关（点此开启）");
        assertTrue(new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8")).getBoolean("ShowFps"));

        openMenu.run();
        Device.click(Device.dialog("乐匣菜单").getWindow().getDecorView(), "画面滤镜");
        Device.click(Device.dialog("液晶电视").getWindow().getDecorView(), "液晶电视");
        JSONObject cfg = new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8"));
        assertEquals("renvorio_lcd", cfg.getJSONObject("Shader").getString("Name"));
        assertTrue(cfg.getBoolean("ShowFps"));

        // 铺满画面 writes ScreenScaleType 0 and must keep ShowFps and the Shader set earlier, so each
        // row merges into config.json instead of rewriting it.
        RenvorioFloatMenuHelper.runMenuAction(micro, "viewZoom");
        Device.click(Device.dialog("铺满画面").getWindow().getDecorView(), "铺满画面");
        assertEquals("已保存，重新进入游戏后生效", ShadowToast.getTextOfLatestToast());
        cfg = new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8"));
        assertEquals(0, cfg.getInt("ScreenScaleType"));
        assertTrue(cfg.getBoolean("ShowFps"));
        assertEquals("renvorio_lcd", cfg.getJSONObject("Shader").getString("Name"));
    }

    /** Taps the game's 乐 pill, which opens the float menu. */
    private static Runnable pillMenu(MicroActivity micro) {
        View decor = micro.getWindow().getDecorView();
        assertTrue(Device.waitFor(() -> Device.find(decor, "乐") != null, 5000));
        // The pill is the parent of the view whose text is 乐, and it is found once. Each run taps
        // that same view.
        View pill = (View) Device.find(decor, "乐").getParent();
        return () -> {
            long t = SystemClock.uptimeMillis();
            // A down then an up 50 ms later at (10,10) make a tap, and 10 ms of advance lets the
            // menu show.
            pill.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pill.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            Device.advance(10);
        };
    }
}

/*
 * Robolectric tests of the FC side: downloading a game from the hall and opening the play screen,
 * pad and key input reaching the emulator core, the play menu's saves, cheats, layout and exit,
 * LAN netplay between two play screens over loopback, the NSF player page, and the stores and
 * downloads beneath them. Core RAM is read through NesCore.peek and private fields of the play
 * screen by reflection, and results are awaited with Device.waitFor. Every activity goes through
 * open, which keeps its controller so tearDown can destroy it, reset the catalog to mrp and settle
 * all app threads. Netplay tests talk to RenvorioFcNetplay with raw datagrams, and download tests
 * note each request's host, path and session through loopServer.
 */
package com.renvorio.mrp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renvorio.nes.NesCore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** FC: download and play, the play screen (pad, menu, cheats, saves), LAN netplay, the NSF player. */
@RunWith(RobolectricTestRunner.class)
public class FcTest {
    /** The stand-in core's RAM: player 1's marker x, y, colour at 0x10, player 2's at 0x14. */
    static final int P1_X = 0x10, P1_COLOUR = 0x12, P2_X = 0x14;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every activity that open built, destroyed in tearDown.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Device.boot();
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys each screen before settle waits for app threads to end.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        // Some tests switch the catalog to fc; this puts it back for the next test.
        RenvorioApi.setCatalogMode("mrp");
        Device.settle();
    }

    @Test
    public void fcGameFromHallDownloadsWithSessionAndOpensPlayScreen() throws Exception {
        JSONObject login = RenvorioAuth.login("demo@example.com", "demo123");
        // A saved demo session makes the hall download as a logged-in user.
        RenvorioAuth.saveSession(app, login.getString("session"), login.getJSONObject("user"));
        final RenvorioHallActivity hall = Device.hall();
        Device.click(hall.getWindow().getDecorView(), "资源");
        PopupWindow pw = shadowOf(app).getLatestPopupWindow();
        Device.click(pw.getContentView(), "FC");
        // FC game ids start with 30, so waiting for that shows the list has switched from the
        // previous catalog.
        assertTrue(Device.waitFor(() -> !hall.loading && !hall.games.isEmpty() && hall.games.get(0).optString("id").startsWith("30"), 20000));
        int i = 0;
        while (!hall.games.get(i).optString("id").equals("3001")) i++;
        hall.grid.getOnItemClickListener().onItemClick(hall.grid, null, i, 0);
        Device.click(Device.dialog("冒险岛").getWindow().getDecorView(), "下载并开始");
        final Intent[] it = new Intent[1];
        assertTrue(Device.waitFor(() -> (it[0] = shadowOf(hall).getNextStartedActivity()) != null, 30000));

        assertEquals(RenvorioFcPlayActivity.class.getName(), it[0].getComponent().getClassName());
        assertEquals("冒险岛", it[0].getStringExtra("gameName"));
        assertEquals("3001", it[0].getStringExtra("gameId"));
        File rom = new File(it[0].getStringExtra("romPath"));
        assertEquals(new File(app.getFilesDir(), "fc-roms/adventure.nes"), rom);
        // The ROM on the device matches the fixture file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/games/fc/adventure.nes").toPath()), Files.readAllBytes(rom.toPath()));
        assertTrue(RenvorioDlIndex.has(hall, "3001"));
        // The game's cheats are stored disabled, each as code, label, enabled and a |.
        assertEquals("SXIOPO 无限生命 false|AAEAULPA 初始带斧头 false|", cheats("3001"));
        // The download also leaves the FC plugin's version preference and its engine zip in place.
        assertEquals("3", app.getSharedPreferences("renvorio_fc_plugin_v3", Context.MODE_PRIVATE).getString("version", ""));
        assertTrue(new File(RenvorioJ2mePlugin.pluginDir(app, "fc"), "fc-engine.zip").isFile());

        RenvorioFcPlayActivity play = open(it[0]);
        assertFalse("ROM loaded", play.isFinishing());
        assertNotNull(Device.first(play.getWindow().getDecorView(), RenvorioFcPadView.class));
        // each game draws its own picture: 魂斗罗's frame is not 冒险岛's
        int[] shown = frame(play), other = frame(open(playIntent("3002", "contra.nes", "魂斗罗")));
        // Only the first pixel of each game's front frame is compared.
        assertNotEquals(shown[0], other[0]);
    }

    @Test
    public void playScreenPadReachesCoreMenuSavesLoadsAndExits() throws Exception {
        RenvorioFcPadLayout.fetchAndCacheServerDefault(app); // as the launcher does before play
        // One cheat on and one off: the core must show 9 at 0x75 from 0075:09, while 0x76 stays 0.
        RenvorioFcCheatStore.save(app, "3002", Arrays.asList(new RenvorioFcCheatStore.Entry("0075:09", "开", true),
                new RenvorioFcCheatStore.Entry("0076:07", "关", false)));
        final RenvorioFcPlayActivity a = open(playIntent("3002", "contra.nes", "魂斗罗"));
        final NesCore core = core(a);
        RenvorioFcPadView pad = Device.first(a.getWindow().getDecorView(), RenvorioFcPadView.class);
        RenvorioFcPadLayout l = pad.getLayoutData();
        // An opacity of 0.5 comes from the server layout fetched above, not the built-in one.
        assertEquals("server template", 0.5f, l.opacity, 1e-6);
        assertTrue(Device.waitFor(() -> core.peek(0x75) == 9, 10000));
        assertEquals(0, core.peek(0x76));

        // the stick moves player 1 right, A changes its colour, the turbo AA key presses and releases A
        touch(pad, MotionEvent.ACTION_DOWN, l, RenvorioFcPadLayout.IDX_JOY, 0);
        touch(pad, MotionEvent.ACTION_MOVE, l, RenvorioFcPadLayout.IDX_JOY, 1);
        // An x above 80 shows player 1 moved right.
        assertTrue(Device.waitFor(() -> core.peek(P1_X) > 80, 10000));
        touch(pad, MotionEvent.ACTION_UP, l, RenvorioFcPadLayout.IDX_JOY, 1);
        touch(pad, MotionEvent.ACTION_DOWN, l, RenvorioFcPadLayout.IDX_A, 0);
        assertTrue(Device.waitFor(() -> core.peek(P1_COLOUR) != 0x16, 10000));
        touch(pad, MotionEvent.ACTION_UP, l, RenvorioFcPadLayout.IDX_A, 0);
        touch(pad, MotionEvent.ACTION_DOWN, l, RenvorioFcPadLayout.IDX_AA, 0);
        // One turbo period, let the colour settle, then one more period must change it again.
        Device.advance(RenvorioFcPadLayout.DEFAULT_TURBO_MS);
        final int c = settled(core, P1_COLOUR);
        Device.advance(RenvorioFcPadLayout.DEFAULT_TURBO_MS);
        assertTrue("turbo presses A again", Device.waitFor(() -> core.peek(P1_COLOUR) != c, 10000));
        touch(pad, MotionEvent.ACTION_UP, l, RenvorioFcPadLayout.IDX_AA, 0);

        // the pad's menu button: save to slot 1, move on, load it back
        touch(pad, MotionEvent.ACTION_DOWN, l, RenvorioFcPadLayout.IDX_MENU, 0);
        touch(pad, MotionEvent.ACTION_UP, l, RenvorioFcPadLayout.IDX_MENU, 0);
        choose("魂斗罗", "保存进度");
        // Slot 1 is still empty, so its item reads with （空）.
        choose("保存到", "槽位 1   （空）");
        assertTrue(Device.waitFor(() -> "已保存到槽位 1".equals(ShadowToast.getTextOfLatestToast()), 10000));
        int savedX = core.peek(P1_X);
        // Slot 1 in the menu is index 0 in RenvorioFcSaveStore.
        assertTrue(RenvorioFcSaveStore.slotFile(a, "3002", 0, false).isFile());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Moving more than 5 past the saved x makes the later load visible.
        assertTrue(Device.waitFor(() -> core.peek(P1_X) > savedX + 5, 10000));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Back opens the play menu again.
        a.onBackPressed();
        choose("魂斗罗", "读取进度");
        choose("读取", "槽位 1");
        assertTrue(Device.waitFor(() -> "已读取".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(savedX, core.peek(P1_X));

        // edit mode: drag A to the middle and save; the viewport goes to 50%
        a.onBackPressed();
        choose("魂斗罗", "编辑按键布局");
        assertTrue(pad.isEditMode());
        touch(pad, MotionEvent.ACTION_DOWN, l, RenvorioFcPadLayout.IDX_A, 0);
        // Drags A to the pad's centre, which the saved layout holds as 0.5 of the width.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
        a.onBackPressed();
        choose("魂斗罗", "完成编辑并保存");
        assertFalse(pad.isEditMode());
        assertTrue(RenvorioFcPadLayout.hasUserLayout(a));
        assertEquals(0.5f, RenvorioFcPadLayout.load(a).cx[RenvorioFcPadLayout.IDX_A], 0.01f);
        a.onBackPressed();
        choose("魂斗罗", "画面高度");
        choose("画面高度", "50%");
        // The viewport height is stored as a fraction of the screen.
        assertEquals(0.5f, RenvorioFcPadLayout.loadViewport(a), 1e-6);

        a.onBackPressed();
        choose("魂斗罗", "退出游戏");
        assertTrue(a.isFinishing());
    }

    @Test
    public void lanMatchHostShowsQrJoinerConnectsOverLoopbackBothPlayersMove() throws Exception {
        // the host's LAN address is 127.0.0.1 here, so the joiner scans and dials loopback only
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
        Intent in = playIntent("3002", "contra.nes", "魂斗罗");
        // Host and guest run in one process on the same ROM.
        final RenvorioFcPlayActivity host = open(in), guest = open(in);

        host.openMenu();
        choose("魂斗罗", "联机：创建房间");
        final AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        View ipText = Device.find(wait.getWindow().getDecorView(), "本机 IP：127.0.0.1  端口 19707\n对方在「联机：加入房间」输入此 IP");
        // The QR image is the first child beside the IP text; its pixels are decoded with ZXing
        // below.
        Bitmap qr = ((BitmapDrawable) ((ImageView) ((ViewGroup) ipText.getParent()).getChildAt(0)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        assertEquals("lexiafc://127.0.0.1:19707", scanned);

        guest.openMenu();
        choose("魂斗罗", "联机：加入房间");
        AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        // The scanned text goes into the join dialog's field as a scan would put it.
        Device.first(join.getWindow().getDecorView(), EditText.class).setText(scanned);
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The host's wait dialog closes once the guest has connected.
        assertTrue("connected", Device.waitFor(() -> !wait.isShowing(), 10000));

        // the guest holds RIGHT (player 2), the host holds A (player 1): each shows on both machines
        final NesCore hc = core(host), gc = core(guest);
        guest.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Each machine must show both players' input: player 2 far right and player 1's colour
        // changed.
        assertTrue("lockstep match", Device.waitFor(() -> hc.peek(P2_X) > 190 && gc.peek(P2_X) > 190
                && hc.peek(P1_COLOUR) != 0x16 && gc.peek(P1_COLOUR) != 0x16, 10000));
        // No left or right input went to player 1, so its x is still 64 on the host.
        assertEquals(64, hc.peek(P1_X));

        guest.openMenu();
        choose("魂斗罗", "断开联机");
        // the host hears the guest's BYE ("对方已断开") or, were that one packet lost, stops on the stall
        assertTrue(Device.waitFor(() -> Device.find(guest.getWindow().getDecorView(), "联机结束：已断开联机") != null
                && Device.texts(host.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("联机结束：")), 10000));
    }

    @Test
    public void nsfPlayerLoadsStandInPageAndBackCloses() throws Exception {
        // The NSF activity must be declared in the manifest.
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, RenvorioFcNsfPlayActivity.class), 0));
        String src = "https://renvorio-server.example/roms/nsf/contra.nsf?t=1&x=2";
        Intent in = new Intent(app, RenvorioFcNsfPlayActivity.class)
                .putExtra(RenvorioFcNsfPlayActivity.EXTRA_URL, src).putExtra(RenvorioFcNsfPlayActivity.EXTRA_NAME, "魂斗罗 原声");
        RenvorioFcNsfPlayActivity a = open(in);
        assertEquals("魂斗罗 原声", a.getTitle().toString());
        String url = shadowOf(Device.first(a.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The page URL carries src and name URL-encoded as query parameters.
        assertEquals("https://renvorio-server.example/emu/fc/nsf-player/player.html?src=" + URLEncoder.encode(src, "UTF-8")
                + "&name=" + URLEncoder.encode("魂斗罗 原声", "UTF-8"), url);
        // Fetches that page over HTTP to see it is served as HTML with the player's title.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<title>NSF 播放器</title>"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void serverCheatsMergeKeepingUserCodesAndChoices() throws Exception {
        // User entries: the server's first code in lower case with a user label and choice, plus a
        // code only the user has.
        RenvorioFcCheatStore.save(app, "3001", Arrays.asList(new RenvorioFcCheatStore.Entry("sxiopo", "旧名", true),
                new RenvorioFcCheatStore.Entry("0075:09", "自加", true)));
        RenvorioApi.setCatalogMode("fc");
        JSONObject detail = RenvorioApi.gameDetail("3001");
        RenvorioFcCheatStore.mergeOfficial(app, "3001", detail.getJSONArray("cheats"));
        // Merging twice shows that a second merge adds nothing.
        RenvorioFcCheatStore.mergeOfficial(app, "3001", detail.getJSONArray("cheats"));
        // The user's spelling and enabled choice stay while the label comes from the server; the
        // user's own code stays; the server's other cheat is appended disabled.
        assertEquals("sxiopo 无限生命 true|0075:09 自加 true|AAEAULPA 初始带斧头 false|", cheats("3001"));
    }

    @Test
    public void saveSlotsKeepGamesSlotsAndSharedSavesApart() {
        byte[] s = {1, 2, 3};
        assertTrue(RenvorioFcSaveStore.write(app, "fc/3001", 0, false, s));
        assertArrayEquals(s, RenvorioFcSaveStore.read(app, "fc/3001", 0, false));
        // fc/3001 and fc_3001 are different ids, so neither sees the other's save.
        assertNull(RenvorioFcSaveStore.read(app, "fc_3001", 0, false));
        // The shared flag and the slot number each pick a separate file.
        assertNull(RenvorioFcSaveStore.read(app, "fc/3001", 0, true));
        assertNull(RenvorioFcSaveStore.read(app, "fc/3001", 1, false));
        // An empty state is refused and leaves the slot's data unchanged.
        assertFalse(RenvorioFcSaveStore.write(app, "fc/3001", 0, false, new byte[0]));
        assertArrayEquals(s, RenvorioFcSaveStore.read(app, "fc/3001", 0, false));
        // An id with .. still lands two levels under files/fc-saves.
        assertEquals(new File(app.getFilesDir(), "fc-saves"), RenvorioFcSaveStore.slotFile(app, "../x", 0, false).getParentFile().getParentFile());
    }

    // ---- helpers

    private <T extends Activity> T open(Intent in) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(in.getComponent().getClassName());
            // The controller is kept so tearDown can pause, stop and destroy the activity.
            ActivityController<T> c = Robolectric.buildActivity(cls, in).setup();
            opened.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Intent playIntent(String id, String file, String name) throws Exception {
        File rom = new File(app.getFilesDir(), "fc-roms/" + file);
        rom.getParentFile().mkdirs();
        // Files.copy throws when the target exists, so a test copies each ROM at most once.
        Files.copy(new File("stubs/data/files/games/fc/" + file).toPath(), rom.toPath());
        return new Intent(app, RenvorioFcPlayActivity.class).putExtra("romPath", rom.getPath())
                .putExtra("gameName", name).putExtra("gameId", id);
    }

    private String cheats(String id) {
        StringBuilder b = new StringBuilder();
        // Each cheat is written as code, label, enabled and a |, e.g. 0075:09 自加 true|.
        for (RenvorioFcCheatStore.Entry e : RenvorioFcCheatStore.load(app, id)) b.append(e.code + " " + e.label + " " + e.enabled + "|");
        return b.toString();
    }

    /** The frame the play screen shows, once the core has drawn one. */
    private static int[] frame(RenvorioFcPlayActivity a) throws Exception {
        // front is private to the play screen; the live array is returned, not a copy.
        Field f = RenvorioFcPlayActivity.class.getDeclaredField("front");
        f.setAccessible(true);
        int[] front = (int[]) f.get(a);
        // A first pixel of 0 means the core has drawn nothing yet.
        assertTrue(Device.waitFor(() -> front[0] != 0, 5000));
        return front;
    }

    /**
     * The core is private; reflection gives tests peek access to its RAM.
     */
    private static NesCore core(RenvorioFcPlayActivity a) throws Exception {
        Field f = RenvorioFcPlayActivity.class.getDeclaredField("core");
        f.setAccessible(true);
        return (NesCore) f.get(a);
    }

    /** The value once it has stayed the same for a few frames. */
    private static int settled(NesCore core, int addr) throws InterruptedException {
        int v;
        do {
            v = core.peek(addr);
            // Reads, waits 100 ms and reads again until two reads agree, so a value still changing
            // is not taken.
            Thread.sleep(100);
        } while (core.peek(addr) != v);
        return v;
    }

    /** A touch on the pad at a button's centre, or at its right edge (dx 1). */
    private static void touch(RenvorioFcPadView pad, int action, RenvorioFcPadLayout l, int idx, int dx) {
        // r is the button's radius: 7% of the pad's shorter side times its scale, e.g. a 400×800
        // pad at scale 1 gives 28 px, so dx 1 touches 28 px right of the centre.
        float r = Math.min(pad.getWidth(), pad.getHeight()) * 0.070f * l.scale[idx];
        long t = SystemClock.uptimeMillis();
        // cx and cy are fractions of the pad's width and height.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, l.cx[idx] * pad.getWidth() + dx * r, l.cy[idx] * pad.getHeight(), 0));
    }

    /** Picks the item starting with label in the showing list dialog titled title. */
    private static void choose(String title, String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest alert dialog is showing with exactly this title.
        assertTrue(title, d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString()));
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            // Matched by prefix, so items with extra text such as a slot's state still match.
            if (items[i].toString().startsWith(label)) {
                shadowOf(d).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(label + " not in " + Arrays.toString(items));
    }

    @Test
    public void fcDownloadRedirectedToAnotherHostGoesWithoutSession() throws Exception {
        JSONObject login = RenvorioAuth.login("demo@example.com", "demo123");
        RenvorioAuth.saveSession(app, login.getString("session"), login.getJSONObject("user"));
        final byte[] rom = Files.readAllBytes(new File("stubs/data/files/games/fc/contra.nes").toPath());
        final List<String> seen = new ArrayList<>();
        HttpServer srv = loopServer(seen, (x, port) -> {
            if (x.getRequestHeaders().getFirst("Host").startsWith("127.0.0.1")) {
                reply(x, 302, "http://localhost:" + port + "/roms/jump.nes", new byte[0]);
            } else {
                reply(x, 200, null, rom);
            }
        });
        try {
            JSONObject game = new JSONObject().put("id", "3901").put("name", "跳转").put("filename", "jump.nes")
                    .put("downloadUrl", "http://127.0.0.1:" + srv.getAddress().getPort() + "/roms/jump.nes");
            // A plain activity is enough to host the launcher.
            final Activity a = open(new Intent(app, Activity.class));
            RenvorioFcLauncher.launch(a, game, true);
            final Intent[] it = new Intent[1];
            assertTrue(Device.waitFor(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null, 30000));
            assertArrayEquals(rom, Files.readAllBytes(new File(it[0].getStringExtra("romPath")).toPath()));
            // Only the first host got the session header; the redirected request had none, noted
            // as null.
            assertEquals(Arrays.asList("127.0.0.1 /roms/jump.nes " + login.getString("session"), "localhost /roms/jump.nes null"), seen);
        } finally {
            srv.stop(0);
        }
    }

    @Test
    public void romDownloadRedirectedToAnotherHostGoesWithoutSession() throws Exception {
        JSONObject login = RenvorioAuth.login("demo@example.com", "demo123");
        RenvorioAuth.saveSession(app, login.getString("session"), login.getJSONObject("user"));
        final List<String> seen = new ArrayList<>();
        HttpServer srv = loopServer(seen, (x, port) -> {
            if (x.getRequestHeaders().getFirst("Host").startsWith("127.0.0.1")) {
                reply(x, 302, "http://localhost:" + port + "/files/jump.mrp", new byte[0]);
            } else {
                // 300 zero bytes serve as the game file.
                reply(x, 200, null, new byte[300]);
            }
        });
        try {
            JSONObject game = new JSONObject().put("id", "7901").put("name", "跳转").put("filename", "jump.mrp")
                    .put("downloadUrl", "http://127.0.0.1:" + srv.getAddress().getPort() + "/emu/fc/jump.mrp");
            Object[] res = romDownload(game);
            assertTrue(String.valueOf(res[0]), res[0] instanceof File);
            assertEquals(300, ((File) res[0]).length());
            assertEquals(Arrays.asList("127.0.0.1 /emu/fc/jump.mrp " + login.getString("session"), "localhost /files/jump.mrp null"), seen);
        } finally {
            srv.stop(0);
        }
    }

    @Test
    public void romDownloadEndlessRedirectsFailWithoutSavingTheRedirect() throws Exception {
        final List<String> seen = new ArrayList<>();
        HttpServer srv = loopServer(seen, (x, port) -> {
            // Each request for rN redirects to rN+1, so the chain never ends.
            int n = Integer.parseInt(x.getRequestURI().getPath().substring("/emu/fc/r".length()));
            reply(x, 302, "/emu/fc/r" + (n + 1), "moved".getBytes(StandardCharsets.UTF_8));
        });
        try {
            JSONObject game = new JSONObject().put("id", "7902").put("name", "绕圈").put("filename", "loop.mrp")
                    .put("downloadUrl", "http://127.0.0.1:" + srv.getAddress().getPort() + "/emu/fc/r0");
            Object[] res = romDownload(game);
            assertTrue(String.valueOf(res[0]), res[0] instanceof Exception);
            // Six requests, r0 and five redirects followed, after which the download fails.
            assertEquals(6, seen.size());
            // The redirect's body must not be kept as the game.
            assertFalse(new File(RenvorioMrpLauncher.workDir(app), "loop.mrp").exists());
        } finally {
            srv.stop(0);
        }
    }

    @Test
    public void leftoverPartialRomIsNotInstalledAndLaunchDownloadsAgain() throws Exception {
        JSONObject login = RenvorioAuth.login("demo@example.com", "demo123");
        RenvorioAuth.saveSession(app, login.getString("session"), login.getJSONObject("user"));
        final Activity a = open(new Intent(app, Activity.class));
        // an earlier download of 3001 (no filename: 3001.nes) broke off and left its temp file
        File part = new File(RenvorioFcLauncher.romDir(a), "3001.nes.part");
        // Only the first 40 bytes of the ROM, as an interrupted download leaves.
        Files.write(part.toPath(), Arrays.copyOf(Files.readAllBytes(new File("stubs/data/files/games/fc/adventure.nes").toPath()), 40));
        JSONObject game = new JSONObject().put("id", "3001").put("name", "冒险岛").put("_renvorioKind", "fc");
        // A .part file alone does not count as installed.
        assertFalse(RenvorioFcLauncher.isInstalled(a, game));
        RenvorioFcLauncher.launch(a, game, false);
        final Intent[] it = new Intent[1];
        assertTrue(Device.waitFor(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null, 30000));
        File rom = new File(it[0].getStringExtra("romPath"));
        // The finished file is named by the id without .part and holds the full ROM.
        assertEquals(new File(RenvorioFcLauncher.romDir(a), "3001.nes"), rom);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/games/fc/adventure.nes").toPath()), Files.readAllBytes(rom.toPath()));
    }

    @Test
    public void padSecondFingerSlidesFromAToBWhileStickIsHeld() throws Exception {
        final RenvorioFcPlayActivity a = open(playIntent("3002", "contra.nes", "魂斗罗"));
        RenvorioFcPadView pad = Device.first(a.getWindow().getDecorView(), RenvorioFcPadView.class);
        RenvorioFcPadLayout l = pad.getLayoutData();
        // Pixel centres of the stick, A and B.
        float[] joy = centre(pad, l, RenvorioFcPadLayout.IDX_JOY), btnA = centre(pad, l, RenvorioFcPadLayout.IDX_A),
                btnB = centre(pad, l, RenvorioFcPadLayout.IDX_B);
        Field keyBits = RenvorioFcPlayActivity.class.getDeclaredField("keyBits");
        keyBits.setAccessible(true);
        pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, joy));
        // A second finger, index 1 and id 1, goes down on A while the first holds the stick.
        pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), joy, btnA));
        // keyBits reads 1 for A alone and 2 for B alone.
        assertEquals("A held", 1, keyBits.getInt(a));
        // Sliding finger 1 onto B must release A and press B in one event.
        pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, joy, btnB));
        assertEquals("A let go, B held", 2, keyBits.getInt(a));
        pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), joy, btnB));
        pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, joy));
        // With every finger up no key bit is left.
        assertEquals(0, keyBits.getInt(a));
    }

    @Test
    public void netplayRestartIsNotStoppedByTheOldSessionsThread() throws Exception {
        // No netplay thread is left from an earlier test, so the threads found below are this
        // test's own.
        assertTrue("no session left running", Device.waitFor(() -> netThreads().isEmpty(), 10000));
        RenvorioFcNetplay np = new RenvorioFcNetplay();
        try {
            np.startClient("127.0.0.1", "t", FP);
            assertTrue(Device.waitFor(() -> bound(np), 5000));
            List<Thread> old = netThreads();
            // A second start must end the first session's threads without stopping the new one.
            np.startClient("127.0.0.1", "t", FP);
            for (Thread t : old) t.join(5000);
            for (Thread t : old) assertFalse(t.isAlive());
            assertTrue("new session still running", np.isActive());
        } finally {
            // In finally so no thread outlives the test.
            np.stop(null);
        }
    }

    @Test
    public void netplayHostRepeatsHandshakeReplyWhenTheFirstIsLost() throws Exception {
        assertTrue("no session left running", Device.waitFor(() -> netThreads().isEmpty(), 10000));
        RenvorioFcNetplay host = new RenvorioFcNetplay();
        // The peer socket plays the joiner from a free loopback port.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            host.startHost("t", FP);
            assertTrue(Device.waitFor(() -> bound(host), 5000));
            sendHello(peer);
            // Byte 4 of every packet is its type, and type 2 answers a HELLO; the test ignores
            // this one, as if it were lost.
            assertEquals("first reply (lost)", 2, untilType(peer, 2, 5000)[4]);
            assertTrue(host.isLinked());
            // A repeated HELLO from a peer already linked must get another reply.
            sendHello(peer);
            assertEquals("reply again", 2, untilType(peer, 2, 5000)[4]);
        } finally {
            host.stop(null);
        }
    }

    @Test
    public void netplayHostResendsOpeningStateUntilTheJoinerHasLoadedIt() throws Exception {
        assertTrue("no session left running", Device.waitFor(() -> netThreads().isEmpty(), 10000));
        final RenvorioFcNetplay host = new RenvorioFcNetplay();
        final byte[] boot = new byte[3000];
        Arrays.fill(boot, (byte) 7);
        // Once connected, the listener queues a 3000-byte boot state filled with 7 and reports the
        // local reset done, after which the host sends the opening state.
        host.setListener(new RenvorioFcNetplay.Listener() {
            public void onNetStatus(String text) {
            }

            public void onNetConnected(boolean isHost) {
                host.queueBootState(boot);
                host.notifyLocalResetDone();
            }

            public void onNetStartMatch() {
            }

            public void onNetDisconnected(String reason) {
            }

            public void onNetSharedSaveDone(int slot, boolean success) {
            }
        });
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            host.startHost("t", FP);
            assertTrue(Device.waitFor(() -> bound(host), 5000));
            sendHello(peer);
            // the first opening state arrives in three chunks and is lost here; it comes again
            byte[] first = untilType(peer, 12, 5000);
            // The int at byte 13 is 0 on the packet that starts the state.
            assertEquals(0, ByteBuffer.wrap(first, 13, 4).getInt());
            byte[] p;
            do {
                p = untilType(peer, 12, 5000);
            } while (ByteBuffer.wrap(p, 13, 4).getInt() != 0);
            // The int at byte 9 is the whole state's length, the 3000 bytes of boot.
            assertEquals(3000, ByteBuffer.wrap(p, 9, 4).getInt());
            // loaded: the joiner's SYNC starts the match
            peer.send(new DatagramPacket(simple(8), 5, InetAddress.getLoopbackAddress(), RenvorioFcNetplay.PORT));
            assertTrue(Device.waitFor(host::isMatchStarted, 5000));
        } finally {
            host.stop(null);
        }
    }

    /**
     * The eight-byte fingerprint both sides use; a HELLO carries it after the type byte.
     */
    static final byte[] FP = {1, 2, 3, 4, 5, 6, 7, 8};

    /** The live netplay IO threads. */
    private static List<Thread> netThreads() {
        List<Thread> out = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Netplay IO threads carry names that start with renvorio-fc-net.
            if (t.isAlive() && t.getName().startsWith("renvorio-fc-net")) out.add(t);
        }
        return out;
    }

    /** Whether the session's IO thread has its socket open. */
    private static boolean bound(RenvorioFcNetplay np) {
        try {
            // socket is private to RenvorioFcNetplay; non-null means the IO thread has opened it.
            Field f = RenvorioFcNetplay.class.getDeclaredField("socket");
            f.setAccessible(true);
            return f.get(np) != null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] simple(int type) {
        // Five bytes: the four-byte header constant, then the type.
        return ByteBuffer.allocate(5).putInt(0x4C46434E).put((byte) type).array();
    }

    /** A joiner's HELLO with FP, sent to the host's port on loopback. */
    private static void sendHello(DatagramSocket peer) throws Exception {
        // 16 bytes: 4 of header, type 1, 8 of fingerprint, the short 1 and the byte t, so
        // 4+1+8+2+1.
        byte[] b = ByteBuffer.allocate(16).putInt(0x4C46434E).put((byte) 1).put(FP).putShort((short) 1).put((byte) 't').array();
        peer.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), RenvorioFcNetplay.PORT));
    }

    /** The next packet of the type that reaches peer within ms, or a failure. */
    private static byte[] untilType(DatagramSocket peer, int type, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        byte[] buf = new byte[1400];
        while (System.currentTimeMillis() < end) {
            // The timeout shrinks to the time left, never below 1 ms, as 0 would wait forever.
            peer.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
            try {
                peer.receive(pkt);
            } catch (SocketTimeoutException e) {
                break;
            }
            // Packets of other types are skipped; the copy is cut to the received length.
            if (pkt.getLength() >= 5 && buf[4] == type) return Arrays.copyOf(buf, pkt.getLength());
        }
        throw new AssertionError("no packet of type " + type + " in " + ms + " ms");
    }

    private static float[] centre(RenvorioFcPadView pad, RenvorioFcPadLayout l, int idx) {
        // Turns the button's fractional centre into pixels.
        return new float[] {l.cx[idx] * pad.getWidth(), l.cy[idx] * pad.getHeight()};
    }

    /** A touch event with one finger (id 0, 1, ...) at each point. */
    private static MotionEvent fingers(int action, float[]... at) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[at.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            // Ids follow the order of the points, so a finger keeps its id across events as long
            // as it keeps its place.
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = at[i][0];
            pc[i].y = at[i][1];
        }
        long t = SystemClock.uptimeMillis();
        // Every event gets the current time as both down and event time, with precision 1 and no
        // meta or button state.
        return MotionEvent.obtain(t, t, action, at.length, pp, pc, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** Runs RenvorioRomDownload with a forced download; gives the File or the Exception it reports. */
    private Object[] romDownload(JSONObject game) {
        final Object[] res = new Object[1];
        final Activity a = open(new Intent(app, Activity.class));
        // true forces the download, so a file already present does not end it early.
        RenvorioRomDownload.start(a, game, true, new RenvorioRomDownload.Callback() {
            public void onSuccess(File file) {
                res[0] = file;
            }

            public void onError(Exception e) {
                res[0] = e;
            }
        });
        // Whichever callback runs fills res[0]; thirty seconds with neither fails the test.
        assertTrue(Device.waitFor(() -> res[0] != null, 30000));
        return res;
    }

    interface LoopHandler {
        void handle(HttpExchange x, int port) throws Exception;
    }

    /** A server on loopback that notes each request as "host path session" in seen. */
    private static HttpServer loopServer(final List<String> seen, final LoopHandler h) throws Exception {
        // Port 0 takes any free loopback port; handlers get it to build redirects.
        final HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        srv.createContext("/", x -> {
            String host = x.getRequestHeaders().getFirst("Host");
            synchronized (seen) {
                // Notes only the host name before the colon; seen is locked as requests are
                // handled off the test thread.
                seen.add(host.substring(0, host.indexOf(':')) + " " + x.getRequestURI().getPath() + " "
                        + x.getRequestHeaders().getFirst("X-User-Session"));
            }
            try {
                h.handle(x, srv.getAddress().getPort());
            } catch (Exception e) {
                // Any handler failure becomes a 500 with no body.
                reply(x, 500, null, new byte[0]);
            }
        });
        srv.start();
        return srv;
    }

    private static void reply(HttpExchange x, int code, String location, byte[] body) throws java.io.IOException {
        if (location != null) x.getResponseHeaders().set("Location", location);
        // A length of -1 tells the server there is no body; otherwise the exact length is sent.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }
}

/*
 * Drives the Robolectric hall activity through its list modes and dialogs by clicking labelled
 * views, then checks the games list, listMode and the status line. Each test starts from
 * Device.hall() and ends with Device.settle(). Most waits poll until listMode matches and loading
 * is false, so assertions run only after that mode's load has ended. The icon tests start two
 * loopback HTTP servers and point RenvorioMiniApi's private static activeIconSite at one of them
 * through reflection, restoring it afterwards. The download index is read and written straight
 * through RenvorioDlIndex.
 */
package com.renvorio.mrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hall's jobs: search, categories, developer, downloaded, detail, catalog switch, update. */
@RunWith(RobolectricTestRunner.class)
public class HallTest {
    /**
     * Replaced by tests that build a new activity, so waitList then watches the new hall.
     */
    RenvorioHallActivity hall;

    @Before
    public void setUp() {
        hall = Device.hall();
    }

    /**
     * Polls for up to 10 s. Both checks are needed: listMode can already hold the target value
     * before the fetch ends, and reading games then would see the old list.
     */
    private void waitList(int mode) {
        assertTrue("list " + mode, Device.waitFor(() -> hall.listMode == mode && !hall.loading, 10000));
    }

    @After
    public void tearDown() {
        Device.settle();
    }

    @Test
    public void searchListsMatchesOrSaysNone() {
        // The first term has exactly one match. The second term matches nothing, so the status
        // reports 0 款 and the list ends empty.
        hall.searchEt.setText("坦克");
        Device.click(hall.getWindow().getDecorView(), "搜索");
        waitList(1);
        assertEquals("坦克大战", hall.games.get(0).optString("name"));
        assertEquals("搜索「坦克」· 1 款", hall.statusTv.getText().toString());
        hall.searchEt.setText("没有这个游戏");
        Device.click(hall.getWindow().getDecorView(), "搜索");
        // The wait is on the status text, not on waitList(1): listMode is still 1 from the first
        // search, so waitList could pass before the second search arrives.
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().equals("搜索「没有这个游戏」· 0 款"), 10000));
        assertTrue(hall.games.isEmpty());
    }

    @Test
    public void categoryDialogFiltersAndHotRankingGoesBackToPopular() {
        Device.click(hall.getWindow().getDecorView(), "筛选");
        // The dialog is found by its row label, so this wait also proves the row reads 动作 with 12.
        // The filtered list size and the status line must then agree with that count.
        assertTrue(Device.waitFor(() -> Device.dialog("动作（12）") != null, 10000));
        Device.click(Device.dialog("动作（12）").getWindow().getDecorView(), "动作（12）");
        waitList(3);
        assertEquals(12, hall.games.size());
        for (JSONObject g : hall.games) assertEquals("动作", g.optString("category"));
        assertEquals("该类别：共 12 款", hall.statusTv.getText().toString());
        Device.click(hall.getWindow().getDecorView(), "筛选");
        assertTrue(Device.waitFor(() -> Device.dialog("★ 热门排行") != null, 10000));
        Device.click(Device.dialog("★ 热门排行").getWindow().getDecorView(), "★ 热门排行");
        // The hot-ranking row returns to mode 0, whose status counts all 36 games.
        waitList(0);
        assertEquals("热门：共 36 款", hall.statusTv.getText().toString());
    }

    @Test
    public void detailShowsGameAndDeveloperLinkListsTheDevelopersGames() {
        // The detail dialog is titled with the first game's name and must contain its description.
        JSONObject g = hall.games.get(0);
        hall.grid.getOnItemClickListener().onItemClick(hall.grid, null, 0, 0);
        Dialog d = Device.dialog(g.optString("name"));
        assertNotNull(d);
        assertNotNull(Device.find(d.getWindow().getDecorView(), g.optString("description")));
        String dev = g.optString("developer");
        // The developer link's label is 开发者：, the name and " ›". Clicking it must close the detail
        // before the developer list (mode 4) loads.
        Device.click(d.getWindow().getDecorView(), "开发者：" + dev + " ›");
        assertFalse(d.isShowing());
        waitList(4);
        for (JSONObject x : hall.games) assertEquals(dev, x.optString("developer"));
        // The count comes from hall.listTotal, so only the wording and the developer are fixed
        // here.
        assertEquals("开发者「" + dev + "」：共 " + hall.listTotal + " 款", hall.statusTv.getText().toString());
    }

    @Test
    public void downloadedTabListsIndexedGamesOrPrompts() throws Exception {
        Device.click(hall.getWindow().getDecorView(), "已下载");
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().startsWith("暂无本站已下载游戏"), 10000));
        JSONObject g = hall.games.isEmpty() ? null : hall.games.get(0);
        assertNull(g);
        // A 100-byte file is written under the launcher's work dir and recorded as id 1002 with a
        // name. A second tap on the tab must then list it.
        java.io.File f = new java.io.File(RenvorioMrpLauncher.workDir(hall), "saved.mrp");
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), new byte[100]);
        RenvorioDlIndex.remember(hall, "1002", f, new JSONObject().put("name", "坦克大战"));
        Device.click(hall.getWindow().getDecorView(), "已下载");
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().equals("已下载 · 1 款"), 10000));
        assertEquals("坦克大战", hall.games.get(0).optString("name"));
        // The downloaded entry's dialog offers 删除. The confirm's positive button (button1) must
        // remove both the file and the index entry, after which the tab shows its empty prompt
        // again.
        hall.grid.getOnItemClickListener().onItemClick(hall.grid, null, 0, 0);
        Dialog d = Device.dialog("删除");
        Device.click(d.getWindow().getDecorView(), "删除");
        Dialog confirm = Device.dialog("删除「坦克大战」的本地文件？");
        confirm.findViewById(android.R.id.button1).performClick();
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().startsWith("暂无本站已下载游戏"), 10000));
        assertFalse(f.exists());
        assertFalse(RenvorioDlIndex.read(hall).has("1002"));
    }

    @Test
    public void catalogBubbleSwitchesModeAndReloads() {
        Device.click(hall.getWindow().getDecorView(), "资源");
        // The catalog bubble is a PopupWindow with no title to search by, so the application
        // shadow's latest popup is taken.
        PopupWindow pw = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(pw);
        Device.click(pw.getContentView(), "JAR");
        // The stored mode and RenvorioApi's mode both change at the click, before the reload. The
        // reloaded list (mode 5) then shows the JAR logo, the 已安装 tab and ids starting with 20.
        assertEquals("jar", RenvorioCatalogMode.get(hall));
        assertTrue(RenvorioApi.isJarMode());
        waitList(5);
        assertTrue(hall.logoTv.getText().toString().startsWith("乐匣-JAR"));
        assertNotNull(Device.find(hall.getWindow().getDecorView(), "已安装"));
        assertTrue(hall.games.get(0).optString("id").startsWith("20"));
    }

    @Test
    public void keptModeIsAppliedAtStart() {
        // Stored mode fc but API mode mrp: a new hall that reports fc must have applied the stored
        // value during setup. FC ids begin with 30.
        RenvorioCatalogMode.set(RuntimeEnvironment.getApplication(), "fc");
        RenvorioApi.setCatalogMode("mrp");
        final RenvorioHallActivity h = Robolectric.buildActivity(RenvorioHallActivity.class).setup().get();
        assertTrue(RenvorioApi.isFcMode());
        assertTrue(Device.waitFor(() -> !h.loading && !h.games.isEmpty(), 10000));
        assertTrue(h.games.get(0).optString("id").startsWith("30"));
    }

    @Test
    public void updateDownloadsApkAndHandsItToInstallerAnnouncementOnce() {
        // The hall shows an update dialog for 1.0.80. Accepting it must hand the downloaded APK on
        // as an ACTION_VIEW intent typed as a package archive.
        Dialog upd = Device.dialog("发现新版本 1.0.80");
        assertNotNull(upd);
        ((android.app.AlertDialog) upd).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it polled; getNextStartedActivity
        // removes it from the queue.
        final Intent[] it = new Intent[1];
        assertTrue(Device.waitFor(() -> (it[0] = shadowOf(hall).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, it[0].getAction());
        assertEquals("application/vnd.android.package-archive", it[0].getType());
        // The announcement (button 知道了) follows the update. After it is dismissed once, a second
        // hall must not show it again.
        Dialog ann = Device.dialog("知道了");
        assertNotNull(Device.find(ann.getWindow().getDecorView(), "新增 FC 游戏分类，欢迎体验。"));
        ann.dismiss();
        final RenvorioHallActivity again = Robolectric.buildActivity(RenvorioHallActivity.class).setup().get();
        // The result is not asserted. This only gives the new hall up to 5 s to raise its own
        // update dialog, distinct from upd, before checking that no announcement appeared.
        Device.waitFor(() -> Device.dialog("发现新版本 1.0.80") != null && Device.dialog("发现新版本 1.0.80") != upd, 5000);
        assertNull(Device.dialog("知道了"));
    }

    @Test
    public void developerLinkInFcModeListsTheDevelopersFcGames() {
        RenvorioCatalogMode.set(RuntimeEnvironment.getApplication(), "fc");
        // The stored mode must be set before this activity is built, so its first load is already
        // FC.
        hall = Robolectric.buildActivity(RenvorioHallActivity.class).setup().get();
        assertTrue(Device.waitFor(() -> !hall.loading && !hall.games.isEmpty(), 10000));
        JSONObject g = hall.games.get(0);
        String dev = g.optString("developer");
        hall.grid.getOnItemClickListener().onItemClick(hall.grid, null, 0, 0);
        Dialog d = Device.dialog(g.optString("name"));
        Device.click(d.getWindow().getDecorView(), "开发者：" + dev + " ›");
        waitList(4);
        // Exactly two games, all with FC ids and the same developer: the developer query keeps to
        // the active catalog.
        assertEquals(2, hall.games.size());
        for (JSONObject x : hall.games) {
            assertTrue(x.optString("id").startsWith("30"));
            assertEquals(dev, x.optString("developer"));
        }
    }

    @Test
    public void downloadsRememberedAtOnceFromTwoThreadsAreAllKept() throws Exception {
        // Two threads each record 60 ids at the same time: 7000–7059 and 7100–7159. All 120 must
        // survive, so neither thread's write may overwrite the other's. Only index entries are
        // made; the .mrp files are never created.
        final java.io.File dir = new java.io.File(RenvorioMrpLauncher.workDir(hall), "two");
        dir.mkdirs();
        Thread[] ts = new Thread[2];
        for (int t = 0; t < ts.length; t++) {
            // t=0 gives base 7000 and t=1 gives 7100. Since i stops at 59, the two ranges never
            // overlap.
            final int base = 7000 + t * 100;
            ts[t] = new Thread(() -> {
                for (int i = 0; i < 60; i++) {
                    RenvorioDlIndex.remember(hall, String.valueOf(base + i), new java.io.File(dir, (base + i) + ".mrp"), null);
                }
            });
        }
        for (Thread t : ts) t.start();
        // Each join waits at most 30 s. A thread still running after that leaves the index read on
        // partial data.
        for (Thread t : ts) t.join(30000);
        JSONObject index = RenvorioDlIndex.read(hall);
        for (int i = 0; i < 60; i++) {
            // The messages name the missing id's offset: i=5 gives "75" and "715".
            assertTrue("7" + i, index.has(String.valueOf(7000 + i)));
            assertTrue("71" + i, index.has(String.valueOf(7100 + i)));
        }
    }

    @Test
    public void iconFromPrivateServerTriesMirrorWithoutItsCredentials() throws Exception {
        // dav answers 404 to everything and mirror serves icons. The url points at dav, so a
        // bitmap proves a fallback to the mirror. dav received a Basic header while the mirror
        // received none, so the credentials stayed with dav.
        Icons dav = new Icons(false), mirror = new Icons(true);
        try {
            Bitmap b = loadIcon("http://127.0.0.1:" + dav.port() + "/dav/posters/5001.png", mirror.port());
            assertNotNull(b);
            assertTrue(dav.auth.get().startsWith("Basic "));
            assertEquals("none", mirror.auth.get());
            // The media host itself, reached through the https route, answers 401 without them.
            assertNotNull(loadIcon("https://vod-server.example/dav/%E5%89%A7%E9%9B%86/%E6%98%9F%E8%BE%B0%E5%A4%A7%E6%B5%B7/poster.png", mirror.port()));
        } finally {
            dav.stop();
            mirror.stop();
        }
    }

    @Test
    public void iconFromUnreachableHostFallsBackToMirror() throws Exception {
        int closed;
        // Binding port 0 and closing the socket at once leaves a loopback port with nothing
        // listening, so the fetch fails to connect and must fall back to the mirror.
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = ss.getLocalPort();
        }
        Icons mirror = new Icons(true);
        try {
            assertNotNull(loadIcon("http://127.0.0.1:" + closed + "/icons/5002.png", mirror.port()));
            assertEquals("none", mirror.auth.get());
        } finally {
            mirror.stop();
        }
    }

    /** Loads the icon with the active icon site on the given loopback port, then puts the site back. */
    private Bitmap loadIcon(String url, int sitePort) throws Exception {
        // The field is static, so get and set take a null target. It is restored in finally so
        // later tests see the original site even when the load fails.
        java.lang.reflect.Field site = RenvorioMiniApi.class.getDeclaredField("activeIconSite");
        site.setAccessible(true);
        Object kept = site.get(null);
        try {
            site.set(null, "http://127.0.0.1:" + sitePort + "/dymg");
            final Bitmap[] out = new Bitmap[1];
            final boolean[] done = new boolean[1];
            // The cache folder is named after the port, so each server gets its own folder and an
            // icon cached by an earlier call cannot answer for it.
            RenvorioIconCache.load(new java.io.File(hall.getCacheDir(), "icons-" + sitePort), url, b -> {
                out[0] = b;
                done[0] = true;
            });
            // Waits up to 30 s for the callback. A null bitmap passed to the callback is returned
            // as null.
            assertTrue(Device.waitFor(() -> done[0], 30000));
            return out[0];
        } finally {
            site.set(null, kept);
        }
    }

    /** A loopback icon host: answers 404, or a mini icon under /dymg/game_icons/, and keeps the last Authorization it got. */
    private static final class Icons {
        /**
         * Starts as "unasked" and becomes "none" for a request without the header. "none"
         * therefore proves a request arrived without credentials, while "unasked" would mean none
         * arrived.
         */
        final java.util.concurrent.atomic.AtomicReference<String> auth = new java.util.concurrent.atomic.AtomicReference<String>("unasked");
        final com.sun.net.httpserver.HttpServer server;

        Icons(final boolean serve) throws Exception {
            // Port 0 lets the OS choose a free loopback port, which port() reads back.
            server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", x -> {
                String a = x.getRequestHeaders().getFirst("Authorization");
                auth.set(a == null ? "none" : a);
                String p = x.getRequestURI().getPath();
                // substring(17) strips "/dymg/game_icons/", which is 17 characters:
                // /dymg/game_icons/5001.png reads 5001.png from the local game_icons folder.
                byte[] body = serve && p.startsWith("/dymg/game_icons/")
                        ? java.nio.file.Files.readAllBytes(new java.io.File("stubs/data/mini/game_icons", p.substring(17)).toPath())
                        : new byte[0];
                x.getResponseHeaders().set("Content-Type", "image/png");
                // An empty body gets 404 with length -1, which HttpExchange takes as no body. A
                // non-empty body gets 200 with its exact length.
                x.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
                x.getResponseBody().write(body);
                x.close();
            });
            server.start();
        }

        int port() {
            return server.getAddress().getPort();
        }

        void stop() {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}

/*
 * Exercises the video catalog end to end under Robolectric. Each test either switches the hall to
 * the vod catalog or builds the player activity directly, then drives taps, dialogs and intents
 * and checks the screen, the started activities and what the local server returns. setUp puts the
 * Wi-Fi address on loopback so every play and cast link matches LOCAL. tearDown stops the cast
 * server that holds port 18765 so the next test can bind it. Helpers find the tappable ancestor of
 * a text, wait for dialogs and started intents, and fetch URLs with an optional Range header,
 * returning the status line and the body.
 */
package com.renvorio.mrp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Video (VOD): enter, open, play, history, LAN cast, netdisk search; the API key gate and the soft-decode fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp") // tall enough for every row of the one-column list
public class VodTest {
    /**
     * Relative path of movie 101, used for the player's path extra, expected as /dav/ plus this,
     * and for reading the same file from stubs/data/vod/dav to compare ranged reads.
     */
    static final String MOVIE_101 = "电影/流浪星球 (2019)/流浪星球.2019.1080p.mp4";
    /**
     * Regex for an address served by the local proxy: loopback on port 18765, a 32-hex-digit id
     * and a 16-hex-digit key; it only matches because setUp puts the Wi-Fi address on 127.0.0.1.
     */
    static final String LOCAL = "http://127\\.0\\.0\\.1:18765/v/[0-9a-f]{32}\\?k=[0-9a-f]{16}";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by vodHall or Device.hall in each test; waitList and screen read it, so it must be
     * set before they run.
     */
    RenvorioHallActivity hall;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        // The cast link is built from the Wi-Fi address: loopback here, never a LAN one.
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
    }

    @After
    public void tearDown() {
        RenvorioVodCastServer.stop(); // the local play and cast server holds port 18765
        Device.settle();
    }

    private void vodHall() {
        // The mode is stored before the hall opens, so the hall starts in the vod catalog;
        // waitList(5) then waits for the list mode the vod home uses.
        RenvorioCatalogMode.set(app, "vod");
        hall = Device.hall();
        waitList(5);
    }

    private void waitList(int mode) {
        // Waits up to 10 s for the given listMode with loading done and at least one row laid out;
        // in these tests mode 5 is the vod home and 1 a search result.
        assertTrue("list " + mode, Device.waitFor(() -> hall.listMode == mode && !hall.loading && hall.grid.getChildCount() > 0, 10000));
    }

    private View screen() {
        return hall.getWindow().getDecorView();
    }

    /** The tappable view (a list row, a card) that shows this text. */
    private static View row(View root, String text) {
        View v = Device.find(root, text);
        assertNotNull("no " + text + " in " + Device.texts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    private static Dialog waitDialog(String text) {
        // The one-element array lets the lambda store the dialog it found, since a captured local
        // cannot be reassigned.
        final Dialog[] d = new Dialog[1];
        assertTrue("dialog " + text, Device.waitFor(() -> (d[0] = Device.dialog(text)) != null, 10000));
        return d[0];
    }

    private static Intent waitStarted(Activity a) {
        final Intent[] it = new Intent[1];
        // getNextStartedActivity consumes the intent, so each call waits for a new start; an
        // earlier unconsumed start would be returned first.
        assertTrue("started", Device.waitFor(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null, 10000));
        return it[0];
    }

    /**
     * Depth-first, parent before children, so get(0) is the first match in layout order; matches
     * are appended to the caller's list.
     */
    private static <T extends View> List<T> all(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, out);
        return out;
    }

    private static String names(List<JSONObject> games) {
        List<String> out = new ArrayList<String>();
        for (JSONObject g : games) out.add(g.optString("name"));
        // Sorted so the comparison pins the set of names, not the order the list shows them in.
        Collections.sort(out);
        return out.toString();
    }

    /** "status Content-Range" and the body of a GET. */
    private static Object[] get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        int code = c.getResponseCode();
        // Statuses of 400 and up are read from the error stream, which carries their body; a
        // missing Content-Range prints as null, as in the "401 null" check below.
        return new Object[]{code + " " + c.getHeaderField("Content-Range"), (code >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes()};
    }

    private static String text(Object[] got) {
        return new String((byte[]) got[1], StandardCharsets.UTF_8);
    }

    /** The player as RenvorioVodLauncher starts it for a movie. */
    private static ActivityController<RenvorioVodPlayerActivity> player(long id, String title) {
        // Mirrors the extras of a movie launch: empty show key, episode label and path, and movie
        // true.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), RenvorioVodPlayerActivity.class).putExtra("id", id).putExtra("title", title)
                .putExtra("show_key", "").putExtra("episode_label", "").putExtra("movie", true).putExtra("path", "");
        // setup() runs create through resume, so the player starts loading at once.
        return Robolectric.buildActivity(RenvorioVodPlayerActivity.class, it).setup();
    }

    @Test
    public void videoFromCatalogBubbleListsMoviesAndSeriesWithSearchAndRefresh() {
        hall = Device.hall();
        Device.click(screen(), "资源");
        PopupWindow pw = shadowOf(app).getLatestPopupWindow();
        Device.click(pw.getContentView(), "影视");
        // Switching catalogs reloads asynchronously, so the wait covers both the mode flag and a
        // finished, non-empty load.
        assertTrue(Device.waitFor(() -> RenvorioCatalogMode.isVod(hall) && !hall.loading && !hall.games.isEmpty(), 10000));
        waitList(5);
        assertTrue(RenvorioApi.isVodMode());
        assertEquals(1, hall.grid.getNumColumns());
        assertNotNull(Device.find(screen(), "投屏"));
        assertNull(Device.find(screen(), "筛选"));
        assertNotNull(Device.find(screen(), "历史"));
        assertEquals("首页随机 · 共 7 款", hall.statusTv.getText().toString());
        assertEquals("[夜航, 山海之间, 星辰大海, 星际信使, 流浪星球, 雾城档案, 青山不语]", names(hall.games));
        assertNotNull(Device.find(hall.grid, "5 集"));
        assertNotNull(Device.find(hall.grid, "电影 · 3KB"));

        hall.searchEt.setText("星");
        Device.click(screen(), "搜索");
        waitList(1);
        assertEquals("搜索「星」· 3 款", hall.statusTv.getText().toString());
        assertEquals("[星辰大海, 星际信使, 流浪星球]", names(hall.games));
        // Three results but four adapter rows: the extra row is the netdisk search entry, which
        // the home list lacks.
        assertEquals(4, hall.adapter.getCount());
        assertNotNull(Device.find(hall.grid, "搜索网盘"));

        Device.click(screen(), "首页");
        waitList(5);
        assertEquals(7, hall.games.size());
        assertNull(Device.find(hall.grid, "搜索网盘"));
    }

    @Test
    public void rowsPlayMoviesListEpisodesAndLongPressRemembersThePlayer() {
        vodHall();
        // A movie row starts the player directly with the movie's id, title and dav path, and then
        // marks the row as watched.
        row(hall.grid, "流浪星球").performClick();
        Intent it = waitStarted(hall);
        assertEquals(RenvorioVodPlayerActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(101L, it.getLongExtra("id", 0));
        assertEquals("流浪星球", it.getStringExtra("title"));
        assertTrue(it.getBooleanExtra("movie", false));
        assertEquals("/dav/" + MOVIE_101, it.getStringExtra("path"));
        assertNotNull(Device.find(hall.grid, "✓ 流浪星球"));

        row(hall.grid, "星辰大海").performClick();
        // A series row opens an episode list instead; item 3 is the fourth entry, S02E01, which
        // starts with id 204.
        AlertDialog eps = (AlertDialog) waitDialog("星辰大海 · 5 集");
        assertEquals("[S01E01  启航, S01E02  暗流, S01E03  灯塔, S02E01  归港, S02E02  远方]", Arrays.toString(shadowOf(eps).getItems()));
        shadowOf(eps).clickOnItem(3);
        it = waitStarted(hall);
        assertEquals(204L, it.getLongExtra("id", 0));
        assertEquals("星辰大海", it.getStringExtra("show_key"));
        assertEquals("S02E01", it.getStringExtra("episode_label"));
        assertFalse(it.getBooleanExtra("movie", true));

        // A long press resets the remembered player and opens the chooser; picking index 1
        // launches an outside viewer with a local proxy link.
        row(hall.grid, "星际信使").performLongClick();
        assertEquals("重选播放器", ShadowToast.getTextOfLatestToast());
        AlertDialog chooser = (AlertDialog) waitDialog("选择播放器");
        shadowOf(chooser).clickOnItem(1); // 外部播放器
        it = waitStarted(hall);
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("video/*", it.getType());
        assertTrue(it.getDataString(), it.getDataString().matches(LOCAL));
        // A plain click now reuses the outside choice without a chooser, and its link differs from
        // the first, so these two plays each got their own address.
        row(hall.grid, "星际信使").performClick();
        Intent again = waitStarted(hall);
        assertEquals(Intent.ACTION_VIEW, again.getAction());
        assertFalse(again.getDataString().equals(it.getDataString()));
        // The latest dialog is still the earlier, now closed chooser, so no new chooser was shown.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == chooser && !chooser.isShowing());
    }

    @Test
    public void playerRecordsThePlayAndDrivesExoOverTheLocalProxy() throws Exception {
        // Built directly rather than from the hall, so only the player and the local proxy take
        // part.
        RenvorioVodPlayerActivity p = player(101, "流浪星球").get();
        View screen = p.getWindow().getDecorView();
        assertTrue(Device.texts(screen).toString(),
                Device.waitFor(() -> Device.find(screen, "流浪星球") != null && Device.find(screen, "正在缓冲…") == null, 10000));
        assertEquals(View.GONE, ((ProgressBar) ReflectionHelpers.getField(p, "playBuffering")).getVisibility());
        JSONObject h = RenvorioVodHistory.list(p).get(0);
        assertEquals(101L, h.optLong("file_id"));
        assertEquals("movie", h.optString("vod_item"));

        ExoPlayer exo = ReflectionHelpers.getField(p, "player");
        String url = exo.getCurrentMediaItem().localConfiguration.uri.toString();
        assertTrue(url, url.matches(LOCAL));
        byte[] file = Files.readAllBytes(new File("stubs/data/vod/dav", MOVIE_101).toPath());
        // A ranged request must return 206 with bytes 100 to 199 of the file on disk and the
        // file's full length after the slash.
        Object[] part = get(url, "bytes=100-199");
        assertEquals("206 bytes 100-199/" + file.length, part[0]);
        assertArrayEquals(Arrays.copyOfRange(file, 100, 200), (byte[]) part[1]);

        assertTrue(exo.isPlaying());
        ImageButton playBtn = ReflectionHelpers.getField(p, "playBtn");
        // Each tap toggles playback and swaps the button's icon resource between play and pause.
        playBtn.performClick();
        assertFalse(exo.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(playBtn.getDrawable()).getCreatedFromResId());
        playBtn.performClick();
        assertTrue(exo.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(playBtn.getDrawable()).getCreatedFromResId());

        // The file's header gives the duration and the picture's size: it plays on, past the
        // no-picture watchdog, with the time running.
        Device.advance(5500);
        // 5.5 s of the test clock shows as 00:05 against the 2:05:00 duration, and the player
        // field still holds the same instance.
        assertEquals("00:05 / 2:05:00", ((TextView) ReflectionHelpers.getField(p, "timeTv")).getText().toString());
        assertSame(exo, ReflectionHelpers.getField(p, "player"));
        assertTrue(exo.isPlaying());
    }

    @Test
    public void historyTabListsPlaysWithWatchedMarks() {
        vodHall();
        Device.click(screen(), "历史");
        // An empty history shows a hint line instead of rows.
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().equals("暂无观看历史，去首页点开影片吧"), 10000));
        // What the player records for a movie and for an episode.
        RenvorioVodHistory.recordPlay(hall, 101, "流浪星球", "", "", true);
        RenvorioVodHistory.recordPlay(hall, 202, "星辰大海", "星辰大海", "S01E02", false);
        // Tapping the tab again reloads it with the two recorded plays.
        Device.click(screen(), "历史");
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().equals("历史 · 2 部") && hall.grid.getChildCount() == 2, 10000));
        // The episode recorded last is listed first, named with its episode label.
        assertEquals("星辰大海 · S01E02", hall.games.get(0).optString("name"));
        assertNotNull(Device.find(hall.grid, "看到 S01E02"));
        assertNotNull(Device.find(hall.grid, "✓ 流浪星球"));
        // Resuming from history starts the episode with the show's title and its label, not the
        // combined row name.
        row(hall.grid, "星辰大海 · S01E02").performClick();
        Intent it = waitStarted(hall);
        assertEquals(202L, it.getLongExtra("id", 0));
        assertEquals("星辰大海", it.getStringExtra("title"));
        assertEquals("S01E02", it.getStringExtra("episode_label"));
        assertFalse(it.getBooleanExtra("movie", true));
    }

    @Test
    public void castDialogAfterSignInStartsServerAndServiceShowsLinkCopiesAndStops() throws Exception {
        vodHall();
        Device.click(screen(), "投屏");
        // Casting needs a signed-in account, so the first tap shows a toast and a login dialog.
        assertEquals("投屏需先登录账号", ShadowToast.getTextOfLatestToast());
        AlertDialog login = (AlertDialog) waitDialog("忘记密码？");
        // The fields are found by type; in layout order index 0 is the account and 1 the password.
        List<EditText> fields = all(login.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("demo@example.com");
        fields.get(1).setText("demo123");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View cast = waitDialog("局域网投屏").getWindow().getDecorView();
        assertNotNull(Device.find(cast, "未开启"));

        Device.click(cast, "开启投屏");
        // The server starts asynchronously; the status line names the port once it listens.
        assertTrue(Device.waitFor(() -> Device.find(cast, "已开启 · 端口 18765 · 可切其他 App（保留通知）") != null, 10000));
        String key = RenvorioVodCastServer.getSessionKey(app);
        String link = "http://127.0.0.1:18765/?k=" + key;
        // The session key is 16 hex digits and is the k parameter of the link that is shown,
        // notified and copied.
        assertTrue(key.matches("[0-9a-f]{16}"));
        assertNotNull(Device.find(cast, link));
        ImageView qr = all(cast, ImageView.class, new ArrayList<ImageView>()).get(0);
        // The QR code is the first ImageView in the dialog, drawn as a bitmap 512 pixels wide.
        assertEquals(512, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(RenvorioVodCastService.class.getName(), svc.getComponent().getClassName());
        // Robolectric only records startService, so the service is built and started here to post
        // its notification, whose text must be the link.
        ServiceController<RenvorioVodCastService> service = Robolectric.buildService(RenvorioVodCastService.class, svc).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Device.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1
                && link.equals(String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text"))), 10000));
        // After 800 ms of test time the dialog asks to be excluded from battery optimizations.
        Device.advance(800);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(hall).getNextStartedActivity().getAction());

        assertTrue(text(get(link, null)).contains("乐匣 · 局域网投屏"));
        // q is the URL-encoded keyword; with the key the movie search returns 2 hits, and a
        // request without k gets 401 and no Content-Range.
        JSONObject movies = new JSONObject(text(get("http://127.0.0.1:18765/api/movies?q=%E6%98%9F&k=" + key, null)));
        assertEquals(2, movies.getInt("total"));
        assertEquals("流浪星球", movies.getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals(3, new JSONObject(text(get("http://127.0.0.1:18765/api/shows?k=" + key, null))).getInt("total"));
        assertEquals("401 null", get("http://127.0.0.1:18765/api/movies", null)[0]);

        Device.click(cast, "复制链接");
        assertEquals(link, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        Device.click(cast, "停止");
        assertEquals(RenvorioVodCastService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must leave no status file in the app's files dir.
        service.destroy();
        assertFalse(new File(app.getFilesDir(), "renvorio_cast_status.txt").exists());
        // The dialog looks again 200 ms later, real time on a phone, in which the closed port is let
        // go (the JVM frees it once the accept thread has woken up); this clock has to be moved.
        assertTrue("still listening", Device.waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", 18765)) {
                return false;
            } catch (ConnectException expected) {
                return true; // stopped
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }, 5000));
        Device.advance(200);
        // With the port closed and the 200 ms recheck run, the dialog reads as off again.
        assertNotNull(Device.find(cast, "未开启"));
    }

    @Test
    public void netdiskRowOfVodSearchStreamsSharesWithChipsOpensAndCopies() {
        vodHall();
        hall.searchEt.setText("流浪星球");
        Device.click(screen(), "搜索");
        waitList(1);
        // The netdisk row opens a dialog that searches public shares for the search keyword.
        row(hall.grid, "搜索网盘").performClick();
        View d = waitDialog("公开网盘检索 · 关键词「流浪星球」").getWindow().getDecorView();
        assertTrue(Device.waitFor(() -> Device.find(d, "共 3 条第三方分享") != null, 10000));
        assertNotNull(Device.find(d, "流浪星球 (2019) 4K 高码率"));
        assertNotNull(Device.find(d, "热门"));
        // A provider chip limits the list to that provider's one share, and 全部 restores all of
        // them.
        Device.click(d, "夸克网盘");
        assertNotNull(Device.find(d, "夸克网盘 · 1 条"));
        assertNull(Device.find(d, "流浪星球 1080P 国语中字"));
        Device.click(d, "全部");
        // Tapping a share opens its link in a new task; a long press copies it instead.
        row(d, "流浪星球 1080P 国语中字").performClick();
        Intent open = shadowOf(hall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.aliyundrive.com/s/LlStar2019a", open.getDataString());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        row(d, "流浪星球 导演剪辑版").performLongClick();
        assertEquals("已复制分享链接", ShadowToast.getTextOfLatestToast());
        assertEquals("https://pan.baidu.com/s/1LangLangXingQiu",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void wrongApiKeyStopsThePlayWithTheServersMessage() {
        // The wrong key is set before the player starts, so its first request fails, the message
        // is shown and toasted, and the cast server is not left running.
        RenvorioVodApi.setApiKey(app, "not-the-key");
        View screen = player(101, "流浪星球").get().getWindow().getDecorView();
        assertTrue(Device.texts(screen).toString(), Device.waitFor(() -> Device.find(screen, "API Key 无效") != null, 10000));
        assertEquals("API Key 无效", ShadowToast.getTextOfLatestToast());
        assertFalse(RenvorioVodCastServer.isRunning());
    }

    @Test
    public void softDecodeIsTriedForMkvAndForAnAddressExoCannotReadAndFailsAsWrittenWithoutThePlugin() {
        // An mkv goes straight to soft decode, which fails here with HTTP 404, and no ExoPlayer is
        // built.
        ActivityController<RenvorioVodPlayerActivity> mkv = player(103, "夜航");
        View s1 = mkv.get().getWindow().getDecorView();
        assertTrue(Device.texts(s1).toString(), Device.waitFor(() -> Device.find(s1, "播放器下载 HTTP 404") != null, 10000));
        assertNull(ReflectionHelpers.getField(mkv.get(), "player"));
        // The first player is torn down so its state cannot reach the second.
        mkv.pause().stop().destroy();

        RenvorioVodPlayerActivity mp4 = player(104, "星际信使").get();
        View s2 = mp4.getWindow().getDecorView();
        assertTrue(Device.waitFor(() -> ReflectionHelpers.getField(mp4, "player") != null, 10000));
        ExoPlayer exo = ReflectionHelpers.getField(mp4, "player");
        String url = exo.getCurrentMediaItem().localConfiguration.uri.toString();
        // The same address with the key set to 0 is refused by the proxy, so hard decode fails,
        // the player is dropped and soft decode fails with the same 404.
        exo.setMediaItem(new MediaItem.Builder().setUri(Uri.parse(url.replaceAll("k=\\w+", "k=0"))).build()); // the proxy refuses it
        assertTrue(Device.waitFor(() -> "硬解失败，改用软解…".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(ReflectionHelpers.getField(mp4, "player"));
        assertTrue(Device.texts(s2).toString(), Device.waitFor(() -> Device.find(s2, "播放器下载 HTTP 404") != null, 10000));
    }

    @Test
    public void rowBindLeavesTheListAloneAndARowRecycledForASeriesHasNoChooser() {
        vodHall();
        final int[] changes = new int[1];
        hall.adapter.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        View movieRow = row(hall.grid, "流浪星球");
        int series = -1;
        for (int i = 0; i < hall.games.size(); i++) if (hall.games.get(i).optString("name").equals("星辰大海")) series = i;
        // Rebinds the movie row's view at the series position, as list recycling would.
        View rebound = hall.adapter.getView(series, movieRow, hall.grid);
        assertSame(movieRow, rebound);
        assertEquals(0, changes[0]); // a bind does not refresh the list, which would bind the rows again
        assertNotNull(Device.find(rebound, "星辰大海"));
        // The recycled row no longer carries the movie's long press, so no chooser opens.
        assertFalse(rebound.performLongClick());
        assertNull(Device.dialog("选择播放器"));
    }

    @Test
    public void playerLeftWhileTheAddressLoadsStartsNoPlayer() {
        ActivityController<RenvorioVodPlayerActivity> c;
        // The address is handed out under the cast server's lock: held here, the player is left
        // before it arrives.
        synchronized (ReflectionHelpers.getStaticField(RenvorioVodCastServer.class, "LOCK")) {
            c = player(101, "流浪星球");
            // The player is destroyed while the loading thread waits for the lock, so once it gets
            // the address the player is already gone.
            c.pause().stop().destroy();
        }
        assertTrue(Device.waitFor(() -> {
            // Waits for the renvorio-exo-boot thread to end; the main looper is then run so any
            // posted player start is processed before the check.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("renvorio-exo-boot")) return false;
            return true;
        }, 10000));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ReflectionHelpers.getField(c.get(), "player"));
    }
}

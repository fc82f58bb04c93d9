/*
 * Robolectric tests drive the hall activity into the mini-game catalog and check its lists,
 * filters, search, recent tab and the play screen's ☰ menu. Every test gets a fresh hall from
 * setUp and ends with Device.settle in tearDown. enterMini flips the catalog through the resource
 * popup. The helpers then poll the hall's listMode and loading fields, so assertions run only
 * after an asynchronous list load has ended. openRow fakes a grid click and hands back the intent
 * the hall started, which play or Robolectric.buildActivity turns into a running
 * RenvorioMiniPlayActivity.
 */
package com.renvorio.mrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Mini games: the 小游戏 switch and list, categories and search, play with its ☰ menu, 最近. */
@RunWith(RobolectricTestRunner.class)
public class MiniTest {
    /**
     * Prefix of every expected icon and play URL; the assertions build whole strings from it, so
     * it has to match what the catalog answers with.
     */
    static final String SITE = "https://mg.newhost.example/dymg";
    RenvorioHallActivity hall;

    @Before
    public void setUp() {
        // Rebuilt before each test, so no list mode, cache of cells or toast carries over between
        // tests.
        hall = Device.hall();
    }

    private View screen() {
        return hall.getWindow().getDecorView();
    }

    /**
     * Polls for up to ten seconds. The tests pass 5 after 首页, 3 after picking a category, 1 after
     * a search; the recent tab shows as 2.
     */
    private void waitList(int mode) {
        assertTrue("list " + mode, Device.waitFor(() -> hall.listMode == mode && !hall.loading, 10000));
    }

    /** The catalog bubble's 小游戏 row, then the mini home list. */
    private void enterMini() {
        Device.click(screen(), "资源");
        // The catalog switch is a popup window, not a dialog, so the application shadow's latest
        // popup supplies the view to click in.
        PopupWindow pw = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Device.click(pw.getContentView(), "小游戏");
        // Waiting until the first game is a mini game, and not just for mode 5, keeps a list still
        // holding the other catalog's rows from passing.
        assertTrue("mini list", Device.waitFor(() -> RenvorioCatalogMode.isMini(hall) && hall.listMode == 5 && !hall.loading
                && !hall.games.isEmpty() && RenvorioMiniApi.isMiniGame(hall.games.get(0)), 10000));
    }

    private Intent openRow(int position) {
        // Calls the grid's listener directly with a null view and the position as row id; the
        // shadow reports each started intent once, so a second call returns the next one.
        hall.grid.getOnItemClickListener().onItemClick(hall.grid, null, position, position);
        return shadowOf(hall).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        Device.settle();
    }

    @Test
    public void miniRowListsNewestGamesWithIconsAndNextPage() {
        enterMini();
        assertEquals("已切换到小游戏", ShadowToast.getTextOfLatestToast());
        assertTrue(RenvorioApi.isMiniMode());
        assertEquals("乐匣-小游戏", hall.logoTv.getText().toString());
        // The status counts 36 games while the first page holds 30, so exactly one more page of 6
        // is due.
        assertEquals("首页随机 · 共 36 款", hall.statusTv.getText().toString());
        assertEquals(30, hall.games.size());
        JSONObject first = hall.games.get(0);
        assertEquals("机甲风暴", first.optString("name"));
        assertEquals(SITE + "/game_icons/5032.png", RenvorioApi.iconUrl(first));
        assertNotNull(Device.find(screen(), "最近"));
        assertEquals("搜索小游戏", hall.searchEt.getHint().toString());
        ImageView icon = (ImageView) ((ViewGroup) hall.cells.get(first)).getChildAt(0);
        assertTrue("icon", Device.waitFor(() -> icon.getDrawable() != null, 10000));
        // Row 29 is the last of the first page. The grid only gets a size from the explicit layout
        // below, so the selection is set again after it, letting the scroll to the end ask for the
        // next page.
        hall.grid.setSelection(29);
        hall.grid.layout(0, 0, 480, 800);
        hall.grid.setSelection(29);
        // 30 + 6 = 36 reaches the total, so hasMore must end false.
        assertTrue("next page", Device.waitFor(() -> hall.games.size() == 36 && !hall.loading, 10000));
        assertFalse(hall.hasMore);
    }

    @Test
    public void categoryAndSearchNarrowTheMiniList() {
        enterMini();
        Device.click(screen(), "筛选");
        assertTrue(Device.waitFor(() -> Device.dialog("射击") != null, 10000));
        // The category dialog lists its title, the hot-ranking row, 全部, the five categories and a
        // close button, in this order.
        assertEquals("[分类, ★ 热门排行, 全部, 休闲, 动作, 射击, 益智, 策略, 关闭]",
                Device.texts(Device.dialog("射击").getWindow().getDecorView()).toString());
        Device.click(Device.dialog("射击").getWindow().getDecorView(), "射击");
        waitList(3);
        assertEquals("该类别：共 6 款", hall.statusTv.getText().toString());
        // Every row of the filtered list must carry the picked category.
        for (JSONObject g : hall.games) assertTrue(g.optString("category").contains("射击"));
        hall.searchEt.setText("消消乐");
        Device.click(screen(), "搜索");
        // A search replaces category mode with list mode 1.
        waitList(1);
        assertEquals("搜索「消消乐」· 2 款", hall.statusTv.getText().toString());
        assertEquals("开心消消乐", hall.games.get(0).optString("name"));
        assertEquals("消消乐大作战", hall.games.get(1).optString("name"));
    }

    @Test
    public void rowPlaysGameAndMenuKeepsOrientationPerGame() {
        enterMini();
        Intent it = openRow(0);
        assertEquals(RenvorioMiniPlayActivity.class.getName(), it.getComponent().getClassName());
        ActivityController<RenvorioMiniPlayActivity> c = Robolectric.buildActivity(RenvorioMiniPlayActivity.class, it).setup();
        RenvorioMiniPlayActivity play = c.get();
        View root = play.getWindow().getDecorView();
        // The play screen's WebView loads the play page for id 5032, the same game whose icon the
        // first row showed.
        assertEquals(SITE + "/play.html?id=5032", shadowOf(Device.first(root, WebView.class)).getLastLoadedUrl());
        // ☰ reacts to raw touches, so it gets a down/up pair and not a click.
        tap(Device.find(root, "☰"));
        Device.click(root, "横屏重启");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, play.getRequestedOrientation());
        // A landscape configuration is built by swapping the width and height in dp. assertSame
        // then proves the activity takes the change itself instead of being recreated.
        Configuration land = new Configuration(play.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = land.screenHeightDp;
        land.screenHeightDp = play.getResources().getConfiguration().screenWidthDp;
        assertSame("rotated in place", play, c.configurationChange(land).get());
        tap(Device.find(root, "☰"));
        Device.click(root, "退出游戏");
        assertTrue(play.isFinishing());
        // Row 1 never had landscape picked, so its screen starts unspecified: the orientation
        // choice is stored per game.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, play(openRow(1)).getRequestedOrientation());
        // Reopening row 0 restores the landscape picked earlier for that game.
        RenvorioMiniPlayActivity again = play(openRow(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, again.getRequestedOrientation());
        tap(Device.find(again.getWindow().getDecorView(), "☰"));
        Device.click(again.getWindow().getDecorView(), "跟随游戏");
        // 跟随游戏 clears the stored choice, so the following launch of row 0 is unspecified as well.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, again.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, play(openRow(0)).getRequestedOrientation());
    }

    @Test
    public void recentTabListsPlayedGamesNewestFirst() {
        enterMini();
        Device.click(screen(), "最近");
        // Before any game is played, the recent tab is empty and shows this hint.
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().equals("暂无最近玩过，去首页点开游戏吧"), 10000));
        assertEquals(2, hall.listMode);
        assertTrue(hall.games.isEmpty());
        Device.click(screen(), "首页");
        waitList(5);
        String a = hall.games.get(0).optString("name"), b = hall.games.get(1).optString("name");
        // Plays a, b, then a again. The repeat must not add a second entry, and it moves a to the
        // top, so recent lists a then b with a count of 2.
        openRow(0);
        openRow(1);
        openRow(0);
        Device.click(screen(), "最近");
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().equals("最近 · 2 个"), 10000));
        assertEquals(a, hall.games.get(0).optString("name"));
        assertEquals(b, hall.games.get(1).optString("name"));
        // Row 1 of recent is b; its intent carries the play URL with id 5008 in the
        // renvorio_mini_url extra.
        assertEquals(SITE + "/play.html?id=5008", openRow(1).getStringExtra("renvorio_mini_url"));
    }

    @Test
    public void staleCachedApiListIsReplacedFromTheConfig() throws Exception {
        // Seeds the cached API list, before mini mode is entered, with one entry pointing at an
        // endpoint that no longer answers.
        File apis = new File(hall.getFilesDir(), "renvorio_mini/apis.json");
        apis.getParentFile().mkdirs();
        Files.write(apis.toPath(), ("{\"apis\":[\"" + SITE + "/gone.php\"]}").getBytes(StandardCharsets.UTF_8));
        enterMini();
        // The list still loads all 36 games. The file is then found rewritten with the config's
        // single api.php entry, and the seeded one is gone.
        assertEquals(36, hall.listTotal);
        JSONArray kept = new JSONObject(new String(Files.readAllBytes(apis.toPath()), StandardCharsets.UTF_8)).getJSONArray("apis");
        assertEquals(1, kept.length());
        assertEquals(SITE + "/api.php", kept.getString(0));
    }

    /**
     * setup() takes the activity through create, start and resume, so its WebView has already
     * loaded the play URL when this returns.
     */
    private static RenvorioMiniPlayActivity play(Intent it) {
        return Robolectric.buildActivity(RenvorioMiniPlayActivity.class, it).setup().get();
    }

    private static void tap(View v) {
        // Down and up share one down time, 50 ms apart, at (1,1) inside the view's bounds, which a
        // click listener takes as a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}

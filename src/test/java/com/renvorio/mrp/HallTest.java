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
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hall's jobs: search, categories, developer, downloaded, detail, catalog switch, update. */
@RunWith(RobolectricTestRunner.class)
public class HallTest {
    RenvorioHallActivity hall;

    @Before
    public void setUp() {
        hall = Device.hall();
    }

    private void waitList(int mode) {
        assertTrue("list " + mode, Device.waitFor(() -> hall.listMode == mode && !hall.loading, 10000));
    }

    @Test
    public void searchListsMatchesOrSaysNone() {
        hall.searchEt.setText("坦克");
        Device.click(hall.getWindow().getDecorView(), "搜索");
        waitList(1);
        assertEquals("坦克大战", hall.games.get(0).optString("name"));
        assertEquals("搜索「坦克」· 1 款", hall.statusTv.getText().toString());
        hall.searchEt.setText("没有这个游戏");
        Device.click(hall.getWindow().getDecorView(), "搜索");
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().equals("搜索「没有这个游戏」· 0 款"), 10000));
        assertTrue(hall.games.isEmpty());
    }

    @Test
    public void categoryDialogFiltersAndHotRankingGoesBackToPopular() {
        Device.click(hall.getWindow().getDecorView(), "筛选");
        assertTrue(Device.waitFor(() -> Device.dialog("动作（12）") != null, 10000));
        Device.click(Device.dialog("动作（12）").getWindow().getDecorView(), "动作（12）");
        waitList(3);
        assertEquals(12, hall.games.size());
        for (JSONObject g : hall.games) assertEquals("动作", g.optString("category"));
        assertEquals("该类别：共 12 款", hall.statusTv.getText().toString());
        Device.click(hall.getWindow().getDecorView(), "筛选");
        assertTrue(Device.waitFor(() -> Device.dialog("★ 热门排行") != null, 10000));
        Device.click(Device.dialog("★ 热门排行").getWindow().getDecorView(), "★ 热门排行");
        waitList(0);
        assertEquals("热门：共 36 款", hall.statusTv.getText().toString());
    }

    @Test
    public void detailShowsGameAndDeveloperLinkListsTheDevelopersGames() {
        JSONObject g = hall.games.get(0);
        hall.grid.getOnItemClickListener().onItemClick(hall.grid, null, 0, 0);
        Dialog d = Device.dialog(g.optString("name"));
        assertNotNull(d);
        assertNotNull(Device.find(d.getWindow().getDecorView(), g.optString("description")));
        String dev = g.optString("developer");
        Device.click(d.getWindow().getDecorView(), "开发者：" + dev + " ›");
        assertFalse(d.isShowing());
        waitList(4);
        for (JSONObject x : hall.games) assertEquals(dev, x.optString("developer"));
        assertEquals("开发者「" + dev + "」：共 " + hall.listTotal + " 款", hall.statusTv.getText().toString());
    }

    @Test
    public void downloadedTabListsIndexedGamesOrPrompts() throws Exception {
        Device.click(hall.getWindow().getDecorView(), "已下载");
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().startsWith("暂无本站已下载游戏"), 10000));
        JSONObject g = hall.games.isEmpty() ? null : hall.games.get(0);
        assertNull(g);
        java.io.File f = new java.io.File(RenvorioMrpLauncher.workDir(hall), "saved.mrp");
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), new byte[100]);
        RenvorioDlIndex.remember(hall, "1002", f, new JSONObject().put("name", "坦克大战"));
        Device.click(hall.getWindow().getDecorView(), "已下载");
        assertTrue(Device.waitFor(() -> hall.statusTv.getText().toString().equals("已下载 · 1 款"), 10000));
        assertEquals("坦克大战", hall.games.get(0).optString("name"));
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
        PopupWindow pw = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(pw);
        Device.click(pw.getContentView(), "JAR");
        assertEquals("jar", RenvorioCatalogMode.get(hall));
        assertTrue(RenvorioApi.isJarMode());
        waitList(5);
        assertTrue(hall.logoTv.getText().toString().startsWith("乐匣-JAR"));
        assertNotNull(Device.find(hall.getWindow().getDecorView(), "已安装"));
        assertTrue(hall.games.get(0).optString("id").startsWith("20"));
    }

    @Test
    public void keptModeIsAppliedAtStart() {
        RenvorioCatalogMode.set(RuntimeEnvironment.getApplication(), "fc");
        RenvorioApi.setCatalogMode("mrp");
        final RenvorioHallActivity h = Robolectric.buildActivity(RenvorioHallActivity.class).setup().get();
        assertTrue(RenvorioApi.isFcMode());
        assertTrue(Device.waitFor(() -> !h.loading && !h.games.isEmpty(), 10000));
        assertTrue(h.games.get(0).optString("id").startsWith("30"));
    }

    @Test
    public void updateDownloadsApkAndHandsItToInstallerAnnouncementOnce() {
        Dialog upd = Device.dialog("发现新版本 1.0.80");
        assertNotNull(upd);
        ((android.app.AlertDialog) upd).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] it = new Intent[1];
        assertTrue(Device.waitFor(() -> (it[0] = shadowOf(hall).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, it[0].getAction());
        assertEquals("application/vnd.android.package-archive", it[0].getType());
        Dialog ann = Device.dialog("知道了");
        assertNotNull(Device.find(ann.getWindow().getDecorView(), "新增 FC 游戏分类，欢迎体验。"));
        ann.dismiss();
        final RenvorioHallActivity again = Robolectric.buildActivity(RenvorioHallActivity.class).setup().get();
        Device.waitFor(() -> Device.dialog("发现新版本 1.0.80") != null && Device.dialog("发现新版本 1.0.80") != upd, 5000);
        assertNull(Device.dialog("知道了"));
    }
}

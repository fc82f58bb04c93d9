/*
 * Robolectric tests that drive the hall's account flows end to end against the auth server that
 * Device.boot brings up: each test starts the hall through Device.hall, acts on its dialogs, popup
 * and menus by their visible texts, then checks toasts, the account bar and, through server, what
 * the server itself keeps. Clicks and dialog buttons always run the main looper afterwards, while
 * answers from worker threads are awaited with Device.waitFor or waitToast. Some tests make an
 * account with newUser or keep a session with loggedInAs before the hall starts, so the hall opens
 * logged in.
 */
package com.renvorio.mrp;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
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
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The account: login, register, forgot password, logout, session check, account menu, sign-in gate, upload, gift. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The demo account's email; tests log in with it and the password demo123, and its nickname
     * shows on the bar as 演示玩家.
     */
    static final String DEMO = "demo@example.com";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test so the server and the graphics runtime are ready before any activity
     * is built.
     */
    @Before
    public void setUp() { Device.boot(); }

    /**
     * Waits until no app thread runs and the looper is idle; without it a late reply from one test
     * could land in the next.
     */
    @After
    public void tearDown() { Device.settle(); }

    @Test
    public void accountBarOpensLoginThatSavesSessionAndRefreshesBar() {
        RenvorioHallActivity hall = Device.hall();
        assertEquals("登录 / 注册", bar(hall));
        hall.accountTv.performClick();
        logIn(DEMO, "demo123");
        waitToast("登录成功");
        // The login dialog is found by its 忘记密码？ link, so null here shows it closed after the
        // successful login.
        assertNull(Device.dialog("忘记密码？"));
        assertEquals(DEMO, RenvorioAuth.getEmail(hall));
        assertTrue(bar(hall), bar(hall).startsWith("演示玩家 · 乐币 "));
        // The logo still shows the brand title after the bar is refreshed.
        assertEquals(RenvorioCatalogMode.brandTitle(hall), hall.logoTv.getText().toString());
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsServerMessageForWrongPassword() {
        RenvorioHallActivity hall = Device.hall();
        hall.accountTv.performClick();
        Dialog d = Device.dialog("忘记密码？");
        // Both fields are empty, so the refusal happens on the device and its toast is there right
        // after press, with no waiting.
        press(d, BUTTON_POSITIVE);
        assertEquals("请输入邮箱和密码", ShadowToast.getTextOfLatestToast());
        logIn(DEMO, "wrong-pass");
        waitToast("邮箱或密码错误");
        // A refusal from the server leaves the dialog open with its button enabled again, so the
        // user can retry.
        assertTrue(d.isShowing());
        assertTrue(button(d, BUTTON_POSITIVE).isEnabled());
        assertFalse(RenvorioAuth.isLoggedIn(hall));
    }

    @Test
    public void registerSendsCodeWithCooldownAndRegisters() {
        RenvorioHallActivity hall = Device.hall();
        Dialog reg = openRegister(hall);
        // nanoTime makes an email that no earlier run registered, so the server has no reason to
        // refuse it as taken.
        String email = "r" + System.nanoTime() + "@example.com";
        type(reg, "邮箱", email);
        Device.click(root(reg), "获取验证码");
        // The code is read from the toast the app shows after sending, through devCode.
        String code = devCode();
        // The send button turns into a 60s countdown and stays disabled; moving the looper clock
        // one second must show 59s.
        TextView send = Device.find(root(reg), "60s");
        assertNotNull(send);
        assertFalse(send.isEnabled());
        Device.advance(1000);
        assertEquals("59s", send.getText().toString());
        type(reg, "验证码", code);
        type(reg, "密码（至少 6 位）", "pass123");
        type(reg, "确认密码", "pass123");
        press(reg, BUTTON_POSITIVE);
        String nick = email.substring(0, email.indexOf('@'));
        waitToast("注册成功，昵称：" + nick);
        assertFalse(reg.isShowing());
        // A successful registration resets the countdown button to its first text and enables it
        // again.
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());
        // A new account starts with 0 coins and without VIP.
        assertEquals(nick + " · 乐币 0 · 非VIP", bar(hall));
    }

    @Test
    public void registerChecksFieldsThenShowsServerRefusalOfWrongCode() {
        Dialog reg = openRegister(Device.hall());
        // Each row fills one field and presses the positive button; fields stay filled, so each
        // row's toast is the rule that the next still empty field breaks, and the rows only work
        // in this order.
        String[][] steps = {
            {"邮箱", "", "请填写有效邮箱"},
            {"邮箱", "x" + System.nanoTime() + "@example.com", "请输入邮箱验证码"},
            {"验证码", "000000", "密码至少 6 位"},
            {"密码（至少 6 位）", "pass123", "两次密码不一致"},
        };
        for (String[] s : steps) {
            type(reg, s[0], s[1]);
            press(reg, BUTTON_POSITIVE);
            assertEquals(s[2], ShadowToast.getTextOfLatestToast());
        }
        // With every check on the device passed, the wrong code 000000 reaches the server, which
        // answers with its own message.
        type(reg, "确认密码", "pass123");
        press(reg, BUTTON_POSITIVE);
        waitToast("验证码错误或已过期");
        assertTrue(button(reg, BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void forgotPasswordResetsThroughCodeAndNewPasswordLogsIn() throws Exception {
        // A fresh account with the password pass123, so the reset never touches the demo account
        // that other tests log in with.
        String email = newUser();
        Device.hall().accountTv.performClick();
        Device.click(root(Device.dialog("忘记密码？")), "忘记密码？");
        Dialog fp = Device.dialog("重置密码");
        type(fp, "邮箱", email);
        Device.click(root(fp), "获取验证码");
        type(fp, "验证码", devCode());
        type(fp, "新密码（至少 6 位）", "newpass1");
        press(fp, BUTTON_POSITIVE);
        waitToast("密码已重置，请用新密码登录");
        assertFalse(fp.isShowing());
        // The old password must now be refused and the new one accepted.
        logIn(email, "pass123");
        waitToast("邮箱或密码错误");
        logIn(email, "newpass1");
        waitToast("登录成功");
    }

    @Test
    public void optionsMenuLogoutConfirmsAndEndsSessionOnServer() throws Exception {
        String session = loggedInAs(DEMO, "demo123");
        RenvorioHallActivity hall = Device.hall();
        // The menu is prepared while logged in, and the logout item must be on it.
        RoboMenu menu = new RoboMenu(hall);
        hall.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findMenuItem("退出登录"));
        assertTrue(shadowOf(hall).clickMenuItem(RenvorioHallActivity.MENU_LOGOUT));
        press(Device.dialog("退出登录？"), BUTTON_POSITIVE);
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertFalse(RenvorioAuth.isLoggedIn(hall));
        assertEquals("登录 / 注册", bar(hall));
        // Logout reaches the server from a worker thread, so the test polls the server's view of
        // the session until loggedIn is false.
        assertTrue(Device.waitFor(() -> !server("GET", "/auth/session", session).optBoolean("loggedIn"), 10000));
    }

    @Test
    public void sessionCheckAtStartKeepsServerUserOrLogsOutUnknownSession() throws Exception {
        JSONObject r = RenvorioAuth.login(DEMO, "demo123");
        // Keeps a stale nickname so the test can see the start-up check replace it with the
        // server's 演示玩家.
        RenvorioAuth.saveSession(app, r.getString("session"), new JSONObject().put("nickname", "旧昵称"));
        // Clears RenvorioAuth's lastSessionCheckAt so the hall's start runs the session check
        // afresh.
        ReflectionHelpers.setStaticField(RenvorioAuth.class, "lastSessionCheckAt", 0L);
        RenvorioHallActivity hall = Device.hall();
        assertTrue(bar(hall), Device.waitFor(() -> bar(hall).startsWith("演示玩家 · 乐币 "), 10000));
        assertEquals(r.getString("session"), RenvorioAuth.getSession(hall));
        // Ends the session on the server only; the app still holds it, so the next check must find
        // it unknown.
        server("POST", "/auth/logout", r.getString("session"));
        ReflectionHelpers.setStaticField(RenvorioAuth.class, "lastSessionCheckAt", 0L);
        // A new hall start runs the check against the ended session, which logs the app out.
        RenvorioHallActivity again = Robolectric.buildActivity(RenvorioHallActivity.class).setup().get();
        waitToast("登录已失效，请重新登录");
        assertFalse(RenvorioAuth.isLoggedIn(again));
        assertEquals("登录 / 注册", bar(again));
    }

    @Test
    public void accountBubbleChecksInRedeemsRenamesAndLogsOut() throws Exception {
        String email = newUser();
        loggedInAs(email, "pass123");
        RenvorioHallActivity hall = Device.hall();
        String nick = email.substring(0, email.indexOf('@'));
        View card = bubble(hall);
        // The bubble shows the nickname the server made from the email.
        assertNotNull(Device.find(card, nick));
        // The bubble asks the server for the balance as it opens; that answer comes before a tap,
        // and a later one would write the balance from before the check-in.
        assertTrue(Device.waitFor(() -> !Device.running("renvorio-assets"), 10000));
        Device.click(card, "每日签到");
        waitToast("签到成功，获得 50 乐币");
        // Check-in gives 50 coins to an account that had 0.
        assertEquals(nick + " · 乐币 50 · 非VIP", bar(hall));
        Device.click(bubble(hall), "乐币兑换 VIP");
        AlertDialog redeem = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(Device.find(root(redeem), "乐币兑换 VIP（当前 50 乐币）"));
        // The first redeem item costs 300 coins, more than the 50 the account has, so choosing it
        // must be refused with both numbers.
        assertEquals("月卡（30天） · 300 乐币", shadowOf(redeem).getItems()[0].toString());
        shadowOf(redeem).clickOnItem(0);
        waitToast("乐币不足，兑换需要 300 乐币，当前 50");
        Device.click(bubble(hall), "修改昵称");
        Dialog rename = Device.dialog("修改昵称");
        type(rename, "新昵称", "新名字");
        press(rename, BUTTON_POSITIVE);
        waitToast("已修改");
        assertEquals("新名字 · 乐币 50 · 非VIP", bar(hall));
        // The new nickname must be kept on the server, not only shown on the device.
        assertEquals("新名字", server("GET", "/auth/session", RenvorioAuth.getSession(hall)).getJSONObject("user").getString("nickname"));
        Device.click(bubble(hall), "退出登录");
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertEquals("登录 / 注册", bar(hall));
    }

    @Test
    public void downloadWhileLoggedOutAsksLoginThenGoesOn() {
        RenvorioHallActivity hall = Device.hall();
        // Logged out, the download asks for a login first; after logIn the same download goes on
        // without another tap.
        String id = startDownload(hall);
        assertEquals("下载或启动游戏需先登录账号", ShadowToast.getTextOfLatestToast());
        logIn(DEMO, "demo123");
        // The download must finish and start the game's activity.
        assertEquals("com.ralnorio.app.EmulatorActivity", startedAfterDownload(hall, id));
    }

    @Test
    public void downloadAnswered401ClearsSessionAndRetriesAfterLogin() throws Exception {
        RenvorioHallActivity hall = Device.hall();
        String session = loggedInAs(DEMO, "demo123");
        // Shows the saved session on the bar before the server forgets it.
        hall.refreshAccountBar();
        // Ends the session on the server, so the download is answered 401.
        server("POST", "/auth/logout", session);
        String id = startDownload(hall);
        waitToast("下载失败: 请先登录后再下载");
        // The 401 clears the session on the device too.
        assertFalse(RenvorioAuth.isLoggedIn(hall));
        assertEquals("登录 / 注册", bar(hall));
        logIn(DEMO, "demo123");
        assertEquals("com.ralnorio.app.EmulatorActivity", startedAfterDownload(hall, id));
    }

    @Test
    public void uploadChecksExtensionAndSizeThenSendsGameThatServerKeeps() throws Exception {
        String email = newUser();
        loggedInAs(email, "pass123");
        RenvorioHallActivity hall = Device.hall();
        // A name without .mrp is refused before any dialog, and the upload screen finishes.
        Activity up = pick(hall, "notes.txt", new byte[]{1});
        assertEquals("请选择 .mrp 文件", ShadowToast.getTextOfLatestToast());
        assertTrue(up.isFinishing());
        // One byte over 20 × 1024 × 1024, i.e. 20971521 bytes: the pick is accepted and the size
        // is refused only when the upload is sent.
        up = pick(hall, "big.mrp", new byte[20 * 1024 * 1024 + 1]);
        press(Device.dialog("上传 MRP"), BUTTON_POSITIVE);
        waitToast("MRP 最大 20MB");
        assertTrue(up.isFinishing());
        // 240 bytes that start with MRPG, the rest zero.
        byte[] mrp = Arrays.copyOf("MRPG".getBytes(StandardCharsets.ISO_8859_1), 240);
        up = pick(hall, "Tetris.mrp", mrp);
        Dialog d = Device.dialog("上传 MRP");
        // The name field starts as the file name without .mrp.
        assertEquals("Tetris", field(root(d), "游戏名称").getText().toString());
        type(d, "游戏名称", "我的俄罗斯方块");
        press(d, BUTTON_POSITIVE);
        waitToast("已提交，等待审核");
        assertTrue(up.isFinishing());
        // The server keeps the upload under the user, with the typed name and the picked file
        // name.
        JSONArray kept = server("GET", "/auth/session", RenvorioAuth.getSession(hall)).getJSONObject("user").getJSONArray("uploads");
        assertEquals(1, kept.length());
        assertEquals("我的俄罗斯方块", kept.getJSONObject(0).getString("name"));
        assertEquals("Tetris.mrp", kept.getJSONObject(0).getString("filename"));
    }

    @Test
    public void giftPageOpensFromOptionsMenuAndClosesFromItsMenu() {
        RenvorioHallActivity hall = Device.hall();
        assertTrue(shadowOf(hall).clickMenuItem(R.id.mi_gift));
        // follow builds the activity that the menu item started.
        Activity gift = Device.follow(hall);
        assertTrue(gift instanceof GiftActivity);
        assertNotNull(Device.find(gift.getWindow().getDecorView(), gift.getString(0x7f0a0046)));
        // The up button in the gift page's action bar finishes it.
        assertTrue(shadowOf(gift).clickMenuItem(android.R.id.home));
        assertTrue(gift.isFinishing());
    }

    // ---- helpers ----

    /** Whether a thread of this name (the app names its workers) is still running. */
    private static String bar(RenvorioHallActivity h) { return h.accountTv.getText().toString(); }

    /**
     * The decor view, the root that find, field and click search under.
     */
    private static View root(Dialog d) { return d.getWindow().getDecorView(); }

    /**
     * Only an AlertDialog has getButton, so d must be one.
     */
    private static TextView button(Dialog d, int which) { return ((AlertDialog) d).getButton(which); }

    /** Taps a dialog button; the dialog hands the click on through the main looper. */
    private static void press(Dialog d, int which) {
        button(d, which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The EditText under v with exactly this hint, or null. */
    private static EditText field(View v, String hint) {
        // Depth first, the first match in child order wins; a null hint compares as the string
        // null.
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i), hint);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Throws a NullPointerException when no field under the dialog has that hint.
     */
    private static void type(Dialog d, String hint, String text) { field(root(d), hint).setText(text); }

    private static void waitToast(String text) {
        // Polls up to ten seconds, running the main looper, until the latest toast is exactly
        // text; the failure message names the last toast seen.
        assertTrue("toast " + text + ", last " + ShadowToast.getTextOfLatestToast(),
                Device.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** The code that the stand-in answered as devCode, as the app shows it in its toast. */
    private static String devCode() {
        // Captures the six digits inside the full-width parentheses of the toast.
        Pattern p = Pattern.compile("（开发码：(\\d{6})）");
        // A one-element array lets the lambda hand back the matcher that found the code, so
        // group(1) can be read after the wait.
        Matcher[] m = new Matcher[1];
        assertTrue(Device.waitFor(() -> (m[0] = p.matcher(String.valueOf(ShadowToast.getTextOfLatestToast()))).find(), 10000));
        return m[0].group(1);
    }

    private static void logIn(String email, String pass) {
        // The login dialog is the showing one that holds 忘记密码？; it must already be open.
        Dialog d = Device.dialog("忘记密码？");
        type(d, "邮箱", email);
        type(d, "密码", pass);
        press(d, BUTTON_POSITIVE);
    }

    private static Dialog openRegister(RenvorioHallActivity hall) {
        hall.accountTv.performClick();
        // The neutral button of the login dialog opens the register dialog, found by its 已有账号？去登录
        // link.
        press(Device.dialog("忘记密码？"), BUTTON_NEUTRAL);
        return Device.dialog("已有账号？去登录");
    }

    /** Opens the account bubble from the account bar and returns its content. */
    private static View bubble(RenvorioHallActivity hall) {
        hall.accountTv.performClick();
        // The bubble is a PopupWindow; the latest one the application's shadow recorded must be
        // showing.
        PopupWindow pw = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw != null && pw.isShowing());
        return pw.getContentView();
    }

    /** A fresh account on the stand-in (registered with the devCode it answers). */
    private static String newUser() throws Exception {
        String email = "u" + System.nanoTime() + "@example.com";
        // Registers with the code that the send-code answer carries in its devCode field.
        RenvorioAuth.register(email, "pass123", RenvorioAuth.sendCode(email, "register").getString("devCode"));
        return email;
    }

    /** Logs in through the API and keeps the session, as after an earlier login; returns it. */
    private String loggedInAs(String email, String pass) throws Exception {
        JSONObject r = RenvorioAuth.login(email, pass);
        // Saving the session before the hall starts makes the hall open logged in.
        RenvorioAuth.saveSession(app, r.getString("session"), r.getJSONObject("user"));
        return r.getString("session");
    }

    /** One call to the stand-in's auth API under the given session. */
    private static JSONObject server(String method, String path, String session) {
        try {
            // Calls the server directly, with the session in the X-User-Session header, to see its
            // state apart from the app.
            HttpURLConnection c = (HttpURLConnection) new URL(RenvorioAuth.AUTH_BASE + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-User-Session", session);
            // POST requests send an empty JSON object as their body.
            if (method.equals("POST")) {
                c.setDoOutput(true);
                c.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
            }
            // For status 400 and up the body is read from the error stream, so an error's JSON
            // comes back instead of an exception.
            try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure ends the test as an assertion error.
            throw new AssertionError(e);
        }
    }

    /** Opens the first game's detail and taps its download button; returns the game's id. */
    private static String startDownload(RenvorioHallActivity hall) {
        // The id is read before the tap; startedAfterDownload looks for it in RenvorioDlIndex.
        String id = hall.games.get(0).optString("id");
        // Calls the grid's item listener directly for position 0, with no item view.
        hall.grid.getOnItemClickListener().onItemClick(hall.grid, null, 0, 0);
        Device.click(root(Device.dialog("下载并开始")), "下载并开始");
        return id;
    }

    /**
     * Waits for the download to be kept and for the game it launches to start, so that no launch
     * is left to land in a later test; returns the started activity's class.
     */
    private static String startedAfterDownload(RenvorioHallActivity hall, String id) {
        // First the download must be recorded in the download index.
        assertTrue(Device.waitFor(() -> RenvorioDlIndex.has(hall, id), 10000));
        Intent[] next = new Intent[1];
        // The clock moves on too: an engine left running by an earlier game restarts after a delay.
        assertTrue(Device.waitFor(() -> {
            // Each poll moves the looper clock 100 ms, so starts the app delays come due within
            // the ten seconds of real time.
            Device.advance(100);
            return (next[0] = shadowOf(hall).getNextStartedActivity()) != null;
        }, 10000));
        return next[0].getComponent().getClassName();
    }

    /** Starts the upload from the options menu and answers its picker with the named file. */
    private static Activity pick(RenvorioHallActivity hall, String name, byte[] bytes) {
        // MENU_UPLOAD starts the upload activity, which follow builds.
        assertTrue(shadowOf(hall).clickMenuItem(RenvorioHallActivity.MENU_UPLOAD));
        Activity up = Device.follow(hall);
        // The upload activity asks for a file chooser when it starts; that request is answered
        // below.
        Intent chooser = shadowOf(up).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://picker.example/" + name);
        ShadowContentResolver cr = shadowOf(up.getContentResolver());
        // The resolver serves the bytes for the uri and a one-row cursor with its DISPLAY_NAME,
        // which is how the file name reaches the app.
        cr.registerInputStream(uri, new ByteArrayInputStream(bytes));
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{name}});
        cr.setCursor(uri, cursor);
        // Delivers the uri as the chooser's result, then runs the looper so the activity handles
        // it.
        shadowOf(up).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return up;
    }
}

/*
 * Routes the VOD section's entry point and taps: open checks service health on a worker thread and
 * then switches the hall into the vod catalog through reflective hooks, while openFromGame sends
 * movies and history entries straight to play and series to an episode picker loaded page by page.
 * play chooses between the in-app player activity and an external app from a choice stored in this
 * class's own SharedPreferences file, which openPlayerChooser writes. Network work runs on
 * background threads, and every UI change, dismissing the progress dialog included, is posted back
 * to the main looper. The hall activity is reached only by reflection on its declared members, and
 * missing members are tolerated.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「影视」入口：切到 vod 列表；点影片播放，点剧集先选集。
 * 播放器可选内置（RenvorioVodPlayerActivity，自动 Exo / IJK 软解）或外部 App，选择会记住。
 */
public final class RenvorioVodLauncher {
    private static final String TAG = "RenvorioVodLaunch";
    private static final String PREF = "renvorio_vod_player_v1";
    private static final String KEY_PLAYER = "player";
    private static final String PLAYER_NATIVE = "native";
    private static final String PLAYER_EXTERNAL = "external";
    /** Episodes per /show request (the API's maximum) and the most pages read for one show. */
    private static final int EP_PAGE = 200;
    /**
     * Together the two caps let one show list at most 200 × 20 = 4000 episodes.
     */
    private static final int EP_MAX_PAGES = 20;

    private RenvorioVodLauncher() {
    }

    /**
     * Checks the VOD service off the main thread while a progress dialog shows, then switches the
     * hall to "vod" on the main thread. The dialog is dismissed on both paths.
     */
    public static void open(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            RenvorioHotSwap.clearAll();
        } catch (Throwable ignored) {
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        // The dialog is built on the calling thread, which therefore needs to be the main thread.
        final Dialog dlg = RenvorioThemeUi.showDownload(activity, "影视", "连接影视服务…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject health = RenvorioVodApi.health();
                    // A reply without ok set to true is turned into an exception, so one catch
                    // handles both a bad reply and a failed call.
                    if (!health.optBoolean("ok", false)) {
                        throw new Exception("影视服务维护中，请稍后尝试");
                    }
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            applyVodCatalogMode(activity);
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            String m = e.getMessage();
                            // The maintenance message thrown above is shown verbatim; any other
                            // failure goes through launchFailToast with a prefix.
                            String show = (m != null && m.contains("维护"))
                                    ? m
                                    : RenvorioUiHelper.launchFailToast("影视不可用: ", e);
                            Toast.makeText(activity, show, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "renvorio-vod-enter").start();
    }

    /**
     * A tap in the VOD list or history. A movie, or a history episode, plays its file in the
     * remembered player; a series lists its episodes first.
     */
    public static void openFromGame(Activity activity, JSONObject game) {
        if (activity == null || game == null) {
            return;
        }
        try {
            RenvorioHotSwap.clearAll();
        } catch (Throwable ignored) {
        }
        // Display name falls back from name to title to a fixed default.
        String name = game.optString("name", game.optString("title", "影视"));
        String showKey = game.optString("show_key", "");
        long fid = fileIdOf(game);
        boolean movie = RenvorioApi.isVodMovie(game);
        // Only entries whose vod_item is "episode", as RenvorioVodHistory writes them, play
        // directly as episodes.
        boolean episode = "episode".equals(game.optString("vod_item", ""));
        // Direct play needs a positive file id; without one, a show key opens the episode picker,
        // so a movie card with no usable id but a show key still reaches the picker.
        if ((movie || episode) && fid > 0) {
            // History entries carry the bare title and the label apart; list rows only a name.
            String title = game.optString("title", "");
            // isMovie is passed as !episode, so an entry marked as an episode always plays as an
            // episode even if isVodMovie also matched it.
            play(activity, fid, title.length() > 0 ? title : name, showKey,
                    game.optString("episode_label", ""), !episode, game.optString("path", ""));
        } else if (showKey.length() > 0) {
            showEpisodes(activity, showKey, name);
        } else {
            Toast.makeText(activity, "无法播放：缺少影片信息", Toast.LENGTH_SHORT).show();
        }
    }

    /** Asks which player to use, remembers it and plays the file with it. */
    public static void openPlayerChooser(final Activity activity, final long fileId, final String title,
            final String showKey, final String episodeLabel, final boolean isMovie) {
        if (activity == null || fileId <= 0) {
            return;
        }
        String[] labels = {"内置播放器（自动硬解 / 软解）", "外部播放器（其他视频 App）"};
        // Pre-selects the current choice: row 1 when "external" is stored, row 0 otherwise.
        int checked = PLAYER_EXTERNAL.equals(chosenPlayer(activity)) ? 1 : 0;
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("选择播放器")
                    .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // The choice is saved before play runs, because play reads the stored
                            // value to pick the player.
                            activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                                    .putString(KEY_PLAYER, which == 1 ? PLAYER_EXTERNAL : PLAYER_NATIVE)
                                    .apply();
                            d.dismiss();
                            play(activity, fileId, title, showKey, episodeLabel, isMovie, "");
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } catch (Throwable t) {
            Log.e(TAG, "chooser", t);
        }
    }

    private static String chosenPlayer(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_PLAYER, PLAYER_NATIVE);
        } catch (Throwable t) {
            return PLAYER_NATIVE;
        }
    }

    private static void play(Activity activity, long fileId, String title, String showKey,
            String episodeLabel, boolean isMovie, String path) {
        // Any stored value other than "external" leads to the built-in player.
        if (PLAYER_EXTERNAL.equals(chosenPlayer(activity))) {
            playExternal(activity, fileId, title, showKey, episodeLabel, isMovie);
        } else {
            playNative(activity, fileId, title, showKey, episodeLabel, isMovie, path);
        }
    }

    /** The player records the history itself and picks Exo or IJK from the file. */
    private static void playNative(Activity activity, long fileId, String title, String showKey,
            String episodeLabel, boolean isMovie, String path) {
        try {
            Intent it = new Intent(activity, RenvorioVodPlayerActivity.class);
            it.putExtra("id", fileId);
            it.putExtra("title", title != null ? title : "");
            it.putExtra("show_key", showKey != null ? showKey : "");
            it.putExtra("episode_label", episodeLabel != null ? episodeLabel : "");
            it.putExtra("movie", isMovie);
            it.putExtra("path", path != null ? path : "");
            activity.startActivity(it);
        } catch (Throwable t) {
            Log.e(TAG, "start vod player", t);
            Toast.makeText(activity, "无法打开播放器: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands another app the same local proxy link the built-in player uses. Without an app that
     * takes video links, the built-in player plays instead.
     */
    private static void playExternal(final Activity activity, final long fileId, final String title,
            final String showKey, final String episodeLabel, final boolean isMovie) {
        // Only the external path checks for a VPN here, before any URL is fetched.
        if (RenvorioVpnGuard.isVpnActive(activity)) {
            Toast.makeText(activity, "检测到 VPN，请关闭 VPN 后再播放", Toast.LENGTH_LONG).show();
            return;
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        final Dialog dlg = RenvorioThemeUi.showLoading(activity, "外部播放器", "获取播放地址…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetching the local play URL happens on this worker thread; only the result
                    // is posted to the main thread.
                    final String url = RenvorioVodCastServer.createLocalPlayUrl(activity, fileId);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            // History is recorded here because the other app records nothing; if
                            // the fallback below also records, recordPlay's dedupe key keeps a
                            // single entry, just with a newer watchedAt.
                            RenvorioVodHistory.recordPlay(activity, fileId, title, showKey, episodeLabel, isMovie);
                            Intent view = new Intent(Intent.ACTION_VIEW);
                            view.setDataAndType(Uri.parse(url), "video/*");
                            view.putExtra("title", title);
                            try {
                                activity.startActivity(view);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(activity, "未找到外部播放器，改用内置播放器", Toast.LENGTH_SHORT).show();
                                // The fallback passes an empty path, as openPlayerChooser does.
                                playNative(activity, fileId, title, showKey, episodeLabel, isMovie, "");
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "external play", e);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            Toast.makeText(activity, RenvorioUiHelper.userMessage(e), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "renvorio-vod-external").start();
    }

    /**
     * Loads every episode of the show (up to EP_MAX_PAGES pages) and lists them, watched ones with
     * a ✓. Tap plays in the remembered player; long-press asks for the player first.
     */
    private static void showEpisodes(final Activity activity, final String showKey, final String showName) {
        final Handler ui = new Handler(Looper.getMainLooper());
        final Dialog dlg = RenvorioThemeUi.showLoading(activity, showName, "加载剧集…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<JSONObject> eps = new ArrayList<>();
                    String title = showName;
                    // Pages are numbered from 1; episodes from every page are gathered into one
                    // list before the picker opens.
                    for (int page = 1; page <= EP_MAX_PAGES; page++) {
                        JSONObject data = RenvorioVodApi.show(showKey, page, EP_PAGE);
                        JSONObject show = data.optJSONObject("show");
                        // The show title is taken from the first page only; later pages cannot
                        // change it.
                        if (page == 1 && show != null) title = show.optString("title", title);
                        JSONArray arr = data.optJSONArray("episodes");
                        int n = arr != null ? arr.length() : 0;
                        for (int i = 0; i < n; i++) {
                            JSONObject e = arr.optJSONObject(i);
                            // Episodes without a positive id are dropped, since play needs a file
                            // id.
                            if (e != null && e.optLong("id", 0) > 0) eps.add(e);
                        }
                        // Stops on an empty page or when hasMore is false; 450 episodes read as
                        // pages of 200, 200 and 50, the last one reporting no more.
                        if (n == 0 || !data.optBoolean("hasMore", false)) break;
                    }
                    final String showTitle = title;
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            // eps is finished before this post and not changed afterwards, so the
                            // picker reads it from the main thread without locking.
                            pickEpisode(activity, showKey, showTitle, eps);
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "episodes", e);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            Toast.makeText(activity, "加载剧集失败：" + RenvorioUiHelper.userMessage(e),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "renvorio-vod-episodes").start();
    }

    private static void pickEpisode(final Activity activity, final String showKey, final String showTitle,
            final List<JSONObject> eps) {
        // The activity may have finished while episodes loaded; no dialog is shown then.
        if (activity.isFinishing()) {
            return;
        }
        if (eps.isEmpty()) {
            Toast.makeText(activity, "暂无剧集", Toast.LENGTH_SHORT).show();
            return;
        }
        // labels hold the bare episode labels passed to play; rows add the watched mark and the
        // name for display only.
        final String[] labels = new String[eps.size()];
        String[] rows = new String[eps.size()];
        for (int i = 0; i < eps.size(); i++) {
            JSONObject e = eps.get(i);
            labels[i] = episodeLabel(e, i);
            String name = e.optString("title", e.optString("name", ""));
            boolean watched = RenvorioVodHistory.isEpisodeWatched(activity, e.optLong("id", 0));
            // A watched episode labelled "S1E2" and named "Pilot" shows as "✓ S1E2  Pilot"; a name
            // equal to its label is not repeated.
            rows[i] = (watched ? "\u2713 " : "") + labels[i]
                    + (name.length() > 0 && !name.equals(labels[i]) ? "  " + name : "");
        }
        try {
            AlertDialog d = new AlertDialog.Builder(activity)
                    .setTitle(showTitle + " · " + eps.size() + " 集")
                    .setItems(rows, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            JSONObject e = eps.get(which);
                            // Plays under the show title with the episode's label, always as an
                            // episode (isMovie false).
                            play(activity, e.optLong("id", 0), showTitle, showKey, labels[which], false,
                                    e.optString("path", ""));
                        }
                    })
                    .setNegativeButton("关闭", null)
                    .create();
            d.show();
            // Returning true from the long-press handler consumes the press, so the item's tap
            // handler does not also fire and play.
            d.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    d.dismiss();
                    openPlayerChooser(activity, eps.get(pos).optLong("id", 0), showTitle, showKey,
                            labels[pos], false);
                    return true;
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "pick episode", t);
        }
    }

    /** episode_label, else "S<season>E<episode>" as the cast page does, else "第 N 集". */
    private static String episodeLabel(JSONObject e, int index) {
        String label = e.optString("episode_label", "").trim();
        if (label.length() > 0) return label;
        // Season defaults to 1 and episode to 0: season 2 episode 5 gives "S2E5", and episode 5
        // alone gives "S1E5".
        if (e.has("episode")) return "S" + e.optInt("season", 1) + "E" + e.optInt("episode", 0);
        // index is zero-based, so the first row is numbered 1.
        return "第 " + (index + 1) + " 集";
    }

    /** A positive file_id, else the number in an "f:<n>" or "e:<n>" id, else -1. */
    private static long fileIdOf(JSONObject game) {
        long fid = game.optLong("file_id", -1);
        if (fid > 0) return fid;
        String id = game.optString("id", "");
        if (id.startsWith("f:") || id.startsWith("e:")) {
            try {
                // "e:123" gives 123; a non-numeric rest such as "f:abc" falls through to -1, and a
                // negative number is returned as is, which callers reject with their fid > 0
                // checks.
                return Long.parseLong(id.substring(2));
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    private static void applyVodCatalogMode(Activity activity) {
        try {
            RenvorioHotSwap.clearAll();
        } catch (Throwable ignored) {
        }
        // Each hall hook has its own try, so a missing member is skipped without stopping the rest.
        try {
            // A failure in any of these un-wrapped calls aborts the switch before any loading
            // starts.
            RenvorioCatalogMode.set(activity, "vod");
            RenvorioApi.setCatalogMode("vod");
            RenvorioCatalogMode.syncDownloadedTab(activity);
            invokeHall(activity, "applyBrandTitle");
            invokeHall(activity, "applyModeSwitchUi");
            invokeHall(activity, "applyListLayoutForMode");
            try {
                RenvorioVodListUi.applyLayout(activity);
            } catch (Throwable ignored) {
            }
            try {
                // Clears the stored search query and the search box so the vod list does not open
                // filtered.
                Field query = activity.getClass().getDeclaredField("query");
                query.setAccessible(true);
                query.set(activity, "");
            } catch (Throwable ignored) {
            }
            try {
                Field se = activity.getClass().getDeclaredField("searchEt");
                se.setAccessible(true);
                Object et = se.get(activity);
                if (et instanceof EditText) {
                    ((EditText) et).setText("");
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            Log.e(TAG, "applyVodCatalogMode", t);
            Toast.makeText(activity, "切换影视失败", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // loadHome(true) first; applyCatalogMode("vod") only when the hall has no loadHome.
            Method loadHome = activity.getClass().getDeclaredMethod("loadHome", boolean.class);
            loadHome.setAccessible(true);
            loadHome.invoke(activity, true);
        } catch (Throwable e1) {
            try {
                Method applyMode = activity.getClass().getDeclaredMethod("applyCatalogMode", String.class);
                applyMode.setAccessible(true);
                applyMode.invoke(activity, "vod");
                // This path returns without the switch toast; only a successful loadHome reaches
                // it.
                return;
            } catch (Throwable e2) {
                Log.e(TAG, "apply vod mode", e2);
                Toast.makeText(activity, "切换影视失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(activity, RenvorioCatalogMode.switchToastMsg("vod"), Toast.LENGTH_SHORT).show();
    }

    /** A missing or failing method is ignored. */
    private static void invokeHall(Activity activity, String name) {
        try {
            Method m = activity.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Lays out and binds the hall's GridView for the VOD catalog mode, and is called with the hall's
 * adapter as self. itemCount, itemAt, itemViewType and interceptGetView reach the outer activity
 * by reflection and read its games, listMode and query fields. In VOD mode the grid becomes a
 * single column of text rows, one per game, and in search mode one netdisk-search footer follows
 * the last game. Other modes get three columns and no views from here. ensureLayout runs on each
 * getView and remembers the last laid-out mode in a static marker, while onHallResume forces a
 * relayout three times.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

/**
 * 影视模块大厅 GridView UI（单列行 + 网盘搜索入口）。
 */
public final class RenvorioVodListUi {
    /**
     * Compared with the host's int listMode field; only this value turns on the footer row.
     */
    private static final int MODE_SEARCH = 1;
    /**
     * ID_TITLE also marks a recycled convertView as a game row built by bindRow, so the row's
     * children are found again by id rather than rebuilt.
     */
    private static final int ID_TITLE = 0x7a01;
    private static final int ID_SUB = 0x7a02;
    /**
     * ID_FOOTER marks a recycled view as the footer, the same way ID_TITLE marks game rows, so the
     * two row kinds are never confused.
     */
    private static final int ID_FOOTER = 0x7a10;
    private static final int ID_FOOTER_BUTTON = 0x7a11;
    private static final int ID_FOOTER_NOTE = 0x7a12;
    /**
     * Static, so one marker is shared by every hall instance in the process; the empty value means
     * no layout has been recorded yet.
     */
    private static String sLaidOutFor = "";

    private RenvorioVodListUi() {}

    /**
     * Adds one slot for the footer only in VOD search mode, e.g. 5 games give 6 items with the
     * footer at position 5; a null host gives 0.
     */
    public static int itemCount(Object self) {
        Activity host = hallOf(self);
        int count = gamesSize(host);
        if (host != null && RenvorioCatalogMode.isVod(host) && isSearchMode(host)) {
            count += 1;
        }
        return count;
    }

    /**
     * The footer slot has no data object, so null is returned for it; other positions go through
     * gameAt's bounds check.
     */
    public static Object itemAt(Object self, int position) {
        Activity host = hallOf(self);
        if (host != null && isFooterPosition(host, position)) {
            return null;
        }
        return gameAt(host, position);
    }

    /**
     * Returns null when there is no host, the mode is not VOD or no game exists at the position,
     * so no view is produced here.
     */
    public static View interceptGetView(Object self, int position, View convertView, ViewGroup parent) {
        Activity host = hallOf(self);
        if (host == null) {
            return null;
        }
        // Runs before the VOD check so that leaving VOD mode still switches the grid back to three
        // columns.
        ensureLayout(host);
        if (!RenvorioCatalogMode.isVod(host)) {
            return null;
        }
        if (isFooterPosition(host, position)) {
            return bindNetdiskFooter(host, convertView);
        }
        JSONObject game = gameAt(host, position);
        if (game == null) {
            return null;
        }
        return bindRow(host, game, convertView);
    }

    /**
     * 0 is used outside VOD, 1 for game rows and 2 for the footer; every value must stay below
     * viewTypeCount's 3 so recycled views match their type.
     */
    public static int itemViewType(Object self, int position) {
        Activity host = hallOf(self);
        if (host == null || !RenvorioCatalogMode.isVod(host)) {
            return 0;
        }
        return isFooterPosition(host, position) ? 2 : 1;
    }

    public static int viewTypeCount(Object self) {
        return 3;
    }

    public static void applyLayout(Activity host) {
        // Clearing the marker makes ensureLayout() relayout even if the mode has not changed.
        sLaidOutFor = "";
        ensureLayout(host);
    }

    public static void onHallResume(final Activity host) {
        if (host == null) {
            return;
        }
        try {
            // The filter button is synced in every mode before the VOD check, and any failure is
            // swallowed so resume goes on.
            RenvorioVodCastUi.syncFilterButton(host);
        } catch (Throwable ignored) {
        }
        if (!RenvorioCatalogMode.isVod(host)) {
            return;
        }
        // Applied now, again on the next post of the decor view, and once more after 200 ms. Each
        // call clears the marker, so a column count or spacing set on the grid after this point
        // within that window is overwritten again.
        applyLayout(host);
        try {
            host.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    applyLayout(host);
                    try {
                        RenvorioVodCastUi.syncFilterButton(host);
                    } catch (Throwable ignored) {
                    }
                }
            });
            host.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyLayout(host);
                    try {
                        RenvorioVodCastUi.syncFilterButton(host);
                    } catch (Throwable ignored) {
                    }
                }
            }, 200);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Finds the first GridView under the content view and switches it between one VOD column and
     * three columns; with no grid nothing happens and the marker is left unchanged.
     */
    private static void ensureLayout(Activity host) {
        if (host == null) {
            return;
        }
        GridView grid = findGrid(host.findViewById(android.R.id.content));
        if (grid == null) {
            return;
        }
        boolean vod = RenvorioCatalogMode.isVod(host);
        // Spacing and padding are given in dp and converted with this density through dp().
        float d = host.getResources().getDisplayMetrics().density;
        int targetCols = vod ? 1 : 3;
        // The layout is applied only when the mode differs from the last one laid out or the
        // column count has drifted, so a row bind does not refresh the adapter again.
        if (!RenvorioCatalogMode.get(host).equals(sLaidOutFor) || grid.getNumColumns() != targetCols) {
            if (vod) {
                grid.setNumColumns(1);
                grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                grid.setVerticalSpacing(dp(d, 1));
                grid.setHorizontalSpacing(0);
                grid.setPadding(dp(d, 8), dp(d, 2), dp(d, 8), dp(d, 8));
            } else {
                grid.setNumColumns(3);
                grid.setVerticalSpacing(dp(d, 10));
                grid.setHorizontalSpacing(dp(d, 6));
                grid.setPadding(dp(d, 10), dp(d, 4), dp(d, 10), dp(d, 8));
            }
            // Recorded only after the layout is set, so the next bind for the same mode with the
            // right column count skips this block.
            sLaidOutFor = RenvorioCatalogMode.get(host);
            // Refreshing the adapter makes the grid call getView again under the new column count;
            // a missing adapter or one that is not a BaseAdapter is skipped.
            try {
                if (grid.getAdapter() != null) {
                    ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reuses convertView only when it already holds the title view, otherwise builds a row of a
     * weighted text column with title and subtitle plus a trailing glyph. Text, background and
     * listeners are then reset on every bind.
     */
    private static View bindRow(final Activity host, final JSONObject game, View convertView) {
        float d = host.getResources().getDisplayMetrics().density;
        final LinearLayout row;
        if (convertView instanceof LinearLayout && convertView.findViewById(ID_TITLE) != null) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(host);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            row.setPadding(dp(d, 12), dp(d, 10), dp(d, 12), dp(d, 10));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x22FFFFFF);
            bg.setCornerRadius(dp(d, 6));
            bg.setStroke(dp(d, 1), 0x33FFFFFF);
            row.setBackground(bg);
            LinearLayout textCol = new LinearLayout(host);
            textCol.setOrientation(LinearLayout.VERTICAL);
            textCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView title = new TextView(host);
            title.setId(ID_TITLE);
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            TextView sub = new TextView(host);
            sub.setId(ID_SUB);
            sub.setTextColor(0xCCB0BEC5);
            sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            sub.setMaxLines(1);
            sub.setPadding(0, dp(d, 2), 0, 0);
            textCol.addView(title);
            textCol.addView(sub);
            TextView chevron = new TextView(host);
            chevron.setText("\u203a");
            chevron.setTextColor(0x99FFFFFF);
            chevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            chevron.setPadding(dp(d, 8), 0, 0, 0);
            row.addView(textCol);
            row.addView(chevron);
        }
        TextView title = row.findViewById(ID_TITLE);
        TextView sub = row.findViewById(ID_SUB);
        String name = game.optString("name", "\u672a\u547d\u540d");
        boolean movie = RenvorioApi.isVodMovie(game);
        // A file id is looked up only for movies; series rows have fid -1 and are never shown as
        // watched.
        long fid = movie ? movieFileId(game) : -1;
        boolean watched = movie && fid > 0 && RenvorioVodHistory.isEpisodeWatched(host, fid);
        title.setText(watched ? "\u2713 " + name : name);
        sub.setText(subtitle(game));
        // The background is replaced on each bind so a recycled row does not keep the watched
        // colours of the game it showed before.
        applyWatchedBg(row, d, watched);
        // Listeners are set again on each bind because the row may be recycled; the closure
        // captures this game, movie flag and fid.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (movie && fid > 0) {
                    RenvorioVodHistory.markEpisodeWatched(host, fid);
                    TextView t = row.findViewById(ID_TITLE);
                    if (t != null) {
                        String n = game.optString("name", "\u672a\u547d\u540d");
                        // The prefix check keeps repeated clicks from adding the watched mark
                        // twice.
                        if (!t.getText().toString().startsWith("\u2713 ")) {
                            t.setText("\u2713 " + n);
                        }
                    }
                    applyWatchedBg(row, d, true);
                }
                // The launcher is called for every row, watched or not, after the watched state
                // has been stored.
                RenvorioVodLauncher.openFromGame(host, game);
            }
        });
        // The long press to pick another player exists only for movies with a positive file id;
        // other rows get null so a recycled row loses the old handler.
        if (movie && fid > 0) {
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String t = game.optString("name", game.optString("title", "\u64ad\u653e"));
                    RenvorioVodLauncher.openPlayerChooser(host, fid, t,
                            game.optString("show_key", ""), null, true);
                    Toast.makeText(host, "\u91cd\u9009\u64ad\u653e\u5668", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        } else {
            row.setOnLongClickListener(null);
        }
        return row;
    }

    /**
     * Prefers a positive file_id; otherwise an id of the form "f:" plus digits is parsed, e.g.
     * "f:123" gives 123, while "f:abc" or a missing id gives -1.
     */
    private static long movieFileId(JSONObject game) {
        if (game == null) {
            return -1;
        }
        long fid = game.optLong("file_id", -1);
        if (fid > 0) {
            return fid;
        }
        String id = game.optString("id", "");
        if (id.startsWith("f:")) {
            try {
                return Long.parseLong(id.substring(2));
            } catch (Exception ignored) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Draws the same rounded shape as a new row, with green fill and stroke when watched and the
     * plain translucent colours when not.
     */
    private static void applyWatchedBg(LinearLayout row, float d, boolean watched) {
        if (row == null) {
            return;
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(watched ? 0x662E7D32 : 0x22FFFFFF);
        bg.setCornerRadius(dp(d, 6));
        bg.setStroke(dp(d, 1), watched ? 0xAA81C784 : 0x33FFFFFF);
        row.setBackground(bg);
    }

    /**
     * Cases are checked in order: movie, positive episode_count, non-blank intro, then a default
     * label. Each appends the separator and the formatted size only when that size string is
     * non-empty, e.g. episode_count 12 gives the count, a label and the size.
     */
    private static String subtitle(JSONObject game) {
        if (game == null) {
            return "";
        }
        String size = RenvorioVodPlayerActivity.formatFileSize(game.optLong("size", 0));
        boolean movie = RenvorioApi.isVodMovie(game);
        if (movie) {
            return size.length() > 0 ? "\u7535\u5f71 \u00b7 " + size : "\u7535\u5f71";
        }
        int n = game.optInt("episode_count", 0);
        if (n > 0) {
            return size.length() > 0 ? (n + " \u96c6 \u00b7 " + size) : (n + " \u96c6");
        }
        String intro = game.optString("intro", "").trim();
        if (intro.length() > 0) {
            return size.length() > 0 ? intro + " \u00b7 " + size : intro;
        }
        return size.length() > 0 ? "\u5267\u96c6 \u00b7 " + size : "\u5267\u96c6";
    }

    /**
     * Builds the footer once, with a hint, an orange button and a weighted note that ellipsizes,
     * and reuses it whenever the recycled view contains the footer id.
     */
    private static View bindNetdiskFooter(final Activity host, View convertView) {
        float d = host.getResources().getDisplayMetrics().density;
        final LinearLayout row;
        if (convertView instanceof LinearLayout && convertView.findViewById(ID_FOOTER) != null) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(host);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            row.setPadding(dp(d, 10), dp(d, 10), dp(d, 10), dp(d, 10));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x18FFB74D);
            bg.setCornerRadius(dp(d, 8));
            bg.setStroke(dp(d, 1), 0x66FFB74D);
            row.setBackground(bg);
            TextView hint = new TextView(host);
            hint.setId(ID_FOOTER);
            hint.setText("\u6ca1\u6709\u627e\u5230\u8d44\u6e90\uff1f");
            hint.setTextColor(0xCCFFE0B2);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            hint.setMaxLines(1);
            TextView btn = new TextView(host);
            btn.setId(ID_FOOTER_BUTTON);
            btn.setText("\u641c\u7d22\u7f51\u76d8");
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            btn.setTypeface(Typeface.DEFAULT_BOLD);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(dp(d, 10), dp(d, 6), dp(d, 10), dp(d, 6));
            GradientDrawable btnBg = new GradientDrawable();
            btnBg.setColor(0xFFE67E22);
            btnBg.setCornerRadius(dp(d, 5));
            btn.setBackground(btnBg);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            bl.leftMargin = dp(d, 6);
            bl.rightMargin = dp(d, 6);
            TextView share = new TextView(host);
            share.setId(ID_FOOTER_NOTE);
            share.setText("\u7b2c\u4e09\u65b9\u7f51\u7ad9\u91c7\u96c6\u5206\u4eab");
            share.setTextColor(0x99B0BEC5);
            share.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            share.setMaxLines(1);
            share.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            row.addView(hint);
            row.addView(btn, bl);
            row.addView(share, shareLp);
        }
        // The query is read when the click happens, not at bind time, so the search uses whatever
        // the hall holds then.
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenvorioVodNetdiskSearch.open(host, currentQuery(host));
            }
        };
        // The row and the button share one listener, so a tap anywhere on the footer opens the
        // same search.
        row.setOnClickListener(open);
        View btn = row.findViewById(ID_FOOTER_BUTTON);
        if (btn != null) {
            btn.setOnClickListener(open);
        }
        // Clears any long-click handler, so a press on the footer does nothing beyond a normal
        // click.
        row.setOnLongClickListener(null);
        return row;
    }

    /**
     * The footer sits one past the last game, e.g. position 5 when games holds 5 entries, and only
     * in VOD search mode.
     */
    private static boolean isFooterPosition(Activity host, int position) {
        return host != null && RenvorioCatalogMode.isVod(host) && isSearchMode(host)
                && position == gamesSize(host);
    }

    /**
     * Any reflection failure, including a missing listMode field, counts as not searching, so no
     * footer is shown.
     */
    private static boolean isSearchMode(Activity host) {
        try {
            Field f = host.getClass().getDeclaredField("listMode");
            f.setAccessible(true);
            return f.getInt(host) == MODE_SEARCH;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A null field value or any reflection failure yields an empty query for the netdisk search.
     */
    private static String currentQuery(Activity host) {
        try {
            Field f = host.getClass().getDeclaredField("query");
            f.setAccessible(true);
            Object v = f.get(host);
            return v != null ? String.valueOf(v) : "";
        } catch (Throwable t) {
            return "";
        }
    }

    // The adapter is an inner class of the hall activity; reach the outer instance via this$0.
    private static Activity hallOf(Object self) {
        // A missing field or an outer object that is not an Activity gives null, and every public
        // method then falls back to its non-VOD result.
        if (self == null) {
            return null;
        }
        try {
            Field f = self.getClass().getDeclaredField("this$0");
            f.setAccessible(true);
            Object o = f.get(self);
            return o instanceof Activity ? (Activity) o : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A missing field or a value that is not a List counts as 0 games.
     */
    private static int gamesSize(Activity host) {
        try {
            Field f = host.getClass().getDeclaredField("games");
            f.setAccessible(true);
            Object list = f.get(host);
            return list instanceof List ? ((List<?>) list).size() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Returns null for a negative or out-of-range position, for entries that are not JSONObjects
     * and on any reflection failure.
     */
    private static JSONObject gameAt(Activity host, int position) {
        try {
            Field f = host.getClass().getDeclaredField("games");
            f.setAccessible(true);
            Object list = f.get(host);
            if (!(list instanceof List)) {
                return null;
            }
            List<?> games = (List<?>) list;
            if (position < 0 || position >= games.size()) {
                return null;
            }
            Object g = games.get(position);
            return g instanceof JSONObject ? (JSONObject) g : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Depth-first search in child order that returns the first GridView found, including the root
     * itself.
     */
    private static GridView findGrid(View root) {
        if (root == null) {
            return null;
        }
        if (root instanceof GridView) {
            return (GridView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                GridView found = findGrid(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Rounds to the nearest pixel with a floor of 1, e.g. 8 dp at density 2.75 gives 22.5,
     * truncated to 22 px, and 1 dp at density 0.4 gives 1 px rather than 0.
     */
    private static int dp(float density, int dp) {
        return Math.max(1, (int) (dp * density + 0.5f));
    }
}

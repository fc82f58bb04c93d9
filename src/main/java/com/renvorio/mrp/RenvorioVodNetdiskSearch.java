/*
 * Runs a keyword search against a remote event-stream endpoint and shows the results in a dialog
 * that can be filtered by netdisk label. open checks the keyword, builds and shows the dialog,
 * then calls search on a background thread and posts the outcome back to the main looper. On
 * success, buildFilterBar creates one chip per distinct label, and renderFiltered fills the list
 * with cards made by bindItem. Every chip click rebuilds the chips through refreshFilterChips and
 * re-renders the list. The full result list and the current filter live in one-element arrays that
 * all of these listeners capture and share.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
public final class RenvorioVodNetdiskSearch {
  /**
   * search appends the URL-encoded keyword directly after the trailing '=' of this address.
   */
  private static final String API = "https://www.kuakeku.com/api/search_stream?keyword=";
  private static final Charset UTF8 = Charset.forName("UTF-8");
  /**
   * Bound to the main looper, so work posted here from the search thread may touch views.
   */
  private static final Handler UI = new Handler(Looper.getMainLooper());
  /**
   * Label of the chip that shows every item; renderFiltered and addFilterChip compare against it
   * to pick their behavior and color.
   */
  private static final String FILTER_ALL = "\u5168\u90e8";
  /**
   * Shown whenever a list ends up with no rows, whether the search returned nothing or a filter
   * matched nothing.
   */
  private static final String EMPTY_TIP = "\u6682\u672a\u641c\u5230\u6b64\u8d44\u6e90";

  private RenvorioVodNetdiskSearch() {}

  /**
   * Builds views and shows a dialog, so it must be called on the main thread. A null activity
   * returns silently, and a blank keyword shows a toast without sending any request.
   */
  public static void open(final Activity activity, final String keyword) {
    if (activity == null) return;
    final String q = keyword == null ? "" : keyword.trim();
    if (q.length() == 0) {
      Toast.makeText(activity, "\u8bf7\u5148\u8f93\u5165\u641c\u7d22\u5173\u952e\u8bcd", Toast.LENGTH_SHORT).show();
      return;
    }
    final Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Touching outside dismisses the dialog; the result callback below checks isShowing so a
    // dismissed dialog is left untouched.
    dialog.setCanceledOnTouchOutside(true);
    // Every pixel size in the dialog goes through dp with this density.
    final float density = activity.getResources().getDisplayMetrics().density;
    final LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(density, 14), dp(density, 14), dp(density, 14), dp(density, 12));
    GradientDrawable panel = new GradientDrawable();
    panel.setColor(0xff1a2332);
    panel.setCornerRadius(dp(density, 10));
    panel.setStroke(dp(density, 1), 0x44ffffff);
    root.setBackground(panel);
    TextView title = new TextView(activity);
    title.setText("\u7b2c\u4e09\u65b9\u7f51\u7ad9\u91c7\u96c6\u5206\u4eab");
    title.setTextColor(0xffffffff);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    root.addView(title);
    TextView subtitle = new TextView(activity);
    subtitle.setText("\u516c\u5f00\u7f51\u76d8\u68c0\u7d22 \u00b7 \u5173\u952e\u8bcd\u300c" + q + "\u300d");
    subtitle.setTextColor(0xaab0bec5);
    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    subtitle.setPadding(0, dp(density, 4), 0, dp(density, 8));
    root.addView(subtitle);
    final LinearLayout statusRow = new LinearLayout(activity);
    statusRow.setOrientation(LinearLayout.HORIZONTAL);
    statusRow.setGravity(Gravity.CENTER_VERTICAL);
    statusRow.setPadding(0, 0, 0, dp(density, 6));
    final ProgressBar bar = new ProgressBar(activity);
    int barSize = dp(density, 18);
    statusRow.addView(bar, new LinearLayout.LayoutParams(barSize, barSize));
    final TextView statusTv = new TextView(activity);
    statusTv.setText("\u6b63\u5728\u641c\u7d22\u7f51\u76d8\u2026");
    statusTv.setTextColor(0xccffffff);
    statusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    statusTv.setPadding(dp(density, 8), 0, 0, 0);
    statusRow.addView(statusTv);
    root.addView(statusRow);
    final HorizontalScrollView filterScroll = new HorizontalScrollView(activity);
    filterScroll.setHorizontalScrollBarEnabled(false);
    // Stays hidden until results with at least one item arrive.
    filterScroll.setVisibility(View.GONE);
    final LinearLayout filterBar = new LinearLayout(activity);
    filterBar.setOrientation(LinearLayout.HORIZONTAL);
    filterBar.setGravity(Gravity.CENTER_VERTICAL);
    filterBar.setPadding(0, 0, 0, dp(density, 8));
    filterScroll.addView(filterBar);
    root.addView(filterScroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    ScrollView scroll = new ScrollView(activity);
    final LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(list, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Zero height with weight 1 makes the scroll area take whatever height the title, subtitle,
    // status and filter rows leave over.
    root.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    dialog.setContentView(root);
    // The window can be null. The transparent background lets the rounded panel corners show, and
    // the size is a fraction of the screen, e.g. 1080x2400 px gives 993x1728.
    Window win = dialog.getWindow();
    if (win != null) {
      win.setBackgroundDrawableResource(android.R.color.transparent);
      WindowManager.LayoutParams p = win.getAttributes();
      p.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
      p.height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.72f);
      win.setAttributes(p);
    }
    dialog.show();
    // One-element arrays give the anonymous listeners shared mutable state: allHolder keeps the
    // full result list for chip clicks, and filterHolder records the chip last chosen.
    final List<Item>[] allHolder = new List[] { null };
    final String[] filterHolder = new String[] { FILTER_ALL };
    // The network call runs off the main thread; any exception is reduced to a message string
    // instead of escaping the thread.
    new Thread(new Runnable() {
      @Override public void run() {
        List<Item> items = null;
        String err = null;
        try {
          items = search(q);
        } catch (Exception e) {
          // Some exceptions carry no message, so their toString is shown instead.
          err = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
        }
        final List<Item> result = items;
        final String error = err;
        UI.post(new Runnable() {
          @Override public void run() {
            // Results that arrive after the dialog was closed are dropped.
            if (!dialog.isShowing()) return;
            bar.setVisibility(View.GONE);
            if (error != null) {
              statusTv.setText("\u641c\u7d22\u5931\u8d25");
              filterScroll.setVisibility(View.GONE);
              list.removeAllViews();
              list.addView(emptyLine(activity, density, "\u641c\u7d22\u5931\u8d25\uff1a" + error));
              return;
            }
            // An empty result hides the filter row, since there are no labels to offer.
            if (result == null || result.isEmpty()) {
              statusTv.setText("0 \u6761");
              filterScroll.setVisibility(View.GONE);
              list.removeAllViews();
              list.addView(emptyLine(activity, density, EMPTY_TIP));
              return;
            }
            // Stored before the chips are built, because every chip listener reads allHolder[0]
            // when it is clicked.
            allHolder[0] = result;
            filterHolder[0] = FILTER_ALL;
            buildFilterBar(activity, density, filterBar, filterScroll, result, filterHolder, statusTv, list, allHolder);
            renderFiltered(activity, density, list, result, FILTER_ALL, statusTv);
          }
        });
      }
    }, "renvorio-netdisk-search").start();
  }

  /**
   * Clears the bar, collects distinct labels in first-seen order, makes the row visible, then adds
   * the all chip as selected followed by one unselected chip per label.
   */
  private static void buildFilterBar(final Activity activity, final float density,
      final LinearLayout filterBar, HorizontalScrollView filterScroll,
      List<Item> items, final String[] filterHolder, final TextView statusTv,
      final LinearLayout list, final List<Item>[] allHolder) {
    filterBar.removeAllViews();
    final List<String> names = collectNetdiskNames(items);
    filterScroll.setVisibility(View.VISIBLE);
    addFilterChip(activity, density, filterBar, FILTER_ALL, true, new View.OnClickListener() {
      @Override public void onClick(View v) {
        filterHolder[0] = FILTER_ALL;
        refreshFilterChips(activity, density, filterBar, names, FILTER_ALL, filterHolder, statusTv, list, allHolder);
        renderFiltered(activity, density, list, allHolder[0], FILTER_ALL, statusTv);
      }
    });
    for (final String name : names) {
      addFilterChip(activity, density, filterBar, name, false, new View.OnClickListener() {
        @Override public void onClick(View v) {
          filterHolder[0] = name;
          refreshFilterChips(activity, density, filterBar, names, name, filterHolder, statusTv, list, allHolder);
          renderFiltered(activity, density, list, allHolder[0], name, statusTv);
        }
      });
    }
  }

  /**
   * Rebuilds the whole bar so that only the chip matching selected is highlighted. Its listeners
   * call this method again with the same names list, so chip order never changes between clicks.
   * Example: with labels [A, B], clicking B yields all (plain), A (plain), B (filled), and the
   * list shows only B items.
   */
  private static void refreshFilterChips(final Activity activity, final float density,
      final LinearLayout filterBar, final List<String> names, final String selected,
      final String[] filterHolder, final TextView statusTv,
      final LinearLayout list, final List<Item>[] allHolder) {
    filterBar.removeAllViews();
    addFilterChip(activity, density, filterBar, FILTER_ALL, FILTER_ALL.equals(selected),
        new View.OnClickListener() {
          @Override public void onClick(View v) {
            filterHolder[0] = FILTER_ALL;
            refreshFilterChips(activity, density, filterBar, names, FILTER_ALL, filterHolder, statusTv, list, allHolder);
            renderFiltered(activity, density, list, allHolder[0], FILTER_ALL, statusTv);
          }
        });
    for (final String name : names) {
      addFilterChip(activity, density, filterBar, name, name.equals(selected),
          new View.OnClickListener() {
            @Override public void onClick(View v) {
              filterHolder[0] = name;
              refreshFilterChips(activity, density, filterBar, names, name, filterHolder, statusTv, list, allHolder);
              renderFiltered(activity, density, list, allHolder[0], name, statusTv);
            }
          });
    }
  }

  /**
   * A selected chip is filled: the all chip gets a fixed orange, and a label chip gets the same
   * color as that label's tag on the cards. An unselected chip is translucent with a thin outline.
   */
  private static void addFilterChip(Activity activity, float density, LinearLayout bar,
      String label, boolean selected, View.OnClickListener click) {
    TextView chip = new TextView(activity);
    chip.setText(label);
    chip.setTextColor(selected ? 0xffffffff : 0xccb0bec5);
    chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    chip.setPadding(dp(density, 10), dp(density, 5), dp(density, 10), dp(density, 5));
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(density, 14));
    if (selected) {
      bg.setColor(FILTER_ALL.equals(label) ? 0xffe67e22 : netdiskColor(label));
    } else {
      bg.setColor(0x22ffffff);
      bg.setStroke(dp(density, 1), 0x44ffffff);
    }
    chip.setBackground(bg);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    cp.rightMargin = dp(density, 6);
    chip.setOnClickListener(click);
    bar.addView(chip, cp);
  }

  /**
   * LinkedHashMap keeps labels in the order they first appear. Counts are tallied, but only the
   * keys are returned. Null or empty labels become the same fallback label that renderFiltered
   * uses, so that chip matches them. Example: labels [X, "", X, Y] give [X, fallback, Y].
   */
  private static List<String> collectNetdiskNames(List<Item> items) {
    LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
    if (items != null) {
      for (int i = 0; i < items.size(); i++) {
        String name = items.get(i).netdisk;
        if (name == null || name.length() == 0) name = "\u5176\u4ed6";
        Integer c = map.get(name);
        map.put(name, c == null ? 1 : c + 1);
      }
    }
    return new ArrayList<String>(map.keySet());
  }

  /**
   * Clears the list and adds a card for each item passing the filter. A 6 dp spacer goes between
   * cards, never before the first. The status text then shows either the total phrase for the all
   * filter or the label with its count.
   */
  private static void renderFiltered(Activity activity, float density, LinearLayout list,
      List<Item> items, String netdisk, TextView statusTv) {
    list.removeAllViews();
    if (items == null || items.isEmpty()) {
      statusTv.setText("0 \u6761");
      list.addView(emptyLine(activity, density, EMPTY_TIP));
      return;
    }
    int n = 0;
    for (int i = 0; i < items.size(); i++) {
      Item it = items.get(i);
      // The all filter passes every item; any other filter keeps only exact label matches, an
      // empty label counting as the fallback label its chip carries.
      String label = it.netdisk.length() == 0 ? "\u5176\u4ed6" : it.netdisk;
      if (!FILTER_ALL.equals(netdisk) && !netdisk.equals(label)) continue;
      if (n > 0) {
        list.addView(new View(activity), new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(density, 6)));
      }
      list.addView(bindItem(activity, density, it));
      n++;
    }
    // Reached when the chosen label matches none of the items.
    if (n == 0) {
      statusTv.setText(netdisk + " \u00b7 0 \u6761");
      list.addView(emptyLine(activity, density, EMPTY_TIP));
    } else if (FILTER_ALL.equals(netdisk)) {
      statusTv.setText("\u5171 " + n + " \u6761\u7b2c\u4e09\u65b9\u5206\u4eab");
    } else {
      statusTv.setText(netdisk + " \u00b7 " + n + " \u6761");
    }
  }

  /**
   * Blocking call, so it must run off the main thread. A blank keyword returns an empty list
   * without a request. A non-2xx status throws "HTTP <code>", which open shows as its failure
   * text.
   */
  public static List<Item> search(String keyword) throws Exception {
    String kw = keyword == null ? "" : keyword.trim();
    if (kw.length() == 0) return new ArrayList<Item>();
    String api = API + URLEncoder.encode(kw, "UTF-8");
    HttpURLConnection conn = (HttpURLConnection) new URL(api).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(90000);
    conn.setRequestMethod("GET");
    // Accept, Referer, Origin and User-Agent are set to match a browser request made from the
    // search site's own pages.
    conn.setRequestProperty("Accept", "text/event-stream, application/json, */*");
    conn.setRequestProperty("Referer", "https://www.kuakeku.com/");
    conn.setRequestProperty("Origin", "https://www.kuakeku.com");
    conn.setRequestProperty("User-Agent",
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36");
    conn.setInstanceFollowRedirects(true);
    int code = conn.getResponseCode();
    if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
    // Keyed by URL, so the returned list keeps the order in which URLs first arrived.
    LinkedHashMap<String, Item> map = new LinkedHashMap<String, Item>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), UTF8));
    try {
      // Event stream: each "data:" line holds a JSON batch of result rows, deduplicated by URL
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // Only "data:" lines carry payloads; blank separators and other stream fields are skipped.
        if (line.length() == 0 || !line.startsWith("data:")) continue;
        String payload = line.substring("data:".length()).trim();
        if (payload.length() == 0) continue;
        // A payload that is not valid JSON throws here and fails the whole search rather than
        // skipping that batch.
        JSONObject msg = new JSONObject(payload);
        // An "end" message stops reading before the server closes the stream.
        if ("end".equals(msg.optString("type", ""))) break;
        JSONArray rows = msg.optJSONArray("results");
        if (rows == null) continue;
        for (int i = 0; i < rows.length(); i++) {
          JSONArray row = rows.optJSONArray(i);
          // Row positions are: 0 source, 1 title, 2 share URL, 3 netdisk label. Rows with fewer
          // than four entries are skipped.
          if (row == null || row.length() < 4) continue;
          String url = row.optString(2, "").trim();
          if (url.length() == 0 || map.containsKey(url)) continue;
          // A row without a label at position 3 gets the same generic label that Item uses for a
          // null label.
          map.put(url, new Item(row.optString(0, ""), cleanTitle(row.optString(1, "")), url, row.optString(3, "\u7f51\u76d8")));
        }
      }
    } finally {
      // A failing close is ignored so that disconnect still runs.
      try { reader.close(); } catch (Exception ignored) {}
      conn.disconnect();
    }
    return new ArrayList<Item>(map.values());
  }

  /**
   * Removes a leading name prefix in either its full-width or its ASCII colon form. Both forms are
   * three characters, so substring(3) removes exactly the prefix.
   */
  private static String cleanTitle(String title) {
    if (title == null) return "";
    String s = title.trim();
    if (s.startsWith("\u540d\u79f0\uff1a") || s.startsWith("\u540d\u79f0:")) s = s.substring(3).trim();
    return s;
  }

  /**
   * Builds one result card: a colored label tag, an optional badge, the title (or the URL when the
   * title is empty) and the URL. Tapping opens the link, and a long press copies it.
   */
  private static View bindItem(final Activity activity, float density, final Item item) {
    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(density, 10), dp(density, 10), dp(density, 10), dp(density, 10));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0x22ffffff);
    bg.setCornerRadius(dp(density, 6));
    bg.setStroke(dp(density, 1), 0x33ffffff);
    card.setBackground(bg);
    LinearLayout headRow = new LinearLayout(activity);
    headRow.setOrientation(LinearLayout.HORIZONTAL);
    headRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView tag = new TextView(activity);
    tag.setText(item.netdisk);
    tag.setTextColor(0xffffffff);
    tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    tag.setPadding(dp(density, 6), dp(density, 2), dp(density, 6), dp(density, 2));
    GradientDrawable tagBg = new GradientDrawable();
    tagBg.setColor(netdiskColor(item.netdisk));
    tagBg.setCornerRadius(dp(density, 4));
    tag.setBackground(tagBg);
    headRow.addView(tag);
    // The badge appears only when the row's source field equals "hot", ignoring case.
    if ("hot".equalsIgnoreCase(item.source)) {
      TextView hot = new TextView(activity);
      hot.setText("\u70ed\u95e8");
      hot.setTextColor(0xffffcc80);
      hot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
      hot.setPadding(dp(density, 8), 0, 0, 0);
      headRow.addView(hot);
    }
    card.addView(headRow);
    TextView title = new TextView(activity);
    title.setText(item.title.length() > 0 ? item.title : item.url);
    title.setTextColor(0xffffffff);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    title.setPadding(0, dp(density, 6), 0, 0);
    title.setMaxLines(3);
    card.addView(title);
    TextView url = new TextView(activity);
    url.setText(item.url);
    url.setTextColor(0x99b0bec5);
    url.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    url.setPadding(0, dp(density, 4), 0, 0);
    url.setMaxLines(2);
    card.addView(url);
    TextView hint = new TextView(activity);
    hint.setText("\u70b9\u51fb\u6253\u5f00 \u00b7 \u957f\u6309\u590d\u5236\u94fe\u63a5");
    hint.setTextColor(0x88ffffff);
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    hint.setPadding(0, dp(density, 6), 0, 0);
    card.addView(hint);
    card.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { openUrl(activity, item.url); }
    });
    card.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        copyText(activity, item.url);
        Toast.makeText(activity, "\u5df2\u590d\u5236\u5206\u4eab\u94fe\u63a5", Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so the click listener does not also open the
        // link.
        return true;
      }
    });
    return card;
  }

  /**
   * Centered placeholder text used for the empty and error states.
   */
  private static TextView emptyLine(Activity activity, float density, String text) {
    TextView tv = new TextView(activity);
    tv.setText(text);
    tv.setTextColor(0xccb0bec5);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    tv.setGravity(Gravity.CENTER);
    tv.setPadding(dp(density, 12), dp(density, 28), dp(density, 12), dp(density, 28));
    return tv;
  }

  /**
   * The first matching substring wins in the order checked, so a label containing two keys gets
   * the earlier color. Null or unmatched labels get the slate default.
   */
  private static int netdiskColor(String netdisk) {
    String n = netdisk == null ? "" : netdisk;
    if (n.contains("\u5938\u514b")) return 0xffe67e22;
    if (n.contains("\u767e\u5ea6")) return 0xff3b82f6;
    if (n.contains("\u963f\u91cc") || n.contains("UC")) return 0xff14b8a6;
    if (n.contains("\u8fc5\u96f7")) return 0xff0d9488;
    if (n.contains("123")) return 0xff8b5cf6;
    if (n.contains("\u5929\u7ffc")) return 0xff7c3aed;
    if (n.contains("\u79fb\u52a8")) return 0xff22c55e;
    return 0xff64748b;
  }

  /**
   * An empty URL only shows a toast. Otherwise a VIEW intent is sent, and a failure to start it,
   * such as no app handling the link, becomes a toast instead of a crash.
   */
  private static void openUrl(Activity activity, String url) {
    if (url == null || url.length() == 0) {
      Toast.makeText(activity, "\u94fe\u63a5\u65e0\u6548", Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // NEW_TASK lets the link open in the handling app's own task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(activity, "\u65e0\u6cd5\u6253\u5f00\uff1a" + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Any failure in the clipboard service is swallowed; the caller shows its confirmation toast
   * regardless.
   */
  private static void copyText(Context ctx, String text) {
    try {
      ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
      if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("netdisk", text));
    } catch (Exception ignored) {}
  }

  /**
   * Rounds to the nearest pixel and never returns less than 1. Example: density 2.75 and 14 dp
   * give 38.5 + 0.5 = 39 px, while 1 dp at density 0.4 gives 0, raised to 1.
   */
  private static int dp(float density, int v) {
    return Math.max(1, (int) (v * density + 0.5f));
  }

  /**
   * Immutable search result. The constructor replaces nulls so that callers can call length() and
   * equals on every field without null checks.
   */
  public static final class Item {
    public final String source;
    public final String title;
    public final String url;
    public final String netdisk;

    public Item(String source, String title, String url, String netdisk) {
      this.source = source == null ? "" : source;
      this.title = title == null ? "" : title;
      this.url = url == null ? "" : url;
      // A null label becomes the generic label that search also uses as its default.
      this.netdisk = netdisk == null ? "\u7f51\u76d8" : netdisk;
    }
  }
}

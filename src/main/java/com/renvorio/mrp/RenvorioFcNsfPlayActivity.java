/*
 * Plays an NSF track in a full-screen WebView by loading a hosted player page. The track URL and
 * title from the intent go along as query parameters. Pause and resume are passed on to the
 * WebView, and onDestroy tears it down; web stays null when onCreate exits early, so those
 * callbacks skip it.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.net.URLEncoder;

/**
 * NSF 曲库：WebView 加载 nsf-player/player.html。
 */
public class RenvorioFcNsfPlayActivity extends Activity {

    public static final String EXTRA_URL = "renvorio_nsf_url";
    public static final String EXTRA_NAME = "renvorio_nsf_name";
    /** 本地 .nsf 文件路径 */
    public static final String EXTRA_PATH = "renvorio_nsf_path";

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Runs before super.onCreate and ahead of any WebView creation; a failure is ignored.
            RenvorioWebViewSafe.prepareForProcess(this);
        } catch (Throwable ignored) {
        }
        super.onCreate(savedInstanceState);
        final String url = getIntent() != null ? getIntent().getStringExtra(EXTRA_URL) : null;
        String name = getIntent() != null ? getIntent().getStringExtra(EXTRA_NAME) : null;
        // Without a URL the activity shows a toast and closes before any view is built.
        if (url == null || url.length() == 0) {
            Toast.makeText(this, "无效 NSF", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (name == null || name.length() == 0) {
            name = "NSF";
        }
        setTitle(name);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Lets the player page start audio without a tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        try {
            // Allows http resources inside the https player page, such as an http track URL.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } catch (Throwable ignored) {
        }
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient());
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        try {
            // Both values are URL-encoded, so a name "A&B 1" becomes "A%26B+1" and can't split the
            // query string.
            String player = "https://renvorio-server.example/emu/fc/nsf-player/player.html?src="
                + URLEncoder.encode(url, "UTF-8")
                + "&name=" + URLEncoder.encode(name, "UTF-8");
            web.loadUrl(player);
        } catch (Exception e) {
            Toast.makeText(this, "打开播放器失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (web != null) {
                web.onPause();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (web != null) {
                web.onResume();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (web != null) {
                // Loading a blank page stops the player page before the clients are detached. The
                // view is removed from its parent and then destroyed, and web is nulled so later
                // callbacks skip it.
                web.loadUrl("about:blank");
                web.stopLoading();
                web.setWebChromeClient(null);
                web.setWebViewClient(null);
                if (web.getParent() instanceof ViewGroup) {
                    ((ViewGroup) web.getParent()).removeView(web);
                }
                web.destroy();
                web = null;
            }
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly instead of walking the WebView history.
        finish();
    }
}

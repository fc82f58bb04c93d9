/*
 * Background download worker for one game. It derives a file name in the launcher's work
 * directory, and if a usable copy already exists and force is off, it launches that copy.
 * Otherwise it fetches the game over HTTP with the session header, writes the data to a .part file
 * while posting percentage updates to the UI handler, and moves the finished file into place.
 * Every outcome dismisses the progress dialog before posting to ui: a launch runnable on success,
 * or an error runnable that can lead to login and a retry on failure.
 */
package com.renvorio.mrp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class RenvorioHallActivity$45 implements Runnable {
	         final RenvorioHallActivity this$0;
	         final JSONObject val$game;
	         final String val$id;
	         final boolean val$force;
	         final String val$session;

	         RenvorioHallActivity$45(final RenvorioHallActivity this$0, final JSONObject val$game,
	         		final String val$id, final boolean val$force,
	         		final String val$session) {
	             this.this$0 = this$0;
	             this.val$game = val$game;
	             this.val$id = val$id;
	             this.val$force = val$force;
	             this.val$session = val$session;
	         }

	         public void run() {
	             HttpURLConnection conn = null;
	             try {
	                 final File dir = RenvorioMrpLauncher.workDir(this.this$0);
	                 // Without a filename key, the id plus .mrp is used, e.g. id 123 gives
	                 // 123.mrp.
	                 String fname = this.val$game.optString("filename", this.val$id + ".mrp");
	                 // The check ignores case, so GAME.MRP keeps its name while game.zip becomes
	                 // game.zip.mrp.
	                 if (!fname.toLowerCase().endsWith(".mrp")) {
	                     fname = fname + ".mrp";
	                 }
	                 // Keep only the last path component so the file lands directly in workDir
	                 fname = new File(fname).getName();
	                 // Strip a prefix up to the last '_' when the rest is still a valid .mrp name
	                 final int us = fname.lastIndexOf('_');
	                 // Example: abc_game.mrp has us 3, tail game.mrp of length 8, so the name
	                 // becomes game.mrp; x_.mrp keeps its name because the tail .mrp is only 4
	                 // long, and a leading underscore (us 0) is never stripped.
	                 if (us > 0 && us + 1 < fname.length()) {
	                     String tail = fname.substring(us + 1);
	                     if (tail.toLowerCase().endsWith(".mrp") && tail.length() > 4) {
	                         fname = tail;
	                     }
	                 }
	                 File target = new File(dir, fname);
	                 // An existing file of 64 bytes or less is not reused and is downloaded again,
	                 // as is any file when force is true.
	                 if (!this.val$force && target.isFile() && target.length() > 64L) {
	                     this.this$0.rememberDownload(this.val$game, target);
	                     // The progress dialog is closed before the launch is posted, on both this
	                     // early path and the normal success path.
	                     this.this$0.dismissProgress();
	                     this.this$0.ui.post(new RenvorioHallActivity$45$2(this, target));
	                     return;
	                 }
	                 final URL url = new URL(RenvorioApi.downloadUrl(this.val$id));
	                 conn = (HttpURLConnection)url.openConnection();
	                 // Connecting may take up to 20 seconds, and each read may wait up to 120
	                 // seconds before timing out.
	                 conn.setConnectTimeout(20000);
	                 conn.setReadTimeout(120000);
	                 conn.setInstanceFollowRedirects(true);
	                 // The session string goes in the X-User-Session header on every download
	                 // request.
	                 conn.setRequestProperty("X-User-Session", this.val$session);
	                 final int code = conn.getResponseCode();
	                 // This message contains the login keyword that RenvorioHallActivity$45$3
	                 // checks for, so a 401 leads to the login dialog and a retry.
	                 if (code == 401) {
	                     throw new Exception("请先登录后再下载");
	                 }
	                 // For other non-200 codes, at most the first 512 bytes of the error body,
	                 // read in one call, become the message; if there is no body or reading fails,
	                 // it stays as HTTP plus the code.
	                 if (code != 200) {
	                     String msg = "HTTP " + code;
	                     try {
	                         final InputStream es = conn.getErrorStream();
	                         if (es != null) {
	                             final byte[] b = new byte[512];
	                             final int r = es.read(b);
	                             if (r > 0) {
	                                 msg = new String(b, 0, r, "UTF-8");
	                             }
	                             es.close();
	                         }
	                     }
	                     catch (final Exception ex) {}
	                     throw new Exception(msg);
	                 }
	                 // Download into a .part file first, then move it into place
	                 final File part = new File(dir, fname + ".part");
	                 final InputStream in = conn.getInputStream();
	                 FileOutputStream out = null;
	                 try {
	                     out = new FileOutputStream(part);
	                     final byte[] buf = new byte[8192];
	                     int n = 0;
	                     long total = 0L;
	                     // getContentLength returns -1 when the length is unknown; then no
	                     // percentage is posted and the dialog keeps its previous message.
	                     final long len = conn.getContentLength();
	                     int lastPct = -1;
	                     while ((n = in.read(buf)) > 0) {
	                         out.write(buf, 0, n);
	                         total += n;
	                         if (len > 0L) {
	                             // Example: 40960 of 81920 bytes gives 50; only changed multiples
	                             // of 5 are posted, so a chunk that jumps from 4 to 7 percent
	                             // posts nothing for 5.
	                             final int pct = (int)(total * 100L / len);
	                             if (pct != lastPct && pct % 5 == 0) {
	                                 lastPct = pct;
	                                 this.this$0.ui.post(new RenvorioHallActivity$45$1(this, pct));
	                             }
	                         }
	                     }
	                 }
	                 finally {
	                     // Both streams are closed even when writing fails, and a failed write
	                     // leaves the partial .part file behind.
	                     if (out != null) {
	                         out.close();
	                     }
	                     in.close();
	                 }
	                 // The old file is deleted first, because File.renameTo can fail when the
	                 // target already exists on some platforms.
	                 if (target.exists()) {
	                     target.delete();
	                 }
	                 // If the rename still fails, the .part file itself is recorded and launched
	                 // instead of the intended name.
	                 if (!part.renameTo(target)) {
	                     target = part;
	                 }
	                 this.this$0.rememberDownload(this.val$game, target);
	                 this.this$0.dismissProgress();
	                 this.this$0.ui.post(new RenvorioHallActivity$45$2(this, target));
	             }
	             catch (final Exception e) {
	                 // Any failure, including the thrown HTTP errors, closes the progress dialog
	                 // and hands the exception to the UI as an error runnable.
	                 this.this$0.dismissProgress();
	                 this.this$0.ui.post(new RenvorioHallActivity$45$3(this, e));
	             }
	             finally {
	                 // The connection is released on every path, including the early return for an
	                 // existing file, where conn is still null.
	                 if (conn != null) {
	                     conn.disconnect();
	                 }
	             }
	         }
	     }

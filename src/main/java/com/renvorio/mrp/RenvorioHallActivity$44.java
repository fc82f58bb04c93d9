/*
 * Runnable that picks how to start a game. A game with an empty id can only be launched from a
 * local file. Otherwise an existing local file is reused unless force is set, and only when none
 * is reused does control pass to doDownloadAndPlay with the same force flag.
 */
package com.renvorio.mrp;

import java.io.File;

import org.json.JSONObject;

class RenvorioHallActivity$44 implements Runnable {
	   final RenvorioHallActivity this$0;
	   final JSONObject val$game;
	   final boolean val$force;

	   RenvorioHallActivity$44(final RenvorioHallActivity this$0, final JSONObject val$game, final boolean val$force) {
	       this.this$0 = this$0;
	       this.val$game = val$game;
	       this.val$force = val$force;
	   }

	   public void run() {
	       // Games without an id exist only locally
	       if (this.val$game.optString("id", "").length() == 0) {
	           // No download is attempted on this path, so a missing local file ends with a toast
	           // and nothing else.
	           final File existing = this.this$0.findLocalForGame(this.val$game);
	           if (existing != null) {
	               RenvorioMrpLauncher.launchFile(this.this$0, existing);
	           }
	           else {
	               this.this$0.toast("本地文件不存在");
	           }
	           return;
	       }
	       // With force true the local lookup is skipped entirely and the download is always
	       // repeated.
	       if (!this.val$force) {
	           final File existing = this.this$0.findLocalForGame(this.val$game);
	           if (existing != null) {
	               // The found file is recorded against the game before it is launched, the same
	               // order doDownloadAndPlay's worker uses.
	               this.this$0.rememberDownload(this.val$game, existing);
	               RenvorioMrpLauncher.launchFile(this.this$0, existing);
	               return;
	           }
	       }
	       this.this$0.doDownloadAndPlay(this.val$game, this.val$force);
	   }
	}

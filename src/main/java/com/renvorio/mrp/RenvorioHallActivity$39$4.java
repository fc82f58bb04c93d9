/*
 * Runnable for a failed update: it toasts the exception's message, then tries to open the
 * enclosing listener's val$apkUrl with an ACTION_VIEW intent.
 */
package com.renvorio.mrp;

import android.content.Intent;
import android.net.Uri;

class RenvorioHallActivity$39$4 implements Runnable {
	         final RenvorioHallActivity$39 this$1;
	         final Exception val$e;

	         RenvorioHallActivity$39$4(final RenvorioHallActivity$39 this$1, final Exception val$e) {
	             this.this$1 = this$1;
	             this.val$e = val$e;
	         }

	         public void run() {
	             this.this$1.this$0.toast("更新失败: " + this.val$e.getMessage());
	             // Any exception from parsing the link or starting the activity, such as no app
	             // handling the intent, is swallowed, so the toast stays the only feedback.
	             try {
	                 // Fall back to opening the update link in a browser
	                 this.this$1.this$0.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.this$1.val$apkUrl)));
	             } catch (final Exception ex) {
	             }
	         }
	     }

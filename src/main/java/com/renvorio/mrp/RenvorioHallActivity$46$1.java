/*
 * Runnable carrying two JSON objects. When run, it first passes the version object to
 * maybeShowUpdate and then passes the announcement object to maybeShowAnnouncement, always in that
 * order.
 */
package com.renvorio.mrp;

import org.json.JSONObject;

class RenvorioHallActivity$46$1 implements Runnable {
	         final RenvorioHallActivity$46 this$1;
	         final JSONObject val$bootVer;
	         final JSONObject val$bootAnn;

	         RenvorioHallActivity$46$1(final RenvorioHallActivity$46 this$1, final JSONObject val$bootVer,
	         		final JSONObject val$bootAnn) {
	             this.this$1 = this$1;
	             this.val$bootVer = val$bootVer;
	             this.val$bootAnn = val$bootAnn;
	         }

	         public void run() {
	             this.this$1.this$0.maybeShowUpdate(this.val$bootVer);
	             this.this$1.this$0.maybeShowAnnouncement(this.val$bootAnn);
	         }
	     }

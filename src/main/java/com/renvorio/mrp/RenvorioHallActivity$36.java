/*
 * Icon-cache callback that places a loaded bitmap on the cover ImageView captured at construction.
 * A null bitmap leaves the view's current image in place.
 */
package com.renvorio.mrp;

import android.graphics.Bitmap;
import android.widget.ImageView;

class RenvorioHallActivity$36 implements RenvorioIconCache.Callback {
    final RenvorioHallActivity this$0;
    final ImageView val$cover;
    org.json.JSONObject val$g;
    String val$apkUrl;

    RenvorioHallActivity$36(RenvorioHallActivity renvorioHallActivity, ImageView imageView) {
        this.this$0 = renvorioHallActivity;
        this.val$cover = imageView;
    }

    public void onLoaded(Bitmap bmp) {
        if (bmp != null) {
            this.val$cover.setImageBitmap(bmp);
        }
    }
}

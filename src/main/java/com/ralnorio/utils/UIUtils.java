/*
 * Shows short toasts while suppressing repeats, keeps every shown toast so that all can be
 * cancelled together, and offers small pixel and colour helpers. NewToast and Toast share one
 * last-message and last-time pair, so a message shown by either method is suppressed by the other
 * within that method's own window. The toast list grows with each shown toast until
 * cancellAllToast cancels and empties it.
 */
package com.ralnorio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.ArrayList;

public class UIUtils {

	private static ArrayList<Toast> toastList = new ArrayList<Toast>();
	private static String lastToastMsg = null;
	private static long lastToastTime = 0;

	/**
	 * 同样的提示 4秒内只弹一次
	 */
	public static void NewToast(Context context, String toast) {
		if (android.text.TextUtils.isEmpty(toast)) {
			EmuLog.w("New Toast msg is empty, return");
			return;
		}
		long t = SystemClock.uptimeMillis();
		// Uptime does not jump when the wall clock changes, so for example a repeat at 1600 ms
		// passes here only if it is at least 4000 ms.
		if (toast.equals(lastToastMsg) && (t - lastToastTime) < 4000) {
			EmuLog.w("New Toast msg is same : " + toast);
		} else {
			lastToastMsg = toast;
			lastToastTime = t;
			Toast shown = Toast.makeText(context, toast, Toast.LENGTH_SHORT);
			shown.show();
			toastList.add(shown);
		}

	}

	/**
	 * 同样的提示 1.5秒内只弹一次
	 */
	public static void Toast(Context context, String toast) {
		if (android.text.TextUtils.isEmpty(toast)) {
			EmuLog.w("Toast msg is empty, return");
			return;
		}
		long t = SystemClock.uptimeMillis();
		if (toast.equals(lastToastMsg) && (t - lastToastTime) < 1500) {
			EmuLog.w("Toast msg is same : " + toast);
		} else {
			lastToastMsg = toast;
			lastToastTime = t;
			Toast shown = Toast.makeText(context, toast, Toast.LENGTH_SHORT);
			shown.show();
			toastList.add(shown);
		}

	}

	/**
	 * Clears the list only after every cancel call succeeds, so a failure leaves it intact.
	 */
	public static void cancellAllToast() {
		EmuLog.i("cancellAllToast");
		try {
			for (Toast t : toastList) {
				t.cancel();
			}
			toastList.clear();
		} catch (Exception e) {
			EmuLog.w("cancellAll err : ", e);
		}

	}

	public static int dp2px(Resources res, int dpValue) {
		float scale = res.getDisplayMetrics().density;
		// Rounds rather than truncates, so 10 dp at density 1.5 gives 15 px.
		return Math.round(scale * dpValue);
	}

	/**
	 * 反转颜色
	 */
	public static int revColor(int color) {
		int newc = 0;
		// The arithmetic shifts keep the top byte in place, and the mask drops any sign bits, so
		// alpha is kept unchanged.
		newc |= 0xFF000000 & (color >> 0x18 << 0x18);
		// Each RGB byte becomes 255 minus itself, so 0xFF102030 becomes 0xFFEFDFCF.
		newc |= ((~((color >> 0x10) & 0xFF)) & 0xFF) << 0x10;
		newc |= ((~((color >> 0x08) & 0xFF)) & 0xFF) << 0x08;
		newc |= ((~(color & 0xFF)) & 0xFF);
		return newc;
	}

}

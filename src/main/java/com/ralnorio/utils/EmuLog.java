/*
 * Static logging helpers that write to the Android log under one tag, gated by the global
 * LogEnable switch. wrapLog prefixes each message with the thread id, file, line and method names
 * of the code that called the logging method.
 */
package com.ralnorio.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EmuLog {
	public final static String TAG = "RalnorioLog";
	/**
	 * Public and mutable, so setting it to false silences every logging method here at once.
	 */
	public static boolean LogEnable = true;

	private final static boolean isWriteLog2File = false;

	public static void e(String msg) {
		if (LogEnable)
			Log.e(TAG, wrapLog(msg));
	}

	public static void e(String msg, Throwable tr) {
		if (LogEnable)
			Log.e(TAG, wrapLog(msg), tr);
	}

	public static String getRunInfo() {
		String trace = null;
		try {
			// Frames 0 to 2 are getRunInfo, wrapLog and the e/i/w method, so index 3 is the code
			// that logged and index 4 is its caller.
			StackTraceElement caller = new Exception().getStackTrace()[3];
			StackTraceElement callersCaller = new Exception().getStackTrace()[4];
			// Produces text such as "7 | Main.java | 42 | onCreate -> load()".
			StringBuffer sbu = new StringBuffer("" + Thread.currentThread().getId()).append(" | ")
					.append(caller.getFileName()).append(" | ").append(caller.getLineNumber()).append(" | ")
					.append(callersCaller.getMethodName()).append(" -> ").append(caller.getMethodName()).append("()");
			trace = sbu.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return trace;
	}

	@SuppressWarnings("unused")
	private static String getThrowableStr(Throwable ex) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();

		return result.toString();
	}

	public static void i(String msg) {
		if (LogEnable)
			Log.i(TAG, wrapLog(msg));
	}

	public static void w(String msg) {
		if (LogEnable)
			Log.w(TAG, wrapLog(msg));
	}

	public static void w(String msg, Throwable tr) {
		if (LogEnable)
			Log.w(TAG, wrapLog(msg), tr);
	}

	public static String wrapLog(String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(getRunInfo()).append("] ").append(msg);
		return sb.toString();
	}

}

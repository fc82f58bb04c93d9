/*
 * Compresses and decompresses byte arrays in the raw zlib format using one Deflater and one
 * Inflater per thread. Each engine is created on its first use in a thread and reset after every
 * call, so the same thread can reuse it. Null input and failed decoding both give an empty array.
 */
package com.ralnorio.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ZipUtil {
	private static ThreadLocal<Deflater> DEFLATER = new ThreadLocal<Deflater>();
	private static ThreadLocal<Inflater> INFLATER = new ThreadLocal<Inflater>();

	/**
	 * 解压
	 */
	public static byte[] unzip(byte[] bytes) {
		if (bytes == null) {
			return new byte[0];
		}
		// A thread-local engine lets calls on different threads run without sharing state.
		Inflater infltr = INFLATER.get();
		if (infltr == null) {
			infltr = new Inflater();
			INFLATER.set(infltr);
		}
		infltr.setInput(bytes, 0, bytes.length);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
		byte[] buf = new byte[1024];

		try {
			while (!infltr.finished()) {
				int l = infltr.inflate(buf);
				// If the inflater returns zero bytes before it has finished, the input is
				// truncated or needs a preset dictionary, and the method returns an empty result.
				if (l == 0) {
					return new byte[0];
				}
				bos.write(buf, 0, l);
			}
			return bos.toByteArray();
		} catch (DataFormatException e) {
			// error data
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				// ignore
			}
			// This runs on every path, including the early returns, so the next call on this
			// thread starts clean.
			infltr.reset();
		}

		return new byte[0];
	}

	/**
	 * 压缩
	 */
	public static byte[] zip(byte[] in) {
		if (in == null) {
			return new byte[0];
		}
		Deflater df = DEFLATER.get();
		if (df == null) {
			df = new Deflater(Deflater.DEFAULT_COMPRESSION);
			DEFLATER.set(df);
		}

		df.setInput(in);
		// Calling finish first makes deflate flush all of its output, so the loop ends once the
		// whole stream has been written.
		df.finish();

		ByteArrayOutputStream bos = new ByteArrayOutputStream(in.length);
		byte[] buf = new byte[1024];

		while (!df.finished()) {
			int l = df.deflate(buf);
			bos.write(buf, 0, l);
		}

		byte[] out = bos.toByteArray();

		try {
			bos.close();
		} catch (IOException e) {

		}
		df.reset();

		return out;
	}
}

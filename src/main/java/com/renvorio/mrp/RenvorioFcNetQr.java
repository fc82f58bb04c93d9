package com.renvorio.mrp;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 二维码内容：lexiafc://IP:端口
 */
public final class RenvorioFcNetQr {

    public static final String SCHEME = "lexiafc";

    private static final Pattern IPV4 = Pattern.compile(
        "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(?::(\\d{2,5}))?");

    private RenvorioFcNetQr() {
    }

    /** 生成二维码内容，例如 lexiafc://192.168.1.5:8080 */
    public static String buildPayload(String ipOnly, int port) {
        return SCHEME + "://" + (ipOnly == null ? "" : ipOnly.trim()) + ":" + port;
    }

    /** 兼容 lexiafc://IP:端口、纯 IP:端口、纯 IP */
    public static String parseHostIp(String content) {
        if (content == null) {
            return null;
        }
        String s = content.trim();
        if (s.length() == 0) {
            return null;
        }
        String lower = s.toLowerCase(Locale.US);
        // The prefix test is case-insensitive because it uses the lowercased copy. The substring
        // is taken from the original, which has the same length.
        if (lower.startsWith(SCHEME + "://")) {
            s = s.substring((SCHEME + "://").length());
        }
        Matcher m = IPV4.matcher(s);
        if (m.find()) {
            return m.group(1);
        }
        if (s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return s;
        }
        return null;
    }

    public static Bitmap encode(String payload, int sizePx) {
        // Sizes under 64 px are rejected, and any encoding failure also returns null.
        if (payload == null || payload.length() == 0 || sizePx < 64) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A one-module quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int off = y * w;
                for (int x = 0; x < w; x++) {
                    // Opaque black for set modules and opaque white otherwise, in ARGB order.
                    pixels[off + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
            return bmp;
        } catch (Throwable ignored) {
            return null;
        }
    }
}

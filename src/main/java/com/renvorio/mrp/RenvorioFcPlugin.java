package com.renvorio.mrp;

import android.app.Activity;

/**
 * FC 核心插件：与 J2ME 插件同一套 manifest 同步（/emu/fc/plugin/manifest.json，
 * 版本记入 renvorio_fc_plugin_v3），再确认 NES 核心可加载。
 */
public final class RenvorioFcPlugin {
    public interface ProgressCb {
        void onProgress(String s, int p);
    }

    private RenvorioFcPlugin() {
    }

    public static void ensure(Activity a, final ProgressCb cb) throws Exception {
        RenvorioJ2mePlugin.sync(a, RenvorioPluginUpdateChecker.KIND_FC, "3", "renvorio_fc_plugin_v3", "FC",
                cb == null ? null : new RenvorioJ2mePlugin.ProgressCb() {
                    @Override
                    public void onProgress(String msg, int pct) {
                        cb.onProgress(msg, pct);
                    }
                });
        try {
            Class.forName("com.renvorio.nes.NesCore");
        } catch (ClassNotFoundException e) {
            throw new Exception("FC 核心不可用");
        }
        if (cb != null) cb.onProgress("FC 核心就绪", 100);
    }
}

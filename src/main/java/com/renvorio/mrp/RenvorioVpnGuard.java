/*
 * Detects an active VPN with two independent checks, either of which is enough: the connectivity
 * service's capabilities for the active network and every known network, and any network interface
 * that is up with a name starting with a tunnel prefix. isVpnActive is the plain query used before
 * playback, and checkAndKill adds the notice and finishes the activity. Each check catches its own
 * errors and then reports no VPN, so a failure in one does not stop the other.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

/**
 * 影视播放环境检查：VPN 开启时不播放。
 * 依据系统网络的 VPN 传输类型，或已启用的 tun / ppp 等隧道网卡。
 */
public final class RenvorioVpnGuard {
    private static final String TAG = "RenvorioVpnGuard";
    /** Tunnel interface name prefixes: OpenVPN / most VPN apps (tun), PPP and PPTP, WireGuard. */
    private static final String[] TUNNEL_PREFIX = {"tun", "ppp", "pptp", "wg"};

    private RenvorioVpnGuard() {}

    /**
     * With a VPN up, shows a toast and finishes the activity on the main thread, and returns true.
     * Safe to call from any thread; returns false when no VPN is found or activity is null.
     */
    public static boolean checkAndKill(final Activity activity) {
        // Returns true at once; the toast and finish happen later, when the posted runnable runs
        // on the main thread.
        if (activity == null || !isVpnActive(activity)) return false;
        Log.w(TAG, "VPN active, stop playback");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "检测到 VPN，已停止播放，请关闭 VPN 后重试", Toast.LENGTH_LONG).show();
                activity.finish();
            }
        });
        return true;
    }

    /** True when any system network carries the VPN transport or a tunnel interface is up. */
    public static boolean isVpnActive(Context ctx) {
        // Short-circuits: the interface scan runs only when the connectivity check finds no VPN.
        return vpnNetwork(ctx) || tunnelInterfaceUp();
    }

    private static boolean vpnNetwork(Context ctx) {
        if (ctx == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            // getActiveNetwork needs API 23; older devices rely only on the scan of all networks
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isVpn(cm, cm.getActiveNetwork())) return true;
            // A VPN that is not the default network still shows up among all networks.
            Network[] all = cm.getAllNetworks();
            if (all != null) {
                for (Network n : all) {
                    if (isVpn(cm, n)) return true;
                }
            }
        } catch (Throwable t) {
            // Without ACCESS_NETWORK_STATE this throws; the interface check still runs.
            Log.w(TAG, "connectivity: " + t.getMessage());
        }
        return false;
    }

    private static boolean isVpn(ConnectivityManager cm, Network n) {
        if (n == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
        // A network with no capabilities reported counts as not a VPN.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private static boolean tunnelInterfaceUp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                // Interfaces that are down are skipped, so a configured but inactive tunnel does
                // not count.
                if (ni == null || !ni.isUp()) continue;
                // Lower-casing with Locale.US avoids locale-specific case rules changing the name
                // before the prefix match.
                String name = ni.getName() != null ? ni.getName().toLowerCase(Locale.US) : "";
                for (String p : TUNNEL_PREFIX) {
                    if (name.startsWith(p)) return true;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "interfaces: " + t.getMessage());
        }
        return false;
    }
}

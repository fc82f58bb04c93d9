/*
 * A foreground service that keeps the LAN cast server reachable while the app is in the
 * background. start and stop are static entry points callable with any context. onStartCommand
 * either handles the notification's stop action, or goes foreground with a placeholder
 * notification and then, on a worker thread, finds or starts RenvorioVodCastServer and rewrites
 * the notification with its address. The volatile destroyed flag, shared by the main thread and
 * these workers, keeps a service being torn down from starting the server or reposting its
 * notification. Only the notification's stop action stops the server itself.
 */
package com.renvorio.mrp;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

/**
 * 投屏前台服务：通知栏常驻，切到其他 App 后局域网投屏服务仍在运行。
 * 进程被系统重建时（START_STICKY）按原固定地址重新开启投屏服务。
 * 通知里的「停止投屏」与投屏对话框的「停止」效果相同。
 */
public class RenvorioVodCastService extends Service {
    private static final String TAG = "RenvorioVodCastSvc";
    private static final String CHANNEL = "renvorio_vod_cast";
    /**
     * The same id is used for startForeground and notify, so address updates replace the one
     * notification instead of adding another.
     */
    private static final int NOTIFY_ID = 0x7a20;
    private static final String ACTION_STOP = "com.renvorio.mrp.action.VOD_CAST_STOP";
    /**
     * Request code for the notification permission prompt; no result handler for it appears in
     * this class.
     */
    private static final int REQ_NOTIFY = 0x7a21;

    /**
     * Written on the main thread and read by worker threads. volatile makes the write visible to
     * them without a lock.
     */
    private volatile boolean destroyed;

    /**
     * Starts the service in the foreground (callable from any thread). From an activity on API 33+
     * it also asks for the notification permission, without which the notification stays hidden.
     */
    public static void start(Context ctx) {
        if (ctx == null) return;
        // Only an Activity can show the permission prompt; other contexts start the service
        // without asking.
        if (ctx instanceof Activity) askNotificationPermission((Activity) ctx);
        Context app = ctx.getApplicationContext();
        Intent it = new Intent(app, RenvorioVodCastService.class);
        // From API 26, startForegroundService obliges the service to call startForeground
        // promptly, which onStartCommand does first.
        if (Build.VERSION.SDK_INT >= 26) {
            app.startForegroundService(it);
        } else {
            app.startService(it);
        }
    }

    /** Stops the service and removes its notification; the cast server itself is left alone. */
    public static void stop(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        app.stopService(new Intent(app, RenvorioVodCastService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action arrives as a start command of its own. It is handled
        // before goForeground, so stopping never reposts the notification.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopFromNotification();
            return START_NOT_STICKY;
        }
        // startForeground must follow startForegroundService within seconds, so the first
        // notification goes up before any network work.
        if (!goForeground(buildNotification("投屏服务运行中"))) {
            // Without foreground status the service stops itself, and START_NOT_STICKY keeps it
            // from being recreated.
            stopSelf();
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty, so an exception or an already-destroyed service falls through to
                // the fallback text.
                String url = "";
                try {
                    // After a process restart nothing listens yet: reopen on the same address.
                    url = RenvorioVodCastServer.isRunning()
                            ? RenvorioVodCastServer.baseUrl(RenvorioVodCastService.this)
                            : (destroyed ? "" : RenvorioVodCastServer.start(RenvorioVodCastService.this));
                } catch (Throwable t) {
                    Log.w(TAG, "server: " + t.getMessage());
                }
                // A service destroyed while the server call ran must not repost a notification
                // after onDestroy removed it.
                if (destroyed) return;
                notifyText(url != null && url.length() > 0 ? url : "投屏服务运行中（未获取到局域网地址）");
            }
        }, "renvorio-cast-svc").start();
        // If the process is killed, the system recreates the service with a null intent. That path
        // reaches the worker again, which restarts the server.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Set before the notification is removed, so a worker finishing now skips notifyText.
        destroyed = true;
        removeForeground();
        super.onDestroy();
    }

    /** API 35: a dataSync service past its daily limit must leave the foreground at once. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(TAG, "fgs timeout");
        removeForeground();
        stopSelf();
    }

    private void stopFromNotification() {
        // Set first, so a startup worker still running neither starts the server nor posts its
        // text.
        destroyed = true;
        removeForeground();
        // Stopping waits on the server lock, which can be held by a slow /play call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RenvorioVodCastServer.stop();
                } catch (Throwable ignored) {}
                try {
                    // Deleted in the same background step as stopping the server; a failed delete
                    // is ignored.
                    new File(getFilesDir(), "renvorio_cast_status.txt").delete();
                } catch (Throwable ignored) {}
            }
        }, "renvorio-cast-svc-stop").start();
        stopSelf();
    }

    private boolean goForeground(Notification n) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 the type is passed explicitly; dataSync is the type onTimeout's
                // limit applies to.
                startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFY_ID, n);
            }
            return true;
        } catch (Throwable t) {
            // E.g. started from the background on API 31+, or the FGS permission is missing.
            Log.w(TAG, "startForeground: " + t.getMessage());
            return false;
        }
    }

    private void removeForeground() {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                // STOP_FOREGROUND_REMOVE drops the notification along with foreground status.
                // Below API 24, the boolean overload with true does the same.
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Throwable ignored) {}
    }

    private void notifyText(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Posting under the foreground id updates the visible notification in place, and
            // setOnlyAlertOnce keeps updates silent.
            if (nm != null) nm.notify(NOTIFY_ID, buildNotification(text));
        } catch (Throwable t) {
            Log.w(TAG, "notify: " + t.getMessage());
        }
    }

    private Notification buildNotification(String text) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // An existing channel is left alone, because its importance and description cannot be
            // changed by the app once created. IMPORTANCE_LOW shows the notification without
            // sound.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "局域网投屏",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("投屏运行时常驻，划掉会中断投屏");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        // FLAG_IMMUTABLE exists from API 23 and is required from API 31; below 23 no flag is
        // added.
        int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        b.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("乐匣 · 局域网投屏")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text + "\n电脑与手机同一 WiFi，浏览器打开上方地址"))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // Tapping the notification opens the app's launch activity. If the package has none, no
        // content intent is set.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
        // Request code 1 and the stop action keep this service intent apart from the content
        // intent.
        Intent stop = new Intent(this, RenvorioVodCastService.class).setAction(ACTION_STOP);
        b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止投屏",
                PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        return b.build();
    }

    private static void askNotificationPermission(final Activity activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, nothing is
        // asked.
        if (Build.VERSION.SDK_INT < 33) return;
        try {
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Posted to the UI thread because start may be called from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }
}

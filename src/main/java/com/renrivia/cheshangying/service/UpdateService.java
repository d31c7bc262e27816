/*
 * Downloads a file over HTTP on a background thread while a progress notification shows, then
 * either opens the system installer or shows a toast. onStartCommand posts the notification first,
 * because download and updateProgress use the manager and builder that showNotification creates,
 * and only then starts the worker thread. The static iconRes and apkUrl are set through the
 * three-argument constructor and read only when the service runs.
 */
package com.renrivia.cheshangying.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the new APK and offers to install it. MainActivity builds one with the icon and the
 * APK's URL and then starts the service by class, so the values are kept in static fields for
 * the instance the system runs.
 */
public class UpdateService extends Service {

    private static final String TAG = "UpdateService";
    private static final String CHANNEL_ID = "update";
    private static final int NOTIFICATION_ID = 1001;
    private static final String APK_NAME = "update.apk";

    /**
     * Static so that the instance the system creates sees the values that were set on a different
     * instance.
     */
    private static int iconRes;
    private static String apkUrl;

    private NotificationManager notificationManager;
    private Notification.Builder builder;

    public UpdateService() {
    }

    /**
     * Only keeps the icon and the URL for the running service; the context is not needed.
     */
    public UpdateService(int iconRes, String apkUrl, Context context) {
        UpdateService.iconRes = iconRes;
        UpdateService.apkUrl = apkUrl;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();
        new Thread() {
            @Override
            public void run() {
                download();
            }
        }.start();
        // START_NOT_STICKY means the system does not restart the service if the process dies, so a
        // lost download is not retried on its own.
        return START_NOT_STICKY;
    }

    private void showNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; before that, the builder takes no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // A determinate bar on a 0 to 100 scale, matching the percent that updateProgress passes;
        // ongoing, so the user cannot swipe it away during the download.
        builder.setSmallIcon(iconRes)
                .setContentTitle("正在下载新版本")
                .setOngoing(true)
                .setProgress(100, 0, false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void updateProgress(int percent) {
        // Called from the worker thread; the same builder is updated and reposted under the same
        // id, so the one notification changes in place.
        builder.setProgress(100, percent, false).setContentText(percent + "%");
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Runs on the worker thread: saves the APK, then opens the installer, then stops the service.
     */
    private void download() {
        // Uses external app storage when it is available, otherwise the internal cache. The file
        // name is fixed, so each download overwrites the last.
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getCacheDir();
        }
        File apk = new File(dir, APK_NAME);
        boolean done = false;
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(apkUrl).build()).execute();
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                // contentLength is -1 when the server sends no length; the total > 0 check below
                // then skips progress updates, but the file still downloads.
                long total = body.contentLength();
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(apk);
                byte[] buffer = new byte[8192];
                long read = 0;
                int lastPercent = 0;
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    read += length;
                    if (total > 0) {
                        // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 =
                        // 25. Multiplying before dividing keeps whole-percent precision, and long
                        // arithmetic keeps large files from overflowing.
                        int percent = (int) (read * 100 / total);
                        // Posts only when the whole percent changes, so there are at most about
                        // 100 updates rather than one per 8 KB buffer.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            updateProgress(percent);
                        }
                    }
                }
                out.close();
                // Set only after the whole body has been written and closed; an unsuccessful
                // status, a missing body or an IOException leave it false.
                done = true;
            }
            response.close();
        } catch (IOException e) {
            Log.e(TAG, "download failed", e);
        }
        // The progress notification is removed in either case, before the install or the failure
        // toast.
        notificationManager.cancel(NOTIFICATION_ID);
        if (done) {
            install(apk);
        } else {
            // download runs on the worker thread, so the toast is posted to the main thread's
            // Looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "新版本下载失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // The service ends itself after one attempt, successful or not.
        stopSelf();
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // A Service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

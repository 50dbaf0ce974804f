/*
 * Downloads an update package in the background and hands it to the installer. onStartCommand
 * passes the intent's url to download, which streams the response through OkHttp into a fixed file
 * in the app's external downloads folder. Each progress change, the success or the failure is
 * posted back to the main thread as a DownloadListener call. Those calls refresh one notification;
 * success then opens the installer through a FileProvider Uri, failure shows a toast, and both
 * stop the service for their start id.
 */
package com.telvovik.zlgeros.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.telvovik.zlgeros.util.FileUtil;
import com.telvovik.zlgeros.util.ShareContentType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 后台下载更新安装包: 启动时带 extra "url", 在通知栏显示下载进度, 下载完成后打开安装界面,
 * 下载失败时提示。
 */
public class DownloadService extends Service {
    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 1;
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * OkHttp runs enqueue callbacks on its own threads, so every listener call is posted through
     * this main-thread handler before it touches notifications, toasts or activities.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Every start writes the same file name, and FileOutputStream truncates it, so a new
        // download replaces the previous package.
        final File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        download(intent.getStringExtra("url"), file, new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                showNotification("正在下载...", progress);
            }

            @Override
            public void onSuccess() {
                showNotification("下载成功", -1);
                install(file);
                // stopSelf(startId) stops the service only if no later start has arrived, so an
                // overlapping download is not cut short.
                stopSelf(startId);
            }

            @Override
            public void onFailed() {
                showNotification("下载失败", -1);
                Toast.makeText(DownloadService.this, "下载失败", Toast.LENGTH_SHORT).show();
                stopSelf(startId);
            }

            // 本项目不暂停、不取消下载, 这两个回调不会被调用
            @Override
            public void onPaused() {
            }

            @Override
            public void onCanceled() {
            }
        });
        // START_NOT_STICKY: if the process is killed mid-download the service is not recreated, so
        // nothing resumes.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 在后台线程把 url 的内容写入 file, 在主线程回调 listener
     */
    private void download(String url, final File file, final DownloadListener listener) {
        final Runnable failed = new Runnable() {
            @Override
            public void run() {
                listener.onFailed();
            }
        };
        // A null or unparsable url never reaches OkHttp; failure is still posted rather than
        // called directly, so onFailed runs on the main thread after onStartCommand has returned.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            mHandler.post(failed);
            return;
        }
        mClient.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(failed);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    // A status outside 200 to 299 becomes an IOException so it takes the same
                    // catch path as network and file errors.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length; progress then stays 0
                    // until onSuccess.
                    long total = body.contentLength();
                    long done = 0;
                    int lastProgress = -1;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            // Multiply before dividing, in long: 4,096,000 of 8,192,000 bytes
                            // gives 409,600,000 / 8,192,000 = 50.
                            final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            // Posting only when the whole percentage changes caps progress
                            // messages at 101 per download instead of one per 8 KB read.
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgress(progress);
                                    }
                                });
                            }
                        }
                    }
                    // Posted after the inner try has closed the streams, so the file is complete
                    // when onSuccess installs it.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } catch (IOException e) {
                    mHandler.post(failed);
                }
            }
        });
    }

    /**
     * 打开安装界面
     */
    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtil.getFileUri(this, ShareContentType.FILE, file), APK_MIME_TYPE);
        // NEW_TASK is required to start an activity from a service context; the read grant lets
        // the installer open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * 显示下载通知, progress 小于 0 时不显示进度条
     */
    private void showNotification(String title, int progress) {
        // Every call uses the same NOTIFICATION_ID, so each update replaces the one notification;
        // a negative progress marks a finished state with the done icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(progress < 0 ? android.R.drawable.stat_sys_download_done
                        : android.R.drawable.stat_sys_download)
                .setContentTitle(title);
        if (progress >= 0) {
            builder.setContentText(progress + "%").setProgress(100, progress, false);
        }
        getNotificationManager().notify(NOTIFICATION_ID, builder.build());
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}

/*
 * Checks whether a newer app version exists, downloads it and opens it for installation, reporting
 * to an UpdateCallback. The constructor reads the installed version and compares it with
 * MyApplication's latestVersion. downloadPackage streams latestVersionUrl into a file on external
 * storage on a new thread. That thread updates a notification and posts progress, error,
 * completion or cancel messages to updateHandler, which calls the callback on its own thread. The
 * progress and canceled fields are shared between that thread and callers. update() opens the
 * saved file through an ACTION_VIEW intent typed as an APK.
 */
package net.taltania.imifi.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;

public class UpdateManager {
    /**
     * Message codes for updateHandler; each is mapped by handleMessage to one callback method.
     */
    private static final int UPDATE_CHECKCOMPLETED = 1;
    private static final int UPDATE_DOWNLOADING = 2;
    private static final int UPDATE_DOWNLOAD_ERROR = 3;
    private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
    private static final int UPDATE_DOWNLOAD_CANCELED = 5;

    private Context ctx;
    private String curVersion;
    private String updateInfo;
    private int curVersionCode;
    private Boolean hasNewVersion = false;
    private int progress;
    /**
     * Read by the download thread after each chunk, so a cancel takes effect only after the
     * current read and pause.
     */
    private Boolean canceled;
    // 保存文件的文件夹
    private String savefolder
        = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/ImifiDownload/";
    private UpdateCallback callback;


    /**
     * All four methods run on updateHandler's thread.
     */
    public interface UpdateCallback {
        void checkUpdateCompleted(Boolean hasNewVersion,
                CharSequence updateInfo);

        void downloadProgressChanged(int progress);

        void downloadCompleted(Boolean sucess, CharSequence errorMsg);

        void downloadCanceled();
    }

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs
     * UpdateManager. That thread needs a Looper, and every callback runs on it.
     */
    Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_CHECKCOMPLETED:
                // Reports latestVersion as the info text.
                callback.checkUpdateCompleted(hasNewVersion, MyApplication
                        .getInstance().latestVersion);
                break;
            case UPDATE_DOWNLOADING:
                // progress is read when the message is handled, so it can be newer than it was
                // when the message was posted.
                callback.downloadProgressChanged(progress);
                break;
            case UPDATE_DOWNLOAD_ERROR:
                // msg.obj carries the exception message set by the download thread.
                callback.downloadCompleted(false, msg.obj.toString());
                break;
            case UPDATE_DOWNLOAD_COMPLETED:
                callback.downloadCompleted(true, "");
                break;
            case UPDATE_DOWNLOAD_CANCELED:
                callback.downloadCanceled();
                break;
            }
        }
    };

    /**
     * checkUpdate runs here, so when a newer version exists, UPDATE_CHECKCOMPLETED is already
     * queued by the time the constructor returns. The callback must be non-null before that
     * message is handled.
     */
    public UpdateManager(Context c, UpdateCallback callback) {
        ctx = c;
        this.callback = callback;
        canceled = false;

        getCurVersion();
        checkUpdate();
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public Boolean getHasNewVersion() {
        return hasNewVersion;
    }

    public void setHasNewVersion(Boolean hasNewVersion) {
        this.hasNewVersion = hasNewVersion;
    }

    /**
     * Falls back to version "1.0.0" and code 1 when the package cannot be found, so the check
     * still runs.
     */
    private void getCurVersion() {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            curVersion = pInfo.versionName;
            curVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("update", ex.getMessage());
            curVersion = "1.0.0";
            curVersionCode = 1;
        }
    }

    private void checkUpdate() {
        // A result below zero means the installed version is older; for example, "1.9" against
        // "1.10" compares 9 with 10 and gives -1.
        if (compareVersions(curVersion,
                MyApplication.getInstance().latestVersion) < 0) {
            hasNewVersion = true;
            updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
        } else {
            // No message is posted in this case, so the callback hears nothing when the app is up
            // to date.
            hasNewVersion = false;
        }
    }

    /** Compares dotted versions part by part as numbers ("1.10" after "1.9", "1.0" equal to "1.0.0"). */
    public static int compareVersions(String a, String b) {
        // split takes a regex, so the dot is escaped; "1.2" gives ["1", "2"].
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing parts count as "0", so "1.0" against "1.0.0" compares 0 with 0 at index 2
            // and the versions are equal.
            String sa = i < pa.length ? pa[i].trim() : "0";
            String sb = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Integer.valueOf(sa).compareTo(Integer.valueOf(sb));
            } catch (NumberFormatException e) {
                // A part that is not a number, for example "2b" against "3", is compared as text
                // ignoring case. This also applies when only one side is numeric.
                c = sa.compareToIgnoreCase(sb);
            }
            if (c != 0) {
                // The first differing part decides: "2.0" against "1.9" returns a positive value
                // at index 0.
                return c;
            }
        }
        return 0;
    }

    public void update() {

        // Opens the file written by downloadPackage. Both names are built from latestVersion, for
        // example "imifi2.1.apk" for version "2.1".
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(
                Uri.fromFile(new File(savefolder,
                        "imifi" + MyApplication.getInstance().latestVersion
                                + ".apk")),
                "application/vnd.android.package-archive");
        ctx.startActivity(intent);
    }

    /**
     * Notification id 6 is reused for every update, so each notify call replaces the previous
     * progress notification.
     */
    public void downloadPackage(NotificationManager nm) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                ctx);
        builder.setTicker("imifi app update");
        builder.setContentTitle("imifi app Download").setContentText("0%...")
                .setSmallIcon(R.drawable.imifi_icon);
        builder.setProgress(100, 0, false);
        // An ongoing notification cannot be swiped away; it is cleared only on completion.
        builder.setOngoing(true);
        nm.notify(6, builder.build());

        new Thread() {
            public void run() {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    String filename = "imifi" + MyApplication.getInstance().latestVersion + ".apk";
                    String sourceStr = MyApplication.getInstance().latestVersionUrl;
                    URL url = new URL(sourceStr);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    // 连接到服务器
                    conn.connect();

                    // getContentLength returns -1 when the server sends no length.
                    int fileSize = conn.getContentLength();

                    is = conn.getInputStream();
                    File file2 = new File(savefolder);
                    if (!file2.exists()) {
                        file2.mkdirs();
                    }
                    File ff = new File(savefolder, filename);
                    if (ff.exists()) {
                        ff.delete();
                    }
                    fos = new FileOutputStream(ff);

                    int len = 0;
                    int count = 0;
                    // 1 MiB buffer; each read returns at most that many bytes.
                    byte[] buf = new byte[1024 * 1024];
                    // The loop ends when read returns a non-positive count, or after a chunk once
                    // canceled is set.
                    do {
                        len = is.read(buf);
                        count += len;
                        // Percent of fileSize received so far; for example, 300000 of 1200000
                        // bytes gives 25.
                        progress = (int) (((float) count / fileSize) * 100);
                        // 下载进度
                        updateHandler.sendMessage(updateHandler
                                .obtainMessage(UPDATE_DOWNLOADING));
                        // The end of the stream posts completion and leaves the notification at
                        // 100% and no longer ongoing.
                        if (len <= 0) {
                            updateHandler
                                    .sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
                            builder.setContentText("Download complete");
                            builder.setProgress(100, 100, false);
                            builder.setOngoing(false);
                            nm.notify(6, builder.build());
                            break;
                        }
                        fos.write(buf, 0, len);

                        builder.setProgress(100, progress, false);
                        builder.setContentText(progress + "%...");
                        nm.notify(6, builder.build());

                        // An interrupt of this thread surfaces here as InterruptedException, which
                        // only prints and posts no callback message.
                        Thread.sleep(66);

                    } while (!canceled);

                    // Posts the cancel message after the loop exits through the canceled check.
                    if (canceled) {
                        updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
                    }
                    // The finally block closes both streams again; a second close of these streams
                    // has no effect.
                    fos.close();
                    is.close();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Errors reach the callback as downloadCompleted(false, message), and the
                    // notification keeps its last progress.
                    updateHandler.sendMessage(updateHandler.obtainMessage(
                            UPDATE_DOWNLOAD_ERROR, e.getMessage()));
                } catch (IOException e) {
                    e.printStackTrace();
                    updateHandler.sendMessage(updateHandler.obtainMessage(
                            UPDATE_DOWNLOAD_ERROR, e.getMessage()));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }
    
    /**
     * Only sets the flag; the download thread stops after its current chunk and then posts
     * UPDATE_DOWNLOAD_CANCELED.
     */
    public void cancelDownload() {
        canceled = true;
    }
}

/*
 * Downloads a URI into a local file as an Observable of DownloadStatus progress events, and
 * provides transformers that act on that stream. download emits statuses before, during and after
 * copying. notifyDownloadManager keeps the last status and, when the stream completes, registers
 * the finished file with the system DownloadManager. displayNotification turns each status into a
 * progress notification and cancels it on completion. The notification helpers share a lazily
 * created static channel and a static counter that gives each applied transformer its own
 * notification id.
 */
package com.calrorel.rxandroid.binding;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.CookieManager;

import com.calrorel.net.http.HttpTask;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.annotations.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Rx-driven uri downloader.
 */
public class RxDownload {

    /**
     * Id of the channel that getDefaultNotificationChannel creates on Android O and later.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "download_channel";

    /**
     * Check if the app has write-external-storage permission.
     * @param context
     * @return
     */
    public static boolean checkPermission(Context context){
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Ask for write-external-storage permission.
     * @param activity
     * @param requestCode
     * @return
     */
    public static Maybe<Boolean> requirePermission(final Activity activity, final int requestCode) {
        // Emits true when the permission is already granted. Otherwise it completes empty, and it
        // requests the permission only when no rationale should be shown. The user's answer goes
        // to the activity's permission callback with requestCode, never through this Maybe.
        return Maybe.create(e -> {
            if (!checkPermission(activity)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
                e.onComplete();
            } else {
                e.onSuccess(true);
            }
        });
    }

    /**
     * Async download uri file to a particular local file.
     * @param createIfNotExist
     * @return
     */
    public static Observable<DownloadStatus> download(final Uri uri, final File file, final boolean createIfNotExist) {
        // Each subscriber runs the whole download again. The first event always has totalBytes -1
        // and currentBytes 0, meaning the size is still unknown.
        return Observable.create(e -> {
            long totalBytes = -1;
            long currentBytes = 0;
            e.onNext(new DownloadStatus(uri, file, totalBytes, currentBytes));

            //if file already exists, return file's size
            if (file.exists() && !createIfNotExist) {
                // No network request is made here; the final event below reports this length as
                // both totalBytes and currentBytes.
                currentBytes = file.length();
            } else {
                // Reached when the file is missing or createIfNotExist is true; in the second case
                // the FileOutputStream below truncates the existing file.
                HttpTask.HttpRequestBase request = HttpTask.createGet(uri.toString());
                // Sends the cookies that the WebView CookieManager holds for this URI with the
                // request.
                String cookies = CookieManager.getInstance().getCookie(uri.toString());
                request.addHeader("cookie", cookies);
                HttpTask.HttpResponse response = HttpTask.executeSync(request);
                HttpTask.StatusLine statusLine = response.getStatusLine();
                int status = statusLine.getStatusCode();
                // Only status 200 counts as success. Any other status ends the stream with an
                // error whose message looks like "404:Not Found", and no file is written.
                if (status != HttpURLConnection.HTTP_OK) {
                    e.onError(new RuntimeException(status + ":" + statusLine.getReasonPhrase()));
                    return;
                }
                String mimeType = response.getContentType();
                Map<String, List<String>> headers = response.getAllHeaders();
                // Without a Content-Length header, totalBytes stays -1, which displayNotification
                // shows as an indeterminate bar. Only the first header value is parsed, and a
                // non-numeric value throws and errors the stream.
                if (headers.containsKey("Content-Length")) {
                    totalBytes = Long.parseLong(headers.get("Content-Length").get(0));
                }
                // Second event: the known size if there is one, zero bytes copied, and the
                // response MIME type that notifyDownloadManager uses later.
                e.onNext(new DownloadStatus(uri, file, totalBytes, currentBytes).mimeType(mimeType));

                InputStream input = response.getEntity().getContent();
                final FileOutputStream output;
                try {
                    output = new FileOutputStream(file);
                } catch (IOException ex) {
                    // A file that cannot be opened still releases the body and the connection.
                    input.close();
                    response.close();
                    throw ex;
                }
                try {
                    // Copies in 1024-byte chunks and emits a status after each read. For example,
                    // a 3000-byte body read in full chunks gives events at 1024, 2048 and 3000
                    // bytes.
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        currentBytes += count;
                        output.write(data, 0, count);
                        e.onNext(new DownloadStatus(uri, file, totalBytes, currentBytes).mimeType(mimeType));
                    }
                } catch (Exception ex) {
                    e.onError(ex);
                }finally {
                    // Both streams are flushed and closed whether copying finished or threw.
                    output.flush();
                    output.close();
                    input.close();
                }
            }
            //report the copied currentBytes as the totalBytes
            //to indicate that file copying is completed.
            e.onNext(new DownloadStatus(uri, file, currentBytes, currentBytes));
            e.onComplete();
        });
    }

    /**
     * Uses the default delegate, which titles the entry with the file name and describes it with
     * the URI.
     */
    public static ObservableTransformer<DownloadStatus, DownloadStatus> notifyDownloadManager(final Context context, final String defaultMimeType) {
        return notifyDownloadManager(context, defaultMimeType, null);
    }

    /**
     * Add the completed download into android's system download manager.
     * @param context
     * @param delegate
     * @param defaultMimeType A default mime type when the response couldn't determine it.
     * @return
     */
    public static ObservableTransformer<DownloadStatus, DownloadStatus> notifyDownloadManager(final Context context, final String defaultMimeType, final DownloadManagerNotificationDelegate delegate) {
        // mLastStatus belongs to this transformer instance and is shared by every stream the
        // transformer is applied to.
        return new ObservableTransformer<DownloadStatus,DownloadStatus>() {
            /**
             * holds the last download status
             */
            private DownloadStatus mLastStatus;

            @Override
            public ObservableSource<DownloadStatus> apply(Observable<DownloadStatus> upstream) {
                return upstream
                        .doOnNext(status -> { mLastStatus = status; })
                        .doOnComplete(() -> {
                            // Nothing is registered if the stream completes without any event or
                            // ends with an error, because doOnComplete runs only on normal
                            // completion.
                            if (mLastStatus != null) {
                                DownloadManagerNotificationDelegate useDelegate;
                                if (delegate != null) {
                                    useDelegate = delegate;
                                } else {
                                    useDelegate = getDefaultDownloadManagerNotificationDelegate();
                                }
                                String notificationTitle = useDelegate.getNotificationTitle(mLastStatus);
                                String notificationDescription = useDelegate.getNotificationDescription(mLastStatus);
                                String notificationMime = mLastStatus.mimeType;
                                // After a finished download this equals the bytes copied, because
                                // download's final event repeats currentBytes as totalBytes.
                                long totalBytes = mLastStatus.totalBytes;
                                String path = mLastStatus.file.getAbsolutePath();
                                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                // The two true flags make the entry scannable by the media scanner
                                // and show a system notification for the finished download. The
                                // MIME type falls back to defaultMimeType when the response gave
                                // none.
                                downloadManager.addCompletedDownload(notificationTitle,
                                        notificationDescription,
                                        true,
                                        notificationMime != null ? notificationMime : defaultMimeType,
                                        path,
                                        totalBytes,
                                        true);
                            }
                        });
            }
        };
    }

    /**
     * Created at most once per process, on Android O and later; on older versions it stays null
     * and the null check repeats on each call.
     */
    private static NotificationChannel sNotificationChannel;
    private static NotificationChannel getDefaultNotificationChannel(NotificationManager notificationManager) {
        if (sNotificationChannel == null) {
            CharSequence name = "File Download Channel";

            // Create the channel for Android O and higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String description = "Used for downloading files.";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                sNotificationChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, name, importance);
                sNotificationChannel.setDescription(description);

                // Registering the channel with the system lets notifications be posted to it on
                // Android O and later.
                notificationManager.createNotificationChannel(sNotificationChannel);
            }


        }
        return sNotificationChannel;
    }

    /**
     * Returns the channel's id on Android Oreo or higher, an empty id otherwise.
     * @param channel
     * @return
     */
    private static String getChannelId(NotificationChannel channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
            return channel.getId();
        }
        return "";
    }

    /**
     * Titles the DownloadManager entry with the file name, for example report.pdf, and describes
     * it with the full source URI.
     */
    private static DownloadManagerNotificationDelegate getDefaultDownloadManagerNotificationDelegate() {
        return new DownloadManagerNotificationDelegate() {
            @Override
            public String getNotificationTitle(DownloadStatus status) {
                return status.file.getName();
            }

            @Override
            public String getNotificationDescription(DownloadStatus status) {
                return status.uri.toString();
            }
        };
    }

    /**
     * Try to use the default notification channel.
     * @param context
     * @param notificationIconResource
     * @param delegate
     * @return
     */
    public static ObservableTransformer<DownloadStatus,DownloadStatus> displayNotification(final Context context, final int notificationIconResource, final DownloadNotificationDelegate delegate) {
        // Uses the shared default channel, which is created and registered on first use.
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return displayNotification(context, notifyManager, getDefaultNotificationChannel(notifyManager), delegate, notificationIconResource);
    }

    /**
     *
     * @param context
     * @param notificationIconResource
     * @param delegate
     * @param channel A channel specified for android Oreo or higher.
     * @return
     */
    public static ObservableTransformer<DownloadStatus,DownloadStatus> displayNotification(final Context context, final int notificationIconResource, final DownloadNotificationDelegate delegate, @Nullable final NotificationChannel channel) {
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return displayNotification(context, notifyManager, channel, delegate, notificationIconResource);
    }

    /**
     * Next notification id. Each application of a displayNotification transformer takes the
     * current value and increments it, so streams running side by side get separate notifications.
     */
    private static int PROGRESS_NOTIFICATION_ID = 6894;
    private static ObservableTransformer<DownloadStatus,DownloadStatus> displayNotification(final Context context, final NotificationManager notifyManager, @Nullable final NotificationChannel channel, @Nullable final DownloadNotificationDelegate delegate, final int notificationIconResource) {
        return upstream -> {
            // One builder per applied stream is reused for every status, so only the title and
            // progress change between updates.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(channel));
            builder.setSmallIcon(notificationIconResource)
                   .setCategory("progress")
                   .setAutoCancel(true);
            final int myNotificationId = PROGRESS_NOTIFICATION_ID ++;
            return upstream.doOnNext(downloadStatus -> {
                       DownloadNotificationDelegate useDelegate;
                       if (delegate != null) {
                           useDelegate = delegate;
                       } else {
                           useDelegate = getDefaultDownloadNotificationDelegate();
                       }
                       builder.setContentTitle(useDelegate.getNotificationTitle(downloadStatus));
                       // A totalBytes of -1 (size unknown) gives an indeterminate bar.
                       boolean indeterminate = downloadStatus.totalBytes == -1 || downloadStatus.currentBytes == -1;
                       // Percentage copied; for example, 512 of 2048 bytes gives 25. With
                       // totalBytes -1 the result is negative, but the bar is indeterminate then.
                       // With 0 of 0 bytes the float division gives NaN, which Math.round turns
                       // into 0.
                       int progress = Math.round(((float)downloadStatus.currentBytes) / ((float)downloadStatus.totalBytes) * 100);
                       builder.setProgress(100, progress, indeterminate);
                       // Only the first post makes sound or vibration; later updates with the same
                       // id replace the notification quietly.
                       builder.setOnlyAlertOnce(true);
                       notifyManager.notify(myNotificationId, builder.build());
                   })
                   .doOnComplete(() -> {
                       // Removes the progress notification on completion; after an error it stays,
                       // since doOnComplete does not run.
                       notifyManager.cancel(myNotificationId);
                   });
        };
    }

    /**
     * Default title, for example "Downloading report.pdf".
     */
    private static DownloadNotificationDelegate getDefaultDownloadNotificationDelegate() {
        return downloadStatus -> "Downloading " + downloadStatus.file.getName();
    }

    /**
     * Supplies the title and description of the entry added to the system DownloadManager.
     */
    public interface DownloadManagerNotificationDelegate {
        String getNotificationTitle(DownloadStatus status);
        String getNotificationDescription(DownloadStatus status);
    }

    /**
     * Supplies the title of the progress notification for each status.
     */
    public interface DownloadNotificationDelegate {
        String getNotificationTitle(DownloadStatus status);
    }

    /**
     * One progress snapshot. totalBytes is -1 while the size is unknown, and currentBytes counts
     * bytes written so far. mimeType stays null before the response is read and for files that
     * were not downloaded again.
     */
    public static class DownloadStatus {
        public Uri uri;
        public File file;
        public String mimeType;
        public long currentBytes = 0;
        public long totalBytes = 0;

        public DownloadStatus(Uri uri, File file, long totalBytes, long currentBytes) {
            this.uri = uri;
            this.file = file;
            this.totalBytes = totalBytes;
            this.currentBytes = currentBytes;
        }

        /**
         * Fluent setter that changes this instance and returns it, so it can be chained after the
         * constructor.
         */
        public DownloadStatus mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }
    }
}

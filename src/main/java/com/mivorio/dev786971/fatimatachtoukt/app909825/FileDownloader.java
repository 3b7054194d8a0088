/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts: downloading, progress, downloaded, error or cancelled.
 * onHandleIntent reads the request extras, and downloadFile resolves the target file, holds a
 * Wi-Fi lock and hands the transfer to Downloader with a ProgressListener. The outcome decides
 * which final broadcast is sent. Cancel requests are handled in onStartCommand on the main thread,
 * ahead of the queue, and set volatile flags that the worker and the listener read. Each broadcast
 * carries the extras of the request intent when there is one, so receivers can match it to their
 * request.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  /**
   * Of these actions only ACTION_CANCEL is handled on arrival; any other intent is treated as a
   * download request.
   */
  final static String ACTION_CANCEL                 = "com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.action.CANCEL";
  final static String BROADCAST_CANCELLED           = "com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.CANCELLED";
  final static String BROADCAST_DOWNLOADED          = "com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.DOWNLOADED";
  final static String BROADCAST_DOWNLOADING         = "com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.DOWNLOADING";
  final static String BROADCAST_ERROR               = "com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.ERROR";
  private final static String BROADCAST_PROGRESS    = "com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.PROGRESS";

  final static String EXTRA_ACCEPT_HEADER           = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.ACCEPT_HEADER";
  final static String EXTRA_ERROR_MESSAGE           = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.ERROR_MESSAGE";
  private final static String EXTRA_FROM_URI        = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI";
  private final static String EXTRA_OVERWRITE       = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.OVERWRITE";
  private final static String EXTRA_PROGRESS_BYTES  = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.PROGRESS_BYTES";
  final static String EXTRA_TIMESTAMP               = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TIMESTAMP";
  private final static String EXTRA_TO_PATH         = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TO_PATH";
  private final static String EXTRA_TOTAL_BYTES     = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TOTAL_BYTES";
  final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.UNACCEPTABLE_MIME_TYPES";

  /**
   * Written on the main thread by onStartCommand and onDestroy and read by the worker after
   * downloadFile returns, so it must be volatile.
   */
  private volatile boolean cancelled;
  /**
   * Set before cancelled by a cancel request, which reports the cancel itself, so the worker does
   * not report it a second time.
   */
  private volatile boolean cancelReported;
  /**
   * Assigned in onCreate, so every send method depends on the service having been created first.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Replaced for each download; the cancel paths flag it so that its next onProgress returns true.
   */
  volatile ProgressListener progressListener;
  /**
   * Together with timestamp, identifies the running download so that onStartCommand can check
   * whether a cancel request applies to it.
   */
  private volatile String fromUri;
  private volatile long timestamp;

  public FileDownloader() {
    super(FileDownloader.class.getSimpleName());
  }

  /**
   * Returns the target file on success, or the existing file when overwrite is false. Returns null
   * for null arguments or after an IOException, which is reported through sendError. An
   * IllegalArgumentException from an unguessable name is not caught here.
   */
  private File downloadFile(String fromUri, String toPathFileOrDirectory, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
    if ((fromUri == null) || (toPathFileOrDirectory == null)) return null;

    File toFile = new File(toPathFileOrDirectory);
    if (toFile.isDirectory()) {
      // The name is guessed from the URI alone, because no Content-Disposition or MIME type is
      // passed.
      String filename = URLUtil.guessFileName(fromUri, null, null);
      if (filename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      toFile = new File(toFile, filename);
    }
    // With overwrite false and the file already present, nothing is fetched and no downloading
    // broadcast is sent, but onHandleIntent still broadcasts the file as downloaded.
    if (!overwrite && toFile.exists()) {
      return toFile;
    }

    // The lock keeps Wi-Fi in full mode for the transfer. It is made non-reference-counted just
    // below, so one release frees it.
    WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-" + FileDownloader.class.getSimpleName());
    try {
      if (wifiLock != null) {
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }

      String filename = toFile.getAbsolutePath();

      {
        // Inform that we are starting to download the file
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADING);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) localIntent.putExtras(intent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(localIntent);
      }

      // The listener gets its own copy of the request intent to take extras from for its progress
      // broadcasts.
      progressListener = new ProgressListener(fromUri, new Intent(intent));
      // Blocks until the transfer ends; progress comes back on this thread through the listener.
      Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
      return toFile;
    }
    catch (IOException e) {
      // Inform of errors...
      e.printStackTrace();
      sendError(fromUri, e.getMessage(), intent);
    } finally {
      // The isHeld check covers the case where acquire threw and the lock was never taken.
      if ((wifiLock != null) && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }
    return null;
  }

  private void sendCancelled(String fromUri, Intent intent) {
    final Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_CANCELLED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) localIntent.putExtras(intent.getExtras());
    localIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(localIntent);
  }

  private void sendError(String fromUri, String errorMessage, Intent intent) {
    final Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) localIntent.putExtras(intent.getExtras());
    localIntent.putExtra(EXTRA_FROM_URI, fromUri);
    localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(localIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Both flags are set so that a download still running stops at its next progress callback and
    // ends up reported as cancelled.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // onStartCommand has handled a cancel; queued here it would be reported as an invalid download.
    if (ACTION_CANCEL.equals(intent.getAction())) return;
    // Stored in fields rather than locals so that onStartCommand can compare an incoming cancel
    // against the current request.
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toFileOrDirectory = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Without the extra, an existing file is downloaded again and replaced.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if ((fromUri == null) || (toFileOrDirectory == null)) {
      sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File downloadedFile = downloadFile(fromUri, toFileOrDirectory, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // Cancellation takes precedence: even a completed file is then not announced. cancelReported
    // prevents a second cancel broadcast when onStartCommand has already sent one.
    if (cancelled) {
      if (!cancelReported) sendCancelled(fromUri, intent);
    } else {
      if (downloadedFile != null) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) localIntent.putExtras(intent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
        broadcastManager.sendBroadcast(localIntent);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((action != null) && action.equals(ACTION_CANCEL)) {
        String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        // A timestamp of 0 on either side skips the check; otherwise only cancel if the request is not older than the current download
        boolean notOlder = ((timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp));
        // A null URI cancels whatever is running, and an empty URI never matches. Otherwise the
        // URI must equal the current one and the request must pass the age check.
        if ((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(this.fromUri) && notOlder))) {
          cancelReported = true;
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
         }
          // Reports the running download's URI, not the one in the request, which may be null.
          sendCancelled(this.fromUri, intent);
          stopSelf();
        }
      }
    }
    // The cancel intent is still queued by the superclass, which is why onHandleIntent drops it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Bridges Downloader callbacks to progress broadcasts and carries its own cancel flag, which is
   * returned to the downloader on each progress call.
   */
  private final class ProgressListener implements Downloader.ProgressCallback {
    private String fromUri;
    private Intent originalIntent;

    private long totalBytes;
    volatile boolean cancelled;

    ProgressListener(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    @Override
    public final int getBufferSize() {
      // Example: 100 MB total gives a 5 MB buffer, and 10 MB total gives 0.5 MB, so the 2 MB floor
      // applies. Before setTotalBytes runs, totalBytes is 0, so the result is 2 MB.
      return Math.max((int) (totalBytes * 0.05/* 5% of size pre-allocated */), 1024 * 1024 * 2/*at least 2 MB*/);
    }

    @Override
    public final boolean onProgress(long progressBytes) {
      // Once cancelled, no further progress is broadcast, and the true return tells the downloader
      // to stop.
      if (!cancelled) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PROGRESS);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) localIntent.putExtras(originalIntent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(localIntent);
      }
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }
  }
}

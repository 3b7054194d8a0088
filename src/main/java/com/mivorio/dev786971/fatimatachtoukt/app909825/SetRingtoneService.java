/*
 * Runs each intent on the IntentService worker thread, one at a time. onHandleIntent reads the
 * extras. setSound maps the sound type to a public folder and a MediaStore flag, copies the track
 * there through open and copy, replaces its MediaStore row and sets it as the default. Any
 * IOException or RuntimeException on the way is printed and ends as an ERROR broadcast.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it into the public
 * folder of that sound type, lists it in MediaStore and sets it as the default. The outcome is
 * broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev786971.fatimatachtoukt.app909825.SetRingtoneService.";
    /** The AudioItem (Parcelable) to use. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, prefixed to an asset track's url when not empty. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Both results carry CATEGORY_DEFAULT and go through LocalBroadcastManager, so only receivers
     * registered there get them.
     */
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Starts false, so a missing item or a thrown exception leads to ACTION_ERROR.
        boolean set = false;
        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type extra becomes -1, and setSound throws IllegalArgumentException for
            // it.
            set = item != null && setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory;
        final String flag;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        // A shared folder on external storage, not one private to the app.
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Fails when the folder is missing and cannot be created.
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;
        // Named after the last segment of the url, so "sounds/bell.mp3" becomes "bell.mp3" and an
        // earlier file of that name is overwritten.
        final File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        // copy closes the stream that open returns.
        copy(open(item, folder), file);

        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty title is shown as the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        // Guessed from the file's extension; this can be null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(flag, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Picks the internal or external audio table from the path.
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set earlier under the same path is replaced rather than listed twice.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        final Uri uri = getContentResolver().insert(table, values);
        // A failed insert ends as ACTION_ERROR.
        if (uri == null)
            return false;
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The platform ignores a uri it cannot use without throwing, so the result is read back.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * An asset with folder "sermons" and url "a.mp3" opens "sermons/a.mp3"; a remote url is
     * streamed; anything else is read as a local path from the url.
     */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        if (item.isRemote())
            return new URL(item.url).openStream();
        return new FileInputStream(Uri.parse(item.url).getPath());
    }

    /**
     * Closes both streams in every case and deletes the target unless every byte was written.
     */
    private static void copy(final InputStream in, final File file) throws IOException {
        boolean copied = false;
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            in.close();
            // No half-written sound is left behind.
            if (!copied)
                file.delete();
        }
    }
}

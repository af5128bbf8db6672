/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, asset folder and sound type from extras and calls setSound. setSound opens the source,
 * adds a media store entry in the folder for that type, copies the bytes and makes the entry the
 * default. Each request ends with a local broadcast: RINGTONE_SET after success, ERROR otherwise.
 */
package com.mivorio.dev763908.app1073451;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's sound (asset, local or remote file; never a live stream) to the ringtone, notification
 * or alarm folder, adds it to the media store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes the extra keys AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE and the result actions
     * RINGTONE_SET and ERROR, so callers and receivers must build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev763908.app1073451.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is absent, the type defaults to the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and changes only after setSound returns, so a missing item or
        // a live source is reported as an error.
        String action = PREFIX + "ERROR";
        if (item != null && !item.source.isLive()) {
            try {
                setSound(item, folder, type);
                action = PREFIX + "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // The type goes back with the result so a receiver can tell which sound the message is
        // about.
        Intent result = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification is stored in the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        // A URI with no last segment, or an empty one, gets the file name "sound".
        name = name == null || name.isEmpty() ? "sound" : name;
        InputStream in;
        // An asset is looked up under the folder when one is given: folder "sounds" with uri
        // "a.mp3" opens "sounds/a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension the MIME map doesn't know, or a name with no extension, is labelled
        // audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/mpeg" : mimeType);
        // At most one of these flags is true, and only for the three known types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= 29) {
            // scoped storage: the media store places the file in the folder and hands out its stream
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before API 29, the file is written directly into the public folder, and DATA gives
            // its path to the media store.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The copy's try block has not been reached yet, so the source stream has to be closed
        // here.
        if (uri == null) {
            in.close();
            throw new IOException("not added to the media store: " + name);
        }
        // Both streams are closed even if the copy throws. On API 29 and above the bytes go
        // through the media store's stream, because file is null there.
        try (InputStream input = in;
             OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // The default changes only after the copy has finished, so a failed copy leaves the
        // current sound in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}

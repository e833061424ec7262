/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent opens the track
 * as an app asset or a url stream. register creates a media store audio entry flagged for the
 * chosen sound type, copy streams the bytes into it, and RingtoneManager makes that entry the
 * default. An IOException on this path turns the answer into ERROR, and either answer goes out as
 * a local broadcast.
 */
package com.zalrerel.assala;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset or remote) to external storage through the media store and makes the copy the
 * default ringtone, notification sound or alarm; answers RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.zalrerel.assala.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.zalrerel.assala.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.zalrerel.assala.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.zalrerel.assala.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.zalrerel.assala.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without a type extra the track becomes the phone ringtone. The same int later picks the
        // public folder and the IS_* flags in register.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String answer = RINGTONE_SET;
        try {
            // When a folder is given, assets are looked up under it: folder "tones" with uri
            // "a.mp3" opens "tones/a.mp3". Any non-asset item is treated as a url and read over
            // the network.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                // The source is opened before the entry is made, so a missing asset or an
                // unreachable url fails before anything is inserted into the media store.
                Uri uri = register(item, type);
                copy(in, getContentResolver().openOutputStream(uri));
                // This runs only after copy has closed the output stream, so the default points at
                // a fully written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                // The input is closed whether registering, copying or setting the default
                // succeeded or threw.
                in.close();
            }
        } catch (IOException e) {
            // An IOException from opening, registering or copying lands here; the answer becomes
            // ERROR and the broadcast below is still sent.
            answer = ERROR;
        }
        // An intent's categories must all appear in a receiver's filter, so only filters that list
        // CATEGORY_DEFAULT receive this answer.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * A new media store entry for the track's copy, in the public folder of its sound type (where the
     * system lists such sounds): named by folder from Android 10 on, by file path before.
     */
    private Uri register(AudioItem item, int type) throws IOException {
        // TYPE_NOTIFICATION maps to the notifications folder and TYPE_ALARM to the alarms folder;
        // every other value, TYPE_RINGTONE included, maps to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The name is the last segment of the item's uri, e.g. "sounds/bell.mp3" gives "bell.mp3".
        // It names the entry and the file, and its extension picks the MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is looked up from the name's extension; an extension MimeTypeMap does not
        // know gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For each of the three RingtoneManager types exactly one of these three flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From Android 10 the media store places the file under the relative path itself. Earlier
        // releases need an absolute path in DATA, so the public folder is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the entry. Turning that into an
        // IOException makes onHandleIntent answer ERROR.
        if (uri == null) {
            throw new IOException("the media store took no entry for " + name);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1 at the end of the stream. The output is closed
            // in finally even when a read or write throws.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}

package com.zalrerel.assala;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset or remote) to external storage, registers it with the media store and makes it
 * the default ringtone, notification sound or alarm; answers RINGTONE_SET or ERROR as a local broadcast.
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
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String answer = RINGTONE_SET;
        try {
            File file = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
        } catch (IOException e) {
            answer = ERROR;
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the public folder of its sound type (where the system lists such sounds). */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** The media store entry of the copy, replacing an earlier one of the same file. */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(table, values);
        // a media store that takes no entry still lets the setting name the file itself
        return uri != null ? uri : Uri.fromFile(file);
    }
}

package com.zalrerel.assala;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player service of the audio screens. */
public class AudioService extends Service {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /** Called by a playlist manager after it loaded a fresh playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager after it expanded a playlist, with the list it expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
}

package com.zalrerel.assala;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player service of the audio screens. */
public class AudioService extends Service {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
}

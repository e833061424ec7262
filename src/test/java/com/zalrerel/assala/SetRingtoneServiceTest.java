/*
 * Checks that SetRingtoneService, when handed an asset track it cannot copy, answers with its
 * error broadcast and leaves the alarm ringtone unset. A local receiver registered before each
 * test keeps the last action it hears. The test then calls onHandleIntent directly on a created
 * service and idles the main looper so the broadcast is delivered before the assertions run.
 */
package com.zalrerel.assala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Last action heard by the receiver; it stays null when nothing was broadcast.
     */
    private String answer;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches only if the filter holds every category the intent carries, so this
        // lets broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answer = intent.getAction();
            }
        }, filter);
    }

    @Test
    public void trackThatCannotBeCopiedAnswersError() {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM,
                        new AudioItem("Chime", "", "", "", "", "missing.wav", AudioItem.TrackType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio575160")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // Calling onHandleIntent on the test thread runs the work synchronously instead of on the
        // IntentService worker.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so the receiver
        // runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetRingtoneService.ERROR, answer);
        // A null default shows that the failed copy wrote no alarm ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}

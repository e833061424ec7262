package com.zalrerel.assala;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    private int beats;

    private final BlinkTimer timer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            beats++;
        }
    });

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void beatsSteadilyUntilStopped() {
        timer.start();
        timer.start();
        idleFor(1500);
        assertEquals(3, beats);

        timer.stop();
        idleFor(2000);
        assertEquals(3, beats);
    }
}

package com.zalrerel.assala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the audio screens are built: its colours and ad loads are recorded. */
    public static class Screen extends AndromoActivity {

        String[] parents;
        int[] swatch;
        int adLoads;

        @Override
        protected void setContentView() {
            setContentView(new FrameLayout(this));
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
            swatch = new int[] {backgroundColor, foregroundColor};
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adLoads++;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override protected boolean isParentReachable() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return ""; }
    }

    private Screen start() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void startGivesTheBarColoursAndOneAdLoad() {
        Screen screen = start();
        screen.setToolbarTitle(R.string.Audio575160_activity_title);

        assertEquals("Audio 575160", screen.getSupportActionBar().getTitle().toString());
        assertArrayEquals(new int[] {Color.parseColor("#3F51B5"), Color.WHITE}, screen.swatch);
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void parentIsReachableOnlyWhenItIsAScreenOfThisApp() {
        Screen screen = start();
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        assertFalse(checker.isReachable(screen, "material"));

        screen.parents = new String[] {"com.zalrerel.assala.Dashboard"};
        assertFalse(checker.isReachable(screen, "material"));

        ActivityInfo dashboard = new ActivityInfo();
        dashboard.packageName = screen.getPackageName();
        dashboard.name = "com.zalrerel.assala.Dashboard";
        shadowOf(screen.getPackageManager()).addOrUpdateActivity(dashboard);
        assertTrue(checker.isReachable(screen, "material"));
    }
}

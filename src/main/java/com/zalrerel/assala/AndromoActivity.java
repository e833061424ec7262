/*
 * Gives each audio screen a fixed start-up order. onCreate runs the screen's setContentView()
 * hook, then shows or hides the action bar and enables Up only when a parent screen resolves. A
 * post to the decor view then runs onDelayedAdLoad. After that, onPostCreate reads the toolbar
 * theme's colours and hands them to onToolbarSwatchReady. Subclasses supply the layout, parent
 * names and flags through the abstract hooks, and ParentChecker lets them test their parent names
 * against the package manager.
 */
package com.zalrerel.assala;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** The base of every audio screen: its content view, action bar, ad and colour hooks. */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Says whether a screen's parent screen can be reached.
     */
    public static class ParentChecker {

        /**
         * True when a class named by the screen's getParentClassNamesArray() is a screen of this
         * app. The style key ("material") names the screen's look and does not change the answer.
         */
        public boolean isReachable(Context screen, String styleKey) {
            // The cast means only an AndromoActivity may be passed; the first name that resolves
            // returns true, and an empty array gives false.
            for (String className : ((AndromoActivity) screen).getParentClassNamesArray()) {
                try {
                    // Flags of 0 ask for no extra data, since only whether the component exists
                    // matters; an unknown class throws NameNotFoundException.
                    screen.getPackageManager().getActivityInfo(new ComponentName(screen, className), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app: try the next name
                }
            }
            return false;
        }
    }

    /**
     * Calls the screen's setContentView() hook, so the screen's onCreate finds its views, then
     * sets up the action bar; the delayed ad load follows once the window is up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the views exist before the action bar set-up below
        // and before the screen's own onCreate code after its super call.
        setContentView();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                // With the toolbar disabled the bar is hidden entirely, and Up is never set.
                actionBar.hide();
            }
        }

        // Posting to the decor view queues onDelayedAdLoad on the main thread, so it runs only
        // after onCreate and the other start-up callbacks have returned.
        getWindow().getDecorView().post(new Runnable() {

            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Once the screen's onCreate has built its views, hands it the action bar's colours: the
     * toolbar theme's colorPrimary and its primary text colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int style = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        // A theme id of 0 means the attribute is unset, so the colours are read from the screen's
        // own theme instead.
        Context bar = style != 0 ? ThemeUtils.getThemedContext(this, style) : this;
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(bar, R.attr.colorPrimary),
                ThemeUtils.getPrimaryTextColor(bar));
    }

    /**
     * Ends each screen's onCreateOptionsMenu(Menu) once the screen has inflated its own menu:
     * true shows it. Every screen passes false for addBaseItems, and the base has no items to add.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once, after onCreate, when the screen may load its ad; screens call super first.
     */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Sets the screen's layout (setContentView(R.layout.…)). */
    protected abstract void setContentView();

    /** Called with the action bar's background and foreground colours once they are known. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** The class names of the screen's parent screens. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the Up button leads to a parent screen (the screens ask ParentChecker). */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // The app has no analytics service and no detail or window colour handling: only the screens
    // themselves read these.

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}

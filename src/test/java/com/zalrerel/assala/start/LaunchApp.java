/*
 * Launches the app's launcher activity under Robolectric as a device would, and reports what it
 * shows. The launch intent comes from the package manager and may be replaced by a named launcher
 * screen. AppHost is created before the activity so that bindService and started services work.
 * host.settle runs after setup, after the optional click and after teardown, so started services
 * and looper work finish before anything is read. The results are printed text lines and PNG
 * screenshots.
 */
package com.zalrerel.assala.start;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Resolves the manifest's MAIN/LAUNCHER activity (or the launcher screen named by the system
 * property "screen"), starts it on the app's host ({@link AppHost}), prints the visible texts of its
 * window, optionally clicks a view (system property "click" = a view id name) and saves a PNG of
 * the window to target/ (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This returns null when the manifest declares no MAIN/LAUNCHER activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest: no launcher screen is declared");
        }
        String screen = System.getProperty("screen");
        // The default check above still runs first, so a manifest with no launcher fails even when
        // a screen is named.
        if (screen != null && !screen.isEmpty()) {
            launch = launcherScreen(context, screen);
        }
        // The host comes before the activity so that bindService calls from onCreate and onStart
        // already resolve.
        AppHost host = new AppHost();
        ComponentName component = launch.getComponent();
        System.out.println("Launching " + component.flattenToShortString());
        Class<? extends Activity> activityClass =
                Class.forName(component.getClassName()).asSubclass(Activity.class);

        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass, launch).setup();
        host.settle();
        Activity activity = controller.get();
        View decor = activity.getWindow().getDecorView();

        System.out.println("Window title: " + activity.getTitle());
        // The indent never grows during recursion, so the output is a flat list in tree order.
        dump(decor, "");
        screenshot(decor, "start");

        String click = System.getProperty("click");
        if (click != null && !click.isEmpty()) {
            // getIdentifier returns 0 for an unknown name, which is checked before findViewById.
            int id = activity.getResources().getIdentifier(click, "id", context.getPackageName());
            View target = id == 0 ? null : decor.findViewById(id);
            if (target == null) {
                throw new AssertionError("no view with id '" + click + "'");
            }
            // performClick returns true when a click listener ran.
            System.out.println("performClick on @id/" + click + ": " + target.performClick());
            host.settle();
            dump(decor, "");
            screenshot(decor, "after-click");
        }
        // Teardown comes first, then settle runs any services started while stopping, and only
        // then are the bound services destroyed.
        controller.pause().stop().destroy();
        host.settle();
        host.stop();
    }

    private static Intent launcherScreen(Context context, String screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
            String name = info.activityInfo.name;
            // The dot keeps partial names out: "Activity" does not match "com.x.MainActivity", but
            // "MainActivity" does.
            if (name.equals(screen) || name.endsWith("." + screen)) {
                // Copying main keeps the action, the launcher category and the package, and only
                // the class name is set.
                return new Intent(main).setClassName(context, name);
            }
        }
        throw new AssertionError("no launcher screen named '" + screen + "'");
    }

    private static void dump(View v, String indent) {
        // isShown is false when the view or any ancestor is not visible, so the whole subtree is
        // skipped.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + v.getClass().getSimpleName() + idName(v) + ": \"" + text + "\"");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent);
            }
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return "";
        }
        try {
            return " @id/" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void screenshot(View root, String name) throws Exception {
        // The class annotation asks for NATIVE. Under any other configured mode no bitmap is
        // drawn.
        if (GraphicsMode.Mode.NATIVE != org.robolectric.config.ConfigurationRegistry.get(GraphicsMode.Mode.class)) {
            System.out.println("(no screenshot: graphics mode is not NATIVE)");
            return;
        }
        // The decor must already be laid out, because a zero width or height cannot make a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder comes from the "screenshot.dir" property and defaults to target. Each run
        // overwrites start.png and after-click.png.
        File out = new File(System.getProperty("screenshot.dir", "target"), name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot " + root.getWidth() + "x" + root.getHeight() + ": " + out.getAbsolutePath());
    }
}

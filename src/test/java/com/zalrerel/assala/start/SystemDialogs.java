/*
 * Makes Robolectric run Activity's own bodies for showDialog, dismissDialog and removeDialog
 * instead of ShadowActivity's. Each overriding method builds a reflector over the real activity
 * and calls the matching method of the ManagedDialogs interface. That method goes straight to the
 * framework code, which keeps its own managed-dialog records.
 */
package com.zalrerel.assala.start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for a screen's managed dialogs (showDialog, dismissDialog, removeDialog): they
 * run as the system runs them. Robolectric's own stand-ins prepare a dialog only when it is
 * created, leave a removed dialog on screen and keep none across a recreation. Named for every
 * test in robolectric.properties: a shadow of Activity named for some test classes only clashes
 * with the one the others left in the same sandbox.
 */
@Implements(Activity.class)
public class SystemDialogs extends ShadowActivity {

    /**
     * Robolectric fills this in with the Activity this shadow stands for; every reflector call
     * below needs it as its target.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    /** Activity's own managed-dialog methods. */
    @ForType(Activity.class)
    interface ManagedDialogs {

        /**
         * Direct calls the Activity body itself. Without it the call would dispatch back into this
         * shadow's showDialog and recurse without end.
         */
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}

/*
 * Runs LaunchApp as a JUnit test through JUnitCore, prints each failure's header and stack trace
 * to stderr, then ends the JVM with status 0 on success or 1 otherwise.
 */
package com.zalrerel.assala.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app on its host, Robolectric: runs {@link LaunchApp} (a Robolectric-run class, not
 * picked up by surefire) through JUnitCore. {@code mvn -q test-compile exec:java}, optionally with
 * {@code -Dclick=<view id name>}.
 */
public final class StartApp {
    private StartApp() {}

    public static void main(String[] args) {
        // JUnitCore records failures in the Result instead of throwing, so main always reaches the
        // printing and the exit below.
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println("START FAILED: " + f.getTestHeader());
            System.err.println(f.getTrace());
        }
        // Robolectric's "SDK 35 Main Thread" is not a daemon thread: exec:java would wait for it
        // forever, so end the JVM here
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

/*
 * A process-wide counter: the synchronized next() returns 1, 2, 3 and so on, so no value is handed
 * out twice, even across threads.
 */
package com.zalrerel.assala;

/** Hands out request codes, one per PendingIntent, so no two PendingIntents replace each other. */
public final class RequestCodes {

    private static int last;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++last;
    }
}

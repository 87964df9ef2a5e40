/*
 * Part of the stand-in for the sensors' MDS library (see Mds.java), which no registry here serves;
 * written from this app's callers.
 */
package com.elnoro.mds;

import java.util.concurrent.ScheduledFuture;
import java.util.function.Supplier;

/** A running subscription; it ends with unsubscribe() or when its sensor drops. */
public class MdsSubscription {
    private boolean mEnded;
    private ScheduledFuture<?> mNotifications;

    public synchronized void unsubscribe() {
        mEnded = true;
        if (mNotifications != null) {
            mNotifications.cancel(false);
        }
    }

    /** Starts the notifications, unless the subscription has already ended. */
    synchronized void start(Supplier<ScheduledFuture<?>> notifications) {
        if (!mEnded) {
            mNotifications = notifications.get();
        }
    }
}

/*
 * Part of the stand-in for the sensors' MDS library (see Mds.java), which no registry here serves;
 * written from this app's callers.
 */
package com.elnoro.mds;

/** Receives the notifications of a subscription. */
public interface MdsNotificationListener {
    void onNotification(String data);

    void onError(MdsException e);
}

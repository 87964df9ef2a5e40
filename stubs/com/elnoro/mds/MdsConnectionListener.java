/*
 * Part of the stand-in for the sensors' MDS library (see Mds.java), which no registry here serves;
 * written from this app's callers.
 */
package com.elnoro.mds;

/** Receives the events of one connection to a sensor. */
public interface MdsConnectionListener {
    void onConnect(String macAddress);

    void onConnectionComplete(String macAddress, String serial);

    void onError(MdsException e);

    void onDisconnect(String macAddress);
}

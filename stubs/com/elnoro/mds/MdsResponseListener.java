/*
 * Part of the stand-in for the sensors' MDS library (see Mds.java), which no registry here serves;
 * written from this app's callers.
 */
package com.elnoro.mds;

/** Receives the answer to a GET or PUT. */
public interface MdsResponseListener {
    void onSuccess(String data, MdsHeader header);

    void onError(MdsException e);
}

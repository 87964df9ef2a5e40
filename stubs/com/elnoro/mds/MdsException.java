/*
 * Part of the stand-in for the sensors' MDS library (see Mds.java), which no registry here serves;
 * written from this app's callers.
 */
package com.elnoro.mds;

/** An error that MDS reports to a listener. Unchecked. */
public class MdsException extends RuntimeException {
    public MdsException(String message) {
        super(message);
    }
}

/*
 * Part of the stand-in for the sensors' MDS library (see Mds.java), which no registry here serves;
 * written from this app's callers.
 */
package com.elnoro.mds;

/** The header of a response. The callers read nothing from it. */
public class MdsHeader {
}

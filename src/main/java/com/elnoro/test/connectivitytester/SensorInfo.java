/*
 * Holds one sensor's data. The constructor sets only the serial postfix; the other public fields
 * start as null or zero.
 */
package com.elnoro.test.connectivitytester;

public class SensorInfo {
    public String device_serial;
    public int batteryLevel;
    public String ble_address;
    public String appName;
    public String jsonInfo;
    public String jsonInfoApp;

    public String serialPostfix;

    public SensorInfo(String postFix)
    {
        serialPostfix=postFix;
    }

}

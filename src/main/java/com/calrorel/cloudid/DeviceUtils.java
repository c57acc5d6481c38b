/*
 * Identifies the device a request comes from: its serial as the id and its model name.
 */
package com.calrorel.cloudid;

import android.os.Build;

public class DeviceUtils
{
    @SuppressWarnings("deprecation")
    public static String getDeviceId() {
        return Build.SERIAL;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}

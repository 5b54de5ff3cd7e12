/*
 * Stand-in for the Nokia UI API's DeviceControl: the phone's lights and vibrator, which are not
 * rebuilt. It keeps what it is told and does nothing else.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    static int lightLevel = 100;
    static long flashDuration;
    static long vibraDuration;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lightLevel = level;
    }

    public static void flashLights(long duration) {
        flashDuration = duration;
    }

    public static void startVibra(int frequency, long duration) {
        vibraDuration = duration;
    }

    public static void stopVibra() {
        vibraDuration = 0;
    }
}

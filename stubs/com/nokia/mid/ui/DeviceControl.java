/*
 * Stand-in for the Nokia UI API's DeviceControl: the phone's lights and vibrator, which are not
 * rebuilt. It keeps what it is told and does nothing else.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /** the level of each light: the display's (0) and the keys' (1) */
    static int[] lights = {100, 100};
    static long flashDuration;
    static long vibraDuration;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lights[num] = level;
    }

    public static void flashLights(long duration) {
        flashDuration = duration;
    }

    /**
     * Records the duration only, ignoring frequency, where Nokia's DeviceControl runs the
     * vibrator.
     */
    public static void startVibra(int frequency, long duration) {
        vibraDuration = duration;
    }

    public static void stopVibra() {
        vibraDuration = 0;
    }
}

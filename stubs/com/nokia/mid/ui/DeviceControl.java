package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API of the phone: the backlight and the vibrator. This machine has
 * neither, so the calls do nothing.
 */
public class DeviceControl {
    public static void setLights(int light, int level) {
    }

    public static void startVibra(int strength, long duration) {
    }

    public static void stopVibra() {
    }
}

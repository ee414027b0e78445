/*
 * Stand-in for the Nokia UI API class of this name: the backlight and the vibration motor are a
 * device, so these calls do nothing on MicroEmulator.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}

/*
 * Stand-in for the Nokia UI API class of this name: the phone's tone player is a device, so on
 * MicroEmulator these calls play nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}

/*
 * Stand-in for the Nokia UI API's Sound: the phone's speaker, which is not rebuilt. It keeps the
 * tune, gain and state it is given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public Sound(int frequency, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * Plays nothing and ignores loop, unlike the Nokia Sound, which plays the tune.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void resume() {
        playing = true;
    }

    public void release() {
        data = null;
        playing = false;
    }
}

package com.sr.resounding.objects;

import android.content.Context;
import android.media.SoundPool;

/**
 * Loads a sound resource into a SoundPool and plays or stops it.
 * */

public class Sound {
    private SoundPool soundPool;
    private int id = -1;
    private int streamId;
    private float leftVolume;
    private float rightVolume;
    private int loop;        // 0 = no loop, -1 = loop forever
    private int priority;    // 0 = lowest priority
    private float rate;            // 1.0 = play at normal rate. Double to play at double rate

    public Sound(Context context, SoundPool soundPool, int sound, int loop) {
        this.soundPool = soundPool;
        // load returns the sample id that play() uses, and loading completes asynchronously.
        this.id = soundPool.load(context, sound, 1);
        leftVolume = 1f;
        rightVolume = 1f;
        this.loop = loop;
        priority = 1;
        rate = 1f;
    }

    /**
     * Starts playback and keeps the stream id so that stop() can end it.
     */
    public void play() {
        // SoundPool returns 0 when play fails, and stopping stream 0 has no effect.
        streamId = soundPool.play(id, leftVolume, rightVolume, priority, loop, rate);
    }

    /**
     * Only the stream from the latest play() is stopped. Earlier overlapping streams keep playing.
     */
    public void stop() {
        soundPool.stop(streamId);
    }

    public SoundPool getSoundPool() {
        return soundPool;
    }

    public int getId() {
        return id;
    }
}

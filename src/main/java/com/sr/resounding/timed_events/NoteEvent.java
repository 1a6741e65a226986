/*
 * Plays a sound when started and stops it when the inherited timeout expires, so the timeout sets
 * how long the note sounds; a null sound leaves only a timer.
 */
package com.sr.resounding.timed_events;

import android.util.Log;

import com.sr.resounding.objects.Sound;

import java.util.List;

public class NoteEvent extends BaseTimedEvent
{
    private Sound sound;

    public NoteEvent(long timeout, Sound sound)
    {
        super(timeout);
        this.sound = sound;
    }

    @Override
    public void start(List<TimedEvent> eventRegistry)
    {
        eventRegistry.add(this);

        if (sound != null)
        {
            Log.v("SOUNDS", "Starting sound with: " + timeout);
            sound.play();
        }
    }

    @Override
    public void start()
    {
        if (sound != null)
        {
            Log.v("SOUNDS", "Starting sound with: " + timeout);
            sound.play();
        }
    }

    @Override
    public void end()
    {
        // Stops the same sound that start played, which cuts the note off at expiry.
        if (sound != null)
        {
            sound.stop();
        }
    }
}

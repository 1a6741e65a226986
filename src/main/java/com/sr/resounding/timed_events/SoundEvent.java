/*
 * Plays one sound when started and a second sound when the inherited timeout expires; either may
 * be null, which skips that cue. Unlike NoteEvent, end never stops the first sound.
 */
package com.sr.resounding.timed_events;

import com.sr.resounding.objects.Sound;

import java.util.List;

public class SoundEvent extends BaseTimedEvent
{
    private Sound startSound;
    private Sound endSound;

    public SoundEvent(long timeout, Sound startSound, Sound endSound)
    {
        super(timeout);
        this.startSound = startSound;
        this.endSound = endSound;
    }

    @Override
    public void start(List<TimedEvent> eventRegistry)
    {
        eventRegistry.add(this);

        if (startSound != null)
        {
            startSound.play();
        }
    }

    @Override
    public void start()
    {
        if (startSound != null)
        {
            startSound.play();
        }
    }

    @Override
    public void end()
    {
        if (endSound != null)
        {
            endSound.play();
        }
    }
}

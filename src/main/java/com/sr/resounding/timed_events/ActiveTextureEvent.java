/*
 * Shows one texture on a scene object for the timeout: start sets the starting texture, and when
 * the inherited countdown expires, end sets the ending texture.
 */
package com.sr.resounding.timed_events;

import com.sr.resounding.objects.SceneObject;

import java.util.List;

public class ActiveTextureEvent extends BaseTimedEvent
{
    private SceneObject sceneObject;
    private int startingTexture;
    private int endingTexture;

    public ActiveTextureEvent(long timeout, SceneObject sceneObject, int startingTexture, int endingTexture)
    {
        super(timeout);
        this.sceneObject = sceneObject;
        this.startingTexture = startingTexture;
        this.endingTexture = endingTexture;
    }

    @Override
    public void start(List<TimedEvent> eventRegistry)
    {
        // Only this start adds the event to the registry; the start() without it is for events
        // that an EventChain drives.
        eventRegistry.add(this);
        sceneObject.setActiveTexture(startingTexture);
    }

    @Override
    public void start()
    {
        sceneObject.setActiveTexture(startingTexture);
    }

    @Override
    public void end()
    {
        sceneObject.setActiveTexture(endingTexture);
    }
}

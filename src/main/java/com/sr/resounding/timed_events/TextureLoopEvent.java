/*
 * Cycles a scene object through its textures on a fixed period: each start shows currentTexture
 * and advances the index with wraparound, and the inherited loop calls start again every period
 * until end is called.
 */
package com.sr.resounding.timed_events;

import com.sr.resounding.objects.SceneObject;

import java.util.List;

public class TextureLoopEvent extends LoopedEvent
{
    private SceneObject sceneObject;
    /**
     * Index of the texture to show on the next start; it begins at zero unless a starting texture
     * is given.
     */
    private int currentTexture;

    public TextureLoopEvent(long timeout, SceneObject sceneObject)
    {
        super(timeout);
        this.sceneObject = sceneObject;
        this.currentTexture = 0;
    }

    public TextureLoopEvent(long timeout, SceneObject sceneObject, int startingTexture)
    {
        super(timeout);
        this.sceneObject = sceneObject;
        this.currentTexture = startingTexture;
    }

    @Override
    public void start(List<TimedEvent> eventRegistry)
    {
        eventRegistry.add(this);

        sceneObject.setActiveTexture(currentTexture);

        // Wraps at the length of getTextures()[0]; with 3 textures the shown sequence is 0, 1, 2,
        // 0.
        if (currentTexture + 1 >= sceneObject.getTextures()[0].length)
        {
            currentTexture = 0;
        }
        else
        {
            currentTexture++;
        }
    }

    @Override
    public void start()
    {
        sceneObject.setActiveTexture(currentTexture);

        if (currentTexture + 1 >= sceneObject.getTextures()[0].length)
        {
            currentTexture = 0;
        }
        else
        {
            currentTexture++;
        }
    }

    @Override
    public void end()
    {
        // Sets the inherited ended flag, so the next update returns true.
        super.end();
    }
}

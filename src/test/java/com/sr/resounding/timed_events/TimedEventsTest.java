/*
 * Runs timed events by calling update with elapsed milliseconds, with no clock involved. The cases
 * check when a StateChangeEvent fires, how an EventChain steps through its members, and how a
 * TextureLoopEvent flips a SceneObject's active texture. start() adds each event to the shared
 * registry.
 */
package com.sr.resounding.timed_events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sr.resounding.graphics.Texture;
import com.sr.resounding.objects.Game;
import com.sr.resounding.objects.SceneObject;
import com.sr.resounding.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The timed events that run the count-in, the round end and the blinking blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedEventsTest {
    /**
     * The list that start() adds events to.
     */
    private final List<TimedEvent> registry = new ArrayList<>();

    @Test
    public void anEventEndsOnlyOnceItsTimeoutDropsBelowZero() {
        Game game = new Game(Game.State.ROUND_START);
        StateChangeEvent event = new StateChangeEvent(100, game, Game.State.RUNNING);
        event.start(registry);
        assertEquals(Arrays.asList(event), registry);
        // 50 + 50 uses up exactly the 100 ms timeout without going below zero, so the event is not
        // done yet.
        assertFalse(event.update(50));
        assertFalse(event.update(50));
        assertEquals(Game.State.ROUND_START, game.getState());
        // One more millisecond takes the timeout below zero. The state changes on that same
        // update, which returns true.
        assertTrue(event.update(1));
        assertEquals(Game.State.RUNNING, game.getState());
    }

    @Test
    public void aChainRunsItsEventsInTurnAndIsDoneTheUpdateAfterTheLast() {
        Game game = new Game(Game.State.ROUND_START);
        EventChain chain = new EventChain(new ArrayList<>(Arrays.asList(
                new WaitEvent(100), new StateChangeEvent(100, game, Game.State.RUNNING))));
        chain.start(registry);
        // Only the chain is registered, not its members.
        assertEquals(Arrays.asList(chain), registry);

        // 101 ms ends the wait, and the state change has not run yet.
        assertFalse(chain.update(101));
        assertEquals(Game.State.ROUND_START, game.getState());
        // The second member ends and applies its state, but the chain reports done only on the
        // following update.
        assertFalse(chain.update(101));
        assertEquals(Game.State.RUNNING, game.getState());
        assertTrue(chain.update(1));
    }

    @Test
    public void aTextureLoopStepsThroughTheTexturesEachPeriodUntilEnded() {
        SceneObject block = new SceneObject(RuntimeEnvironment.getApplication());
        // One row holding two textures.
        block.setTextures(new Texture[][] {{null, null}});
        TextureLoopEvent loop = new TextureLoopEvent(100, block, 1);

        loop.start(registry);
        // Starting the loop shows texture 1 at once.
        assertEquals(1, texture(block));
        // A full 100 ms is not yet a period, just as the timeout case above needed time beyond its
        // limit.
        assertFalse(loop.update(100));
        assertEquals(1, texture(block));
        assertFalse(loop.update(1));
        assertEquals(0, texture(block));
        // 101 ms passes one more period and flips the texture back.
        assertFalse(loop.update(101));
        assertEquals(1, texture(block));

        loop.end();
        // After end(), the next update finishes the loop and leaves texture 1 showing.
        assertTrue(loop.update(0));
        assertEquals(1, texture(block));
    }

    private static int texture(SceneObject object) {
        return Phone.field(object, "activeTexture");
    }
}

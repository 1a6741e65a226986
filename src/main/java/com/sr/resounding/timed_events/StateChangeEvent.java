/*
 * Switches the game to a given state after a delay; both start methods do nothing beyond
 * registering, and the switch happens in end when the inherited timeout runs out.
 */
package com.sr.resounding.timed_events;

import com.sr.resounding.objects.Game;

import java.util.List;

public class StateChangeEvent extends BaseTimedEvent
{
    private Game game;
    private Game.State state;

    public StateChangeEvent(long timeout, Game game, Game.State state)
    {
        super(timeout);
        this.game = game;
        this.state = state;
    }

    @Override
    public void start(List<TimedEvent> eventRegistry)
    {
        eventRegistry.add(this);
    }

    @Override
    public void start()
    {

    }

    @Override
    public void end()
    {
        game.setState(state);
    }
}

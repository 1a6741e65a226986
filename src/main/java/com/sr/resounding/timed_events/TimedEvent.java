package com.sr.resounding.timed_events;

import java.util.List;

public interface TimedEvent
{
    void start(List<TimedEvent> eventRegistry); // If event is parallel, register with Game, then start.
    void start(); // If event is part of a linked sequence, start without registering with Game.
    void end();
    /**
     * Returns true once the event is finished. The delta is in the same units as the timeout.
     */
    boolean update(long delta);
}

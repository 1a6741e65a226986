/*
 * Runs its events one after another as a single event: only the current one is started and
 * updated, and once it reports done it is removed and the next one is started.
 */
package com.sr.resounding.timed_events;

import java.util.List;
import java.util.ListIterator;

public class EventChain implements TimedEvent
{
    /**
     * The list is used up as the chain runs, because finished events are removed from it through
     * the iterator.
     */
    List<TimedEvent> events;
    ListIterator<TimedEvent> eventsIt;
    TimedEvent currentEvent;

    public EventChain(List<TimedEvent> events)
    {
        this.events = events;
        eventsIt = events.listIterator();
        currentEvent = eventsIt.hasNext() ? eventsIt.next() : null;
    }

    @Override
    public void start(List<TimedEvent> eventRegistry)
    {
        eventRegistry.add(this);

        if (currentEvent != null)
        {
            currentEvent.start();
        }
    }

    @Override
    public void start()
    {
        if (currentEvent != null)
        {
            currentEvent.start();
        }
    }

    @Override
    public void end()
    {

    }

    @Override
    public boolean update(long delta)
    {
        if (currentEvent == null)
        {
            end();
            return true;
        }

        if (currentEvent.update(delta))
        {
            eventsIt.remove();
            currentEvent = eventsIt.hasNext() ? eventsIt.next() : null;

            if (currentEvent != null)
            {
                currentEvent.start();
            }
        }

        // This returns false even when the last event has just finished; true comes on the next
        // update, once currentEvent is null, or on the first update for an empty list.
        return false;
    }
}

/*
 * Does nothing but let its timeout pass, which holds an event chain at this point for that delay.
 */
package com.sr.resounding.timed_events;

import java.util.List;

public class WaitEvent  extends BaseTimedEvent
{
    public WaitEvent(long timeout)
    {
        super(timeout);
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

    }
}

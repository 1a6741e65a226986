/*
 * Counts the timeout down by each update delta; once it drops below zero, the subclass's end runs
 * and update returns true.
 */
package com.sr.resounding.timed_events;

public abstract class BaseTimedEvent implements TimedEvent
{
    protected long timeout;

    public BaseTimedEvent(long timeout)
    {
        this.timeout = timeout;
    }

    @Override
    public boolean update(long delta)
    {
        timeout -= delta;

        // The test is strictly below zero: a timeout of 100 minus a delta of 100 leaves 0, so the
        // event keeps running.
        if (timeout < 0)
        {
            end();
            return true;
        }
        else
        {
            return false;
        }
    }
}

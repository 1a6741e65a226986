/*
 * Calls the subclass's start once per period until end is called, and update returns only the
 * ended flag.
 */
package com.sr.resounding.timed_events;

public abstract class LoopedEvent implements TimedEvent
{
    private long loopTimer;
    private long timeout;
    private boolean ended;

    public LoopedEvent(long timeout)
    {
        this.loopTimer = timeout;
        this.timeout = timeout;
        this.ended = false;
    }

    @Override
    public boolean update(long delta)
    {
        timeout -= delta;

        if (timeout < 0)
        {
            // Resetting to the full period drops any overshoot: a period of 100 and a delta of 130
            // give -30, then 100, not 70.
            timeout = loopTimer;
            start();
        }

        return ended;
    }

    @Override
    public void end()
    {
        ended = true;
    }
}

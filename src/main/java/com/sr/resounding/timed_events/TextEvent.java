/*
 * Shows a text for the timeout by adding it to a shared list when started and removing it again
 * when the inherited countdown expires.
 */
package com.sr.resounding.timed_events;

import com.sr.resounding.objects.Text;

import java.util.List;

public class TextEvent extends BaseTimedEvent
{
    private Text text;
    private List<Text> timedTextList;

    public TextEvent(Text text, List<Text> timedTextList, long timeout)
    {
        super(timeout);
        this.text = text;
        this.timedTextList = timedTextList;
    }

    @Override
    public void start(List<TimedEvent> eventRegistry)
    {
        eventRegistry.add(this);
        timedTextList.add(text);
    }

    @Override
    public void start()
    {
        timedTextList.add(text);
    }

    @Override
    public void end()
    {
        // Entries are matched by id rather than by reference, and only the first match is removed;
        // if nothing matches, the list stays unchanged.
        for (int i = 0; i < timedTextList.size(); i++)
        {
            if (timedTextList.get(i).getId() == text.getId())
            {
                System.out.println("ending text: " + text.getWord() + " with ID: " + text.getId());
                timedTextList.remove(i);
                break;
            }
        }
    }
}

/*
 * Highlights one staff note for the timeout: start selects the note at noteIndex and the inherited
 * expiry clears it again.
 */
package com.sr.resounding.timed_events;

import com.sr.resounding.objects.StaffNotes;

import java.util.List;

public class StaffNoteEvent extends BaseTimedEvent
{
    StaffNotes notes;
    /**
     * Index into the staff's notes, passed unchanged to both noteSelected and clearNote.
     */
    int noteIndex;

    public StaffNoteEvent(StaffNotes notes, int noteIndex, long timeout)
    {
        super(timeout);
        this.notes = notes;
        this.noteIndex = noteIndex;
    }

    @Override
    public void start(List<TimedEvent> eventRegistry)
    {
        eventRegistry.add(this);
        notes.noteSelected(noteIndex);
    }

    @Override
    public void start()
    {
        notes.noteSelected(noteIndex);
    }

    @Override
    public void end()
    {
        notes.clearNote(noteIndex);
    }
}

/*
 * Tracks a player's progress through a round's ordered notes as note blocks are struck, and drives
 * block textures, staff-note highlights and the game's timing deltas. processNoteCollision
 * compares each strike with the note at sequencePointer. A match advances the pointer and reports
 * when the round wraps, while a mismatch calls resetSequence to clear all progress. A note that
 * appears more than once in the round gets a blinking TextureLoopEvent that runs until its last
 * repeat is struck. Those events and the per-note countdowns live in two maps that resetSequence
 * empties together.
 */
package com.sr.resounding.objects;

import com.sr.resounding.timed_events.StaffNoteEvent;
import com.sr.resounding.timed_events.TextureLoopEvent;
import com.sr.resounding.timed_events.TimedEvent;

import java.util.HashMap;
import java.util.List;

public class NoteSequence {

    private List<NoteBlock> noteBlocks;
    private long startTime;
    private long nextNote;
    private StaffNotes staffNotes;
    private int sequencePointer;
    private List<Note> roundNotes;
    /**
     * Number of extra occurrences of each note in the round; it is read for every correctly struck
     * note and compared against zero.
     */
    private HashMap<Note, Integer> duplicateNotes;
    /**
     * Per-note count of repeats still outstanding; a note is present here only while its blinking
     * loop is running.
     */
    private HashMap<Note, Integer> duplicateTracker;
    /**
     * The running blink loop for each repeated note, kept so it can be ended on the final repeat
     * or on a reset.
     */
    private HashMap<Note,TimedEvent> duplicateLoopEvents;

    public NoteSequence(List<NoteBlock> noteBlocks, List<Note> roundNotes, StaffNotes staffNotes, HashMap<Note, Integer> duplicateNotes){
        this.noteBlocks = noteBlocks;
        this.staffNotes = staffNotes;
        this.sequencePointer = 0;
        this.roundNotes = roundNotes;
        this.duplicateNotes = duplicateNotes;
        this.duplicateTracker = new HashMap<>();
        this.duplicateLoopEvents = new HashMap<>();
    }

    /**
     * Returns true only on the strike that completes the round, after which the pointer is back at
     * 0; any events started here are added to timedEvents.
     */
    public boolean processNoteCollision(NoteBlock noteBlock, Game game, List<TimedEvent> timedEvents){
        boolean roundComplete = false;
        Note nextNote = roundNotes.get(sequencePointer);

        // Only pitch is compared, so any block with the expected pitch counts as the right note.
        if(noteBlock.getNote().getPitch() == nextNote.getPitch()) {
            staffNotes.noteSelected(sequencePointer);


            Note struckNote = noteBlock.getNote();

            if(duplicateNotes.get(struckNote)>0){

                if(duplicateTracker.containsKey(struckNote)){
                    Integer dupeCount = duplicateTracker.get(struckNote);
                    // The tracker holds the strikes still to come after the next one. Example: a
                    // note with one duplicate stores 0, so its second strike ends the blinking loop
                    // and leaves texture 1 set; with two it stores 1, counted down on the second.
                    if(dupeCount == 0){
                        duplicateLoopEvents.get(struckNote).end();
                        duplicateLoopEvents.remove(struckNote);
                        duplicateTracker.remove(struckNote);
                        noteBlock.setActiveTexture(1);
                    }else{
                        duplicateTracker.put(struckNote, dupeCount - 1);
                    }
                }else{
                    // First strike of a repeated note: store its duplicate count minus one and
                    // start blinking the block at half the metronome interval.
                    Integer dupeCount = duplicateNotes.get(struckNote);
                    duplicateTracker.put(struckNote, --dupeCount);
                    TextureLoopEvent noteBlockTextureLoopEvent = new TextureLoopEvent(game.metronome / 2, noteBlock, 1);
                    duplicateLoopEvents.put(struckNote, noteBlockTextureLoopEvent);
                    noteBlockTextureLoopEvent.start(timedEvents);
                }
            }else {
                noteBlock.setActiveTexture(1);
            }

            // The delta is stored one slot behind the pointer: striking the note at index 2 writes
            // noteDeltas[1], and the first note has no earlier slot, so nothing is stored for it.
            if(sequencePointer > 0) {
                game.noteDeltas[sequencePointer - 1] = game.noteDelta;
            }
            // Example: with four round notes, a correct strike at pointer 3 makes it 4, which
            // wraps to 0 and reports the round done.
            if(++sequencePointer >= roundNotes.size()){
                sequencePointer = 0;
                roundComplete = true;
            }
            game.noteDelta = 0;
        }else{
            game.noteDelta = 0;
            // The highlight timeout is the struck note's length times the metronome value; for
            // example, length 0.5 and metronome 1000 give 500.
            resetSequence(noteBlock.getNote(), (long)(noteBlock.getNote().getLength() * game.metronome), timedEvents);
        }
        return roundComplete;
    }

    /**
     * Wipes all progress, then highlights every staff position whose pitch equals the wrongly
     * struck note for timeout, so a pitch that appears twice starts two StaffNoteEvents.
     */
    private void resetSequence(Note note, long timeout, List<TimedEvent> timedEvents){
        // Countdowns and loop events are dropped together, which keeps a note tracked only while
        // its loop runs.
        duplicateTracker.clear();

        // clean up dupe loops first...
        for(TimedEvent loopEvent : duplicateLoopEvents.values()){
            loopEvent.end();
        }

        duplicateLoopEvents.clear();


        // reset notes globally
        for(NoteBlock nb : noteBlocks){
            // Texture 0 undoes the texture 1 that correct strikes set.
            nb.setActiveTexture(0);
            sequencePointer = 0;
        }
        // reset staffnotes
        staffNotes.reset();

        // search for the struck pitch in the sequence
        for(int i = 0; i < roundNotes.size(); i++){
            Note n = roundNotes.get(i);

            // matching pitch -> start a staff note event for it
            if(n.getPitch() == note.getPitch()){
                StaffNoteEvent staffNoteEvent = new StaffNoteEvent(staffNotes, i, timeout);
                staffNoteEvent.start(timedEvents);
            }
        }
    }

    public List<NoteBlock> getNoteBlocks() {
        return noteBlocks;
    }

    public void setNoteBlocks(List<NoteBlock> noteBlocks) {
        this.noteBlocks = noteBlocks;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getNextNote() {
        return nextNote;
    }

    public void setNextNote(long nextNote) {
        this.nextNote = nextNote;
    }

    /**
     * Index into roundNotes of the note expected next; it has no setter and changes only through
     * processNoteCollision and resetSequence.
     */
    public int getSequencePointer() {
        return sequencePointer;
    }

    public HashMap<Note, Integer> getDuplicateNotes() {
        return duplicateNotes;
    }

    public void setDuplicateNotes(HashMap<Note, Integer> duplicateNotes) {
        this.duplicateNotes = duplicateNotes;
    }

    public List<Note> getRoundNotes() {
        return roundNotes;
    }

    public void setRoundNotes(List<Note> roundNotes) {
        this.roundNotes = roundNotes;
    }

}

/*
 * Plays melodies on the real board built by START GAME under the Phone rule, choosing the mode
 * through the game_mode preference. Each strike calls NoteSequence.processNoteCollision on the
 * block of a given pitch. The checks cover the sequence pointer, block textures, staff marks, the
 * recorded gaps and the timed events added to the events list.
 */
package com.sr.resounding.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sr.resounding.stubs.Phone;
import com.sr.resounding.timed_events.StaffNoteEvent;
import com.sr.resounding.timed_events.TextureLoopEvent;
import com.sr.resounding.timed_events.TimedEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A melody's progress as note blocks are struck, on the board that START GAME builds.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteSequenceTest {
    @Rule
    public final Phone phone = new Phone();
    private final List<TimedEvent> events = new ArrayList<>();
    private Game game;
    private NoteSequence sequence;

    /**
     * The mode must be written before the tap, and the game and sequence are read only after it.
     */
    private void start(String mode) {
        phone.activity().getSharedPreferences("RESOUNDING", 0).edit().putString("game_mode", mode).commit();
        phone.tap(phone.px(0), phone.py(-72));
        game = phone.game();
        sequence = game.getNoteSequence();
    }

    /**
     * Assumes one block per pitch and fails with an AssertionError naming the pitch when none
     * exists.
     */
    private NoteBlock block(Note.Pitch pitch) {
        for (NoteBlock block : sequence.getNoteBlocks()) {
            if (block.getNote().getPitch() == pitch) {
                return block;
            }
        }
        throw new AssertionError(pitch);
    }

    /**
     * Returns true only for the strike that completes the melody. Timed events that the strike
     * starts are collected in events.
     */
    private boolean strike(Note.Pitch pitch) {
        return sequence.processNoteCollision(block(pitch), game, events);
    }

    private int texture(NoteBlock block) {
        return Phone.field(block, "activeTexture");
    }

    /**
     * update(0) advances no time, and it returns true for a loop that has ended, so only loops
     * still running are counted.
     */
    private int loops() {
        int loops = 0;
        for (TimedEvent event : events) {
            if (event instanceof TextureLoopEvent && !event.update(0)) {
                loops++;
            }
        }
        return loops;
    }

    @Test
    public void theRightNotesMoveTheMelodyOnAndTheLastCompletesIt() {
        start("major_triad");
        // The time before the first note is dropped: noteDelta goes back to 0 and is not stored,
        // as the gaps later show.
        game.noteDelta = 700;
        assertFalse(strike(Note.Pitch.C));
        assertEquals(1, sequence.getSequencePointer());
        assertEquals(1, texture(block(Note.Pitch.C)));
        assertTrue(phone.staffNoteMarked(0));
        assertEquals(0, game.noteDelta);

        game.noteDelta = 900;
        assertFalse(strike(Note.Pitch.E));
        game.noteDelta = 1100;
        assertTrue(strike(Note.Pitch.G));
        assertEquals(0, sequence.getSequencePointer());
        // Only the gaps before the second and third notes are kept.
        assertEquals(900, game.noteDeltas[0]);
        assertEquals(1100, game.noteDeltas[1]);
    }

    @Test
    public void aWrongNoteStartsOverAndMarksWhereItStandsForItsLength() {
        start("major_triad");
        // C and E are correct, so the next strike should be G.
        strike(Note.Pitch.C);
        strike(Note.Pitch.E);

        // Striking C instead resets the pointer and clears both blocks' textures.
        assertFalse(strike(Note.Pitch.C));
        assertEquals(0, sequence.getSequencePointer());
        assertEquals(0, texture(block(Note.Pitch.C)));
        assertEquals(0, texture(block(Note.Pitch.E)));
        // The mark for E, index 1, is cleared, while index 0, where the struck C stands in the
        // melody, stays marked.
        assertFalse(phone.staffNoteMarked(1));
        assertTrue(phone.staffNoteMarked(0));
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof StaffNoteEvent);
        // A single StaffNoteEvent removes that mark once 1001 ms have passed.
        events.get(0).update(1001);
        assertFalse(phone.staffNoteMarked(0));
    }

    @Test
    public void aRepeatedNoteBlinksUntilItsLastStrike() {
        // Mary Had a Little Lamb: E D C D E E E.
        start("songs");
        // E recurs later, so its block starts blinking.
        strike(Note.Pitch.E);
        assertEquals(1, loops());
        // D recurs too, so two loops run.
        strike(Note.Pitch.D);
        assertEquals(2, loops());
        strike(Note.Pitch.C);
        strike(Note.Pitch.D);
        // That was D's last strike, so its loop ends and its texture stays at 1.
        assertEquals(1, loops());
        assertEquals(1, texture(block(Note.Pitch.D)));
        strike(Note.Pitch.E);
        strike(Note.Pitch.E);
        // E is still to come once more, so its loop keeps running.
        assertEquals(1, loops());

        // The melody's final E completes it, ends the last loop and leaves the block lit.
        assertTrue(strike(Note.Pitch.E));
        assertEquals(0, loops());
        assertEquals(1, texture(block(Note.Pitch.E)));
    }

    @Test
    public void aWrongNoteEndsTheBlinking() {
        start("songs");
        strike(Note.Pitch.E);
        // C is wrong because D was expected.
        strike(Note.Pitch.C);
        assertEquals(0, loops());
        assertEquals(0, texture(block(Note.Pitch.E)));
        assertEquals(0, sequence.getSequencePointer());
    }
}

/*
 * Plays whole games through the Phone rule. options writes the settings where the game reads them,
 * startGame taps START GAME, and the waits let frames run. Tests then read game state, renderer
 * fields through Phone.field, and phone.printed(), a log of lines such as "sound note_c" and
 * "music bgsong". Strike and swipe helpers place marbles or walls from the block layout, and the
 * timing tests check that the game's clock follows real time even across a stalled frame.
 */
package com.sr.resounding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sr.resounding.data.IndexBuffer;
import com.sr.resounding.data.VertexBuffer;
import com.sr.resounding.mesh.NoteBlockMeshEx;
import com.sr.resounding.mesh.StaffNotesMeshEx;
import com.sr.resounding.mesh.WallMeshEx;
import com.sr.resounding.objects.Game;
import com.sr.resounding.objects.Marble;
import com.sr.resounding.objects.Note;
import com.sr.resounding.objects.NoteBlock;
import com.sr.resounding.objects.SceneObject;
import com.sr.resounding.objects.Text;
import com.sr.resounding.stubs.Phone;
import com.sr.resounding.util.Geometry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * A whole game as a player plays it on the phone stand-in: the options as preferences, START GAME,
 * drags and swipes, through the real renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own Phone and
     * starts at the main menu.
     */
    @Rule
    public final Phone phone = new Phone();

    /** The options as the options menu writes them. */
    private void options(String mode, String title, int marbles, long roundTime, boolean music) {
        // Mode 0 is MODE_PRIVATE. timer_enabled is derived from roundTime > 0, so -1 stores an
        // untimed round with round_time -1. commit writes synchronously, so the values are in
        // place before the next tap reads them.
        phone.activity().getSharedPreferences("RESOUNDING", 0).edit()
                .putString("game_mode", mode).putString("game_title", title).putInt("marble_count", marbles)
                .putBoolean("timer_enabled", roundTime > 0).putLong("round_time", roundTime)
                .putBoolean("bg_music", music).commit();
    }

    private void startGame() {
        // START GAME is the main menu's second button, at board x 0, z -72.
        phone.tap(phone.px(0), phone.py(-72));
    }

    private Game game() {
        return phone.game();
    }

    /**
     * Draws frames until done, for at most twice the ms of game time that what takes and 5 s more,
     * room for a slow stretch on a busy machine. Each wait is three frames of a 60 Hz display, so
     * the frames keep its pace and the game's clock keeps real time.
     */
    private void waitFor(String what, long ms, BooleanSupplier done) {
        // For example, ms 1000 gives a deadline 7000 ms from now.
        long end = System.currentTimeMillis() + 2 * ms + 5000;
        // The condition is checked before any wait, so if it already holds the method returns
        // without drawing a frame.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            // The deadline is tested only between waits, so a condition that turns true during the
            // last wait still passes.
            phone.waitMs(50);
        }
    }

    private void waitForState(Game.State state, long ms) {
        // Enum states are compared by identity, and game() is read again on every check.
        waitFor(state.name(), ms, () -> game().getState() == state);
    }

    /** One frame after ms of real time without any, as when the phone stalls. */
    private void lateFrame(long ms) throws InterruptedException {
        // Sleeping blocks the test thread, so no frame runs during the gap. The single frame after
        // it sees the whole gap at once.
        Thread.sleep(ms);
        phone.waitMs(1);
    }

    /** The round's count-in: a second's wait, then the melody, a metronome beat per note length. */
    private long countIn() {
        // Example: three notes of length 1 with a metronome of 500 give 1000 + 3 × 500 = 2500 ms.
        // Each product is truncated to a whole ms before it is added.
        long ms = 1000;
        for (Note note : game().getCurrentRound().getNotes()) {
            ms += (long) (note.getLength() * game().metronome);
        }
        return ms;
    }

    private Marble[] marbles() {
        // Phone.field reads a private field by name, with its type inferred from the return type.
        return Phone.field(phone.renderer(), "marbles");
    }

    private List<SceneObject> walls() {
        return Phone.field(phone.renderer(), "walls");
    }

    private NoteBlock block(int melodyIndex) {
        // The block is matched by pitch, and the first match is returned. In a melody that repeats
        // a pitch, both indices give the same block.
        for (NoteBlock block : game().getNoteSequence().getNoteBlocks()) {
            if (block.getNote().getPitch() == game().getCurrentRound().getNotes().get(melodyIndex).getPitch()) {
                return block;
            }
        }
        // An AssertionError makes the calling test fail with this message, not just stop with an
        // exception.
        throw new AssertionError("no block for note " + melodyIndex);
    }

    /** Where a marble's centre is when it touches the middle of the block. */
    private static Geometry.Point contact(NoteBlock block) {
        // getSideBase is the block's base point. The contact lies 18 units from it along the face
        // at height 4. Side faces sit at x ±68 and the front and back at z ∓113, so a LEFT block
        // with side base z 10 gives (68, 4, 28).
        Geometry.Point side = ((NoteBlockMeshEx) block.getMeshEx()).getSideBase();
        switch (block.getInnerFace()) {
            case RIGHT: return new Geometry.Point(-68, 4, side.z - 18);
            case LEFT: return new Geometry.Point(68, 4, side.z + 18);
            case FRONT: return new Geometry.Point(side.x + 18, 4, -113);
            default: return new Geometry.Point(side.x - 18, 4, 113);
        }
    }

    /** Sets the one marble just before the block, heading into it, and waits for the strike. */
    private void strike(int melodyIndex) {
        Geometry.Point at = contact(block(melodyIndex));
        // Only side contacts have |x| equal to 68, and the exact float comparison holds because
        // contact returns that literal.
        boolean side = Math.abs(at.x) == 68;
        // The heading is a unit vector along x for a side block and along z otherwise, signed
        // toward the block. For the contact (68, 4, 28) it is (1, 0, 0).
        Geometry.Vector heading = new Geometry.Vector(side ? Math.signum(at.x) : 0, 0, side ? 0 : Math.signum(at.z));
        Marble marble = marbles()[0];
        // The marble starts 3 units short of the contact, so at speed 1.5 it needs two steps to
        // reach it.
        marble.getOrientation().setPosition(new Geometry.Vector(at.x - heading.x * 3, 4, at.z - heading.z * 3));
        marble.getPhysics().setVelocity(Geometry.Vector.multiply(heading, 1.5f));
        // Only lines logged after this point count, so an earlier sound of the same note cannot
        // end the wait.
        int size = phone.printed().size();
        // The sound name is the pitch's enum name in lower case: Pitch.C gives "sound note_c".
        String sound = "sound note_" + game().getCurrentRound().getNotes().get(melodyIndex).getPitch().name().toLowerCase();
        waitFor(sound, 100, () -> phone.printed().subList(size, phone.printed().size()).contains(sound));
    }

    private int activeTexture(SceneObject object) {
        // The tests expect 1 while a block's note is sounding or just struck, and 0 once the
        // count-in is over.
        return Phone.field(object, "activeTexture");
    }

    private List<Text> shownTexts() {
        return Phone.field(phone.renderer(), "eventTextList");
    }

    private boolean shown(String textField) {
        // A Text counts as shown only when the renderer's field of that name is in its event text
        // list.
        return shownTexts().contains(Phone.<Text>field(phone.renderer(), textField));
    }

    @Test
    public void startGameBuildsTheBoardAndCountsTheMelodyIn() throws Exception {
        startGame();

        // With no options() call, this test expects the defaults to give three marbles and a
        // three-note melody sounding C, E and G.
        assertEquals(Game.State.ROUND_START, game().getState());
        assertEquals(3, game().getNoteSequence().getNoteBlocks().size());
        assertEquals(3, marbles().length);
        StaffNotesMeshEx staff = (StaffNotesMeshEx) ((SceneObject) Phone.field(phone.renderer(), "staffNotes")).getMeshEx();
        assertEquals(game().getCurrentRound().getNotes(), staff.getNotes());
        assertTrue(shown("gameModeText"));

        waitFor("the first note", 1000, () -> phone.printed().contains("sound note_c"));
        assertTrue(shown("roundStartText"));
        assertEquals(1, activeTexture(block(0)));
        assertTrue(phone.staffNoteMarked(0));
        // A late frame moves the count-in on by the time it took, not by that time for each step.
        lateFrame(300);
        // After a 300 ms gap, the third note must still be unsounded. A count-in that charged the
        // gap once per step would have jumped ahead.
        assertFalse(phone.printed().contains("sound note_g"));
        waitFor("the second note", 1000, () -> phone.printed().contains("sound note_e"));
        assertTrue(shown("readyText"));
        assertEquals(1, activeTexture(block(1)));
        assertTrue(phone.staffNoteMarked(1));
        waitFor("the third note", 1000, () -> phone.printed().contains("sound note_g"));
        assertTrue(shown("goText"));

        // countIn() is the time budget, so waitFor allows twice that plus 5 s.
        waitForState(Game.State.RUNNING, countIn());
        List<String> printed = phone.printed();
        // indexOf returns -1 for a missing line, so if the music never starts the assertion fails.
        assertTrue(printed.indexOf("music bgsong") > printed.indexOf("sound note_g"));
        // Once the round runs, the last note's block and its staff mark are back to unlit.
        assertEquals(0, activeTexture(block(2)));
        assertFalse(phone.staffNoteMarked(2));
    }

    @Test
    public void withoutMusicOrTimerTheRoundPlaysSilentAndUntimed() {
        // A round time of -1 switches the timer off, and false turns the music off.
        options("songs", "Songs", 1, -1, false);
        startGame();
        assertEquals(3, game().getNoteSequence().getNoteBlocks().size());
        assertEquals(1, marbles().length);

        waitForState(Game.State.RUNNING, countIn());
        // Half a second into the round, the game is still RUNNING and roundTime is still negative,
        // so nothing counts down.
        phone.waitMs(500);
        assertEquals(Game.State.RUNNING, game().getState());
        assertTrue(game().roundTime < 0);
        assertFalse(phone.printed().contains("music bgsong"));
    }

    @Test
    public void aDragDuringTheCountInTurnsTheMarblesAboutTheCentre() {
        startGame();
        Geometry.Vector[] positions = new Geometry.Vector[3];
        for (int i = 0; i < 3; i++) {
            // The position is copied with new Vector so the saved start stays fixed whatever
            // happens to the object getPosition returns.
            positions[i] = new Geometry.Vector(marbles()[i].getOrientation().getPosition());
        }

        // The drag is 60 px up the screen (y 300 to 240), which should turn the marbles 30 degrees
        // about +y, half a degree per pixel.
        phone.swipe(160, 300, 160, 240);

        Geometry.Vector up = new Geometry.Vector(0, 1, 0);
        for (int i = 0; i < 3; i++) {
            // rotateVector turns the start position 30 degrees about the up axis. The marble's y
            // is left unchecked.
            Geometry.Vector expected = Geometry.rotateVector(positions[i], 30, up);
            Geometry.Vector position = marbles()[i].getOrientation().getPosition();
            Geometry.Vector velocity = marbles()[i].getPhysics().getVelocity();
            assertEquals(expected.x, position.x, 0.01);
            assertEquals(expected.z, position.z, 0.01);
            // Each marble still heads straight out from the centre.
            assertEquals(expected.x / 4 * 1.5, velocity.x, 0.01);
            assertEquals(expected.z / 4 * 1.5, velocity.z, 0.01);
        }
    }

    @Test
    public void aSwipeDuringPlayDrawsAWallBetweenTheTouches() {
        options("major_triad", "Major Triads", 1, -1, false);
        startGame();
        waitForState(Game.State.RUNNING, countIn());

        // The swipe goes from board (-50, -60) to (-20, -90). The wall's ends must match these
        // within 0.1, so converting board to screen and back loses no more than that.
        phone.swipe(phone.px(-50), phone.py(-60), phone.px(-20), phone.py(-90));

        assertEquals(1, game().wallsUsed);
        assertEquals(1, walls().size());
        WallMeshEx wall = (WallMeshEx) walls().get(0).getMeshEx();
        assertEquals(-50, wall.getStart().x, 0.1);
        assertEquals(-60, wall.getStart().z, 0.1);
        assertEquals(-20, wall.getEnd().x, 0.1);
        assertEquals(-90, wall.getEnd().z, 0.1);
    }

    @Test
    public void marblesBounceOffEdgesWallsAndEachOther() {
        options("major_triad", "Major Triads", 2, -1, false);
        startGame();
        waitForState(Game.State.RUNNING, countIn());
        // Marble 0 heads down the board (+z) from z 4, marble 1 up it from z -4, both along x 0.
        phone.swipe(phone.px(-30), phone.py(60), phone.px(30), phone.py(60));

        // count is a one-element array because a lambda can capture only effectively final locals.
        // lastZ starts from each marble's current z velocity.
        float[] turns = new float[3];
        int[] count = new int[1];
        float[] lastZ = {marbles()[0].getPhysics().getVelocity().z, marbles()[1].getPhysics().getVelocity().z};
        waitFor("three turns", 2000, () -> {
            for (int i = 0; i < 2; i++) {
                Marble marble = marbles()[i];
                float z = marble.getPhysics().getVelocity().z;
                // A change in the sign of the z velocity marks a bounce. Math.signum(0) is 0, so a
                // marble that stops also counts. count[0] < 3 keeps the array within bounds.
                if (Math.signum(z) != Math.signum(lastZ[i]) && count[0] < 3) {
                    // Marble 1's z is negated so both marbles record a positive distance. A turn
                    // at the top edge, z -113, records 113.
                    turns[count[0]++] = marble.getOrientation().getPosition().z * (i == 0 ? 1 : -1);
                }
                lastZ[i] = z;
            }
            return count[0] == 3;
        });
        // Marble 0 turns at the wall's face (z 55.5), which then goes; marble 1 at the top edge
        // (z -113); then marble 0 at marble 1, halfway between, far from any edge. Each is seen a
        // wait's few steps of 1.5 units after it turns, more after a slow frame.
        assertEquals(55, turns[0], 12);
        assertTrue(walls().isEmpty());
        assertEquals(1, game().wallsUsed);
        assertEquals(113, turns[1], 12);
        assertTrue("turned at " + turns[2], turns[2] > -90 && turns[2] < 0);
    }

    @Test
    public void aMarbleAimedAtTheNextNoteStrikesItAndMovesTheMelodyOn() {
        options("major_triad", "Major Triads", 1, -1, false);
        startGame();
        Geometry.Point target = contact(block(0));
        // atan2(x, z) measures the angle from +z toward +x, the way marble 0 starts heading. The
        // rotation test shows a drag of -60 px turns 30 degrees, so a drag of -2 × heading aims
        // marble 0 at the target.
        double heading = Math.toDegrees(Math.atan2(target.x, target.z));
        float drag = (float) (-2 * heading);
        // A downward drag starts near the top and an upward one near the bottom, leaving room for
        // the drag. A heading of -45 degrees gives a drag of 90, from 40 to 130.
        float from = drag > 0 ? 40 : 430;
        phone.swipe(160, from, 160, from + drag);

        waitForState(Game.State.RUNNING, countIn());
        int size = phone.printed().size();
        // The sequence pointer moves from 0 to 1 when the first melody note is struck.
        waitFor("the melody to move on", 2000, () -> game().getNoteSequence().getSequencePointer() == 1);
        assertTrue(phone.printed().subList(size, phone.printed().size()).contains("sound note_c"));
        assertEquals(1, activeTexture(block(0)));
        assertTrue(phone.staffNoteMarked(0));
    }

    @Test
    public void theRoundTimerCountsDownAndEndsTheGameAtZero() throws Exception {
        options("major_triad", "Major Triads", 1, 3000, false);
        startGame();
        waitForState(Game.State.RUNNING, countIn());
        long start = System.currentTimeMillis();
        long left = game().roundTime;
        phone.waitMs(1000);
        // The rate is timer ms lost per real ms over about one second, which must be 1 within
        // 0.25.
        double rate = (left - game().roundTime) / (double) (System.currentTimeMillis() - start);
        assertEquals(1.0, rate, 0.25);
        // A late frame takes its time off the timer once, not once for each step it runs.
        left = game().roundTime;
        long before = System.currentTimeMillis();
        lateFrame(300);
        // A 300 ms stall must take the real time that passed off the timer, within 100 ms.
        assertEquals(System.currentTimeMillis() - before, left - game().roundTime, 100);

        waitForState(Game.State.ROUND_END, 3000);
        // From RUNNING to ROUND_END takes the set 3000 ms within 400, and the round iterator is
        // then exhausted.
        assertEquals(3000, System.currentTimeMillis() - start, 400);
        assertFalse(game().getRoundIt().hasNext());
    }

    @Test
    public void completingTheMelodyScoresTheRoundAndCountsInTheNext() {
        options("major_triad", "Major Triads", 1, -1, false);
        startGame();
        waitForState(Game.State.RUNNING, countIn());
        // The strikes go in melody order, and each waits for its own sound.
        strike(0);
        strike(1);
        strike(2);

        assertEquals(Game.State.ROUND_END, game().getState());
        assertTrue(game().getScore() > 0);
        // Every score text, both label and value, must be on screen.
        for (String text : new String[] {"timeScoreLabel", "timeScore", "wallScoreLabel", "wallScore",
                "rhythmScoreLabel", "rhythmScore"}) {
            assertTrue(text, shown(text));
        }
        int score = game().getScore();
        // Four seconds later the game still shows the score. The next round then has to begin
        // within the 5 s budget.
        phone.waitMs(4000);
        assertEquals(Game.State.ROUND_END, game().getState());

        waitForState(Game.State.ROUND_START, 5000);
        assertEquals(2, game().getRoundNumber());
        assertEquals("F Major", game().getCurrentRound().getName());
        // The score carries into round two unchanged, while the melody pointer, the blocks and
        // marble 0's position are reset for the new round.
        assertEquals(score, game().getScore());
        assertEquals(0, game().getNoteSequence().getSequencePointer());
        assertEquals(Note.Pitch.F, block(0).getNote().getPitch());
        assertEquals(0, marbles()[0].getOrientation().getPosition().z, 0.01);
        waitFor("the new melody", 1000, () -> phone.printed().contains("sound note_f"));
    }

    @Test
    public void afterTheLastRoundTheBestScoreIsSavedAndATouchReturnsToANewGame() {
        // A one-second timer with two of the three notes struck ends the game with a partial but
        // positive score.
        options("major_triad", "Major Triads", 1, 1000, false);
        startGame();
        waitForState(Game.State.RUNNING, countIn());
        strike(0);
        strike(1);

        waitForState(Game.State.HIGH_SCORE, 6000);
        int score = game().getScore();
        assertTrue(score > 0);
        // The best score is saved under the mode id followed by "_high_score".
        assertEquals(score, phone.activity().getSharedPreferences("RESOUNDING", 0).getInt("major_triad_high_score", 0));

        // A tap at board z 100 on the high-score screen returns to the main menu.
        phone.tap(phone.px(0), phone.py(100));
        assertEquals(Game.State.MAIN_MENU, game().getState());
        startGame();
        assertEquals(Game.State.ROUND_START, game().getState());
        assertEquals(1, game().getRoundNumber());
        assertEquals(0, game().getScore());
        // The new game starts at score 0 and round 1 but keeps the saved best, and no wall from
        // the last game remains.
        assertEquals(score, game().getHighScore());
        assertTrue(walls().isEmpty());
    }

    @Test
    public void pauseAndResumeStopAndRestartTheMusicOnlyWhileARoundRuns() {
        // At the main menu, pause and resume change nothing and log no music.
        phone.pause();
        phone.resume();
        assertEquals(Game.State.MAIN_MENU, game().getState());
        startGame();
        waitForState(Game.State.RUNNING, countIn());

        int size = phone.printed().size();
        long left = game().roundTime;
        phone.pause();
        phone.waitMs(1000);
        phone.resume();
        phone.waitMs(50);
        // During a running round, pause stops the background song and resume starts it again, in
        // that order.
        assertEquals(Arrays.asList("pause", "music stopped: bgsong", "resume", "music bgsong"),
                music(phone.printed().subList(size, phone.printed().size())));
        assertEquals(Game.State.RUNNING, game().getState());
        // Less than 500 ms of the one-second pause comes off the round timer, so paused time is
        // not counted.
        assertTrue("the pause was counted", left - game().roundTime < 500);

        // With music switched off mid-game, pause and resume log no music lines at all.
        game().getOptions().setPlayMusic(false);
        size = phone.printed().size();
        phone.pause();
        phone.resume();
        assertEquals(Arrays.asList("pause", "resume"), music(phone.printed().subList(size, phone.printed().size())));
    }

    private static List<String> music(List<String> printed) {
        // The helper keeps only the music lines and the exact "pause" and "resume" lines, in log
        // order.
        List<String> lines = new ArrayList<>();
        for (String line : printed) {
            if (line.startsWith("music") || line.equals("pause") || line.equals("resume")) {
                lines.add(line);
            }
        }
        return lines;
    }

    private Set<Integer> bufferIds() {
        List<SceneObject> objects = new ArrayList<>();
        for (String name : new String[] {"board", "boundary", "staff", "staffNotes", "scoreText", "timerText"}) {
            objects.add(Phone.field(phone.renderer(), name));
        }
        objects.addAll(Arrays.asList(marbles()));
        objects.addAll(game().getNoteSequence().getNoteBlocks());
        objects.addAll(walls());
        // A set merges repeated ids, so the result holds each vertex buffer id once.
        Set<Integer> ids = new HashSet<>();
        for (SceneObject object : objects) {
            ids.add(Phone.<VertexBuffer>field(object.getMeshEx(), "vertexBuffer").getBufferId());
        }
        return ids;
    }

    private void loseTheSurface() {
        // Runs the Phone's "surface-lost" action. After it, the tests expect every GL buffer to
        // have been made again.
        phone.run("surface-lost");
    }

    @Test
    public void whenTheSurfaceIsLostEveryGlObjectIsMadeAnewAndTheGameGoesOn() {
        // Taps OPTIONS at board z -18. Losing the surface there brings the game back to the main
        // menu.
        phone.tap(phone.px(0), phone.py(-18));
        loseTheSurface();
        assertEquals(Game.State.MAIN_MENU, game().getState());

        options("major_triad", "Major Triads", 1, -1, false);
        startGame();
        waitFor("the first note", 1000, () -> phone.printed().contains("sound note_c"));
        // A 60 px downward drag during the count-in turns the marbles. After the loss the round is
        // RUNNING with all blocks unlit, and marble 0 is again moving +z at 1.5, as it was before
        // the drag.
        phone.swipe(160, 100, 160, 160);
        loseTheSurface();
        assertEquals(Game.State.RUNNING, game().getState());
        for (NoteBlock block : game().getNoteSequence().getNoteBlocks()) {
            assertEquals(0, activeTexture(block));
        }
        assertFalse(phone.staffNoteMarked(0));
        assertEquals(1.5f, marbles()[0].getPhysics().getVelocity().z, 1e-4);

        phone.swipe(phone.px(20), phone.py(60), phone.px(60), phone.py(60));
        IndexBuffer wallIndices = Phone.field(walls().get(0).getMeshEx(), "indexBuffer");
        // The wall's index count must survive the loss, so the wall is rebuilt with the same
        // shape.
        int indices = wallIndices.getNumIndices();
        Set<Integer> before = bufferIds();
        loseTheSurface();
        assertEquals(Game.State.RUNNING, game().getState());
        assertEquals(1, walls().size());
        wallIndices = Phone.field(walls().get(0).getMeshEx(), "indexBuffer");
        assertEquals(indices, wallIndices.getNumIndices());
        Set<Integer> after = bufferIds();
        // retainAll leaves the ids found both before and after the loss, and the test expects
        // none.
        after.retainAll(before);
        assertTrue("kept " + after, after.isEmpty());

        strike(0);
        strike(1);
        strike(2);
        assertEquals(Game.State.ROUND_END, game().getState());
        // Losing the surface on the score screen moves straight to round two's count-in, still
        // without music.
        loseTheSurface();
        assertEquals(Game.State.ROUND_START, game().getState());
        assertEquals(2, game().getRoundNumber());
        assertFalse(phone.printed().contains("music bgsong"));
    }
}


/*
 * Checks rules kept inside GameBoardRenderer, with the Phone rule launching the app before each
 * case and quitting it after. Private methods are reached through call() and private fields
 * through Phone.field, so these cases depend on the exact names and parameter types declared
 * there. The cases cover four rules: the random placement of note blocks and cubes on the board's
 * boundary, the clipping of wall ends to the play area, the round score, and the timer and
 * end-of-game texts. Cases that press START GAME first write the preferences the game reads, then
 * tap the button.
 */
package com.sr.resounding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sr.resounding.mesh.NoteBlockMeshEx;
import com.sr.resounding.mesh.WallMeshEx;
import com.sr.resounding.objects.Cube;
import com.sr.resounding.objects.Game;
import com.sr.resounding.objects.Note;
import com.sr.resounding.objects.NoteBlock;
import com.sr.resounding.objects.Options;
import com.sr.resounding.objects.RoundConfig;
import com.sr.resounding.objects.SceneObject;
import com.sr.resounding.stubs.Phone;
import com.sr.resounding.util.Geometry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rules inside the renderer that the game's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererRulesTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * Looks the method up by name and its exact declared parameter types, so primitives must be
     * given as int.class and not Integer.class, or getDeclaredMethod throws. It then invokes the
     * method on the launched app's renderer.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameBoardRenderer.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(phone.renderer(), args);
    }

    /** The 18-unit boundary cells a piece covers, each named by its centre. */
    private static void cover(Set<String> cells, float fromX, float fromZ, float dx, float dz, int count) {
        // Cell i's centre lies half a step past its start. From 0 with a step of 18, a count of 2
        // names the cells "9,…" and "27,…".
        for (int i = 0; i < count; i++) {
            String cell = Math.round(fromX + dx * (i + 0.5f)) + "," + Math.round(fromZ + dz * (i + 0.5f));
            // Set.add returns false for a name already present, so any overlap between pieces
            // fails with that cell's name.
            assertTrue("covered twice: " + cell, cells.add(cell));
        }
    }

    @Test
    public void noteBlocksAreLaidOutAtRandomWithoutOverlapInEveryRoundOfEveryMode() throws Exception {
        // Maps each game mode to its list of rounds.
        Map<String, List<RoundConfig>> modes = Phone.field(phone.renderer(), "gameTypeConfigurations");
        // The declared parameter types of createBoundary, in order.
        Class<?>[] types = {int.class, int.class, List.class, Cube[].class, List.class};
        // The layout is random, so each round is laid out ten times to catch overlaps that only
        // some draws produce.
        for (int layout = 0; layout < 10; layout++) {
            for (List<RoundConfig> rounds : modes.values()) {
                for (RoundConfig round : rounds) {
                    // A pitch repeated in a melody gets one block, so duplicates are dropped using
                    // Note's equals.
                    List<Note> unique = new ArrayList<>();
                    for (Note note : round.getNotes()) {
                        if (!unique.contains(note)) {
                            unique.add(note);
                        }
                    }
                    List<NoteBlock> noteBlocks = new ArrayList<>();
                    // The boundary has 46 cells, and each block fills two of them. Three distinct
                    // notes therefore leave 46 - 6 = 40 cubes.
                    Cube[] cubes = new Cube[46 - 2 * unique.size()];
                    call("createBoundary", types, 15, 10, noteBlocks, cubes, unique);

                    // Exactly one block for each distinct note.
                    assertEquals(unique.size(), noteBlocks.size());
                    Set<String> cells = new HashSet<>();
                    for (Cube cube : cubes) {
                        // Every cube slot must be filled.
                        assertNotNull(cube);
                        Geometry.Point p = cube.getPosition();
                        // Each cube type places its position at a cell corner, and the offset
                        // turns that into the centre of the one cell it fills. A LEFT_SIDE cube at
                        // (-81, 0) names the cell "-72,-9".
                        switch (cube.getCubeType()) {
                            case BOTTOM_LEFT: case LEFT_SIDE: cover(cells, p.x + 9, p.z, 0, -18, 1); break;
                            case TOP_LEFT: case TOP_ROW: cover(cells, p.x, p.z + 9, 18, 0, 1); break;
                            case TOP_RIGHT: case RIGHT_SIDE: cover(cells, p.x - 9, p.z, 0, 18, 1); break;
                            default: cover(cells, p.x, p.z - 9, -18, 0, 1); break;
                        }
                    }
                    // A block covers two cells in a row along its edge, running in a direction set
                    // by its inner face. A RIGHT face with side base (-63, 36) names "-72,27" and
                    // "-72,9".
                    for (NoteBlock block : noteBlocks) {
                        Geometry.Point side = ((NoteBlockMeshEx) block.getMeshEx()).getSideBase();
                        switch (block.getInnerFace()) {
                            case RIGHT: cover(cells, side.x - 9, side.z, 0, -18, 2); break;
                            case FRONT: cover(cells, side.x, side.z - 9, 18, 0, 2); break;
                            case LEFT: cover(cells, side.x + 9, side.z, 0, 18, 2); break;
                            default: cover(cells, side.x, side.z + 9, -18, 0, 2); break;
                        }
                    }
                    // 46 distinct cells, each added once, means the cubes and blocks tile the
                    // whole boundary with no gap.
                    assertEquals(46, cells.size());
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the game reads these settings when the tap presses START
     * GAME at board point (0, -72). A roundTime of zero or less turns the timer off.
     */
    private void startGame(long roundTime) {
        phone.activity().getSharedPreferences("RESOUNDING", 0).edit().putInt("marble_count", 1)
                .putBoolean("timer_enabled", roundTime > 0).putLong("round_time", roundTime)
                .putBoolean("bg_music", false).commit();
        // px and py turn board coordinates into screen pixels.
        phone.tap(phone.px(0), phone.py(-72));
    }

    /**
     * Takes board coordinates, not pixels.
     */
    private void swipe(float x1, float z1, float x2, float z2) {
        phone.swipe(phone.px(x1), phone.py(z1), phone.px(x2), phone.py(z2));
    }

    /**
     * Compares both ends of a wall on the board's x and z axes, to within 0.1.
     */
    private static void assertWall(float x1, float z1, float x2, float z2, SceneObject wall) {
        WallMeshEx mesh = (WallMeshEx) wall.getMeshEx();
        assertEquals(x1, mesh.getStart().x, 0.1);
        assertEquals(z1, mesh.getStart().z, 0.1);
        assertEquals(x2, mesh.getEnd().x, 0.1);
        assertEquals(z2, mesh.getEnd().z, 0.1);
    }

    /**
     * The play area reaches x ±72 and z ±117. An end beyond it slides back along the swipe's line
     * until it meets the edge.
     */
    @Test
    public void aWallEndOutsideThePlayAreaIsPulledAlongTheSwipeOntoTheEdge() {
        // A negative time disables the round timer, so the round cannot end while the swipes are
        // made.
        startGame(-1);
        // The swipes wait until the round is RUNNING, polling with 50 ms of frames between checks.
        while (phone.game().getState() != Game.State.RUNNING) {
            phone.waitMs(50);
        }
        // The marble runs along x 0 down the board first, so these walls stay clear of it.
        swipe(-85, -60, 85, -30);
        // The end x of 100 is clipped to 72. That point lies t = 32/60 of the way along the swipe,
        // so z = -60 + 30 × 32/60 = -44.
        swipe(40, -60, 100, -30);
        // The end z of 150 is clipped to 117. That point lies t = 27/60 of the way along, so x =
        // -40 + 10 × 27/60 = -35.5.
        swipe(-40, 90, -30, 150);
        // Here the start is the end that gets pulled in: x = -72 lies t = 28/60 along, so z = 30 +
        // 30 × 28/60 = 44.
        swipe(-100, 30, -40, 60);
        // The start z of -140 is clipped to -117. That point lies t = 23/40 along, so x = 30 + 10
        // × 23/40 = 35.75.
        swipe(30, -140, 40, -100);
        // Both ends lie beyond z = -117, so the whole swipe is outside the play area. It adds
        // neither a wall nor a count, which is why five walls are expected, not six.
        swipe(-85, -130, 85, -125);

        // Walls are kept in the order they were drawn.
        List<SceneObject> walls = Phone.field(phone.renderer(), "walls");
        assertEquals(5, phone.game().wallsUsed);
        assertEquals(5, walls.size());
        assertWall(-72, -57.7f, 72, -32.3f, walls.get(0));
        assertWall(40, -60, 72, -44, walls.get(1));
        assertWall(-40, 90, -35.5f, 117, walls.get(2));
        assertWall(-72, 44, -40, 60, walls.get(3));
        assertWall(35.75f, -117, 40, -100, walls.get(4));
    }

    @Test
    public void theRoundScoreIsTimeBonusLessFiftyAWallPlusRhythm() throws Exception {
        // A 3:00 round with the timer on.
        startGame(180000);
        Game game = phone.game();
        Options options = game.getOptions();
        // endRound takes no arguments.
        Class<?>[] none = {};

        // Half of a 3:00 round left gives half of 10000; four walls cost 200; with tolerances of
        // 2000 ms, gaps of 1000 and 3000 ms each score half of 10000 for the three notes' 30000.
        game.roundTime = 90000;
        game.wallsUsed = 4;
        game.noteDeltas = new long[] {1000, 3000};
        call("endRound", none);
        // 5000 - 200 + 15000 = 19800.
        assertEquals(5000 - 200 + 15000, game.getScore());

        // Each row holds the round-time option, the time left and the expected gain. Both rows
        // leave half the round, have no walls and use the same gaps, yet they gain 7500 and 10000.
        // The score therefore depends on the round length set, not only on the fraction left.
        long[][] timers = {{120000, 60000, 7500}, {60000, 30000, 10000}};
        for (long[] timer : timers) {
            // The score accumulates across rounds, so each case checks the difference.
            int before = game.getScore();
            options.setRoundTime(timer[0]);
            game.roundTime = timer[1];
            game.wallsUsed = 0;
            game.noteDeltas = new long[] {0, 4000};
            call("endRound", none);
            assertEquals(timer[2], game.getScore() - before);
        }

        int before = game.getScore();
        // With the timer off no time bonus is added. Two walls cost 100, and gaps of 2000 and 0 ms
        // still earn 15000.
        options.setTimerEnabled(false);
        game.wallsUsed = 2;
        game.noteDeltas = new long[] {2000, 0};
        call("endRound", none);
        assertEquals(-100 + 15000, game.getScore() - before);
    }

    @Test
    public void theTimerShowsMinutesAndSecondsLeft() {
        // Formats as zero-padded minutes and seconds. 59999 ms shows 00:59, so part seconds are
        // dropped, not rounded up.
        assertEquals("03:00", phone.renderer().getTimerString(180000));
        assertEquals("02:05", phone.renderer().getTimerString(125000));
        assertEquals("00:59", phone.renderer().getTimerString(59999));
    }

    @Test
    public void theEndCommentFollowsTheScoreAgainstTheOldBest() throws Exception {
        // getCommentText takes the score, then the old best.
        Class<?>[] types = {int.class, int.class};
        // Each row gives the score, the old best and the expected text, running from far above the
        // best to far below. A zero best with a positive score earns the top text, and 0 against 0
        // the bottom. The texts are compared exactly, double spaces included.
        String[][] comments = {{"300", "100", "WUT  UP  DOE"}, {"160", "100", "RESPECTABLE"},
                {"110", "100", "I LIKE YOU"}, {"80", "100", "AYYYY  LMAO"}, {"60", "100", "STEP  IT  UP"},
                {"40", "100", "#REKT"}, {"10", "0", "WUT  UP  DOE"}, {"0", "0", "#REKT"}};
        for (String[] comment : comments) {
            assertEquals(comment[2], call("getCommentText", types,
                    Integer.parseInt(comment[0]), Integer.parseInt(comment[1])));
        }
    }
}


/*
 * Exercises Game by itself, with no Android app running. It starts a game from given rounds, steps
 * through them with nextRound, which must reset every per-round counter, ends a game early, and
 * keeps the score from going negative.
 */
package com.sr.resounding.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * A game's rounds, per-round counters and score.
 */
public class GameRoundsTest {
    /**
     * Gives the round's notes distinct pitches taken in order from Note.Pitch, each of length 1.
     * The name is passed as both of RoundConfig's first two arguments.
     */
    private static RoundConfig round(String name, int notes) {
        Note[] melody = new Note[notes];
        for (int i = 0; i < notes; i++) {
            melody[i] = new Note(null, Note.Pitch.values()[i], 1);
        }
        return new RoundConfig(name, name, Arrays.asList(melody));
    }

    /**
     * The options set a 60000 ms round time, which each new round restores.
     */
    private static Game start(List<RoundConfig> rounds) {
        Options options = new Options();
        options.setRoundTime(60000);
        Game game = new Game(Game.State.MAIN_MENU);
        game.start("Songs", rounds, 1000, options);
        return game;
    }

    @Test
    public void roundsFollowEachOtherWithFreshCountersUntilNoneIsLeft() {
        List<RoundConfig> rounds = Arrays.asList(round("one", 3), round("two", 5));
        Game game = start(rounds);
        assertSame(rounds.get(0), game.getCurrentRound());
        assertEquals(1, game.getRoundNumber());
        // One gap is kept per pair of neighbouring notes: 3 notes give 2, and the 5-note round
        // gives 4.
        assertEquals(2, game.noteDeltas.length);

        // Non-zero values are set so the next round's reset can be seen.
        game.roundTime = 10;
        game.wallsUsed = 3;
        game.noteDelta = 400;
        assertSame(rounds.get(1), game.nextRound());
        assertEquals(2, game.getRoundNumber());
        assertEquals(60000, game.roundTime);
        assertEquals(0, game.wallsUsed);
        assertEquals(0, game.noteDelta);
        assertEquals(4, game.noteDeltas.length);

        // Stepping past the last round returns null and clears the current round.
        assertNull(game.nextRound());
        assertNull(game.getCurrentRound());
    }

    @Test
    public void endingTheGameLeavesNoNextRound() {
        Game game = start(Arrays.asList(round("one", 3), round("two", 3), round("three", 3)));
        // After end(), no round follows even though two are left.
        game.end();
        assertNull(game.nextRound());
    }

    @Test
    public void theScoreNeverDropsBelowZero() {
        Game game = start(Arrays.asList(round("one", 3)));
        // 30 - 50 clamps to 0, not -20, so the following 120 lands at exactly 120.
        game.addScore(30);
        game.addScore(-50);
        assertEquals(0, game.getScore());
        game.addScore(120);
        assertEquals(120, game.getScore());
    }
}

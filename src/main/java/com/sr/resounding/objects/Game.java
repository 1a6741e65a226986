/*
 * Keeps the state of a play session: the current screen or phase, the running score and an
 * iterator over the configured rounds. start resets the counters and takes the first round;
 * nextRound moves to the next one, resetting per-round time, wall and note counters while the
 * score carries over, and returns null once the rounds run out. end exhausts the iterator so that
 * the next nextRound call yields null.
 */
package com.sr.resounding.objects;

import java.util.List;
import java.util.ListIterator;

public class Game {

    /**
     * The most a round's rhythm score gives per note.
     */
    public static final int NOTE_RHYTHM_SCORE = 10000;

    public static final String GAME_MODE_DEFAULT = "major_triad";

    public static final String GAME_TITLE_DEFAULT = "Major Triads";

    public static final int NUMBER_OF_MARBLES_DEFAULT = 3;

    public static final boolean TIMER_ENABLED_DEFAULT = true;

    public static final boolean PLAY_MUSIC_DEFAULT = true;

    public static final long ROUND_TIME_DEFAULT = 180000;

    public static final int WALL_PENALTY = 50;

    public enum State {
        MAIN_MENU,
        ROUND_INIT,
        ROUND_START,
        ROUND_END,
        RUNNING,
        HIGH_SCORE,
        OPTIONS,
        OPTIONS_GAME_MODE,
        OPTIONS_MARBLE_COUNT,
        OPTIONS_GAME_TIMER,
        OPTIONS_BG_MUSIC
    }

    private String id;

    private State state;

    private String gameMode;

    private int score;

    private int roundNumber;

    private RoundConfig currentRound;

    private List<RoundConfig> rounds;

    /**
     * Shared by nextRound and end; replacing it through setRoundIt changes which rounds both of
     * them see.
     */
    private ListIterator<RoundConfig> roundIt;

    public long metronome;

    public long roundTime;

    public long noteDelta;

    public long[] noteDeltas;

    public int wallsUsed;

    private NoteSequence noteSequence;

    private Options options;

    private int highScore;

    public Game(State state) {
        this.state = state;
    }

    /**
     * Requires a non-empty rounds list and non-null options: the first next() throws on an empty
     * list, and the round time is read from options.
     */
    public void start(String gameMode, List<RoundConfig> rounds, long metronome, Options options) {
        this.gameMode = gameMode;
        this.rounds = rounds;
        this.metronome = metronome;
        this.wallsUsed = 0;
        this.noteDelta = 0;
        score = 0;
        roundNumber = 1;
        this.options = options;
        roundTime = this.options.getRoundTime();
        roundIt = rounds.listIterator();
        currentRound = roundIt.next();
        // One slot fewer than the round's notes, for example 4 notes give 3 slots; a round with no
        // notes gives a negative length and throws.
        noteDeltas = new long[(currentRound.getNotes().size() - 1)];
    }

    /**
     * Only the iterator is advanced; the current round, score and state are left as they are.
     */
    public void end() {
        while (roundIt.hasNext()) {
            roundIt.next();
        }
    }

    /**
     * roundNumber rises only when another round exists; once the rounds are used up, currentRound
     * becomes null and stays null on later calls.
     */
    public RoundConfig nextRound() {
        if (roundIt.hasNext()) {
            currentRound = roundIt.next();
            roundTime = options.getRoundTime();
            wallsUsed = 0;
            noteDelta = 0;
            roundNumber++;

            noteDeltas = new long[(currentRound.getNotes().size() - 1)];
        }
        else {
            currentRound = null;
        }

        return currentRound;
    }

    /**
     * The total is clamped at zero: a score of 30 plus -50 gives 0, not -20. setScore bypasses
     * this clamp.
     */
    public void addScore(int score) {
        this.score = Math.max((this.score + score), 0);
    }

    public String getGameMode() {
        return gameMode;
    }

    public void setGameMode(String gameMode) {
        this.gameMode = gameMode;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    public void setRoundNumber(int roundNumber) {
        this.roundNumber = roundNumber;
    }

    public RoundConfig getCurrentRound() {
        return currentRound;
    }

    public void setCurrentRound(RoundConfig currentRound) {
        this.currentRound = currentRound;
    }

    public List<RoundConfig> getRounds() {
        return rounds;
    }

    public void setRounds(List<RoundConfig> rounds) {
        this.rounds = rounds;
    }

    public ListIterator<RoundConfig> getRoundIt() {
        return roundIt;
    }

    public void setRoundIt(ListIterator<RoundConfig> roundIt) {
        this.roundIt = roundIt;
    }

    public NoteSequence getNoteSequence() {
        return noteSequence;
    }

    public void setNoteSequence(NoteSequence noteSequence) {
        this.noteSequence = noteSequence;
    }

    public int getHighScore() {
        return highScore;
    }

    public void setHighScore(int highScore) {
        this.highScore = highScore;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Options getOptions() {
        return options;
    }
}

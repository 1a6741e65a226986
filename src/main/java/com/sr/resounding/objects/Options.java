/*
 * Plain settings holder for game mode, title, marble count, background music, round timer and
 * round length, with no checks on any value.
 */
package com.sr.resounding.objects;

public class Options {

    private String gameMode;
    private String gameTitle;
    private int marbleCount;
    private boolean playMusic;
    private boolean timerEnabled;
    private long roundTime;

    public String getGameMode() {
        return gameMode;
    }

    public void setGameMode(String gameMode) {
        this.gameMode = gameMode;
    }

    public String getGameTitle() {
        return gameTitle;
    }

    public void setGameTitle(String gameTitle) {
        this.gameTitle = gameTitle;
    }

    public int getMarbleCount() {
        return marbleCount;
    }

    public void setMarbleCount(int marbleCount) {
        this.marbleCount = marbleCount;
    }

    /**
     * playBGMusic and isPlayMusic both read the same playMusic flag.
     */
    public boolean playBGMusic() {
        return playMusic;
    }

    public void setPlayMusic(boolean playMusic) {
        this.playMusic = playMusic;
    }

    /**
     * hasRoundTimer and isTimerEnabled likewise both return timerEnabled.
     */
    public boolean hasRoundTimer() {
        return timerEnabled;
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    public boolean isPlayMusic() {
        return playMusic;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public long getRoundTime() {
        return roundTime;
    }

    public void setRoundTime(long roundTime) {
        this.roundTime = roundTime;
    }
}

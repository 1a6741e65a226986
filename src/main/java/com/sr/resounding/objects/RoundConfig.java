package com.sr.resounding.objects;

import java.util.List;

/**
 * One round of a game mode: its name and the melody the player has to strike.
 */
public class RoundConfig {
    private final String id;
    private final String name;
    private final List<Note> notes;

    public RoundConfig(String id, String name, List<Note> notes) {
        this.id = id;
        this.name = name;
        this.notes = notes;
    }

    public String getName() {
        return name;
    }

    public List<Note> getNotes() {
        return notes;
    }
}

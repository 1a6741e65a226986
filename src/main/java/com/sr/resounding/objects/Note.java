/*
 * A musical note made of a Sound, a Pitch, a length and an octave. Equality and hashing look only
 * at the pitch.
 */
package com.sr.resounding.objects;

public class Note {

    public enum Pitch {
        A,
        AS,
        A2,
        A2S,
        B,
        BS,
        B2,
        BS2,
        C,
        CS,
        C2,
        C2S,
        D,
        DS,
        D2,
        D2S,
        E,
        E2,
        F,
        FS,
        F2,
        F2S,
        G,
        GS,
        G2,
        G2S
    }

    private Sound note;
    private Pitch pitch;
    private float length;
    private int octave;

    public Note() {}

    /**
     * The octave starts at 1 here, while the no-argument constructor leaves it at 0 and the pitch
     * and sound null.
     */
    public Note(Sound note, Pitch pitch, float length) {
        this.note = note;
        this.pitch = pitch;
        this.length = length;
        this.octave = 1;
    }

    public Sound getNote() {
        return note;
    }

    public void setNote(Sound note) {
        this.note = note;
    }

    public float getLength() {
        return length;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public Pitch getPitch() {
        return pitch;
    }

    public void setPitch(Pitch pitch) {
        this.pitch = pitch;
    }

    public int getOctave() {
        return octave;
    }

    public void setOctave(int octave) {
        this.octave = octave;
    }

    /**
     * Octave, length and sound are ignored, so two notes of the same pitch in different octaves
     * are equal and collapse to one entry in a hash set.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        Note note = (Note)o;

        return pitch == note.pitch;
    }

    /**
     * Throws NullPointerException when pitch is null, as it is after the no-argument constructor.
     */
    @Override
    public int hashCode() {
        return pitch.hashCode();
    }
}

/*
 * Builds the sound, two block textures and two offsets for one pitch from string settings and
 * resource names. The constructor resolves the names to raw and drawable resource ids in the app's
 * package and parses the offsets. It keeps the two image names so updateBlockTextures can load the
 * same pair again.
 */
package com.sr.resounding.objects;

import android.content.Context;
import android.media.SoundPool;
import android.opengl.GLES30;

import com.sr.resounding.graphics.Texture;

public class NoteConfig {

    private Note.Pitch pitch;

    private Sound note;

    private Texture[] blockTextures;

    private String blockImage0, blockImage1;

    private float texOffset;

    private float staffOffset;

    public NoteConfig(Context context, SoundPool pool, String pitch, String resName, String img0, String img1, String offset, String stOffset) {
        // valueOf throws IllegalArgumentException unless the string exactly matches the name of a
        // Pitch constant.
        this.pitch = Note.Pitch.valueOf(pitch);
        // getIdentifier returns 0 when no raw resource has this name.
        note = new Sound(context, pool, context.getResources().getIdentifier(resName, "raw", context.getPackageName()), 0);
        blockImage0 = img0;
        blockImage1 = img1;
        // Both textures clamp to edge in both directions; index 0 comes from img0 and index 1 from
        // img1.
        blockTextures = new Texture[] {
                new Texture(context, context.getResources().getIdentifier(img0, "drawable", context.getPackageName()), GLES30.GL_CLAMP_TO_EDGE, GLES30.GL_CLAMP_TO_EDGE, 0),
                new Texture(context, context.getResources().getIdentifier(img1, "drawable", context.getPackageName()), GLES30.GL_CLAMP_TO_EDGE, GLES30.GL_CLAMP_TO_EDGE, 0)
        };

        // parseFloat throws NumberFormatException on text that is not a number and
        // NullPointerException on null, so construction fails.
        texOffset = Float.parseFloat(offset);
        staffOffset = Float.parseFloat(stOffset);
    }

    public  Note.Pitch getPitch() {
        return pitch;
    }

    public void setPitch(Note.Pitch pitch) {
        this.pitch = pitch;
    }

    public float getTexOffset() {
        return texOffset;
    }

    public void setTexOffset(float texOffset) {
        this.texOffset = texOffset;
    }

    public float getStaffOffset() {
        return staffOffset;
    }

    public void setStaffOffset(float staffOffset) {
        this.staffOffset = staffOffset;
    }

    public Sound getNote() {
        return note;
    }

    public void setNote(Sound note) {
        this.note = note;
    }

    public Texture[] getBlockTextures() {
        return blockTextures;
    }

    /**
     * The stored image names are not changed, so a later updateBlockTextures replaces these
     * textures with ones built from the constructor's images.
     */
    public void setBlockTextures(Texture[] blockTextures) {
        this.blockTextures = blockTextures;
    }

    public void updateBlockTextures(Context context) {
        blockTextures = new Texture[] {
                new Texture(context, context.getResources().getIdentifier(blockImage0, "drawable", context.getPackageName()), GLES30.GL_CLAMP_TO_EDGE, GLES30.GL_CLAMP_TO_EDGE, 0),
                new Texture(context, context.getResources().getIdentifier(blockImage1, "drawable", context.getPackageName()), GLES30.GL_CLAMP_TO_EDGE, GLES30.GL_CLAMP_TO_EDGE, 0)
        };
    }
}

/*
 * Holds glyph settings keyed by character code, the atlas texture they share, and the atlas size.
 * getCharacters turns a word into the glyph entries found for it, in order.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.graphics.Texture;
import com.sr.resounding.objects.CharacterConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CharacterSet {
    float totalWidth, totalHeight;
    /**
     * Stays null after the no-argument constructor, so getCharacters(String) throws
     * NullPointerException until it is set.
     */
    HashMap<Integer, CharacterConfig> characters;
    private Texture textureAtlas;

    public CharacterSet() {
    }

    public CharacterSet(float totalWidth, float totalHeight, HashMap<Integer, CharacterConfig> characters, Texture texture) {
        this.totalWidth = totalWidth;
        this.totalHeight = totalHeight;
        this.characters = characters;
        this.textureAtlas = texture;
    }

    public List<CharacterConfig> getCharacters(String word) {
        List<CharacterConfig> charConfigs = new ArrayList<>();
        // Uses the platform default charset; bytes are signed, so a byte above 127 becomes a
        // negative key. In an ASCII-compatible charset, "Hi" looks up 72 and 105.
        for (byte b : word.getBytes()) {
            // Bytes with no glyph are dropped, so the result can be shorter than the word.
            if (characters.containsKey(Integer.valueOf(b))) {
                charConfigs.add(characters.get(Integer.valueOf(b)));
            }
        }
        return charConfigs;
    }

    public float getTotalWidth() {
        return totalWidth;
    }

    public void setTotalWidth(float totalWidth) {
        this.totalWidth = totalWidth;
    }

    public float getTotalHeight() {
        return totalHeight;
    }

    public void setTotalHeight(float totalHeight) {
        this.totalHeight = totalHeight;
    }

    public HashMap<Integer, CharacterConfig> getCharacters() {
        return characters;
    }

    public void setCharacters(HashMap<Integer, CharacterConfig> characters) {
        this.characters = characters;
    }

    public Texture getTextureAtlas() {
        return textureAtlas;
    }

    public void setTextureAtlas(Texture textureAtlas) {
        this.textureAtlas = textureAtlas;
    }
}

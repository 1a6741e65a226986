/*
 * Holds one glyph's rectangle in the atlas and its placement values, all fixed at construction.
 * Only the rectangle has getters: x, y, width and height.
 */
package com.sr.resounding.objects;

/**
 * One glyph of a font atlas, in atlas pixels, as the font descriptor lists it.
 */
public class CharacterConfig {
    private final int id;
    private final float x, y, width, height, xOffset, yOffset, xAdvance;

    /**
     * Arguments follow the field order: id, then the atlas rectangle, then the two offsets and the
     * advance.
     */
    public CharacterConfig(int id, float x, float y, float width, float height, float xOffset,
                           float yOffset, float xAdvance) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.xAdvance = xAdvance;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}

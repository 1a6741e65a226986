/*
 * Shared numeric settings: byte sizes for packing vertex and index data, a debug switch, and
 * board, tile, boundary, marble and staff sizes, some derived from others.
 */
package com.sr.resounding;

public class Constants {
    public static final int BYTES_PER_FLOAT = 4;
    public static final int BYTES_PER_SHORT = 2;

    public static final boolean DEBUG = false;

    public static final float BOARD_WIDTH = 180;
    public static final float BOARD_HEIGHT = 270;
    public static final float BOARD_TILE_SIZE = 90;

    /**
     * With a tile size of 90 this is 18.
     */
    public static final float BOUNDARY_SIZE = BOARD_TILE_SIZE / 5;
    public static final float MARBLE_RADIUS = 4;
    public static final float STAFF_SIZE = MARBLE_RADIUS * 4.5f;
}

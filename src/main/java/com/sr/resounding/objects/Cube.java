/*
 * Describes a cube by its type and a grid position, with a shared table giving the three faces
 * each type uses. The constructor reads the face count from that table, capped at six.
 */
package com.sr.resounding.objects;

import com.sr.resounding.util.Geometry.Point;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class Cube {

    private static final int MAX_FACES = 6;

    /**
     * Every CubeType has an entry, and each entry lists three faces with TOP in the middle; BOTTOM
     * appears in none. The map is public and mutable, so changing an entry alters the face count
     * of cubes built afterwards.
     */
    public static final Map<CubeType, CubeFace[]> cubeTypes = new HashMap<>();

    static {
        cubeTypes.put(CubeType.BOTTOM_LEFT, new CubeFace[] { CubeFace.FRONT, CubeFace.TOP, CubeFace.LEFT });
        cubeTypes.put(CubeType.TOP_LEFT, new CubeFace[] { CubeFace.LEFT, CubeFace.TOP, CubeFace.BACK });
        cubeTypes.put(CubeType.TOP_RIGHT, new CubeFace[] { CubeFace.BACK, CubeFace.TOP, CubeFace.RIGHT });
        cubeTypes.put(CubeType.BOTTOM_RIGHT, new CubeFace[] { CubeFace.RIGHT, CubeFace.TOP, CubeFace.FRONT });
        cubeTypes.put(CubeType.TOP_ROW, new CubeFace[] { CubeFace.BACK, CubeFace.TOP, CubeFace.FRONT });
        cubeTypes.put(CubeType.BOTTOM_ROW, new CubeFace[] { CubeFace.FRONT, CubeFace.TOP, CubeFace.BACK });
        cubeTypes.put(CubeType.LEFT_SIDE, new CubeFace[] { CubeFace.LEFT, CubeFace.TOP, CubeFace.RIGHT });
        cubeTypes.put(CubeType.RIGHT_SIDE, new CubeFace[] { CubeFace.RIGHT, CubeFace.TOP, CubeFace.LEFT });
    }

    public enum CubeType {
        BOTTOM_RIGHT,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        TOP_ROW,
        BOTTOM_ROW,
        RIGHT_SIDE,
        LEFT_SIDE
    }

    public enum CubeFace {
        FRONT,
        BACK,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    private CubeType cubeType;
    private int numFaces;
    private Point position;

    public Cube(CubeType cubeType, Point position) {
        this.cubeType = cubeType;
        // Each table entry holds three faces, so this is 3; a null cubeType makes get return null
        // and the length lookup throw.
        this.numFaces = Math.min(cubeTypes.get(cubeType).length, MAX_FACES);
        this.position = position;
    }

    public int getNumFaces() {
        return numFaces;
    }

    public CubeType getCubeType() {
        return cubeType;
    }

    public Point getPosition() {
        return position;
    }
}

/*
 * Writes vertex attributes into a flat float array at a given offset and returns the offset just
 * past them, so calls can be chained to fill a buffer one vertex at a time. getNormal gives the
 * axis-aligned unit normal of each cube face, to pair with the position-texture-normal layout.
 */
package com.sr.resounding.util;

import com.sr.resounding.objects.Cube;

public class MeshUtil 
{
    /**
     * Layout is position x, y, z, then texture u, v, then normal x, y, z, which is eight floats,
     * so offset 0 returns 8.
     */
    public static int addPTNVertex(float[] dest, Geometry.Point point, float u, float v, Geometry.Vector normal, int offset)
    {
        dest[offset++] = point.x;
        dest[offset++] = point.y;
        dest[offset++] = point.z;
        dest[offset++] = u;
        dest[offset++] = v;
        dest[offset++] = normal.x;
        dest[offset++] = normal.y;
        dest[offset++] = normal.z;

        return offset;
    }

    public static Geometry.Vector getNormal(Cube.CubeFace cubeFace)
    {
        Geometry.Vector normal = null;
        
        switch (cubeFace)
        {
            case LEFT: normal = new Geometry.Vector(-1.0f, 0.0f, 0.0f); break;
            case RIGHT: normal = new Geometry.Vector(1.0f, 0.0f, 0.0f); break;
            case FRONT: normal = new Geometry.Vector(0.0f, 0.0f, 1.0f); break;
            case BACK: normal = new Geometry.Vector(0.0f, 0.0f, -1.0f); break;
            case TOP: normal = new Geometry.Vector(0.0f, 1.0f, 0.0f); break;
            case BOTTOM: normal = new Geometry.Vector(0.0f, -1.0f, 0.0f); break;
        }
        
        return normal;
    }

    /**
     * Writes six floats: position, u, v and a zero in the last slot, so offset 6 returns 12.
     */
    public static int addNoteVertex(float[] dest, Geometry.Point point, float u, float v, int offset)
    {
        dest[offset++] = point.x;
        dest[offset++] = point.y;
        dest[offset++] = point.z;
        dest[offset++] = u;
        dest[offset++] = v;
        dest[offset++] = 0.0f; // NOTE: Not ever sure if we'll need to use the normal
        return offset;
    }

    /**
     * Writes five floats with no normal; offset 10 returns 15.
     */
    public static int addPTVertex(float[] dest, Geometry.Point point, float u, float v, int offset)
    {
        dest[offset++] = point.x;
        dest[offset++] = point.y;
        dest[offset++] = point.z;
        dest[offset++] = u;
        dest[offset++] = v;

        return offset;
    }
}

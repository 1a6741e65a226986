/*
 * Checks the Geometry helpers: a ray meeting a plane, a point's distance from a line, reflecting a
 * vector in place, rotating one, the 2D cross product used to find where two segments cross, and
 * Point.translate returning a new point. Expected values are worked by hand and compared to within
 * EPSILON.
 */
package com.sr.resounding.util;

import static org.junit.Assert.assertEquals;

import com.sr.resounding.util.Geometry.Plane;
import com.sr.resounding.util.Geometry.Point;
import com.sr.resounding.util.Geometry.Ray;
import com.sr.resounding.util.Geometry.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The geometry that touches, walls, bounces and aiming rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {
    /**
     * Float tolerance for every comparison.
     */
    private static final float EPSILON = 1e-4f;

    private static void assertVector(float x, float y, float z, Vector v) {
        assertEquals(x, v.x, EPSILON);
        assertEquals(y, v.y, EPSILON);
        assertEquals(z, v.z, EPSILON);
    }

    @Test
    public void aTouchRayMeetsTheBoardPlane() {
        // The ray falls 2 per step from y = 10, so it reaches y = 0 at t = 5: (1 + 5, 0, 2 + 2.5)
        // = (6, 0, 4.5).
        Ray ray = new Ray(new Point(1, 10, 2), new Vector(1, -2, 0.5f));
        Point hit = Geometry.intersectionPoint(ray, new Plane(new Point(0, 0, 0), new Vector(0, 1, 0)));
        assertVector(6, 0, 4.5f, new Vector(hit.x, hit.y, hit.z));
    }

    @Test
    public void distanceIsOnTheBoardToTheWholeLineNotJustTheSegment() {
        Point a = new Point(0, 0, 0);
        Point b = new Point(10, 0, 0);
        assertEquals(4, Geometry.getPointDistanceFromLine(a, b, new Point(3, 0, 4)), EPSILON);
        // (20, 0, -3) is past the segment's end. It measures 3 from the line, not √109 ≈ 10.4 from
        // the point (10, 0, 0).
        assertEquals(3, Geometry.getPointDistanceFromLine(a, b, new Point(20, 0, -3)), EPSILON);
        // A marble's centre rides 4 above the board, where a wall's footprint lies.
        assertEquals(0.5f, Geometry.getPointDistanceFromLine(a, b, new Point(5, 4, 0.5f)), EPSILON);
    }

    @Test
    public void reflectMirrorsAboutTheNormalInPlace() {
        // For v = (1, 0, -1) and normal (0, 0, 1), v - 2(v·n)n = (1, 0, 1), written back into v.
        Vector velocity = new Vector(1, 0, -1);
        velocity.reflect(new Vector(0, 0, 1));
        assertVector(1, 0, 1, velocity);

        Vector diagonal = Vector.normalize(new Vector(1, 0, 1));
        // Against the unit diagonal n ≈ (0.707, 0, 0.707), v·n ≈ -1.06, so v - 2(v·n)n = (1.5, 0,
        // 0).
        Vector straight = new Vector(0, 0, -1.5f);
        straight.reflect(diagonal);
        assertVector(1.5f, 0, 0, straight);
    }

    @Test
    public void rotateVectorTurnsByDegreesAboutTheAxisAndLeavesItsInput() {
        Vector start = new Vector(0, 4, 4);
        Vector up = new Vector(0, 1, 0);
        // About y, the z part turns toward x: x' = 4 sin θ and z' = 4 cos θ, so 90° gives (4, 4,
        // 0), 120° gives (3.46, 4, -2) and 180° gives (0, 4, -4). y keeps 4.
        assertVector(4, 4, 0, Geometry.rotateVector(start, 90, up));
        assertVector(4 * (float) Math.sin(Math.toRadians(120)), 4, -2, Geometry.rotateVector(start, 120, up));
        assertVector(0, 4, -4, Geometry.rotateVector(start, 180, up));
        // The input vector is left unchanged.
        assertVector(0, 4, 4, start);
    }

    @Test
    public void crossProduct2DGivesTheFractionsWhereTwoSegmentsCross() {
        // As the wall test does it: a marble's path (0,0)..(0,10) against a wall (-5,5)..(5,5).
        Point pathStart = new Point(0, 0, 0);
        Vector path = new Vector(0, 0, 10);
        Point wallStart = new Point(-5, 0, 5);
        Vector wall = new Vector(10, 0, 0);
        // With cross2D(a, b) = a.x·b.z - a.z·b.x: cross((-5, 0, 5), wall) = -50 and cross(path,
        // wall) = -100, giving 0.5. Mirrored, the wall side gives 50 / 100 = 0.5. Both fractions
        // lie in [0, 1], so the segments cross, here at both midpoints.
        float alongPath = Vector.crossProduct2D(Geometry.vectorBetween(pathStart, wallStart), wall)
                / Vector.crossProduct2D(path, wall);
        float alongWall = Vector.crossProduct2D(Geometry.vectorBetween(wallStart, pathStart), path)
                / Vector.crossProduct2D(wall, path);
        assertEquals(0.5f, alongPath, EPSILON);
        assertEquals(0.5f, alongWall, EPSILON);
        // x then z gives +1, which fixes the sign convention. y is ignored.
        assertEquals(1, Vector.crossProduct2D(new Vector(1, 0, 0), new Vector(0, 0, 1)), EPSILON);
    }

    @Test
    public void pointTranslateReturnsANewPoint() {
        // The original point keeps (1, 2, 3).
        Point p = new Point(1, 2, 3);
        Point moved = p.translate(new Vector(1, 1, 1));
        assertVector(2, 3, 4, new Vector(moved.x, moved.y, moved.z));
        assertVector(1, 2, 3, new Vector(p.x, p.y, p.z));
    }
}

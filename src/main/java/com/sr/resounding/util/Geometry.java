package com.sr.resounding.util;

import android.opengl.Matrix;

/**
 * Points, vectors, rays and planes for the game's 3D math. Vectors change in place through their
 * instance methods; the static methods and Point.translate return new objects.
 */
public class Geometry {

    public static class Point {
        public final float x, y, z;

        public Point(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public Point translate(Vector vector) {
            return new Point(x + vector.x, y + vector.y, z + vector.z);
        }

        public float[] asArray() {
            return new float[] { x, y, z };
        }
    }

    public static class Vector {
        public float x, y, z;

        public Vector(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public Vector(Vector vector) {
            this(vector.x, vector.y, vector.z);
        }

        public Vector(float[] values) {
            this(values[0], values[1], values[2]);
        }

        public void set(Vector vector) {
            x = vector.x;
            y = vector.y;
            z = vector.z;
        }

        public void add(Vector vector) {
            x += vector.x;
            y += vector.y;
            z += vector.z;
        }

        public void translate(Vector vector) {
            add(vector);
        }

        public void multiply(float scalar) {
            x *= scalar;
            y *= scalar;
            z *= scalar;
        }

        public void scale(float scalar) {
            multiply(scalar);
        }

        public void divide(float scalar) {
            multiply(1.0f / scalar);
        }

        /**
         * A zero vector stays zero.
         */
        public void normalize() {
            float length = length();
            if (length != 0) {
                divide(length);
            }
        }

        public void clear() {
            x = y = z = 0;
        }

        /**
         * Mirrors the vector about a surface with the given unit normal: v - 2 (v . n) n.
         */
        public void reflect(Vector normal) {
            float twiceDot = 2 * dotProduct(normal);
            x -= twiceDot * normal.x;
            y -= twiceDot * normal.y;
            z -= twiceDot * normal.z;
        }

        public float length() {
            return (float) Math.sqrt(x * x + y * y + z * z);
        }

        public float dotProduct(Vector other) {
            return x * other.x + y * other.y + z * other.z;
        }

        /**
         * Four floats, w = 0 for a direction, as Matrix.multiplyMV reads them.
         */
        public float[] getAsArray() {
            return new float[] { x, y, z, 0 };
        }

        public Point asPoint() {
            return new Point(x, y, z);
        }

        public static Vector add(Vector a, Vector b) {
            return new Vector(a.x + b.x, a.y + b.y, a.z + b.z);
        }

        public static Vector subtract(Vector a, Vector b) {
            return new Vector(a.x - b.x, a.y - b.y, a.z - b.z);
        }

        public static Vector multiply(Vector vector, float scalar) {
            return new Vector(vector.x * scalar, vector.y * scalar, vector.z * scalar);
        }

        public static Vector normalize(Vector vector) {
            Vector normalized = new Vector(vector);
            normalized.normalize();
            return normalized;
        }

        public static Vector crossProduct(Vector a, Vector b) {
            return new Vector(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
        }

        /**
         * The cross product of the vectors' x-z parts: positive when b turns from a toward +z.
         */
        public static float crossProduct2D(Vector a, Vector b) {
            return a.x * b.z - a.z * b.x;
        }
    }

    public static class PointPair {
        public final Point p1, p2;

        public PointPair(Point p1, Point p2) {
            this.p1 = p1;
            this.p2 = p2;
        }
    }

    public static class Ray {
        public final Point point;
        public final Vector vector;

        public Ray(Point point, Vector vector) {
            this.point = point;
            this.vector = vector;
        }
    }

    public static class Plane {
        public final Point point;
        public final Vector normal;

        public Plane(Point point, Vector normal) {
            this.point = point;
            this.normal = normal;
        }
    }

    public static Vector vectorBetween(Point from, Point to) {
        return new Vector(to.x - from.x, to.y - from.y, to.z - from.z);
    }

    /**
     * Where the ray's line meets the plane.
     */
    public static Point intersectionPoint(Ray ray, Plane plane) {
        Vector rayToPlane = vectorBetween(ray.point, plane.point);
        float t = rayToPlane.dotProduct(plane.normal) / ray.vector.dotProduct(plane.normal);
        return ray.point.translate(Vector.multiply(ray.vector, t));
    }

    /**
     * Distance on the board (the x-z plane) from p to the infinite line through a and b: a marble
     * rides above the board, walls stand on it.
     */
    public static float getPointDistanceFromLine(Point a, Point b, Point p) {
        Vector ab = vectorBetween(a, b);
        ab.y = 0;
        return Math.abs(Vector.crossProduct2D(ab, vectorBetween(a, p))) / ab.length();
    }

    /**
     * A new vector: v turned by degrees about the axis through the origin, counter-clockwise when
     * the axis points at the viewer.
     */
    public static Vector rotateVector(Vector v, float degrees, Vector axis) {
        float[] rotation = new float[16];
        float[] rotated = new float[4];
        Matrix.setRotateM(rotation, 0, degrees, axis.x, axis.y, axis.z);
        Matrix.multiplyMV(rotated, 0, rotation, 0, new float[] { v.x, v.y, v.z, 1 }, 0);
        return new Vector(rotated);
    }
}

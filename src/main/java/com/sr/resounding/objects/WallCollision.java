/*
 * Holds a wall id, a pair of line points and a collision normal. All three are set once in the
 * constructor and only read back through getters, since the class has no setters.
 */
package com.sr.resounding.objects;

import com.sr.resounding.util.Geometry;

public class WallCollision {
    private int wallId;
    private Geometry.PointPair linePoints;
    private Geometry.Vector collisionNormal;

    public WallCollision(int wallId, Geometry.PointPair linePoints, Geometry.Vector collisionNormal) {
        this.wallId = wallId;
        this.linePoints = linePoints;
        this.collisionNormal = collisionNormal;
    }

    public int getWallId() {
        return wallId;
    }

    public Geometry.PointPair getLinePoints() {
        return linePoints;
    }

    public Geometry.Vector getCollisionNormal() {
        return collisionNormal;
    }
}

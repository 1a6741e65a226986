/*
 * Places two marbles of radius 4 head-on along z and checks what Physics.checkCollision reports
 * for each gap and direction, and what applyCollision followed by update does to their velocities
 * and positions.
 */
package com.sr.resounding.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sr.resounding.mesh.MarbleMeshEx;
import com.sr.resounding.util.Geometry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How two marbles of radius 4 meet.
 */
@RunWith(RobolectricTestRunner.class)
public class PhysicsTest {
    /**
     * The marble's centre sits 4 above the board, moving along z at the given speed.
     */
    private static SceneObject marble(float z, float speed) {
        SceneObject marble = new SceneObject(RuntimeEnvironment.getApplication(), null,
                new MarbleMeshEx(new Geometry.Point(0, 0, 0), 4, 36, 10), null, null, null);
        marble.getOrientation().setPosition(new Geometry.Vector(0, 4, z));
        marble.getPhysics().setVelocity(new Geometry.Vector(0, 0, speed));
        return marble;
    }

    /**
     * The centres are 8 + gap apart, so a gap of 0 means touching. A positive closing speed moves
     * a toward +z and b, which lies ahead, toward -z, so the marbles approach.
     */
    private static Physics.CollisionStatus meet(float gap, float closing) {
        SceneObject a = marble(0, closing);
        SceneObject b = marble(8 + gap, -closing);
        return b.getPhysics().checkCollision(b, a);
    }

    @Test
    public void theStatusFollowsTheGapAndWhetherTheyClose() {
        // A gap of 0.03 still counts as contact while they close, and not while they part. An
        // overlap of 1 gives PENETRATING_COLLISION when closing and PENETRATING when parting. A
        // gap of 2 is no collision even when closing.
        assertEquals(Physics.CollisionStatus.COLLISION, meet(0.03f, 1.5f));
        assertEquals(Physics.CollisionStatus.NO_COLLISION, meet(0.03f, -1.5f));
        assertEquals(Physics.CollisionStatus.PENETRATING_COLLISION, meet(-1, 1.5f));
        assertEquals(Physics.CollisionStatus.PENETRATING, meet(-1, -1.5f));
        assertEquals(Physics.CollisionStatus.NO_COLLISION, meet(2, 1.5f));
    }

    @Test
    public void aCollisionSendsBothApartAtFullSpeed() {
        SceneObject a = marble(0, 1.5f);
        SceneObject b = marble(8, -1.5f);
        // The check is called before the apply, the same order meet() relies on.
        b.getPhysics().checkCollision(b, a);
        b.getPhysics().applyCollision(b, a);
        a.update();
        b.update();
        // Head-on at equal speeds, each marble leaves at the other's full speed reversed, and
        // after one update they are more than 8 apart.
        assertEquals(-1.5f, a.getPhysics().getVelocity().z, 1e-4);
        assertEquals(1.5f, b.getPhysics().getVelocity().z, 1e-4);
        assertTrue(b.getOrientation().getPosition().z - a.getOrientation().getPosition().z > 8);
    }
}

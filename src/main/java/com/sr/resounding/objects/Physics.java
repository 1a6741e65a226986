/*
 * Moves and spins a single object by accumulating forces into acceleration, folding them into
 * velocity once per update call, and writing the result into an Orientation's position and
 * rotation. Translational velocity is rescaled to TOP_SPEED whenever a force was applied in that
 * step, while angular motion is clamped to PI/4 per step. checkCollision tests two objects as
 * spheres and caches the collision normal and closing speed in this instance. applyCollision then
 * reads those cached values to push both objects apart, so both must be called on the same
 * Physics, in that order.
 */
package com.sr.resounding.objects;

import com.sr.resounding.util.Geometry;
import com.sr.resounding.util.Geometry.Vector;

public class Physics {
    private static final float PI = (float)Math.PI;
    private static final float TWO_PI = PI*2.0f;
    private static final float PI_TWO = PI/2.0f;
    private static final float PI_FOUR = PI/4.0f;

    private static float COEFFICIENT_OF_RESTITUTION = 0.5f;
    private static float COLLISION_TOLERANCE  = 0.05f;

    private Vector gravity;

    private boolean applyGravity;
    private boolean accelerated = false;
    private Vector velocity = new Vector(0.0f,0.0f,0.0f);
    private Vector acceleration = new Vector(0.0f,0.0f,0.0f);
    private static float TOP_SPEED = 1.5f;
    private float angularVelocity = 0.0f;
    private float angularAcceleration;

    private Vector maxVelocity = new Vector(5.0f,5.0f,5.0f);
    private Vector maxAcceleration = new Vector(20.0f,20.0f,20.0f);
    private float maxAngularVelocity = PI_FOUR;
    private float maxAngularAcceleration = PI_FOUR;
    private float mass;

    private Vector collisionNormal;
    private Vector relativeVelocity;
    /**
     * Cached by checkCollision for applyCollision; a negative value means the objects are closing.
     */
    float velocityAlongCollision;

    public Physics(){
    }

    /**
     * Copies force so the caller's vector is untouched; with a mass of zero or less the force is
     * added unchanged, so an unset mass behaves like mass 1.
     */
    public void applyTranslationalForce(Vector force){
        Vector scaledForce = new Vector(force);
        if(this.mass > 0) {
            scaledForce.divide(mass);
        }
        acceleration.add(scaledForce);
        accelerated = true;
    }

    /**
     * Torque is force times lever arm r, divided by mass when mass is positive, and summed until
     * the next update.
     */
    public void applyRotationalForce(float force, float r){
       float angularForce = force  * r;
        if(mass > 0) {
            angularForce/=mass;
        }
        angularAcceleration += angularForce;
    }

    /**
     * Limits value to the range from -maxRange to maxRange; for example, 30 with a maximum of 20
     * gives 20, and -30 gives -20.
     */
    private float clamp(float value, float maxRange){
        float clamp = Math.max(value, -maxRange);
        clamp = Math.min(clamp, maxRange);
        return clamp;
    }

    /**
     * One simulation step with no time factor: velocity is added to position directly, so speeds
     * are in units per call.
     */
    public void update(Orientation orientation){
        if(applyGravity) {
            applyGravitationalForce();
        }

        // Acceleration reaches velocity only in steps where applyTranslationalForce set the flag,
        // and the sum is then rescaled to length TOP_SPEED. Example: zero velocity plus
        // acceleration (3,0,4) normalizes to (0.6,0,0.8) and scales to (0.9,0,1.2), length 1.5.
        if(accelerated) {
            acceleration.x = clamp(acceleration.x,maxAcceleration.x);
            acceleration.y = clamp(acceleration.y,maxAcceleration.y);
            acceleration.z = clamp(acceleration.z,maxAcceleration.z);
            velocity.add(acceleration);
            velocity.normalize();
            velocity.scale(TOP_SPEED);
            accelerated = false;
       }

        // Angular acceleration and angular velocity are each clamped to plus or minus PI/4 before
        // the rotation is applied.
        angularAcceleration = clamp(angularAcceleration,maxAngularAcceleration);
        angularVelocity += angularAcceleration;
        angularVelocity = clamp(angularVelocity,maxAngularVelocity);

        // Forces last a single step: both accumulators are emptied so the next step starts from
        // zero.
        acceleration.clear();
        angularAcceleration = 0;

        orientation.getPosition().add(velocity);
        // The angular velocity is passed straight to addRotation, which turns the orientation's
        // matrix about its axis.
        orientation.addRotation(angularVelocity);
    }

    public void applyGravitationalForce(){
        acceleration.y += gravity.y;
    }

    //Using a sphere Bounding Volume object for collision testing
    public CollisionStatus checkCollision(SceneObject thisObject, SceneObject checkObject){

        // get the distance between the centers of the two objects
        // check to see if this distance is less than the sum of the two radii
        // if it is then check to see if the objects are moving towards one another
        // if so, there is a collision that needs to be resolved.
        // if collision, calculate the collision normal ( which = |orientation 1 - orientation 2| )
        float impactRadiusSum = thisObject.getRadius() + checkObject.getRadius();
        Geometry.Vector distance = Geometry.Vector.subtract(thisObject.getOrientation().getPosition(), checkObject.getOrientation().getPosition());
        // A positive value means a gap between the spheres, a negative one an overlap. Example:
        // radii 1 and 1 with centers 2.03 apart give 0.03, inside the tolerance; centers 1.5 apart
        // give -0.5, a penetration.
        float collisionDistance = distance.length() - impactRadiusSum;
        relativeVelocity = Geometry.Vector.subtract(thisObject.getPhysics().velocity, checkObject.getPhysics().velocity);
        // distance points from checkObject toward thisObject, so a negative dot product with the
        // relative velocity means the two are approaching.
        collisionNormal = Geometry.Vector.normalize(distance);
        velocityAlongCollision = relativeVelocity.dotProduct(collisionNormal);

        // Approaching and touching within 0.05 is a plain collision. Overlapping by more than that
        // is a penetrating collision if approaching, and a penetration otherwise. Anything else,
        // including touching while separating, is no collision.
        if(Math.abs(collisionDistance) <= COLLISION_TOLERANCE && velocityAlongCollision < 0){
            return  CollisionStatus.COLLISION;
        }else if(collisionDistance < -COLLISION_TOLERANCE && velocityAlongCollision < 0){
            return CollisionStatus.PENETRATING_COLLISION;
        }
        else if(collisionDistance < -COLLISION_TOLERANCE){
            return  CollisionStatus.PENETRATING;
        }
        return CollisionStatus.NO_COLLISION;
    }

    /**
     * Relies on the collisionNormal and velocityAlongCollision cached by this instance's last
     * checkCollision. With a negative closing speed, thisObject is pushed along the normal, away
     * from otherObject, and otherObject the opposite way, each scaled by the closing speed.
     */
    public void applyCollision(SceneObject thisObject, SceneObject otherObject){
        //apply collision normal to both elements
        //differing signs, based on directionality
        //this object get -Vcol, other object gets +Vcol
        thisObject.getPhysics().applyTranslationalForce(Geometry.Vector.multiply(collisionNormal, -velocityAlongCollision));
        otherObject.getPhysics().applyTranslationalForce(Geometry.Vector.multiply(collisionNormal,velocityAlongCollision));
    }

    public enum CollisionStatus {
        COLLISION, NO_COLLISION, PENETRATING, PENETRATING_COLLISION
    }

    public Vector getVelocity() {return velocity;}

    public void setVelocity(Vector velocity) {this.velocity = velocity;}

    public Vector getAcceleration() {return acceleration;}

    public void setAcceleration(Vector acceleration) {this.acceleration = acceleration;}

    public Vector getMaxVelocity() {return maxVelocity;}

    public void setMaxVelocity(Vector maxVelocity) {this.maxVelocity = maxVelocity;}

    public Vector getMaxAcceleration() {return maxAcceleration;}

    public void setMaxAcceleration(Vector maxAcceleration) {this.maxAcceleration = maxAcceleration;}

    public float getAngularVelocity() { return angularVelocity; }

    public void setAngularVelocity(float angularVelocity) { this.angularVelocity = angularVelocity; }

    public float getAngularAcceleration() { return angularAcceleration; }

    public void setAngularAcceleration(float angularAcceleration) { this.angularAcceleration = angularAcceleration; }

    public float getMaxAngularVelocity() { return maxAngularVelocity; }

    public void setMaxAngularVelocity(float maxAngularVelocity) { this.maxAngularVelocity = maxAngularVelocity; }

    public float getMaxAngularAcceleration() { return maxAngularAcceleration; }

    public void setMaxAngularAcceleration(float maxAngularAcceleration) { this.maxAngularAcceleration = maxAngularAcceleration; }

    public float getMass() {return mass;}

    public void setMass(float mass){this.mass = mass;}

    public Vector getCollisionNormal() { return collisionNormal; }

    public Vector getRelativeVelocity() { return relativeVelocity; }
}

/*
 * A scene object for a marble that remembers its starting position and velocity and keeps a list
 * of wall collisions. Only the constructor that takes starting vectors places the marble, sets its
 * velocity and sets its rotation axis to the Y axis.
 */
package com.sr.resounding.objects;

import android.content.Context;

import com.sr.resounding.graphics.Material;
import com.sr.resounding.graphics.Texture;
import com.sr.resounding.mesh.Mesh;
import com.sr.resounding.mesh.MeshEx;
import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.util.Geometry;
import com.sr.resounding.util.Geometry.Vector;

import java.util.ArrayList;
import java.util.List;

public class Marble extends SceneObject{

    private Geometry.Vector startingPosition;
    private Geometry.Vector startingVelocity;
    /**
     * Package-private and created empty by every constructor; getImpendingCollisions returns this
     * same list, not a copy, so changes made through it affect the marble.
     */
    List<WallCollision> impendingCollisions;

    public Marble(Context context) {
        super(context);
        this.impendingCollisions = new ArrayList<>();
    }

    public Marble(Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shaderProg, Material material) {
        super(context, mesh, meshEx, textures, shaderProg, material);
        this.impendingCollisions = new ArrayList<>();
    }

    /**
     * The start fields get new Vector objects built from the arguments, while the orientation and
     * physics receive the argument objects themselves.
     */
    public Marble(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shaderProg, Material material,
                  Vector startingPosition, Vector startingVelocity) {
        super(id, context, mesh, meshEx, textures, shaderProg, material);
        this.startingPosition = new Vector(startingPosition);
        this.startingVelocity = new Vector(startingVelocity);
        this.getOrientation().setPosition(startingPosition);
        this.getPhysics().setVelocity(startingVelocity);
        this.getOrientation().setRotationAxis(new Vector(0.0f, 1.0f, 0.0f));
        this.impendingCollisions = new ArrayList<>();
    }

    public List<WallCollision> getImpendingCollisions() {
        return impendingCollisions;
    }

    public Vector getStartingPosition() {
        return startingPosition;
    }

    /**
     * The setters store the given vectors as they are and do not move the marble or change its
     * velocity.
     */
    public void setStartingPosition(Vector startingPosition) {
        this.startingPosition = startingPosition;
    }

    public Vector getStartingVelocity() {
        return startingVelocity;
    }

    public void setStartingVelocity(Vector startingVelocity) {
        this.startingVelocity = startingVelocity;
    }
}

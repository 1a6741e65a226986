package com.sr.resounding.objects;

import android.content.Context;

import com.sr.resounding.graphics.Material;
import com.sr.resounding.graphics.Texture;
import com.sr.resounding.mesh.Mesh;
import com.sr.resounding.mesh.MeshEx;
import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.util.Geometry;

public class Billboard extends SceneObject{

    public Billboard(Context context) {
        super(context);
    }

    public Billboard(Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shaderProg, Material material) {
        super(context, mesh, meshEx, textures, shaderProg, material);
    }

    public Billboard(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shaderProg, Material material) {
        super(id, context, mesh, meshEx, textures, shaderProg, material);
    }

    /**
     * Turns the billboard about the vertical axis only, so it faces the camera without tilting up
     * or down.
     */
    public void faceCamera(Camera camera) {

        //project the billboard position and camera eye into 2D and find the vector between them
        Geometry.Vector objPos = new Geometry.Vector(this.orientation.getPosition().x, 0, this.orientation.getPosition().z);
        // The forward vector is flattened to the XZ plane like the positions, so height
        // differences never add pitch to the turn.
        Geometry.Vector objRot = new Geometry.Vector(this.orientation.getWorldForward().x, 0, this.orientation.getWorldForward().z);
        Geometry.Vector camPos = new Geometry.Vector(camera.getEye().x,0, camera.getEye().z);
        Geometry.Vector objCam = Geometry.Vector.subtract(camPos, objPos);
        objCam.normalize();

        //calculate the angle between the object's forward vector and the vector from the object to the camera in 2D
        float angle = (float)Math.acos(objRot.dotProduct(objCam));
        // acos yields 0 to π, so the angle is never negative; the direction of the turn comes from
        // the cross product below.
        angle = (float)Math.toDegrees(angle);

        //calculate an axis to rotate around to align with camera
        Geometry.Vector crossvec = Geometry.Vector.crossProduct(objRot, objCam);

        if (angle < 0.9999 && angle > -0.9999) {
            // Both inputs have y = 0, so crossvec always lies along the Y axis, and its sign
            // decides whether the turn is left or right.
            this.orientation.setRotationAxis(crossvec);
            this.orientation.addRotation(angle);
        }
    }

    /**
     * The base update runs first, so faceCamera works from this frame's position.
     */
    public void update(Camera camera) {
        super.update();
        faceCamera(camera);
    }
}

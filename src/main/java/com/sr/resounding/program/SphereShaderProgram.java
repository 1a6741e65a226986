/*
 * Compiles the sphere's fixed shader resources and caches locations for the MVP, model and normal
 * matrices plus the position and normal attributes; it looks up no sampler or texture coordinate
 * attribute.
 */
package com.sr.resounding.program;

import android.content.Context;
import android.opengl.GLES20;

import com.sr.resounding.R;
import com.sr.resounding.objects.SceneObject;

public class SphereShaderProgram extends ShaderProgram {

    private final int uMVPMatrixLocation;
    private final int uModelMatrixLocation;
    private final int uNormalMatrixLocation;

    private final int aPositionLocation;
    private final int aNormalLocation;

    public SphereShaderProgram(Context context) {
        super(context, R.raw.sphere_vertex_shader, R.raw.sphere_fragment_shader);

        // Retrieve uniform locations for the shader program.
        this.uMVPMatrixLocation = GLES20.glGetUniformLocation(program, U_MVP_MATRIX);
        this.uModelMatrixLocation = GLES20.glGetUniformLocation(program, U_WORLD_MATRIX);
        this.uNormalMatrixLocation = GLES20.glGetUniformLocation(program, U_NORMAL_MATRIX);

        // Retrieve attribute locations for the shader program.
        this.aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        this.aNormalLocation = GLES20.glGetAttribLocation(program, A_NORMAL);
    }

    /**
     * Uploads all three matrices from the scene object as column-major 4x4 arrays of 16 floats; no
     * texture unit is set, because this program looks up no sampler location.
     */
    @Override
    public void setUniforms(SceneObject sceneObject) {
        // Pass the matrix into the shader program.
        GLES20.glUniformMatrix4fv(uMVPMatrixLocation, 1, false, sceneObject.getMvpMatrix(), 0);
        GLES20.glUniformMatrix4fv(uModelMatrixLocation, 1, false, sceneObject.getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(uNormalMatrixLocation, 1, false, sceneObject.getNormalMatrix(), 0);
    }

    /**
     * Unlike the other programs, this one exposes the MVP location.
     */
    public int getMVPMatrixLocation() {
        // Exposing the MVP location lets a caller upload a matrix directly with
        // glUniformMatrix4fv, bypassing setUniforms; that upload still needs this program to be
        // current.
        return uMVPMatrixLocation;
    }

    public int getPositionLocation() {
        return aPositionLocation;
    }

    public int getNormalLocation() {
        return aNormalLocation;
    }

}

/*
 * Builds a GL program from caller-supplied shader resources that takes per-vertex position and
 * color attributes and a single MVP uniform; setUniforms uploads only that matrix, so color
 * arrives as vertex data rather than as a uniform.
 */
package com.sr.resounding.program;

import android.content.Context;
import android.opengl.GLES20;

import com.sr.resounding.objects.SceneObject;

public class TestPointShaderProgram extends ShaderProgram {

    private final int uMVPMatrixLocation;

    private final int aPositionLocation;

    private final int aColorLocation;

    public TestPointShaderProgram(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);

        // Retrieve uniform locations for the shader program.
        this.uMVPMatrixLocation = GLES20.glGetUniformLocation(program, U_MVP_MATRIX);

        // Retrieve attribute locations for the shader program.
        this.aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        // A_COLOR is the shared attribute name a_Color; this location is -1 if the linked shaders
        // declare no active attribute by that name.
        this.aColorLocation = GLES20.glGetAttribLocation(program, A_COLOR);
    }

    @Override
    public void setUniforms(SceneObject sceneObject) {
        // Pass the matrix into the shader program.
        GLES20.glUniformMatrix4fv(uMVPMatrixLocation, 1, false, sceneObject.getMvpMatrix(), 0);
    }

    public int getPositionLocation() {
        return aPositionLocation;
    }

    public int getColorLocation() {
        return aColorLocation;
    }

}

/*
 * Builds a GL program from caller-supplied shader resources for textured geometry that carries a
 * per-vertex selected flag. It caches the MVP and sampler uniform locations and the position,
 * texture coordinate and flag attribute locations. setUniforms sends only the MVP matrix and
 * points the sampler at texture unit 0, so the selection flag travels as vertex data, not as a
 * uniform.
 */
package com.sr.resounding.program;

import android.content.Context;
import android.opengl.GLES20;

import com.sr.resounding.objects.SceneObject;

public class StaffNoteShaderProgram extends ShaderProgram {

    private static final String A_SELECTED_FLAG = "a_Selected";

    private final int uMVPMatrixLocation;

    private final int uTextureLocation;

    private final int aPositionLocation;

    private final int aTextureCoordsLocation;

    private final int aSelectedFlagLocation;

    public StaffNoteShaderProgram(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);

        // Retrieve uniform locations for the shader program.
        this.uMVPMatrixLocation = GLES20.glGetUniformLocation(program, U_MVP_MATRIX);
        this.uTextureLocation = GLES20.glGetUniformLocation(program, U_TEXTURE0);

        // Retrieve attribute locations for the shader program.
        this.aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        this.aTextureCoordsLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDS);
        // This holds -1 if the linked vertex shader has no active a_Selected, for example when the
        // compiler drops it as unused.
        this.aSelectedFlagLocation = GLES20.glGetAttribLocation(program, A_SELECTED_FLAG);
    }

    @Override
    public void setUniforms(SceneObject sceneObject) {
        // Pass the matrix into the shader program.
        GLES20.glUniformMatrix4fv(uMVPMatrixLocation, 1, false, sceneObject.getMvpMatrix(), 0);
        // Pass in the texture information
        GLES20.glUniform1i(uTextureLocation, 0);
    }

    public int getPositionLocation() {
        return aPositionLocation;
    }

    public int getTextureCoordsLocation() {
        return aTextureCoordsLocation;
    }

    public int getSelectedFlagLocation() {
        return aSelectedFlagLocation;
    }

}

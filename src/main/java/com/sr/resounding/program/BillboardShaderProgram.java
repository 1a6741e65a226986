package com.sr.resounding.program;

import android.content.Context;
import android.opengl.GLES20;

import com.sr.resounding.objects.SceneObject;

/**
 * Shader program for textured billboards.
 * Looks up the MVP matrix and texture uniforms and the
 * position and texture coordinate attributes.
 */
public class BillboardShaderProgram extends ShaderProgram {

    private final int uMVPMatrixLocation;

    private final int uTextureLocation;

    private final int aPositionLocation;

    private final int aTextureCoordsLocation;

    /**
     * Draws with only the MVP matrix and one sampler; no model or normal matrix is passed to this
     * shader.
     */
    public BillboardShaderProgram(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);

        // Retrieve uniform locations for the shader program.
        this.uMVPMatrixLocation = GLES20.glGetUniformLocation(program, U_MVP_MATRIX);
        this.uTextureLocation = GLES20.glGetUniformLocation(program, U_TEXTURE0);

        // Retrieve attribute locations for the shader program.
        this.aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        this.aTextureCoordsLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDS);
    }

    /**
     * Call after useProgram(), because glUniform* writes to whichever program is in use. The
     * sampler is set to unit 0, so the texture must be bound on GL_TEXTURE0.
     */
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

}

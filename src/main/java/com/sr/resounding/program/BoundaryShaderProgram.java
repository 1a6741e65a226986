/*
 * Builds a GL program from the vertex and fragment shader resource ids the caller passes in, and
 * caches the same uniforms and attributes as the board program: the MVP, model and normal
 * matrices, one sampler, and position, texture coordinate and normal attributes. These lookups run
 * after the base constructor has linked the program; if linking failed, that program id is 0 and
 * each lookup yields -1.
 */
package com.sr.resounding.program;

import android.content.Context;
import android.opengl.GLES20;

import com.sr.resounding.objects.SceneObject;

public class BoundaryShaderProgram extends ShaderProgram {
    private final int uMVPMatrixLocation;
    private final int uModelMatrixLocation;
    private final int uNormalMatrixLocation;
    private final int uTextureLocation;

    private final int aPositionLocation;
    private final int aTextureCoordsLocation;
    private final int aNormalLocation;

    /**
     * The shader resources must use the uniform and attribute names from ShaderProgram; any name
     * the linked program lacks leaves -1, and GL ignores uniform uploads to location -1.
     */
    public BoundaryShaderProgram(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);

        // Retrieve uniform locations for the shader program.
        this.uMVPMatrixLocation = GLES20.glGetUniformLocation(program, U_MVP_MATRIX);
        this.uModelMatrixLocation = GLES20.glGetUniformLocation(program, U_WORLD_MATRIX);
        this.uNormalMatrixLocation = GLES20.glGetUniformLocation(program, U_NORMAL_MATRIX);
        this.uTextureLocation = GLES20.glGetUniformLocation(program, U_TEXTURE0);

        // Retrieve attribute locations for the shader program.
        this.aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        this.aTextureCoordsLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDS);
        this.aNormalLocation = GLES20.glGetAttribLocation(program, A_NORMAL);
    }

    /**
     * Call this while this program is current, because glUniform calls write to the program in
     * use; the texture for u_Texture0 has to be bound on unit 0.
     */
    @Override
    public void setUniforms(SceneObject sceneObject) {
        // Pass the matrix into the shader program.
        GLES20.glUniformMatrix4fv(uMVPMatrixLocation, 1, false, sceneObject.getMvpMatrix(), 0);
        GLES20.glUniformMatrix4fv(uModelMatrixLocation, 1, false, sceneObject.getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(uNormalMatrixLocation, 1, false, sceneObject.getNormalMatrix(), 0);
        // Pass in the texture information
        GLES20.glUniform1i(uTextureLocation, 0);
    }

    public int getPositionLocation() {
        return aPositionLocation;
    }

    public int getTextureCoordsLocation() {
        return aTextureCoordsLocation;
    }

    public int getNormalLocation() {
        return aNormalLocation;
    }

}

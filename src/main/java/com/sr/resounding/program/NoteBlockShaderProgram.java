/*
 * Builds a GL program from caller-supplied shader resources and caches locations for the MVP,
 * model and normal matrices, two samplers, and the position, texture coordinate and normal
 * attributes. It differs from the board program only in the second sampler, which setUniforms
 * points at texture unit 1 so two textures can be sampled in one draw. As with the other programs,
 * the uniforms take effect only after useProgram has made this program current.
 */
package com.sr.resounding.program;

import android.content.Context;
import android.opengl.GLES20;

import com.sr.resounding.objects.SceneObject;

public class NoteBlockShaderProgram extends ShaderProgram {

    private final int uMVPMatrixLocation;
    private final int uModelMatrixLocation;
    private final int uNormalMatrixLocation;
    private final int uTextureLocation0;
    private final int uTextureLocation1;

    private final int aPositionLocation;
    private final int aTextureCoordsLocation;
    private final int aNormalLocation;

    public NoteBlockShaderProgram(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);

        // Retrieve uniform locations for the shader program.
        this.uMVPMatrixLocation = GLES20.glGetUniformLocation(program, U_MVP_MATRIX);
        this.uModelMatrixLocation = GLES20.glGetUniformLocation(program, U_WORLD_MATRIX);
        this.uNormalMatrixLocation = GLES20.glGetUniformLocation(program, U_NORMAL_MATRIX);
        this.uTextureLocation0 = GLES20.glGetUniformLocation(program, U_TEXTURE0);
        // This holds -1 if the linked shaders declare no active u_Texture1, in which case GL
        // ignores the upload to unit 1.
        this.uTextureLocation1 = GLES20.glGetUniformLocation(program, U_TEXTURE1);

        // Retrieve attribute locations for the shader program.
        this.aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        this.aTextureCoordsLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDS);
        this.aNormalLocation = GLES20.glGetAttribLocation(program, A_NORMAL);
    }

    @Override
    public void setUniforms(SceneObject sceneObject) {
        // Pass the matrix into the shader program.
        GLES20.glUniformMatrix4fv(uMVPMatrixLocation, 1, false, sceneObject.getMvpMatrix(), 0);
        GLES20.glUniformMatrix4fv(uModelMatrixLocation, 1, false, sceneObject.getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(uNormalMatrixLocation, 1, false, sceneObject.getNormalMatrix(), 0);
        // Pass in the texture information
        GLES20.glUniform1i(uTextureLocation0, 0);
        // Sampler values are unit indices, not texture ids, so the two textures must be bound to
        // GL_TEXTURE0 and GL_TEXTURE1 respectively before drawing.
        GLES20.glUniform1i(uTextureLocation1, 1);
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

/*
 * Compiles and links the board's fixed shader resources into one GL program, then caches the
 * locations of its three matrix uniforms, its sampler and its position, texture coordinate and
 * normal attributes. The base constructor builds the program and looks up the lighting uniforms
 * first, so these lookups run against the same linked program. setUniforms only affects the
 * program made current by useProgram.
 */
package com.sr.resounding.program;

import android.content.Context;
import android.opengl.GLES20;

import com.sr.resounding.R;
import com.sr.resounding.objects.SceneObject;

public class BoardShaderProgram extends ShaderProgram {

    private final int uMVPMatrixLocation;
    private final int uModelMatrixLocation;
    private final int uNormalMatrixLocation;
    private final int uTextureLocation;

    private final int aPositionLocation;
    private final int aTextureCoordsLocation;
    private final int aNormalLocation;

    public BoardShaderProgram(Context context) {
        super(context, R.raw.board_vertex_shader, R.raw.board_fragment_shader);

        // Retrieve uniform locations for the shader program.
        this.uMVPMatrixLocation = GLES20.glGetUniformLocation(program, U_MVP_MATRIX);
        // This field is named for the model matrix but is looked up under U_WORLD_MATRIX, whose
        // shader name is u_MMatrix.
        this.uModelMatrixLocation = GLES20.glGetUniformLocation(program, U_WORLD_MATRIX);
        this.uNormalMatrixLocation = GLES20.glGetUniformLocation(program, U_NORMAL_MATRIX);
        this.uTextureLocation = GLES20.glGetUniformLocation(program, U_TEXTURE0);

        // Retrieve attribute locations for the shader program.
        this.aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        this.aTextureCoordsLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDS);
        this.aNormalLocation = GLES20.glGetAttribLocation(program, A_NORMAL);
    }

    /**
     * Each matrix upload reads 16 floats from offset 0 of the object's array, with transpose false
     * as OpenGL ES 2.0 requires; the sampler value 0 selects texture unit 0.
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

package com.sr.resounding.program;

import android.content.Context;
import android.opengl.GLES20;

import com.sr.resounding.objects.SceneObject;
import com.sr.resounding.objects.Text;

/**
 * Shader program for textured text drawn in a single color.
 * Looks up the MVP matrix, color and texture uniforms and the
 * position and texture coordinate attributes.
 */
public class ColorTextShader extends ShaderProgram {

    private final int uMVPMatrixLocation;
    private final int uColorLocation;
    private final int uTextureLocation;

    private final int aPositionLocation;
    private final int aTextureCoordsLocation;

    /**
     * The caller's shader sources must declare u_Color, u_Texture0, a_Position and
     * a_TextureCoords, or the matching location is -1.
     */
    public ColorTextShader(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);

        // Retrieve uniform locations for the shader program.
        this.uMVPMatrixLocation = GLES20.glGetUniformLocation(program, U_MVP_MATRIX);
        this.uTextureLocation = GLES20.glGetUniformLocation(program, U_TEXTURE0);
        this.uColorLocation = GLES20.glGetUniformLocation(program, U_COLOR);

        // Retrieve attribute locations for the shader program.
        this.aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        this.aTextureCoordsLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDS);
    }

    /**
     * Must be called after useProgram(). Expects a Text; any other SceneObject fails the cast with
     * ClassCastException. The color needs at least three floats; only red, green and blue are
     * sent, so any alpha entry is dropped.
     */
    @Override
    public void setUniforms(SceneObject sceneObject) {
        Text text = (Text) sceneObject;

        // Retrieve color information
        float[] color = text.getColor();

        // Pass the matrix into the shader program.
        GLES20.glUniformMatrix4fv(uMVPMatrixLocation, 1, false, text.getMvpMatrix(), 0);
        // Pass the text's Color to the fragment shader
        GLES20.glUniform3f(uColorLocation, color[0], color[1], color[2]);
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

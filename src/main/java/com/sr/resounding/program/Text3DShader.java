package com.sr.resounding.program;

import android.content.Context;
import android.opengl.GLES20;

import com.sr.resounding.objects.SceneObject;
import com.sr.resounding.objects.Text3D;

/**
 * Shader program for textured 3D text with foreground and background colors.
 * Looks up the MVP matrix, color and texture uniforms and the
 * position and texture coordinate attributes.
 */
public class Text3DShader extends ShaderProgram {
    /**
     * Private names for the two colors only this program uses; they must match the GLSL uniforms
     * exactly.
     */
    private static final String U_COLOR_FORE = "u_Color_Fore";
    private static final String U_COLOR_BACK = "u_Color_Back";

    private final int uMVPMatrixLocation;
    private final int uColorForeLocation;
    private final int uColorBackLocation;
    private final int uTextureLocation;

    private final int aPositionLocation;
    private final int aTextureCoordsLocation;

    /**
     * The texture is sampled from unit 0, so callers bind it on GL_TEXTURE0 before drawing.
     */
    public Text3DShader(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);

        // Retrieve uniform locations for the shader program.
        this.uMVPMatrixLocation = GLES20.glGetUniformLocation(program, U_MVP_MATRIX);
        this.uTextureLocation = GLES20.glGetUniformLocation(program, U_TEXTURE0);
        this.uColorForeLocation = GLES20.glGetUniformLocation(program, U_COLOR_FORE);
        this.uColorBackLocation = GLES20.glGetUniformLocation(program, U_COLOR_BACK);

        // Retrieve attribute locations for the shader program.
        this.aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        this.aTextureCoordsLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDS);
    }

    /**
     * Expects a Text3D; any other SceneObject throws ClassCastException at the cast. Call while
     * this program is in use.
     */
    @Override
    public void setUniforms(SceneObject sceneObject) {
        Text3D text3d = (Text3D) sceneObject;

        // text3d foreground and background colors
        float[] foreColor = text3d.getForeColor();
        // Both color arrays need at least three floats. Only RGB is sent, so any alpha entry is
        // ignored.
        float[] backColor = text3d.getBackColor();

        // Pass the matrix into the shader program.
        GLES20.glUniformMatrix4fv(uMVPMatrixLocation, 1, false, text3d.getMvpMatrix(), 0);
        // Pass the text's Color to the fragment shader
        GLES20.glUniform3f(uColorForeLocation, foreColor[0], foreColor[1], foreColor[2]);
        GLES20.glUniform3f(uColorBackLocation, backColor[0], backColor[1], backColor[2]);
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

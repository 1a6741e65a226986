package com.sr.resounding.program;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.sr.resounding.graphics.Material;
import com.sr.resounding.lighting.PointLight;
import com.sr.resounding.objects.Camera;
import com.sr.resounding.objects.SceneObject;
import com.sr.resounding.util.TextResourceLoader;

/**
 * An OpenGL Shader Program.
 * This class takes care of linking and using OpenGL shaders.
 * 
 * All concrete classes MUST retrieve the
 * locations of their attributes and uniforms.
 * 
 */
public abstract class ShaderProgram {
    protected static final String TAG = "SHADER_PROGRAM";

    // In a shader, this variable stores the way a point is transformed as part of
    // the render process
    public static final String U_MVP_MATRIX = "u_MVPMatrix";

    /**
     * These strings must match the uniform and attribute names in the GLSL sources exactly. A
     * mismatch yields location -1, and the value is then silently not set.
     */
    public static final String U_TEXTURE0 = "u_Texture0";

    public static final String U_TEXTURE1 = "u_Texture1";

    public static final String A_POSITION = "a_Position";

    public static final String A_TEXTURE_COORDS = "a_TextureCoords";

    public static final String A_NORMAL = "a_Normal";

    public static final String U_NORMAL_MATRIX = "u_NormalMatrix";

    /**
     * The constant says world matrix, but the GLSL name is u_MMatrix.
     */
    public static final String U_WORLD_MATRIX = "u_MMatrix";

    public static final String U_COLOR = "u_Color";

    public static final String A_COLOR = "a_Color";

    // Lighting related strings
    public static final String U_EYE_POSITION = "u_EyePosition";

    /**
     * Struct uniforms have no location of their own, so U_MATERIAL and U_SPOT_LIGHT are never
     * looked up; only their member paths are.
     */
    public static final String U_MATERIAL = "u_Material";
    public static final String U_MATERIAL_AMBIENT = "u_Material.ambient";
    public static final String U_MATERIAL_DIFFUSE = "u_Material.diffuse";
    public static final String U_MATERIAL_SPECULAR = "u_Material.specular";
    public static final String U_MATERIAL_SHININESS = "u_Material.shininess";

    /**
     * Named spot light in Java, but the GLSL struct is u_OverheadLight.
     */
    public static final String U_SPOT_LIGHT = "u_OverheadLight";
    public static final String U_SPOT_LIGHT_COLOR = "u_OverheadLight.color";
    public static final String U_SPOT_LIGHT_POS = "u_OverheadLight.position";
    public static final String U_SPOT_LIGHT_LUM = "u_OverheadLight.luminance";

    /**
     * Linked program id, or 0 when compiling or linking failed; the constructor does not throw in
     * that case.
     */
    protected final int program;

    private final int uEyePosition;
    private final int uMatAmbientLocation;
    private final int uMatDiffuseLocation;
    private final int uMatSpecularLocation;
    private final int uMatShininessLocation;

    private final int uLightColorLocation;
    private final int uLightPosLocation;
    private final int uLightLumLocation;

    /**
     * Makes GL calls, so it must run on the thread that owns the current GL context. Every program
     * looks up the eye, material and light uniforms. Shaders without them get -1, and setLighting
     * then changes nothing for those shaders.
     */
    public ShaderProgram(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
        // Compile the shaders and link the program.
        this.program =
                buildProgram(TextResourceLoader.getTextResourceFromFile(vertexShaderResourceId, context),
                        TextResourceLoader.getTextResourceFromFile(fragmentShaderResourceId, context));

        this.uEyePosition = glGetUniformLocation(program, U_EYE_POSITION);
        // Material related uniforms
        this.uMatAmbientLocation = glGetUniformLocation(program, U_MATERIAL_AMBIENT);
        this.uMatDiffuseLocation = glGetUniformLocation(program, U_MATERIAL_DIFFUSE);
        this.uMatSpecularLocation = glGetUniformLocation(program, U_MATERIAL_SPECULAR);
        this.uMatShininessLocation = glGetUniformLocation(program, U_MATERIAL_SHININESS);

        // Light related uniforms
        this.uLightColorLocation = GLES20.glGetUniformLocation(program, U_SPOT_LIGHT_COLOR);
        this.uLightPosLocation = GLES20.glGetUniformLocation(program, U_SPOT_LIGHT_POS);
        this.uLightLumLocation = GLES20.glGetUniformLocation(program, U_SPOT_LIGHT_LUM);
    }

    public void useProgram() {
        // Set the current OpenGL shader program to this program.
        glUseProgram(program);
    }

    /**
     * Compiles the provided vertex and fragment shaders and links the program.
     * 
     * @return The OpenGL program ID, or 0 if linking failed.
     */
    private int buildProgram(String vertexShaderSource, String fragmentShaderSource) {
        // Compile the shaders
        int vertexShader = compileShader(GL_VERTEX_SHADER, vertexShaderSource);
        int fragmentShader = compileShader(GL_FRAGMENT_SHADER, fragmentShaderSource);
        // Link them into a shader program
        int program = linkProgram(vertexShader, fragmentShader);
        // A linked program keeps the shaders until it is deleted; otherwise they go now.
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);

        return program;
    }

    /**
     * Compiles a shader, returning the OpenGL object ID.
     * 
     * @param type
     * @param shaderCode
     * @return The shader object ID, or 0 if compiling failed.
     */
    private int compileShader(int type, String shaderCode) {
        // Create a new shader object.
        final int shaderObjectId = glCreateShader(type);

        // Pass in the shader source.
        glShaderSource(shaderObjectId, shaderCode);

        // Compile the shader.
        glCompileShader(shaderObjectId);

        // Get the compilation status.
        final int[] compileStatus = new int[1];
        // glCompileShader does not report errors itself, so the status has to be queried.
        glGetShaderiv(shaderObjectId, GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader.
        if (compileStatus[0] == 0) {
            // The failed shader is deleted so its id does not leak; callers see 0.
            glDeleteShader(shaderObjectId);

            return 0;
        }

        return shaderObjectId;
    }

    /**
     * Links a vertex shader and a fragment shader together into an OpenGL
     * program. Returns the OpenGL program object ID, or 0 if linking failed.
     * 
     * @return The new OpenGL program ID.
     */
    private int linkProgram(int vertexShaderId, int fragmentShaderId) {

        // Create a new program object.
        final int programObjectId = glCreateProgram();

        if (programObjectId == 0) {
            return 0;
        }

        // Attach the vertex shader to the program.
        glAttachShader(programObjectId, vertexShaderId);
        // Attach the fragment shader to the program.
        glAttachShader(programObjectId, fragmentShaderId);

        // Link the two shaders together into a program.
        glLinkProgram(programObjectId);

        // Get the link status.
        final int[] linkStatus = new int[1];
        glGetProgramiv(programObjectId, GL_LINK_STATUS, linkStatus, 0);

        // If the link failed, delete the program.
        if (linkStatus[0] == 0) {
            // Deleting releases the program object. Callers get 0, a value OpenGL never uses for a
            // real program.
            glDeleteProgram(programObjectId);
            return 0;
        }

        return programObjectId;
    }

    /**
     * Passes the scene object's uniform information to the shader.
     * 
     * @param object
     */
    public abstract void setUniforms(SceneObject object);

    /**
     * Sets up the eye position and the material and light
     * information used for lighting.
     * 
     * @param camera
     * @param material
     * @param light
     */
    public void setLighting(Camera camera, Material material, PointLight light) {
        // Camera information
        glUniform3fv(uEyePosition, 1, camera.getEye().getAsArray(), 0);
        // Material information
        glUniform3fv(uMatAmbientLocation, 1, material.getAmbient(), 0);
        // Each 3fv call reads three floats from offset 0, so every array must hold at least three.
        // These writes go to the program currently in use.
        glUniform3fv(uMatDiffuseLocation, 1, material.getDiffuse(), 0);
        glUniform3fv(uMatSpecularLocation, 1, material.getSpecular(), 0);
        glUniform1f(uMatShininessLocation, material.getShininess());
        // Light information
        glUniform3fv(uLightColorLocation, 1, light.getDiffuseColor(), 0);
        glUniform3fv(uLightPosLocation, 1, light.getPosition().asArray(), 0);
        glUniform1f(uLightLumLocation, light.getLuminance());
    }

    /**
     * Looks the location up on every call instead of caching it. vec3 needs at least three
     * elements. An unknown name gives -1, and the set is then ignored. Works only while this
     * program is in use.
     */
    public void setVec3Uniform(String uniform, float[] vec3) {
        int location = GLES20.glGetUniformLocation(program, uniform);
        GLES20.glUniform3f(location, vec3[0], vec3[1], vec3[2]);
    }

    /**
     * Validates an OpenGL program. Should only be called when developing the
     * application.
     */
    @SuppressWarnings("unused")
    private boolean validateProgram(int programObjectId) {
        // Validation checks the program against the current GL state, so it is meaningful only
        // with the textures and settings used for drawing.
        glValidateProgram(programObjectId);

        final int[] validateStatus = new int[1];
        glGetProgramiv(programObjectId, GL_VALIDATE_STATUS, validateStatus, 0);
        Log.v(
                TAG,
                "Result of validating program: " + validateStatus[0]
                        + "\nLog: " + glGetProgramInfoLog(programObjectId));

        return validateStatus[0] != 0;
    }

}

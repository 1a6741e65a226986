/*
 * Holds one drawable object: its mesh, textures, shader, material, orientation and physics.
 * update() lets the Physics move the shared Orientation. draw() then builds the model, model-view,
 * normal and MVP matrices from that Orientation and the Camera. It binds the shader and textures,
 * sends lighting and per-object uniforms, and draws the mesh. The shader reads the matrices back
 * through this object's getters, so setMatrices must run before setUniforms.
 */
package com.sr.resounding.objects;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.sr.resounding.graphics.Material;
import com.sr.resounding.graphics.Texture;
import com.sr.resounding.lighting.DirectionalLight;
import com.sr.resounding.lighting.PointLight;
import com.sr.resounding.mesh.Mesh;
import com.sr.resounding.mesh.MeshEx;
import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.util.TextureUtil;

public class SceneObject {
    private final Context context;
    private int id;
    protected Mesh mesh;
    protected MeshEx meshEx;
    protected Material material;
    private ShaderProgram shader;
    protected Texture[][] textures;  // per shader setting
    protected int activeTexture;  // per shader setting
    protected Orientation orientation; // Pos/Rot/Scale
    protected Physics physics; // Linear and Angular velocity
    /**
     * Scratch 4x4 column-major matrices for android.opengl.Matrix, rebuilt on each draw; the
     * getters return these arrays themselves, so callers see the latest draw's values.
     */
    private float[] projMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    private float[] modelMatrix = new float[16];
    private float[] modelViewMatrix = new float[16];
    private float[] normalMatrix = new float[16];
    private float[] inverseMatrix = new float[16];
    private float[] inverseTransposeMatrix = new float[16];
    private boolean blend;
    /**
     * When false, draw() renders nothing and update() leaves the physics untouched.
     */
    private boolean visible;

    /**
     * Leaves shader, mesh and textures unset; activeTexture -1 makes draw() skip texture binding.
     */
    public SceneObject(Context context) {
        this.context = context;
        mesh = null;
        meshEx = null;
        textures = null;
        shader = null;
        activeTexture = -1;
        orientation = new Orientation(context);
        physics = new Physics();
        visible = true;
    }

    public SceneObject(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material) {
        this.id = id;
        this.context = context;
        this.mesh = mesh;
        this.meshEx = meshEx;
        this.textures = textures;
        this.shader = shader;
        this.material = material;
        // With textures, column 0 of each unit's row is used; without them, -1 disables binding.
        activeTexture = textures != null ? 0 : -1;
        orientation = new Orientation(context);
        physics = new Physics();
        visible = true;
    }

    public SceneObject(Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shader, Material material) {
        this.context = context;
        this.mesh = mesh;
        this.meshEx = meshEx;
        this.textures = textures;
        this.shader = shader;
        this.material = material;
        activeTexture = textures != null ? 0 : -1;
        orientation = new Orientation(context);
        physics = new Physics();
        visible = true;
    }

    /**
     * Selects unit GL_TEXTURE0 + number, then activates row number, column activeTexture; e.g.
     * number 1 with activeTexture 2 binds textures[1][2] on GL_TEXTURE1.
     */
    protected void setActiveTextureUnit(int number) {
        TextureUtil.setActiveTextureUnit(GLES20.GL_TEXTURE0 + number);
        textures[number][activeTexture].activateTexture();
    }


    public void draw(Camera camera, DirectionalLight directionalLight, PointLight[] pointLights) {
        if (visible) {

            setMatrices(camera);

            shader.useProgram();

            if (activeTexture >= 0) {
                for (int i = 0; i < textures.length; i++) {   // For each texture for the shader, set the active texture
                    setActiveTextureUnit(i);
                }
            }

            if (material != null) {
                // A set material requires pointLights to hold at least one element, or indexing
                // throws.
                shader.setLighting(camera, material, pointLights[0]); // Only the first point light is used
            }
            // Runs after setMatrices so the shader reads this draw's matrices through the getters.
            shader.setUniforms(this);

            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // mesh wins over meshEx; at least one must be non-null.
            if (mesh != null) {
                mesh.bindData(shader);
                mesh.draw();
            } else {
                meshEx.bindData(shader);
                meshEx.draw();
            }
        }
    }

    /**
     * multiplyMM(result, lhs, rhs) computes lhs*rhs, so MV = V*M and MVP = P*V*M apply the model
     * transform first.
     */
    protected void setMatrices(Camera camera) {
        Matrix.setIdentityM(modelMatrix, 0);
        modelMatrix = orientation.rotateTranslate();
        // Model View
        Matrix.multiplyMM(modelViewMatrix, 0, camera.getViewMatrix(), 0, modelMatrix, 0);
        // Inverse Transpose (For Vertex and Normal manipulation)
        Matrix.setIdentityM(inverseMatrix, 0);
        Matrix.invertM(inverseMatrix, 0, modelMatrix, 0);
        // The inverse transpose of the model matrix keeps normals perpendicular to surfaces under
        // non-uniform scale.
        Matrix.transposeM(inverseTransposeMatrix, 0, inverseMatrix, 0);
        // Projection
        projMatrix = camera.getProjectionMatrix().clone();
        // MVP Matrix (For vertex manipulation))
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelViewMatrix, 0);
    }

    public void update() {
        if (visible) {
            physics.update(orientation);
        }
    }

    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    public float[] getModelMatrix() {
        return modelMatrix;
    }

    public float[] getNormalMatrix() {
        return inverseTransposeMatrix;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Physics getPhysics() {
        return physics;
    }

    public void setPhysics(Physics physics) {
        this.physics = physics;
    }

    /*
        Scaled version of the mesh radius
     */
    public float getRadius() {
        // Returns 0 when no MeshEx is set, even for objects drawn from a Mesh.
        return meshEx != null? meshEx.getScaledRadius():0;
    }

    public MeshEx getMeshEx() {
        return meshEx;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setMeshEx(MeshEx meshEx) {
        this.meshEx = meshEx;
    }

    public void setShader(ShaderProgram shader) {
        this.shader = shader;
    }

    public void setTextures(Texture[][] textures) {
        this.textures = textures;
    }

    /**
     * Picks the same column in every texture row; a negative value turns texture binding off.
     */
    public void setActiveTexture(int activeTexture) {
        this.activeTexture = activeTexture;
    }

    public void setMesh(Mesh mesh) {
        this.mesh = mesh;
    }

    public Texture[][] getTextures() {
        return textures;
    }

}

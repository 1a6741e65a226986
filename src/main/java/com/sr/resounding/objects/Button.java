/*
 * Pairs a camera-facing billboard with a Text label, a Boundary and a ButtonTouchEvent callback.
 * Drawing and turning toward the camera are passed on to the label after the button itself, so
 * both stay in step each frame.
 */
package com.sr.resounding.objects;

import android.content.Context;

import com.sr.resounding.graphics.Material;
import com.sr.resounding.graphics.Texture;
import com.sr.resounding.lighting.DirectionalLight;
import com.sr.resounding.lighting.PointLight;
import com.sr.resounding.mesh.Mesh;
import com.sr.resounding.mesh.MeshEx;
import com.sr.resounding.program.ShaderProgram;

public class Button extends Billboard {

    private Text buttonText;
    private ButtonTouchEvent touchEvent;
    private Boundary bounds;

    public Button(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets the label, bounds and callback; the other two constructors leave
     * all three null.
     */
    public Button(Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shaderProg, Material material,
                  Boundary bounds, Text buttonText, ButtonTouchEvent touchEvent) {
        super(context, mesh, meshEx, textures, shaderProg, material);
        this.buttonText = buttonText;
        this.touchEvent = touchEvent;
        this.bounds = bounds;
    }

    public Button(int id, Context context, Mesh mesh, MeshEx meshEx, Texture[][] textures, ShaderProgram shaderProg, Material material) {
        super(id, context, mesh, meshEx, textures, shaderProg, material);
    }

    public Boundary getBounds() {
        return bounds;
    }

    public void setBounds(Boundary bounds) {
        this.bounds = bounds;
    }

    public ButtonTouchEvent getTouchEvent() {
        return touchEvent;
    }

    public void setTouchEvent(ButtonTouchEvent touchEvent) {
        this.touchEvent = touchEvent;
    }

    /**
     * The label is drawn after the button's own mesh; this reads buttonText, so it requires a
     * button built with the constructor that takes a Text.
     */
    @Override
    public void draw(Camera camera, DirectionalLight directionalLight, PointLight[] pointLights) {
        super.draw(camera, directionalLight, pointLights);
        buttonText.draw(camera, directionalLight, pointLights);
    }

    /**
     * Billboard.update calls faceCamera, so this override also turns the label whenever a Button
     * is updated.
     */
    @Override
    public void faceCamera(Camera camera) {
        super.faceCamera(camera);
        buttonText.faceCamera(camera);
    }
}

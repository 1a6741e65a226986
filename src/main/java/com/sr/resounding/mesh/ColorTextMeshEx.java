/*
 * A text mesh that gives a ColorTextShader only position and texture coordinates, with no normal
 * attribute; the geometry comes from TextMeshEx.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.program.ColorTextShader;
import com.sr.resounding.program.ShaderProgram;

public class ColorTextMeshEx extends TextMeshEx {

    public ColorTextMeshEx(String label, CharacterSet characterSet) {
        super(label, characterSet);
    }

    public ColorTextMeshEx(String label, CharacterSet characterSet, float kerning) {
        super(label, characterSet, kerning);
    }

    @Override
    public void bindData(ShaderProgram shaderProgram) {
        // Throws ClassCastException for any other program type.
        ColorTextShader program = (ColorTextShader) shaderProgram;
        vertexBuffer.setVertexAttribPointer(
                0,
                program.getPositionLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);
        // Texture coordinates start at offset 12, the same slot as in the boundary mesh layout.
        vertexBuffer.setVertexAttribPointer(
                12,
                program.getTextureCoordsLocation(),
                TEXTURE_COMPONENT_COUNT, STRIDE);
    }
}

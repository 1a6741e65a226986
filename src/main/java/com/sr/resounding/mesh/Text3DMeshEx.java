/*
 * Reuses the text quads of TextMeshEx and changes only the binding, feeding position and texture
 * coordinates to a Text3DShader instead of a billboard shader. Any other program type fails the
 * cast.
 */
package com.sr.resounding.mesh;

import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.program.Text3DShader;

public class Text3DMeshEx extends TextMeshEx {

    public Text3DMeshEx(String word, CharacterSet characterSet) {
        super(word, characterSet);
    }

    @Override
    public void bindData(ShaderProgram program) {

        Text3DShader text3DShader = (Text3DShader) program;

        vertexBuffer.setVertexAttribPointer(0, text3DShader.getPositionLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);

        vertexBuffer.setVertexAttribPointer(12, text3DShader.getTextureCoordsLocation(),
                TEXTURE_COMPONENT_COUNT, STRIDE);
    }
}

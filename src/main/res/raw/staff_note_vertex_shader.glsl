uniform mat4 u_MVPMatrix;

attribute vec4 a_Position;
attribute vec2 a_TextureCoords;
attribute float a_Selected;

varying vec2 v_TextureCoords;
varying float v_Selected;

void main()
{
    v_TextureCoords = a_TextureCoords;
    v_Selected = a_Selected;
    gl_Position = u_MVPMatrix * a_Position;
}

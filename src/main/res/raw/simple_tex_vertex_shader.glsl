uniform mat4 u_MVPMatrix;

attribute vec4 a_Position;
attribute vec2 a_TextureCoords;

varying vec2 v_TextureCoords;

void main()
{
    v_TextureCoords = a_TextureCoords;
    gl_Position = u_MVPMatrix * a_Position;
}

uniform mat4 u_MVPMatrix;
uniform mat4 u_MMatrix;
uniform mat4 u_NormalMatrix;

attribute vec4 a_Position;
attribute vec2 a_TextureCoords;
attribute vec3 a_Normal;

varying vec3 v_Position;
varying vec2 v_TextureCoords;
varying vec3 v_Normal;

void main()
{
    v_Position = vec3(u_MMatrix * a_Position);
    v_TextureCoords = a_TextureCoords;
    v_Normal = normalize(vec3(u_NormalMatrix * vec4(a_Normal, 0.0)));
    gl_Position = u_MVPMatrix * a_Position;
}

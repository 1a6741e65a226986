precision mediump float;

uniform sampler2D u_Texture0;
uniform vec3 u_Color;

varying vec2 v_TextureCoords;

void main()
{
    gl_FragColor = vec4(u_Color, texture2D(u_Texture0, v_TextureCoords).a);
}

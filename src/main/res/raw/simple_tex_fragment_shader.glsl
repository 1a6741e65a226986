precision mediump float;

uniform sampler2D u_Texture0;

varying vec2 v_TextureCoords;

void main()
{
    gl_FragColor = texture2D(u_Texture0, v_TextureCoords);
}

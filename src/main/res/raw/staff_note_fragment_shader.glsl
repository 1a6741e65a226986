precision mediump float;

uniform sampler2D u_Texture0;

varying vec2 v_TextureCoords;
varying float v_Selected;

void main()
{
    vec4 texel = texture2D(u_Texture0, v_TextureCoords);
    // A marked note shows in green instead of its own colour.
    gl_FragColor = mix(texel, vec4(0.1, 0.7, 0.2, texel.a), v_Selected);
}

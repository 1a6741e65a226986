precision mediump float;

struct Material {
    vec3 ambient;
    vec3 diffuse;
    vec3 specular;
    float shininess;
};

struct Light {
    vec3 color;
    vec3 position;
    float luminance;
};

uniform sampler2D u_Texture0;
uniform vec3 u_EyePosition;
uniform Material u_Material;
uniform Light u_OverheadLight;

varying vec3 v_Position;
varying vec2 v_TextureCoords;
varying vec3 v_Normal;

void main()
{
    vec3 normal = normalize(v_Normal);
    vec3 toLight = normalize(u_OverheadLight.position - v_Position);
    vec3 toEye = normalize(u_EyePosition - v_Position);
    vec3 halfway = normalize(toLight + toEye);
    float diffuse = max(dot(normal, toLight), 0.0);
    float specular = pow(max(dot(normal, halfway), 0.0), u_Material.shininess);
    vec3 light = u_OverheadLight.color * u_OverheadLight.luminance;
    vec4 texel = texture2D(u_Texture0, v_TextureCoords);
    vec3 color = texel.rgb * (u_Material.ambient + u_Material.diffuse * diffuse * light)
            + u_Material.specular * specular * light;
    gl_FragColor = vec4(color, texel.a);
}

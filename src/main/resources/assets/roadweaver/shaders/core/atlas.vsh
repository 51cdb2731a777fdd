#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

in vec3 Minimum;
in vec3 Maximum;
in vec4 Color;
in uint FaceData;

out vec4 vertexColor;

// One instance is one face, drawn as a 4-vertex strip between its two corners: a flat face spans
// x and z, a wall spans its horizontal edge and y.
void main() {
    float a = float(gl_VertexID & 1);
    float b = float(gl_VertexID >> 1);
    vec3 position = Minimum.y == Maximum.y
            ? vec3(mix(Minimum.x, Maximum.x, a), Minimum.y, mix(Minimum.z, Maximum.z, b))
            : vec3(mix(Minimum.x, Maximum.x, a), mix(Minimum.y, Maximum.y, b), mix(Minimum.z, Maximum.z, a));
    gl_Position = ModelViewMat * vec4(position, 1.0);
    vertexColor = Color * ColorModulator;
}

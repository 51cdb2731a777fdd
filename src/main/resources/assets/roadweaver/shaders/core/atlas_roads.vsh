#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

// Half the viewport in pixels, the map scale in pixels per block, and 1 in the overhead view.
layout(std140) uniform AtlasViewport {
    vec4 Viewport;
};

in vec3 Start;
in vec3 End;
// Width (negative for roads not built), distance at the start and at the end.
in vec3 Stroke;
in vec4 Color;

out vec4 vertexColor;

// One instance is one segment, drawn as a 4-vertex strip as wide as the road, at least a pixel.
void main() {
    vec4 from = ModelViewMat * vec4(Start, 1.0);
    vec4 to = ModelViewMat * vec4(End, 1.0);
    vec2 direction = (to.xy - from.xy) * Viewport.xy;
    vec2 normal = length(direction) > 0.0 ? normalize(vec2(-direction.y, direction.x)) : vec2(0.0, 1.0);
    float halfWidth = max(abs(Stroke.x) * Viewport.z, 1.0) * 0.5;
    vec4 position = (gl_VertexID >> 1) == 0 ? from : to;
    position.xy += normal * ((gl_VertexID & 1) == 0 ? -halfWidth : halfWidth) / Viewport.xy;
    gl_Position = position;
    vertexColor = Stroke.x < 0.0 ? vec4(Color.rgb, Color.a * 0.6) : Color;
}

#version 330

uniform sampler2D MapColor;
uniform sampler2D TerrainDepth;

// Offset and size of the region in the map texture, normalized, y from the bottom.
layout(std140) uniform AtlasPlayerRegion {
    vec4 Region;
};

in vec2 texCoord;

out vec4 fragColor;

// Copies the map's colour and depth under the region into the player target.
void main() {
    vec2 uv = Region.xy + texCoord * Region.zw;
    fragColor = texture(MapColor, uv);
    gl_FragDepth = texture(TerrainDepth, uv).r;
}

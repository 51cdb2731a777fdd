#version 330

uniform sampler2D TerrainDepth;
uniform sampler2D OverlayColor;
uniform sampler2D OverlayDepth;

in vec2 texCoord;

out vec4 fragColor;

// Overlay pixels in front of the terrain are blended over it; the others are dropped.
void main() {
    vec4 overlay = texture(OverlayColor, texCoord);
    if (overlay.a == 0.0 || texture(OverlayDepth, texCoord).r > texture(TerrainDepth, texCoord).r) {
        discard;
    }
    fragColor = overlay;
}

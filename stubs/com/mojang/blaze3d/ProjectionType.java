// Stand-in for blaze3d's ProjectionType.
package com.mojang.blaze3d;

public enum ProjectionType {
    ORTHOGRAPHIC
}

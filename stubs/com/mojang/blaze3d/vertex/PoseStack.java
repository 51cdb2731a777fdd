// Stand-in for blaze3d's PoseStack: one model transform.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public final class PoseStack {
    private final Matrix4f pose = new Matrix4f();

    public void setIdentity() {
        pose.identity();
    }
}

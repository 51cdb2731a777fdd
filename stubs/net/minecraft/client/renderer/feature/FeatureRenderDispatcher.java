// Stand-in for Minecraft's FeatureRenderDispatcher: turns the submitted states into draws in a pass.
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.SubmitNodeStorage;

public final class FeatureRenderDispatcher {
    public PreparedFrame prepareFrame(SubmitNodeStorage storage) {
        return new PreparedFrame(storage);
    }

    /** Each submitted state is one instance in the solid pass; closing the frame empties the storage. */
    public static final class PreparedFrame implements AutoCloseable {
        private final SubmitNodeStorage storage;

        PreparedFrame(SubmitNodeStorage storage) {
            this.storage = storage;
        }

        public void executeSolid(RenderPass pass) {
            if (!storage.submitted.isEmpty()) pass.draw(36, storage.submitted.size(), 0, 0);
        }

        public void executeTranslucent(RenderPass pass) {
        }

        public void executeTranslucentAfterTerrain(RenderPass pass) {
        }

        @Override
        public void close() {
            storage.submitted.clear();
        }
    }
}

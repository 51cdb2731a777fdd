// Stand-in for Fabric API's FabricPackOutput: the folder a generated pack is written into.
package net.fabricmc.fabric.api.datagen.v1;

import java.nio.file.Path;

public final class FabricPackOutput {
    private final Path outputFolder;

    public FabricPackOutput(Path outputFolder) {
        this.outputFolder = outputFolder;
    }

    public Path getOutputFolder() {
        return outputFolder;
    }
}

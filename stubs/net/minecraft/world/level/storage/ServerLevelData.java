// Stand-in for Minecraft's ServerLevelData: the server's world data, holding the spawn point it sets.
package net.minecraft.world.level.storage;

public class ServerLevelData implements LevelData {
    private RespawnData spawn;

    public void setSpawn(RespawnData spawn) {
        this.spawn = spawn;
    }

    @Override
    public RespawnData getRespawnData() {
        return spawn;
    }
}

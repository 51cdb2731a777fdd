// Stand-in for Minecraft's Permissions: the permissions in use.
package net.minecraft.server.permissions;

public final class Permissions {
    /** Game-master commands, such as teleporting and changing game modes. */
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

    private Permissions() {}
}

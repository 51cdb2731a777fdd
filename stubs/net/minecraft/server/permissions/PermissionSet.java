// Stand-in for Minecraft's PermissionSet: the permissions someone holds.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);

    /** Everything an operator of that level (0 = none, 4 = owner) may do. */
    static PermissionSet ofLevel(int level) { return permission -> level >= permission.level(); }
}

// Stand-in for Minecraft's ClientPacketListener: the client's open connection to a server.
package net.minecraft.client.multiplayer;

public final class ClientPacketListener {
}

// Stand-in for Fabric API's PacketSender: sends payloads over one connection.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}

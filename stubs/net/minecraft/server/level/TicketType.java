// Stand-in for Minecraft's TicketType: a kind of chunk ticket, with its timeout in ticks (0 = none) and flags.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}

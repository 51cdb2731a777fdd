// Stand-in for Minecraft's TicketType: a kind of chunk ticket, with its timeout in ticks (0 = none); its flags are not kept.
package net.minecraft.server.level;

public record TicketType(long timeout) {
    public TicketType(long timeout, int flags) {
        this(timeout);
    }
}

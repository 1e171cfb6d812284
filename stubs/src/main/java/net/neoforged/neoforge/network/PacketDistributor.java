// Stand-in of NeoForge's PacketDistributor: encodes the payload with its registered codec,
// decodes it on the other side and calls that side's handler with that side's player.
package net.neoforged.neoforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(payload, true, Minecraft.getInstance().getSingleplayerServer().player);
    }

    /**
     * Ignores the given player and the extra payloads and calls the client handler at once,
     * whereas NeoForge sends each payload to that player.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(payload, false, Minecraft.getInstance().player);
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(CustomPacketPayload payload, boolean toServer, Player receiver) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for this direction");
        }
        ByteBuf buffer = Unpooled.buffer();
        registration.codec().encode(buffer, (T) payload);
        T decoded = registration.codec().decode(buffer);
        registration.handler().handle(decoded, () -> receiver);
    }
}

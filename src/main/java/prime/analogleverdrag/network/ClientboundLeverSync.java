/*
 * Server-to-client report on one lever: its physical handle signal, the logical output derived
 * from that signal, and whether it is wrench-inverted. The codec writes the four fields in record
 * order and reads them back in the same order. The handler queues the update as work and then
 * passes the fields to LeverDragClient.applyServerSync.
 */
package prime.analogleverdrag.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.client.LeverDragClient;

public record ClientboundLeverSync(BlockPos pos, int physicalSignal, int logicalSignal, boolean wrenchInverted) implements CustomPacketPayload {
    public static final Type<ClientboundLeverSync> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(AnalogLeverDrag.MODID, "lever_sync"));
    /**
     * The field order here is the wire order; both sides use this one codec, so reordering it
     * changes the format for both.
     */
    public static final StreamCodec<ByteBuf, ClientboundLeverSync> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ClientboundLeverSync::pos,
            ByteBufCodecs.INT, ClientboundLeverSync::physicalSignal,
            ByteBufCodecs.INT, ClientboundLeverSync::logicalSignal,
            ByteBufCodecs.BOOL, ClientboundLeverSync::wrenchInverted,
            ClientboundLeverSync::new);

    @Override
    public Type<ClientboundLeverSync> type() {
        return TYPE;
    }

    public static void handle(ClientboundLeverSync payload, IPayloadContext context) {
        context.enqueueWork(() -> LeverDragClient.applyServerSync(payload.pos(), payload.physicalSignal(),
                payload.logicalSignal(), payload.wrenchInverted(), "ClientboundLeverSync"));
    }
}

/*
 * Tells the server that a drag session on a lever opened or closed. A close is only logged. An
 * open is answered with a ClientboundLeverSync so the client starts from the server's signal and
 * inversion.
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

public record ServerboundLeverDragState(BlockPos pos, boolean active) implements CustomPacketPayload {
    public static final Type<ServerboundLeverDragState> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(AnalogLeverDrag.MODID, "lever_drag_state"));
    public static final StreamCodec<ByteBuf, ServerboundLeverDragState> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundLeverDragState::pos,
            ByteBufCodecs.BOOL, ServerboundLeverDragState::active,
            ServerboundLeverDragState::new);

    @Override
    public Type<ServerboundLeverDragState> type() {
        return TYPE;
    }

    /**
     * A session that opens gets the server's view of the lever.
     */
    public static void handle(ServerboundLeverDragState payload, IPayloadContext context) {
        // When the position holds no known lever, nothing happens, not even this log line.
        ServerLevers.onKnownLever(context, payload.pos(), "LeverDragState", (level, state, blockEntity) -> {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER drag state pos={} active={}", payload.pos(), payload.active());
            // Only an opening session needs the server's state; a close has nothing to reconcile.
            if (payload.active()) {
                ServerLevers.sync(context, level, payload.pos());
            }
        });
    }
}

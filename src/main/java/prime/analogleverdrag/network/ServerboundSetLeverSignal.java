/*
 * Client request to set a lever's logical output to an absolute value. The server clamps it, maps
 * it to a handle position through the lever's wrench inversion, and writes that position with
 * neighbour and client updates.
 */
package prime.analogleverdrag.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

public record ServerboundSetLeverSignal(BlockPos pos, int signal) implements CustomPacketPayload {
    public static final Type<ServerboundSetLeverSignal> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(AnalogLeverDrag.MODID, "set_lever_signal"));
    public static final StreamCodec<ByteBuf, ServerboundSetLeverSignal> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundSetLeverSignal::pos,
            ByteBufCodecs.INT, ServerboundSetLeverSignal::signal,
            ServerboundSetLeverSignal::new);

    @Override
    public Type<ServerboundSetLeverSignal> type() {
        return TYPE;
    }

    /**
     * The signal is the lever's logical output; the handle is set to the position that emits it.
     */
    public static void handle(ServerboundSetLeverSignal payload, IPayloadContext context) {
        ServerLevers.onKnownLever(context, payload.pos(), "SetLeverSignal", (level, state, blockEntity) -> {
            // Clamping happens first so outputToVisual only sees 0..15; a sent 20 becomes 15, and
            // a sent -3 becomes 0.
            int physicalSignal = WrenchInvertState.outputToVisual(level, payload.pos(), state, Mth.clamp(payload.signal(), 0, 15));
            // Uses flag 3, so both neighbouring blocks and clients learn of the change.
            LeverAccess.setServerSignal(level, payload.pos(), state, blockEntity, physicalSignal);
        });
    }
}

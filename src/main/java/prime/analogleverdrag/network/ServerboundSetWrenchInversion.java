/*
 * Client request to change a lever's wrench inversion. The handler first reads the logical output
 * under the old inversion, then stores the new flag. It then either keeps the handle where it was
 * or recomputes the handle from the saved output under the new flag. Finally it writes the handle
 * back and syncs the player.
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
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

public record ServerboundSetWrenchInversion(BlockPos pos, boolean inverted, boolean preserveHandlePosition) implements CustomPacketPayload {
    public static final Type<ServerboundSetWrenchInversion> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(AnalogLeverDrag.MODID, "set_wrench_inversion"));
    public static final StreamCodec<ByteBuf, ServerboundSetWrenchInversion> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundSetWrenchInversion::pos,
            ByteBufCodecs.BOOL, ServerboundSetWrenchInversion::inverted,
            ByteBufCodecs.BOOL, ServerboundSetWrenchInversion::preserveHandlePosition,
            ServerboundSetWrenchInversion::new);

    @Override
    public Type<ServerboundSetWrenchInversion> type() {
        return TYPE;
    }

    /**
     * Keeps the handle where it is when asked, so the output flips; else moves the handle so the
     * output stays. Either way the neighbours are updated and the player is synced.
     */
    public static void handle(ServerboundSetWrenchInversion payload, IPayloadContext context) {
        ServerLevers.onKnownLever(context, payload.pos(), "SetWrenchInversion", (level, state, blockEntity) -> {
            BlockPos pos = payload.pos();
            int physicalSignal = LeverAccess.getSignal(state, blockEntity);
            // This must be read before set() changes the inversion; computed afterwards, it would
            // use the new flag and the old output could not be kept.
            int logicalSignal = WrenchInvertState.visualToOutput(level, pos, state, physicalSignal);
            WrenchInvertState.set(level, pos, state, payload.inverted());
            // When the handle is preserved, physicalSignal keeps the value read above, so only the
            // output changes.
            if (!payload.preserveHandlePosition()) {
                physicalSignal = WrenchInvertState.outputToVisual(level, pos, state, logicalSignal);
            }
            // Written even when unchanged so the neighbours are updated for an output that may
            // have flipped.
            LeverAccess.setServerSignal(level, pos, state, blockEntity, physicalSignal);
            ServerLevers.sync(context, level, pos);
        });
    }
}

/*
 * Client request to turn a crank by a count of steps in one direction; the server applies this
 * relative to the crank's current signal, not as an absolute value.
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

public record ServerboundCrankStep(BlockPos pos, int direction, int steps) implements CustomPacketPayload {
    public static final Type<ServerboundCrankStep> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(AnalogLeverDrag.MODID, "crank_step"));
    public static final StreamCodec<ByteBuf, ServerboundCrankStep> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundCrankStep::pos,
            ByteBufCodecs.INT, ServerboundCrankStep::direction,
            ByteBufCodecs.INT, ServerboundCrankStep::steps,
            ServerboundCrankStep::new);

    @Override
    public Type<ServerboundCrankStep> type() {
        return TYPE;
    }

    /**
     * Steps the crank from its current signal, wrapping 15 to 0 and 0 to 15.
     */
    public static void handle(ServerboundCrankStep payload, IPayloadContext context) {
        ServerLevers.onKnownLever(context, payload.pos(), "CrankStep", (level, state, blockEntity) -> {
            // Only the sign of direction counts, and zero is treated as forward.
            int direction = payload.direction() < 0 ? -1 : 1;
            // floorMod keeps the result in 0..15 even when the sum is negative: 2 - 5 = -3 becomes
            // 13, and 14 + 3 = 17 becomes 1.
            int signal = Math.floorMod(LeverAccess.getSignal(state, blockEntity) + direction * payload.steps(), 16);
            // Writes the physical signal directly; unlike SetLeverSignal, no inversion mapping is
            // applied here.
            LeverAccess.setServerSignal(level, payload.pos(), state, blockEntity, signal);
        });
    }
}

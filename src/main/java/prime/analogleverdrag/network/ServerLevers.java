/*
 * Shared steps for the server-bound handlers. onKnownLever queues the handler's work, looks up the
 * block at the sent position in the sender's level, and runs the action only for a known lever id,
 * passing it the state and block entity found there. sync reads the lever back and sends a
 * ClientboundLeverSync to that one player. It is called from inside actions after any change, so
 * it reports the updated values.
 */
package prime.analogleverdrag.network;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

/**
 * The server side shared by the payload handlers.
 */
final class ServerLevers {
    /**
     * Receives the state and block entity as they are when the queued work runs, not as they were
     * when the packet arrived.
     */
    interface LeverAction {
        void apply(Level level, BlockState state, BlockEntity blockEntity);
    }

    private ServerLevers() {
    }

    /**
     * Runs the action on the server thread, unless the position holds no known supported lever.
     */
    static void onKnownLever(IPayloadContext context, BlockPos pos, String payloadName, LeverAction action) {
        context.enqueueWork(() -> {
            Level level = context.player().level();
            BlockState state = level.getBlockState(pos);
            // "Known" includes the throttle lever, which isSupported excludes, so writes from the
            // throttle wheel pass this check.
            if (!LeverAccess.isKnownSupportedBlock(state)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER {} ignored: pos={} holds {}", payloadName, pos, LeverAccess.getBlockId(state));
                return;
            }
            action.apply(level, state, level.getBlockEntity(pos));
        });
    }

    /**
     * Sends the player the lever's physical and logical signal and its inversion.
     */
    static void sync(IPayloadContext context, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        int physicalSignal = LeverAccess.getSignal(state, level.getBlockEntity(pos));
        // The cast relies on the context player of a server-received payload being a ServerPlayer,
        // namely the sender.
        PacketDistributor.sendToPlayer((ServerPlayer) context.player(), new ClientboundLeverSync(pos, physicalSignal,
                WrenchInvertState.visualToOutput(level, pos, state, physicalSignal), WrenchInvertState.isInverted(level, pos, state)));
    }
}
